package polygon;

import java.io.File;

// SKELETON: issue 6 fills in showDevicesTableScreen, showConfirmMessage and showFileSelector;
// issue 4 fills in showRfSettingsScreen.
public class Dialogs {

    public static void showDevicesTableScreen() {
    }

    public static void showRfSettingsScreen() {
    }

    public static boolean showConfirmMessage(String message, boolean isCancelable) {
        return false;
    }

    public static File showFileSelector(String title, boolean open) {
        return null;
    }
}
