package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 9: keys reach a visible sprite's key handler; multi-tap text entry. */
public class KeysTest {

    /**
     * One visible sprite in this input mode, its text "". Its key handler prints the code and the
     * repeat flag, appends a positive code that is no repeat to the sprite's text, and on fire (-5)
     * prints the text and stops.
     */
    static Prog keys(int inputMode) {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code m = p.main(c, p.sig(1, 1, 1, 1, 48, 48, 48, 48));
        PaintTest.sprite(m, 1, 5, 6, 0, 0, 240, 320, 0).setInt(1, inputMode).b(82, 6, 7, 1)
            .str(7, "").b(82, 6, 1, 7).b(81, 7, 6, 9).b(83, 7, 9, 1, 1)
            .say(8, "ready").b(86, 10, 5, 0).say(8, "end").end();
        c.method(1, p.sig(48, 1, 1, 2, 48, 1, 1, 48), 1, 2, 3, 4)
            .b(38, 6, 4).printInt(5, 3).printInt(5, 6).b(81, 8, 1, 1)
            .setInt(7, -5).b(34, 7, 3, 7).jif("key", 7).println(8).b(86, 10, 1).b(10)
            .label("key").jit("done", 6).setInt(7, 0).b(33, 7, 3, 7).jif("done", 7)
            .b(80, 5, 8, 11, 3).b(83, 8, 16, 5).label("done").b(10);
        return p;
    }

    /**
     * Count 1, the index, type 3, then the length in byte 3. Byte 4 stays 0, so value must be
     * shorter than 256 chars, and each char is cut to its low byte.
     */
    static byte[] cfgString(int index, String value) {
        byte[] b = new byte[5 + value.length()];
        b[0] = 1;
        b[1] = (byte) index;
        b[2] = 3;
        b[3] = (byte) value.length();
        for (int i = 0; i < value.length(); i++) b[5 + i] = (byte) value.charAt(i);
        return b;
    }

    @Test
    public void keysReachHandler() throws Exception {
        // Only positive codes that are no repeat get appended. -1 is skipped, while 53 and 35 make
        // "5#", which is printed on fire.
        GameRun.of(keys(27)).file("res", GameRun.RES)
            .run("wait:ready", "sleep:150", "key:-1", "wait:-1", "sleep:150", "key:53", "wait:53",
                "sleep:150", "key:35", "wait:35", "sleep:150", "key:-5")
            .expect("ready", "-1", "0", "53", "0", "35", "0", "-5", "0", "5#", "end");
    }

    /**
     * Mode 59 with key 2 mapped to "qw2" by /cfg entry 10: a second press within a second gives
     * the next letter, star switches case, hash gives the map's entry 11, and a letter already in
     * the sprite's text is skipped. Only the sprite holds its text, across the loop's collections.
     */
    @Test
    public void multiTapLetters() throws Exception {
        // Trace: 2 gives q, which is appended. Pressed again within a second, 2 gives w flagged as
        // a repeat, which is not appended. Star then 3 gives D. Star then 2 skips the q already in
        // "qD" and gives w, and hash gives _, so the text ends "qDw_". Star presses print nothing.
        GameRun.of(keys(59)).file("res", GameRun.RES)
            .file("cfg", cfgString(10, "x|0|1|qw2|def3|ghi4|jkl5|mno6|pqrs7|tuv8|wxyz9|*|_#|"))
            .run("wait:ready", "sleep:150", "key:50", "wait:113", "sleep:150", "key:50", "wait:119",
                "sleep:150", "key:42", "sleep:300", "key:51", "wait:68", "sleep:150", "key:42",
                "sleep:300", "key:50", "sleep:300", "key:35", "wait:95", "sleep:150", "key:-5")
            .expect("ready", "113", "0", "119", "1", "68", "0", "119", "0", "95", "0", "-5", "0",
                "qDw_", "end");
    }

    /**
     * Mode 59 with key 2 mapped to "qw" in both cases (/cfg entries 10 and 11): once the text
     * holds both letters, a new press of the key gives nothing, in lower and in upper case.
     */
    @Test
    public void multiTapKeyWithEveryChoiceUsed() throws Exception {
        // The map is 5 + 9 = 14 bytes, so cfg is 27 bytes.
        byte[] map = cfgString(10, "x|0|1|qw|");
        byte[] cfg = new byte[2 * map.length - 1];
        System.arraycopy(map, 0, cfg, 0, map.length);
        System.arraycopy(map, 1, cfg, map.length, map.length - 1);
        // The count becomes 2. The copy, written without its count byte, gets index 11, so entries
        // 10 and 11 hold the same map.
        cfg[0] = 2;
        cfg[map.length] = 11;
        // Each 1.1 s gap makes the next press a new one. The second press skips q and gives w. The
        // third finds both letters used, so it prints nothing, and the same holds in upper case
        // after star.
        GameRun.of(keys(59)).file("res", GameRun.RES).file("cfg", cfg)
            .run("wait:ready", "sleep:150", "key:50", "wait:113", "sleep:1100", "key:50", "wait:119",
                "sleep:1100", "key:50", "sleep:300", "key:42", "sleep:300", "key:50", "sleep:300", "key:-5")
            .expect("ready", "113", "0", "119", "0", "-5", "0", "qw", "end");
    }

    /** A held key repeats every 200 ms, flagged as a repeat, until it is released. */
    @Test
    public void heldKeyRepeats() throws Exception {
        GameRun run = GameRun.of(keys(27)).file("res", GameRun.RES)
            .run("wait:ready", "sleep:150", "press:-3", "sleep:700", "release:-3", "sleep:300", "key:-5");
        List<String> l = run.lines();
        assertEquals(run.output, 0, run.exit);
        assertEquals(Arrays.asList("ready", "-3", "0", "-3", "1"), l.subList(0, 5));
        assertEquals(Arrays.asList("-5", "0", "end"), l.subList(l.size() - 3, l.size()));
        // From the fourth line on, code and flag alternate, -3 then 1, for each repeat until the
        // release. The number of repeats is not checked.
        for (int i = 3; i < l.size() - 3; i++) assertEquals(i % 2 == 1 ? "-3" : "1", l.get(i));
    }
}
