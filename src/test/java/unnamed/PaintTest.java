package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Jobs 3 and 4: sprites painted through their paint handlers, and the loading box. */
public class PaintTest {

    /** Registers a static method of class 1 as a one-shot timer callback after ms (regs t, t+1, t+2, t+3). */
    static Prog.Code timer(Prog.Code m, int t, int ms, int idx) {
        // Uses registers t to t+3; timer(m, 8, ...) takes 8 to 11, so callers keep those free.
        return m.setInt(t + 2, ms).setInt(t + 3, 0).timer(t, t + 2, t + 3, t + 1, idx).b(83, t, 13);
    }

    /** Static method idx of c: prints "stop" and stops the loop. */
    static void stopper(Prog p, Prog.Cls c, int idx) {
        // "stop" is printed before the loop ends, so it comes just before main's "end".
        c.method(idx, p.sig(48, 48), 1).say(2, "stop").b(86, 10, 1).b(10);
    }

    /** Adds a sprite (bounds in regs x..x+3 as set here, Rect in r, sprite in s), visible, with this background colour. */
    static Prog.Code sprite(Prog.Code m, int x, int r, int s, int bx, int by, int bw, int bh, int color) {
        // The Rect is built from regs x..x+3. Then x is reused for the visible flag 1 and for the
        // colour, so x ends up holding color.
        return m.setInt(x, bx).setInt(x + 1, by).setInt(x + 2, bw).setInt(x + 3, bh)
            .b(80, r, 5, 2, x, x + 1, x + 2, x + 3).b(86, 10, 2, r, s)
            .setInt(x, 1).b(82, s, 2, x).setInt(x, color).b(82, s, 3, x);
    }

    static int rgb(BufferedImage img, int x, int y) {
        // Drops alpha so colours compare as 0xRRGGBB.
        return img.getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void spritePainted() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code m = p.main(c, p.sig(1, 1, 1, 1, 48, 48, 48, 48, 48, 1, 1, 48));
        sprite(m, 1, 5, 6, 20, 30, 100, 50, 0x0000FF).b(81, 7, 6, 8).b(83, 7, 9, 1, 1).b(83, 7, 11, 6, 6, 5);
        timer(m, 8, 1500, 2).b(86, 10, 5, 0).say(12, "end").end();
        c.method(1, p.sig(48, 48, 48, 1, 1, 1, 1, 1, 1, 48), 1, 2, 3)
            .setInt(4, 0xFF0000).b(83, 2, 17, 4).setInt(5, 5).setInt(6, 5).setInt(7, 40).setInt(8, 20)
            .b(83, 2, 15, 5, 6, 7, 8).setInt(4, 0x00FF00).b(83, 2, 17, 4).setInt(5, 60).setInt(9, 8)
            .b(83, 2, 18, 5, 6, 7, 8, 9, 9).say(10, "painted").b(10);
        stopper(p, c, 2);
        GameRun run = GameRun.of(p).file("res", GameRun.RES);
        // The 300 ms sleep lets a frame be drawn after "painted" and before the shot.
        run.run("wait:painted", "sleep:300", "shot:" + new File(run.dir, "a.png"));
        run.expect("painted", "stop", "end");
        BufferedImage img = run.shot("a.png");
        assertEquals(0x0000FF, rgb(img, 22, 32));   // background colour of the sprite
        assertEquals(0xFF0000, rgb(img, 30, 40));   // fillRect(5,5,40,20), sprite-local
        // Sprite-local (46,10), just right of the red fill, which ends at x 44.
        assertEquals(0x0000FF, rgb(img, 66, 40));
        assertEquals(0x00FF00, rgb(img, 100, 45));  // fillRoundRect(60,5,40,20,8,8)
        assertEquals(0x0000FF, rgb(img, 80, 35));   // its rounded corner
        assertEquals(0xFFFFFF, rgb(img, 125, 40));  // outside the sprite: the splash
    }

