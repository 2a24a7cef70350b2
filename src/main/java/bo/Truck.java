package bo;

/**
 * A moving target truck (type 2).
 */
public class Truck extends Device {

    /**
     * Type 2. Truck2 extends it, so instanceof Truck is also true for a Truck2.
     */
    public Truck(String serial) {
        super(serial);
    }
}
