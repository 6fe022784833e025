/*
 * Fills a table of 14 constants from the optional "/cfg" resource. loadConfig reads the whole
 * stream into memory, then parses a count byte followed by that many records. Each record is an
 * index byte, a type byte and a little-endian payload: a byte, a short, an int, a byte-counted
 * string, or a UTF-16 string. Any exception prints its stack trace and ends parsing, and entries
 * filled before it are kept.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ConfigLoader {
    public static Object[] constants;

    private static char[] charBuffer = new char[16];

    public static void loadConfig() {
        try {
            constants = new Object[14];
            // The resource is optional; if it is missing, every entry stays null.
            InputStream in = ConfigLoader.class.getResourceAsStream("/cfg");
            if (in == null) return;

            int pos = 0;
            // Read to the end: available() and a single read may give less than the whole resource.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int r; (r = in.read()) >= 0; ) {
                out.write(r);
            }
            byte[] buf = out.toByteArray();
            in.close();

            // The record count is read unsigned, so it can be 0 to 255. An index of 14 or more
            // throws when stored, and the catch below ends the parse there.
            int count = buf[pos++] & 0xFF;
            for (int i = 0; i < count; i++) {
                int idx = buf[pos++] & 0xFF;
                byte type = buf[pos++];

                switch (type) {
                case 0:
                    byte b = buf[pos++];
                    constants[idx] = new Byte(b);
                    break;
                case 1:
                    // Little-endian: the low byte is masked and the high byte keeps its sign, so
                    // the bytes 0xFE, 0xFF give -2.
                    short s = (short) ((buf[pos] & 0xFF) | (buf[pos + 1] << 8));
                    pos += 2;
                    constants[idx] = new Short(s);
                    break;
                case 2:
                    // The top byte is left unmasked because shifting it by 24 already sets the
                    // sign bit correctly.
                    int ival = (buf[pos] & 0xFF)
                        | ((buf[pos + 1] & 0xFF) << 8)
                        | ((buf[pos + 2] & 0xFF) << 16)
                        | (buf[pos + 3] << 24);
                    pos += 4;
                    constants[idx] = new Integer(ival);
                    break;
                case 3:
                    // The length counts bytes; the String(byte[], int, int) constructor decodes
                    // them with the platform default charset.
                    int len = (buf[pos] & 0xFF) | (buf[pos + 1] << 8);
                    pos += 2;
                    constants[idx] = new String(buf, pos, len);
                    pos += len;
                    break;
                case 4:
                    // Shifting right by 1 turns the stored byte length into a char count, so a
                    // length of 6 gives 3 chars; an odd length drops its last byte.
                    len = ((buf[pos] & 0xFF) | (buf[pos + 1] << 8)) >> 1; // bytes → chars
                    pos += 2;
                    // charBuffer is shared across calls and only grows, starting at 16 chars.
                    if (len > charBuffer.length) {
                        charBuffer = new char[len];
                    }
                    for (int j = 0; j < len; j++) {
                        charBuffer[j] = (char) ((buf[pos] & 0xFF) | (buf[pos + 1] << 8));
                        pos += 2;
                    }
                    constants[idx] = new String(charBuffer, 0, len > 0 ? len : 0);
                    break;
                }
            }
        } catch (Throwable t) {
            // Throwable is caught, so even an out-of-range read leaves constants partly filled
            // instead of failing the caller.
            t.printStackTrace();
        }
    }
}
