package polygon;

import bo.Device;

/**
 * Hears the devices DeviceService holds being added, updated and removed.
 */
public interface DeviceServiceListener {

    /**
     * drop calls the remove method for each device after the lists are already emptied.
     */
    void deviceServiceDidAddDevice(Device device);

    void deviceServiceDidUpdateDevice(Device device);

    void deviceServiceDidRemoveDevice(Device device);
}
