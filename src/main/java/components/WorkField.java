package components;

import bo.Device;

import javafx.scene.layout.HBox;

import polygon.DeviceServiceListener;

// SKELETON: issue 6 fills this in.
public class WorkField extends HBox implements DeviceServiceListener {

    public final ExeEditor editor = new ExeEditor();

    public WorkField(int columns, int rows) {
        getChildren().add(editor);
    }

    public void setUnlock(boolean unlock) {
    }

    public boolean isUnlock() {
        return false;
    }

    public void setEditorVisible(boolean visible) {
    }

    public boolean isEditorVisible() {
        return true;
    }

    public void setEnableEditing(boolean state) {
        editor.setEnableEditing(state);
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
