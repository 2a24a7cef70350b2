// Stand-in for hardware: the XBee radio module on the serial port (API mode 1) and the range's
// targets and trucks that answer through it. Run: java stubs/XBeeSim.java PORT [kinds]
// kinds: one digit a device (1 target, 2 truck, 3 truck with speed), default 11123; device i
// (from 1) has address i and serial 0013A2004100000i. Type an address and Enter to score a hit.

import java.io.*;
import java.util.*;

public class XBeeSim {

    static final String SERIAL = "0013A20040C0FFEE";
    static final String[] NAMES = {"?", "DISCOVER", "GET_STATUS", "SHOW", "HIDE", "MOVE", "SET_CONFIG"};
    static final long START = System.currentTimeMillis();
    static final List<Dev> devs = new ArrayList<>();
    static OutputStream out;

    /** One device and the state it keeps. */
    static class Dev {
        final int type, adr;
        int line, fire, showTime = 5, timeUntilOff, speed = 1, flags, state, shows, hits;
        boolean raised;
        long hideAt;

        Dev(int type, int adr) {
            this.type = type;
            this.adr = adr;
            state = type == 1 ? 0 : 4;
        }

        boolean matches(int a, int l) {
            return a > 0 && a < 255 ? a == adr : l == 255 || l == line;
        }

        /** A raised target goes down after its show time, unless it stays up until hit. */
        void tick() {
            if (state == 1 && (flags & 4) == 0 && System.currentTimeMillis() >= hideAt) {
                state = 0;
            }
        }

        void hit() {
            if (state == 1 || raised) {
                hits++;
                state = type == 1 ? 0 : state;
                raised = false;
            }
        }

        byte[] serial() {
            return hex(String.format("0013A200%08X", 0x41000000 + adr));
        }
    }

    public static void main(String[] args) throws Exception {
        String kinds = args.length > 1 ? args[1] : "11123";
        for (int i = 0; i < kinds.length(); i++) {
            devs.add(new Dev(kinds.charAt(i) - '0', i + 1));
        }
        DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
        out = new FileOutputStream(args[0]);
        System.out.println("module " + SERIAL + " on " + args[0] + ", devices " + kinds);
        Thread shooter = new Thread(() -> new Scanner(System.in).forEachRemaining(word -> {
            synchronized (devs) {
                devs.stream().filter(d -> word.equals("" + d.adr)).forEach(Dev::hit);
            }
        }));
        shooter.setDaemon(true);
        shooter.start();
        while (true) {
            while (in.readUnsignedByte() != 0x7E) {
            }
            byte[] f = new byte[in.readUnsignedShort()];
            in.readFully(f);
            // The checksum byte is read but ignored. A real XBee module discards an API frame
            // whose checksum is wrong.
            in.readUnsignedByte();
            synchronized (devs) {
                if (f[0] == 0x08) {
                    System.out.println("AT " + (char) f[2] + (char) f[3]);
                    byte[] answer = {(byte) 0x88, f[1], f[2], f[3], 0, 0, 0, 0, 0};
                    // Every AT command is answered with half of the module serial, chosen by
                    // whether the second letter is H. A real module answers each command with its
                    // own value.
                    System.arraycopy(hex(SERIAL), f[3] == 'H' ? 0 : 4, answer, 5, 4);
                    send(answer);
                } else if (f[0] == 0x10 && f.length > 14) {
                    request(Arrays.copyOfRange(f, 14, f.length));
                }
            }
        }
    }

    static void request(byte[] d) throws IOException {
        int[] u = new int[Math.max(d.length, 10)];
        for (int i = 0; i < d.length; i++) {
            u[i] = d[i] & 0xFF;
        }
        System.out.println((u[0] < NAMES.length ? NAMES[u[0]] : "?") + " " + HexFormat.ofDelimiter(" ").formatHex(d));
        int line = u[0] == 2 ? 255 : u[2];
        int work = (int) ((System.currentTimeMillis() - START) / 60000);
        for (Dev dev : devs) {
            dev.tick();
            if (u[0] == 1) {
                answer(dev, 0x81, dev.type, dev.adr);
            } else if (!dev.matches(u[1], line)) {
                continue;
            } else if (u[0] == 2) {
                answer(dev, 0x82, dev.adr, dev.state, 126 - work / 10, 21, 40 + dev.adr, 45 + dev.adr,
                        work >> 8, work, dev.shows >> 8, dev.shows, dev.hits >> 8, dev.hits);
            } else if (u[0] == 3 && dev.type == 1) {
                // A HI request comes several times; a target already up is not shown again.
                dev.shows += dev.state == 1 ? 0 : 1;
                dev.state = 1;
                dev.fire = u[3];
                dev.hideAt = System.currentTimeMillis() + ((u[4] << 8) + u[5]) * 1000L;
            } else if (u[0] == 4 && dev.type == 1) {
                dev.state = 0;
            } else if (u[0] == 5 && dev.type > 1) {
                // 0 stop, 1-2 left, 3-4 right; odd moves raise the truck's target, even ones lower it.
                dev.state = u[3] == 0 ? 4 : u[3] < 3 ? 2 : 3;
                dev.shows += u[3] % 2 == 1 && !dev.raised ? 1 : 0;
                dev.raised = u[3] == 0 ? dev.raised : u[3] % 2 == 1;
            } else if (u[0] == 6) {
                dev.line = u[2];
                dev.fire = u[3];
                dev.showTime = (u[4] << 8) + u[5];
                dev.timeUntilOff = (u[6] << 8) + u[7];
                dev.speed = u[8];
                dev.flags = u[9];
            }
        }
    }

    /** Sends DATA to the program as a receive packet from the device. */
    static void answer(Dev dev, int... data) throws IOException {
        byte[] f = new byte[12 + data.length];
        f[0] = (byte) 0x90;
        System.arraycopy(dev.serial(), 0, f, 1, 8);
        f[9] = (byte) 0xFF;
        f[10] = (byte) 0xFE;
        f[11] = 1;
        for (int i = 0; i < data.length; i++) {
            f[12 + i] = (byte) data[i];
        }
        send(f);
    }

    static void send(byte[] f) throws IOException {
        int sum = 0;
        for (byte b : f) {
            sum += b;
        }
        out.write(new byte[]{0x7E, (byte) (f.length >> 8), (byte) f.length});
        out.write(f);
        out.write(0xFF - (sum & 0xFF));
        out.flush();
    }

    static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }
}
