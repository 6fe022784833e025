package unnamed;

import org.junit.Test;

/** Issue 6: timers, delegates and messages, system events, from the program's start. */
public class TimerEventTest {
    static final byte[] RES = {1, 7, 0, 0, 0, 0, 0x10, 0, 0, 0, 0, 0};

    /** Timer(delay r1, repeating r2) into t, its node into n, handler (class 1, idx) on it. */
    static Prog.Code timer(Prog.Code m, int delay, int repeat, int t, int n, int idx) {
        return m.setInt(1, delay).setByte(2, repeat).b(0x50, t, 0x0F, 0x0B, 1, 2)
            .b(0x51, n, t, 1).b(0x53, n, 9, 1, idx);
    }

    /** A program whose handler (class 1/1) on eventFactory prints each system event. */
    static Prog events(boolean loop) {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code m = p.main(c, p.sig(1, 2, 48, 48, 48, 1));
        m.b(0x55, 0x0A, 1, 3).b(0x53, 3, 9, 1, 1);
        if (loop) timer(m, 1000, 0, 4, 5, 2).b(0x53, 4, 0x0D).say(5, "ready").b(0x56, 0x0A, 5, 1).b(10);
        else m.say(5, "bye").end();
        c.method(1, p.sig(1, 48), 1).printInt(2, 1).b(10);
        // 2: the timer's elapsed time, in half seconds: 2 when the paused time does not count
        c.method(2, p.sig(48, 1, 1, 48), 1).say(4, "timer").b(0x53, 1, 5, 2).setInt(3, 500)
            .b(18, 2, 2, 3).printInt(4, 2).end();
        return p;
    }

    @Test
    public void pauseAndResumeReachTheProgramAndHoldTimers() throws Exception {
        GameRun.of(events(true)).file("res", RES).run("wait:ready", "pause", "sleep:1500", "resume")
            .expect("ready", "1", "2", "timer", "2", "3");
    }

    @Test
    public void exitReachesTheProgram() throws Exception {
        GameRun.of(events(false)).run().expect("bye", "3");
        GameRun.of(events(true)).file("res", RES).run("wait:ready", "destroy").expect("ready", "3");
    }
}
