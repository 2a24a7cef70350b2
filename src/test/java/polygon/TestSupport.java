package polygon;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;

/**
 * Runs test code on the JavaFX thread, and plays the XBee module at the far end of a socat pty pair
 * whose near end the program's SerialService opens. Tests run in target/testrun.
 */
public class TestSupport {

    public static final String MODULE_SERIAL = "0013A20040A1B2C3";
    private static boolean started;
    private static Radio radio;

    /**
     * Must not be called on the JavaFX thread: get would block that thread, the queued task could
     * never run, and the call would fail after 30 s.
     */
    public static synchronized <T> T fx(Callable<T> task) throws Exception {
        if (!started) {
            new File("exe").mkdirs();
            new File("logs").mkdirs();
            // Platform.startup may run only once per JVM, hence the started flag under the class
            // lock. Implicit exit is off so closing the last window does not end the toolkit for
            // later tests.
            Platform.startup(() -> {});
            Platform.setImplicitExit(false);
            started = true;
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // An exception from the task comes back wrapped in an ExecutionException; a task still
        // running after 30 s gives a TimeoutException.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits up to the time given until the condition holds, and tells whether it does. */
    public static boolean waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        // Checked once more after the deadline, so a timeout gives false rather than an exception.
        return condition.call();
    }

    /** Waits until what was queued on the JavaFX thread before this call has run. */
    public static void flush() throws Exception {
        // runLater tasks run in the order queued, so this one runs after everything queued
        // earlier.
        fx(() -> null);
    }

    /**
     * Starts the program once, as its launcher does, on the module's port; later calls give the same
     * main window.
     */
    public static synchronized FXMLMainController program() throws Exception {
        radio();
        if (Polygon.rootController == null) {
            fx(() -> {
                new Polygon().start(new Stage());
                return null;
            });
            // Start-up may touch the link, so this waits again for CONFIGURED and empties sent of
            // whatever start-up sent.
            radio();
        }
        return Polygon.rootController;
    }

    /** Fires the button with this fx:id in the main window. */
    public static void press(String id) throws Exception {
        fx(() -> {
            ((Button) Polygon.stage.getScene().lookup("#" + id)).fire();
            return null;
        });
    }

    /** The module, with SerialService connected to it and CONFIGURED. */
    public static synchronized Radio radio() throws Exception {
        if (radio == null) {
            radio = new Radio();
        }
        SerialService service = SerialService.getInstance();
        // Reconnects only when the port differs, as after a test that pointed the service
        // elsewhere; otherwise repeated calls keep the link.
        if (!radio.path.equals(service.selectedComPortName)) {
            service.selectedComPortName = radio.path;
            fx(() -> { service.connect(); return null; });
        }
        waitUntil(15000, () -> service.getState() == SerialWorker.SerialState.CONFIGURED);
        flush();
        // Tests see only the requests sent after this call.
        radio.sent.clear();
        return radio;
    }

    public static class Radio {

        public final String path = new File("ttyProgram").getAbsolutePath();
        /** DATA of every transmit request the program sent, in order. */
        public final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        private final OutputStream out;

        Radio() throws Exception {
            String module = new File("ttyModule").getAbsolutePath();
            Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + module)
                    .redirectErrorStream(true).start();
            // Ends socat with the JVM, which removes both links.
            Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
            // socat creates the links a little after starting; opening them earlier would fail.
            while (!new File(module).exists() || !new File(path).exists()) {
                Thread.sleep(20);
            }
            InputStream in = new BufferedInputStream(new FileInputStream(module));
            out = new FileOutputStream(module);
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        byte[] frame = readFrame(in);
                        // 0x08 is an AT command: frame[1] is the frame ID, frame[2..3] the two
                        // letters. For SH the answer carries 00 13 A2 00; for any other command it
                        // carries 40 A1 B2 C3.
                        if (frame[0] == 0x08) {
                            String value = frame[3] == 'H' ? MODULE_SERIAL.substring(0, 8) : MODULE_SERIAL.substring(8);
                            byte[] answer = {(byte) 0x88, frame[1], frame[2], frame[3], 0, 0, 0, 0, 0};
                            for (int i = 0; i < 4; i++) {
                                answer[5 + i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
                            }
                            write(answer);
                        } else if (frame[0] == 0x10) {
                            // A transmit request has 14 bytes before its DATA: type, frame ID,
                            // 8-byte address, 16-bit address, radius and options.
                            byte[] data = new byte[frame.length - 14];
                            System.arraycopy(frame, 14, data, 0, data.length);
                            sent.add(data);
                        }
                    }
                } catch (IOException ex) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Reads one API frame and returns its frame data; a wrong checksum fails the test run. */
        private static byte[] readFrame(InputStream in) throws IOException {
            while (in.read() != 0x7E) {
            }
            int length = (in.read() << 8) | in.read();
            byte[] frame = in.readNBytes(length);
            int sum = in.read();
            for (byte b : frame) {
                sum += b & 0xFF;
            }
            // Frame data plus the checksum byte must end in 0xFF.
            if ((sum & 0xFF) != 0xFF) {
                throw new AssertionError("bad checksum");
            }
            return frame;
        }

        /**
         * Synchronized so the reader's AT answers and a test's receive frames never interleave on
         * the port.
         */
        public synchronized void write(byte[] frameData) throws IOException {
            byte[] frame = new byte[frameData.length + 4];
            frame[0] = 0x7E;
            frame[1] = (byte) (frameData.length >> 8);
            frame[2] = (byte) frameData.length;
            int sum = 0;
            for (int i = 0; i < frameData.length; i++) {
                frame[3 + i] = frameData[i];
                sum += frameData[i] & 0xFF;
            }
            // Example: frame data 08 01 'S' 'H' sums to 0xA4, so the checksum is 0xFF - 0xA4 =
            // 0x5B.
            frame[frame.length - 1] = (byte) (0xFF - (sum & 0xFF));
            out.write(frame);
            out.flush();
        }

        /** Sends DATA to the program as a receive packet from the device with that serial. */
        public void receive(String serial, int... data) throws IOException {
            byte[] frameData = new byte[12 + data.length];
            frameData[0] = (byte) 0x90;
            for (int i = 0; i < 8; i++) {
                // serial must hold 16 hex digits, two for each address byte.
                frameData[1 + i] = (byte) Integer.parseInt(serial.substring(i * 2, i * 2 + 2), 16);
            }
            frameData[9] = (byte) 0xFF;
            frameData[10] = (byte) 0xFE;
            frameData[11] = 0x02;
            for (int i = 0; i < data.length; i++) {
                frameData[12 + i] = (byte) data[i];
            }
            write(frameData);
        }

        /**
         * The next DATA the program sent that starts with this request code, skipping the others
         * (such as the background refresh's), or null after five seconds.
         */
        public byte[] next(int code) throws InterruptedException {
            long until = System.currentTimeMillis() + 5000;
            byte[] data;
            do {
                // Past the deadline, poll still returns what is already queued and gives null only
                // once the queue is empty. Skipped entries are lost from sent.
                data = sent.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } while (data != null && data[0] != (byte) code);
            return data;
        }
    }
}
