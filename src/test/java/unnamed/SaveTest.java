package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: saves in a record store, kept by the host across a restart (issue 10). */
public class SaveTest {
    @Test
    public void saveLoadsBackAfterRestart() throws Exception {
        Prog p = new Prog();
        p.spec(4, 0, 1);
        Prog.Cls c = p.cls(0);
        // Loads record 1 ("none" when there is none), saves "hi", loads it again.
        p.main(c, p.sig(48, 48, 64, 1, 48, 48, 1))
            .str(1, "save1").b(80, 2, 19, 1, 1)
            .b(83, 2, 3, 3).b(40, 4, 3).jif("has", 4).say(5, "none").jmp("save")
            .label("has").b(80, 5, 8, 20, 3).println(5)
            .label("save").str(6, "hi").b(83, 6, 2, 3).b(83, 2, 2, 3, 7).printInt(5, 7)
            .b(83, 2, 3, 3).b(80, 5, 8, 20, 3).println(5)
            .end();
        // The same run directory serves both runs, so the second run's first line, "hi", holds
        // only if the first run's save outlives its process.
        GameRun run = GameRun.of(p);
        run.run().expect("none", "1", "hi");
        run.run().expect("hi", "1", "hi");
    }
}
