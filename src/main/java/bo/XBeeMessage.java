package bo;

/**
 * One received radio packet: the sender's serial (16 upper-case hex digits) and its data.
 */
public class XBeeMessage {

    public final String serial;
    public final byte[] data;

    /**
     * Keeps the given array itself, not a copy.
     */
    public XBeeMessage(String serial, byte[] data) {
        this.serial = serial;
        this.data = data;
    }
}
