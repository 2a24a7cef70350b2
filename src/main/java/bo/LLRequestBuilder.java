package bo;

// SKELETON: issue 3 fills this in.
public class LLRequestBuilder {

    public static byte[] getAvailableTargetsAndTrucks() {
        return new byte[0];
    }

    public static byte[] getConfigForTargetAndTruck(int adr) {
        return new byte[0];
    }

    public static byte[] setTargetMode(byte adr, byte line, FireMode fireMode, int showTime) {
        return new byte[0];
    }

    public static byte[] setHiding(byte adr, byte line) {
        return new byte[0];
    }

    public static byte[] setMoveTruck(byte adr, byte line, MoveType move) {
        return new byte[0];
    }

    public static byte[] setConfig(byte adr, DeviceConfiguration configuration) {
        return new byte[0];
    }
}
