/*
 * Tests that build a game program with Prog and a resource Pack, run it through GameRun, and
 * compare the printed lines and screenshot pixels with expected values. loop() makes main start
 * timers and wait, so each test's work runs in the Timer callback it returns as method 1. get()
 * loads a resource box and its object into fixed registers. sprite() adds a sprite whose paint
 * handler does the drawing. Screenshot tests wait for the "painted" line, then sleep and capture,
 * so pixel checks see a finished frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

/** Jobs 5-8: resources from /res and /data0, images, animations, text and fonts. */
public class ResourceTest {
    /**
     * Palette indices 0, 1 and 2 give red, green and blue, so the pixel bytes of image() read as a
     * top row red, red, green, green and a bottom row all blue.
     */
    static final int[] PAL = {0xFF0000, 0x00FF00, 0x0000FF};

    /**
     * main enters the event loop; a 100 ms timer runs method 1 of the returned class (its register
     * 1 the Timer). With stopMs > 0 a second timer then stops the loop (method 2).
     */
    static Prog.Code loop(Prog p, Prog.Cls c, int stopMs, int... workTags) {
        // Registers of main: r1 int delay, r2 boolean repeat flag, r3 Timer, r4 timer node, r5
        // unused, r6 the int that the native 10/5 call receives.
        Prog.Code m = p.main(c, p.sig(1, 2, 48, 48, 48, 1));
        // The first timer has a 100 ms delay and repeat flag 0, and its node calls static method 1
        // of class 1; the 0x53 operation 13 on r3 comes after timer() has built it.
        m.setInt(1, 100).setByte(2, 0).timer(3, 1, 2, 4, 1).b(0x53, 3, 13);
        if (stopMs > 0) {
            // r1 to r4 are reused, so the first Timer stays reachable only through what was done
            // with it; method 2 takes the stopping Timer in r1 and ends the program.
            m.setInt(1, stopMs).timer(3, 1, 2, 4, 2).b(0x53, 3, 13);
            c.method(2, p.sig(48), 1).end();
        }
        // Per the javadoc, the event loop is entered here; end() runs only after it returns. With
        // stopMs 0 the work method must end the program itself.
        m.b(0x56, 10, 5, 6).end();
        // The work method receives its single argument, the Timer, in r1, and its register tags
        // come from workTags.
        return c.method(1, p.sig(workTags), 1);
    }

    /** r2 = handle h, then getObject(h) into box r3 and its object of pool kind into r4. */
    static Prog.Code get(Prog.Code m, int h, int kind) {
        // Writes r2, r3 and r4, so a caller's signature needs tag 1 at r2 and tag 48 at r3 and r4,
        // as every workTags list here has.
        return m.setInt(2, h).b(0x56, 6, 3, 2, 3).b(0x4F, 4, 3, 0x30, kind);
    }

    /**
     * A 4x2 image with palette PAL, used as the image behind handle 16 in several packs.
     */
    static byte[] image() {
        return Pack.png(4, 2, new byte[]{0, 0, 1, 1, 2, 2, 2, 2}, null, null, null, PAL);
    }

