/*
 * Draws the range as a grid of cells, one per line and position, and refills every cell from
 * DeviceService's lists on each add, update or remove event, putting in each cell the devices
 * whose configuration names that line and position. Dropping a dragged device picture on an empty
 * cell while unlocked writes the new line and position and saves the device, which rewrites the
 * devices file and, once the device has a radio address, sends its configuration. A right click
 * adds an exercise action to the editor while editing is on, and otherwise opens the device's
 * flags menu. The static helpers devices, show and deviceLabel are shared with NewDevicesField, so
 * both places draw pictures the same way.
 */
package components;

import bo.Device;
import bo.DeviceConfiguration;
import bo.DeviceState;
import bo.ExeAction;
import bo.Truck;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;

import polygon.DeviceService;
import polygon.DeviceServiceListener;
import polygon.SerialService;
import polygon.Settings;

/**
 * The range as a grid of lines (rows) and positions (columns) with the placed devices, and the
 * exercise editor at its right. Unlocked, devices are dragged onto empty cells.
 */
public class WorkField extends HBox implements DeviceServiceListener {

    /**
     * Menu captions in the order of the flag bits 0..3 of getFlags; parameters indexes this array
     * and its flags array with the same i.
     */
    private static final String[] FLAG_NAMES = {"Внутрішній датчик", "Керування візком", "Показ до ураження", "Посилений режим"};

    public final ExeEditor editor = new ExeEditor();
    private final StackPane[][] cells;
    private boolean unlock;
    private boolean enableEditing;

    public WorkField(int columns, int rows) {
        // Sized rows by columns, so cells[row][col] matches the grid position the constructor adds
        // it at.
        cells = new StackPane[rows][columns];
        GridPane grid = new GridPane();
        grid.setStyle("-fx-background-color:white;");
        for (int col = 0; col < columns; col++) {
            ColumnConstraints constraints = new ColumnConstraints();
            // Every column gets an equal share, e.g. 4 columns give 25 % each, so the grid fills
            // the width whatever the window's size.
            constraints.setPercentWidth(100.0 / columns);
            grid.getColumnConstraints().add(constraints);
        }
        for (int row = 0; row < rows; row++) {
            RowConstraints constraints = new RowConstraints();
            constraints.setPercentHeight(100.0 / rows);
            grid.getRowConstraints().add(constraints);
            for (int col = 0; col < columns; col++) {
                grid.add(cells[row][col] = cell((byte) (row + 1), col), col, row);
            }
        }
        // The grid takes all spare width; the editor keeps its own width.
        HBox.setHgrow(grid, Priority.ALWAYS);
        getChildren().addAll(grid, editor);
    }

    private StackPane cell(byte line, int position) {
        StackPane cell = new StackPane();
        cell.setStyle("-fx-border-color:lightgray; -fx-border-width:0.5;");
        cell.setOnMouseDragReleased(e -> {
            // Drops count only when unlocked and only on an empty cell, which keeps one dropped
            // device per cell; the gesture source's user data is the Device that deviceLabel
            // stored, and any other drag is ignored.
            if (unlock && cell.getChildren().isEmpty() && ((Node) e.getGestureSource()).getUserData() instanceof Device device) {
                device.configuration.line = line;
                device.configuration.position = position;
                // save makes DeviceService tell the listeners, whose redraw moves the picture out
                // of its old cell or the new-devices row into this one.
                save(device);
            }
        });
        cell.setOnMouseClicked(e -> {
            if (e.getButton() != MouseButton.SECONDARY) {
                return;
            }
            // The device is read back from the first picture's user data, set by deviceLabel.
            Device device = cell.getChildren().isEmpty() ? null : (Device) cell.getChildren().get(0).getUserData();
            if (enableEditing) {
                // An empty cell gives an action with address 0, which ExeAction shows as "Р" plus
                // the line and sends to every target of that line; a truck's action gets the move
                // button instead of raise and fire.
                editor.addAction(device == null ? new ExeAction(0, line, false) : new ExeAction(device.address, line, device instanceof Truck));
            } else if (device != null) {
                // Outside editing only an occupied cell opens a menu, at the mouse point.
                parameters(device).show(cell, e.getScreenX(), e.getScreenY());
            }
        });
        return cell;
    }

