/*
 * Opens the device settings screen from the main window and edits a field of the one target that
 * has announced itself. It then checks the config that the screen's save button sends over the
 * test radio, including that an emptied field keeps the value the device already has.
 */
package polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static polygon.TestSupport.fx;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class DevicesTableTest {

    @Test
    void settingsButtonOpensTheTableWhoseSaveSendsTheConfig() throws Exception {
        TestSupport.program();
        TestSupport.Radio radio = TestSupport.radio();
        fx(() -> {
            DeviceService.getInstance().clearDB();
            return null;
        });
        // A HELLO of kind 1 from address 41, so exactly one target appears.
        radio.receive("0013A20000000201", 0x81, 1, 41);
        assertTrue(TestSupport.waitUntil(5000, () -> fx(() -> DeviceService.getInstance().targets.size() == 1)));
        // Not waited for: the screen returns only when closed.
        Platform.runLater(() -> ((Button) Polygon.stage.getScene().lookup("#settingsButton")).fire());
        // The settings screen is taken to be the newest window.
        assertTrue(TestSupport.waitUntil(5000, () -> fx(() -> Window.getWindows().size() > 1)));
        Scene scene = fx(() -> Window.getWindows().get(Window.getWindows().size() - 1).getScene());
        try {
            fx(() -> {
                TableView<?> table = (TableView<?>) scene.lookup("#devicesTableView");
                HBox panel = (HBox) scene.lookup("#bottomControlPanel");
                // The table shows the service's own target list, not a copy.
                assertEquals(DeviceService.getInstance().targets, table.getItems());
                // The row is selected so that the edited field applies to it, and then the last
                // button in the bottom panel sends the result.
                table.getSelectionModel().select(0);
                ((TextField) scene.lookup("#timeUntilOffTextField")).setText("30");
                ((Button) panel.getChildren().get(panel.getChildren().size() - 1)).fire();
                return null;
            });
            byte[] config = radio.next(0x06);
            assertEquals(41, config[1]);
            // Byte 1 is the address 41, and byte 7 is the low byte of timeUntilOff, in the same
            // place where 600 shows as 2, 88 in the truck config test.
            assertEquals(30, config[7]);
            // An emptied field keeps the value the device has.
            fx(() -> {
                ((TextField) scene.lookup("#timeUntilOffTextField")).setText("");
                HBox panel = (HBox) scene.lookup("#bottomControlPanel");
                ((Button) panel.getChildren().get(panel.getChildren().size() - 1)).fire();
                return null;
            });
            assertEquals(30, radio.next(0x06)[7]);
        } finally {
            // Hidden through runLater, so the screen does not stay open into later tests.
            Platform.runLater(scene.getWindow()::hide);
        }
    }
}