    @Test
    public void textAndImageLoadedLookedUpReleasedAndLoadedAgain() throws Exception {
        // handles: blobs, then images (group 2, the first the heap GC keeps), then the rest
        Pack pack = new Pack().external(9, 16, image()).inline(2, 8, 18, new int[]{16}, new byte[]{0})
                .inline(1, 0x10, 20, new int[]{23, 23}, Pack.text("Hello"),
                        new byte[]{1, 10, 0, 'W', 0, 'o', 0, 'r', 0, 'l', 0, 'd', 0})
                .inline(10, 0, 23, null, new byte[]{7});
        // Handles: 16 the image bytes, 18 the image, 20 and 21 the two texts of group slot 1, and
        // 23 their counted dependency.
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        // stopMs 0 means no stop timer, so the end() at the bottom is what stops this program.
        Prog.Code m = loop(p, c, 0, 48, 1, 48, 48, 1, 48);
        get(m.setInt(2, 20).b(0x56, 6, 1, 2), 20, 8).println(4);
        get(m.setInt(2, 18).b(0x56, 6, 1, 2), 18, 3).b(0x53, 4, 2, 5).printInt(6, 5)
                .b(0x53, 4, 4, 5).printInt(6, 5);
        // release both; the next sweep (a load of handle 0) frees them
        m.setInt(2, 20).b(0x56, 6, 4, 2).setInt(2, 18).b(0x56, 6, 4, 2).setInt(2, 0).b(0x56, 6, 1, 2);
        get(m, 20, 8).b(0x28, 5, 3).printInt(6, 5);
        get(m, 18, 3).b(0x28, 5, 3).printInt(6, 5);
        get(m.setInt(2, 20).b(0x56, 6, 1, 2), 20, 8).println(4);
        get(m.setInt(2, 18).b(0x56, 6, 1, 2), 18, 3).b(0x53, 4, 2, 5).printInt(6, 5);
        // the text group by its slot (its second text UTF-16), twice, and released as often: its
        // members and their counted dependency are freed
        m.setInt(2, 20).b(0x56, 6, 4, 2).setInt(2, 1).b(0x56, 6, 1, 2).b(0x56, 6, 1, 2);
        get(m, 21, 8).println(4).setInt(2, 1).b(0x56, 6, 4, 2).b(0x56, 6, 4, 2).setInt(2, 0).b(0x56, 6, 1, 2);
        // Handles 20 and 21 were loaded and released twice each, so after the sweep they, and
        // their dependency 23, print 1 like the released handles above.
        for (int h : new int[]{20, 21, 23}) get(m, h, 0).b(0x28, 5, 3).printInt(6, 5);
        // Nothing else stops the loop in this test, so this end() is required.
        m.end();
        // Expected order: text, width 4 and height 2 of the image, two 1s after the release, the
        // reload's text and width, the second text of the group, then the three freed handles.
        GameRun.of(p).file("res", pack.res()).file("data0", pack.data0.toByteArray()).run()
                .expect("Hello", "4", "2", "1", "1", "Hello", "4", "World", "1", "1", "1");
    }

    /** A sprite at (x,y,100,60) whose paint handler is method idx (r1 sprite, r9 buffer, r10 clip). */
    static Prog.Code sprite(Prog p, Prog.Cls c, Prog.Code m, int x, int y, int idx, int... paintTags) {
        // Builds the 5/2 object from x, y, 100 and 60, then binds the paint handler with the
        // 9/1/idx form that timer() uses for its node. r2 to r9 are overwritten, so the caller
        // needs tags 1 at r2 to r5, 48 at r6 to r8 and 2 at r9.
        m.setInt(2, x).setInt(3, y).setInt(4, 100).setInt(5, 60).b(0x50, 6, 5, 2, 2, 3, 4, 5)
                .b(0x56, 10, 2, 6, 7).setByte(9, 1).b(0x52, 7, 2, 9).b(0x51, 8, 7, 8)
                .b(0x53, 8, 9, 1, idx).b(0x53, 8, 11, 7, 8, 6);
        // The handler's arguments are placed in r1, r9 and r10, so paintTags must give those
        // registers tags that fit a sprite, a buffer and a clip.
        return c.method(idx, p.sig(paintTags), 1, 9, 10);
    }

    /**
     * expect("painted") requires that line to be the program's only output, so tests that print
     * anything else run and capture without this helper.
     */
    static BufferedImage shot(GameRun run, Pack pack) throws Exception {
        File f = new File(run.dir, "s.png");
        run.file("res", pack.res()).file("data0", pack.data0.toByteArray())
                .run("wait:painted", "sleep:300", "shot:" + f).expect("painted");
        return run.shot("s.png");
    }

