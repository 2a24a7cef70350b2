package components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static polygon.TestSupport.fx;

import bo.Device;
import bo.ExeAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import polygon.DeviceService;
import polygon.Polygon;
import polygon.TestSupport;

class WorkFieldTest {

    private final TestSupport.Radio radio;
    private final Pane root;
    private final WorkField field;

    WorkFieldTest() throws Exception {
        TestSupport.program();
        radio = TestSupport.radio();
        root = fx(() -> (Pane) Polygon.stage.getScene().getRoot());
        field = (WorkField) root.getChildren().get(0);
        fx(() -> {
            DeviceService.getInstance().clearDB();
            field.setEnableEditing(false);
            return null;
        });
    }

    private Pane cell(int line, int position) {
        return (Pane) ((GridPane) field.getChildren().get(0)).getChildren().get((line - 1) * 16 + position);
    }

    /** A device that said HELLO, placed at once when line is above 0; its picture. */
    private Node device(String serial, int address, int line) throws Exception {
        radio.receive(serial, 0x81, 1, address);
        assertTrue(TestSupport.waitUntil(5000, () -> fx(() -> DeviceService.getInstance().targets.size() == 1)));
        return fx(() -> {
            Device device = DeviceService.getInstance().targets.get(0);
            if (line == 0) {
                return ((Pane) root.getChildren().get(1)).getChildren().get(0);
            }
            device.configuration.line = (byte) line;
            device.configuration.position = 0;
            DeviceService.getInstance().saveDevice(device);
            return cell(line, 0).getChildren().get(0);
        });
    }

    private static void rightClick(Node node) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                false, false, false, false, false, false, false, false, false, true, null));
    }

    @Test
    void deviceDraggedOntoTheUnlockedFieldIsSavedAndSent() throws Exception {
        Node label = device("0013A20000000101", 21, 0);
        Device device = (Device) label.getUserData();
        MouseDragEvent drop = new MouseDragEvent(MouseDragEvent.MOUSE_DRAG_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, null, label);
        fx(() -> {
            field.setUnlock(false);
            Event.fireEvent(cell(3, 7), drop.copyFor(label, cell(3, 7)));
            return null;
        });
        assertEquals(-1, device.configuration.position);
        if (!fx(field::isUnlock)) {
            TestSupport.press("lockButton");
        }
        fx(() -> {
            Event.fireEvent(cell(3, 7), drop.copyFor(label, cell(3, 7)));
            return null;
        });
        assertTrue(Files.readString(Path.of("db", "devices.txt")).startsWith("1;0013A20000000101;0;3;7;"));
        byte[] config = radio.next(0x06);
        assertEquals(21, config[1]);
        assertEquals(3, config[2]);
        assertEquals(device, fx(() -> cell(3, 7).getChildren().get(0).getUserData()));
        assertTrue(fx(() -> ((Pane) root.getChildren().get(1)).getChildren().isEmpty()));
    }

    @Test
    void rightClickFlagIsSavedAndSent() throws Exception {
        Node label = device("0013A20000000102", 22, 2);
        CheckMenuItem hard = fx(() -> {
            rightClick(label);
            ContextMenu menu = (ContextMenu) Window.getWindows().filtered(w -> w instanceof ContextMenu).get(0);
            menu.hide();
            return (CheckMenuItem) menu.getItems().get(3);
        });
        fx(() -> {
            hard.setSelected(true);
            hard.fire();
            return null;
        });
        assertEquals(8, radio.next(0x06)[9]);
        assertTrue(Files.readString(Path.of("db", "devices.txt")).endsWith(";8\n"));
    }

    @Test
    void ctrlRightClickAddsTheDeviceAndTheLine() throws Exception {
        Files.writeString(Path.of("exe", "exe.prg"), "0\n0\n0\n0\n");
        Node label = device("0013A20000000103", 23, 4);
        List<String> rows = fx(() -> {
            field.editor.loadExe();
            Event.fireEvent(root, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.CONTROL, false, true, false, false));
            rightClick(label);
            rightClick(cell(6, 3));
            Event.fireEvent(root, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.CONTROL, false, false, false, false));
            return ((TableView<ExeAction>) field.editor.lookup(".table-view")).getItems().stream().map(ExeAction::getStringAdr).toList();
        });
        assertEquals(List.of("23", "Р6"), rows);
    }

    @Test
    void exerciseCountsDownThenSendsItsRow() throws Exception {
        Files.writeString(Path.of("exe", "exe.prg"), "0\n0\n0\n0\n");
        fx(() -> {
            field.editor.loadExe();
            field.editor.addAction(new ExeAction(0, (byte) 7, false));
            return null;
        });
        TestSupport.press("exeStartButton");
        try {
            assertEquals(4, radio.next(0x04)[0]);
            assertTrue(TestSupport.waitUntil(1000, () -> fx(() -> ((Label) root.lookup("#exeTimeLabel")).getText().startsWith("ПІДГОТ. 0"))));
            byte[] show = radio.next(0x03);
            show = show != null ? show : radio.next(0x03);
            assertEquals(7, show[2]);
        } finally {
            TestSupport.press("exeStopButton");
        }
    }
}
