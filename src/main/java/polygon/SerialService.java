package polygon;

import bo.XBeeMessage;
import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.prefs.Preferences;

import javafx.application.Platform;

/**
 * The radio link the program talks through: one SerialWorker on the chosen port, the link's state
 * and the module's serial number. Listeners hear of packets and state changes on the JavaFX thread.
 */
public class SerialService {

    static final Preferences PREFS = Preferences.userNodeForPackage(SerialService.class);
    static final String PORT_KEY = "comPort";
    private static final SerialService INSTANCE = new SerialService();

    /**
     * Empty means no port chosen; connect() then takes the first port the system lists, or stays
     * empty when there is none.
     */
    public String selectedComPortName = PREFS.get(PORT_KEY, "");

    private final ArrayList<SerialServiceListener> listeners = new ArrayList<>();
    private volatile SerialWorker worker;
    private volatile SerialWorker.SerialState state = SerialWorker.SerialState.DISCONNECTED;
    private volatile String serialNumber = "";

    public static SerialService getInstance() {
        return INSTANCE;
    }

    /** Drops any link at once and starts a new one on selectedComPortName. */
    public void connect() {
        disconnect();
        // With no port at all the worker gets an empty name; it fails to open and retries every
        // two seconds until disconnect().
        if (selectedComPortName.isEmpty()) {
            SerialPort[] ports = SerialPort.getCommPorts();
            selectedComPortName = ports.length > 0 ? ports[0].getSystemPortName() : "";
        }
        worker = new SerialWorker(selectedComPortName, this);
        worker.start();
    }

    public void disconnect() {
        if (worker != null) {
            // Forgotten before it stops, so its own last report is ignored and the change is told
            // here, on the caller's thread; on the JavaFX thread it is logged at once.
            SerialWorker closing = worker;
            worker = null;
            closing.close();
            if (state != SerialWorker.SerialState.DISCONNECTED) {
                changeState(SerialWorker.SerialState.DISCONNECTED, selectedComPortName, "");
            }
        }
    }

    public void addListener(SerialServiceListener listener) {
        listeners.add(listener);
    }

    public void sendMessage(byte[] data, MessagePrio prio) {
        sendMessage(data, prio, 1);
    }

    public void sendMessage(byte[] data, MessagePrio prio, int times) {
        // Read once so a disconnect between two sends cannot null it midway; with no worker the
        // messages are dropped.
        SerialWorker current = worker;
        for (int i = 0; current != null && i < times; i++) {
            current.send(data, prio);
        }
    }

    public SerialWorker.SerialState getState() {
        return state;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    void workerDidChangeState(SerialWorker from, SerialWorker.SerialState newState, String port, String serial) {
        // A worker being closed may still report; only the current one speaks for the link.
        if (from == worker) {
            changeState(newState, port, serial);
        }
    }

    void workerDidReceive(XBeeMessage message) {
        // Listeners are only ever called on the JavaFX thread, one Platform.runLater per packet.
        Platform.runLater(() -> listeners.forEach(listener -> listener.serialServiceDidReceiveMessage(message)));
    }

    private void changeState(SerialWorker.SerialState newState, String port, String serial) {
        // Set on the reporting thread before listeners hear of it, so getState() can already be
        // newer than the notice being delivered.
        state = newState;
        serialNumber = serial;
        // For example "CONNECTED COM3"; the " sn: " part appears only when a serial is known,
        // which the worker reports only for CONFIGURED.
        LogService.writeComState(newState + " " + port + (serial.isEmpty() ? "" : " sn: " + serial));
        Platform.runLater(() -> listeners.forEach(listener -> listener.serialServiceDidChangeState(newState)));
    }

    public enum MessagePrio {
        HI, LO
    }
}
