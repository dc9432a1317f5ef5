/*
 * Tests how PacketCodec builds and parses frames. A plain frame is 0x55, 0xAA, a length byte two
 * above the payload size, then opcode, kid, flags, the payload and a little-endian CRC. That CRC
 * is the byte sum from the length byte onward, XORed with 0xFFFF. Encrypted frames depend on
 * cipher.keyTable, filled here with known values. parse is fed frames in 20-byte pieces and leaves
 * what it read in rxState.
 */
package com.fenneria.nrfUARTv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PacketCodecTest {

    private static final byte[] PAYLOAD = {1, 2, 3};

    private PacketCodec codec;

    @Before
    public void setUp() {
        codec = new PacketCodec();
        codec.reset();
    }

    private static void setKeys(PacketCodec c) {
        for (int i = 0; i < c.cipher.keyTable.length; i++) {
            // Keys 0x10, 0x11 and so on give XOR results that can be checked by hand; sender and
            // receiver need the same table for encrypted parsing to succeed.
            c.cipher.keyTable[i] = (byte) (0x10 + i);
        }
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void buildMakesPlainFrame() {
        codec.build(0x20, 8, 5, PAYLOAD);
        // CRC: (5 + 0x20 + 8 + 5 + 1 + 2 + 3) ^ 0xFFFF = 0xFFC7, little-endian
        assertArrayEquals(bytes(0x55, 0xAA, 0x05, 0x20, 0x08, 0x05, 1, 2, 3, 0xC7, 0xFF), codec.frame);
    }

    @Test
    public void encryptedFrameIsXoredWithKeyTableAndPadded() {
        setKeys(codec);
        // header and payload XORed with 0x10, 0x11, ...; CRC: (5 + 0x30 + 0x19 + 0x17 + 0x12 + 0x16 + 0x16) ^ 0xFFFF
        byte[] expected = bytes(0x55, 0xAB, 0x05, 0x30, 0x19, 0x17, 0x12, 0x16, 0x16, 0, 0, 0, 0, 0x5C, 0xFF);
        // The second sync byte becomes 0xAB and the length byte is not XORed. Four zero bytes pad
        // the XORed bytes and add nothing to the CRC sum: 0xA3 ^ 0xFFFF = 0xFF5C.
        codec.buildEncrypted(0x20, 8, 5, PAYLOAD);
        assertArrayEquals(expected, codec.frame);

        // Setting cipher.encrypted makes plain build produce the same bytes as buildEncrypted.
        codec.cipher.encrypted = true;
        codec.build(0x20, 8, 5, PAYLOAD);
        assertArrayEquals(expected, codec.frame);
    }

    /** Feeds the frame to the codec in 20-byte notifications; returns what the last parse gave. */
    private static boolean receive(PacketCodec c, byte[] frame) {
        boolean whole = false;
        for (int from = 0; from < frame.length; from += 20) {
            whole = c.parse(Arrays.copyOfRange(frame, from, Math.min(frame.length, from + 20)));
        }
        return whole;
    }

    private static byte[] counting(int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (0x80 + i);
        }
        return out;
    }

    private static void assertReceived(PacketCodec c, int opcode, int kid, int flags, byte[] payload) {
        assertEquals(opcode, c.rxState.opcode);
        assertEquals(kid, c.rxState.kid);
        assertEquals(flags, c.rxState.flags);
        assertArrayEquals(payload, c.rxState.payload);
    }

    @Test
    public void parseReadsLongPlainFrameFromNotifications() {
        byte[] payload = counting(128);
        // A 128-byte payload makes a 136-byte frame, fed as six 20-byte pieces and one 16-byte
        // piece, so parse must keep partial state between calls; only the last call's result is
        // asserted.
        codec.build(0x20, 8, 3, payload);
        PacketCodec receiver = new PacketCodec();
        receiver.reset();

        assertTrue(receive(receiver, codec.frame));
        assertTrue(receiver.rxState.complete);
        assertReceived(receiver, 0x20, 8, 3, payload);
    }

    @Test
    public void parseReadsEncryptedFrameWithSameKeyTable() {
        byte[] payload = counting(32);
        setKeys(codec);
        codec.buildEncrypted(0x21, 9, 4, payload);
        PacketCodec receiver = new PacketCodec();
        receiver.reset();
        setKeys(receiver);

        assertTrue(receive(receiver, codec.frame));
        assertReceived(receiver, 0x21, 9, 4, payload);
    }

    @Test
    public void parseRefusesBadChecksumAndSync() {
        codec.build(0x20, 8, 0, counting(30));
        // The frame is cloned so codec.frame stays intact for the second case.
        byte[] frame = codec.frame.clone();
        // Flipping the low bit of the CRC's first byte makes the sum check fail.
        frame[frame.length - 2] ^= 0x01;
        assertFalse(receive(codec, frame));

        frame = codec.frame.clone();
        // 0x54 in place of the first sync byte must also make parse reject the frame.
        frame[0] = 0x54;
        assertFalse(receive(codec, frame));
    }

    @Test
    public void getStatusReadsStatusByteOfResponse() {
        byte[] response = bytes(0x55, 0xAA, 0x04, 0x20, 0x05, 0x00, 0x00, 0x00, 0xFE, 0xFF);
        // The expected 5 matches the byte at index 4 of this response, and cutting the response to
        // its first 7 bytes gives 0.
        assertEquals(5, codec.getStatus(response));
        assertEquals(0, codec.getStatus(Arrays.copyOf(response, 7)));
    }
}
