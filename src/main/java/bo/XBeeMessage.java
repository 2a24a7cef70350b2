package bo;

// SKELETON: issue 3 fills this in.
public class XBeeMessage {

    public final String serial;
    public final byte[] data;

    public XBeeMessage(String serial, byte[] data) {
        this.serial = serial;
        this.data = data;
    }
}
