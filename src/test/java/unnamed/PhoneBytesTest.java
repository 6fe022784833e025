package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 16: app property, links, vibration and the byte operations of ByteUtils (issue 10). */
public class PhoneBytesTest {
    @Test
    public void appPropertyLinkAndVibrate() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        // Registers 1, 2 and 4 hold text (tag 48) and register 3 an int; printInt(4, 3) formats
        // register 3 through register 4.
        p.main(c, p.sig(48, 48, 1, 48))
            .str(1, "Game-Level").b(86, 9, 7, 1, 2).println(2)
            .str(1, "Missing").b(86, 9, 7, 1, 2).b(40, 3, 2).printInt(4, 3)
            .str(1, "http://localhost/").b(86, 9, 1, 1, 3).printInt(4, 3)
            .setInt(3, 0).b(86, 9, 1, 3, 3).printInt(4, 3)
            .setInt(3, 100).b(86, 9, 5, 3, 3).printInt(4, 3).end();
        // The descriptor supplies Game-Level, so the first lookup prints "hard", while "Missing"
        // has no entry.
        GameRun run = GameRun.of(p).file("app.jad", "Game-Level: hard\n".getBytes("UTF-8")).run();
        // The headless phone takes the link on its own thread, answers false, and logs the URL.
        List<String> l = run.lines();
        // The URL line is removed rather than compared in place because it is written from another
        // thread, so its position among the lines varies.
        assertTrue(run.output, l.remove("Message: info: MIDlet requests that the device handle the following URL: http://localhost/"));
        assertEquals(run.output, 0, run.exit);
        // Once the URL line is gone, the remaining lines must appear in program order.
        assertEquals(run.output, List.of("hard", "1", "0", "2", "0"), l);
    }

    @Test
    public void byteOperations() throws Exception {
        Prog p = new Prog();
        // A one-dimensional array spec of tag 4 (byte); op 51 below uses it to allocate the
        // destination array.
        int bytes = p.spec(4, 0, 1);
        Prog.Cls c = p.cls(0);
        // Register 1 is an int, 2 text for printing, 3 and 6 byte arrays, 4, 5 and 9-11 ints, and
        // 7 and 8 text.
        Prog.Code m = p.main(c, p.sig(1, 48, 64, 1, 1, 64, 48, 48, 1, 1, 1));
        // buf = toBytes(0x1234FFFE) = {12 34 FF FE}
        m.setInt(1, 0x1234FFFE).b(86, 9, 10, 1, 3).b(56, 5, 3).printInt(2, 5)
            .setInt(4, 0).b(86, 9, 2, 3, 4, 5).printInt(2, 5)
            .setInt(4, 2).b(86, 9, 2, 3, 4, 5).printInt(2, 5)
            .setInt(4, 0).setInt(9, 1).b(86, 9, 9, 3, 4, 9, 5).printInt(2, 5)
            .setInt(9, 0).b(86, 9, 9, 3, 4, 9, 5).printInt(2, 5)
            .setInt(1, 12).b(86, 9, 8, 1, 3, 9, 5).printInt(2, 5)
            .setInt(1, 4).b(86, 9, 8, 1, 3, 9, 5).printInt(2, 5)
            // writeBits(0b1010, 4, buf, 0) then readInt high first: A234FFFE
            .setInt(10, 10).b(86, 9, 14, 10, 1, 3, 9).setInt(9, 1).b(86, 9, 9, 3, 4, 9, 5).printInt(2, 5)
            // arraycopy(buf, 1, dst, 0, 3) into a new byte[4]: 34 FF FE 00
            .setInt(1, 4).b(51, 6, bytes, 1).b(78, 7, 3).b(78, 8, 6).setInt(9, 1).setInt(10, 3)
            .b(86, 9, 6, 7, 9, 8, 4, 10).setInt(9, 1).b(86, 9, 9, 6, 4, 9, 5).printInt(2, 5)
            // (lo -1, hi 0x12) -> 0x12FF
            .setInt(9, -1).setInt(10, 0x12).b(86, 9, 11, 9, 10, 5).printInt(2, 5).end();
        // 13330 is 0x3412, the bytes 12 34 read low first; FF FE read the same way give 0xFEFF,
        // which is -257 as a short. 0x123 and 0x1 are the first 12 and the first 4 bits of 12 34
        // FF FE. Each value is built as "" + an int literal, so 0xFEFF3412 and 0xA234FFFE compare
        // as the negative decimals the program prints.
        GameRun.of(p).run().expect("4", "13330", "-257", "305463294", "" + 0xFEFF3412,
            "" + 0x123, "" + 0x1, "" + 0xA234FFFE, "" + 0x34FFFE00, "" + 0x12FF);
    }
}
