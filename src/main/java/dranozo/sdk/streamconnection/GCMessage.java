/*
 * Builds and parses a binary message made of variable-length integers, length-prefixed UTF-8
 * strings and byte runs. One shared buffer `data` and a single cursor `pos` serve both writing and
 * reading. A writer created with a size starts at offset 4, appends values and growing the array
 * as needed, and getData then stamps the total length into the first four bytes and trims the
 * array. A reader created from received bytes starts at 0 and consumes values in order, throwing
 * GCException when the bytes run out or an integer is malformed.
 */
package dranozo.sdk.streamconnection;

import dranozo.sdk.GCException;
import dranozo.sdk.utilities.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class GCMessage {
    private static Log log = new Log("GCMessage");

    private byte[] data;
    private int pos;

    /**
     * Writing starts at offset 4 to leave room for the length header that getData fills in; size
     * is only the initial capacity.
     */
    GCMessage(int size) {
        data = new byte[size];
        pos = 4;
    }

    /**
     * The received array is kept as is, not copied, and the read methods advance pos through it
     * from the start.
     */
    GCMessage(byte[] data) {
        this.data = data;
        pos = 0;
    }

    /**
     * When full, the buffer grows to pos + data.length, which doubles it when pos equals the
     * length; only the low eight bits of b are stored.
     */
    private void setByte(long b) {
        if (pos >= data.length) {
            byte[] d = new byte[pos + data.length];
            System.arraycopy(data, 0, d, 0, pos);
            data = d;
        }

        data[pos++] = (byte) (b & 0xFF);
    }

    /**
     * The header is the big-endian value of pos, so it counts its own four bytes: one writeInt(5)
     * after new GCMessage(16) leaves pos at 5, writes 00 00 00 05 and trims the array to 5 bytes.
     */
    byte[] getData() {
        // Serialize the message length
        int savePos = pos;
        pos = 0;
        int val = savePos;
        while (pos < 4) {
            setByte((val & 0xFF000000) >> 24);
            val = val << 8;
        }
        pos = savePos;

        // Trim if necessary
        if (pos != data.length) {
            data = Arrays.copyOfRange(data, 0, pos);
        }

        return data;
    }

    int size() {
        return pos;
    }

    // ===============
    // = Message API
    // ===============
    public void writeInt(long v) {
        // Variable-length encoding: 7 bits per byte, high bit marks continuation. A negative value
        // is written as its 64-bit two's complement (ten bytes), as readInt reads it back.
        while (v < 0 || v >= 128) {
            // Example: 300 is written as 0xAC (its low seven bits, 44, plus the continuation bit)
            // followed by 0x02.
            setByte(v | 0x80);
            v >>>= 7;
        }

        setByte(v);
    }

    public void writeString(String s) {
        try {
            // The prefix is the UTF-8 byte count, not the character count.
            byte[] bytes = s.getBytes("UTF-8");

            long len = bytes.length;
            writeInt(len);

            for (int i = 0; i < bytes.length; i++) {
                setByte(bytes[i]);
            }
        } catch (UnsupportedEncodingException e) {
            // On failure nothing is written, not even the length, and the caller gets no
            // exception.
            log.info("Unable to encode string '" + s + "' as UTF-8");
        }
    }

    long readInt() throws GCException {
        long value = 0;
        long b;
        int bitpos = 0;
        int bytePos = 0;

        // Groups are little-endian: reading 0xAC 0x02 first gives 44, then returns 44 | 2 << 7 =
        // 300.
        while (pos + 1 <= data.length) {
            b = data[pos++] & 0xFF;
            if (b < 128 /* High bit not set */) {
                // Nine full groups already hold 63 bits, so a tenth byte may only add the top bit
                // (0 or 1); anything longer or larger is rejected.
                if (bytePos > 9 || (bytePos == 9 && b > 1)) {
                    throw new GCException(
                            "Overflow in var-length int",
                            null
                    );
                }
                return value | (b << bitpos);
            }

            value |= ((b & 0x7f) << bitpos);
            bitpos += 7;
            bytePos++;
        }

        // Reached when the buffer ends mid-integer; pos has already moved past the bytes consumed.
        throw new GCException(
                "Unexpected EOF while reading byte " +
                        bytePos + " of int from buffer at " + pos +
                        " (Total of " + data.length + " bytes available)",
                null
        );
    }

    String readString() throws GCException {
        long len = readInt();

        // The check rejects negative lengths and lengths beyond the remaining bytes, which also
        // keeps the int casts below lossless.
        if (len >= 0 && len <= data.length - pos) {
            String s = null;
            try {
                s = new String(data, pos, (int) len, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new GCException(
                        "Unable to decode string of length " + len +
                                " from buffer at " + pos +
                                " (Total of " + data.length + " bytes available)",
                        e
                );
            }

            pos += len;

            return s;
        }

        throw new GCException(
                "Unexpected EOF while reading String of length " + len +
                        " from buffer at " + pos +
                        " (Total of " + data.length + " bytes available)",
                null
        );
    }

    byte[] readBytes() throws GCException {
        long len = readInt();
        if (len >= 0 && len <= data.length - pos) {
            // The result is a separate array, so it does not share storage with the message
            // buffer.
            byte[] out = new byte[(int) len];
            System.arraycopy(data, pos, out, 0, (int) len);
            pos += (int) len;
            return out;
        }

        throw new GCException(
                "Unexpected EOF while reading bytes of length " + len +
                        " from buffer at " + pos +
                        " (Total of " + data.length + " bytes available)",
                null
        );
    }
}
