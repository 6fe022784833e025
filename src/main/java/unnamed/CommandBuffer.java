/*
 * Records 2D drawing calls as a flat stream of shorts and later replays them onto a Graphics in
 * flush. Objects such as sprites, text values and fonts go into a side array and are referenced by
 * index. Each add method appends an opcode followed by its operands and grows the array when
 * needed. Translate records form frames linked through a stored previous-head index, and clip and
 * color commands are noted against the current frame so flush can intersect clips with the frame's
 * clip and restore an enclosing frame's clip and color. clear leaves a root frame in place, which
 * addClip needs because it reads the clip of the frame at head.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandBuffer extends PooledObject {
    public static final byte CMD_DRAWRECT = 2;
    public static final byte CMD_DRAWROUNDRECT = 3;
    public static final byte CMD_DRAWSPRITE = 4;
    public static final byte CMD_FILLRECT = 5;
    public static final byte CMD_FILLROUNDRECT = 6;
    public static final byte CMD_DRAWTEXT = 7;
    public static final byte CMD_CLIP = 8;
    public static final byte CMD_COLOR = 9;
    public static final byte CMD_TRANSLATE = 10;
    /**
     * Size of the root frame that clear records, whose clip spans the whole buffer.
     */
    public final int width;
    public final int height;
    /**
     * Opcode stream where each entry is an opcode followed by its operands, all cast to 16 bits,
     * so values outside -32768..32767 wrap.
     */
    public short[] commands;
    public Rect current;
    public int capacity;
    /**
     * Number of shorts used in commands, while capacity is the array length.
     */
    public int size;
    /**
     * Index of the previous-head slot of the innermost translate frame, or -1 before the first
     * one; the frame's x, y, clip, last-clip and last-color slots sit at head+1 through head+8.
     */
    public int head;
    /**
     * Objects referenced by drawing commands, which store the index returned by addRef instead of
     * the object itself.
     */
    private Object[] refs;
    private int refCapacity;
    private int refCount;
    /**
     * Static scratch rectangles shared by every buffer, created once by the first constructor and
     * overwritten by clear, addClip and flush.
     */
    private static Rect clipRect;
    private static Rect tmpRect;
    /**
     * Points at a buffer only while its constructor runs, and is null again once it returns.
     */
    public static PooledObject active;

    /**
     * Passes current to Interpreter.release when the pooled object is reset.
     */
    protected final void reset() {
        Interpreter.release(this.current);
    }

    public CommandBuffer(int width, int height) {
        super((byte) 2);
        active = this;
        if (clipRect == null) {
            clipRect = new Rect(0, 0, 0, 0);
            tmpRect = new Rect(0, 0, 0, 0);
        }
        this.capacity = 128;
        this.commands = new short[this.capacity];
        this.refCapacity = 16;
        this.refs = new Object[this.refCapacity];
        this.width = width;
        this.height = height;
        // clear records the root frame, so addClip has a frame clip to read from the start.
        clear();
        active = null;
    }

    public final void clear() {
        // Nulls the used reference slots so this buffer no longer holds those objects, then
        // rewinds the stream.
        for (int i = 0; i < this.refCount; i++) {
            this.refs[i] = null;
        }
        this.refCount = 0;
        this.size = 0;
        this.head = -1;
        this.current = null;
        // The root frame has no offset and a clip covering the full size, for example 0,0,240,320
        // for a 240 by 320 buffer.
        clipRect.set(0, 0, this.width, this.height);
        addTranslate(0, 0, clipRect);
    }

    /**
     * Extends the stream by 128 shorts whatever n is. No command needs more than 10 shorts, so one
     * call always makes room for the command being added.
     */
    public void grow(int n) {
        short[] temp = new short[this.capacity + 128];
        System.arraycopy(this.commands, 0, temp, 0, this.capacity);
        this.commands = temp;
        this.capacity = this.commands.length;
    }

    /**
     * Appends ref and returns its index, which callers store as a short. The array grows by 16
     * slots when full, and the same object added twice gets two indices.
     */
    public int addRef(Object ref) {
        if (this.refCount == this.refCapacity) {
            Object[] temp = new Object[this.refCapacity + 16];
            System.arraycopy(this.refs, 0, temp, 0, this.refCapacity);
            this.refs = temp;
            this.refCapacity += 16;
        }
        this.refs[this.refCount] = ref;
        return this.refCount++;
    }

    public final void addRect(int x, int y, int width, int height) {
        if (this.size + 5 > this.capacity) {
            grow(128);
        }
        this.commands[this.size++] = CMD_DRAWRECT;
        this.commands[this.size++] = (short) x;
        this.commands[this.size++] = (short) y;
        this.commands[this.size++] = (short) width;
        this.commands[this.size++] = (short) height;
    }

    public final void addRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (this.size + 7 > this.capacity) {
            grow(128);
        }
        this.commands[this.size++] = CMD_DRAWROUNDRECT;
        this.commands[this.size++] = (short) x;
        this.commands[this.size++] = (short) y;
        this.commands[this.size++] = (short) width;
        this.commands[this.size++] = (short) height;
        this.commands[this.size++] = (short) arcWidth;
        this.commands[this.size++] = (short) arcHeight;
    }

    /**
     * The sprite's anchor field counts pending visible draws. At anchor 0 the transform is applied
     * for this size first, and a visible sprite then has anchor raised by one, which flush lowers
     * after drawing. Recording a visible sprite twice from anchor 0 applies the transform once and
     * leaves anchor at 2.
     */
    public final void addSub(Sprite e, int x, int y, int width, int height) {
        if (this.size + 6 > this.capacity) {
            grow(128);
        }
        this.commands[this.size++] = CMD_DRAWSPRITE;
        this.commands[this.size++] = (short) addRef(e);
        this.commands[this.size++] = (short) x;
        this.commands[this.size++] = (short) y;
        this.commands[this.size++] = (short) width;
        this.commands[this.size++] = (short) height;
        if (e.anchor == 0) {
            e.applyTransform(width, height);
        }
        if (e.visible) {
            e.anchor = (byte) (e.anchor + 1);
        }
    }

    public final void addFillRect(int x, int y, int width, int height) {
        if (this.size + 5 > this.capacity) {
            grow(128);
        }
        this.commands[this.size++] = CMD_FILLRECT;
        this.commands[this.size++] = (short) x;
        this.commands[this.size++] = (short) y;
        this.commands[this.size++] = (short) width;
        this.commands[this.size++] = (short) height;
    }

    public final void addFillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (this.size + 7 > this.capacity) {
            grow(128);
        }
        this.commands[this.size++] = CMD_FILLROUNDRECT;
        this.commands[this.size++] = (short) x;
        this.commands[this.size++] = (short) y;
        this.commands[this.size++] = (short) width;
        this.commands[this.size++] = (short) height;
        this.commands[this.size++] = (short) arcWidth;
        this.commands[this.size++] = (short) arcHeight;
    }

    /**
     * The text value and the font are both stored by reference, followed by the position and the
     * Graphics anchor bits.
     */
    public final void addText(TextValue v, GlyphFont f, int x, int y, int anchor) {
        if (this.size + 6 > this.capacity) {
            grow(128);
        }
        this.commands[this.size++] = CMD_DRAWTEXT;
        this.commands[this.size++] = (short) addRef(v);
        this.commands[this.size++] = (short) addRef(f);
        this.commands[this.size++] = (short) x;
        this.commands[this.size++] = (short) y;
        this.commands[this.size++] = (short) anchor;
    }

    public final void addClip(int x, int y, int width, int height) {
        // The requested clip is narrowed to the current frame's clip at head+3..head+6 through
        // Rect.intersection, and tmpRect's fields are what get recorded.
        clipRect.set(this.commands[this.head + 3], this.commands[this.head + 4], this.commands[this.head + 5], this.commands[this.head + 6]);
        tmpRect.set(x, y, width, height);
        Rect.intersection(tmpRect, tmpRect, clipRect);
        if (this.size + 5 > this.capacity) {
            grow(128);
        }
        this.commands[this.size++] = CMD_CLIP;
        this.commands[this.size++] = (short) tmpRect.x;
        this.commands[this.size++] = (short) tmpRect.y;
        this.commands[this.size++] = (short) tmpRect.width;
        this.commands[this.size++] = (short) tmpRect.height;
    }

    /**
     * Splits the 32-bit color into two shorts, high half first. For 0x00FF8040 the shorts are 255
     * and a negative short with bits 0x8040; flush masks each with 65535 and joins them back into
     * 0x00FF8040.
     */
    public final void addColor(int color) {
        if (this.size + 3 > this.capacity) {
            grow(128);
        }
        this.commands[this.size++] = CMD_COLOR;
        this.commands[this.size++] = (short) (color >> 16);
        this.commands[this.size++] = (short) color;
    }

    /**
     * Opens a frame of 10 shorts: the opcode, the previous head, x, y, the clip rectangle, and two
     * slots that flush fills. head moves to the slot holding the previous head, which chains
     * frames so flush can walk back to the enclosing one.
     */
    public final void addTranslate(int x, int y, Rect clip) {
        if (this.size + 10 > this.capacity) {
            grow(128);
        }
        this.commands[this.size++] = CMD_TRANSLATE;
        this.commands[this.size] = (short) this.head;
        this.head = this.size++;
        this.commands[this.size++] = (short) x;
        this.commands[this.size++] = (short) y;
        this.commands[this.size++] = (short) clip.x;
        this.commands[this.size++] = (short) clip.y;
        this.commands[this.size++] = (short) clip.width;
        this.commands[this.size++] = (short) clip.height;
        // two slots for the positions of the last clip and color commands
        this.size += 2;
    }

    /**
     * anchor bits follow Graphics: without RIGHT, HCENTER, BOTTOM or VCENTER the point is taken as
     * top-left.
     */
    public static void drawText(TextValue text, GlyphFont font, int x, int y, int anchor, Graphics g) {
        int h = font.height;
        byte[][] widths = font.glyphWidths;
        // HCENTER shifts left by half the measured width, so 40 pixels wide moves x back by 20,
        // and RIGHT shifts by the full width.
        if ((anchor & Graphics.RIGHT) != 0 || (anchor & Graphics.HCENTER) != 0) {
            int w = font.stringWidth(text);
            x -= (anchor & Graphics.RIGHT) != 0 ? w : w / 2;
        }
        // BOTTOM lifts the text by the whole font height and VCENTER by half of it, using
        // font.height rather than measuring.
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        // Without a glyph set the platform font draws the text with TOP|LEFT, since the anchor
        // offset was already applied above.
        if (font.glyphSet == null) {
            g.drawString(text.getText(), x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Image img = font.glyphSet.getImage();
        for (int i = 0; i < text.length(); i++) {
            int index = font.charIndex(text.charAt(i));
            // Characters the font has no index for are drawn as a 6-pixel-wide solid red box of
            // the font height, which also leaves the color red for later commands.
            if (index < 0) {
                g.setColor(16711680);
                g.fillRect(x, y, 6, h);
                x += 6;
            } else {
                // In the glyph record, byte 0 is the number of pieces and byte 1 the advance
                // width. Each piece is 40 bits starting at bit 32: a 10-bit source x and y, a
                // 5-bit width and height stored minus one (1 to 32 pixels), and 5-bit x and y
                // offsets from the pen.
                for (int k = 0; k < widths[index][0]; k++) {
                    g.drawRegion(img, ByteUtils.readBits(10, widths[index], 32 + (k * 40)), ByteUtils.readBits(10, widths[index], 42 + (k * 40)), ByteUtils.readBits(5, widths[index], 52 + (k * 40)) + 1, ByteUtils.readBits(5, widths[index], 57 + (k * 40)) + 1, 0, x + ByteUtils.readBits(5, widths[index], 62 + (k * 40)), y + ByteUtils.readBits(5, widths[index], 67 + (k * 40)), Graphics.TOP | Graphics.LEFT);
                }
                // Advances by the glyph's width plus the font's letter spacing.
                x += widths[index][1] + font.letterSpacing;
            }
        }
    }

    /**
     * Replays the stream onto g within clip. The Rect passed as clip is translated in place along
     * with g on each translate frame, and only opcode 11 moves it back. Any exception, including
     * an unknown opcode, is printed and ends the replay with g left as it stood.
     */
    public final void flush(Graphics g, Rect clip) {
        try {
            clipRect.copyFrom(clip);
            g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            int cursor = -1;
            while (true) {
                // Each case consumes exactly its operands, so cursor ends on the command's last
                // short and the next pre-increment reads an opcode.
                if (cursor >= this.size - 1) {
                    break;
                }
                switch (this.commands[++cursor]) {
                    case 0:
                        // Opcode 0 draws the image of a referenced object at x and y with an
                        // anchor value.
                        Image img = ((Sprite2) this.refs[this.commands[++cursor]]).getImage();
                        g.drawImage(img, this.commands[++cursor], this.commands[++cursor], this.commands[++cursor]);
                        break;
                    case 1:
                        g.drawLine(this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor]);
                        break;
                    case CMD_DRAWRECT:
                        g.drawRect(this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor]);
                        break;
                    case CMD_DRAWROUNDRECT:
                        g.drawRoundRect(this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor]);
                        break;
                    case CMD_DRAWSPRITE:
                        Sprite s = (Sprite) this.refs[this.commands[++cursor]];
                        s.draw(g, this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor]);
                        // Matches the count added in addSub for visible sprites; a sprite recorded
                        // while hidden got none.
                        if (s.anchor > 0) {
                            s.anchor = (byte) (s.anchor - 1);
                        }
                        break;
                    case CMD_FILLRECT:
                        g.fillRect(this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor]);
                        break;
                    case CMD_FILLROUNDRECT:
                        g.fillRoundRect(this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], this.commands[++cursor]);
                        break;
                    case CMD_DRAWTEXT:
                        TextValue v = (TextValue) this.refs[this.commands[++cursor]];
                        GlyphFont f = (GlyphFont) this.refs[this.commands[++cursor]];
                        drawText(v, f, this.commands[++cursor], this.commands[++cursor], this.commands[++cursor], g);
                        break;
                    case CMD_CLIP:
                        // Notes this clip's position in the current frame so opcode 11 can restore
                        // it later. The clip itself is applied intersected with the frame's clip.
                        this.commands[this.head + 7] = (short) cursor;
                        tmpRect.set(this.commands[cursor + 1], this.commands[cursor + 2], this.commands[cursor + 3], this.commands[cursor + 4]);
                        Rect.intersection(tmpRect, tmpRect, clipRect);
                        g.setClip(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
                        cursor += 4;
                        break;
                    case CMD_COLOR:
                        // Notes the color command's position in the current frame for the same
                        // restore.
                        this.commands[this.head + 8] = (short) cursor;
                        int high = this.commands[++cursor];
                        g.setColor(((high & 65535) << 16) | (this.commands[++cursor] & 65535));
                        break;
                    case CMD_TRANSLATE:
                        // head now points at the frame's previous-head slot, matching the layout
                        // written by addTranslate.
                        this.head = ++cursor;
                        int dx = this.commands[++cursor];
                        int dy = this.commands[++cursor];
                        g.translate(dx, dy);
                        // clip moves opposite to g so it stays aligned with the new origin before
                        // being intersected with the recorded frame clip.
                        clip.translate(-dx, -dy);
                        clipRect.set(this.commands[cursor + 1], this.commands[cursor + 2], this.commands[cursor + 3], this.commands[cursor + 4]);
                        cursor += 4;
                        Rect.intersection(clipRect, clipRect, clip);
                        g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                        // A new frame starts with color 0 and -1 in both trailing slots, meaning
                        // no clip or color command yet; these writes change commands during
                        // replay.
                        g.setColor(0);
                        this.commands[++cursor] = -1;
                        this.commands[++cursor] = -1;
                        break;
                    // Closes the innermost frame. It undoes the frame's offset on g and clip,
                    // steps head back to the enclosing frame, and reapplies that frame's clip
                    // intersected with its last recorded clip, then its last color, or 0 if it had
                    // none.
                    case 11:
                        int frameX = this.commands[this.head + 1];
                        int frameY = this.commands[this.head + 2];
                        g.translate(-frameX, -frameY);
                        clip.translate(frameX, frameY);
                        this.head = this.commands[this.head];
                        clipRect.set(this.commands[this.head + 3], this.commands[this.head + 4], this.commands[this.head + 5], this.commands[this.head + 6]);
                        Rect.intersection(clipRect, clipRect, clip);
                        int lastClip = this.commands[this.head + 7];
                        if (lastClip == -1) {
                            tmpRect.copyFrom(clipRect);
                        } else {
                            tmpRect.set(this.commands[lastClip + 1], this.commands[lastClip + 2], this.commands[lastClip + 3], this.commands[lastClip + 4]);
                            Rect.intersection(tmpRect, tmpRect, clipRect);
                        }
                        g.setClip(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
                        int lastColor = this.commands[this.head + 8];
                        if (lastColor == -1) {
                            g.setColor(0);
                            break;
                        } else {
                            g.setColor(((this.commands[lastColor + 1] & 65535) << 16) | (this.commands[lastColor + 2] & 65535));
                            break;
                        }
                    default:
                        throw new Exception("Flush method not implemented! (" + this.commands[cursor] + ")");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
