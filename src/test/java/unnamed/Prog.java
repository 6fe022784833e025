package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: assembles an x.bin game program as ../shared/formats.md describes it. Every
 * method body lives in code stream 0; the bootstrap is chunk 1 and declares signatures (HELIX),
 * array specs (SPECTOR), classes (CLIP) and the string constants (CONSTS), then names the entry.
 */
final class Prog {
    final List<int[]> signatures = new ArrayList<int[]>();
    final List<int[]> specs = new ArrayList<int[]>();
    final List<Cls> classes = new ArrayList<Cls>();
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    final Map<String, Integer> strings = new HashMap<String, Integer>();
    int entryClass;
    int entryIdx;

    /** A signature: the tags of registers 1..n (register 0 is the receiver); returns its index. */
    int sig(int... tags) {
        // Numbers start at 1, so the first signature is 1: the list position plus one is what
        // declarations refer to.
        signatures.add(tags);
        return signatures.size();
    }

    /** An array spec (kind, element class or pool kind, dims); returns its index. */
    int spec(int kind, int elementType, int dims) {
        specs.add(new int[]{kind, elementType, dims});
        // Spec numbers also start at 1, so the order of spec() calls fixes each spec's number.
        return specs.size();
    }

    Cls cls(int superIndex) {
        // Class indices start at 1 and follow creation order; superIndex is written exactly as
        // given.
        Cls c = new Cls(classes.size() + 1, superIndex);
        classes.add(c);
        return c;
    }

    /** A static method of class c run as the entry (it takes no arguments). */
    Code main(Cls c, int sig) {
        entryClass = c.index;
        // The entry's number is the count of static methods already declared in c, so it is 0 when
        // main comes first, as it does in ResourceTest.loop.
        entryIdx = c.indexed.size();
        return c.method(entryIdx, sig);
    }

    int string(String s) {
        // Each text is written to the data block only once; the same text later returns the first
        // offset, so identical str() constants share one record.
        Integer off = strings.get(s);
        if (off == null) {
            // Record layout: 0x30, 8, a big-endian 16-bit length in chars, then each char as two
            // big-endian bytes. "AB" becomes 30 08 00 02 00 41 00 42. write() keeps only the low 8
            // bits, so a length over 65535 wraps.
            off = data.size();
            data.write(0x30);
            data.write(8);
            data.write(s.length() >> 8);
            data.write(s.length());
            for (char ch : s.toCharArray()) {
                data.write(ch >> 8);
                data.write(ch);
            }
            strings.put(s, off);
        }
        // str() writes this offset as a 16-bit operand, so only texts starting below 65536 in the
        // block can be reached.
        return off;
    }

    byte[] build() {
        Code stream = new Code(this);
        // Bodies are laid out first so that each Method.body holds its offset in stream 0 before
        // declare() copies it into the bootstrap. In the other order, every body would be declared
        // at 0.
        for (Cls c : classes) {
            // Within each class, static methods come before virtual ones, each group in
            // declaration order.
            for (Method m : c.all()) {
                m.body = stream.pos();
                stream.b(m.code.bytes());
            }
        }
        Code boot = new Code(this);
        // Header 1, 0, 0 and a 16-bit count; then, per signature, its register count and a (tag,
        // 1) pair per register.
        boot.b(1, 0, 0).u16(signatures.size());
        for (int[] tags : signatures) {
            boot.b(tags.length);
            for (int t : tags) boot.b(t, 1);
        }
        // The spec section is left out entirely when no spec was declared.
        if (!specs.isEmpty()) {
            boot.b(8, 0, 0).u16(specs.size());
            for (int[] s : specs) boot.b(s);
        }
        // The class count and every per-class count below are single bytes, so each must stay
        // below 256.
        boot.b(5, 0, 0, classes.size());
        for (Cls c : classes) {
            // Per class: three zero bytes, its index, its super index and a zero byte, then
            // statics, static methods, fields and virtuals in this fixed order.
            boot.b(0, 0, 0, c.index, c.superIndex, 0);
            boot.b(c.statics.size());
            for (int tag : c.statics) boot.b(tag, 0);
            boot.b(c.indexed.size());
            for (Method m : c.indexed) m.declare(boot);
            boot.b(c.fields.size());
            for (int tag : c.fields) boot.b(tag, 0);
            boot.b(c.virtuals.size());
            for (Method m : c.virtuals) m.declare(boot);
        }
        // The data block is written only if some str() call interned a text; its length is 16-bit.
        if (data.size() > 0) boot.b(100).u16(data.size()).b(data.toByteArray());
        // Last come the entry's class and its static method number, then the closing byte 91.
        boot.b(90, 0, 0).u16(0).b(entryClass, entryIdx).b(91);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Chunk 0 (code) is written before chunk 1 (bootstrap).
        chunk(out, 0, stream.bytes());
        chunk(out, 1, boot.bytes());
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, int id, byte[] body) {
        // Layout: 0x65, the id, a big-endian 16-bit length, then the body. Only the low 16 bits of
        // the length are kept, so a body must stay under 65536 bytes.
        out.write(0x65);
        out.write(id);
        out.write(body.length >> 8);
        out.write(body.length);
        out.write(body, 0, body.length);
    }

    final class Cls {
        final int index;
        final int superIndex;
        final List<Integer> statics = new ArrayList<Integer>();
        final List<Integer> fields = new ArrayList<Integer>();
        final List<Method> indexed = new ArrayList<Method>();
        final List<Method> virtuals = new ArrayList<Method>();

        Cls(int index, int superIndex) {
            this.index = index;
            this.superIndex = superIndex;
        }

