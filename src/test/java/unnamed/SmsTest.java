package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 14: SMS through SmsSender, the stand-in network and ResultListener (issue 9). */
public class SmsTest {

    /** Handler 1 of class c: prints the result code; on 3 sends to no number, on 2 disposes the sender and stops. */
    static void resultHandler(Prog p, Prog.Cls c) {
        // Any result other than 2 or 3 returns and leaves the loop running; the empty number sent
        // on 3 is what later brings the 2.
        c.method(1, p.sig(1, 48, 1, 1, 48, 48, 48), 1).printInt(2, 1)
            .setInt(3, 3).b(34, 4, 1, 3).jif("n1", 4)
            .b(86, 24, 1, 5).str(6, "x").str(7, "").b(83, 5, 2, 6, 7).b(10)
            .label("n1").setInt(3, 2).b(34, 4, 1, 3).jif("n2", 4).b(86, 24, 1, 5).b(83, 5, 1).b(86, 10, 1)
            .label("n2").b(10);
    }

    /** A second send made at once, before the first one's worker runs, is busy (4) and sends nothing. */
    @Test
    public void sendReachesOutboxAndResultReachesHandler() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        p.main(c, p.sig(48, 48, 48, 48, 1))
            .b(86, 24, 1, 1).b(83, 1, 3, 2).b(83, 2, 9, 1, 1)
            .str(3, "hello").str(4, "5551234").b(83, 1, 2, 3, 4)
            .str(3, "again").str(4, "5550002").b(83, 1, 2, 3, 4)
            .b(86, 10, 5, 5).end();
        // Result 4 returns and keeps the loop running; any other result ends the program, so the
        // run lasts until the first send's own result.
        c.method(1, p.sig(1, 48, 1, 1), 1).printInt(2, 1)
            .setInt(3, 4).b(34, 4, 1, 3).jit("busy", 4).end().label("busy").b(10);
        // The 500 ms delay keeps the first send pending, so the second send made right after it
        // finds the sender busy and prints 4 first.
        GameRun run = GameRun.of(p).file("res", GameRun.RES).prop("sms.delay", "500").run();
        run.expect("4", "SMS 5551234\thello", "1");
        assertEquals("5551234\thello\n", new String(Files.readAllBytes(new File(run.dir, "outbox.txt").toPath()), "UTF-8"));
    }

    /** Issue 15: the sender, kept in no register past a collection, is still there for a later getInstance. */
    @Test
    public void senderOutlivesCollection() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        // register 1 holds the sender, then the timer that takes it again 2.5 s later
        p.main(c, p.sig(48, 1, 2, 48, 1))
            .b(86, 24, 1, 1).setInt(2, 2500).setByte(3, 0).timer(1, 2, 3, 4, 2)
            .b(83, 1, 13).b(86, 10, 5, 5).end();
        c.method(1, p.sig(1, 48), 1).printInt(2, 1).end();
        c.method(2, p.sig(48, 48, 48, 48, 48), 1)
            .b(86, 24, 1, 2).b(83, 2, 3, 3).b(83, 3, 9, 1, 1)
            .str(4, "again").str(5, "5551234").b(83, 2, 2, 4, 5).b(10);
        // Only the timer's send runs, 2.5 s after register 1 was given to the timer, and it still
        // reaches the outbox.
        GameRun run = GameRun.of(p).file("res", GameRun.RES).run();
        run.expect("SMS 5551234\tagain", "1");
        assertEquals("5551234\tagain\n", new String(Files.readAllBytes(new File(run.dir, "outbox.txt").toPath()), "UTF-8"));
    }

    @Test
    public void segmentsBusyTimeoutAndFailed() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code m = p.main(c, p.sig(48, 48, 48, 48, 1, 48, 1, 48, 48, 2))
            .b(86, 24, 1, 1).b(83, 1, 3, 2).b(83, 2, 9, 1, 1);
        String[] texts = {"hello", "a".repeat(161), "{".repeat(81), "\u0436".repeat(70), "\u0436".repeat(71)};
        // Expected segment counts: "hello" fits one; 161 GSM characters exceed 160; '{' takes two
        // septets, so 81 need 162; Cyrillic forces UCS-2, where 70 fit one and 71 need two.
        for (String t : texts) m.str(3, t).b(86, 24, 2, 3, 7).printInt(6, 7);
        // The first send takes 21 s (sms.delay), so the 20 s watchdog closes it: 3. A timer 300 ms
        // after it sends again: 4.
        m.str(3, "first").str(4, "5550001").b(83, 1, 2, 3, 4)
            .setInt(7, 300).setByte(10, 0).timer(8, 7, 10, 9, 2)
            .b(83, 8, 13).b(86, 10, 5, 5).end();
        resultHandler(p, c);
        c.method(2, p.sig(48, 48, 48, 48), 1)
            .b(86, 24, 1, 2).str(3, "second").str(4, "5550002").b(83, 2, 2, 3, 4).b(10);
        GameRun run = GameRun.of(p).file("res", GameRun.RES).prop("sms.delay", "21000").run();
        // Expected: the five segment counts, then the timer's send busy (4), the first send timed
        // out (3), and the handler's send to an empty number failed (2).
        run.expect("1", "2", "2", "1", "2", "4", "3", "2");
        // No send completes, so the outbox file is never created.
        assertFalse(new File(run.dir, "outbox.txt").exists());
    }
}
