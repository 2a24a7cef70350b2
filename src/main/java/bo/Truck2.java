package bo;

/**
 * A truck with a settable speed (type 3).
 */
public class Truck2 extends Truck {

    /**
     * Tested before Truck wherever the type is chosen, since it is also a Truck.
     */
    public Truck2(String serial) {
        super(serial);
    }
}
