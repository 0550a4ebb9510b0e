/*
 * Stand-in for an ATmega328P behind an STK500v1 programmer (avrdude's -c arduino), for machines
 * with no AVR device attached. It listens on a TCP port of 127.0.0.1, which avrdude reaches with
 * -P net:127.0.0.1:PORT, and keeps 32 KiB of flash, 1 KiB of EEPROM and the three fuses in memory
 * for as long as it runs, serving one avrdude connection after another.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=device.Stk500Device -Dexec.args=4444
 */
package device;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Answers the STK500v1 commands that avrdude sends to an Arduino bootloader.
 */
public class Stk500Device {

    private static final int INSYNC = 0x14, OK = 0x10, NOSYNC = 0x15, EOP = 0x20;

    private final byte[] flash = new byte[32 * 1024];
    private final byte[] eeprom = new byte[1024];

    /**
     * lfuse, hfuse and efuse, at their factory values.
     */
    private final int[] fuses = { 0x62, 0xD9, 0xFF };

    /**
     * The last loaded address. avrdude sends word addresses for EEPROM as well as for flash.
     */
    private int address;

    public Stk500Device() {
        Arrays.fill(this.flash, (byte) 0xFF);
        Arrays.fill(this.eeprom, (byte) 0xFF);
    }

    /**
     * @param args the TCP port to listen on
     */
    public static void main(String[] args) throws IOException {
        Stk500Device device = new Stk500Device();

        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket socket = server.accept()) {
                    device.serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
                } catch (EOFException ex) {
                    // avrdude closed the connection; wait for the next one
                }
            }
        }
    }

    /**
     * Reads commands until the connection closes. Each one is answered with INSYNC, its data and
     * OK once its closing EOP byte has arrived, or with NOSYNC when that byte is missing.
     */
    private void serve(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] reply = new byte[0];

            switch (in.readUnsignedByte()) {
                case 0x30: // get sync
                case 0x50: // enter programming mode
                case 0x51: // leave programming mode
                    break;
                case 0x41: // get parameter: hardware version 2, software version 4.4
                    int parameter = in.readUnsignedByte();
                    reply = new byte[] { (byte) (parameter == 0x80 ? 2 : parameter == 0x81 || parameter == 0x82 ? 4 : 0) };
                    break;
                case 0x42: // set device
                    in.readNBytes(20);
                    break;
                case 0x45: // set device extended: a count that includes itself, then the parameters
                    in.readNBytes(in.readUnsignedByte() - 1);
                    break;
                case 0x55: // load address, low byte first
                    this.address = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    break;
                case 0x56: // universal
                    byte[] instruction = in.readNBytes(4);
                    reply = new byte[] { (byte) universal(instruction[0] & 0xFF, instruction[1] & 0xFF, instruction[3] & 0xFF) };
                    break;
                case 0x64: { // program page: length high and low, memory type, data
                    int length = in.readUnsignedByte() << 8 | in.readUnsignedByte();
                    boolean isFlash = in.readUnsignedByte() == 'F';
                    byte[] data = in.readNBytes(length);
                    System.arraycopy(data, 0, isFlash ? this.flash : this.eeprom, this.address * 2, length);
                    break;
                }
                case 0x74: { // read page: length high and low, memory type
                    int length = in.readUnsignedByte() << 8 | in.readUnsignedByte();
                    boolean isFlash = in.readUnsignedByte() == 'F';
                    reply = Arrays.copyOfRange(isFlash ? this.flash : this.eeprom, this.address * 2, this.address * 2 + length);
                    break;
                }
                case 0x75: // read signature
                    reply = new byte[] { 0x1E, (byte) 0x95, 0x0F };
                    break;
                default:
                    out.write(NOSYNC);
                    continue;
            }

            if (in.readUnsignedByte() != EOP) {
                out.write(NOSYNC);
                continue;
            }
            // One write per answer, so that the answer leaves in one TCP segment
            byte[] answer = new byte[reply.length + 2];
            answer[0] = INSYNC;
            System.arraycopy(reply, 0, answer, 1, reply.length);
            answer[answer.length - 1] = OK;
            out.write(answer);
        }
    }

    /**
     * Carries out the ISP instructions for the fuses and chip erase, which avrdude sends through
     * the universal command, and returns the byte the device shifts out last.
     */
    private int universal(int first, int second, int data) {
        switch (first << 8 | second) {
            case 0x5000: return this.fuses[0]; // read lfuse
            case 0x5808: return this.fuses[1]; // read hfuse
            case 0x5008: return this.fuses[2]; // read efuse
            case 0xACA0: this.fuses[0] = data; break; // write lfuse
            case 0xACA8: this.fuses[1] = data; break; // write hfuse
            case 0xACA4: this.fuses[2] = data | 0xF8; break; // write efuse, whose five unused bits read as 1
            case 0xAC80: // chip erase; EEPROM too unless hfuse's EESAVE bit is programmed (0)
                Arrays.fill(this.flash, (byte) 0xFF);
                if ((this.fuses[1] & 0x08) != 0) {
                    Arrays.fill(this.eeprom, (byte) 0xFF);
                }
                break;
            default:
                break;
        }
        return 0;
    }
}
