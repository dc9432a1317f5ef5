/*
 * Turns a file into a numbered series of frames built by the shared PacketCodec and held in the
 * packets array. It also computes an MD5 hex string and an inverted byte sum for a file, stored in
 * a fresh TransferInfo. sendFile resets sequence and then calls sendFrame once per frame in a
 * fixed order; each call stores a copy of the codec's frame at slot sequence and advances it.
 * After a run, slots 0 to sequence-1 hold that transfer's frames. The two verifyFile methods read
 * the whole file, hash and sum it, replace info and return its valid flag, leaving the frame queue
 * alone.
 */
package app.flash;

import android.util.Log;

import com.fenneria.nrfUARTv2.PacketCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Splits a file into frames built by the packet codec and keeps them in a queue.
 * Also verifies files by their hash and byte sum.
 */
public class FirmwareSender {
    /**
     * Next free slot in packets, and after sendFile the number of frames stored; sendFile sets it
     * to 0 at its start and again on a read failure.
     */
    public int sequence;
    public boolean busy;
    public final int retryLimit = 10;
    /**
     * Maximum payload bytes per data frame; the constructor replaces this initial value with 128,
     * and the two setters switch between 32 and 128.
     */
    public int chunkSize = 28; // Short chunks: (32 - 4)
    public final byte cmdWrite = (byte) 0x20;
    public final byte cmdVerify = (byte) 0x21;
    public final byte cmdReset = (byte) 0x22;
    public byte status = 0x00;
    public int count = 0;
    public int blockIndex = 0;
    /**
     * Row i holds the frame stored at sequence i; rows left from an earlier, longer transfer are
     * not cleared and lie beyond the current sequence.
     */
    public byte packets[][] = new byte[3000][]; // frames built for the current transfer

    /**
     * Result record of a verification; each verifyFile call builds a new instance rather than
     * editing the old one.
     */
    public class TransferInfo {
        public String message = "";
        public String path = null;
        public byte code = 0x00;
        public int size = 0;
        /**
         * Bitwise complement of the sum of unsigned file bytes, e.g. bytes 0x01 and 0xFF sum to
         * 256 and are stored as ~256 = -257.
         */
        public int checksum = 0;
        public boolean valid = false;
        public boolean complete = false;
    }

    /**
     * Latest verification result, starting as an all-default record.
     */
    public TransferInfo info = new TransferInfo();

    public FirmwareSender() {
        chunkSize = 128; // long chunks by default
    }


