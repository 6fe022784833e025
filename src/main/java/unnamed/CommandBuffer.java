package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Records drawing operations into a flat short array and replays them later in flush. Each entry
 * is an opcode followed by its operands; object operands are stored as indexes into refs.
 * Coordinates are cast to short, so values outside -32768..32767 wrap.
 */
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
    public final int width;
    public final int height;
    public short[] commands;
    /**
     * Released through Interpreter.release when this pooled object is reset.
     */
    public Rect current;
    public int capacity;
    public int size;
    /**
     * Slot index of the open translate frame (the slot holding the previous head), or -1 before
     * any frame exists. Frames form a linked chain through that slot.
     */
    public int head;
    private Object[] refs;
    private int refCapacity;
    private int refCount;
    private static Rect clipRect;
    private static Rect tmpRect;
    public static PooledObject active;

    protected final void reset() {
        Interpreter.release(this.current);
    }

    /**
     * The static rectangles are shared by every buffer and created by the first construction.
     * active is set only while the constructor runs and is null afterwards.
     */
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
        clear();
        active = null;
    }

    /**
     * Empties the buffer for reuse and opens a root translate frame covering width x height, so
     * addClip always has a frame to read at head + 3..6.
     */
    public final void clear() {
        // Null the used refs so the array holds no stale objects; capacity is kept.
        for (int i = 0; i < this.refCount; i++) {
            this.refs[i] = null;
        }
        this.refCount = 0;
        this.size = 0;
        this.head = -1;
        this.current = null;
        clipRect.set(0, 0, this.width, this.height);
        addTranslate(0, 0, clipRect);
    }

    /**
     * The argument is ignored: growth is always 128 shorts. Callers need at most 10 slots per
     * command, so one step is enough.
     */
    public void grow(int n) {
        short[] temp = new short[this.capacity + 128];
        System.arraycopy(this.commands, 0, temp, 0, this.capacity);
        this.commands = temp;
        this.capacity = this.commands.length;
    }

    /**
     * Returns the slot index, which callers store as a short operand, so more than 32767 refs per
     * buffer would wrap.
     */
    public int addRef(Object ref) {
        if (this.refCount == this.refCapacity) {
            Object[] temp = new Object[this.refCapacity + 16];
            System.arraycopy(this.refs, 0, temp, 0, this.refCapacity);
            this.refs = temp;
            this.refCapacity += 16;
        }
        this.refs[this.refCount] = ref;
        int i = this.refCount;
        this.refCount++;
        return i;
    }

    public final void addRect(int x, int y, int width, int height) {
        // A rect takes 5 slots: opcode, x, y, width, height.
        if (this.size + 5 > this.capacity) {
            grow(128);
        }
        short[] sArr = this.commands;
        int i = this.size;
        this.size = i + 1;
        sArr[i] = CMD_DRAWRECT;
        short[] sArr2 = this.commands;
        int i2 = this.size;
        this.size = i2 + 1;
        sArr2[i2] = (short) x;
        short[] sArr3 = this.commands;
        int i3 = this.size;
        this.size = i3 + 1;
        sArr3[i3] = (short) y;
        short[] sArr4 = this.commands;
        int i4 = this.size;
        this.size = i4 + 1;
        sArr4[i4] = (short) width;
        short[] sArr5 = this.commands;
        int i5 = this.size;
        this.size = i5 + 1;
        sArr5[i5] = (short) height;
    }

    /**
     * Layout is 7 slots: opcode, x, y, width, height, arcWidth, arcHeight.
     */
    public final void addRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (this.size + 7 > this.capacity) {
            grow(128);
        }
        short[] sArr = this.commands;
        int i = this.size;
        this.size = i + 1;
        sArr[i] = CMD_DRAWROUNDRECT;
        short[] sArr2 = this.commands;
        int i2 = this.size;
        this.size = i2 + 1;
        sArr2[i2] = (short) x;
        short[] sArr3 = this.commands;
        int i3 = this.size;
        this.size = i3 + 1;
        sArr3[i3] = (short) y;
        short[] sArr4 = this.commands;
        int i4 = this.size;
        this.size = i4 + 1;
        sArr4[i4] = (short) width;
        short[] sArr5 = this.commands;
        int i5 = this.size;
        this.size = i5 + 1;
        sArr5[i5] = (short) height;
        short[] sArr6 = this.commands;
        int i6 = this.size;
        this.size = i6 + 1;
        sArr6[i6] = (short) arcWidth;
        short[] sArr7 = this.commands;
        int i7 = this.size;
        this.size = i7 + 1;
        sArr7[i7] = (short) arcHeight;
    }

    /**
     * Layout is 6 slots: opcode, sprite ref, x, y, width, height.
     */
    public final void addSub(Sprite e, int x, int y, int width, int height) {
        if (this.size + 6 > this.capacity) {
            grow(128);
        }
        short[] sArr = this.commands;
        int i = this.size;
        this.size = i + 1;
        sArr[i] = CMD_DRAWSPRITE;
        short[] sArr2 = this.commands;
        int i2 = this.size;
        this.size = i2 + 1;
        sArr2[i2] = (short) addRef(e);
        short[] sArr3 = this.commands;
        int i3 = this.size;
        this.size = i3 + 1;
        sArr3[i3] = (short) x;
        short[] sArr4 = this.commands;
        int i4 = this.size;
        this.size = i4 + 1;
        sArr4[i4] = (short) y;
        short[] sArr5 = this.commands;
        int i5 = this.size;
        this.size = i5 + 1;
        sArr5[i5] = (short) width;
        short[] sArr6 = this.commands;
        int i6 = this.size;
        this.size = i6 + 1;
        sArr6[i6] = (short) height;
        // anchor acts as a pending-draw counter here: the transform is applied only when no draw
        // is queued, and a visible sprite gets one count added that flush removes after drawing
        // it.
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
        short[] sArr = this.commands;
        int i = this.size;
        this.size = i + 1;
        sArr[i] = CMD_FILLRECT;
        short[] sArr2 = this.commands;
        int i2 = this.size;
        this.size = i2 + 1;
        sArr2[i2] = (short) x;
        short[] sArr3 = this.commands;
        int i3 = this.size;
        this.size = i3 + 1;
        sArr3[i3] = (short) y;
        short[] sArr4 = this.commands;
        int i4 = this.size;
        this.size = i4 + 1;
        sArr4[i4] = (short) width;
        short[] sArr5 = this.commands;
        int i5 = this.size;
        this.size = i5 + 1;
        sArr5[i5] = (short) height;
    }

    public final void addFillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (this.size + 7 > this.capacity) {
            grow(128);
        }
        short[] sArr = this.commands;
        int i = this.size;
        this.size = i + 1;
        sArr[i] = CMD_FILLROUNDRECT;
        short[] sArr2 = this.commands;
        int i2 = this.size;
        this.size = i2 + 1;
        sArr2[i2] = (short) x;
        short[] sArr3 = this.commands;
        int i3 = this.size;
        this.size = i3 + 1;
        sArr3[i3] = (short) y;
        short[] sArr4 = this.commands;
        int i4 = this.size;
        this.size = i4 + 1;
        sArr4[i4] = (short) width;
        short[] sArr5 = this.commands;
        int i5 = this.size;
        this.size = i5 + 1;
        sArr5[i5] = (short) height;
        short[] sArr6 = this.commands;
        int i6 = this.size;
        this.size = i6 + 1;
        sArr6[i6] = (short) arcWidth;
        short[] sArr7 = this.commands;
        int i7 = this.size;
        this.size = i7 + 1;
        sArr7[i7] = (short) arcHeight;
    }

    /**
     * Layout is 6 slots: opcode, text ref, font ref, x, y, anchor. Two refs are added per call.
     */
    public final void addText(TextValue v, GlyphFont f, int x, int y, int anchor) {
        if (this.size + 6 > this.capacity) {
            grow(128);
        }
        short[] sArr = this.commands;
        int i = this.size;
        this.size = i + 1;
        sArr[i] = CMD_DRAWTEXT;
        short[] sArr2 = this.commands;
        int i2 = this.size;
        this.size = i2 + 1;
        sArr2[i2] = (short) addRef(v);
        short[] sArr3 = this.commands;
        int i3 = this.size;
        this.size = i3 + 1;
        sArr3[i3] = (short) addRef(f);
        short[] sArr4 = this.commands;
        int i4 = this.size;
        this.size = i4 + 1;
        sArr4[i4] = (short) x;
        short[] sArr5 = this.commands;
        int i5 = this.size;
        this.size = i5 + 1;
        sArr5[i5] = (short) y;
        short[] sArr6 = this.commands;
        int i6 = this.size;
        this.size = i6 + 1;
        sArr6[i6] = (short) anchor;
    }

    /**
     * The new clip is intersected with the current frame's clip (head + 3..6) before being stored,
     * so a nested clip can only shrink. clipRect is overwritten as scratch.
     */
    public final void addClip(int x, int y, int width, int height) {
        clipRect.set(this.commands[this.head + 3], this.commands[this.head + 4], this.commands[this.head + 5], this.commands[this.head + 6]);
        tmpRect.set(x, y, width, height);
        Rect.intersection(tmpRect, tmpRect, clipRect);
        if (this.size + 5 > this.capacity) {
            grow(128);
        }
        short[] sArr = this.commands;
        int i = this.size;
        this.size = i + 1;
        sArr[i] = CMD_CLIP;
        short[] sArr2 = this.commands;
        int i2 = this.size;
        this.size = i2 + 1;
        sArr2[i2] = (short) tmpRect.x;
        short[] sArr3 = this.commands;
        int i3 = this.size;
        this.size = i3 + 1;
        sArr3[i3] = (short) tmpRect.y;
        short[] sArr4 = this.commands;
        int i4 = this.size;
        this.size = i4 + 1;
        sArr4[i4] = (short) tmpRect.width;
        short[] sArr5 = this.commands;
        int i5 = this.size;
        this.size = i5 + 1;
        sArr5[i5] = (short) tmpRect.height;
    }

    /**
     * The 32-bit color is split into high and low 16-bit halves; flush rejoins them with masks so
     * the sign of the low half does not spread. Example: 0x00FF8000 is stored as 0x00FF and
     * (short) 0x8000.
     */
    public final void addColor(int color) {
        if (this.size + 3 > this.capacity) {
            grow(128);
        }
        short[] sArr = this.commands;
        int i = this.size;
        this.size = i + 1;
        sArr[i] = CMD_COLOR;
        short[] sArr2 = this.commands;
        int i2 = this.size;
        this.size = i2 + 1;
        sArr2[i2] = (short) (color >> 16);
        short[] sArr3 = this.commands;
        int i3 = this.size;
        this.size = i3 + 1;
        sArr3[i3] = (short) color;
    }

    /**
     * Frame layout is 10 slots: opcode, link to previous head, x, y, clip x, y, width, height,
     * then two reserved slots. head is set to the link slot, so offsets +1..+8 from head address
     * the rest of the frame.
     */
    public final void addTranslate(int x, int y, Rect clip) {
        if (this.size + 10 > this.capacity) {
            grow(128);
        }
        short[] sArr = this.commands;
        int i = this.size;
        this.size = i + 1;
        sArr[i] = CMD_TRANSLATE;
        short[] sArr2 = this.commands;
        int i2 = this.size;
        this.size = i2 + 1;
        sArr2[i2] = (short) this.head;
        this.head = i2;
        short[] sArr3 = this.commands;
        int i3 = this.size;
        this.size = i3 + 1;
        sArr3[i3] = (short) x;
        short[] sArr4 = this.commands;
        int i4 = this.size;
        this.size = i4 + 1;
        sArr4[i4] = (short) y;
        short[] sArr5 = this.commands;
        int i5 = this.size;
        this.size = i5 + 1;
        sArr5[i5] = (short) clip.x;
        short[] sArr6 = this.commands;
        int i6 = this.size;
        this.size = i6 + 1;
        sArr6[i6] = (short) clip.y;
        short[] sArr7 = this.commands;
        int i7 = this.size;
        this.size = i7 + 1;
        sArr7[i7] = (short) clip.width;
        short[] sArr8 = this.commands;
        int i8 = this.size;
        this.size = i8 + 1;
        sArr8[i8] = (short) clip.height;
        // two slots for the positions of the last clip and color commands
        this.size += 2;
    }

    /**
     * anchor bits follow Graphics: 8 is RIGHT, 1 is HCENTER, 32 is BOTTOM, 2 is VCENTER; otherwise
     * the point is taken as top-left.
     */
    public static void drawText(TextValue text, GlyphFont font, int x, int y, int anchor, Graphics g) {
        GlyphFont glyphFont = font;
        int h = font.height;
        GlyphFont glyphFont2 = font;
        byte[][] widths = font.glyphWidths;
        if ((anchor & 8) != 0 || (anchor & 1) != 0) {
            int w = font.stringWidth(text);
            x -= (anchor & 8) != 0 ? w : w / 2;
        }
        if ((anchor & 32) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h / 2;
        }
        // Without a glyph set the platform font draws the text with TOP|LEFT (20), since the
        // anchor offset was already applied above.
        if (font.glyphSet == null) {
            g.drawString(text.getText(), x, y, 20);
            return;
        }
        Image img = font.glyphSet.getImage();
        for (int i = 0; i < text.length(); i++) {
            int index = font.charIndex(text.charAt(i));
            if (index < 0) {
                // A character the font lacks is drawn as a 6-pixel-wide red box of full line
                // height and advances x by 6.
                g.setColor(16711680);
                g.fillRect(x, y, 6, h);
                x += 6;
            } else {
                // Each glyph row begins with a piece count and an advance width; pieces start at
                // bit 32 and use 40 bits each: 10-bit source x and y, 5-bit width-1 and height-1,
                // 5-bit draw offsets x and y.
                for (int k = 0; k < widths[index][0]; k++) {
                    g.drawRegion(img, ByteUtils.readBits(10, widths[index], 32 + (k * 40)), ByteUtils.readBits(10, widths[index], 42 + (k * 40)), ByteUtils.readBits(5, widths[index], 52 + (k * 40)) + 1, ByteUtils.readBits(5, widths[index], 57 + (k * 40)) + 1, 0, x + ByteUtils.readBits(5, widths[index], 62 + (k * 40)), y + ByteUtils.readBits(5, widths[index], 67 + (k * 40)), 20);
                }
                x += widths[index][1] + font.letterSpacing;
            }
        }
    }

    /**
     * Replays all commands against g, starting from the supplied clip. cursor always points at the
     * last slot consumed, so the next opcode is at cursor + 1. clip is translated in place by
     * frames and restored as they close. Any exception, including an unknown opcode, stops replay
     * and is only printed.
     */
    public final void flush(Graphics g, Rect clip) {
        try {
            int i = 0;
            int index = 0;
            clipRect.copyFrom(clip);
            g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            int cursor = -1;
            while (true) {
                if (cursor >= this.size - 1) {
                    break;
                }
                switch (this.commands[cursor + 1]) {
                    // Opcodes 0, 1 and 11 are handled here but have no add method in this class.
                    case 0:
                        int cursor2 = cursor + 1 + 1;
                        Image img = ((Sprite2) this.refs[this.commands[cursor2]]).getImage();
                        int cursor3 = cursor2 + 1;
                        int i2 = this.commands[cursor3];
                        int cursor4 = cursor3 + 1;
                        int i3 = this.commands[cursor4];
                        cursor = cursor4 + 1;
                        g.drawImage(img, i2, i3, this.commands[cursor]);
                        break;
                    case 1:
                        int cursor5 = cursor + 1 + 1;
                        int i4 = this.commands[cursor5];
                        int cursor6 = cursor5 + 1;
                        int i5 = this.commands[cursor6];
                        int cursor7 = cursor6 + 1;
                        int i6 = this.commands[cursor7];
                        cursor = cursor7 + 1;
                        g.drawLine(i4, i5, i6, this.commands[cursor]);
                        break;
                    case 2:
                        int cursor8 = cursor + 1 + 1;
                        int i7 = this.commands[cursor8];
                        int cursor9 = cursor8 + 1;
                        int i8 = this.commands[cursor9];
                        int cursor10 = cursor9 + 1;
                        int i9 = this.commands[cursor10];
                        cursor = cursor10 + 1;
                        g.drawRect(i7, i8, i9, this.commands[cursor]);
                        break;
                    case 3:
                        int cursor11 = cursor + 1 + 1;
                        int i10 = this.commands[cursor11];
                        int cursor12 = cursor11 + 1;
                        int i11 = this.commands[cursor12];
                        int cursor13 = cursor12 + 1;
                        int i12 = this.commands[cursor13];
                        int cursor14 = cursor13 + 1;
                        int i13 = this.commands[cursor14];
                        int cursor15 = cursor14 + 1;
                        int i14 = this.commands[cursor15];
                        cursor = cursor15 + 1;
                        g.drawRoundRect(i10, i11, i12, i13, i14, this.commands[cursor]);
                        break;
                    case 4:
                        int cursor16 = cursor + 1 + 1;
                        Sprite s = (Sprite) this.refs[this.commands[cursor16]];
                        int cursor17 = cursor16 + 1;
                        int i15 = this.commands[cursor17];
                        int cursor18 = cursor17 + 1;
                        int i16 = this.commands[cursor18];
                        int cursor19 = cursor18 + 1;
                        int i17 = this.commands[cursor19];
                        cursor = cursor19 + 1;
                        s.draw(g, i15, i16, i17, this.commands[cursor]);
                        Sprite sprite = s;
                        // Matches the count added in addSub for visible sprites; a sprite recorded
                        // while hidden got none.
                        if (sprite.anchor > 0) {
                            sprite.anchor = (byte) (sprite.anchor - 1);
                        }
                        break;
                    case 5:
                        int cursor20 = cursor + 1 + 1;
                        int i18 = this.commands[cursor20];
                        int cursor21 = cursor20 + 1;
                        int i19 = this.commands[cursor21];
                        int cursor22 = cursor21 + 1;
                        int i20 = this.commands[cursor22];
                        cursor = cursor22 + 1;
                        g.fillRect(i18, i19, i20, this.commands[cursor]);
                        break;
                    case 6:
                        int cursor23 = cursor + 1 + 1;
                        int i21 = this.commands[cursor23];
                        int cursor24 = cursor23 + 1;
                        int i22 = this.commands[cursor24];
                        int cursor25 = cursor24 + 1;
                        int i23 = this.commands[cursor25];
                        int cursor26 = cursor25 + 1;
                        int i24 = this.commands[cursor26];
                        int cursor27 = cursor26 + 1;
                        int i25 = this.commands[cursor27];
                        cursor = cursor27 + 1;
                        g.fillRoundRect(i21, i22, i23, i24, i25, this.commands[cursor]);
                        break;
                    case 7:
                        int cursor28 = cursor + 1 + 1;
                        TextValue v = (TextValue) this.refs[this.commands[cursor28]];
                        int cursor29 = cursor28 + 1;
                        GlyphFont f = (GlyphFont) this.refs[this.commands[cursor29]];
                        int cursor30 = cursor29 + 1;
                        int i26 = this.commands[cursor30];
                        int cursor31 = cursor30 + 1;
                        int i27 = this.commands[cursor31];
                        cursor = cursor31 + 1;
                        drawText(v, f, i26, i27, this.commands[cursor], g);
                        break;
                    case 8:
                        // Saves this clip's position in the frame's reserved slot (head + 7) so
                        // the clip can be restored after a nested frame closes.
                        int cursor32 = cursor + 1;
                        this.commands[this.head + 7] = (short) cursor32;
                        int cursor33 = cursor32 + 1;
                        tmpRect.set(this.commands[cursor33], this.commands[cursor33 + 1], this.commands[cursor33 + 2], this.commands[cursor33 + 3]);
                        Rect.intersection(tmpRect, tmpRect, clipRect);
                        g.setClip(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
                        // Leaves cursor on the last operand, the height.
                        cursor = cursor33 + 3;
                        break;
                    case 9:
                        int cursor34 = cursor + 1;
                        // Saves this color's position in the frame's second reserved slot (head +
                        // 8) for restoring after a nested frame.
                        this.commands[this.head + 8] = (short) cursor34;
                        int i28 = this.commands[cursor34 + 1];
                        cursor = cursor34 + 1 + 1;
                        g.setColor(((i28 & 65535) << 16) | (this.commands[cursor] & 65535));
                        break;
                    case 10:
                        int cursor35 = cursor + 1 + 1;
                        int head = cursor35;
                        // During replay head is recomputed from the stream, so frames are
                        // re-entered in recorded order.
                        this.head = head;
                        int i29 = this.commands[cursor35 + 1];
                        int cursor36 = cursor35 + 1 + 1;
                        int i30 = this.commands[cursor36];
                        g.translate(i29, i30);
                        clip.translate(-i29, -i30);
                        int cursor37 = cursor36 + 1;
                        clipRect.set(this.commands[cursor37], this.commands[cursor37 + 1], this.commands[cursor37 + 2], this.commands[cursor37 + 3]);
                        Rect.intersection(clipRect, clipRect, clip);
                        g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                        // Each new frame starts black with no clip or color command recorded; both
                        // reserved slots are reset to -1.
                        g.setColor(0);
                        short[] sArr = this.commands;
                        int i31 = cursor37 + 3 + 1;
                        sArr[i31] = -1;
                        cursor = i31 + 1;
                        this.commands[cursor] = -1;
                        break;
                    // Closes the frame: undoes its translation, returns to the parent frame, and
                    // restores its last clip or color, or the frame clip and black when none was
                    // recorded.
                    case 11:
                        cursor = cursor + 1;
                        int i32 = this.commands[this.head + 1];
                        int i33 = this.commands[this.head + 2];
                        g.translate(-i32, -i33);
                        clip.translate(i32, i33);
                        this.head = this.commands[this.head];
                        clipRect.set(this.commands[this.head + 3], this.commands[this.head + 4], this.commands[this.head + 5], this.commands[this.head + 6]);
                        Rect.intersection(clipRect, clipRect, clip);
                        int i34 = this.commands[this.head + 7];
                        if (i34 == -1) {
                            tmpRect.copyFrom(clipRect);
                        } else {
                            tmpRect.set(this.commands[i34 + 1], this.commands[i34 + 2], this.commands[i34 + 3], this.commands[i34 + 4]);
                            Rect.intersection(tmpRect, tmpRect, clipRect);
                        }
                        g.setClip(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
                        int i35 = this.commands[this.head + 8];
                        if (i35 == -1) {
                            g.setColor(0);
                            break;
                        } else {
                            g.setColor(((this.commands[i35 + 1] & 65535) << 16) | (this.commands[i35 + 2] & 65535));
                            break;
                        }
                    default:
                        throw new Exception(new StringBuffer().append("Flush method not implemented! (").append((int) this.commands[cursor + 1]).append(")").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