    /**
     * Draws two images and a mutable one inside a sprite at (20,30), then checks pixels at screen
     * coordinates.
     */
    @Test
    public void imageDrawn() throws Exception {
        // image 21: the second of two palettes, index 0 transparent
        byte[] two = Pack.png(4, 2, new byte[]{0, 0, 1, 1, 2, 2, 2, 2}, null, null, new byte[]{0}, new int[3], PAL);
        // Group 20 holds image 20 from blob 16 and image 21 from blob 17.
        Pack pack = new Pack().external(9, 16, image(), two).inline(2, 8, 20, new int[]{16, 17}, new byte[]{0}, new byte[]{1});
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        // The 1500 ms stop timer ends this program; the work tags match the registers sprite()
        // overwrites.
        Prog.Code w = loop(p, c, 1500, 48, 1, 1, 1, 1, 48, 48, 48, 2);
        // Loads slot 2, the slot of the type-2 image group, as the first test loads slot 1 for its
        // text group.
        w.setInt(2, 2).b(0x56, 6, 1, 2);
        // Handler 3 tags: r1 sprite, r2 int, r3 and r4 box and object, r5 to r8 ints, r9 and r10
        // buffer and clip, r11 boolean, r12 text.
        Prog.Code m = sprite(p, c, w, 20, 30, 3, 48, 1, 48, 48, 1, 1, 1, 1, 48, 48, 2, 48);
        // Returns from the work method; the paint handler draws on a later frame.
        w.b(10);
        get(m, 20, 3).setInt(5, 10).setInt(6, 10).setInt(7, 20).b(0x53, 9, 11, 4, 5, 6, 7);
        get(m, 21, 3).setInt(5, 20).b(0x53, 9, 11, 4, 5, 6, 7);
        // a mutable 5x5 image filled through its renderer, then drawn at (50,10)
        m.setInt(5, 5).setByte(11, 1).b(0x50, 4, 3, 3, 5, 5, 11).b(0x53, 4, 5, 12).setInt(6, 0x123456)
                .b(0x53, 12, 17, 6).setInt(6, 0).b(0x53, 12, 15, 6, 6, 5, 5).b(0x53, 4, 1)
                .setInt(5, 50).setInt(6, 10).b(0x53, 9, 11, 4, 5, 6, 7).say(12, "painted").b(10);
        BufferedImage img = shot(GameRun.of(p), pack);
        // Image 20 is drawn at (10,10) in the sprite, so its top-left pixel lands at (30,40): red,
        // then green at x 33 and blue on the next row.
        assertEquals(0xFF0000, img.getRGB(30, 40) & 0xFFFFFF);
        assertEquals(0x00FF00, img.getRGB(33, 40) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(31, 41) & 0xFFFFFF);
        // Column 34 is past the image's width of 4 and stays white.
        assertEquals(0xFFFFFF, img.getRGB(34, 40) & 0xFFFFFF);
        // Image 21 at (40,40) takes index 0 as transparent, so its red corner pixel shows white
        // while green and blue still draw.
        assertEquals(0xFFFFFF, img.getRGB(41, 40) & 0xFFFFFF);
        assertEquals(0x00FF00, img.getRGB(42, 40) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(40, 41) & 0xFFFFFF);
        // The 5x5 image at sprite offset (50,10) covers x 70 to 74, so (74,44) has the fill colour
        // and x 75 is white.
        assertEquals(0x123456, img.getRGB(74, 44) & 0xFFFFFF);
        assertEquals(0xFFFFFF, img.getRGB(75, 40) & 0xFFFFFF);
    }

    /**
     * A 5x5 glyph sheet, blue columns 0-2 and green 3-4: 'A' (advance 4), 'B' (3, long header) and
     * U+4E00 (8), whose code ends in byte 0x00.
     */
    static byte[] font() {
        byte[] px = new byte[25];
        // i % 5 is the column, so every row is three blue pixels then two green.
        for (int i = 0; i < 25; i++) px[i] = (byte) (i % 5 < 3 ? 2 : 1);
        Pack.Bytes g = new Pack.Bytes().b(3, 6);
        g.bits(1, 0).bits(9, 4).bits(6, 1).b(0, 'A').bits(10, 0).bits(10, 0).bits(5, 2).bits(5, 4).bits(10, 0);
        g.bits(1, 1).bits(7, 3).bits(5, 1).bits(5, 2).bits(6, 1).b(0, 'B').bits(10, 3).bits(10, 0).bits(5, 1).bits(5, 4).bits(10, 0);
        g.bits(1, 0).bits(9, 8).bits(6, 1).b(0x4E, 0).bits(10, 0).bits(10, 0).bits(5, 2).bits(5, 4).bits(10, 0);
        return Pack.png(5, 5, px, null, g.bytes(), null, PAL);
    }

