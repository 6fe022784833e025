package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 12, sound: SoundManager (23/x) from a program, on MicroEmulator's MIDI player. The machine
 * has no sound device, so the child JVM gets a silent audio line (Speaker, a Java Sound mixer
 * registered in META-INF/services): the player then parses and plays the sequence for real, and
 * dump() prints what the engine's current player holds.
 */
public class SoundTest {
    /** 96 ticks a beat, tempo 1000000 us, controller 7 = 100, a note of 288 ticks (3 s). */
    static final byte[] A = midi(0, -1, 0x51, 3, 0x0F, 0x42, 0x40, 0, 0xB0, 7, 100, 0, 0x90, 0x3C, 100,
        0x82, 0x20, 0x80, 0x3C, 0x40, 0, -1, 0x2F, 0);
    /** Default tempo, controller 7 = 80 on channel 0, a note on channel 1 of 1920 ticks (10 s). */
    static final byte[] B = midi(0, 0xB0, 7, 80, 0, 0x91, 0x40, 100, 0x8F, 0, 0x81, 0x40, 0x40, 0, -1, 0x2F, 0);

    /**
     * The header is format 0, one track, 96 ticks a beat, then the MTrk head: 14 + 8 = 22 bytes.
     * The track length goes in a single byte, so a track must stay under 256 bytes.
     */
    static byte[] midi(int... track) {
        byte[] b = new byte[22 + track.length];
        System.arraycopy(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0,
            (byte) track.length}, 0, b, 0, 22);
        // Values come in as ints so 0x80 to 0xFF need no casts; the byte cast keeps the low 8
        // bits, so -1 becomes 0xFF.
        for (int i = 0; i < track.length; i++) b[22 + i] = (byte) track[i];
        return b;
    }

    /** The player line dump() prints for a sequence: its state, then tick:bytes of each event. */
    static String player(int[] ticks, String... events) {
        // 400 is Player.STARTED, so these lines assume the sequence is still playing when dumped.
        StringBuilder s = new StringBuilder("player 400");
        for (int i = 0; i < events.length; i++) s.append(' ').append(ticks[i]).append(':').append(events[i]);
        return s.toString();
    }

    /**
     * A with controller 7 at 50 (0x32) in place of the file's 100.
     */
    static final String A50 = player(new int[]{0, 0, 0, 288, 288}, "FF51030F4240", "B00732", "903C64", "803C40", "FF2F00");

    /** A program plays a MIDI resource by id; the sound tick starts a player with it, volume applied. */
    @Test
    public void playsMidiResource() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        int n = c.staticField(1);
        timerMain(p, c, 300);
        Prog.Code m = c.method(1, p.sig(48, 1, 1, 1, 48, 1, 1, 1), 1);
        count(m, n, 2, 3, 4, 1, "a");
        m.setInt(6, 16).b(86, 6, 1, 6).setInt(7, 100).setInt(8, 1).b(86, 23, 7, 6, 7, 8).label("a");
        when(m, 2, 3, 4, 4, "b").say(5, "PLAYING").label("b");
        when(m, 2, 3, 4, 6, "c").b(86, 10, 1).label("c").b(10);
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        res.write(new byte[]{1, 7, 0, 0, 0, 0, 32, 0, 0, 0, 0, 0, 2, (byte) (19 + A.length), 0, 0, 0, 5, 1, 16, 0, 2, 0,
            (byte) (A.length + 1), 0, 1});
        res.write(A);
        res.write(new byte[]{8, 0, 1, 2, 3, 4, 5, 6, 7, 8});
        // dump runs after PLAYING, on the handler's fourth 300 ms tick at about 1.2 s, well inside
        // A's 3 s note.
        GameRun run = GameRun.of(p).file("res", res.toByteArray()).run("wait:PLAYING", "call:unnamed.SoundTest#dump");
        run.expect("PLAY REQUEST", "PLAYING", A50);
    }

    /**
     * play (23/3) of TypedBytes made from arrays: the queries and the MIDI rewrites on known bytes,
     * then a volume change that restarts the sound playing (one started by 102 while nothing
     * played) at the new volume, and a 102 sound that waits for the one playing to end.
     */
    @Test
    public void queuesAndChangesVolume() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        int n = c.staticField(1);
        int sa = c.staticField(48);
        int sb = c.staticField(48);
        int bytes = p.spec(4, 0, 1);
        int ints = p.spec(1, 0, 1);
        int handles = p.spec(48, 7, 1);
        Prog.Code m = p.main(c, p.sig(1, 2, 48, 48, 64, 48, 4, 1, 48, 64, 64, 48, 1, 64, 1, 1, 1, 1, 48, 48, 48));
        // statics sa, sb = TypedBytes(A, MIDI), TypedBytes(B, MIDI); print getTempo, getDuration, getLength
        m.b(103, 0).u16(array(p, bytes, A.length, A)).b(5).setByte(7, 1).b(80, 6, 7, 2, 5, 7).b(65, 1, sa, 6);
        m.b(103, 0).u16(array(p, bytes, B.length, B)).b(5).b(80, 6, 7, 2, 5, 7).b(65, 1, sb, 6);
        // 10416 is 1000000 / 96 truncated, the microseconds of one tick; B's default tempo gives
        // 500000 / 96 = 5208.
        m.b(64, 6, 1, sa).b(86, 23, 9, 6, 8).printInt(9, 8).b(86, 23, 2, 6, 8).printInt(9, 8);
        m.setInt(13, 0).b(86, 23, 11, 6, 13, 8).printInt(9, 8);
        m.b(64, 6, 1, sb).b(86, 23, 9, 6, 8).printInt(9, 8).b(86, 23, 2, 6, 8).printInt(9, 8);
        // With 1 the length is in microseconds built from the truncated tick: 1920 × 5208 =
        // 9999360, not 10000000. With 0, for A, it is 288 ticks.
        m.setInt(13, 1).b(86, 23, 11, 6, 13, 8).printInt(9, 8);
        // applyVolume(A, 50) and mergeSequences({A, B}, {0, 0, 1, 0}), their bytes printed
        m.b(64, 6, 1, sa).setInt(13, 50).b(86, 23, 6, 6, 13, 12).b(83, 12, 3, 14);
        printBytes(m, 14, "v");
        m.setInt(8, 2).b(51, 10, handles, 8).setInt(8, 0).b(64, 6, 1, sa).b(54, 10, 8, 6);
        m.setInt(8, 1).b(64, 6, 1, sb).b(54, 10, 8, 6);
        // Four big-endian ints, {0, 0, 1, 0}.
        byte[] params = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
        m.b(103, 0).u16(array(p, ints, 4, params)).b(11).b(86, 23, 10, 10, 11, 12).b(83, 12, 3, 14);
        printBytes(m, 14, "m");
        // play(A, id 1, 102, repeat 1) while nothing plays, then a 250 ms timer: at 1 s setVolume(75),
        // at 2 s ONE and play(B, id 2, 102), at 3 s TWO, at 5.5 s THREE
        m.b(64, 6, 1, sa).setInt(8, 1).setInt(13, 102).setInt(15, 1).b(86, 23, 3, 6, 8, 13, 15);
        timer(m, 250);

        m = c.method(1, p.sig(48, 1, 1, 1, 48, 48, 1, 1, 1, 1), 1);
        // At 250 ms a tick, counts 4, 8, 12, 22 and 23 fall at 1 s, 2 s, 3 s, 5.5 s and 5.75 s.
        count(m, n, 2, 3, 4, 4, "a");
        m.setInt(10, 75).b(86, 23, 12, 10).label("a");
        // B, queued at 2 s, waits: A was restarted at 1 s and runs 3 s, to about 4 s, so TWO at 3
        // s still dumps A.
        when(m, 2, 3, 4, 8, "b").say(5, "ONE").b(64, 6, 1, sb).setInt(7, 2).setInt(8, 102).setInt(9, 1);
        m.b(86, 23, 3, 6, 7, 8, 9).label("b");
        when(m, 2, 3, 4, 12, "c").say(5, "TWO").label("c");
        when(m, 2, 3, 4, 22, "d").say(5, "THREE").label("d");
        when(m, 2, 3, 4, 23, "e").b(86, 10, 1).label("e").b(10);

        String dump = "call:unnamed.SoundTest#dump";
        GameRun run = GameRun.of(p).file("res", GameRun.RES)
            .run("wait:ONE", dump, "wait:TWO", dump, "wait:THREE", dump);
        byte[] a50 = A.clone();
        // Byte 32 is 22 header bytes plus 10 into the track: the value of controller 7.
        a50[32] = 50;
        // The merge runs at tempo 500000, so A's note off moves from 288 to 576 ticks (0x84 0x40)
        // to keep its 3 s. B's events sit one channel up, and its note off lands at 576 + 1344 =
        // 1920.
        byte[] merged = midi(0, -1, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xB0, 7, 100, 0, 0x90, 0x3C, 100, 0, 0xB1, 7, 80,
            0, 0x92, 0x40, 100, 0x84, 0x40, 0x80, 0x3C, 0x40, 0x8A, 0x40, 0x82, 0x40, 0x40, 0, -1, 0x2F, 0);
        // Volume 75 gives controller 7 = 75 (0x4B) for A's 100. For B's 80, the last dump shows 60
        // (0x3C), which is 80 × 75 / 100.
        String a75 = A50.replace("B00732", "B0074B");
        run.expect("1000000", "10416", "288", "500000", "5208", "9999360", text(a50), text(merged),
            "PLAY REQUEST", "Volume set to : 75", "PLAY REQUEST", "ONE", a75, "TWO", a75, "PLAY REQUEST", "THREE",
            player(new int[]{0, 0, 1920, 1920}, "B0073C", "914064", "814040", "FF2F00"));
    }

    /**
     * The MIDI rules on known bytes: a meta event's delta counts in getLength (a marker 96 ticks
     * in, a note off 60 ticks after it), and in mergeSequences a running-status event that follows
     * another input's event gets its status byte back and keeps its data bytes.
     */
    @Test
    public void midiLengthAndMergeRules() throws Exception {
        // The marker's delta 0x60 = 96 plus the note off's 0x3C = 60 give the expected length 156.
        byte[] marked = midi(0, 0x90, 0x3C, 100, 0x60, -1, 6, 1, 'x', 0x3C, 0x80, 0x3C, 0x40, 0, -1, 0x2F, 0);
        byte[] x = midi(0, 0x90, 0x3C, 100, 0x81, 0, 0x3E, 100, 0, -1, 0x2F, 0);
        byte[] y = midi(8, 0x91, 0x40, 100, 0x20, 0xC1, 5, 0, -1, 0x2F, 0);
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        int bytes = p.spec(4, 0, 1);
        int ints = p.spec(1, 0, 1);
        int handles = p.spec(48, 7, 1);
        Prog.Code m = p.main(c, p.sig(1, 2, 48, 48, 64, 48, 4, 1, 48, 64, 64, 48, 1, 64, 1, 1, 1, 1, 48, 48, 48));
        m.b(103, 0).u16(array(p, bytes, marked.length, marked)).b(5).setByte(7, 1).b(80, 6, 7, 2, 5, 7)
            .setInt(13, 0).b(86, 23, 11, 6, 13, 8).printInt(9, 8);
        // mergeSequences({x, y}, {0, 0, 1, 0})
        m.setInt(8, 2).b(51, 10, handles, 8);
        m.b(103, 0).u16(array(p, bytes, x.length, x)).b(5).b(80, 6, 7, 2, 5, 7).setInt(8, 0).b(54, 10, 8, 6);
        m.b(103, 0).u16(array(p, bytes, y.length, y)).b(5).b(80, 6, 7, 2, 5, 7).setInt(8, 1).b(54, 10, 8, 6);
        byte[] params = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
        m.b(103, 0).u16(array(p, ints, 4, params)).b(11).b(86, 23, 10, 10, 11, 12).b(83, 12, 3, 14);
        printBytes(m, 14, "m");
        m.end();
        // y's events keep their channel and interleave by time at 0, 8 and 8 + 32 = 40. x's
        // running-status note follows at 40 + 88 = 128, matching its delta 0x81 0x00 = 128, with
        // status 0x90 written back.
        byte[] merged = midi(0, -1, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0x90, 0x3C, 100, 8, 0x91, 0x40, 100, 0x20, 0xC1, 5,
            0x58, 0x90, 0x3E, 100, 0, -1, 0x2F, 0);
        GameRun.of(p).run().expect("156", text(merged));
    }

    /** main: a repeating Timer (r3) of the given period calling method 1, then runLoop and end. */
    static void timerMain(Prog p, Prog.Cls c, int ms) {
        timer(p.main(c, p.sig(1, 2, 48, 48)), ms);
    }

    static void timer(Prog.Code m, int ms) {
        m.setInt(1, ms).setByte(2, 1).timer(3, 1, 2, 4, 1).b(83, 3, 13);
        m.b(86, 10, 5, 6).end();
    }

    /** Static n += 1 into r, then the code up to label skip runs only when it is k. */
    static void count(Prog.Code m, int n, int r, int tmp, int cond, int k, String skip) {
        m.b(64, r, 1, n).b(19, r).b(65, 1, n, r);
        when(m, r, tmp, cond, k, skip);
    }

    static Prog.Code when(Prog.Code m, int r, int tmp, int cond, int k, String skip) {
        return m.setInt(tmp, k).b(34, cond, r, tmp).jif(skip, cond);
    }

    /** An array constant (formats.md §1.7) in the program's data block; returns its offset. */
    static int array(Prog p, int spec, int count, byte[] elements) {
        int off = p.data.size();
        p.data.write(64);
        p.data.write(spec);
        // The count is written as 16-bit big-endian; write(int) keeps only the low byte, so counts
        // above 65535 lose their high bits. Elements go in raw: 4 ints take 16 bytes.
        p.data.write(count >> 8);
        p.data.write(count);
        p.data.write(elements, 0, elements.length);
        return off;
    }

    /** Prints the byte[] in r as one line of signed decimals, through registers 15-21. */
    static void printBytes(Prog.Code m, int r, String l) {
        // Labels l and l + "end" must be distinct per call within one method. Each byte is
        // followed by a space, as in text(), so the two lines compare equal.
        m.str(20, "").str(21, " ").setInt(15, 0).b(56, 16, r).label(l).b(32, 17, 15, 16).jif(l + "end", 17);
        m.b(52, 18, r, 15).b(80, 19, 8, 10, 18).b(83, 20, 16, 19).b(83, 20, 16, 21).b(19, 15).jmp(l);
        m.label(l + "end").println(20);
    }

    static String text(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(x).append(' ');
        return s.toString();
    }

    /** Run in the child JVM (GameDriver "call:"): prints the engine's current player and its sequence. */
    public static void dump() throws Exception {
        // The engine's classes come from the MIDlet's class loader; the same name loaded through
        // the test's loader would be a separate class with its own statics.
        Class<?> sm = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.SoundManager");
        // player is static, hence the null receiver.
        Object player = get(sm, null, "player");
        if (player == null) {
            System.out.println("player none");
            return;
        }
        StringBuilder s = new StringBuilder("player " + ((Player) player).getState());
        Track t = ((Sequence) get(player.getClass(), player, "sequence")).getTracks()[0];
        for (int i = 0; i < t.size(); i++) {
            MidiEvent e = t.get(i);
            s.append(' ').append(e.getTick()).append(':');
            byte[] msg = e.getMessage().getMessage();
            for (int j = 0; j < e.getMessage().getLength(); j++) s.append(String.format("%02X", msg[j]));
        }
        System.out.println(s);
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A silent audio line for the child JVM, which has no sound device; it takes samples in real time. */
    public static final class Speaker extends MixerProvider implements InvocationHandler {
        /**
         * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
         */
        static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "a silent line", "1") { };
        AudioFormat format;

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[]{INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            // One proxy serves as both the mixer and its line, which is why getLine returns self.
            // Each mixer gets its own Speaker, and so its own format.
            return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(),
                new Class<?>[]{Mixer.class, SourceDataLine.class}, new Speaker());
        }

        public Object invoke(Object self, Method m, Object[] a) throws Exception {
            switch (m.getName()) {
                // open() with no arguments keeps the format set by an earlier open.
                case "open": if (a != null && a.length > 0) format = (AudioFormat) a[0]; return null;
                // a[2] is the length argument of write(byte[], int, int). Sleeping 1 ms per 177
                // bytes paces writes like a device draining its buffer, and the whole length
                // counts as written.
                case "write": Thread.sleep((Integer) a[2] / 177); return a[2];
                case "getFormat": return format;
                case "getMixerInfo": return INFO;
                case "getLine": return self;
                case "getLineInfo": return new Line.Info(Mixer.class);
                case "getSourceLineInfo":
                    // A proxy gets null arguments for a no-argument call, so only
                    // getSourceLineInfo() lists the line; the overload taking a Line.Info gets
                    // none.
                    return a == null ? new Line.Info[]{new DataLine.Info(SourceDataLine.class, null)} : new Line.Info[0];
                case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == SourceDataLine.class;
                case "getBufferSize": case "available": return 4096;
                case "isOpen": case "isActive": case "isRunning": return true;
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == a[0];
                case "toString": return "silent line";
            }
            // Returning null for a primitive return type makes the proxied call throw
            // NullPointerException, so each primitive a caller can reach needs a value here.
            Class<?> r = m.getReturnType();
            if (r.isArray()) return Array.newInstance(r.getComponentType(), 0);
            if (r == boolean.class) return false;
            if (r == int.class) return -1;
            return r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
        }
    }
}
