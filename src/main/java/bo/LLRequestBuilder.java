package bo;

/**
 * Builds the DATA of the radio requests. An address 1..254 is that device alone; 0 or FF is every
 * device on the line, and every device when the line is FF. Two-byte numbers are big endian.
 */
public class LLRequestBuilder {

    /**
     * The request code alone, with no data.
     */
    public static byte[] getAvailableTargetsAndTrucks() {
        return new byte[]{1};
    }

    public static byte[] getConfigForTargetAndTruck(int adr) {
        return new byte[]{2, (byte) adr};
    }

    public static byte[] setTargetMode(byte adr, byte line, FireMode fireMode, int showTime) {
        // Show time as two big-endian bytes, for example 300 s as 0x01, 0x2C. Above 65535 the high
        // bits are lost.
        return new byte[]{3, adr, line, (byte) fireMode.ordinal(), (byte) (showTime >> 8), (byte) showTime};
    }

    public static byte[] setHiding(byte adr, byte line) {
        return new byte[]{4, adr, line};
    }

    public static byte[] setMoveTruck(byte adr, byte line, MoveType move) {
        return new byte[]{5, adr, line, (byte) move.ordinal()};
    }

    public static byte[] setConfig(byte adr, DeviceConfiguration c) {
        // SET CONFIG, 10 bytes. Channel and position are not sent.
        return new byte[]{6, adr, c.line, (byte) c.fireMode.ordinal(), (byte) (c.showTime >> 8), (byte) c.showTime,
            (byte) (c.timeUntilOff >> 8), (byte) c.timeUntilOff, c.speed, (byte) c.getFlags()};
    }
}
