/*
 * Tests SerialService against the module that TestSupport plays over a socat pty pair. The three
 * tests cover send priority while the link is set up, delivery of received packets to listeners on
 * the JavaFX thread, and connecting to a port that appears late and dropping it when it goes away.
 * Each test first calls TestSupport.radio(), which points the shared singleton back at the
 * module's port and waits for CONFIGURED. Service calls run through TestSupport.fx on the JavaFX
 * thread.
 */
package polygon;

import static org.junit.jupiter.api.Assertions.*;
import static polygon.SerialWorker.SerialState.*;

import bo.XBeeMessage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import org.junit.jupiter.api.Test;

class SerialServiceTest {

    /**
     * One shared instance, so its port, state and listeners carry from test to test.
     */
    private final SerialService service = SerialService.getInstance();

    @Test
    void linkConfiguresThenSendsHiBeforeLo() throws Exception {
        TestSupport.Radio radio = TestSupport.radio();
        TestSupport.fx(() -> {
            service.connect();
            // connect returns before the module has answered the serial-number queries.
            assertNotEquals(CONFIGURED, service.getState());
            // Queued before the module answered, so both wait and the HI ones must go first.
            service.sendMessage(new byte[]{0x7A}, SerialService.MessagePrio.LO);
            // The expected list below holds three 0x7B copies for the count 3 given here.
            service.sendMessage(new byte[]{0x7B, 1}, SerialService.MessagePrio.HI, 3);
            return null;
        });
        ArrayList<Byte> codes = new ArrayList<>();
        while (codes.size() < 4) {
            byte[] data = radio.sent.poll(15, TimeUnit.SECONDS);
            // Other requests, such as background traffic, are skipped so that only these two codes
            // are compared.
            if (data[0] == 0x7A || data[0] == 0x7B) {
                codes.add(data[0]);
            }
        }
        assertEquals(List.of((byte) 0x7B, (byte) 0x7B, (byte) 0x7B, (byte) 0x7A), codes);
        assertEquals(CONFIGURED, service.getState());
        assertEquals(TestSupport.MODULE_SERIAL, service.getSerialNumber());
    }

    @Test
    void receivedPacketReachesListenerOnFxThread() throws Exception {
        TestSupport.Radio radio = TestSupport.radio();
        CompletableFuture<XBeeMessage> heard = new CompletableFuture<>();
        TestSupport.fx(() -> {
            service.addListener(new SerialServiceListener() {
                public void serialServiceDidReceiveMessage(XBeeMessage message) {
                    // Completes only on the JavaFX thread, so a call from any other thread lets
                    // the wait below time out.
                    if (message.data[0] == 0x7C && Platform.isFxApplicationThread()) {
                        heard.complete(message);
                    }
                }

                public void serialServiceDidChangeState(SerialWorker.SerialState state) {
                }
            });
            return null;
        });
        // The 16 hex digits become the packet's 8-byte source address.
        radio.receive("0013A20041000007", 0x7C, 0x05);
        XBeeMessage message = heard.get(5, TimeUnit.SECONDS);
        assertEquals("0013A20041000007", message.serial);
        assertArrayEquals(new byte[]{0x7C, 0x05}, message.data);
    }

    @Test
    void missingPortIsRetriedAndLostPortDisconnects() throws Exception {
        TestSupport.radio();
        File near = new File("ttyLate");
        // Deleting the file makes sure the port is missing when connect runs.
        near.delete();
        service.selectedComPortName = near.getAbsolutePath();
        TestSupport.fx(() -> { service.connect(); return null; });
        Thread.sleep(500);
        assertEquals(DISCONNECTED, service.getState());
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + near, "pty,raw,echo=0,link=ttyLateFar").start();
        assertTrue(TestSupport.waitUntil(10000, () -> service.getState() == CONNECTED));
        // Ending socat removes the pty, which the service must notice as a lost port.
        socat.destroy();
        assertTrue(TestSupport.waitUntil(10000, () -> service.getState() == DISCONNECTED));
    }
}