    @Test
    public void stringsComputedAndTextDrawnWithFont() throws Exception {
        // The font's bytes are at 16; the font is handle 20, made from them.
        Pack pack = new Pack().external(9, 16, font()).inline(4, 8, 20, new int[]{16}, new byte[]{0});
        Prog p = new Prog();
        p.spec(3, 0, 1);
        p.spec(4, 0, 1);
        Prog.Cls c = p.cls(0);
        // This work method uses r1 to r15, with r14 and r15 as extra text and byte-array
        // registers.
        Prog.Code w = loop(p, c, 1500, 48, 1, 1, 1, 1, 48, 48, 48, 2, 48, 48, 1, 1, 48, 64);
        // trim, length, indexOf(char[, from]), substring, charAt, compareTo, toUpperCase, toChars and
        // back, toLowerCase, toBytes and back, replace, append, indexOf(text, from)
        w.str(10, "  Hello World \n").b(0x53, 10, 23, 11).println(11)
                .b(0x53, 11, 4, 12).printInt(14, 12)
                .setInt(13, 'o').b(0x53, 11, 8, 13, 12).b(19, 12).b(0x53, 11, 1, 13, 12, 12).printInt(14, 12)
                .setInt(12, 6).setInt(13, 11).b(0x53, 11, 7, 12, 13, 10).println(10)
                .setInt(12, 0).b(0x53, 10, 6, 12, 13).printInt(14, 13)
                .b(0x53, 11, 22, 10, 12).printInt(14, 12)
                .b(0x53, 10, 14, 14).println(14)
                .b(0x53, 14, 3, 15).b(0x50, 14, 8, 18, 15).b(0x53, 14, 17, 14).println(14)
                .b(0x53, 11, 2, 15).b(0x50, 14, 8, 20, 15).str(10, "o").str(6, "0")
                .b(0x53, 14, 9, 10, 6, 14).b(0x53, 14, 16, 11).println(14)
                .setInt(12, 5).b(0x53, 14, 21, 10, 12, 12).printInt(14, 12);
        // the font: its widths and height
        get(w.setInt(2, 20).b(0x56, 6, 1, 2), 20, 1).str(10, "AB").b(0x53, 4, 1, 10, 12).printInt(14, 12)
                .setInt(12, 'B').b(0x53, 4, 2, 12, 12).printInt(14, 12)
                .setInt(12, 0x4E00).b(0x53, 4, 2, 12, 12).printInt(14, 12).b(0x53, 4, 3, 12).printInt(14, 12)
                .setInt(12, 2).b(0x52, 4, 2, 12).b(0x53, 4, 1, 10, 12).printInt(14, 12).b(0x51, 12, 4, 1).printInt(14, 12);
        Prog.Code m = sprite(p, c, w, 20, 30, 3, 48, 1, 48, 48, 1, 1, 1, 1, 48, 48, 48);
        w.b(10);
        get(m, 20, 1).str(11, "AB?").setInt(5, 10).setInt(6, 10).setInt(7, 20)
                .b(0x53, 9, 3, 11, 4, 5, 6, 7).say(11, "painted").b(10);
        GameRun run = GameRun.of(p);
        File f = new File(run.dir, "s.png");
        // Worked values: indexOf('o') is 4 and, from 5, is 7; "World".charAt(0) is 87; "Hello
        // World" against "World" is 72 - 87 = -15; "o" searched from 5 in "Hell0 W0rldHello World"
        // is 11 + 4 = 15. The font gives "AB" 4 + 3 = 7, 'B' 3, U+4E00 8, height 6, then "AB" 9
        // after spacing 2.
        run.file("res", pack.res()).file("data0", pack.data0.toByteArray())
                .run("wait:painted", "sleep:300", "shot:" + f)
                .expect("Hello World", "11", "7", "World", "87", "-15", "WORLD", "world",
                        "Hell0 W0rldHello World", "15", "7", "3", "8", "6", "9", "6", "painted");
        BufferedImage img = run.shot("s.png");
        // Text starts at sprite (20,30) plus (10,10), so 'A' covers x 30 to 32 in the sheet's
        // blue.
        assertEquals(0x0000FF, img.getRGB(30, 40) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(32, 44) & 0xFFFFFF);
        // letter spacing 2: 'B' at 36, the red box of '?' at 41
        assertEquals(0xFFFFFF, img.getRGB(35, 40) & 0xFFFFFF);
        assertEquals(0x00FF00, img.getRGB(36, 40) & 0xFFFFFF);
        assertEquals(0x00FF00, img.getRGB(37, 44) & 0xFFFFFF);
        assertEquals(0xFFFFFF, img.getRGB(40, 40) & 0xFFFFFF);
        // '?' has no glyph: a red box at 41 = 36 + 3 (advance of 'B') + 2 (spacing), still red at
        // x 46 and y 45, white at 47.
        assertEquals(0xFF0000, img.getRGB(41, 45) & 0xFFFFFF);
        assertEquals(0xFF0000, img.getRGB(46, 40) & 0xFFFFFF);
        assertEquals(0xFFFFFF, img.getRGB(47, 40) & 0xFFFFFF);
    }

