package bo;

// SKELETON: issue 3 fills this in.
public class Truck2 extends Truck {

    public Truck2(String serial) {
        super(serial);
    }
}
