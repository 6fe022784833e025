package unnamed;

import org.junit.Test;

/** Issue 6: timers, delegates and messages, system events, from the program's start. */
public class TimerEventTest {

    /** Timer(delay r1, repeating r2) into t, its node into n, handler (class 1, idx) on it. */
    static Prog.Code timer(Prog.Code m, int delay, int repeat, int t, int n, int idx) {
        return m.setInt(1, delay).setByte(2, repeat).timer(t, 1, 2, n, idx);
    }

    @Test
    public void timersFireInDeadlineOrderPerActiveId() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        int ticks = c.staticField(1);
        int held = c.staticField(48);
        p.spec(48, 15, 1);
        Prog.Code m = p.main(c, p.sig(1, 2, 48, 48, 48, 48, 48, 1, 64, 1, 48));
        timer(m, 500, 1, 3, 4, 1).b(0x53, 3, 0x0D);                   // repeating, restart
        // start(1250) replaces the 10000 ms delay, so "once" comes between the second tick at 1000
        // and the third at 1500.
        timer(m, 10000, 0, 5, 4, 2).setInt(1, 1250).b(0x53, 5, 6, 1, 2); // one-shot, start(1250)
        timer(m, 2200, 0, 6, 4, 3).b(0x53, 6, 0x0D);                  // one-shot: ends the loop
        // At 200 + 550 = 750 ms it fires between ticks 1 and 2, hence "extended" after the first
        // "1".
        timer(m, 200, 0, 7, 4, 4).b(0x53, 7, 0x0D).setInt(1, 550).b(0x53, 7, 4, 1); // extended to 750
        // Paused with 100 ms left and held in a static so handler 2 can resume it. "resumed" then
        // comes at about 1250 + 100 = 1350, before tick 3.
        timer(m, 100, 0, 7, 4, 5).b(0x53, 7, 0x0D).b(0x53, 7, 0x0A).b(65, 1, held, 7); // paused
        timer(m, 300, 0, 7, 4, 6).b(0x53, 7, 0x0D).b(0x53, 7, 0x0E);   // disposed
        m.setInt(8, 5).b(0x56, 0x0A, 4, 8);                            // active id 5
        // Made under active id 5, it does not fire while id 0 is active and counts only for id 5.
        timer(m, 100, 0, 7, 4, 3).b(0x53, 7, 0x0D);                   // made under id 5: waits
        m.setInt(8, 0).b(0x56, 0x0A, 4, 8);
        // Five timers count under id 0, since the disposed one is gone.
        m.b(0x56, 0x0A, 6, 8, 9).b(56, 10, 9).printInt(11, 10);       // getTimersOfKind(0): 5
        m.setInt(8, 5).b(0x56, 0x0A, 6, 8, 9).b(56, 10, 9).printInt(11, 10); // of id 5: 1
        m.b(0x56, 0x0A, 5, 8).say(11, "end").end();
        // 1: the repeating timer's handler counts its ticks, and stops its timer at the third
        c.method(1, p.sig(48, 1, 1, 48), 1).b(64, 2, 1, ticks).b(19, 2).b(65, 1, ticks, 2)
            .printInt(4, 2).setInt(3, 3).b(34, 3, 2, 3).jif("go", 3).b(0x53, 1, 3).label("go").b(10);
        // 2: the one-shot is no longer running; it resumes the paused timer (100 ms left)
        c.method(2, p.sig(48, 1, 48), 1).say(3, "once").b(0x53, 1, 9, 2).printInt(3, 2)
            .b(64, 3, 1, held).b(0x53, 3, 8).b(10);
        c.method(3, p.sig(48), 1).end();
        c.method(4, p.sig(48, 48), 1).say(2, "extended").b(10);
        c.method(5, p.sig(48, 48), 1).say(2, "resumed").b(10);
        c.method(6, p.sig(48, 48), 1).say(2, "disposed").b(10);
        // "0" is the one-shot reporting, inside its own handler, that it no longer runs.
        GameRun.of(p).file("res", GameRun.RES).run()
            .expect("5", "1", "1", "extended", "2", "once", "0", "resumed", "3", "end");
    }

    @Test
    public void delegateRunsHandlersInOrderAndWaitsForItsId() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Cls o = p.cls(0);
        o.virtual(0, p.sig()).b(10);                                   // constructor
        o.virtual(1, p.sig(1, 48), 1).say(2, "h1").printInt(2, 1).b(10); // handler on an object
        Prog.Code m = p.main(c, p.sig(1, 2, 48, 48, 48, 1, 16, 48, 48));
        m.b(61, 7, 2, 0).setInt(6, 7).b(0x50, 3, 0x0B, 0x07, 1, 1, 10); // int-arg block, mode 10
        m.b(0x53, 3, 6, 7, 1).b(0x53, 3, 9, 1, 1).b(0x53, 3, 9, 1, 2);  // h1, h2 (class 1/1), h3 (1/2)
        m.b(0x53, 3, 5, 1, 2);                                          // drop h3
        m.b(0x50, 8, 0x0B, 0x07, 1, 1, 10).b(0x53, 8, 9, 1, 3);         // a block posted under id 0
        // The block posted under id 0 is removed before it runs, so "removed" never prints.
        m.setInt(1, 0).b(0x53, 8, 0x0B, 6).b(0x56, 0x0A, 3, 1);          // then removed
        m.b(0x53, 3, 0x0B, 6);                                           // posted under id 0
        m.b(0x53, 3, 8);                                                 // resume: both run now
        // With id 2 active, the block posted under id 0 waits. Handler 4 switches back to id 0
        // after 500 ms, so the second h1, 7, h2 follow "wait" and "id 0".
        m.setInt(1, 2).b(0x56, 0x0A, 4, 1);                              // id 2 active: it waits
        timer(m, 500, 0, 4, 5, 4).b(0x53, 4, 0x0D);
        m.say(9, "wait").b(0x56, 0x0A, 5, 1).say(9, "end").end();
        c.method(1, p.sig(1, 48), 1).say(2, "h2").end();
        c.method(2, p.sig(1, 48), 1).say(2, "h3").b(10);
        c.method(3, p.sig(1, 48), 1).say(2, "removed").b(10);
        c.method(4, p.sig(48, 1), 1).say(1, "id 0").setInt(2, 0).b(0x56, 0x0A, 4, 2).b(10);
        // Handlers run in the order added, the object's h1 first; h3 was dropped and never prints.
        GameRun.of(p).file("res", GameRun.RES).run().expect("h1", "7", "h2", "wait", "id 0", "h1", "7", "h2", "end");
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
        // As the expected lines show, pause prints 1, resume 2 and exit 3.
        GameRun.of(events(true)).file("res", GameRun.RES).run("wait:ready", "pause", "sleep:1500", "resume")
            .expect("ready", "1", "2", "timer", "2", "3");
    }

    @Test
    public void exitReachesTheProgram() throws Exception {
        // Without a loop, the exit event still reaches the handler after "bye".
        GameRun.of(events(false)).run().expect("bye", "3");
        GameRun.of(events(true)).file("res", GameRun.RES).run("wait:ready", "destroy").expect("ready", "3");
    }
}
