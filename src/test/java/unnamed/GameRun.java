package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Test helper: a game folder (x.bin and the other resources) run from AEEMidlet in a child JVM
 * (GameDriver), with what it printed, its exit code and its canvas.
 */
final class GameRun {
    /** The smallest /res (formats.md §6.7), a header with 16 handles: the event loop needs one. */
    static final byte[] RES = {1, 7, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0};

    final File dir;
    final List<String> props = new ArrayList<String>();
    String output = "";
    int exit = -1;

    GameRun() throws IOException {
        // createTempFile reserves a unique name. That file is deleted and made again as a folder.
        dir = File.createTempFile("game", "");
        dir.delete();
        dir.mkdirs();
    }

    /** A game folder holding the program and a /cfg with no entries. */
    static GameRun of(Prog prog) throws IOException {
        return new GameRun().file("x.bin", prog.build()).file("cfg", new byte[]{0});
    }

    GameRun file(String name, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(bytes);
        out.close();
        return this;
    }

    /** A system property for the child JVM (e.g. sms.delay for the SMS stand-in). */
    GameRun prop(String name, String value) {
        props.add("-D" + name + "=" + value);
        return this;
    }

    /** Runs the game with the driver's steps and waits for the JVM to end. */
    GameRun run(String... steps) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Dsms.outbox=" + new File(dir, "outbox.txt"));
        // The game folder is user.home, so record stores written in one run are found by the next
        // run of the same GameRun.
        cmd.add("-Duser.home=" + dir);
        cmd.addAll(props);
        cmd.add("-cp");
        // The engine's classes go on the MIDlet class path; the host's class path needs them too,
        // for the stand-ins of javax.wireless.messaging and the SMS network that it loads itself.
        String classes = null;
        // Takes the last class-path entry that ends in "classes" but not "test-classes". If none
        // matches, classes stays null and ProcessBuilder.start throws.
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (p.endsWith("classes") && !p.endsWith("test-classes")) classes = p;
        }
        // The game folder is on the host class path as well, which GameDriver's
        // appclassloader=system option relies on.
        cmd.add(System.getProperty("java.class.path") + File.pathSeparator + dir);
        cmd.add(GameDriver.class.getName());
        cmd.add(classes);
        cmd.add(dir.getPath());
        for (String s : steps) cmd.add(s);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads to the end of the stream before waitFor, so the child never blocks on a full
        // output pipe.
        for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        exit = p.exitValue();
        StringBuilder kept = new StringBuilder();
        for (String line : text.toString("UTF-8").split("\n")) {
            // Lines with these prefixes are logging from MicroEmulator and java.util.prefs, not
            // program output.
            if (!line.matches("(Loading MIDlet class|\t  |headless arguments|notifyDestroyed|destroyMIDletContext|wait thread|all \\d+ thread|Resource not found|INFO: Created user preferences|.* java.util.prefs.FileSystemPreferences).*")) {
                kept.append(line).append('\n');
            }
        }
        output = kept.toString();
        return this;
    }

    /** The lines printed by the program, in order, with MicroEmulator's own logging left out. */
    List<String> lines() {
        List<String> l = new ArrayList<String>();
        for (String line : output.split("\n")) {
            // Blank lines are dropped, so a printed empty string never shows up here.
            if (!line.isEmpty()) l.add(line);
        }
        return l;
    }

    /** Asserts that the run ended cleanly (the MIDlet ended the JVM) and printed exactly these lines. */
    void expect(String... expected) {
        // Exit 0 means the MIDlet ended the JVM; GameDriver uses 3 for a run that never ended and
        // 4 for a missing wait: line.
        assertEquals(output, 0, exit);
        assertEquals(output, java.util.Arrays.asList(expected), lines());
    }

    BufferedImage shot(String name) throws IOException {
        return ImageIO.read(new File(dir, name));
    }
}
