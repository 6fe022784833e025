package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Test helper: a resource pack (/res and /data0, formats.md §6.1) and the packed PNG of PngCodec
 * (§6.4), with frame and glyph tables written bit by bit.
 */
final class Pack {
    final List<byte[]> groups = new ArrayList<byte[]>();
    final ByteArrayOutputStream data0 = new ByteArrayOutputStream();

    /** A group of inline members; with refs (flags 0x08/0x10) each member names its dependency. */
    Pack inline(int group, int flags, int first, int[] refs, byte[]... members) {
        // Group id, the flags with bit 0 set, then the first member index and the member count,
        // each as a little-endian short.
        Bytes b = new Bytes().b(group, flags | 1).le(first).le(members.length);
        for (int i = 0; i < members.length; i++) {
            // When refs is given, it needs one entry per member.
            if (refs != null) b.le(refs[i]);
            b.le(members[i].length).b(members[i]);
        }
        groups.add(b.bytes());
        return this;
    }

    /** A group of members whose data goes to /data0. */
    Pack external(int group, int first, byte[]... members) {
        // Flags 0, then the group's offset in /data0 as 3 little-endian bytes, so /data0 must stay
        // under 16 MiB.
        Bytes b = new Bytes().b(group, 0).b(data0.size(), data0.size() >> 8, data0.size() >> 16);
        b.le(first).le(members.length);
        for (byte[] m : members) {
            // Members lie back to back in /data0; only their sizes are written.
            b.le(m.length);
            data0.write(m, 0, m.length);
        }
        groups.add(b.bytes());
        return this;
    }

    byte[] res() {
        return res(data0.size());
    }

    /** The index; with split below the data size, data0 is read as two files split there. */
    byte[] res(int split) {
        int n = data0.size();
        Bytes out = new Bytes();
        // For example, with 100 bytes of /data0, res() writes count 1 and size 100, while res(60)
        // writes count 2, then 60 and 100.
        Bytes head = new Bytes().b(0).le(64).b(split < n ? 2 : 1, 0, 0, 0, split, split >> 8, split >> 16);
        if (split < n) head.b(n, n >> 8, n >> 16);
        block(out, 1, head.bytes());
        for (byte[] g : groups) block(out, 2, g);
        return out.bytes();
    }

    static void block(Bytes out, int type, byte[] payload) {
        // Type, payload length, a zero short, then the payload.
        out.b(type).le(payload.length).le(0).b(payload);
    }

    static byte[] text(String s) {
        // The length counts chars but getBytes uses the default charset, so only single-byte text
        // gets a matching length.
        return new Bytes().b(0).le(s.length()).b(s.getBytes()).bytes();
    }

    /**
     * A packed PNG: 8-bit indexed pixels (one row after another), slot 1 frames, palettes (the
     * first in slot 2, more in slot 3), slot 4 tRNS, slot 6 glyphs.
     */
    static byte[] png(int w, int h, byte[] pixels, byte[] frames, byte[] glyphs, byte[] trns, int[]... palettes) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each row starts with PNG filter byte 0, which means no filter.
            raw.write(0);
            raw.write(pixels, y * w, w);
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        // raw.size() + 64 leaves room for deflate's overhead. With a single deflate call, anything
        // longer would be cut off.
        byte[] z = new byte[raw.size() + 64];
        byte[] idat = java.util.Arrays.copyOf(z, d.deflate(z));
        int many = palettes.length > 1 ? 8 : 0;
        // Flags: 2 frames, 4 and 32 always set, 8 more than one palette, 16 tRNS and 64 glyphs.
        // The chunks follow in that same order.
        Bytes out = new Bytes().b((frames != null ? 2 : 0) | 4 | many | (trns != null ? 16 : 0) | 32
                | (glyphs != null ? 64 : 0));
        if (many != 0) out.b(palettes.length);
        out.b(w >> 8, w, h >> 8, h);
        if (frames != null) out.chunk(frames);
        for (int[] palette : palettes) {
            Bytes plte = new Bytes();
            // Colours are 0xRRGGBB ints, written as R, G, B.
            for (int c : palette) plte.b(c >> 16, c >> 8, c);
            out.chunk(plte.bytes());
        }
        if (trns != null) out.chunk(trns);
        out.chunk(idat);
        if (glyphs != null) out.chunk(glyphs);
        return out.bytes();
    }

    /** Bytes, little-endian shorts, and MSB-first bit fields. */
    static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Bits waiting to fill a byte. bytes() leaves out a byte that is not full, so callers pad
         * to a multiple of 8.
         */
        long acc;
        int bits;

        Bytes b(int... v) {
            // write keeps only the low 8 bits of each int, so shifted values need no masking.
            for (int x : v) out.write(x);
            return this;
        }

        Bytes b(byte[] v) {
            out.write(v, 0, v.length);
            return this;
        }

        Bytes le(int v) {
            // Only the low 16 bits of v are written.
            return b(v, v >> 8);
        }

        Bytes chunk(byte[] v) {
            // A 4-byte big-endian length, then the data.
            return b(v.length >> 24, v.length >> 16, v.length >> 8, v.length).b(v);
        }

        /** n bits of v, most significant first; whole bytes are written as they fill. */
        Bytes bits(int n, int v) {
            for (int i = n - 1; i >= 0; i--) {
                acc = acc << 1 | (v >> i & 1);
                if (++bits == 8) {
                    out.write((int) acc);
                    acc = bits = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
