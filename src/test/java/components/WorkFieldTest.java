/*
 * Drives the main window's WorkField in the running program: devices announced over the test radio
 * are placed on the grid, dragged in from the new-devices field, flagged through the context menu
 * or added as exercise rows. Each test then checks what is saved to db/devices.txt or sent back
 * over the radio. The constructor starts the program, clears the device database and turns
 * exercise editing off, so every test begins with an empty field.
 */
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
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import polygon.DeviceService;
import polygon.Polygon;
import polygon.TestSupport;

class WorkFieldTest {

    /**
     * A plain secondary-button click with no modifier keys held; only the last flag,
     * still-since-press, is true.
     */
    private static final Event RIGHT_CLICK = new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
            false, false, false, false, false, false, false, false, false, true, null);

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
        return (Pane) ((Pane) field.getChildren().get(0)).getChildren().get((line - 1) * 16 + position);
    }

    /** The picture of a target that said HELLO, placed on a line above 0. */
    private Node target(int address, int line) throws Exception {
        // A HELLO of kind 1 whose serial is built from the address: 21 gives a serial ending in
        // 1021, the one devices.txt shows later.
        radio.receive("0013A2000000" + (1000 + address), 0x81, 1, address);
        assertTrue(TestSupport.waitUntil(5000, () -> fx(() -> DeviceService.getInstance().targets.size() == 1)));
        return fx(() -> {
            Device device = DeviceService.getInstance().targets.get(0);
            device.configuration.line = (byte) line;
            device.configuration.position = line > 0 ? 0 : -1;
            DeviceService.getInstance().saveDevice(device);
            return (line > 0 ? cell(line, 0) : (Pane) root.getChildren().get(1)).getChildren().get(0);
        });
    }

    private static void fire(Node node, Event event) throws Exception {
        fx(() -> {
            Event.fireEvent(node, event);
            return null;
        });
    }

    @Test
    void newDeviceDraggedOntoTheUnlockedFieldIsSavedAndSent() throws Exception {
        Node label = target(21, 0);
        Event drop = new MouseDragEvent(MouseDragEvent.MOUSE_DRAG_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, null, label);
        // The field is locked first so the first drop is refused; the second press of the button
        // unlocks it.
        if (fx(field::isUnlock)) {
            TestSupport.press("lockButton");
        }
        fire(cell(3, 7), drop);
        assertEquals(-1, ((Device) label.getUserData()).configuration.position);
        TestSupport.press("lockButton");
        fire(cell(3, 7), drop);
        assertTrue(Files.readString(Path.of("db", "devices.txt")).startsWith("1;0013A20000001021;0;3;7;"));
        assertEquals(21, radio.next(0x06)[1]);
        // The same device is now pictured in the cell, and the new-devices field is empty.
        assertTrue(fx(() -> cell(3, 7).getChildren().get(0).getUserData() == label.getUserData() && ((Pane) root.getChildren().get(1)).getChildren().isEmpty()));
    }

    @Test
    void rightClickFlagIsSavedAndSent() throws Exception {
        fire(target(22, 2), RIGHT_CLICK);
        fx(() -> {
            // The menu is hidden before its fourth item, the hard checkbox, is ticked and fired.
            ContextMenu menu = (ContextMenu) Window.getWindows().filtered(w -> w instanceof ContextMenu).get(0);
            menu.hide();
            CheckMenuItem hard = (CheckMenuItem) menu.getItems().get(3);
            hard.setSelected(true);
            hard.fire();
            return null;
        });
        assertEquals(8, radio.next(0x06)[9]);
    }

    @Test
    void ctrlRightClickAddsRowsThatTheExerciseSends() throws Exception {
        // Four empty variants, so the exercise table starts with no rows.
        Files.writeString(Path.of("exe", "exe.prg"), "0\n0\n0\n0\n");
        Node label = target(23, 4);
        fx(() -> {
            field.editor.loadExe();
            field.setEnableEditing(true);
            return null;
        });
        fire(label, RIGHT_CLICK);
        fire(cell(6, 3), RIGHT_CLICK);
        TableView<ExeAction> table = (TableView<ExeAction>) field.editor.lookup(".table-view");
        assertEquals(List.of("23", "Р6"), fx(() -> table.getItems().stream().map(ExeAction::getStringAdr).toList()));
        TestSupport.press("exeStartButton");
        try {
            // The exercise first sends a 0x04 command with -1 in place of an address, as down-all
            // does; after the wait it sends the up command for address 23.
            assertEquals(-1, radio.next(0x04)[1]);
            Thread.sleep(8000);
            assertEquals(23, radio.next(0x03)[1]);
        } finally {
            // Stopped in finally so the exercise does not keep sending during later tests.
            TestSupport.press("exeStopButton");
        }
    }
}
