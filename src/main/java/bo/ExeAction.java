package bo;

import java.util.Comparator;

// SKELETON: issue 3 fills this in.
public class ExeAction {

    public int start;
    public int duration;

    public static final Comparator<ExeAction> TimeComparator = Comparator.comparingInt(a -> a.start);

    public ExeAction(String line) {
    }

    public ExeAction(int address, byte line, boolean isTruck) {
    }

    public String getStringAdr() {
        return "";
    }

    public String getStringStart() {
        return "";
    }

    public String getStringDuration() {
        return "";
    }

    public void setStart(String value) {
    }

    public void setDuration(String value) {
    }

    public String[] getImages() {
        return new String[0];
    }

    public void changeFor(int index) {
    }

    public String save() {
        return "";
    }

    public byte[] getCommand() {
        return new byte[0];
    }
}
