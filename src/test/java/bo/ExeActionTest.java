/*
 * Checks the commands ExeAction builds for a target, for a whole line and for a truck, and that
 * rows made from an empty or unreadable line stay empty and never start.
 */
package bo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExeActionTest {

    @Test
    void commandsAddressTheDeviceOrTheWholeLine() {
        ExeAction target = new ExeAction(7, (byte) 3, false);
        target.setDuration("10");
        target.changeFor(1);
        assertArrayEquals(new byte[]{3, 7, 3, 1, 0, 10}, target.getCommand());
        ExeAction line = new ExeAction(0, (byte) 2, false);
        line.changeFor(0);
        assertEquals("Р2", line.getStringAdr());
        assertArrayEquals(new byte[]{4, 0, 2}, line.getCommand());
        ExeAction truck = new ExeAction(9, (byte) 4, true);
        truck.changeFor(0);
        // The truck flag gives a command that begins with 5 rather than 3.
        assertArrayEquals(new byte[]{5, 9, 4, 1}, truck.getCommand());
    }

    @Test
    void emptyAndUnreadableLinesAreEmptyRowsThatNeverRun() {
        for (String text : new String[]{"", "5;10;7;3;T;1;9;0"}) {
            ExeAction row = new ExeAction(text);
            row.setStart("3");
            assertEquals("", row.getStringAdr() + row.getStringStart() + row.save());
            assertEquals(0, row.getImages().length);
            // setStart("3") has no effect here, so start stays negative and the row is never run.
            assertTrue(row.start < 0);
        }
    }
}
