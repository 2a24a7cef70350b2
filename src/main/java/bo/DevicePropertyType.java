package bo;

/**
 * The devices table's columns, each a value Device.getStringFormattedProperty gives.
 */
public enum DevicePropertyType {
    /**
     * A new constant needs a case in Device.getStringFormattedProperty, whose switch has no
     * default.
     */
    DEVICE, SERIAL, LAST_REQUEST_TIME, STATE, IMITATION, ACC, TEMP, RF_PWR, WORK_TIME, TIME_UNTIL_OFF,
    SHOW_TIME, SHOW_COUNT, HITS_COUNT
}
