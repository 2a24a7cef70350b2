package bo;

/**
 * A device's state: the protocol's states 0..4 after UNKNOWN (no answer yet) and OFFLINE (no
 * answer for a while), which the program adds itself.
 */
public enum DeviceState {
    /**
     * fromCode maps code n to values()[n + 2], so HIDDEN..STOPPED must stay after these two, in
     * protocol order.
     */
    UNKNOWN("Невідомо"), OFFLINE("Не в мережі"), HIDDEN("Схована"), SHOWN("Показана"),
    MOVING_LEFT("Рух ліворуч"), MOVING_RIGHT("Рух праворуч"), STOPPED("Зупинено");

    private final String name;

    DeviceState(String name) {
        this.name = name;
    }

    public static DeviceState fromCode(int code) {
        // For example, code 1 gives SHOWN, and 5 or -1 gives UNKNOWN.
        return code >= 0 && code <= 4 ? values()[code + 2] : UNKNOWN;
    }

    public boolean isMoving() {
        return this == MOVING_LEFT || this == MOVING_RIGHT;
    }

    @Override
    public String toString() {
        return name;
    }
}
