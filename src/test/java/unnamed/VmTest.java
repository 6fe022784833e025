package unnamed;

import org.junit.Test;

/** Job 2: game programs on the VM, from the MIDlet's start (issue 4). */
public class VmTest {
    /** Classes, fields, statics, virtual/super/static calls, an int array, a loop, strings. */
    @Test
    public void programComputes() throws Exception {
        Prog p = new Prog();
        Prog.Cls a = p.cls(0);
        Prog.Cls b = p.cls(1);
        a.field(1);
        a.staticField(1);
        int spec = p.spec(1, 0, 1);
        Prog.Code m = p.main(a, p.sig(1, 1, 1, 16, 16, 64, 48, 1, 1, 1));
        int sCtor = p.sig(1);
        int sVal = p.sig(1, 1);
        a.virtual(0, sCtor, 1).b(63, 0, 1, 1).b(10);                   // this.f = r1
        a.virtual(1, sVal).b(62, 1, 0, 1).b(9, 1);                     // return this.f
        b.virtual(1, sVal).b(3, 1, 0, 1).setInt(2, 100).b(14, 1, 1, 2).b(9, 1); // super.val() + 100
        a.method(1, sVal, 1).b(14, 1, 1, 1).b(64, 2, 1, 0).b(14, 1, 1, 2).b(9, 1); // 2x + A.s
        m.setInt(1, 5).b(61, 4, 1, 0, 1)                               // r4 = new A(5)
            .setInt(1, 7).b(61, 5, 2, 0, 1)                            // r5 = new B(7)
            .b(2, 1, 4, 2).printInt(7, 2)
            .b(2, 1, 5, 2).printInt(7, 2)
            .setInt(3, 3).b(65, 1, 0, 3).setInt(1, 20).b(4, 1, 1, 1, 2).printInt(7, 2)
            .setInt(3, 4).b(51, 6, spec, 3).setInt(8, 0).setInt(9, 0)
            .label("loop").b(32, 10, 8, 3).jif("end", 10)
            .b(16, 1, 8, 8).b(54, 6, 8, 1).b(52, 2, 6, 8).b(14, 9, 9, 2).b(19, 8).jmp("loop")
            .label("end").printInt(7, 9).b(56, 2, 6).printInt(7, 2)
            .b(85, 9, 4, 2).printInt(7, 2)                             // LDC 9/4
            .say(7, "done").b(83, 7, 4, 2).printInt(7, 2).end();       // CINST length
        // Expected: A(5) gives 5, B(7) gives 7 + 100, the static call 43, the sum 14, the length
        // 4, the LDC value, then "done" and its length 4.
        GameRun.of(p).run().expect("5", "107", "43", "14", "4", "240", "done", "4");
    }

    /** ScriptBlock invoke stores the copy in its result byte, and resume loops over the entries, in both modes. */
    @Test
    public void blockInvokeAndResume() throws Exception {
        Prog p = new Prog();
        Prog.Cls a = p.cls(0);
        Prog.Code m = p.main(a, p.sig(1, 48, 48, 48, 48));
        a.method(1, p.sig(1, 48), 1).printInt(2, 1).b(10);
        m.b(80, 2, 11, 7, 1, 1, 10).b(80, 3, 11, 7, 1, 1, 9)         // blocks (int) mode 10 and 9
            .b(83, 2, 9, 1, 1).b(83, 2, 9, 1, 1).b(83, 3, 9, 1, 1).b(83, 3, 9, 1, 1)
            .setInt(1, 10).b(83, 2, 1, 1, 4).b(83, 4, 8).say(5, "a")
            .setInt(1, 20).b(83, 3, 1, 1, 0, 4).b(83, 4, 8, 0).say(5, "b").end();
        GameRun.of(p).run().expect("10", "10", "a", "20", "20", "b");
    }

