/*
 * Start-up tests that build a small program with Prog, run it with GameRun and check the lines it
 * prints, and for the example also screenshot pixels. The tests differ in how the engine gets its
 * files: a bare x.bin, the host's own class loader with a cfg that names other files, and the
 * files in the example directory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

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
        // Only x.bin from p.build() is written, so the run has no cfg file.
        new GameRun().file("x.bin", p.build()).run().expect("no cfg");
    }

    /**
     * On the JVM's own class loader (MicroEmulator's --appclassloader system) the engine still
     * finds /x.bin, /cfg, and the pack and data file that /cfg names.
     */
    @Test
    public void startsOnTheHostsClassLoader() throws Exception {
        Pack pack = new Pack().external(1, 16, Pack.text("Hello"));
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code m = ResourceTest.loop(p, c, 0, 48, 1, 48, 48);
        ResourceTest.get(m.setInt(2, 16).b(0x56, 6, 1, 2), 16, 8).println(4).end();
        byte[] cfg = {2, 0, 3, 2, 0, 'p', 'k', 1, 3, 2, 0, 'd', 'd'};
        GameRun.of(p).file("cfg", cfg).file("pk", pack.res()).file("dd0", pack.data0.toByteArray())
            .prop("appclassloader", "system").run().expect("Hello");
    }

    /** The README's example: a sprite paints a rectangle, a key ends the program. */
    @Test
    public void exampleShowsItsRectangleAndEndsOnAKey() throws Exception {
        GameRun run = new GameRun();
        for (String name : new String[]{"x.bin", "cfg", "res", "logo.png"}) {
            run.file(name, Files.readAllBytes(new File("example", name).toPath()));
        }
        // The run waits 1.5 s so the rectangle is painted before the shot, then key 53 ends it;
        // expect() with no arguments wants no printed lines.
        run.run("sleep:1500", "shot:" + new File(run.dir, "a.png"), "key:53").expect();
        BufferedImage shot = run.shot("a.png");
        // The mask drops the alpha byte, so only RGB is compared: the centre pixel must be the
        // rectangle's colour and the corner pixel white.
        assertEquals(0x3366CC, shot.getRGB(120, 160) & 0xFFFFFF);
        assertEquals(0xFFFFFF, shot.getRGB(10, 10) & 0xFFFFFF);
    }
}