        /** A static field of this tag; returns its index for GETSTATIC/FIELDSTAT. */
        int staticField(int tag) {
            statics.add(tag);
            // Unlike sig() and spec(), static field indices start at 0.
            return statics.size() - 1;
        }

        /** An own instance field; its cell index is after the inherited ones. */
        void field(int tag) {
            fields.add(tag);
        }

        /** Static method number idx; its arguments go to the registers argRegs. */
        Code method(int idx, int sig, int... argRegs) {
            // idx is written as given; the indexed list keeps declaration order, not idx order.
            Method m = new Method(idx, sig, argRegs, new Code(Prog.this));
            indexed.add(m);
            return m.code;
        }

        /** Virtual method with selector sel. */
        Code virtual(int sel, int sig, int... argRegs) {
            // sel takes the same one-byte slot as a static method's number.
            Method m = new Method(sel, sig, argRegs, new Code(Prog.this));
            virtuals.add(m);
            return m.code;
        }

        List<Method> all() {
            // This is the same order build() uses to lay out the bodies.
            List<Method> all = new ArrayList<Method>(indexed);
            all.addAll(virtuals);
            return all;
        }
    }

    static final class Method {
        final int id;
        final int sig;
        final int[] argRegs;
        final Code code;
        /**
         * Offset of this body in code stream 0. build() sets it before declare() runs.
         */
        int body;

        Method(int id, int sig, int[] argRegs, Code code) {
            this.id = id;
            this.sig = sig;
            this.argRegs = argRegs;
            this.code = code;
        }

        void declare(Code boot) {
            // An id byte, the 16-bit body offset, the 16-bit signature number, then the argument
            // register count and the registers themselves.
            boot.b(id).u16(body).u16(sig).b(argRegs.length).b(argRegs);
        }
    }

    /** A byte stream with method-relative labels for JMP, JIT and JIF. */
    static final class Code {
        final Prog prog;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Map<String, Integer> labels = new HashMap<String, Integer>();
        /**
         * Key: position of a two-byte placeholder. Value: the label it must point at.
         */
        final Map<Integer, String> fixups = new HashMap<Integer, String>();

        Code(Prog prog) {
            this.prog = prog;
        }

        Code b(int... bytes) {
            // Each int keeps only its low 8 bits, so -1 is written as 0xFF and 256 as 0.
            for (int x : bytes) out.write(x);
            return this;
        }

        Code b(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Code u16(int v) {
            // Big-endian, and only the low 16 bits survive: 0x12345 gives 23 45.
            return b(v >> 8, v);
        }

        int pos() {
            return out.size();
        }

        Code label(String name) {
            // Positions count from the start of this Code, so in a method body a label is relative
            // to the method. Reusing a name moves the label.
            labels.put(name, pos());
            return this;
        }

        private Code target(String name) {
            // Two zero bytes hold the place until bytes() patches them, which lets a jump name a
            // label defined later.
            fixups.put(pos(), name);
            return u16(0);
        }

        Code jmp(String name) {
            return b(42).target(name);
        }

        Code jit(String name, int r) {
            // The condition register follows the target.
            return b(44).target(name).b(r);
        }

        Code jif(String name, int r) {
            return b(45).target(name).b(r);
        }

        /** SET_CONST into a register tagged 1 (int). */
        Code setInt(int d, int v) {
            // Four bytes, big-endian: setInt(1, 0x1234FFFE) writes 102, 1, then 0x12, 0x34, 0xFF,
            // 0xFE.
            return b(102, d, v >> 24, v >> 16, v >> 8, v);
        }

        /** SET_CONST into a register tagged 2 (boolean) or 4 (byte). */
        Code setByte(int d, int v) {
            // Only the low byte of v is kept.
            return b(102, d, v);
        }

        /** SET_CONST into a register tagged 3 (char) or 5 (short). */
        Code setShort(int d, int v) {
            return b(102, d).u16(v);
        }

        /** ARRSTAT: a new TextValue of s into register d (tag 48). */
        Code str(int d, String s) {
            // The text is interned when the body is built, not at build().
            return b(103, 0).u16(prog.string(s)).b(d);
        }

        /** println of the TextValue in register r (native 9/13). */
        Code println(int r) {
            return b(86, 9, 13, r);
        }

        /** println of a constant text, through the tag-48 register tmp. */
        Code say(int tmp, String s) {
            return str(tmp, s).println(tmp);
        }

        /** println of the int in register r, through the tag-48 register tmp (TextValue 8/10). */
        Code printInt(int tmp, int r) {
            // The int is formatted into tmp first, so tmp must be a tag-48 register, and it is
            // overwritten.
            return b(80, tmp, 8, 10, r).println(tmp);
        }

        /** Timer(delay dReg, repeating rReg) into t (15/11); its node (into n) calls static method idx of class 1. */
        Code timer(int t, int dReg, int rReg, int n, int idx) {
            // Overwrites registers t and n.
            return b(80, t, 15, 11, dReg, rReg).b(81, n, t, 1).b(83, n, 9, 1, idx);
        }

        /** requestStop (10/1) then return: how a program ends. */
        Code end() {
            // The final 10 is the return.
            return b(86, 10, 1, 10);
        }

        byte[] bytes() {
            // Fixups are patched in the copy, so out keeps its zero placeholders and bytes() can
            // be called again. A missing label throws here, during build().
            byte[] bytes = out.toByteArray();
            for (Map.Entry<Integer, String> f : fixups.entrySet()) {
                Integer at = labels.get(f.getValue());
                if (at == null) throw new IllegalStateException("no label " + f.getValue());
                bytes[f.getKey()] = (byte) (at >> 8);
                // High byte first, as u16() writes it.
                bytes[f.getKey() + 1] = (byte) (int) at;
            }
            return bytes;
        }
    }
}
