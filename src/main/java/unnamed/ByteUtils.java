package unnamed;

import com.ama.dotama.bootstrap.AEEMidlet;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Utility class for byte manipulation and miscellaneous operations.
 * Provides methods for converting integers to bytes, reading/writing bits,
 * and utility functions like URL opening.
 */
public final class ByteUtils {
    /** Flag indicating if the splash screen is enabled */
    public static boolean splashEnabled;

    /** Current TextValue for UI rendering */
    public static TextValue currentText = null;

    /** Current GlyphFont for text rendering */
    public static GlyphFont dialog = null;

    /** Current clip rectangle for rendering */
    public static Rect clipRect = null;

    /** Current background color */
    public static int backgroundColor;

    /** Random number generator for game use */
    public static Random random = null;

    /** Flag indicating if data has been loaded */
    public static boolean loaded = false;

    /** Flag indicating if the utility class has been initialized */
    public static boolean initialized = false;

    /**
     * Converts an integer to a 4-byte array (big-endian).
     * @param value the integer to convert
     * @return a 4-byte array representation of the integer
     */
    public static byte[] toBytes(int value) {
        byte[] result = new byte[4];
        // The lowest byte goes last, which makes the result big-endian. For example, 0x01020304
        // gives {1,2,3,4}.
        for (int i = 3; i >= 0; i--) {
            result[i] = (byte) value;
            value >>= 8;
        }
        return result;
    }

    /**
     * Reads an integer from a byte array at a specified offset.
     * Supports both big-endian and little-endian formats.
     * @param bytes the byte array to read from
     * @param offset the starting offset in the byte array
     * @param highFirst true for big-endian, false for little-endian
     * @return the integer value read from the array
     */
    public static int readInt(byte[] bytes, int offset, boolean highFirst) {
        int result = 0;
        int shiftStart = highFirst ? 3 : 0;
        int shiftDir = highFirst ? -1 : 1;
        
        for (int i = offset; i < offset + 4; i++) {
            // Each byte's shift is 8 times its position. With highFirst the shifts are 24,16,8,0,
            // otherwise 0,8,16,24. The offset must leave 4 readable bytes.
            result |= (bytes[i] & 0xff) 
                    << ((shiftStart + shiftDir * (i - offset)) << 3);
        }
        return result;
    }

    /**
     * Reads a number of bits from a byte array starting at a specified bit position.
     * @param numBits the number of bits to read
     * @param data the byte array to read from
     * @param startBit the starting bit position
     * @return the integer value of the bits read
     */
    public static int readBits(int numBits, byte[] data, int startBit) {
        int result = 0;
        for (int i = startBit; i < startBit + numBits; i++) {
            // Bits are numbered from the most significant bit of each byte. Bit 0 is 0x80 of
            // data[0], and bit 9 is 0x40 of data[1].
            if ((data[i >> 3] & 1 << (7 - i & 7)) != 0) {
                // The first bit read becomes the top bit of the result. Reading 3 bits from
                // 0b101xxxxx gives 5.
                result |= 1 << numBits - 1 - (i - startBit);
            }
        }
        return result;
    }

    /**
     * Writes a number of bits to a byte array starting at a specified bit position.
     * @param value the value containing bits to write
     * @param numBits the number of bits to write
     * @param data the byte array to write to
     * @param startBit the starting bit position
     */
    public static void writeBits(int value, int numBits, byte[] data, int startBit) {
        for (int j = 0; j < numBits; j++) {
            if ((value & 1 << numBits - 1 - j) != 0) {
                // This writes the most significant bit of value first, using the same bit
                // numbering as readBits, so a write followed by a read returns the same bits.
                // Other bits in the array stay unchanged.
                data[startBit + j >> 3] |= 1 << (7 - (startBit + j) & 7);
            } else {
                data[startBit + j >> 3] &= ~(1 << (7 - (startBit + j) & 7));
            }
        }
    }

    /**
     * Opens a URL using the platform's default handler.
     * @param url the URL to open
     * @return 1 if platformRequest returned true, 0 if it returned false, 2 if it failed
     */
    public static int openLink(TextValue url) {
        int result = 0;
        try {
            // A false return leaves the result at 0. Any exception, including a null url, gives 2.
            if (AEEMidlet.instance.platformRequest(url.getText())) {
                result = 1;
            }
        } catch (ConnectionNotFoundException e) {
            result = 2;
        } catch (Throwable t) {
            result = 2;
        }
        return result;
    }
}
