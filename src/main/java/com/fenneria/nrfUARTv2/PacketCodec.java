/*
 * Frames and deframes a byte link protocol in two forms: plain, with second sync byte 0xAA, and
 * XOR-masked, with 0xAB. Each frame ends with a 16-bit checksum: the byte sum from the length
 * field on, XORed with 0xFFFF and stored low byte first. reset() must run before build,
 * buildEncrypted or parse, because it creates the CipherState and ParseState those methods
 * dereference. Builders write the finished frame into the shared frame field, while parse takes
 * fragments of up to 20 bytes and keeps its progress in rxState between calls. A new frame whose
 * second byte is 0xAB sets cipher.encrypted, which switches later parsing and building to the
 * masked form until the next reset().
 */
package com.fenneria.nrfUARTv2;

/**
 * Link layer packet construction/parsing.
 *
 * Raw frame: [0x55, 0xAA, len, opcode, kid, flags, payload..., crc_lo, crc_hi]
 * Encrypted: [0x55, 0xAB, len, ...XOR opcode/kid/flags/payload..., 4 extra zero bytes, crc_lo, crc_hi]
 * CRC = sum(frame[2:]) XOR 0xFFFF, sent little-endian.
 */
public class PacketCodec {

    public final byte syncByte1 = (byte) 0x55;
    public final byte syncByte2 = (byte) 0xAA;
    public final byte syncByte3 = (byte) 0x55;
    public final byte syncByte4 = (byte) 0xAB;

    /**
     * Both stay null from the constructor until reset() runs.
     */
    public ParseState rxState;
    public CipherState cipher;
    /**
     * Holds the most recently built frame; each build or buildEncrypted call replaces it.
     */
    public byte[] frame;
    public boolean ready = false;

    public PacketCodec() {
    }

    /**
     * Reset cipher and parse state.
     */
    public void reset() {
        this.cipher = new CipherState();
        this.rxState = new ParseState();
    }

    /**
     * Build a frame, encrypted if the cipher is active.
     * Returns true on success. Frame is stored in this.frame.
     */
    public boolean build(int opcode, int kid, int flags, byte[] rawPayload) {
        if (!this.cipher.encrypted) {
            // Unencrypted: no padding, simple XOR-less framing
            int rawLen = 0x02 + rawPayload.length;
            // 6 header bytes, then the payload, then 2 CRC bytes.
            this.frame = new byte[8 + rawPayload.length];
            this.frame[0] = syncByte1;
            this.frame[1] = syncByte2;
            this.frame[2] = (byte) (rawLen);
            this.frame[3] = (byte) (opcode);
            this.frame[4] = (byte) (kid);
            this.frame[5] = (byte) (flags);

            for (int i = 0; i < rawPayload.length; i++) {
                this.frame[6 + i] = rawPayload[i];
            }

            // CRC over len+opcode+kid+flags+payload+crc_placeholders
            int crcSum = 0;
            // The loop also covers the two CRC slots, which are still zero from the new array, so
            // they add nothing.
            for (int i = 0; i < rawPayload.length + 6; i++) {
                crcSum += this.frame[2 + i] & 0xFF;
            }
            // Example: opcode 0x01, kid 0x02, flags 0x00 and payload {0x10} sum to 3+1+2+0+0x10 =
            // 0x16, so crc is 0xFFE9 and the frame ends E9 FF.
            int crc = crcSum ^ 0xFFFF;
            this.frame[this.frame.length - 2] = (byte) (crc & 0xFF);
            this.frame[this.frame.length - 1] = (byte) (crc >> 8);
            return true;
        } else {
            // Encrypted: XOR with key, 4 extra zero bytes
            int rawLen = 0x02 + rawPayload.length;
            // 6 header bytes, the payload, 4 zero bytes and 2 CRC bytes. Payload byte i is masked
            // with keyTable[3+i], so a payload over 47 bytes runs past the 50-entry table and
            // throws ArrayIndexOutOfBoundsException.
            this.frame = new byte[12 + rawPayload.length];
            this.frame[0] = syncByte1;
            this.frame[1] = syncByte4;
            this.frame[2] = (byte) (rawLen);
            this.frame[3] = (byte) (opcode ^ this.cipher.keyTable[0]);
            this.frame[4] = (byte) (kid ^ this.cipher.keyTable[1]);
            this.frame[5] = (byte) (flags ^ this.cipher.keyTable[2]);

            for (int i = 0; i < rawPayload.length; i++) {
                this.frame[6 + i] = (byte) (rawPayload[i] ^ this.cipher.keyTable[3 + i]);
            }

            // 4 extra zero bytes
            this.frame[7 + rawPayload.length] = 0x00;
            this.frame[8 + rawPayload.length] = 0x00;
            this.frame[9 + rawPayload.length] = 0x00;
            this.frame[10 + rawPayload.length] = 0x00;

            // CRC over len+opcode+kid+flags+payload+extra_zeros+crc_placeholders
            int crcSum = 0;
            // The sum is taken over the masked bytes as sent, not the plain values, and the
            // encrypted branch of parse adds up the same bytes.
            for (int i = 0; i < rawPayload.length + 10; i++) {
                crcSum += this.frame[2 + i] & 0xFF;
            }
            int crc = crcSum ^ 0xFFFF;
            this.frame[this.frame.length - 2] = (byte) (crc & 0xFF);
            this.frame[this.frame.length - 1] = (byte) (crc >> 8);
            return true;
        }
    }

