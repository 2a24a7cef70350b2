package polygon;

// SKELETON: issue 4 fills this in.
public class SerialService {

    private static final SerialService INSTANCE = new SerialService();

    public String selectedComPortName = "";

    public static SerialService getInstance() {
        return INSTANCE;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public void addListener(SerialServiceListener listener) {
    }

    public void sendMessage(byte[] data, MessagePrio prio) {
        sendMessage(data, prio, 1);
    }

    public void sendMessage(byte[] data, MessagePrio prio, int times) {
    }

    public SerialWorker.SerialState getState() {
        return SerialWorker.SerialState.DISCONNECTED;
    }

    public String getSerialNumber() {
        return "";
    }

    public enum MessagePrio {
        HI, LO
    }
}
