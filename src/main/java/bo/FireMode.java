package bo;

import java.util.Arrays;
import java.util.List;

// SKELETON: issue 3 fills this in.
public enum FireMode {
    NONE, SINGLE, BURST;

    public static List<FireMode> getAllModes() {
        return Arrays.asList(values());
    }
}
