/*
 * Decodes a packed binary animation into per-track lists of drawing commands, and replays one
 * track into a CommandBuffer as sprite, filled-rectangle and text draws. The static load must run
 * before any instance is built, because it indexes a shared block of commands into data and
 * offsets and allocates the scratch state array that the constructor reads. The constructor makes
 * two passes over the encoded bytes: the first sizes commands and elements, and the second decodes
 * each command through readCommand into state and copies it into commands. Registry ids in decoded
 * commands are swapped for slot numbers into elements, which playFrameClipped and getFrameBox then
 * read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Animation extends PooledObject {

    /**
     * Row i holds the track's 16-bit header at index 0, then the start index in commands of each
     * of its commands; drawing walks from index 1 onward.
     */
    public short[][] tracks; //pentru fiecare track: antetul si indicii comenzilor din commands
    /**
     * Flat array where each command is its opcode, x and y, then opcode-specific values, taking
     * opBits[opcode] shorts in all.
     */
    public short[] commands; //comenzile tuturor track-urilor
    /**
     * Slots filled from Registry.objects by the constructor: sprite commands use one slot, and
     * text commands use two (font, then text value). A null slot makes drawing skip that command.
     */
    public Object[] elements; // referintele catre obiectele folosite in animatie
    public short x;
    public short y;
    public short width;
    public short height;
    /**
     * Element slots each 4-bit opcode takes; the constructor sums these to size elements.
     */
    private static int[] opSlots = {1, 1, 0, 2, 0, 0, 0, 1};
    /**
     * Shorts a decoded command occupies in commands, copied into stateSize by readCommand; the
     * largest value, 9, matches the length of state.
     */
    private static int[] opBits = {4, 5, 9, 9, 9, 9, 9, 5};
    /**
     * Byte length of an encoded command by opcode, added to byte offsets to step over it.
     */
    private static int[] opCodeBits = {6, 7, 7, 8, 8, 9, 8, 7};
    /**
     * Scratch shared by every instance: readCommand decodes one command into it, and the
     * constructor also passes its totals through the first four entries. It is null until load has
     * run.
     */
    private static short[] state;
    private static int stateSize;
    public static byte[] data;
    /**
     * Byte position in data of each shared command; an encoded command with its high bit set
     * refers to one of these by index.
     */
    public static short[] offsets;
    public static Rect clipBox;

    /**
     * Passes each element to Interpreter.release when this pooled object is reset.
     */
    protected final void reset() {
        if (elements != null) {
            for (int i = 0; i < elements.length; i++) {
                Interpreter.release(elements[i]);
            }
        }
    }

    /**
     * The header is four big-endian shorts, then a track count byte; each track is a 2-byte
     * header, a command count byte and that many commands. If a command's first byte has bit 0x80
     * set, its low 7 bits and the next byte form an index into offsets and the reference takes 3
     * bytes; otherwise the command is inline and takes opCodeBits of its opcode.
     */
    public Animation(byte[] animsRaw, int offset) {

        super((byte) 18);

        this.x = (short) (((animsRaw[offset]) & 0xFF) << 8 | (animsRaw[offset + 1]) & 0xFF);
        offset += 2;
        this.y = (short) (((animsRaw[offset]) & 0xFF) << 8 | (animsRaw[offset + 1]) & 0xFF);
        offset += 2;
        this.width = (short) (((animsRaw[offset]) & 0xFF) << 8 | (animsRaw[offset + 1]) & 0xFF);
        offset += 2;
        this.height = (short) (((animsRaw[offset]) & 0xFF) << 8 | (animsRaw[offset + 1]) & 0xFF);
        offset += 2;
        int offset2 = offset;
        int tmp_count = 0;
        int tmp_count_slots = 0;
        int index = 0;
        this.tracks = new short[animsRaw[offset++]][];

        //numara comenzile si sloturile fiecarui track
        for (int i = 0; i < tracks.length; i++) {
            // The first pass only sizes, so the track header is skipped here and read in the
            // second pass.
            offset += 2;
            int count = animsRaw[offset++];
            for (int j = 0; j < count; j++) {

                int s = 0;
                if ((animsRaw[offset] & 0x80) != 0) {
                    index = ((animsRaw[offset] & 0x7F) << 8) + (animsRaw[offset + 1] & 0xFF);
                    // For a reference, the opcode is the top 4 bits of the shared command in data.
                    // Example: bytes 0x80 0x05 give index 5.
                    s = ByteUtils.readBits(4, data, offsets[index] << 3);
                    offset += 3;
                } else {
                    s = ByteUtils.readBits(4, animsRaw, offset << 3);
                    offset += opCodeBits[s];
                }
                tmp_count += opBits[s];
                tmp_count_slots += opSlots[s];
            }
            tracks[i] = new short[count + 1];
        }

        // The totals travel through state as high and low 16-bit halves and are rebuilt just
        // below, which needs state to be allocated already.
        this.state[0] = (short) (tmp_count >> 16);
        this.state[1] = (short) (tmp_count);
        this.state[2] = (short) (tmp_count_slots >> 16);
        this.state[3] = (short) (tmp_count_slots);
        int count = ((this.state[0] & 0xFFFF) << 16) | (this.state[1] & 0xFFFF);
        int count2 = ((this.state[2] & 0xFFFF) << 16) | (this.state[3] & 0xFFFF);
        this.commands = new short[count];
        this.elements = new Object[count2];
        short[] arr = new short[count2];

        try {

            int u16 = 0;
            int u32 = 0;
            int slot = 0;

            short[] dst = commands;
            short[][] dra = tracks;
            short[] ids = arr;
            offset = offset2;

            count = animsRaw[offset++];
            for (int i = 0; i < count; i++) {
                u16 = ((animsRaw[offset]) & 0xFF) << 8 | (animsRaw[offset + 1]) & 0xFF;
                offset += 2;
                dra[i][0] = (short) (u16);

                count2 = animsRaw[offset++];

                for (int j = 0; j < count2; j++) {
                    dra[i][j + 1] = (short) (u32);

                    if ((animsRaw[offset] & 0x80) != 0) {
                        index = ((animsRaw[offset] & 0x7F) << 8) + (animsRaw[offset + 1] & 0xFF);

                        offset += 3;
                        this.readCommand(data, offsets[index]);

                    } else {
                        this.readCommand(animsRaw, offset);
                        offset += opCodeBits[this.state[0]];
                    }

                    // Registry ids in the decoded command are replaced by the slot they are kept
                    // under, so commands hold slot numbers. Example: if the first sprite command
                    // has id 40, ids[0] becomes 40 and state[3] becomes 0.
                    switch (this.state[0]) {
                        case 0:
                        case 1:
                        case 7: //sprite
                            ids[slot] = this.state[3];
                            this.state[3] = (short) slot;
                            break;
                        // For text, the font id moves into ids at slot and state[5] becomes slot;
                        // slot+1 gets registry id 0 for the text value, and state[7] points at it.
                        case 3: //text
                            ids[slot] = this.state[5];
                            this.state[5] = (short) slot;
                            ids[slot + 1] = 0;
                            this.state[7] = (short) (slot + 1);
                            break;
                    }
                    // Exactly stateSize shorts are copied, so each opcode's layout in commands
                    // follows the state order set by readCommand.
                    System.arraycopy(this.state, 0, dst, u32, stateSize);
                    u32 += stateSize;
                    slot += opSlots[this.state[0]];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //preia obiectele referite din Registry

        Object[] registryElements = Registry.objects;

        // Only non-null registry entries are copied; other slots stay null, and their commands are
        // skipped when drawn.
        for (int i = 0; i < arr.length; i++) {
            if (registryElements[arr[i]] != null) {
                elements[i] = registryElements[arr[i]];
            }
        }
    }

    public Animation() {
        super((byte) 18);
    }

    /**
     * Copies position and size, and puts commands and tracks in new arrays; elements gets a new
     * array that holds the same object references.
     */
    public static Animation copy(Animation source) {
        Animation destination = new Animation();
        destination.x = source.x;
        destination.y = source.y;
        destination.width = source.width;
        destination.height = source.height;
        destination.commands = new short[source.commands.length];
        System.arraycopy(source.commands, 0, destination.commands, 0, source.commands.length);
        destination.tracks = new short[source.tracks.length][];
        for (int i = 0; i < source.tracks.length; i++) {
            destination.tracks[i] = new short[source.tracks[i].length];
            System.arraycopy(source.tracks[i], 0, destination.tracks[i], 0, source.tracks[i].length);
        }
        destination.elements = new Object[source.elements.length];
        System.arraycopy(source.elements, 0, destination.elements, 0, source.elements.length);
        return destination;
    }

    /**
     * Reads from bit offset*8: a 4-bit opcode, then x and y as 12-bit values, then opcode-specific
     * fields into state[3] onward.
     */
    private static void readCommand(byte[] data2, int offset) {
        int index = offset << 3;

        Animation.state[0] = (short) ByteUtils.readBits(4, data2, index);
        index += 4;
        stateSize = opBits[Animation.state[0]];
        Animation.state[1] = (short) ByteUtils.readBits(12, data2, index);
        index += 12;
        Animation.state[2] = (short) ByteUtils.readBits(12, data2, index);
        index += 12;

        // Bit 0x800 is the sign and the low 11 bits are the size, so 0x805 becomes -5.
        if ((Animation.state[1] & 0x800) != 0) {
            Animation.state[1] &= ~0x800;
            Animation.state[1] = (short) -Animation.state[1];
        }
        if ((Animation.state[2] & 0x800) != 0) {
            Animation.state[2] &= ~0x800;
            Animation.state[2] = (short) -Animation.state[2];
        }

        switch (Animation.state[0]) {
            case 0:
                Animation.state[3] = (short) ByteUtils.readBits(16, data2, index);
                break;
            case 1:
                Animation.state[3] = (short) ByteUtils.readBits(16, data2, index);
                index += 16;
                Animation.state[4] = (short) ByteUtils.readBits(8, data2, index);
                break;
            // Opcode 2 gets two 9-bit sizes and 255 in both state[5] and state[6];
            // playFrameClipped joins those two into its colour.
            case 2:
                Animation.state[3] = (short) ByteUtils.readBits(9, data2, index);
                index += 9;
                Animation.state[4] = (short) ByteUtils.readBits(9, data2, index);
                Animation.state[5] = 255;
                Animation.state[6] = 255;
                break;
            // Opcode 3 reads a 9-bit width and height, a 5-bit font id and a 3-bit alignment, and
            // sets state[7] to 0 for the text slot that the constructor fills in.
            case 3:
                Animation.state[3] = (short) ByteUtils.readBits(9, data2, index);
                index += 9;
                Animation.state[4] = (short) ByteUtils.readBits(9, data2, index);
                index += 9;
                Animation.state[5] = (short) ByteUtils.readBits(5, data2, index);
                index += 5;
                Animation.state[6] = (short) ByteUtils.readBits(3, data2, index);
                Animation.state[7] = 0;
                break;
            case 7:
                Animation.state[3] = (short) ByteUtils.readBits(16, data2, index);
                index += 16;
                Animation.state[4] = (short) ByteUtils.readBits(8, data2, index);
                break;
            // An unknown opcode leaves state[3] onward as the previous command left them.
            default:
                System.out.println("CONTROL ANIMATIE NEIMPLEMENTAT: " + Animation.state[0]);
                break;
        }

    }

    public final void playFrame(int track, CommandBuffer canvas) {
        playFrameClipped(track, canvas, null);
    }

    /**
     * Track numbers out of range draw nothing. When clipRect is given, any command whose box
     * misses it is skipped.
     */
    public final void playFrameClipped(int track, CommandBuffer canvas, Rect clipRect) {
        if (track < 0 || track >= tracks.length) {
            return;
        }
        if (clipRect != null && Animation.clipBox == null) {
            Animation.clipBox = new Rect(0, 0, 0, 0);
        }

        short[] tr = tracks[track];

        int cc = tr.length;
        int i = 1;
        while (i <= cc - 1) {
            int u16 = tr[i];
            short[] com = this.commands;
            int u32 = u16;
            i++;
            short type = com[u32];
            u32++;
            int x = com[u32];
            u32++;
            short y = com[u32];
            u32++;

            //CLIP!
            if (clipRect != null) {
                int width = 0, height = 0;
                // Sprite commands take their box size from the sprite; opcodes 2 and 3 take it
                // from their stored width and height.
                if (type != 3 && type != 2) {
                    Sprite sprite = (Sprite) elements[com[u32]];
                    if (sprite == null) {
                        continue;
                    }
                    width = sprite.width;
                    height = sprite.height;
                } else {
                    width = com[u32];
                    height = com[u32 + 1];
                }
                clipBox.set(x, y, width, height);
                if (!Rect.intersects(clipBox, clipRect)) {  //sare peste comenzile din afara zonei de clip
                    continue;
                }
            }
            int color;
            switch (type) {
                case 0: //sprite image
                case 1: //alpha layer
                case 7: //sprite image cu alpha
                    Sprite spr = (Sprite) elements[com[u32]];
                    if (spr != null) { //doar tipurile 1 si 7 au alpha propriu, restul se deseneaza la 255
                        canvas.addSub(spr, x, y, type == 1 || type == 7 ? (int) com[u32 + 1] : 255, 0);
                    }
                    break;
                case 2: //sprite color
                    // The colour comes from the two shorts after width and height, and 0xFF00FF
                    // means no fill.
                    color = (this.commands[u32 + 2] & 0xFFFF) << 16 | (this.commands[u32 + 3] & 0xFFFF);
                    if (color != 0xFF00FF) {
                        canvas.addColor(color);
                        canvas.addFillRect(x, y, this.commands[u32], this.commands[u32 + 1]);
                    }
                    break;
                case 3: //text
                    GlyphFont font = (GlyphFont) elements[this.commands[u32 + 2]];
                    TextValue val = (TextValue) elements[this.commands[u32 + 4]];
                    short uId = this.commands[u32 + 3];
                    int w = this.commands[u32];
                    if (font != null) {
                        if (val != null) {
                            switch (uId) {
                                case 1: //centrat
                                    // The shift binds last, so this adds half of w minus the text
                                    // width; with w 100 and text width 40, x moves by 30. Any
                                    // other alignment value keeps x.
                                    x += w - font.stringWidth(val) >> 1;
                                    break;
                                case 2: //aliniat la dreapta
                                    // With w 100 and text width 40, x moves by 60.
                                    x = x + this.commands[u32] - font.stringWidth(val);
                                    break;
                            }
                            canvas.addText(val, font, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * objFrame is zero-based and index 0 is the header, so objFrame 0 reads tracks[animFrame][1].
     * Returns null when either index is out of range.
     */
    public final Rect getFrameBox(int animFrame, int objFrame) { //dreptunghiul comenzii objFrame din track-ul animFrame
        int frame = objFrame + 1;
        if (animFrame < 0 || animFrame >= this.tracks.length || frame < 1 || this.tracks[animFrame].length <= frame) {
            return null;
        }

        int u16 = tracks[animFrame][frame];
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        short type = this.commands[u16++];
        x = this.commands[u16++];
        y = this.commands[u16++];
        switch (type) {
            case 0:
            case 1:
            case 7: {
                // A sprite that is not loaded gives a box of no size at the command's place.
                Sprite sprite = (Sprite) elements[this.commands[u16]];
                if (sprite != null) {
                    w = sprite.width;
                    h = sprite.height;
                }
                break;
            }
            case 2: {
                w = commands[u16++];
                h = commands[u16];
                break;
            }
            case 3: {
                w = this.commands[u16++];
                h = this.commands[u16];
                break;
            }
            default:
                break;
        }
        return new Rect(x, y, w, h);
    }

    /**
     * Reads a length byte l and skips ceil(l/2) bytes (l of 5 skips 3), then a 2-byte count of
     * shared commands. It records each command's position relative to the block start and steps by
     * opCodeBits of its opcode. The block up to the last command is copied into data, so offsets
     * index data directly.
     */
    public static void load(byte[] int_buffer, int offset) {
        int int_buffer2 = offset;
        byte l = int_buffer[offset++];
        l = (byte) (l % 2 == 0 ? l / 2 : l / 2 + 1);
        byte[] spr = new byte[l];
        System.arraycopy(int_buffer, offset, spr, 0, spr.length);
        offset += spr.length;
        int count = 0;
        count = ((int_buffer[offset]) & 0xFF) << 8 | ((int_buffer[offset + 1]) & 0xFF);
        offset += 2;
        Animation.offsets = new short[count];
        try {
            for (int i = 0; i < count; i++) {
                Animation.offsets[i] = (short) (offset - int_buffer2);
                offset += opCodeBits[ByteUtils.readBits(4, int_buffer, offset << 3)];
            }
            Animation.data = new byte[offset - int_buffer2];
            System.arraycopy(int_buffer, int_buffer2, data, 0, data.length);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Animation.stateSize = 0;
        // Nine entries fit the longest command.
        Animation.state = new short[9];
    }
}
