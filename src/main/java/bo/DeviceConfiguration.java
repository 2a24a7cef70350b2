package bo;

// SKELETON: issue 3 fills this in.
public class DeviceConfiguration {

    public int channel;
    public byte line;
    public int position;
    public FireMode fireMode = FireMode.NONE;
    public int showTime = 5;
    public int timeUntilOff;
    public byte speed = 1;
    public boolean isInternalSensorEnabled, isTruckControlEnabled, isShowUntilHit, isHard;

    public DeviceConfiguration(int channel, byte line, int position) {
        this.channel = channel;
        this.line = line;
        this.position = position;
    }
}
