package components;

import bo.Device;

import javafx.scene.layout.HBox;

import polygon.DeviceServiceListener;

// SKELETON: issue 6 fills this in.
public class NewDevicesField extends HBox implements DeviceServiceListener {

    public void setUnlock(boolean unlock) {
    }

    public boolean isUnlock() {
        return false;
    }

    @Override
    public void deviceServiceDidAddDevice(Device device) {
    }

    @Override
    public void deviceServiceDidUpdateDevice(Device device) {
    }

    @Override
    public void deviceServiceDidRemoveDevice(Device device) {
    }
}
