package components;

import bo.Device;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;

import polygon.DeviceServiceListener;

/**
 * The row under the work field with the devices not placed yet, dragged from here onto the work
 * field while it is unlocked.
 */
public class NewDevicesField extends HBox implements DeviceServiceListener {

    private boolean unlock;

    public NewDevicesField() {
        setSpacing(10);
        setPadding(new Insets(5));
        setMinHeight(50);
    }

    private void redraw() {
        // Position below 0 means not placed. The order is targets, then trucks.
        WorkField.show(this, WorkField.devices().stream().filter(device -> device.configuration.position < 0).toList(), this::isUnlock);
    }

    /**
     * The labels read this through isUnlock when a drag starts, so it also applies to labels
     * already shown.
     */
    public void setUnlock(boolean unlock) {
        this.unlock = unlock;
    }

    public boolean isUnlock() {
        return unlock;
    }

    @Override
    public void deviceServiceDidAddDevice(Device device) {
        // Every change redraws. show keeps the labels when the list is unchanged, so a drag in
        // progress goes on.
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
