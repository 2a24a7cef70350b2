/*
 * Tests DeviceService by handing it radio packets directly, as the serial link would, then checks
 * its device lists, listener calls, files and availability rules. Each test runs on the JavaFX
 * thread through fx and begins with clearDB, because the service is one shared instance.
 */
package polygon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static polygon.TestSupport.fx;

import bo.Device;
import bo.DeviceConfiguration;
import bo.DeviceState;
import bo.FireMode;
import bo.Target;
import bo.XBeeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeviceServiceTest {

    private static final DeviceService DS = DeviceService.getInstance();
    private static final String SN = "0013A200000000";
    private static final Path EXE = Path.of("exe", "exe.prg");
    private static final List<String> heard = new ArrayList<>();

    static {
        // One listener serves the whole class; heard gathers every call and is cleared by each
        // test that reads it.
        DS.addListener(new DeviceServiceListener() {
            public void deviceServiceDidAddDevice(Device d) {
                heard.add("add " + d.address);
            }

            public void deviceServiceDidUpdateDevice(Device d) {
                heard.add("update " + d.address);
            }

            public void deviceServiceDidRemoveDevice(Device d) {
                // Records whether the service is already empty at the moment a removal is
                // announced.
                heard.add("remove " + DS.isEmpty());
            }
        });
    }

    /**
     * Each message comes from SN plus a two-digit id, so every id is a separate device.
     */
    private static void receive(String id, String hex) {
        DS.serialServiceDidReceiveMessage(new XBeeMessage(SN + id, HexFormat.of().parseHex(hex)));
    }

    private static Target placedTarget(String id, String adr) {
        // A HELLO whose second byte is 1 adds a target and 2 adds a truck (810207 in the first
        // test), and its last byte is the address.
        receive(id, "8101" + adr);
        Target target = DS.targets.get(DS.targets.size() - 1);
        target.configuration.line = 2;
        target.configuration.position = 5;
        return target;
    }

    @Test
    void helloAddsADeviceAndStatusFillsItsReadings() throws Exception {
        fx(() -> {
            DS.clearDB();
            heard.clear();
            receive("01", "810207");
            // Status for address 7: 01 is SHOWN, 7C is acc 124, FB is temp -5 as a signed byte, 28
            // and 2D are 40 and 45, 012C is workTime 300, then showCount 3 and hits 2.
            receive("01", "8207017CFB282D012C00030002");
            Device t = DS.trucks.get(0);
            assertEquals(List.of("add 7", "update 7", "update 7"), heard);
            assertEquals(List.of(DeviceState.SHOWN, 124, -5, 40, 45, 300, 3, 2),
                    List.of(t.state, t.acc, t.temp, t.rfReq, t.rfAns, t.workTime, t.showCount, t.hitsCount));
            return null;
        });
    }

    @Test
    void fieldFileIsSavedClearedAndOpened() throws Exception {
        fx(() -> {
            DS.clearDB();
            // This placed target, address 3, is the only device saved; the second one, address 4,
            // is not.
            placedTarget("02", "03").configuration.isHard = true;
            receive("03", "810104");
            DS.saveDevice(DS.targets.get(0));
            Files.writeString(EXE, "saved\n");
            // The archive also holds exe/exe.prg, which is why the unzip below brings "saved" back
            // over "other".
            DS.zipDB("field.zip");
            heard.clear();
            DS.clearDB();
            // Both removals are heard only after the lists are already empty.
            assertEquals(List.of("remove true", "remove true"), heard);
            assertEquals("", Files.readString(Path.of("db", "devices.txt")));
            Files.writeString(EXE, "other\n");
            DS.unzipDB("field.zip");
            assertEquals("saved\n", Files.readString(EXE));
            DeviceConfiguration c = DS.targets.get(0).configuration;
            assertEquals(List.of(1, 2, 5, 0, true),
                    List.of(DS.targets.size(), (int) c.line, c.position, DS.targets.get(0).address, c.isHard));
            return null;
        });
    }

    @Test
    void synchronisedOncePlacedDevicesAnswer() throws Exception {
        fx(() -> {
            DS.clearDB();
            placedTarget("04", "01");
            receive("05", "810202");
            DS.resetAll();
            // After resetAll neither the placed target nor the unplaced truck counts as
            // configured.
            assertEquals(List.of(false, List.of()), List.of(DS.isSynchronized(), DS.getIdsForConfiguredDevices()));
            receive("04", "810101");
            // The renewed HELLO from the placed target alone is enough for the service to count as
            // synchronised; the unplaced truck has not answered.
            assertEquals(List.of(true, 1, List.of(1)),
                    List.of(DS.isSynchronized(), DS.targets.size(), DS.getIdsForConfiguredDevices()));
            return null;
        });
    }

    @Test
    void unreadableDbLineIsSkipped() throws Exception {
        fx(() -> {
            DS.clearDB();
            // The first line cannot be read and is skipped, yet the second, marked 3, still loads
            // as a truck.
            Files.writeString(Path.of("db", "devices.txt"), "1;broken\n3;" + SN + "06;0;4;1;2;5;0;3;3\n");
            DS.loadFromDB();
            assertTrue(DS.targets.isEmpty());
            DeviceConfiguration c = DS.trucks.get(0).configuration;
            assertEquals(List.of(FireMode.BURST, (byte) 3, true, true, false),
                    List.of(c.fireMode, c.speed, c.isInternalSensorEnabled, c.isTruckControlEnabled, c.isShowUntilHit));
            return null;
        });
    }

    @Test
    void deviceSilentForTenSecondsIsOffline() throws Exception {
        fx(() -> {
            DS.clearDB();
            Target silent = placedTarget("07", "01");
            Target answering = placedTarget("08", "02");
            // Moving the last answer 11000 ms back puts it past the ten-second limit; the other
            // target answered only just now.
            silent.lastAnswerTime -= 11000;
            DS.updateDevicesAvailability();
            assertEquals(DeviceState.OFFLINE, silent.state);
            assertEquals(DeviceState.UNKNOWN, answering.state);
            receive("07", "810101");
            // A fresh HELLO moves the silent device from OFFLINE back to UNKNOWN.
            assertEquals(DeviceState.UNKNOWN, silent.state);
            return null;
        });
    }
}