    /** image() with a frame table: frames of one region each, (x1,y1,x2,y2, region transform). */
    static byte[] sheet(int[]... regions) {
        // Each frame has one region; width and height are inclusive spans, so corners (0,0) to
        // (1,1) give a 2x2 region.
        Pack.Bytes t = new Pack.Bytes().b(regions.length);
        for (int[] r : regions) {
            t.b(1).bits(12, r[2] - r[0] + 1).bits(12, r[3] - r[1] + 1);
            t.bits(10, r[0]).bits(10, r[1]).bits(10, r[2]).bits(10, r[3]).bits(20, 0).bits(4, r[4]);
        }
        return Pack.png(4, 2, new byte[]{0, 0, 1, 1, 2, 2, 2, 2}, t.bytes(), null, null, PAL);
    }

    /** An inline animation command: op 0 (sprite id) at (x,y). */
    static Pack.Bytes sprite0(Pack.Bytes b, int x, int y, int id) {
        // 4 + 12 + 12 + 16 + 4 bits make the command 48 bits, or six whole bytes.
        return b.bits(4, 0).bits(12, x).bits(12, y).bits(16, id).bits(4, 0);
    }

    @Test
    public void animationFrameDrawn() throws Exception {
        // The animation 21 has a 16-bit header of 3, 4, 50 and 10, then a sprite command for frame
        // 19 at (30,5) and one for handle 30 at (10,0).
        Pack pack = new Pack().external(9, 16, sheet(new int[]{0, 0, 1, 1, 3}))
                .inline(2, 8, 18, new int[]{16}, new byte[]{0})
                .inline(7, 0x10, 19, new int[]{18}, new byte[]{0})
                .inline(11, 0, 20, null, sprite0(new Pack.Bytes().b(0, 0, 1), 5, 5, 19).bytes())
                .inline(3, 0x10, 21, new int[]{19}, sprite0(sprite0(new Pack.Bytes().b(0, 3, 0, 4, 0, 50, 0, 10)
                        .b(1, 0, 0, 3, 0x80, 0, 0), 30, 5, 19), 10, 0, 30).bytes());
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code w = loop(p, c, 1500, 48, 1, 1, 1, 1, 48, 48, 48, 2, 48);
        get(w.setInt(2, 21).b(0x56, 6, 1, 2), 21, 18);
        // Fields 2, 6, 4 and 1 print the header values in the order 3, 4, 50, 10.
        for (int f : new int[]{2, 6, 4, 1}) w.b(0x51, 5, 4, f).printInt(10, 5);
        // The first command's box is frame 19 at (30,5) with the 2x2 size of region (0,0) to
        // (1,1).
        w.setInt(2, 0).setInt(3, 1).b(0x53, 4, 1, 2, 3, 10).b(0x53, 10, 17, 10).println(10);
        // the third command's sprite, handle 30, is not loaded: a box of no size, and not drawn
        w.setInt(3, 2).b(0x53, 4, 1, 2, 3, 10).b(0x53, 10, 17, 10).println(10);
        Prog.Code m = sprite(p, c, w, 20, 30, 3, 48, 1, 48, 48, 1, 1, 1, 1, 48, 48, 2, 48, 48);
        w.b(10);
        // the animation clipped to (0,0,20,20), then its copy whole, 20 px lower
        get(m, 21, 18).setInt(5, 0).setInt(6, 0).setInt(7, 20).setInt(8, 20).b(0x50, 13, 5, 2, 5, 6, 7, 8)
                .b(0x53, 4, 3, 5, 9, 13).b(0x56, 18, 1, 4, 12).setInt(7, 100).setInt(8, 40)
                .b(0x53, 13, 14, 5, 5, 7, 8).setInt(6, 20).b(0x53, 9, 7, 5, 6, 13).b(0x53, 12, 2, 5, 9)
                .b(0x53, 9, 5).say(13, "painted").b(10);
        GameRun run = GameRun.of(p);
        File f = new File(run.dir, "s.png");
        run.file("res", pack.res()).file("data0", pack.data0.toByteArray())
                .run("wait:painted", "sleep:300", "shot:" + f)
                .expect("3", "4", "50", "10", "[30,5,2,2]", "[10,0,0,0]", "painted");
        BufferedImage img = run.shot("s.png");
        // The clipped frame lands at x 25 to 26 and y 35 to 36, red over blue; x 27 is past it.
        assertEquals(0xFF0000, img.getRGB(26, 35) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(25, 36) & 0xFFFFFF);
        assertEquals(0xFFFFFF, img.getRGB(27, 35) & 0xFFFFFF);
        // (50,35) is outside the 20x20 clip, so nothing is drawn there, while the unclipped copy
        // 20 px lower does fill (50,55).
        assertEquals(0xFFFFFF, img.getRGB(50, 35) & 0xFFFFFF);
        assertEquals(0xFF0000, img.getRGB(25, 55) & 0xFFFFFF);
        assertEquals(0xFF0000, img.getRGB(50, 55) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(51, 56) & 0xFFFFFF);
    }

