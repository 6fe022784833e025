package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper, the main of each child JVM that GameRun starts: runs AEEMidlet in MicroEmulator's
 * headless runner with the engine and a game folder on the MIDlet class path, then acts as a
 * person would between the program's lines: args are the classes folder, the game folder, then
 * steps "wait:TEXT", "sleep:MS", "press:CODE", "release:CODE", "key:CODE", "pause", "resume",
 * "shot:FILE" (the canvas as PNG), "destroy" and "call:CLASS#METHOD" (a static method of the tests,
 * run here). The JVM ends with the MIDlet (--quit). The system property appclassloader picks
 * MicroEmulator's class loader for the MIDlet (system: the JVM's own, whose class path holds the
 * game folder too).
 */
public final class GameDriver {
    /**
     * Every finished output line, in order. The list's monitor guards it, and wait: steps block on
     * that monitor.
     */
    static final List<String> lines = new ArrayList<String>();

    public static void main(String[] args) throws Exception {
        final PrintStream out = System.out;
        // Copies every byte through to the real stdout and also splits the text into lines. A '\r'
        // is dropped, so CRLF endings match too. Each byte becomes one char, so only single-byte
        // text matches wait: exactly.
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            public void write(int b) {
                out.write(b);
                if (b == '\n') {
                    synchronized (lines) {
                        lines.add(line.toString());
                        lines.notifyAll();
                    }
                    line.setLength(0);
                } else if (b != '\r') {
                    line.append((char) b);
                }
            }
        }, true));
        // Record stores are files under user.home (GameRun sets it to the game folder), so a
        // second run finds them; app.jad in the game folder gives the MIDlet's app properties.
        List<String> me = new ArrayList<String>(java.util.Arrays.asList("--resizableDevice", "240", "320",
            "--quit", "--rms", "file", "com.ama.dotama.bootstrap.AEEMidlet"));
        // When set, the MIDlet's classes come from the named loader. Otherwise the classes folder
        // and the game folder form its class path.
        String loader = System.getProperty("appclassloader");
        me.addAll(0, loader != null ? java.util.Arrays.asList("--appclassloader", loader)
            : java.util.Arrays.asList("--appclasspath", args[0] + File.pathSeparator + args[1]));
        File jad = new File(args[1], "app.jad");
        if (jad.exists()) me.addAll(java.util.Arrays.asList("--propertiesjad", jad.getPath()));
        // The steps run only once Headless.main returns, while the MIDlet keeps running.
        Headless.main(me.toArray(new String[0]));
        for (int i = 2; i < args.length; i++) {
            step(args[i]);
        }
        // After the last step the MIDlet has 30 s to end the JVM itself through --quit. Exit code
        // 3 marks a run that never ended.
        Thread.sleep(30000);
        out.println("DRIVER: the MIDlet did not end");
        System.exit(3);
    }

    static void step(String step) throws Exception {
        // The text after the first ':'; it is empty for pause, resume and destroy.
        String arg = step.indexOf(':') < 0 ? "" : step.substring(step.indexOf(':') + 1);
        if (step.startsWith("wait:")) {
            // One 20 s limit covers the whole wait, not each new line. Every notifyAll rechecks
            // all lines, and exit code 4 reports the missing text.
            long until = System.currentTimeMillis() + 20000;
            synchronized (lines) {
                // seen matches any line printed so far, so text already printed before this step
                // satisfies the wait at once.
                while (!seen(arg)) {
                    long left = until - System.currentTimeMillis();
                    if (left <= 0) {
                        System.out.println("DRIVER: no line " + arg);
                        System.exit(4);
                    }
                    lines.wait(left);
                }
            }
        } else if (step.startsWith("sleep:")) {
            Thread.sleep(Long.parseLong(arg));
        } else if (step.startsWith("press:")) {
            display().keyPressed(Integer.parseInt(arg));
        } else if (step.startsWith("release:")) {
            display().keyReleased(Integer.parseInt(arg));
        } else if (step.startsWith("key:")) {
            // A press followed at once by a release, with no delay between them.
            display().keyPressed(Integer.parseInt(arg));
            display().keyReleased(Integer.parseInt(arg));
        } else if (step.equals("pause")) {
            midlet().pauseApp();
        } else if (step.equals("resume")) {
            // AEEMidlet's instance is already set by now, so startApp takes its resume path.
            midlet().startApp();
        } else if (step.equals("destroy")) {
            midlet().destroyApp(true);
        } else if (step.startsWith("call:")) {
            // CLASS#METHOD must name a public static method with no arguments; it runs in this
            // JVM, beside the MIDlet.
            Class.forName(arg.split("#")[0]).getMethod(arg.split("#")[1]).invoke(null);
        } else if (step.startsWith("shot:")) {
            // Reads GameCanvas's private offscreen buffer by reflection, so the current
            // displayable must be a GameCanvas.
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            Image image = (Image) f.get(display().getCurrent());
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            // TYPE_INT_RGB drops the alpha of the pixels read above.
            BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            png.setRGB(0, 0, w, h, rgb, 0, w);
            ImageIO.write(png, "png", new File(arg));
        } else {
            throw new IllegalArgumentException(step);
        }
    }

    /**
     * Callers hold the lines monitor.
     */
    static boolean seen(String text) {
        for (String l : lines) {
            if (l.contains(text)) return true;
        }
        return false;
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
    }

    static DisplayAccess display() {
        return midlet().getDisplayAccess();
    }
}
