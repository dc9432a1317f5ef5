/*
 * Tests FirmwareSender by reading back the frames it queues into packets, with sequence as their
 * count, after sendFile reads a temporary image through a PacketCodec. It also checks the size,
 * checksum and path that verifyFile leaves in info. Each frame is checked by position: byte 3 is
 * the opcode, 4 the kid, 5 the flags, then the payload up to a two-byte trailer. A write queues
 * four fixed frames, then data frames with kid 8, then two closing frames, and each sendFile call
 * fills packets from index 0 again.
 */
package app.flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenneria.nrfUARTv2.PacketCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareSenderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PacketCodec codec = new PacketCodec();
    private final FirmwareSender sender = new FirmwareSender();
    private byte[] image;
    private String path;

    @Before
    public void setUp() throws IOException {
        codec.reset();
        // 300 bytes make 128-byte chunking end on a short chunk: 128, 128 and 44. Past 127 the
        // cast wraps to negative bytes, so every byte value appears.
        image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // The TemporaryFolder rule deletes this file after each test; path is what the sendFile
        // and verifyFile calls get.
        File file = tmp.newFile("firmware.bin");
        Files.write(file.toPath(), image);
        path = file.getPath();
    }

    private static byte[] payload(byte[] frame) {
        // Drops the six header bytes (two sync bytes, length, opcode, kid, flags) and the two CRC
        // bytes.
        return Arrays.copyOfRange(frame, 6, frame.length - 2);
    }

    /** Checks the opcode, kid and flags of queued frame i. */
    private void assertFrame(int i, int opcode, int kid, int flags) {
        // Expected values are cast to byte because frames hold signed bytes; 0xb2 is stored as
        // -78, so comparing as int would fail.
        assertEquals("opcode of frame " + i, (byte) opcode, sender.packets[i][3]);
        assertEquals("kid of frame " + i, (byte) kid, sender.packets[i][4]);
        assertEquals("flags of frame " + i, (byte) flags, sender.packets[i][5]);
    }

    /** Checks the data frames from first on: counter in flags, chunk size, all bytes carried; returns the next index. */
    private int assertData(int first, int action, int chunk) {
        ByteArrayOutputStream carried = new ByteArrayOutputStream();
        int i = first;
        // For 300 bytes and chunk 128 this runs three times: frames first, first+1 and first+2
        // carry 128, 128 and 44 bytes with flags 0, 1 and 2.
        while (carried.size() < image.length) {
            // flags holds the data frame counter, and assertFrame casts it to byte, so past 255
            // only its low byte is compared.
            assertFrame(i, action, 8, i - first);
            byte[] data = payload(sender.packets[i]);
            assertEquals(Math.min(chunk, image.length - carried.size()), data.length);
            carried.write(data, 0, data.length);
            i++;
        }
        // Comparing the joined payloads with the image checks order and content, not only sizes.
        assertArrayEquals(image, carried.toByteArray());
        return i;
    }

    @Test
    public void sendFileQueuesWriteFrames() {
        sender.sendFile(path, sender.cmdWrite, 0, image.length, codec);

        // Four frames come before the data, with kids 1, 3, 1 and then 7, all carrying the same
        // opcode 0x20 as the data.
        assertFrame(0, 0x20, 1, 0xb2);
        assertFrame(1, 0x20, 3, 0x70);
        assertFrame(2, 0x20, 1, 0xb2);
        assertFrame(3, 0x20, 7, 0);
        // assertData returns 7 here, so the kid 9 and kid 10 frames sit at 7 and 8, and sequence
        // must be 9.
        int next = assertData(4, 0x20, 128);
        assertFrame(next, 0x20, 9, 0);
        assertFrame(next + 1, 0x20, 10, 0);
        assertEquals(next + 2, sender.sequence);
    }

    @Test
    public void verifyHasNoPreambleAndResetEndsWithTwoMoreFrames() {
        sender.sendFile(path, sender.cmdVerify, 0, image.length, codec);
        // For cmdVerify a single kid 7 frame comes before the data, so sequence is 1 + 3 + 2 = 6.
        assertFrame(0, 0x21, 7, 0);
        assertEquals(assertData(1, 0x21, 128) + 2, sender.sequence);

        // Data again starts at index 4, so this call refills packets from 0 rather than appending
        // after the six verify frames.
        sender.sendFile(path, sender.cmdReset, 0, image.length, codec);
        int end = assertData(4, 0x22, 128) + 2;
        // end is 9: data frames 4 to 6 and two frames at 7 and 8 come first, then two extra frames
        // with opcode 0x20, kid 3 and flags 0x79, for a sequence of 11.
        assertFrame(end, 0x20, 3, 0x79);
        assertFrame(end + 1, 0x20, 3, 0x79);
        // Only the last extra frame's payload is checked: the two bytes 1 and 0.
        assertArrayEquals(new byte[] {1, 0}, payload(sender.packets[end + 1]));
        assertEquals(end + 2, sender.sequence);
    }

    @Test
    public void shortChunksCarry32BytesPast3000Chunks() throws IOException {
        // 96000 zero bytes in 32-byte chunks give exactly 3000 data frames, so the flags counter
        // wraps through the byte range many times and sequence must be 4 + 3000 + 2 = 3006.
        image = new byte[3000 * 32];
        // This overwrites the file made in setUp, and image is reassigned so that assertData
        // checks against the new contents.
        Files.write(new File(path).toPath(), image);
        sender.useShortChunks();
        sender.sendFile(path, sender.cmdWrite, 0, image.length, codec);
        assertEquals(assertData(4, 0x20, 32) + 2, sender.sequence);
    }

    @Test
    public void missingFileQueuesNothing() {
        sender.sendFile(path + ".missing", sender.cmdWrite, 0, 0, codec);
        assertEquals(0, sender.sequence);
    }

    /** A file whose MD5 has leading zeros: 00e28634de7621593fe12705159821bc; its bytes add up to 711. */
    private String imageFile() throws IOException {
        File file = tmp.newFile("image.bin");
        Files.write(file.toPath(), "image 118\n".getBytes(StandardCharsets.US_ASCII));
        return file.getPath();
    }

    private void assertInfo(String image) {
        assertEquals(10, sender.info.size);
        // The checksum is the bitwise complement of the byte sum: ~711 equals -712.
        assertEquals(~711, sender.info.checksum);
        assertEquals(image, sender.info.path);
    }

    @Test
    public void verifyFileChecksGivenMd5() throws IOException {
        String image = imageFile();
        // The expected hash starts with 00, so this passes only if the hex that verifyFile
        // computes keeps its leading zeros.
        assertTrue(sender.verifyFile(image, "00e28634de7621593fe12705159821bc"));
        assertInfo(image);
    }

    @Test
    public void verifyFileWithWrongOrEmptyHashOrMissingFile() throws IOException {
        String image = imageFile();
        // Only the first hex digit differs from the real hash, and that alone makes the result
        // false.
        assertFalse(sender.verifyFile(image, "10e28634de7621593fe12705159821bc"));
        // An empty hash is accepted for an existing file, but a missing file gives false even with
        // an empty hash.
        assertTrue(sender.verifyFile(image, ""));
        assertFalse(sender.verifyFile(image + ".missing", ""));
    }

    private static int openFiles() {
        // Counts this process's open descriptors through the Linux /proc file system, so this
        // check depends on running on Linux.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void sendAndVerifyCloseTheFile() throws IOException {
        String image = imageFile();
        // The first call can open class files or archives while classes load, so making it before
        // counting keeps those descriptors out of the comparison.
        sender.verifyFile(image); // loads the classes first
        int open = openFiles();
        // Equal counts after sendFile and both verifyFile forms show that none of them leaves a
        // descriptor open.
        sender.sendFile(image, sender.cmdWrite, 0, 10, codec);
        sender.verifyFile(image, "");
        sender.verifyFile(image);
        assertEquals(open, openFiles());
    }

    @Test
    public void verifyFileAgainstKnownImagesFillsInfo() throws IOException {
        String image = imageFile();
        // The one-argument verifyFile returns false for this image but still fills info with its
        // size, checksum and path.
        assertFalse(sender.verifyFile(image));
        assertInfo(image);
    }
}