    /**
     * Build an encrypted frame regardless of the cipher state.
     * Header and payload are XORed with keyTable, followed by 4 extra zero bytes.
     */
    public boolean buildEncrypted(int opcode, int kid, int flags, byte[] rawPayload) {
        // Same steps as the masked branch of build, but cipher.encrypted is left as it was, so
        // later build calls keep their current form.
        int rawLen = 0x02 + rawPayload.length;
        this.frame = new byte[12 + rawPayload.length];
        this.frame[0] = syncByte1;
        this.frame[1] = syncByte4;
        this.frame[2] = (byte) (rawLen);
        this.frame[3] = (byte) (opcode ^ this.cipher.keyTable[0]);
        this.frame[4] = (byte) (kid ^ this.cipher.keyTable[1]);
        this.frame[5] = (byte) (flags ^ this.cipher.keyTable[2]);

        for (int i = 0; i < rawPayload.length; i++) {
            this.frame[6 + i] = (byte) (rawPayload[i] ^ this.cipher.keyTable[3 + i]);
        }

        // 4 extra zero bytes
        this.frame[7 + rawPayload.length] = 0x00;
        this.frame[8 + rawPayload.length] = 0x00;
        this.frame[9 + rawPayload.length] = 0x00;
        this.frame[10 + rawPayload.length] = 0x00;

        // CRC over len+opcode+kid+flags+payload+extra_zeros+crc_placeholders
        int crcSum = 0;
        for (int i = 0; i < rawPayload.length + 10; i++) {
            crcSum += this.frame[2 + i] & 0xFF;
        }
        int crc = crcSum ^ 0xFFFF;
        this.frame[this.frame.length - 2] = (byte) (crc & 0xFF);
        this.frame[this.frame.length - 1] = (byte) (crc >> 8);
        return true;
    }

    /**
     * Extract status code from a received frame.
     *
     * Response layout: [sync1, sync2, len, opcode, kid, flags, payload[0], payload[1], ...]
     * Status is at index 4; frames shorter than 8 bytes give 0.
     */
    public int getStatus(byte[] response) {
        if (response.length < 8) {
            return 0;
        }
        // Reads the kid position of the frame. The byte is sign-extended, so 0xFF returns -1, and
        // a short response returning 0 cannot be told apart from status 0.
        return response[4];
    }

