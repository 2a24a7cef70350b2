package bo;

import java.util.ArrayList;
import java.util.List;

// SKELETON: issue 3 fills this in.
public class Device {

    public int address;
    public String serial;
    public DeviceConfiguration configuration = new DeviceConfiguration(0, (byte) 0, -1);
    public DeviceState state = DeviceState.UNKNOWN;
    public long lastAnswerTime;
    public int acc, temp, rfReq, rfAns, workTime, showCount, hitsCount;

    public Device(String serial) {
        this.serial = serial;
    }

    public String getStringFormattedProperty(DevicePropertyType type) {
        return "";
    }

    public void reset() {
    }

    public List<byte[]> getConfigData() {
        return new ArrayList<>();
    }
}