    /** The four flags of the device's configuration, each change saved and sent at once. */
    private static ContextMenu parameters(Device device) {
        DeviceConfiguration c = device.configuration;
        // A copy of the four flags; each item writes its own entry and then all four back, so the
        // configuration always ends equal to the ticked items, and since the array lives as long
        // as the menu, one toggle keeps the earlier ones.
        boolean[] flags = {c.isInternalSensorEnabled, c.isTruckControlEnabled, c.isShowUntilHit, c.isHard};
        ContextMenu menu = new ContextMenu();
        for (int i = 0; i < flags.length; i++) {
            int index = i;
            CheckMenuItem item = new CheckMenuItem(FLAG_NAMES[i]);
            item.setSelected(flags[i]);
            item.setOnAction(e -> {
                flags[index] = item.isSelected();
                c.isInternalSensorEnabled = flags[0];
                c.isTruckControlEnabled = flags[1];
                c.isShowUntilHit = flags[2];
                c.isHard = flags[3];
                // Every toggle is saved and sent at once, with no OK step.
                save(device);
            });
            menu.getItems().add(item);
        }
        return menu;
    }

    private static void save(Device device) {
        DeviceService.getInstance().saveDevice(device);
        // Address 0 means the radio has not given one yet, or resetAll cleared it; until then the
        // configuration is only written to the file.
        if (device.address != 0) {
            // Sent with high priority.
            device.getConfigData().forEach(request -> SerialService.getInstance().sendMessage(request, SerialService.MessagePrio.HI));
        }
    }

    /** Every device the service holds, targets first. */
    static List<Device> devices() {
        // A new list, so callers can filter it without touching the service's own lists.
        List<Device> devices = new ArrayList<>(DeviceService.getInstance().targets);
        devices.addAll(DeviceService.getInstance().trucks);
        return devices;
    }

    /**
     * Shows these devices' pictures in the pane. Pictures already there are kept, only their
     * address and availability refreshed, since taking away the dragged one would end its drag.
     */
    static void show(Pane pane, List<Device> devices, BooleanSupplier unlock) {
        // The pictures are rebuilt only when the devices differ in membership or order; a list of
        // the same devices keeps the existing labels.
        if (!pane.getChildren().stream().map(Node::getUserData).toList().equals(devices)) {
            pane.getChildren().setAll(devices.stream().map(device -> deviceLabel(device, unlock)).toList());
        }
        for (Node node : pane.getChildren()) {
            Device device = (Device) node.getUserData();
            // Until the radio gives an address, the serial's last digits tell devices apart.
            ((Label) node).setText(device.address != 0 ? "" + device.address : device.serial.substring(device.serial.length() - 4));
            // An offline device is faded to 40 % rather than hidden, so it keeps its place.
            node.setOpacity(device.state == DeviceState.OFFLINE ? 0.4 : 1);
        }
    }

    /** A device's picture with its kind's image, dragged while the field is unlocked. */
    private static Label deviceLabel(Device device, BooleanSupplier unlock) {
        // Truck2 extends Truck, so it also gets the truck image.
        Label label = new Label(null, Settings.getImage(device instanceof Truck ? "truck" : "target", 16));
        label.setUserData(device);
        label.setOnDragDetected(e -> {
            if (unlock.getAsBoolean()) {
                // A full drag makes the target cell receive the drag-released event that cell
                // listens for.
                label.startFullDrag();
            }
        });
        return label;
    }

    private void redraw() {
        List<Device> devices = devices();
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                byte line = (byte) (row + 1);
                int position = col;
                // Every cell is refreshed on each event, so a device whose line or position
                // changed leaves its old cell and shows in the new one in the same pass.
                show(cells[row][col], devices.stream().filter(d -> d.configuration.line == line && d.configuration.position == position).toList(), this::isUnlock);
            }
        }
    }

    public void setUnlock(boolean unlock) {
        this.unlock = unlock;
    }

    public boolean isUnlock() {
        return unlock;
    }

    public void setEditorVisible(boolean visible) {
        editor.setVisible(visible);
        // Unmanaged, the hidden editor takes no room and the grid gets the whole width.
        editor.setManaged(visible);
    }

    public boolean isEditorVisible() {
        return editor.isVisible();
    }

    public void setEnableEditing(boolean state) {
        enableEditing = state;
        // Also switches what a right click on a cell does.
        editor.setEnableEditing(state);
    }

    @Override
    public void deviceServiceDidAddDevice(Device device) {
        redraw();
    }

    @Override
    public void deviceServiceDidUpdateDevice(Device device) {
        redraw();
    }

    @Override
    public void deviceServiceDidRemoveDevice(Device device) {
        redraw();
    }
}
