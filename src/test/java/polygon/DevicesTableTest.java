package polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static polygon.TestSupport.fx;

import bo.Device;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class DevicesTableTest {

    @Test
    void settingsButtonOpensTheTableWhosePanelsMoveAndSave() throws Exception {
        TestSupport.program();
        TestSupport.Radio radio = TestSupport.radio();
        fx(() -> {
            DeviceService.getInstance().clearDB();
            return null;
        });
        radio.receive("0013A20000000201", 0x81, 1, 41);
        radio.receive("0013A20000000202", 0x81, 3, 42);
        assertTrue(TestSupport.waitUntil(5000, () -> fx(() -> DeviceService.getInstance().trucks.size() == 1 && DeviceService.getInstance().targets.size() == 1)));
        // The screen waits until it is closed, so the press is not waited for.
        Platform.runLater(() -> ((Button) Polygon.stage.getScene().lookup("#settingsButton")).fire());
        Stage[] screen = new Stage[1];
        assertTrue(TestSupport.waitUntil(5000, () -> fx(() -> (screen[0] = (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "Обладнання".equals(s.getTitle())).findFirst().orElse(null)) != null)));
        TableView<Device> table = fx(() -> (TableView<Device>) screen[0].getScene().lookup("#devicesTableView"));
        HBox panel = fx(() -> (HBox) screen[0].getScene().lookup("#bottomControlPanel"));
        try {
            assertEquals(2, fx(() -> table.getItems().size()));
            fx(() -> {
                table.getSelectionModel().select(1);
                // left, center, right, the speed's label, slider and field, save
                assertEquals(7, panel.getChildren().size());
                ((Button) panel.getChildren().get(2)).fire();
                return null;
            });
            assertEquals(3, radio.next(0x05)[3]);
            fx(() -> {
                table.getSelectionModel().select(0);
                ((TextField) screen[0].getScene().lookup("#timeUntilOffTextField")).setText("30");
                ((Button) panel.getChildren().get(panel.getChildren().size() - 1)).fire();
                return null;
            });
            byte[] config = radio.next(0x06);
            assertEquals(41, config[1]);
            assertEquals(30, config[7]);
        } finally {
            fx(() -> {
                screen[0].close();
                return null;
            });
        }
    }
}
