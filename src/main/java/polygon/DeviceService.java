/*
 * Keeps the range's devices in two lists, filled from db/devices.txt by loadFromDB and from radio
 * answers: a 0x81 answer adds an unknown sender or sets a known one's address, a 0x82 STATUS
 * answer sets its state and readings. Every change reaches the listeners through add, updated or
 * drop, and drop empties the lists before it announces the removals. Only placed devices, with
 * position 0 or more, are written to the file, so a device learned by radio but not placed is lost
 * on the next drop. zipDB and unzipDB pack that file with the exercise file into a field file;
 * unzipDB then drops all devices and reloads. updateDevicesAvailability changes states only when
 * called, so it has to be called repeatedly.
 */
package polygon;

import bo.Device;
import bo.DeviceConfiguration;
import bo.DeviceState;
import bo.FireMode;
import bo.Target;
import bo.Truck;
import bo.Truck2;
import bo.XBeeMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds the range's targets and trucks: learns them from the radio answers, keeps the placed ones
 * in db/devices.txt, and packs that file with the exercises into a field file.
 */
public class DeviceService implements SerialServiceListener {

    /**
     * Created when the class loads; every caller shares this one instance.
     */
    private static final DeviceService INSTANCE = new DeviceService();
    /**
     * A relative path, so it lies under the working folder.
     */
    private static final Path DB = Paths.get("db", "devices.txt");
    // The zip entry names, each also the file's path in the working folder.
    private static final List<String> FIELD_FILES = List.of("db/devices.txt", "exe/exe.prg");
    /**
     * In milliseconds: 10 seconds without an answer.
     */
    private static final long OFFLINE_TIMEOUT = 10000;

    /**
     * Truck2 devices are kept here too, as Truck2 extends Truck.
     */
    public final ArrayList<Target> targets = new ArrayList<>();
    public final ArrayList<Truck> trucks = new ArrayList<>();
    private final ArrayList<DeviceServiceListener> listeners = new ArrayList<>();

    public static DeviceService getInstance() {
        return INSTANCE;
    }

    public void addListener(DeviceServiceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceServiceListener listener) {
        listeners.remove(listener);
    }

