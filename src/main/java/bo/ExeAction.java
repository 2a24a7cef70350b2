package bo;

import java.util.Comparator;

/**
 * One row of an exercise: in second start, raise a target for duration seconds or hide it, the
 * same for all targets of a line (address 0), or move a truck. An exe.prg line holds it as
 * start;duration;address;line;kind;show;fire;move with kind T (target or line) or K (truck).
 */
public class ExeAction {

    public int start;
    public int duration;
    // -1: an empty row
    private int address;
    private byte line;
    private boolean isTruck;
    private boolean show = true;
    private FireMode fireMode = FireMode.NONE;
    private MoveType move = MoveType.STOP;

    /**
     * Sorts by start second; empty rows, at -1, come first.
     */
    public static final Comparator<ExeAction> TimeComparator = Comparator.comparingInt(a -> a.start);

    public ExeAction(String text) {
        try {
            // Short or empty text fails on a missing field or a number, and is caught as an empty
            // row.
            String[] f = text.split(";");
            duration = Integer.parseInt(f[1]);
            line = Byte.parseByte(f[3]);
            isTruck = f[4].equals("K");
            show = f[5].equals("1");
            // An out-of-range fire or move code throws ArrayIndexOutOfBoundsException, also
            // caught.
            fireMode = FireMode.values()[Integer.parseInt(f[6])];
            move = MoveType.values()[Integer.parseInt(f[7])];
            address = Integer.parseInt(f[2]);
            start = Integer.parseInt(f[0]);
        } catch (RuntimeException e) {
            // An empty row; its start -1 never comes while an exercise runs.
            address = start = -1;
        }
    }

    /**
     * A row made from the work field: second 0, duration 0, raise, no imitation, STOP. Address 0
     * is the whole line.
     */
    public ExeAction(int address, byte line, boolean isTruck) {
        this.address = address;
        this.line = line;
        this.isTruck = isTruck;
    }

    public String getStringAdr() {
        return address < 0 ? "" : address > 0 ? "" + address : "Р" + line;
    }

    public String getStringStart() {
        return address < 0 ? "" : "" + start;
    }

    public String getStringDuration() {
        return address < 0 ? "" : "" + duration;
    }

    public void setStart(String value) {
        // An empty row keeps start -1 whatever is typed, so it never runs.
        if (address >= 0) start = number(value, start);
    }

    public void setDuration(String value) {
        if (address >= 0) duration = number(value, duration);
    }

    // Text that is not a number leaves the value as it was.
    private static int number(String value, int old) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return old;
        }
    }

    /** Image names of the row's buttons; fire and move images are named by protocol code. */
    public String[] getImages() {
        if (address < 0) return new String[0];
        // A truck row has one button (move), a target or line row two (raise/hide, fire).
        if (isTruck) return new String[]{"move" + move.ordinal()};
        return new String[]{show ? "upArrow" : "downArrow", "fire" + fireMode.ordinal()};
    }

    /** What the button at this index of getImages does: it steps the move, raise/hide or fire mode. */
    public void changeFor(int index) {
        // Steps in a cycle, for example BURST back to NONE. For a truck the index is not read.
        if (isTruck) move = MoveType.values()[(move.ordinal() + 1) % MoveType.values().length];
        else if (index == 0) show = !show;
        else fireMode = FireMode.values()[(fireMode.ordinal() + 1) % FireMode.values().length];
    }

    public String save() {
        return address < 0 ? "" : String.format("%d;%d;%d;%d;%s;%d;%d;%d", start, duration, address, line,
                isTruck ? "K" : "T", show ? 1 : 0, fireMode.ordinal(), move.ordinal());
    }

    public byte[] getCommand() {
        // Address 0 stays 0, the request for every device on the line.
        byte adr = (byte) address;
        // A hide row sends neither duration nor fire mode; a raise row sends duration as the show
        // time.
        return isTruck ? LLRequestBuilder.setMoveTruck(adr, line, move)
                : show ? LLRequestBuilder.setTargetMode(adr, line, fireMode, duration)
                : LLRequestBuilder.setHiding(adr, line);
    }
}
