package bo;

// SKELETON: issue 3 fills this in.
public enum DeviceState {
    UNKNOWN, OFFLINE, HIDDEN, SHOWN, MOVING_LEFT, MOVING_RIGHT, STOPPED;

    public static DeviceState fromCode(int code) {
        return UNKNOWN;
    }

    public boolean isMoving() {
        return false;
    }
}
