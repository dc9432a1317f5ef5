/*
 * Runs verifyFile with and without an MD5, then sendFile with the size that verifyFile left in
 * info, so verifyFile has to come first. A second PacketCodec, reset first, then reads back each
 * queued frame in 20-byte pieces while results are printed.
 */
package app.flash;

import com.fenneria.nrfUARTv2.PacketCodec;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the caller's part, run under Robolectric as the Android runtime:
 * mvn -q test -Dtest=FlashExample -Dfile=firmware.bin -Dmd5=HEX
 * It verifies the file, queues its transfer and reads the queued frames back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashExample {

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two upper-case hex digits and a space, and trim drops the last
            // space.
            out.append(String.format("%02X ", b));
        }
        return out.toString().trim();
    }

    @Test
    public void run() {
        String file = System.getProperty("file", "firmware.bin");
        PacketCodec codec = new PacketCodec();
        codec.reset();
        FirmwareSender sender = new FirmwareSender();

        // With the default empty md5, this returns true whenever the file exists, as
        // FirmwareSenderTest shows.
        boolean matches = sender.verifyFile(file, System.getProperty("md5", ""));
        System.out.println("verifyFile(file, md5): " + matches
                + ", size " + sender.info.size + ", checksum " + sender.info.checksum);
        boolean known = sender.verifyFile(file);
        System.out.println("verifyFile(file): " + known
                + ", size " + sender.info.size + ", checksum " + sender.info.checksum);

        // info.size comes from the one-argument verifyFile just before, which fills info even when
        // it returns false.
        sender.sendFile(file, sender.cmdWrite, 0, sender.info.size, codec);
        System.out.println(sender.sequence + " frames queued");
        for (int i = 0; i < sender.sequence; i++) {
            System.out.println("frame " + i + ": " + hex(sender.packets[i]));
        }

        PacketCodec receiver = new PacketCodec();
        receiver.reset();
        for (int i = 0; i < sender.sequence; i++) {
            byte[] frame = sender.packets[i];
            boolean whole = false;
            // The 20-byte slices mimic notifications, and whole keeps only what the last slice's
            // parse returned.
            for (int from = 0; from < frame.length; from += 20) {
                whole = receiver.parse(Arrays.copyOfRange(frame, from, Math.min(frame.length, from + 20)));
            }
            // getStatus reads the sent frame, not anything the receiver holds.
            System.out.println("frame " + i + " read whole: " + whole + ", opcode " + receiver.rxState.opcode
                    + ", kid " + receiver.rxState.kid + ", status " + receiver.getStatus(frame));
        }
    }
}
