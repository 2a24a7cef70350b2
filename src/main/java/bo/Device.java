package bo;

import java.util.List;

/**
 * A device of the range reached by radio: its address, configuration, and the state and readings
 * of its last STATUS answer, in the form the devices table shows them.
 */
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
        return switch (type) {
            case DEVICE -> this instanceof Target ? "Мішень" : this instanceof Truck2 ? "Візок 2" : "Візок";
            case SERIAL -> serial;
            // 0 means no answer yet and shows empty; otherwise the millisecond time prints as
            // hours:minutes:seconds.
            case LAST_REQUEST_TIME -> lastAnswerTime == 0 ? "" : String.format("%tT", lastAnswerTime);
            case STATE -> state.toString();
            case IMITATION -> this instanceof Target ? configuration.fireMode.toString() : "";
            // tenths of a volt, written without the locale's decimal comma
            case ACC -> acc / 10 + "." + acc % 10;
            case TEMP -> "" + temp;
            // For example, rfReq 60 and rfAns 72 show as -60/-72.
            case RF_PWR -> "-" + rfReq + "/-" + rfAns;
            case WORK_TIME -> "" + workTime;
            case TIME_UNTIL_OFF -> "" + configuration.timeUntilOff;
            case SHOW_TIME -> "" + configuration.showTime;
            case SHOW_COUNT -> "" + showCount;
            case HITS_COUNT -> "" + hitsCount;
        };
    }

    /**
     * Keeps serial, address and configuration; only the state and the STATUS readings are cleared.
     */
    public void reset() {
        state = DeviceState.UNKNOWN;
        acc = temp = rfReq = rfAns = workTime = showCount = hitsCount = 0;
    }

    /**
     * A single SET CONFIG request; an address above 255 keeps only its low byte.
     */
    public List<byte[]> getConfigData() {
        return List.of(LLRequestBuilder.setConfig((byte) address, configuration));
    }
}