    /**
     * Parse raw bytes (possibly fragmented) into complete frames.
     * Returns true when a complete frame with a valid checksum has been assembled.
     */
    public boolean parse(byte[] data) {
        // resumeIndex 0 means data[0] starts a new frame. Any other value means data continues the
        // body of the frame in progress, and pos then starts at -1, so the first byte read is
        // data[0].
        int index = this.rxState.resumeIndex;
        this.rxState.complete = false;
        int checksum = this.rxState.checksum;

        if (index == 0) {
            if (data.length < 2) {
                return false;
            }
            // The flag is only ever set here and never cleared, so one masked frame switches both
            // parsing and building to the masked form until reset().
            if (data[1] == syncByte4) {
                this.cipher.encrypted = true;
            }
        }

        int pos = -1;
        if (!this.cipher.encrypted) {
            // Unencrypted parsing path
            if (index == 0) {
                if (data.length < 8) {
                    return false;
                }
                if (data[0] != syncByte1) {
                    return false;
                }
                if (data[1] != syncByte2) {
                    return false;
                }
                // A length field of 2 to 130 means 0 to 128 payload bytes plus the 2 CRC bytes.
                if ((data[2] & 0xFF) < 2 || (data[2] & 0xFF) > 0x82) {
                    return false;
                }
                this.rxState.length = data[2] & 0xFF;
                this.rxState.payload = new byte[this.rxState.length - 2];
                // The checksum starts with the length byte and adds each header byte, mirroring
                // the sum in build.
                checksum = data[2] & 0xFF;
                this.rxState.opcode = data[3];
                checksum += data[3] & 0xFF;
                this.rxState.kid = data[4];
                checksum += data[4] & 0xFF;
                this.rxState.flags = data[5];
                checksum += data[5] & 0xFF;
                index = 0;
                pos = 5;
            }
            while (index < this.rxState.length) {
                pos++;
                // Each call reads at most data[0..19]. When the fragment runs out, index and
                // checksum are saved so the next call resumes the body where this one stopped.
                if (pos > 19 || pos == data.length) {
                    // End of this fragment; continue with the next one
                    this.rxState.resumeIndex = index;
                    this.rxState.checksum = checksum;
                    return false;
                }
                // For body length L, indices 0 to L-3 are payload and the last two are the CRC low
                // and high bytes; only payload bytes enter the checksum.
                if (index == this.rxState.length - 2) {
                    this.rxState.crc[0] = data[pos];
                } else if (index == this.rxState.length - 1) {
                    this.rxState.crc[1] = data[pos];
                } else {
                    this.rxState.payload[index] = data[pos];
                    checksum += data[pos] & 0xFF;
                }
                index++;
            }
            // Example: 55 AA 03 01 02 00 10 E9 FF gives payload {0x10}, a sum of 0x16 and crc
            // 0xFFE9, matching both stored bytes. With lengths up to 130 the sum stays below
            // 0x10000, so crc >> 8 fits in one byte.
            int crc = checksum ^ 0xFFFF;
            // resumeIndex returns to 0 whether or not the CRC matches, so the next call expects a
            // header. checksum now holds the final CRC value rather than the running sum.
            this.rxState.resumeIndex = 0;
            this.rxState.checksum = crc;
            if (crc >> 8 != (this.rxState.crc[1] & 0xFF) || (crc & 0xFF) != (this.rxState.crc[0] & 0xFF)) {
                return false;
            }
            this.rxState.complete = true;
            return true;
        } else {
            // Encrypted parsing path
            if (index == 0) {
                if (data.length < 8) {
                    return false;
                }
                if (data[0] != syncByte1) {
                    return false;
                }
                if (data[1] != syncByte4) {
                    return false;
                }
                // The compare is on the signed byte, so 0x80 and above are negative and rejected;
                // the accepted range is 2 to 34.
                if (data[2] < 2 || data[2] > 0x22) {
                    return false;
                }
                this.rxState.length = data[2];
                this.rxState.payload = new byte[this.rxState.length - 2];
                checksum = data[2] & 0xFF;
                // Header fields are unmasked with keyTable[0..2], but the checksum adds the masked
                // bytes as received.
                this.rxState.opcode = data[3] ^ this.cipher.keyTable[0];
                checksum += data[3] & 0xFF;
                this.rxState.kid = data[4] ^ this.cipher.keyTable[1];
                checksum += data[4] & 0xFF;
                this.rxState.flags = data[5] ^ this.cipher.keyTable[2];
                checksum += data[5] & 0xFF;
                this.rxState.padding = new byte[4];
                index = 0;
                pos = 5;
            }
            // The body here is L+4 bytes. Indices 0 to L-3 are payload, unmasked with
            // keyTable[index+3]; L-2 to L+1 are the four padding bytes; L+2 and L+3 are the CRC
            // low and high bytes. Padding bytes enter the checksum but are not unmasked.
            while (index < this.rxState.length + 4) {
                pos++;
                if (pos > 19 || pos == data.length) {
                    // End of this fragment; continue with the next one
                    this.rxState.resumeIndex = index;
                    this.rxState.checksum = checksum;
                    return false;
                }
                if (index == this.rxState.length + 2) {
                    this.rxState.crc[0] = data[pos];
                } else if (index == this.rxState.length + 3) {
                    this.rxState.crc[1] = data[pos];
                } else {
                    // The four padding bytes are kept in the padding array in the order [2], [3],
                    // [0], [1] as they arrive.
                    if (index == this.rxState.length) {
                        this.rxState.padding[0] = data[pos];
                    } else if (index == this.rxState.length + 1) {
                        this.rxState.padding[1] = data[pos];
                    } else if (index == this.rxState.length - 2) {
                        this.rxState.padding[2] = data[pos];
                    } else if (index == this.rxState.length - 1) {
                        this.rxState.padding[3] = data[pos];
                    } else {
                        this.rxState.payload[index] = (byte) (data[pos] ^ this.cipher.keyTable[index + 3]);
                    }
                    checksum += data[pos] & 0xFF;
                }
                index++;
            }
            int crc = checksum ^ 0xFFFF;
            this.rxState.resumeIndex = 0;
            this.rxState.checksum = crc;
            if (crc >> 8 != (this.rxState.crc[1] & 0xFF) || (crc & 0xFF) != (this.rxState.crc[0] & 0xFF)) {
                return false;
            }
            this.rxState.complete = true;
            return true;
        }
    }

    /**
     * Cipher state.
     */
    public class CipherState {
        public boolean encrypted = false;
        public boolean ready = false;
        public boolean verified = false;
        /**
         * Entries 0 to 2 mask opcode, kid and flags, and entry 3+i masks payload byte i, in both
         * building and parsing.
         */
        public byte[] keyTable = new byte[50];
        public int counter = 0;
        public byte[] seed = new byte[8];

        CipherState() {
        }
    }

    /**
     * Parse state machine.
     */
    public class ParseState {
        public boolean complete;            // complete flag
        public int opcode;                  // type
        public int kid;                     // subtype
        public int flags;                   // flags
        public int length;                  // length byte (payload length + 2)
        public byte[] crc = new byte[2];    // CRC bytes [lo, hi]
        public int checksum;                // running checksum
        public byte[] payload;              // payload buffer
        public int resumeIndex;             // byte index for fragmentation resume
        public byte[] padding;              // extra bytes of an encrypted frame

        ParseState() {
            this.complete = false;
            this.resumeIndex = 0;
            this.checksum = 0;
        }
    }
}