    /**
     * Layers (setMode), a transparent sprite above them, translate and clip frames in its buffer;
     * a hidden opaque sprite on top hides nothing.
     */
    @Test
    public void layersAndTransparentSprite() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code m = p.main(c, p.sig(1, 1, 1, 1, 48, 48, 48, 48, 48, 48, 48, 48, 48, 1, 1, 48, 48, 48));
        sprite(m, 1, 5, 6, 0, 0, 120, 120, 0x0000FF);      // A
        sprite(m, 1, 7, 8, 60, 60, 120, 120, 0x00FF00);    // B, added later: above A on layer 0
        sprite(m, 1, 9, 10, 0, 0, 240, 320, 0xFF00FF);     // C, transparent
        sprite(m, 1, 17, 18, 0, 0, 240, 320, 0x000000);    // D, opaque, then hidden
        // D's visible flag is cleared first, so although it is opaque and on the top layer it
        // covers nothing; (200,250) stays white.
        m.setInt(1, 0).b(82, 18, 2, 1).setInt(1, 3).b(83, 18, 1, 1)  // D to layer 3
            .setInt(1, 1).b(83, 6, 1, 1).setInt(1, 2).b(83, 10, 1, 1)   // A to layer 1, C to layer 2
            .b(81, 11, 10, 8).b(83, 11, 9, 1, 1).b(83, 11, 11, 10, 10, 9);
        timer(m, 12, 1500, 2).b(86, 10, 5, 0).say(16, "end").end();
        // Per the checks below, the frame is translated to (60,60) and clipped to 15x15. The 20x20
        // red fill at (5,5) then shows only at 65..74, so (70,70) is red and (80,80) is not.
        c.method(1, p.sig(48, 48, 48, 1, 1, 1, 1, 48, 48), 1, 2, 3)
            .setInt(4, 60).setInt(5, 0).setInt(6, 100).b(80, 8, 5, 2, 5, 5, 6, 6).b(83, 2, 7, 4, 4, 8)
            .setInt(6, 15).b(83, 2, 2, 5, 5, 6, 6).setInt(4, 0xFF0000).b(83, 2, 17, 4)
            .setInt(4, 5).setInt(6, 20).b(83, 2, 15, 4, 4, 6, 6).b(83, 2, 5).say(9, "painted").b(10);
        stopper(p, c, 2);
        GameRun run = GameRun.of(p).file("res", GameRun.RES);
        run.run("wait:painted", "sleep:300", "shot:" + new File(run.dir, "a.png"));
        run.expect("painted", "stop", "end");
        BufferedImage img = run.shot("a.png");
        assertEquals(0x0000FF, rgb(img, 30, 30));    // A alone
        assertEquals(0x0000FF, rgb(img, 100, 100));  // A over B
        assertEquals(0x00FF00, rgb(img, 150, 150));  // B alone
        assertEquals(0xFF0000, rgb(img, 70, 70));    // C: fill at (5,5) in a frame at (60,60), clipped to 15x15
        assertEquals(0x0000FF, rgb(img, 80, 80));    // clipped away
        assertEquals(0xFFFFFF, rgb(img, 200, 250));  // C is not filled with 0xFF00FF
    }

    /** The box and text set by the program are read back, then drawn while /data0 loads. */
    @Test
    public void loadingBox() throws Exception {
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code m = p.main(c, p.sig(1, 1, 1, 1, 48, 48, 48, 48, 1, 1, 48, 48, 48, 1, 1));
        m.setInt(1, 40).setInt(2, 100).setInt(3, 160).setInt(4, 40).b(80, 5, 5, 2, 1, 2, 3, 4).b(84, 9, 6, 5)
            .str(6, "Loading").b(84, 9, 8, 6).setInt(1, 0x00FFFF).b(84, 9, 14, 1)
            .b(85, 9, 6, 11).b(83, 11, 17, 11).println(11).b(85, 9, 14, 1).printInt(11, 1).b(85, 9, 9, 1)
            .printInt(11, 1).say(11, "ready");
        // After 300 ms, method 1 loads handle 16 and prints "loaded".
        timer(m, 7, 300, 1);
        timer(m, 12, 1500, 2).b(86, 10, 5, 0).say(11, "end").end();
        c.method(1, p.sig(48, 1, 48), 1).setInt(2, 16).b(86, 6, 1, 2).say(3, "loaded").b(10);
        stopper(p, c, 2);
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", logo);
        GameRun run = GameRun.of(p).file("logo.png", logo.toByteArray()).file("data0", new byte[8])
            .file("res", new byte[]{1, 10, 0, 0, 0, 0, 32, 0, 1, 0, 0, 0, 8, 0, 0,
                2, 11, 0, 0, 0, 10, 0, 0, 0, 0, 16, 0, 1, 0, 8, 0});
        run.run("wait:ready", "shot:" + new File(run.dir, "splash.png"), "wait:loaded",
            "shot:" + new File(run.dir, "box.png"));
        // 65535 is 0x00FFFF. The third line is the splash flag 9/9, read back with nothing set, so
        // it holds 1 by default.
        run.expect("[40,100,160,40]", "65535", "1", "ready", "loaded", "stop", "end");
        BufferedImage splash = run.shot("splash.png");
        assertEquals(0, rgb(splash, 120, 15));  // the logo
        assertTrue(dark(splash, 0, 300, 240, 20) > 0);  // the default box and text at the bottom
        BufferedImage box = run.shot("box.png");
        // Both points lie just inside the box, which spans x 40..199 and y 100..139.
        assertEquals(0x00FFFF, rgb(box, 41, 101));
        assertEquals(0x00FFFF, rgb(box, 198, 138));
        assertTrue(dark(box, 40, 100, 160, 40) > 0);    // the text
        // Just above the box, where the white splash still shows.
        assertEquals(0xFFFFFF, rgb(box, 120, 95));
    }

    /**
     * With a dialog font (9/2) the box text is drawn with its glyphs. The font is loaded while
     * the splash flag (9/9) is off, so no box shows then; with the flag on, loading /data0's
     * second entry draws it. The font: a packed PNG of an 8x8 black sheet whose one glyph 'I' is
     * a 2x8 piece with advance 4 (formats.md §6.4), in /data0 (handle 16), built as entry 18.
     */
    @Test
    public void loadingBoxWithDialogFont() throws Exception {
        Deflater z = new Deflater();
        z.setInput(new byte[72]);
        z.finish();
        // Eight rows, each a filter byte plus 8 pixels, make 8 * 9 = 72 zero bytes, all black.
        // They deflate to well under 100.
        byte[] idat = new byte[100];
        int n = z.deflate(idat);
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(new byte[]{100, 0, 8, 0, 8, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, (byte) n});
        f.write(idat, 0, n);
        f.write(new byte[]{0, 0, 0, 11, 1, 8, 1, 1, 0, 'I', 0, 0, 0, (byte) 0x9C, 0});
        // The font takes len bytes. The 8 zero bytes after it, at offset len, are the entry loaded
        // as handle 20.
        int len = f.size();
        f.write(new byte[8]);
        Prog p = new Prog();
        Prog.Cls c = p.cls(0);
        Prog.Code m = p.main(c, p.sig(1, 1, 1, 1, 48, 48, 48, 48, 1, 1, 48, 48, 48, 1, 1));
        m.setInt(1, 40).setInt(2, 100).setInt(3, 160).setInt(4, 40).b(80, 5, 5, 2, 1, 2, 3, 4).b(84, 9, 6, 5)
            .str(6, "II").b(84, 9, 8, 6).setInt(1, 0x00FFFF).b(84, 9, 14, 1).setInt(1, 0).b(84, 9, 9, 1);
        timer(m, 7, 300, 1);
        timer(m, 12, 1500, 2).b(86, 10, 5, 0).say(11, "end").end();
        // Loads the font as 18, sets it as dialog font 9/2, and turns on 9/9. Loading 20 then
        // draws the box with "II".
        c.method(1, p.sig(48, 1, 48, 48), 1).setInt(2, 18).b(86, 6, 1, 2).b(86, 6, 3, 2, 3).b(79, 4, 3, 48, 1)
            .b(84, 9, 2, 4).setInt(2, 1).b(84, 9, 9, 2).setInt(2, 20).b(86, 6, 1, 2).say(3, "loaded").b(10);
        stopper(p, c, 2);
        GameRun run = GameRun.of(p).file("data0", f.toByteArray()).file("res", new byte[]{
            1, 10, 0, 0, 0, 0, 32, 0, 1, 0, 0, 0, (byte) (len + 8), 0, 0,
            2, 11, 0, 0, 0, 9, 0, 0, 0, 0, 16, 0, 1, 0, (byte) len, 0,
            2, 11, 0, 0, 0, 4, 9, 18, 0, 1, 0, 16, 0, 1, 0, 0,
            2, 11, 0, 0, 0, 10, 0, (byte) len, 0, 0, 20, 0, 1, 0, 8, 0});
        run.run("wait:loaded", "shot:" + new File(run.dir, "box.png"));
        run.expect("loaded", "stop", "end");
        BufferedImage box = run.shot("box.png");
        assertEquals(0x00FFFF, rgb(box, 41, 101));
        assertEquals(2 * 2 * 8, dark(box, 40, 100, 160, 40));  // "II" centred: x 116 and 120, y 116
        // Each glyph is 2 pixels wide, advancing 4: x 116..117 and 120..121, y 116..123. (118,120)
        // falls in the gap between them.
        assertEquals(0, rgb(box, 116, 116));
        assertEquals(0, rgb(box, 121, 123));
        assertEquals(0x00FFFF, rgb(box, 118, 120));
    }

    /**
     * Counts pixels with every channel below 0x80, over x in [x, x+w) and y in [y, y+h).
     */
    static int dark(BufferedImage img, int x, int y, int w, int h) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) if ((rgb(img, i, j) & 0x808080) == 0) n++;
        }
        return n;
    }
}
