package unnamed;

import org.junit.Test;

/** Issue 11: the engine and its Registry survive the heap's collections. */
public class EngineRootsTest {
    @Test
    public void engineAndRegistryOutliveCollection() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        // a one-shot 2500 ms timer: the loop collects every 2 s, and the Registry's build collects too
        p.main(c, p.sig(1, 2, 48, 48, 48, 1)).setInt(1, 2500).setByte(2, 0)
            .timer(3, 1, 2, 4, 1).b(0x53, 3, 0x0D)
            .b(0x56, 0x0A, 5, 6).end();
        // Method 1: LDC 10/0 (cache) and 10/2 (instance), ISNOTNULL each, print both
        c.method(1, p.sig(48, 48, 48, 1, 1, 48), 1)
            .b(0x55, 0x0A, 0x00, 2).b(0x55, 0x0A, 0x02, 3).b(41, 4, 2).b(41, 5, 3)
            .printInt(6, 4).printInt(6, 5).end();
        // Each line is 1 only if 10/0 and 10/2 are still non-null after the timer's collections
        // and the Registry's own.
        GameRun.of(p).file("res", GameRun.RES).run().expect("1", "1");
    }
}