    @Test
    public void groupLoadsReleaseAndTransformedFrames() throws Exception {
        // Frames: 19 from region (1,0) to (2,1), 20 the same region with transform 11, and 21 the
        // 3x1 top row (0,0) to (2,0).
        Pack pack = new Pack()
                .external(9, 16, sheet(new int[]{1, 0, 2, 1, 3}, new int[]{1, 0, 2, 1, 11}, new int[]{0, 0, 2, 0, 3}))
                .inline(2, 8, 18, new int[]{16}, new byte[]{0})
                .inline(7, 0x10, 19, new int[]{18, 18, 18}, new byte[]{0}, new byte[]{1}, new byte[]{2})
                .inline(1, 0, 22, null, Pack.text("Hello"), Pack.text("World"))
                .inline(10, 0, 24, null, new byte[]{1, 2, 3}, new byte[]{4, 5, 6, 7, 8})
                .inline(6, 0, 27, null, new byte[]{2, 0, 22, 0, 23, 0});
        Prog p = new Prog();
        // Spec 1 is the int array spec that 0x33 uses for the handle list {22, 23}.
        int ints = p.spec(1, 0, 1);
        p.spec(4, 0, 1);
        Prog.Cls c = p.cls(0);
        Prog.Code w = loop(p, c, 1500, 48, 1, 1, 1, 1, 48, 48, 48, 2, 64, 1, 48, 1);
        // texts 22 and 23 loaded together, then released together
        w.setInt(2, 7).b(0x56, 6, 1, 2).setInt(11, 2).b(0x33, 10, ints, 11).setInt(11, 0).setInt(13, 22)
                .b(0x36, 10, 11, 13).setInt(11, 1).setInt(13, 23).b(0x36, 10, 11, 13).b(0x56, 6, 2, 10);
        get(w, 23, 8).println(4);
        get(w, 22, 8).println(4);
        // Native 6/5 releases the whole list, and the load of handle 0 sweeps, so 22's check then
        // prints 1.
        w.b(0x56, 6, 5, 10).setInt(2, 0).b(0x56, 6, 1, 2);
        get(w, 22, 8).b(0x26, 12, 3).b(0x28, 5, 12).printInt(12, 5);
        // both again, through a list (type 6)
        get(w.setInt(2, 27).b(0x56, 6, 1, 2), 23, 8).println(4);
        // group 10 (raw bytes) by its group slot; its last member keeps its size
        w.setInt(2, 10).b(0x56, 6, 1, 2);
        // Raw members 24 and 25 print their byte lengths, 3 and 5.
        for (int h : new int[]{24, 25}) get(w, h, 7).b(0x53, 4, 3, 10).b(0x38, 13, 10).printInt(12, 13);
        // at (0,60), added first so painted first: frame 2 drawn hidden (alpha 0), after which
        // the quarter turn below still turns the frame's size
        get(sprite(p, c, w, 0, 60, 4, 48, 1, 48, 48, 1, 1, 1, 1, 48, 48), 21, 4).setInt(5, 0).setInt(6, 0)
                .setInt(7, 0).setInt(8, 0).b(0x53, 9, 8, 4, 5, 6, 7, 8).b(10);
        // at (0,0): MicroEmulator's drawRGB, which draws transformed frames, ignores translation
        Prog.Code m = sprite(p, c, w, 0, 0, 3, 48, 1, 48, 48, 1, 1, 1, 1, 48, 48, 1, 48);
        // Handler 3 at (0,0) draws the three frames; handler 4 at (0,60) is added first.
        w.b(10);
        // frame 0 mirrored by the draw, frame 1 by its region, frame 2 turned a quarter clockwise
        m.setInt(6, 10).setInt(7, 255);
        // Each row: frame handle, x and draw transform; y is r6 = 10 and alpha r7 = 255.
        int[][] draws = {{19, 10, 16}, {20, 20, 0}, {21, 30, 1}};
        for (int[] d : draws) get(m, d[0], 4).setInt(5, d[1]).setInt(8, d[2]).b(0x53, 9, 8, 4, 5, 6, 7, 8);
        // Frame 2 is 3x1; after the quarter turn its two size calls print 1 and 3.
        m.b(0x53, 4, 1, 11).printInt(12, 11).b(0x53, 4, 2, 11).printInt(12, 11).say(12, "painted").b(10);
        GameRun run = GameRun.of(p);
        File f = new File(run.dir, "s.png");
        run.file("res", pack.res()).file("data0", pack.data0.toByteArray())
                .run("wait:painted", "sleep:300", "shot:" + f)
                .expect("World", "Hello", "1", "World", "3", "5", "1", "3", "painted");
        BufferedImage img = run.shot("s.png");
        // Frame 0's region is red, green over blue, blue, and the mirroring draw puts green at
        // (10,10) and red at (11,10); frame 2 turned shows red, red, green down x 30 from y 10.
        int[][] px = {{10, 10, 0x00FF00}, {11, 10, 0xFF0000}, {10, 11, 0x0000FF}, {20, 10, 0x00FF00},
            {21, 10, 0xFF0000}, {21, 11, 0x0000FF}, {30, 10, 0xFF0000}, {30, 11, 0xFF0000},
            {30, 12, 0x00FF00}, {31, 10, 0xFFFFFF}, {30, 13, 0xFFFFFF}};
        for (int[] q : px) assertEquals(q[0] + "," + q[1], q[2], img.getRGB(q[0], q[1]) & 0xFFFFFF);
    }

