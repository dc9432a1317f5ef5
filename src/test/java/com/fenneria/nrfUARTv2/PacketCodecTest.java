package com.fenneria.nrfUARTv2;

import static org.junit.Assert.assertArrayEquals;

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
        codec.buildEncrypted(0x20, 8, 5, PAYLOAD);
        assertArrayEquals(expected, codec.frame);

        codec.cipher.encrypted = true;
        codec.build(0x20, 8, 5, PAYLOAD);
        assertArrayEquals(expected, codec.frame);
    }
}
