package unnamed;

import org.junit.Test;

public class StartTest {
    @Test
    public void programPrintsAndEnds() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        p.main(c, p.sig(48)).say(1, "hello").end();
        GameRun.of(p).run().expect("hello");
    }

    @Test
    public void startsWithoutCfg() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        p.main(c, p.sig(48)).say(1, "no cfg").end();
        new GameRun().file("x.bin", p.build()).run().expect("no cfg");
    }
}
