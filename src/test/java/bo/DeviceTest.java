/*
 * Checks how a Target turns its readings into table text and what reset clears.
 */
package bo;

import static bo.DevicePropertyType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class DeviceTest {

    @Test
    void tableShowsTheReadingsInTheirForm() {
        Target t = new Target("0013A20000000007");
        t.state = DeviceState.fromCode(1);
        t.acc = 124;
        t.temp = -5;
        t.rfReq = 40;
        t.rfAns = 45;
        t.configuration.fireMode = FireMode.SINGLE;
        // acc 124 shows as 12.4 and rfReq 40 with rfAns 45 as -40/-45, and the last request column
        // is empty while no answer time is set.
        assertEquals("Мішень|Показана|Одиночний|12.4|-5|-40/-45|", Stream.of(DEVICE, STATE, IMITATION, ACC, TEMP, RF_PWR,
                LAST_REQUEST_TIME).map(t::getStringFormattedProperty).collect(Collectors.joining("|")));
        t.lastAnswerTime = System.currentTimeMillis();
        // Once lastAnswerTime holds a time, that column becomes a clock time in hh:mm:ss form.
        assertTrue(t.getStringFormattedProperty(LAST_REQUEST_TIME).matches("\\d\\d:\\d\\d:\\d\\d"));
        t.reset();
        assertEquals("Невідомо 0.0", t.getStringFormattedProperty(STATE) + " " + t.getStringFormattedProperty(ACC));
    }
}