    /** Casting an int[] to int[] (NEWT) and unboxing its box as int[] (REFT) keep the array. */
    @Test
    public void arrayCastAndUnbox() throws Exception {
        Prog p = new Prog();
        Prog.Cls a = p.cls(0);
        int spec = p.spec(1, 0, 1);
        Prog.Code m = p.main(a, p.sig(1, 1, 64, 64, 48, 48));
        // A two-element int array with a[1] = 9; both the cast and the unboxed array must read 9
        // at index 1.
        m.setInt(1, 2).b(51, 3, spec, 1).setInt(2, 9).setInt(1, 1).b(54, 3, 1, 2)
            .b(57, 4, 3, spec).b(52, 2, 4, 1).printInt(6, 2)
            .b(78, 5, 3).b(79, 4, 5, 64, spec).b(52, 2, 4, 1).printInt(6, 2).end();
        GameRun.of(p).run().expect("9", "9");
    }

    /** An array held only by a block's arguments survives a collection (array pool full). */
    @Test
    public void blockKeepsArrayArgument() throws Exception {
        Prog p = new Prog();
        Prog.Cls a = p.cls(0);
        int spec = p.spec(1, 0, 1);
        Prog.Code m = p.main(a, p.sig(1, 1, 64, 48, 48, 48, 1, 1));
        a.method(1, p.sig(64, 1, 1, 48), 1).setInt(2, 0).b(52, 3, 1, 2).printInt(4, 3).b(10);
        m.b(80, 4, 11, 7, 1, 64, 10).b(83, 4, 9, 1, 1)                 // block (int[]) -> handler
            .setInt(1, 1).b(51, 3, spec, 1).setInt(2, 0).setInt(8, 7).b(54, 3, 2, 8)
            .b(83, 4, 1, 3, 5)                                          // r5 = block bound to r3
            .setInt(8, 0).setInt(2, 100)
            .label("fill").b(32, 7, 8, 2).jif("done", 7).b(51, 3, spec, 1).b(19, 8).jmp("fill")
            .label("done").b(83, 5, 8).say(6, "held").end();
        GameRun.of(p).run().expect("7", "held");
    }

    /** The receiver of a sprite's paint handler, held only by the paint block, survives a collection. */
    @Test
    public void paintBlockKeepsHandlerObject() throws Exception {
        Prog p = new Prog();
        Prog.Cls a = p.cls(0);
        Prog.Cls k = p.cls(0);
        k.field(1);
        Prog.Code m = p.main(a, p.sig(1, 1, 1, 1, 48, 48, 48, 48, 16, 1, 1, 1, 48));
        k.virtual(0, p.sig()).b(10);
        k.virtual(1, p.sig(48, 48, 48, 1, 48), 1, 2, 3).b(62, 4, 0, 1).printInt(5, 4).b(10);
        a.method(1, p.sig(48, 16, 1), 1)                                // register(cursor)
            .b(61, 2, 2, 0).setInt(3, 42).b(63, 2, 1, 3).b(83, 1, 6, 2, 1).b(10);
        m.setInt(1, 0).setInt(2, 0).setInt(3, 10).setInt(4, 10).b(80, 5, 5, 2, 1, 2, 3, 4)
            .b(86, 10, 2, 5, 6).b(81, 7, 6, 8).b(4, 1, 1, 7)            // sprite, its paint block
            .setInt(10, 0).setInt(11, 100)
            .label("fill").b(32, 12, 10, 11).jif("done", 12).b(61, 9, 2, 0).b(19, 10).jmp("fill")
            .label("done").b(83, 7, 1, 6, 6, 5, 8).b(83, 8, 8).say(13, "held").end();
        GameRun.of(p).run().expect("42", "held");
    }

    /** EQ_STR/NEQ_STR compare a box with null either way round, and with itself. */
    @Test
    public void boxComparesWithNull() throws Exception {
        Prog p = new Prog();
        Prog.Cls a = p.cls(0);
        Prog.Code m = p.main(a, p.sig(48, 48, 48, 1, 48));
        // r3 is never set, so it stays null through every comparison.
        m.str(1, "x").b(78, 2, 1)
            .b(76, 4, 2, 3).printInt(5, 4).b(77, 4, 2, 3).printInt(5, 4)
            .b(76, 4, 3, 2).printInt(5, 4).b(76, 4, 2, 2).printInt(5, 4).end();
        // Box against null gives 0 for EQ and 1 for NEQ, either way round; the box against itself
        // gives 1.
        GameRun.of(p).run().expect("0", "1", "0", "1");
    }
}