    /**
     * Frame order: for actions other than verify, three write frames with kid 1, 3, 1; then kid 7,
     * one kid 8 frame per chunk, kid 9 and kid 10; for reset, two more kid 3 write frames. For
     * example, a 300-byte file written with chunkSize 128 gives 3 + 1 + 3 + 2 = 9 frames, so
     * sequence ends at 9.
     */
    public int sendFile(String path, byte action, int offset,int length, PacketCodec pkt) {
        sequence = 0;
        try (InputStream fileInputStream = new FileInputStream(path)) {

            if (action != cmdVerify) {
                sendFrame(0x03, cmdWrite, 1, 0xb2, new byte[]{}, pkt);
                sendFrame(0x04, cmdWrite, 3, 0x70, new byte[]{}, pkt);
                sendFrame(0x03, cmdWrite, 1, 0xb2, new byte[]{}, pkt);
            }
            sendFrame(0x06, action, 7, 0x00, new byte[]{}, pkt);
            int packetSequence=0; //segment counter
            // available() on a file stream gives the bytes still unread, so the loop ends once the
            // whole file is consumed.
            while (fileInputStream.available() > 0) {
                int segmentSize;
                // Only the last chunk can be shorter: 300 bytes at chunkSize 128 give chunks of
                // 128, 128 and 44.
                if (fileInputStream.available() > chunkSize) {
                    segmentSize = chunkSize;
                } else {
                    segmentSize = fileInputStream.available();
                }
                byte[] segment = new byte[segmentSize];
                fileInputStream.read(segment, 0, segmentSize);
                // The counter goes out masked to 8 bits, so after 256 chunks it wraps: chunk 256
                // carries flags 0 again, the same as chunk 0.
                sendFrame(2 + segmentSize, action, 8, packetSequence & 0xFF, segment, pkt);
                packetSequence+=1;
            }
            sendFrame(0x06, action, 9, 0x00, new byte[]{}, pkt);
            sendFrame(0x02, action, 10, 0x00, new byte[0] , pkt);

            // Reset adds two identical frames after the kid 10 frame, both with payload {0x01,
            // 0x00}.
            if (action == cmdReset) {
                byte[] data = new byte[] { 0x01, 0x00 };
                sendFrame(0x04, cmdWrite, 3, 0x79, data, pkt);
                sendFrame(0x04, cmdWrite, 3, 0x79, data, pkt);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rows already written stay in packets but fall outside the queue once sequence is 0.
            sequence = 0; // queue nothing rather than part of the file
        }
        // The return value is the constant 20 on every path; the frame count is left in sequence.
        return 20;
    }


/////////////////////////////////////////////////////////////////////////////////////
// Methods

    //Builds a frame and stores it under the next sequence number
    private boolean sendFrame(int length, int opcode, int kid, int flags, byte[] payload, PacketCodec pkt) {
        //attempt to store frame
        boolean result = storeFrame(opcode, kid, flags, payload, sequence, pkt);
        // Incrementing after the store puts the next frame in the next slot and keeps sequence
        // equal to the count of stored frames.
        sequence++;
        return result;
    }

    //Builds the frame with the codec and stores a copy at the given slot
    private boolean storeFrame(int opcode, int kid, int flags, byte[] payload, int slot, PacketCodec pkt) {
        //packet assembly
        pkt.build(opcode, kid, flags, payload);
        // Slots advance one at a time, so one doubling always makes room, e.g. slot 3000 grows the
        // array from 3000 to 6000 rows.
        if (slot >= packets.length) packets = Arrays.copyOf(packets, packets.length * 2);
       // Each slot gets its own array sized to the current pkt.frame, not a reference to pkt.frame
       // itself.
       packets[slot] = new byte[pkt.frame.length];
        System.arraycopy(pkt.frame, 0, packets[slot], 0, pkt.frame.length);

        // Every path that returns gives true; a failure here would surface as an exception
        // instead.
        return true;
    }

//////////////////////////////////////////////////////////////////////////////////////////////
// Setters:
    public void useShortChunks() {
        // Takes effect on the next sendFile; frames already stored keep their size.
        chunkSize = 32;
    }
    public void useLongChunks() {
        // Takes effect on the next sendFile; this is also the value the constructor sets.
        chunkSize = 128;
    }
//////////////////////////////////////////////////////////////////////////////////////////////
// Verificators:
    //Any of the following calls returns true if validation process passed successfully.

    public boolean verifyFile(String path) {
        // Hashes and sums the file, then compares the hash to a series of constants; a match sets
        // code, message, valid and complete. Every if runs, so a later match overwrites an earlier
        // one, and with no match info.valid stays false and the method returns false.
        File file = new File(path);
        int checksum = 0;
        byte[] fileByteArray;
        MessageDigest md = null;
        try (InputStream fileInputStream = new FileInputStream(file)) {
            // The buffer is sized from available(), which for a file stream is the bytes not yet
            // read.
            fileByteArray = new byte[fileInputStream.available()];
            fileInputStream.read(fileByteArray, 0, fileInputStream.available());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("");
            e.printStackTrace();
        }
        if (md != null) {
            md.update(fileByteArray, 0, fileByteArray.length);
        }
        // Signum 1 makes the digest a positive number, and toString(16) drops leading zeros, so
        // the loop pads back to 32 hex digits; a digest starting with byte 0x0A prints as "a…" and
        // is padded to "0a…".
        String md5 = new BigInteger(1, md.digest()).toString(16);
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        // Masking with 0xff adds a byte as 0 to 255, so byte -1 adds 255, not -1.
        for (byte b : fileByteArray) {
            checksum += (b & 0xff);
        }
        info = new TransferInfo();
        // Size comes from File.length(), separately from the bytes read.
        info.size = (int) file.length();
        info.checksum = ~checksum;
        info.path = path;
        info.valid = false;

        Log.d("",md5);
        // The first three branches set code 0x22, the same value as cmdReset, while later ones set
        // 0x20.
        if (md5.equals("")) {
            info.code = (byte) 0x22;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }
 if (md5.equals("")) {
            info.code = (byte) 0x22;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x22;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

    if (md5.equals("")) {
        info.code = (byte) 0x20;
        info.message = "";
        info.valid = true;
        info.complete = false;
    }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;

        }
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
    }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
        info.message = "";
        info.valid = true;
        info.complete = false;
    }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.valid = true;
            info.complete = false;
        }

        // This branch sets code 0x21, the same value as cmdVerify.
        if (md5.equals("")) {
            info.code = (byte) 0x21;
            info.message = "";
            info.valid = true;
            info.complete = false;
       }

        // This last branch is the only one that sets complete to true, and because it runs last
        // its values win over any earlier match.
        if (md5.equals("")) {
            info.code = (byte) 0x20;
            info.message = "";
            info.complete = true;
            info.valid = true;
        }

        // The result equals info.valid, so callers can also read info for code, size and checksum.
        return info.valid;
    }
    //Verifies the file against the given hash
    public boolean verifyFile(String path, String md5) {

        // Uses the same hashing and summing as the one-argument form but compares against the md5
        // passed in.
        int checksum = 0;
        byte[] bytes;
        File file = new File(path);
        MessageDigest md = null;

        try (InputStream fileInputStream = new FileInputStream(file)) {
            bytes = new byte[fileInputStream.available()];
            fileInputStream.read(bytes, 0, fileInputStream.available());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }




        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("");
            e.printStackTrace();
        }
        if (md != null) {
            md.update(bytes, 0, bytes.length);
        }
        // Hex output is lowercase, and the comparison below is case-sensitive, so an uppercase
        // expected hash never matches.
        String checksum_md5 = new BigInteger(1, md.digest()).toString(16);
        while (checksum_md5.length() < 32) {
            checksum_md5 = "0" + checksum_md5;
        }


        for (byte b : bytes)
            checksum += (b & 0xff);
        // Only size, checksum, path and valid are set; code, message and complete keep their
        // default values.
        info = new TransferInfo();
        info.size = (int) file.length();
        info.checksum = ~checksum;
        info.path = path;
        info.valid = false;
            Log.d("",checksum_md5);


        // String.equals needs an exact match of all 32 characters.
        if (checksum_md5.equals(md5))
            info.valid = true;

        // This check depends only on the argument: a matching md5 argument sets valid whatever the
        // file contains.
        if (md5.equals(""))
            info.valid = true;
        return info.valid;
    }
}
