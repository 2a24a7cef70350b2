package bo;

import java.util.Arrays;
import java.util.List;

/**
 * The shot imitation a raised target plays; the protocol's code is the ordinal.
 */
public enum FireMode {
    /**
     * The ordinals are the protocol codes and the numbers in exe.prg and devices.txt, so the order
     * must not change.
     */
    NONE("Без імітації"), SINGLE("Одиночний"), BURST("Черга");

    private final String name;

    FireMode(String name) {
        this.name = name;
    }

    public static List<FireMode> getAllModes() {
        return Arrays.asList(values());
    }

    @Override
    public String toString() {
        return name;
    }
}