    /** Reads db/devices.txt: type;serial;channel;line;position;fire;showTime;timeUntilOff;speed;flags. */
    public void loadFromDB() {
        // No file loads nothing and leaves the lists as they are.
        if (!Files.exists(DB)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(DB)) {
                try {
                    Scanner s = new Scanner(line).useDelimiter(";");
                    // The type comes first: 3 makes a Truck2, 2 a Truck and any other number a
                    // Target.
                    Device device = create(s.nextInt(), s.next());
                    DeviceConfiguration c = new DeviceConfiguration(s.nextInt(), s.nextByte(), s.nextInt());
                    c.fireMode = FireMode.values()[s.nextInt()];
                    c.showTime = s.nextInt();
                    c.timeUntilOff = s.nextInt();
                    c.speed = s.nextByte();
                    // Decoded bit by bit in the same order getFlags encodes them.
                    int flags = s.nextInt();
                    c.isInternalSensorEnabled = (flags & 1) != 0;
                    c.isTruckControlEnabled = (flags & 2) != 0;
                    c.isShowUntilHit = (flags & 4) != 0;
                    c.isHard = (flags & 8) != 0;
                    device.configuration = c;
                    // unzipDB drops all devices before calling this, so there the lists start
                    // empty.
                    add(device);
                } catch (RuntimeException ex) {
                    // A bad line is skipped so that the other devices still load.
                    LogService.write("DB: skipped " + line);
                }
            }
        } catch (IOException ex) {
            // An unreadable file loads nothing; the error is only logged.
            LogService.write("DB: " + ex);
        }
    }

    /** Rewrites the DB and tells the listeners (a placed device leaves the new-devices field). */
    public void saveDevice(Device device) {
        // The whole file is rewritten from the lists, not only this device's line.
        writeDB();
        updated(device);
    }

    public void clearDB() {
        // Emptied lists make writeDB write an empty file.
        drop();
        writeDB();
    }

    public void zipDB(String path) {
        // Written first, so the entry exists even before any device was placed.
        writeDB();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(path)))) {
            for (String name : FIELD_FILES) {
                // Each name is both the zip entry and the file read from the working folder; a
                // missing file makes Files.copy throw, which is only logged.
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(Paths.get(name), zip);
            }
        } catch (IOException ex) {
            LogService.write("Field not saved: " + ex);
        }
    }

    public void unzipDB(String path) {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(path)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                // Only the field's own files are taken, so no entry writes elsewhere.
                if (FIELD_FILES.contains(entry.getName())) {
                    Path file = Paths.get(entry.getName());
                    // Needed on a fresh folder that has no db or exe folder yet; both names have a
                    // parent folder, so getParent is not null.
                    Files.createDirectories(file.getParent());
                    // Copies only the current entry's data from the zip stream.
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ex) {
            LogService.write("Field not opened: " + ex);
            return;
        }
        // Reached only when the whole zip was read; on an IO error the return keeps the current
        // devices.
        drop();
        loadFromDB();
    }

    public boolean isEmpty() {
        return targets.isEmpty() && trucks.isEmpty();
    }

    public void resetAll() {
        for (Device device : all()) {
            // Address 0 marks a device as waiting for the radio, so isSynchronized is false again
            // for placed ones.
            device.address = 0;
            device.reset();
            updated(device);
        }
    }

    public boolean isSynchronized() {
        // True when every placed device has an address; unplaced devices don't count, and empty
        // lists give true.
        return all().stream().allMatch(d -> !isPlaced(d) || d.address != 0);
    }

    public void updateDevicesAvailability() {
        long now = System.currentTimeMillis();
        for (Device device : all()) {
            // Devices already OFFLINE are skipped, so listeners hear the change once; a device
            // never heard from has lastAnswerTime 0 and goes offline at the first check.
            if (device.state != DeviceState.OFFLINE && now - device.lastAnswerTime > OFFLINE_TIMEOUT) {
                device.state = DeviceState.OFFLINE;
                updated(device);
            }
        }
    }

    public ArrayList<Integer> getIdsForConfiguredDevices() {
        // Addresses of placed devices that have one, targets first.
        return all().stream().filter(d -> isPlaced(d) && d.address != 0).map(d -> d.address)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {
        byte[] data = message.data;
        // Matched by serial; the first match wins.
        Device device = all().stream().filter(d -> d.serial.equals(message.serial)).findFirst().orElse(null);
        // Cast because bytes are signed: 0x81 reads as -127; data[1] is the type and data[2] the
        // address.
        if (data[0] == (byte) 0x81) {
            if (device == null) {
                device = create(data[1], message.serial);
                // The mask gives 0..255, e.g. byte -2 becomes 254.
                device.address = data[2] & 0xFF;
                LogService.writeDeviceAdd(describe(device));
                add(device);
            } else if (device.address == 0) {
                // A device known from the file gets its address for the first time.
                LogService.writeDeviceConfirm(message.serial + " adr " + (data[2] & 0xFF));
            }
            // Set on every answer, so a changed address replaces the old one.
            device.address = data[2] & 0xFF;
            // Answering again, it is no longer offline; a STATUS tells its state.
            if (device.state == DeviceState.OFFLINE) {
                device.state = DeviceState.UNKNOWN;
            }
        } else if (data[0] == (byte) 0x82 && device != null) {
            // Codes 0..4 map to HIDDEN..STOPPED; any other code gives UNKNOWN.
            device.state = DeviceState.fromCode(data[2] & 0xFF);
            // 0..255 tenths of a volt, e.g. 124 is shown as 12.4.
            device.acc = data[3] & 0xFF;
            // Left signed, with no mask, so 0xFB reads as -5.
            device.temp = data[4];
            device.rfReq = data[5] & 0xFF;
            device.rfAns = data[6] & 0xFF;
            // Big endian, e.g. bytes 0x01 0x2C give 300.
            device.workTime = word(data, 7);
            device.showCount = word(data, 9);
            device.hitsCount = word(data, 11);
            LogService.writeDeviceUpdate(describe(device) + " " + device.state);
        } else {
            // Any other command neither stamps the time nor tells the listeners.
            return;
        }
        // Both answer kinds count as a sign of life for the offline check.
        device.lastAnswerTime = System.currentTimeMillis();
        updated(device);
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
    }

    private static int word(byte[] data, int i) {
        return ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
    }

    private static Device create(int type, String serial) {
        // data[1] arrives as a signed byte, so any value other than 2 or 3 gives a Target.
        return type == 3 ? new Truck2(serial) : type == 2 ? new Truck(serial) : new Target(serial);
    }

    private static boolean isPlaced(Device device) {
        return device.configuration.position >= 0;
    }

    private static String describe(Device device) {
        return device.getClass().getSimpleName() + " " + device.serial + " adr " + device.address;
    }

    private List<Device> all() {
        List<Device> all = new ArrayList<>(targets);
        all.addAll(trucks);
        return all;
    }

    private void add(Device device) {
        // A Truck2 passes this test and goes to trucks.
        if (device instanceof Truck) {
            trucks.add((Truck) device);
        } else {
            targets.add((Target) device);
        }
        listeners.forEach(l -> l.deviceServiceDidAddDevice(device));
    }

    private void updated(Device device) {
        listeners.forEach(l -> l.deviceServiceDidUpdateDevice(device));
    }

    /** Empties the lists first, so listeners that rebuild from them see the device gone. */
    private void drop() {
        List<Device> gone = all();
        targets.clear();
        trucks.clear();
        for (Device device : gone) {
            LogService.writeDeviceDel(describe(device));
            // Each device is logged and announced only after both lists are empty.
            listeners.forEach(l -> l.deviceServiceDidRemoveDevice(device));
        }
    }

    private void writeDB() {
        List<String> lines = new ArrayList<>();
        for (Device d : all()) {
            DeviceConfiguration c = d.configuration;
            if (isPlaced(d)) {
                // Type codes mirror create, and the columns follow loadFromDB's order.
                lines.add(String.format("%d;%s;%d;%d;%d;%d;%d;%d;%d;%d", d instanceof Truck2 ? 3 : d instanceof Truck ? 2 : 1,
                        d.serial, c.channel, c.line, c.position, c.fireMode.ordinal(), c.showTime, c.timeUntilOff, c.speed, c.getFlags()));
            }
        }
        try {
            // Lets the first save work when the db folder does not exist.
            Files.createDirectories(DB.getParent());
            // Creates or truncates the file; an empty list writes an empty file.
            Files.write(DB, lines);
        } catch (IOException ex) {
            LogService.write("DB: " + ex);
        }
    }
}
