/*
 * Presses the up-all and down-all buttons in the running program and checks what the test radio
 * sends, then checks the single set-config frame a truck keeps through reset.
 */
package bo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static polygon.TestSupport.fx;

import org.junit.jupiter.api.Test;

import polygon.DeviceService;
import polygon.TestSupport;

class LLRequestBuilderTest {

    @Test
    void upAllAndDownAllFromTheMainWindow() throws Exception {
        TestSupport.program();
        TestSupport.Radio radio = TestSupport.radio();
        Target target = new Target("0013A20000000007");
        target.address = 7;
        target.configuration.line = 3;
        target.configuration.fireMode = FireMode.BURST;
        target.configuration.showTime = 300;
        DeviceService service = DeviceService.getInstance();
        fx(() -> { service.clearDB(); return service.targets.add(target); });
        try {
            TestSupport.press("upAllButton");
            assertArrayEquals(new byte[]{3, 7, 3, 2, 1, 44}, radio.next(3));
            TestSupport.press("downAllButton");
            // Down-all carries -1, -1 where a single command would carry an address.
            assertArrayEquals(new byte[]{4, -1, -1}, radio.next(4));
        } finally {
            // Removed in finally so this target does not stay in the shared list for other tests.
            fx(() -> service.targets.remove(target));
        }
    }

    @Test
    void configDataIsOneSetConfigThatResetKeeps() {
        Truck2 truck = new Truck2("0013A20000000009");
        truck.address = 200;
        DeviceConfiguration c = truck.configuration;
        c.line = 4;
        c.showTime = 300;
        c.timeUntilOff = 600;
        c.speed = 7;
        c.isTruckControlEnabled = c.isHard = true;
        truck.reset();
        assertArrayEquals(new byte[][]{{6, (byte) 200, 4, 0, 1, 44, 2, 88, 7, 10}}, truck.getConfigData().toArray());
    }
}
