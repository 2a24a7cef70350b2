package bo;

/**
 * A pop-up target (type 1).
 */
public class Target extends Device {

    /**
     * Made for any type but 2 and 3, and written to the DB as type 1.
     */
    public Target(String serial) {
        super(serial);
    }
}
