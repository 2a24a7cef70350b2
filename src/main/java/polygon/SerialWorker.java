package polygon;

// SKELETON: issue 4 fills this in.
public class SerialWorker {

    public enum SerialState {
        DISCONNECTED, CONNECTED, CONFIGURED;

        public String getImageName() {
            return "rf" + name().charAt(0) + name().substring(1).toLowerCase();
        }

        public String getLocalisedString() {
            return name();
        }
    }
}