    /**
     * The pack's name, the data file prefix and the buffer size all come from /cfg, not the
     * default res and data0.
     */
    @Test
    public void cfgNamesThePackAndSizesItsBuffer() throws Exception {
        // each group leaves the handle after it to its terminator
        Pack pack = new Pack().external(9, 16, image()).inline(2, 8, 18, new int[]{16}, new byte[]{0})
                .external(1, 20, Pack.text("Hello"), Pack.text("World"))
                .inline(10, 0, 23, null, new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, new byte[]{1, 2, 3, 4, 5, 6, 7, 8})
                .inline(5, 0, 26, null, new byte[]{1, 9, 9});
        // data0 is split into dd0 and dd1, the second holding its last 8 bytes, and res(split) is
        // told where the cut is.
        byte[] data = pack.data0.toByteArray();
        int split = data.length - 8;
        // /cfg: 0 pack "pk", 1 data prefix "dd", 3 a 16-byte data buffer
        byte[] cfg = {3, 0, 3, 2, 0, 'p', 'k', 1, 3, 2, 0, 'd', 'd', 3, 2, 16, 0, 0, 0};
        Prog p = new Prog();
        p.spec(4, 0, 1);
        Prog.Cls c = p.cls(0);
        // stopMs 0, so the end() below stops the program.
        Prog.Code m = loop(p, c, 0, 48, 1, 48, 48, 1, 48, 64);
        for (int h : new int[]{20, 21}) get(m.setInt(2, h).b(0x56, 6, 1, 2), h, 8).println(4);
        get(m.setInt(2, 18).b(0x56, 6, 1, 2), 18, 3).b(0x53, 4, 2, 5).printInt(6, 5);
        for (int h : new int[]{23, 24}) {
            get(m.setInt(2, h).b(0x56, 6, 1, 2), h, 7).b(0x53, 4, 3, 7).b(0x38, 5, 7).printInt(6, 5);
        }
        // a sound: its flags byte and payload
        get(m.setInt(2, 26).b(0x56, 6, 1, 2), 26, 7).b(0x53, 4, 1, 5).printInt(6, 5).b(0x53, 4, 3, 7).b(0x38, 5, 7)
                .printInt(6, 5);
        // Sound 26 has payload {1, 9, 9}: call 1 gives flags 1 and the rest is 2 bytes.
        m.end();
        GameRun.of(p).file("cfg", cfg).file("pk", pack.res(split))
                .file("dd0", java.util.Arrays.copyOf(data, split))
                .file("dd1", java.util.Arrays.copyOfRange(data, split, data.length)).run()
                .expect("Hello", "World", "4", "9", "8", "1", "2");
    }

