package polygon;

import bo.Device;
import bo.Target;
import bo.Truck;
import bo.XBeeMessage;

import java.util.ArrayList;

// SKELETON: issue 5 fills this in.
public class DeviceService implements SerialServiceListener {

    private static final DeviceService INSTANCE = new DeviceService();

    public final ArrayList<Target> targets = new ArrayList<>();
    public final ArrayList<Truck> trucks = new ArrayList<>();

    public static DeviceService getInstance() {
        return INSTANCE;
    }

    public void addListener(DeviceServiceListener listener) {
    }

    public void loadFromDB() {
    }

    public void saveDevice(Device device) {
    }

    public void clearDB() {
    }

    public void zipDB(String path) {
    }

    public void unzipDB(String path) {
    }

    public boolean isEmpty() {
        return targets.isEmpty() && trucks.isEmpty();
    }

    public void resetAll() {
    }

    public boolean isSynchronized() {
        return true;
    }

    public void updateDevicesAvailability() {
    }

    public ArrayList<Integer> getIdsForConfiguredDevices() {
        return new ArrayList<>();
    }

    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
    }
}
