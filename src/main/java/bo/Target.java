package bo;

// SKELETON: issue 3 fills this in.
public class Target extends Device {

    public Target(String serial) {
        super(serial);
    }
}
