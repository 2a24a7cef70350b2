package bo;

// SKELETON: issue 3 fills this in.
public class Truck extends Device {

    public Truck(String serial) {
        super(serial);
    }
}
