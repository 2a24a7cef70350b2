package bo;

/**
 * What a device is told and where it stands: line (0 = not placed), position on the line (-1 = not
 * placed), fire mode, show time (s), time until off (min), speed (1..10, Truck2 only) and flags.
 */
public class DeviceConfiguration {

    public int channel;
    public byte line;
    public int position;
    public FireMode fireMode = FireMode.NONE;
    public int showTime = 5;
    public int timeUntilOff;
    /**
     * Sent as one byte in SET CONFIG and stored as a byte in the DB.
     */
    public byte speed = 1;
    public boolean isInternalSensorEnabled, isTruckControlEnabled, isShowUntilHit, isHard;

    public DeviceConfiguration(int channel, byte line, int position) {
        this.channel = channel;
        this.line = line;
        this.position = position;
    }

    /** The flags as the radio and the devices file carry them: bits 0..3 in the order above. */
    public int getFlags() {
        // For example, the internal sensor with show until hit gives 1 | 4 = 5.
        return (isInternalSensorEnabled ? 1 : 0) | (isTruckControlEnabled ? 2 : 0) | (isShowUntilHit ? 4 : 0) | (isHard ? 8 : 0);
    }
}
