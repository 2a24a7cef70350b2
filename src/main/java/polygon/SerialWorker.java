package polygon;

import bo.XBeeMessage;
import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The thread that owns one serial port and speaks the XBee API frames (API mode 1) on it: it asks
 * the module for its serial number, sends the queued requests as broadcast transmit frames and hands
 * received packets to SerialService. A failed open or a lost port is tried again until close().
 */
public class SerialWorker extends Thread {

    /**
     * Used both as the wait before reopening the port and as the interval for repeating the SH/SL
     * question.
     */
    private static final int RETRY_MS = 2000;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final HexFormat LOG = HexFormat.ofDelimiter(" ").withUpperCase();

    private final String portName;
    private final SerialService service;
    /**
     * Concurrent queues because send() runs on other threads while this thread polls them.
     */
    private final Queue<byte[]> hi = new ConcurrentLinkedQueue<>();
    private final Queue<byte[]> lo = new ConcurrentLinkedQueue<>();
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private volatile boolean running = true;
    /**
     * Starts as null, so the first setState always reports.
     */
    private SerialState state;
    private SerialPort port;
    private String sh, sl;

    SerialWorker(String portName, SerialService service) {
        this.portName = portName;
        this.service = service;
        setDaemon(true);
    }

    void send(byte[] data, SerialService.MessagePrio prio) {
        (prio == SerialService.MessagePrio.HI ? hi : lo).add(data);
    }

    /** Stops the thread and waits for it to close the port. */
    void close() {
        running = false;
        // The interrupt cuts the retry sleep short. join() waits until run() ends, so close() must
        // not be called from this thread, which would wait on itself.
        interrupt();
        try {
            join();
        } catch (InterruptedException ex) {
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // A name the library cannot resolve, such as the empty one, counts as a failed
                // open.
                port = SerialPort.getCommPort(portName);
            } catch (RuntimeException ex) {
                port = null;
            }
            if (port != null && port.openPort()) {
                port.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
                // A read returns after 50 ms even with no data, so each turn still polls the
                // queues and the SH/SL timer.
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 50, 0);
                setState(SerialState.CONNECTED);
                talk();
                port.closePort();
            }
            // Also reached after a failed open; setState stays quiet when nothing changed.
            setState(SerialState.DISCONNECTED);
            try {
                sleep(RETRY_MS);
            } catch (InterruptedException ex) {
            }
        }
    }

    /** Works the open port until it is lost or the worker is closed; one request a turn. */
    private void talk() {
        // A fresh open starts with no serial halves and no partial frame from the previous port.
        sh = sl = null;
        input.reset();
        // Zero, so the first turn asks at once.
        long askedAt = 0;
        byte[] buffer = new byte[256];
        while (running) {
            // The module may not be listening yet when the port opens, so the question is repeated.
            if (state == SerialState.CONNECTED && System.currentTimeMillis() - askedAt > RETRY_MS) {
                // AT command frames with frame ids 1 and 2; the 0x88 reply echoes the command,
                // which handle() reads to tell SH from SL.
                write(new byte[]{0x08, 1, 'S', 'H'});
                write(new byte[]{0x08, 2, 'S', 'L'});
                askedAt = System.currentTimeMillis();
            }
            // HI is emptied before LO, and at most one message leaves per turn; nothing is sent
            // until both serial halves have arrived.
            byte[] data = state == SerialState.CONFIGURED ? hi.poll() : null;
            if (data == null && state == SerialState.CONFIGURED) {
                data = lo.poll();
            }
            if (data != null) {
                // Fourteen header bytes come before the payload, so a 4-byte message gives 18
                // bytes of frame data.
                byte[] frame = new byte[14 + data.length];
                frame[0] = 0x10;
                frame[8] = frame[9] = frame[10] = frame[11] = (byte) 0xFF;
                frame[12] = (byte) 0xFE;
                System.arraycopy(data, 0, frame, 14, data.length);
                write(frame);
            }
            // -1 means the port is gone; returning lets run() close it and retry.
            int count = port.readBytes(buffer, buffer.length);
            if (count < 0) {
                return;
            }
            input.write(buffer, 0, count);
            readFrames();
        }
    }

    /** Takes every whole frame out of the input and keeps the rest for the next read. */
    private void readFrames() {
        byte[] bytes = input.toByteArray();
        int i = 0;
        while (true) {
            // Bytes before a 0x7E delimiter are dropped.
            while (i < bytes.length && bytes[i] != 0x7E) {
                i++;
            }
            if (bytes.length - i < 3) {
                break;
            }
            int length = ((bytes[i + 1] & 0xFF) << 8) | (bytes[i + 2] & 0xFF);
            // A whole frame is length + 4 bytes: delimiter, two length bytes, data and checksum;
            // 7E 00 09 takes 13.
            if (bytes.length - i < length + 4) {
                break;
            }
            LogService.writeComAnswer(LOG.formatHex(bytes, i, i + length + 4));
            handle(Arrays.copyOfRange(bytes, i + 3, i + 3 + length));
            i += length + 4;
        }
        input.reset();
        // Only an unfinished tail is kept for the next read.
        input.write(bytes, i, bytes.length - i);
    }

    private void handle(byte[] frame) {
        // 0x88 reply carrying a 4-byte value: byte 3 is the second letter of the command, and
        // bytes 5 to 8 are the value.
        if (frame.length == 9 && frame[0] == (byte) 0x88) {
            String value = HEX.formatHex(frame, 5, 9);
            if (frame[3] == 'H') {
                sh = value;
            } else {
                sl = value;
            }
            if (sh != null && sl != null && state == SerialState.CONNECTED) {
                setState(SerialState.CONFIGURED);
            }
        } else if (frame.length > 12 && frame[0] == (byte) 0x90) {
            service.workerDidReceive(new XBeeMessage(HEX.formatHex(frame, 1, 9), Arrays.copyOfRange(frame, 12, frame.length)));
        }
    }

    private void write(byte[] frameData) {
        byte[] frame = new byte[frameData.length + 4];
        frame[0] = 0x7E;
        // Length is big-endian: 4 bytes gives 00 04.
        frame[1] = (byte) (frameData.length >> 8);
        frame[2] = (byte) frameData.length;
        System.arraycopy(frameData, 0, frame, 3, frameData.length);
        int sum = 0;
        // Bytes are signed, but only the low 8 bits of the sum are used, so the result matches an
        // unsigned sum.
        for (byte b : frameData) {
            sum += b;
        }
        // For 08 01 53 48 the sum is 0xA4, so the checksum is 0xFF - 0xA4 = 0x5B.
        frame[frame.length - 1] = (byte) (0xFF - (sum & 0xFF));
        LogService.writeComRequest(LOG.formatHex(frame));
        port.writeBytes(frame, frame.length);
    }

    /** Tells the service only of real changes, so retries on a missing port stay quiet. */
    private void setState(SerialState newState) {
        if (newState != state) {
            state = newState;
            // The serial is SH followed by SL, and it is sent only with CONFIGURED.
            service.workerDidChangeState(this, newState, portName, newState == SerialState.CONFIGURED ? sh + sl : "");
        }
    }

    public enum SerialState {
        DISCONNECTED("Відключено"), CONNECTED("Підключено"), CONFIGURED("Налаштовано");

        private final String localised;

        SerialState(String localised) {
            this.localised = localised;
        }

        public String getImageName() {
            // CONFIGURED gives "rfConfigured".
            return "rf" + name().charAt(0) + name().substring(1).toLowerCase();
        }

        public String getLocalisedString() {
            return localised;
        }
    }
}