    @Test
    public void animationTextDrawnOnceTheScriptSetsItsText() throws Exception {
        // Header bytes, then a 4-bit op 3 command at (5,5) of size 50x10 with element 18.
        Pack.Bytes text = new Pack.Bytes().b(0, 0, 0, 0, 0, 50, 0, 10, 1, 0, 0, 1)
                .bits(4, 3).bits(12, 5).bits(12, 5).bits(9, 50).bits(9, 10).bits(5, 18).bits(3, 0).bits(10, 0);
        Pack pack = new Pack().external(9, 16, font()).inline(4, 8, 18, new int[]{16}, new byte[]{0})
                .inline(11, 0, 20, null, new byte[]{0, 0, 0}).inline(3, 0x10, 22, new int[]{18}, text.bytes());
        Prog p = new Prog();
        p.spec(48, 0, 1);
        Prog.Cls c = p.cls(0);
        Prog.Code w = loop(p, c, 1500, 48, 1, 1, 1, 1, 48, 48, 48, 2);
        // Animation 22 is loaded before the sprite is built, so the handler can fetch it.
        Prog.Code m = sprite(p, c, w.setInt(2, 22).b(0x56, 6, 1, 2), 20, 30, 3, 48, 1, 48, 48, 1, 1, 1, 1, 48, 48, 64, 48, 48);
        w.b(10);
        // elements (18/5) hold the font and a null text; the text goes in slot 1, then the frame
        get(m, 22, 18).b(0x51, 11, 4, 5).str(12, "AB").b(0x4E, 13, 12).setInt(5, 1).b(0x36, 11, 5, 13)
                .b(0x52, 4, 5, 11).setInt(5, 0).b(0x53, 4, 2, 5, 9).say(12, "painted").b(10);
        // "AB" starts at sprite (20,30) plus (5,5): 'A' is blue from x 25 to 27, x 28 is blank,
        // and 'B' starts at 25 + 4 = 29 in green.
        BufferedImage img = shot(GameRun.of(p), pack);
        assertEquals(0x0000FF, img.getRGB(25, 35) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(27, 39) & 0xFFFFFF);
        assertEquals(0xFFFFFF, img.getRGB(28, 35) & 0xFFFFFF);
        assertEquals(0x00FF00, img.getRGB(29, 35) & 0xFFFFFF);
    }

    @Test
    public void loadingBoxShownWhileDataLoads() throws Exception {
        Pack pack = new Pack().external(1, 16, Pack.text("Hello"));
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        // Tags: r1 Timer, r2 int, r3 to r5 text-capable registers for the box and messages.
        Prog.Code m = loop(p, c, 1500, 48, 1, 48, 48, 48);
        // the box (9/6) in a new colour (9/14), then a load from /data0
        m.b(0x55, 9, 6, 5).b(0x53, 5, 17, 5).println(5).setInt(2, 0x00FF00).b(0x54, 9, 14, 2)
                .setInt(2, 16).b(0x56, 6, 1, 2).say(5, "loaded").b(10);
        GameRun run = GameRun.of(p);
        File f = new File(run.dir, "s.png");
        run.file("res", pack.res()).file("data0", pack.data0.toByteArray())
                .run("wait:loaded", "sleep:300", "shot:" + f);
        // The box position depends on the run, so its "[x,y,w,h]" line is parsed and the colour is
        // checked one pixel inside its corner.
        String[] box = run.lines().get(0).replaceAll("[\\[\\]]", "").split(",");
        run.expect(run.lines().get(0), "loaded");
        BufferedImage img = run.shot("s.png");
        assertEquals(0x00FF00, img.getRGB(Integer.parseInt(box[0]) + 1, Integer.parseInt(box[1]) + 1) & 0xFFFFFF);
    }
}
