/*
 * Bridges a register-based script machine to Java code: each entry point picks a case from a type
 * id and an operation id, takes register indexes from operand bytes in state.code, and turns
 * script values into calls on engine, drawing, text, sound and storage classes. Registers in
 * state.stack hold plain ints, object handles into state.objects, or array handles into
 * state.arrays, and 0 stands for null. createObject, invoke and invokeMethod move state.ip past
 * the operand bytes they read, while loadConstant, setStatic, getField and putField get every
 * operand as a parameter and leave ip alone. findIndex picks the typeSpecs entry used to register
 * Java arrays that are handed back to the heap; release, readStringConstant and isCompatible serve
 * the heap, string literals and kind checks.
 */
package unnamed;

import com.ama.dotama.bootstrap.AEEMidlet;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All members are static and work on the one Script held in state, so a single script is served at
 * a time and state must be set before any call.
 */
public final class Interpreter {
    /**
     * Script whose code, stack, objects, arrays, heap and typeSpecs every method here reads; until
     * it is assigned, any call throws NullPointerException.
     */
    public static Script state;
    /**
     * Byte cursor into state.code: loaded from state.ip on entry to the operand-reading methods,
     * pre-incremented before each operand read, and stored back into state.ip on exit. Because it
     * is static, any nested call into these methods made between the load and the store would
     * share the same cursor.
     */
    static int pc;
    /**
     * Register index that receives a result; it is read from code as the last operand byte of an
     * op, after every source index.
     */
    private static int destReg;
    /**
     * Scratch register indexes for up to six source operands, numbered in the order their bytes
     * appear in code; they keep stale values between ops and mean something only right after they
     * are read.
     */
    private static int src1;
    private static int src2;
    private static int src3;
    private static int src4;
    private static int src5;
    private static int src6;

    /**
     * Scans typeSpecs from the front for the entry whose kind, elementType and dims all equal the
     * arguments, so the first match wins if entries repeat. Callers register the Java arrays they
     * return with this index: (4,0,1) for byte[], (3,0,1) for char[], (5,0,1) for short[], (5,0,2)
     * for the outer array of nested shorts, and kind 48 for arrays of handles. The index is
     * narrowed to byte, so an entry at 130 would come back as -126.
     */
    private static byte findIndex(byte kind, byte elementType, byte dims) {
        for (int i = 0; i < state.typeSpecs.length; i++) {
            if (kind == state.typeSpecs[i].kind 
                && elementType == state.typeSpecs[i].elementType 
                && dims == state.typeSpecs[i].dims) {
                return (byte) i;
            }
        }
        // No match gives 0, the same value as a match on the first entry, so a missing spec tags
        // the array with entry 0 and the caller cannot tell the difference.
        return 0;
    }

    // --- createObject ---
    public static void createObject(int dest, int typeId, int opId) {
        // Operand bytes follow the opcode at ip; each "++pc" consumes one register index, and
        // ip is written back at the end so the caller resumes after the last operand byte.
        pc = state.ip;
        // Stays null for any typeId/opId pair that is not listed; the register then gets 0 and,
        // because no operand was read, ip is left where it was.
        PooledObject obj = null;

        switch (typeId) {
            case 3: // Sprite2
                switch (opId) {
                    case 3: // Create(int, int, bool)
                        // Three operand bytes name the registers for two ints and a flag, read in
                        // that order; the flag becomes true for any nonzero value, such as -1 or
                        // 7.
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        obj = new Sprite2(state.stack[src1], state.stack[src2], state.stack[src3] != 0);
                        break;
                }
                break;
            case 5: // Rect
                switch (opId) {
                    case 2: // Create(int, int, int, int)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        // The four register values go to the constructor in the order their bytes
                        // appear after ip.
                        obj = new Rect(state.stack[src1], state.stack[src2], state.stack[src3], state.stack[src4]);
                        break;
                    case 13: // Create(Rect)
                        src1 = state.code[++pc] & 0xFF;
                        // Copy form: the register holds a Rect handle, which is looked up in
                        // state.objects and cast, so a handle to an entry of another class throws
                        // ClassCastException.
                        obj = new Rect((Rect) state.objects[state.stack[src1]]);
                        break;
                }
                break;
            case 7: // TypedBytes
                switch (opId) {
                    case 2: // Create(byte[], byte)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        // The first register is an array handle resolved through state.arrays to a
                        // byte[]; the second is an int narrowed to byte, so 300 arrives as 44 and
                        // 200 as -56.
                        obj = new TypedBytes((byte[]) state.arrays[state.stack[src1]], (byte) state.stack[src2]);
                        break;
                }
                break;
            case 8: // TextValue
                switch (opId) {
                    case 5: // Create(TextValue)
                        src1 = state.code[++pc] & 0xFF;
                        obj = new TextValue((TextValue) state.objects[state.stack[src1]]);
                        break;
                    case 10: // Create(int)
                        src1 = state.code[++pc] & 0xFF;
                        obj = new TextValue(state.stack[src1]);
                        break;
                    case 11: // Create(char)
                        src1 = state.code[++pc] & 0xFF;
                        // Each TextValue overload narrows the register int before construction:
                        // char keeps the low 16 bits unsigned, short the low 16 bits signed, byte
                        // the low 8 bits signed. For example 65600 becomes char 64, and 200
                        // becomes byte -56.
                        obj = new TextValue((char) state.stack[src1]);
                        break;
                    case 12: // Create(byte)
                        src1 = state.code[++pc] & 0xFF;
                        obj = new TextValue((byte) state.stack[src1]);
                        break;
                    case 15: // Create(short)
                        src1 = state.code[++pc] & 0xFF;
                        obj = new TextValue((short) state.stack[src1]);
                        break;
                    case 18: // Create(char[])
                        src1 = state.code[++pc] & 0xFF;
                        obj = new TextValue((char[]) state.arrays[state.stack[src1]]);
                        break;
                    case 19: // Create(bool)
                        src1 = state.code[++pc] & 0xFF;
                        obj = new TextValue(state.stack[src1] != 0);
                        break;
                    case 20: // Create(byte[])
                        src1 = state.code[++pc] & 0xFF;
                        obj = new TextValue((byte[]) state.arrays[state.stack[src1]]);
                        break;
                }
                break;
            case 11: // ScriptBlock
                switch (opId) {
                    case 7: // Create()
                        // A no-argument constructor reads no operand bytes, so pc stays equal to
                        // ip and the write-back below leaves ip unchanged.
                        obj = new ScriptBlock();
                        break;
                }
                break;
            case 13: // ObjectCall
                switch (opId) {
                    case 12: // Create(TextInput)
                        src1 = state.code[++pc] & 0xFF;
                        obj = new ObjectCall((TextInput) state.objects[state.stack[src1]]);
                        break;
                }
                break;
            case 15: // Timer
                switch (opId) {
                    case 11: // Create(int, bool)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        obj = new Timer(state.stack[src1], state.stack[src2] != 0);
                        break;
                    case 12: // Create()
                        obj = new Timer();
                        break;
                }
                break;
            case 19: // RecordStorage
                switch (opId) {
                    case 1: // Create(TextValue)
                        src1 = state.code[++pc] & 0xFF;
                        // The store name comes from a TextValue handle in the register, looked up
                        // in state.objects.
                        obj = new RecordStorage((TextValue) state.objects[state.stack[src1]]);
                        break;
                }
                break;
            case 20: // DateTime
                switch (opId) {
                    case 3: // Create(int, int, int, int, int, int)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        src5 = state.code[++pc] & 0xFF;
                        src6 = state.code[++pc] & 0xFF;
                        // Six operand bytes are read here, the most any create case takes, so ip
                        // advances by six.
                        obj = new DateTime(state.stack[src1], state.stack[src2], state.stack[src3], state.stack[src4], state.stack[src5], state.stack[src6]);
                        break;
                    case 6: // Create()
                        obj = new DateTime();
                        break;
                    case 7: // Create(int, int, int)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        obj = new DateTime(state.stack[src1], state.stack[src2], state.stack[src3]);
                        break;
                }
                break;
            case 21: // RandomSource
                switch (opId) {
                    case 2: // Create()
                        obj = new RandomSource();
                        break;
                    case 4: // Create(int)
                        src1 = state.code[++pc] & 0xFF;
                        // The register int is passed to RandomSource unchanged.
                        obj = new RandomSource(state.stack[src1]);
                        break;
                }
                break;
        }

        // The register receives the new object's poolIndex, which later ops use as the index into
        // state.objects; 0 marks that no object was built.
        state.stack[dest] = obj == null ? 0 : obj.poolIndex;
        // With ip at 20 and a four-register Rect create, pc ends at 24; writing it back is what
        // stops the operand bytes from being decoded again as an opcode.
        state.ip = pc;
    }

    // --- loadConstant ---
    // Loads a type's constant or static value into a register.
    public static void loadConstant(int dest, int typeId, int opId) {
        // Reads no operand bytes and never moves ip. A typeId/opId pair that is not listed falls
        // out of both switches without a write, so stack[dest] keeps whatever it held before.
        switch (typeId) {
            case 1: // GlyphFont
                switch (opId) {
                    case 0:
                        state.stack[dest] = 0;
                        return;
                    case 1:
                        state.stack[dest] = 6;
                        return;
                }
                break;
            case 2: // CommandBuffer
                switch (opId) {
                    case 0:
                        // These six values are the MIDP Graphics anchor constants, which Graphics
                        // lets callers combine with bitwise OR into one anchor.
                        state.stack[dest] = Graphics.BOTTOM;
                        return;
                    case 1:
                        state.stack[dest] = Graphics.RIGHT;
                        return;
                    case 2:
                        state.stack[dest] = Graphics.LEFT;
                        return;
                    case 3:
                        state.stack[dest] = Graphics.HCENTER;
                        return;
                    case 4:
                        state.stack[dest] = Graphics.TOP;
                        return;
                    case 5:
                        state.stack[dest] = Graphics.VCENTER;
                        return;
                }
                break;
            case 4: // Sprite
                switch (opId) {
                    case 0:
                        state.stack[dest] = 3;
                        return;
                    case 1:
                        state.stack[dest] = 0;
                        return;
                    case 2:
                        state.stack[dest] = 19;
                        return;
                    case 3:
                        state.stack[dest] = 2;
                        return;
                    case 4:
                        state.stack[dest] = 18;
                        return;
                    case 5:
                        state.stack[dest] = 16;
                        return;
                    case 6:
                        state.stack[dest] = 1;
                        return;
                    case 7:
                        state.stack[dest] = 17;
                        return;
                }
                break;
            case 9: // ByteUtils
                switch (opId) {
                    case 0:
                        state.stack[dest] = 0;
                        return;
                    case 1:
                        state.stack[dest] = 1;
                        return;
                    // opIds 2, 6, 8, 9, 12, 13 and 14 read the same ByteUtils statics that
                    // setStatic writes under the same opIds; every other opId here returns a fixed
                    // literal. Object statics are returned as handles, and null becomes 0.
                    case 2: // dialog
                        state.stack[dest] = ByteUtils.dialog == null ? 0 : ByteUtils.dialog.poolIndex;
                        return;
                    case 3:
                        state.stack[dest] = 0;
                        return;
                    case 4: // screen height
                        state.stack[dest] = 240;
                        return;
                    case 5:
                        state.stack[dest] = 2;
                        return;
                    case 6: // clipRect
                        state.stack[dest] = ByteUtils.clipRect == null ? 0 : ByteUtils.clipRect.poolIndex;
                        return;
                    case 7: // screen width
                        state.stack[dest] = 320;
                        return;
                    case 8: // currentText
                        state.stack[dest] = ByteUtils.currentText == null ? 0 : ByteUtils.currentText.poolIndex;
                        return;
                    case 9: // splashEnabled
                        // Booleans leave as 1 or 0, which matches the nonzero test setStatic uses
                        // when they are written back.
                        state.stack[dest] = ByteUtils.splashEnabled ? 1 : 0;
                        return;
                    case 10:
                        state.stack[dest] = 1;
                        return;
                    case 11:
                        state.stack[dest] = 2;
                        return;
                    case 12: // initialized
                        state.stack[dest] = ByteUtils.initialized ? 1 : 0;
                        return;
                    case 13: // loaded
                        state.stack[dest] = ByteUtils.loaded ? 1 : 0;
                        return;
                    case 14: // backgroundColor
                        state.stack[dest] = ByteUtils.backgroundColor;
                        return;
                }
                break;
            case 10: // GameEngine
                switch (opId) {
                    // All four GameEngine entries are object handles, with null as 0, and they
                    // mirror setStatic's GameEngine cases opId for opId.
                    case 0: // cache
                        state.stack[dest] = GameEngine.cache == null ? 0 : GameEngine.cache.poolIndex;
                        return;
                    case 1: // eventFactory
                        state.stack[dest] = GameEngine.eventFactory == null ? 0 : GameEngine.eventFactory.poolIndex;
                        return;
                    case 2: // instance
                        state.stack[dest] = GameEngine.instance == null ? 0 : GameEngine.instance.poolIndex;
                        return;
                    case 3: // focusSprite
                        state.stack[dest] = GameEngine.focusSprite == null ? 0 : GameEngine.focusSprite.poolIndex;
                        return;
                }
                break;
            case 14:
                // Type 14 returns only fixed literals; it has no matching setter.
                switch (opId) {
                    case 0:
                        state.stack[dest] = 1;
                        return;
                    case 1:
                        state.stack[dest] = 2;
                        return;
                    case 2:
                        state.stack[dest] = 3;
                        return;
                }
                break;
            case 17: // TextInput
                // Fixed ints, returned as they stand; some opIds share a value, for instance 11
                // and 13 both give -1.
                switch (opId) {
                    case 0:
                        state.stack[dest] = 35;
                        return;
                    case 1:
                        state.stack[dest] = 27;
                        return;
                    case 2:
                        state.stack[dest] = -6;
                        return;
                    case 3:
                        state.stack[dest] = -3;
                        return;
                    case 4:
                        state.stack[dest] = -5;
                        return;
                    case 5:
                        state.stack[dest] = -7;
                        return;
                    case 6:
                        state.stack[dest] = 155;
                        return;
                    case 7:
                        state.stack[dest] = 42;
                        return;
                    case 8:
                        state.stack[dest] = 91;
                        return;
                    case 9:
                        state.stack[dest] = -2;
                        return;
                    case 10:
                        state.stack[dest] = 23;
                        return;
                    case 11:
                        state.stack[dest] = -1;
                        return;
                    case 12:
                        state.stack[dest] = 59;
                        return;
                    case 13:
                        state.stack[dest] = -1;
                        return;
                    case 14:
                        state.stack[dest] = -8;
                        return;
                    case 15:
                        state.stack[dest] = 16711935;
                        return;
                    case 16:
                        state.stack[dest] = -4;
                        return;
                }
                break;
            case 18: // Animation
                // Several opIds map to the same literal, for example 1, 3 and 8 all give 7, so the
                // value alone does not show which opId produced it.
                switch (opId) {
                    case 0:
                        state.stack[dest] = 0;
                        return;
                    case 1:
                        state.stack[dest] = 7;
                        return;
                    case 2:
                        state.stack[dest] = 8;
                        return;
                    case 3:
                        state.stack[dest] = 7;
                        return;
                    case 4:
                        state.stack[dest] = 0;
                        return;
                    case 5:
                        state.stack[dest] = 5;
                        return;
                    case 6:
                        state.stack[dest] = 3;
                        return;
                    case 7:
                        state.stack[dest] = 2;
                        return;
                    case 8:
                        state.stack[dest] = 7;
                        return;
                    case 9:
                        state.stack[dest] = 4;
                        return;
                    case 10:
                        state.stack[dest] = 4;
                        return;
                    case 11:
                        state.stack[dest] = 1;
                        return;
                    case 12:
                        state.stack[dest] = 3;
                        return;
                    case 13:
                        state.stack[dest] = 1;
                        return;
                    case 14:
                        state.stack[dest] = 2;
                        return;
                    case 15:
                        state.stack[dest] = 6;
                        return;
                    case 16:
                        state.stack[dest] = 5;
                        return;
                    case 17:
                        state.stack[dest] = 3;
                        return;
                    case 18:
                        state.stack[dest] = 6;
                        return;
                    case 19:
                        state.stack[dest] = 6;
                        return;
                    case 20:
                        state.stack[dest] = 3;
                        return;
                    case 21:
                        state.stack[dest] = 4;
                        return;
                }
                break;
            case 23: // SoundManager
                // Only opId 1 reads live state, shared with setStatic's SoundManager case; every
                // other opId returns a fixed literal.
                switch (opId) {
                    case 0:
                        state.stack[dest] = 101;
                        return;
                    case 1: // playMode
                        state.stack[dest] = SoundManager.playMode;
                        return;
                    case 2:
                        state.stack[dest] = 100;
                        return;
                    case 3:
                        state.stack[dest] = 105;
                        return;
                    case 4:
                        state.stack[dest] = 100;
                        return;
                    case 5:
                        state.stack[dest] = 2;
                        return;
                    case 6:
                        state.stack[dest] = 0;
                        return;
                    case 7:
                        state.stack[dest] = 103;
                        return;
                    case 8:
                        state.stack[dest] = 104;
                        return;
                    case 9:
                        state.stack[dest] = 1;
                        return;
                    case 10:
                        state.stack[dest] = 102;
                        return;
                }
                break;
            case 25:
                // Type 25 gives only fixed literals under opIds 0 to 3.
                switch (opId) {
                    case 0:
                        state.stack[dest] = 4;
                        return;
                    case 1:
                        state.stack[dest] = 2;
                        return;
                    case 2:
                        state.stack[dest] = 3;
                        return;
                    case 3:
                        state.stack[dest] = 1;
                        return;
                }
                break;
        }
    }

    // --- setStatic ---
    public static void setStatic(int typeId, int opId, int srcReg) {
        // Writes the static that loadConstant reads under the same typeId and opId. Object-typed
        // statics take the handle in stack[srcReg], look it up in state.objects and cast it to the
        // field's class, so a handle of the wrong class throws ClassCastException. Unlisted pairs
        // are ignored, no operand bytes are read and ip is not touched.
        switch (typeId) {
            case 9: // ByteUtils
                switch (opId) {
                    case 2: // dialog
                        ByteUtils.dialog = (GlyphFont) state.objects[state.stack[srcReg]];
                        return;
                    case 6: // clipRect
                        ByteUtils.clipRect = (Rect) state.objects[state.stack[srcReg]];
                        return;
                    case 8: // currentText
                        ByteUtils.currentText = (TextValue) state.objects[state.stack[srcReg]];
                        return;
                    case 9: // splashEnabled = stack[srcReg] != 0
                        // Boolean statics become true for any nonzero register, so both 1 and -1
                        // set them.
                        ByteUtils.splashEnabled = state.stack[srcReg] != 0;
                        return;
                    case 12: // initialized = stack[srcReg] != 0
                        ByteUtils.initialized = state.stack[srcReg] != 0;
                        return;
                    case 13: // loaded = stack[srcReg] != 0
                        ByteUtils.loaded = state.stack[srcReg] != 0;
                        return;
                    case 14: // backgroundColor = stack[srcReg]
                        ByteUtils.backgroundColor = state.stack[srcReg];
                        return;
                }
                break;
            case 10: // GameEngine
                switch (opId) {
                    case 0: // cache
                        GameEngine.cache = (Registry) state.objects[state.stack[srcReg]];
                        return;
                    case 1: // eventFactory
                        GameEngine.eventFactory = (CopyTile) state.objects[state.stack[srcReg]];
                        return;
                    case 2: // instance
                        GameEngine.instance = (GameEngine) state.objects[state.stack[srcReg]];
                        return;
                    case 3: // focusSprite
                        GameEngine.focusSprite = (TextInput) state.objects[state.stack[srcReg]];
                        return;
                }
                break;
            case 23: // SoundManager
                switch (opId) {
                    case 1: // playMode
                        // Stored as the raw int; this method applies no range check.
                        SoundManager.playMode = state.stack[srcReg];
                        return;
                }
                break;
        }
    }

    // --- invoke ---
    public static void invoke(int typeId, int opId) {
        // Same operand protocol as createObject: operands follow at ip and pc is saved back
        // at the end; ops with no operands, such as requestStop, leave pc where it was.
        pc = state.ip;

        // Operands are laid out with source registers first and destReg last; Rect.encloses, for
        // instance, reads bytes a, b and d and sets register d to 1 or 0. A pair that is not
        // listed reads nothing, so ip is unchanged.
        switch (typeId) {
            case 5: // Rect
                switch (opId) {
                    case 1: // Rect.encloses
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = Rect.encloses((Rect) state.objects[state.stack[src1]], (Rect) state.objects[state.stack[src2]]) ? 1 : 0;
                        break;
                    case 2: // Rect.intersects
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = Rect.intersects((Rect) state.objects[state.stack[src1]], (Rect) state.objects[state.stack[src2]]) ? 1 : 0;
                        break;
                }
                break;
            case 6: // Registry
                switch (opId) {
                    case 1: // collect
                        src1 = state.code[++pc] & 0xFF;
                        // The register's int is passed straight through as a key; it is not
                        // resolved to an object.
                        Registry.collect(state.stack[src1]);
                        break;
                    case 2: // collectRoots
                        src1 = state.code[++pc] & 0xFF;
                        // The register holds an array handle, and the int[] it resolves to is
                        // passed on unchanged.
                        Registry.collectRoots((int[]) state.arrays[state.stack[src1]]);
                        break;
                    case 3: // lookup
                    {
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The found object is not stored directly: ValueHandle.boxOf wraps it,
                        // tagged with kind 48 and the typeId from its own heap entry, and destReg
                        // receives the wrapper's handle. A missing key gives 0.
                        PooledObject found = (PooledObject) Registry.getObject(state.stack[src1]);
                        state.stack[destReg] = found == null ? 0 : ValueHandle.boxOf((byte) 48, state.heap.objEntries[found.poolIndex].typeId, found).poolIndex;
                    }
                    break;
                    case 4: // unreference
                        src1 = state.code[++pc] & 0xFF;
                        Registry.unreference(state.stack[src1]);
                        break;
                    case 5: // unreferenceAll
                        src1 = state.code[++pc] & 0xFF;
                        Registry.unreferenceAll((int[]) state.arrays[state.stack[src1]]);
                        break;
                }
                break;
            case 9: // ByteUtils
                switch (opId) {
                    case 1: // ByteUtils.openLink
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ByteUtils.openLink((TextValue) state.objects[state.stack[src1]]);
                        break;
                    case 2: // little-endian short
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        byte[] buf = (byte[]) state.arrays[state.stack[src1]];
                        int idx = state.stack[src2];
                        // Reads the bytes at idx and idx+1, low byte first, and narrows to short
                        // so the sign survives: 0x34, 0x12 give 4660, and 0xFF, 0xFF give -1. An
                        // idx+1 past the end throws ArrayIndexOutOfBoundsException.
                        state.stack[destReg] = (short) ((buf[idx] & 0xFF) | ((buf[idx + 1] & 0xFF) << 8));
                        break;
                    case 3: // random int, generator created on first use
                        destReg = state.code[++pc] & 0xFF;
                        // The generator lives in ByteUtils.random and is reused on every later
                        // call; nextInt() covers the whole int range, negatives included.
                        if (ByteUtils.random == null) {
                            ByteUtils.random = new Random();
                        }
                        state.stack[destReg] = ByteUtils.random.nextInt();
                        break;
                    case 4: // always 1
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = 1;
                        break;
                    case 5: // vibrate
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        int duration = state.stack[src1];
                        // MIDP Display.vibrate runs the vibrator for the given number of
                        // milliseconds and reports whether it could be controlled; the script sees
                        // that as 1 or 0.
                        boolean result = Display.getDisplay(AEEMidlet.instance).vibrate(duration);
                        state.stack[destReg] = result ? 1 : 0;
                        break;
                    case 6: // arraycopy
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        src5 = state.code[++pc] & 0xFF;
                        // Both array arguments arrive as handles to ValueHandle wrappers in
                        // state.objects, not as array handles, and resolve() unwraps them to Java
                        // arrays. System.arraycopy then checks bounds and element types and throws
                        // on a mismatch or on a range past either end.
                        Object copySource = ValueHandle.resolve((ValueHandle) state.objects[state.stack[src1]]);
                        int srcPos = state.stack[src2];
                        Object copyDest = ValueHandle.resolve((ValueHandle) state.objects[state.stack[src3]]);
                        int destPos = state.stack[src4];
                        int length = state.stack[src5];
                        System.arraycopy(copySource, srcPos, copyDest, destPos, length);
                        break;
                    case 7: // MIDlet application property
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        TextValue tokenName = (TextValue) state.objects[state.stack[src1]];
                        // The script's TextValue becomes a Java String to query the MIDlet's
                        // application properties; an absent property returns null, which leaves 0
                        // in the register.
                        String token = AEEMidlet.instance.getAppProperty(tokenName.getText());
                        TextValue tokenResult = token != null ? new TextValue(token) : null;
                        state.stack[destReg] = tokenResult == null ? 0 : tokenResult.poolIndex;
                        break;
                    case 8: // ByteUtils.readBits
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // Arguments go in register order: an int, a byte[] resolved from its array
                        // handle, then an int.
                        state.stack[destReg] = ByteUtils.readBits(state.stack[src1], (byte[]) state.arrays[state.stack[src2]], state.stack[src3]);
                        break;
                    case 9: // ByteUtils.readInt
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The third register is read as a flag, where nonzero means true.
                        state.stack[destReg] = ByteUtils.readInt((byte[]) state.arrays[state.stack[src1]], state.stack[src2], state.stack[src3] != 0);
                        break;
                    case 10: // ByteUtils.toBytes
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        byte[] intBytes = ByteUtils.toBytes(state.stack[src1]);
                        // The new byte[] is registered on the heap under the (4,0,1) spec, and
                        // destReg receives its array handle, not an object handle.
                        state.stack[destReg] = state.heap.allocateArray(findIndex((byte) 4, (byte) 0, (byte) 1), intBytes);
                        break;
                    case 11: // two bytes to char
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        int low = state.stack[src1];
                        int high = state.stack[src2];
                        // Registers may hold sign-extended byte values, so a negative one gets 256
                        // added to recover 0..255: low -56 and high 2 become 200 and 2, giving
                        // char 200 + 512 = 712.
                        if (low < 0) {
                            low += 256;
                        }
                        if (high < 0) {
                            high += 256;
                        }
                        // Only a high value in -128..255 survives intact, because the char cast
                        // keeps 16 bits: high 300 with low 0 gives 76800, stored as 11264.
                        state.stack[destReg] = (char) (low + (high << 8));
                        break;
                    case 12: { // print
                        src1 = state.code[++pc] & 0xFF;
                        TextValue text = (TextValue) state.objects[state.stack[src1]];
                        // Text goes to System.out through getText(); println adds a line
                        // terminator, and neither op writes a result register.
                        System.out.print(text.getText());
                        break;
                    }
                    case 13: { // println
                        src1 = state.code[++pc] & 0xFF;
                        TextValue text = (TextValue) state.objects[state.stack[src1]];
                        System.out.println(text.getText());
                        break;
                    }
                    case 14: // ByteUtils.writeBits
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        // Register order is int, int, byte-array handle, int; no result is
                        // produced.
                        ByteUtils.writeBits(state.stack[src1], state.stack[src2], (byte[]) state.arrays[state.stack[src3]], state.stack[src4]);
                        break;
                }
                break;
            case 10: // GameEngine
                switch (opId) {
                    case 1: // requestStop
                        // Takes no operand bytes, so pc is not advanced for this op.
                        GameEngine.requestStop();
                        break;
                    case 2: // addSprite
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The Rect argument is looked up by handle, and the TextInput that
                        // addSprite returns goes back to destReg as its poolIndex.
                        TextInput sprite = GameEngine.addSprite((Rect) state.objects[state.stack[src1]]);
                        state.stack[destReg] = sprite.poolIndex;
                        break;
                    case 3: // removeMessagesOfType
                        src1 = state.code[++pc] & 0xFF;
                        GameEngine.removeMessagesOfType(state.stack[src1]);
                        break;
                    case 4: // setActiveId
                        src1 = state.code[++pc] & 0xFF;
                        GameEngine.setActiveId(state.stack[src1]);
                        break;
                    case 5: // runLoop; the operand is read but unused
                        src1 = state.code[++pc] & 0xFF;
                        GameEngine.runLoop();
                        break;
                    case 6: // getTimersOfKind
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        Timer[] timers = GameEngine.getTimersOfKind(state.stack[src1]);
                        // When getTimersOfKind returns null, nothing is allocated and destReg
                        // keeps its previous value.
                        if (timers != null) {
                            // Allocates a handle array tagged (48,15,1) with one slot per returned
                            // Timer, fetches that int[] back through the returned handle and fills
                            // it with Timer handles, 0 for null slots. Three timers with the
                            // middle one null give {h0, 0, h2}.
                            int timerArrayIndex = state.heap.allocateArray(findIndex((byte) 48, (byte) 15, (byte) 1), new int[timers.length]);
                            state.stack[destReg] = timerArrayIndex;
                            int[] timerArray = (int[]) state.arrays[timerArrayIndex];
                            for (int i = 0; i < timerArray.length; i++) {
                                Timer timer = timers[i];
                                timerArray[i] = timer == null ? 0 : timer.poolIndex;
                            }
                        }
                        break;
                    case 7: // removeSprite
                        src1 = state.code[++pc] & 0xFF;
                        GameEngine.removeSprite((TextInput) state.objects[state.stack[src1]]);
                        break;
                }
                break;
            case 18: // Animation
                switch (opId) {
                    case 1: // copy
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // copy returns a new Animation whose handle is stored; the source register
                        // is only read.
                        Animation copied = Animation.copy((Animation) state.objects[state.stack[src1]]);
                        state.stack[destReg] = copied.poolIndex;
                        break;
                }
                break;
            case 23: // SoundManager
                switch (opId) {
                    case 1: // stop
                        // stop, unhold and hold take no operand bytes, so pc stays put for them.
                        SoundManager.stop();
                        break;
                    case 2: // getDuration
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = SoundManager.getDuration((TypedBytes) state.objects[state.stack[src1]]);
                        break;
                    case 3: // play
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        // The first register is a TypedBytes handle; the other three are plain
                        // ints passed in register order.
                        SoundManager.play((TypedBytes) state.objects[state.stack[src1]], state.stack[src2], state.stack[src3], state.stack[src4]);
                        break;
                    case 4: // two operands are read, nothing else is done
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        break;
                    case 5: // unhold
                        SoundManager.unhold();
                        break;
                    case 6: // applyVolume
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // A null result from applyVolume is stored as 0.
                        TypedBytes volumeResult = SoundManager.applyVolume((TypedBytes) state.objects[state.stack[src1]], state.stack[src2]);
                        state.stack[destReg] = volumeResult == null ? 0 : volumeResult.poolIndex;
                        break;
                    case 7: // playById
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        SoundManager.playById(state.stack[src1], state.stack[src2], state.stack[src3]);
                        break;
                    case 8: // hold
                        SoundManager.hold();
                        break;
                    case 9: // getTempo
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = SoundManager.getTempo((TypedBytes) state.objects[state.stack[src1]]);
                        break;
                    case 10: // mergeSequences
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        TypedBytes[] mergeArray = null;
                        // The first register is a handle array whose entries are TypedBytes
                        // handles; each one is looked up in state.objects to build the
                        // TypedBytes[] that mergeSequences takes. A null array passes null on, and
                        // the second register's int[] is passed without conversion.
                        int[] refArray = (int[]) state.arrays[state.stack[src1]];
                        if (refArray != null) {
                            mergeArray = new TypedBytes[refArray.length];
                            for (int i = 0; i < refArray.length; i++) {
                                mergeArray[i] = (TypedBytes) state.objects[refArray[i]];
                            }
                        }
                        TypedBytes mergeResult = SoundManager.mergeSequences(mergeArray, (int[]) state.arrays[state.stack[src2]]);
                        state.stack[destReg] = mergeResult == null ? 0 : mergeResult.poolIndex;
                        break;
                    case 11: // getLength
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The second register acts as a flag, nonzero meaning true.
                        state.stack[destReg] = SoundManager.getLength((TypedBytes) state.objects[state.stack[src1]], state.stack[src2] != 0);
                        break;
                    case 12: // setVolume
                        src1 = state.code[++pc] & 0xFF;
                        SoundManager.setVolume(state.stack[src1]);
                        break;
                }
                break;
            case 24: // SmsSender
                switch (opId) {
                    case 1: // getInstance()
                        destReg = state.code[++pc] & 0xFF;
                        // destReg gets a handle to whatever getInstance returns, or 0 when it
                        // returns null.
                        SmsSender smsInstance = SmsSender.getInstance();
                        state.stack[destReg] = smsInstance == null ? 0 : smsInstance.poolIndex;
                        break;
                    case 2: // countSegments(TextValue)
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The segment count is stored as a plain int.
                        state.stack[destReg] = SmsSender.countSegments((TextValue) state.objects[state.stack[src1]]);
                        break;
                }
                break;
        }

        // Also runs on the no-operand paths, where it just stores back the entry value of ip.
        state.ip = pc;
    }

    // --- invokeMethod ---
    public static void invokeMethod(int objReg, int opId) {
        // Unlike invoke, the receiver comes from a register the caller passes, not from code;
        // operands still follow at ip in source-then-destReg order, and pc is written back at the
        // end.
        pc = state.ip;
        // The typeId in the heap entry, not the Java class, picks the switch arm, so an object
        // registered under a kind its class does not match makes the casts below throw
        // ClassCastException.
        byte kind = state.heap.objEntries[state.stack[objReg]].typeId;
        Object obj = state.objects[state.stack[objReg]];

        switch (kind) {
            case 1: // GlyphFont
                switch (opId) {
                    case 1: // stringWidth(TextValue)
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The argument register holds a TextValue handle; the width comes back as
                        // a plain int.
                        state.stack[destReg] = ((GlyphFont) obj).stringWidth((TextValue) state.objects[state.stack[src1]]);
                        break;
                    case 2: // charWidth
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((GlyphFont) obj).charWidth((char) state.stack[src1]);
                        break;
                    case 3: // getHeight
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((GlyphFont) obj).getHeight();
                        break;
                }
                break;
            case 2: // CommandBuffer
                switch (opId) {
                    // Six plain ints passed in register order.
                    case 1: // addRoundRect (6 params)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        src5 = state.code[++pc] & 0xFF;
                        src6 = state.code[++pc] & 0xFF;
                        ((CommandBuffer) obj).addRoundRect(state.stack[src1], state.stack[src2], state.stack[src3], state.stack[src4], state.stack[src5], state.stack[src6]);
                        break;
                    case 2: // addClip(4 params)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        ((CommandBuffer) obj).addClip(state.stack[src1], state.stack[src2], state.stack[src3], state.stack[src4]);
                        break;
                    case 3: { // addText(TextValue, GlyphFont, int, int, int)
                        
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        src5 = state.code[++pc] & 0xFF;
                        ((CommandBuffer) obj).addText((TextValue) state.objects[state.stack[src1]], (GlyphFont) state.objects[state.stack[src2]], state.stack[src3], state.stack[src4], state.stack[src5]);
                        break;
                    }
                    case 4: // width
                        destReg = state.code[++pc] & 0xFF;
                        // Reads the buffer's public width field directly instead of calling a
                        // method; height at opId 13 works the same way.
                        state.stack[destReg] = ((CommandBuffer) obj).width;
                        break;
                    case 5: // append command 11 and move head
                        // Reads no operand bytes. It appends command code 11, first calling
                        // grow(128) if the buffer is full, then replaces head with the value
                        // stored at commands[head], so head moves to whatever position that slot
                        // holds.
                        CommandBuffer cb = (CommandBuffer) obj;
                        if (cb.size + 1 > cb.capacity) cb.grow(128);
                        cb.commands[cb.size++] = 11;
                        cb.head = cb.commands[cb.head];
                        break;
                    case 6: // addRect(a, b, c, d)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        ((CommandBuffer) obj).addRect(state.stack[src1], state.stack[src2], state.stack[src3], state.stack[src4]);
                        break;
                    case 7: // addTranslate(int, int, Rect)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        ((CommandBuffer) obj).addTranslate(state.stack[src1], state.stack[src2], (Rect) state.objects[state.stack[src3]]);
                        break;
                    case 8: // addSub(Sprite, int, int, int, int)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        src5 = state.code[++pc] & 0xFF;
                        ((CommandBuffer) obj).addSub((Sprite) state.objects[state.stack[src1]], state.stack[src2], state.stack[src3], state.stack[src4], state.stack[src5]);
                        break;
                    case 9: { // addClip(Rect)
                        
                        src1 = state.code[++pc] & 0xFF;
                        CommandBuffer sb = (CommandBuffer) obj;
                        Rect clipRect = (Rect) state.objects[state.stack[src1]];
                        // The Rect forms unpack x, y, width and height and call the matching
                        // int-based command, so they add the same commands as the four-int forms.
                        sb.addClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                        break;
                    }
                    case 10: { // addFillRect(Rect)
                        
                        src1 = state.code[++pc] & 0xFF;
                        CommandBuffer cb2 = (CommandBuffer) obj;
                        Rect clearRect = (Rect) state.objects[state.stack[src1]];
                        cb2.addFillRect(clearRect.x, clearRect.y, clearRect.width, clearRect.height);
                        break;
                    }
                    case 11: { // addSprite(Sprite2, pos, time, loops)
                        
                        // All four operands are read before the image check, so even a skipped
                        // draw moves ip past them.
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        
                        CommandBuffer sb = (CommandBuffer) obj;
                        Sprite2 sprite = (Sprite2) state.objects[state.stack[src1]];
                        int pos = state.stack[src2];
                        int time = state.stack[src3];
                        int loops = state.stack[src4];
                        // A sprite whose getImage() is null adds nothing to the buffer.
                        if (sprite.getImage() == null) {
                            break;
                        }
                        // One grow(128) makes room for the five-slot record written below.
                        if (sb.size + 5 > sb.capacity) {
                            sb.grow(128);
                        }
                        // Record layout: command code 0, the index addRef returns for the sprite,
                        // then pos, time and loops, each narrowed to short; a time of 40000 would
                        // be stored as -25536.
                        sb.commands[sb.size++] = 0;
                        sb.commands[sb.size++] = (short) sb.addRef(sprite);
                        sb.commands[sb.size++] = (short) pos;
                        sb.commands[sb.size++] = (short) time;
                        sb.commands[sb.size++] = (short) loops;
                        break;
                    }
                    case 12: { // addRect(Rect)
                        
                        src1 = state.code[++pc] & 0xFF;
                        CommandBuffer cb2 = (CommandBuffer) obj;
                        Rect rect = (Rect) state.objects[state.stack[src1]];
                        cb2.addRect(rect.x, rect.y, rect.width, rect.height);
                        break;
                    }
                    case 13: { // height
                        
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((CommandBuffer) obj).height;
                        break;
                    }
                    case 14: { // addRoundRect(Rect, int, int)
                        
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        CommandBuffer sb = (CommandBuffer) obj;
                        Rect rect = (Rect) state.objects[state.stack[src1]];
                        int arcW = state.stack[src2];
                        int arcH = state.stack[src3];
                        sb.addRoundRect(rect.x, rect.y, rect.width, rect.height, arcW, arcH);
                        break;
                    }
                    case 15: { // addFillRect
                        
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        ((CommandBuffer) obj).addFillRect(state.stack[src1], state.stack[src2], state.stack[src3], state.stack[src4]);
                        break;
                    }
                    case 16: { // addFillRoundRect(Rect, int, int)
                        
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        CommandBuffer sb = (CommandBuffer) obj;
                        Rect rect = (Rect) state.objects[state.stack[src1]];
                        int arcW = state.stack[src2];
                        int arcH = state.stack[src3];
                        sb.addFillRoundRect(rect.x, rect.y, rect.width, rect.height, arcW, arcH);
                        break;
                    }
                    case 17: { // addColor(int)
                        
                        src1 = state.code[++pc] & 0xFF;
                        ((CommandBuffer) obj).addColor(state.stack[src1]);
                        break;
                    }
                    case 18: { // addFillRoundRect(int, int, int, int, int, int)
                        
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        src5 = state.code[++pc] & 0xFF;
                        src6 = state.code[++pc] & 0xFF;
                        ((CommandBuffer) obj).addFillRoundRect(state.stack[src1], state.stack[src2], state.stack[src3], state.stack[src4], state.stack[src5], state.stack[src6]);
                        break;
                    }
                    case 19: { // addRepeat(int, int, int, int)
                        
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        
                        CommandBuffer sb = (CommandBuffer) obj;
                        int delta = state.stack[src1];
                        int count = state.stack[src2];
                        int offset = state.stack[src3];
                        int target = state.stack[src4];
                        
                        if (sb.size + 5 > sb.capacity) {
                            sb.grow(128);
                        }
                        // Same five-slot shape as the sprite record, but with command code 1
                        // followed by delta, count, offset and target, each narrowed to short.
                        sb.commands[sb.size++] = 1;
                        sb.commands[sb.size++] = (short) delta;
                        sb.commands[sb.size++] = (short) count;
                        sb.commands[sb.size++] = (short) offset;
                        sb.commands[sb.size++] = (short) target;
                        break;
                    }
                }
                break;
            case 3: // Sprite2
                switch (opId) {
                    case 1: // draw()
                        ((Sprite2) obj).draw();
                        break;
                    case 2: // getWidth()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Sprite2) obj).getWidth();
                        break;
                    case 4: // getHeight()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Sprite2) obj).getHeight();
                        break;
                    case 5: // getRenderer()
                        destReg = state.code[++pc] & 0xFF;
                        // The renderer goes back as a CommandBuffer handle, 0 when getRenderer
                        // returns null.
                        CommandBuffer renderer = ((Sprite2) obj).getRenderer();
                        state.stack[destReg] = renderer == null ? 0 : renderer.poolIndex;
                        break;
                }
                break;
            case 4: // Sprite
                switch (opId) {
                    case 1: // getWidth()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Sprite) obj).getWidth();
                        break;
                    case 2: // getHeight()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Sprite) obj).getHeight();
                        break;
                }
                break;
            case 5: // Rect
                switch (opId) {
                    case 1: // centerY
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((Rect) obj).centerY((Rect) state.objects[state.stack[src1]], state.stack[src2] != 0);
                        break;
                    case 3: // isEmpty
                        destReg = state.code[++pc] & 0xFF;
                        // Boolean results such as isEmpty, contains and sameAs reach the script as
                        // 1 or 0.
                        state.stack[destReg] = ((Rect) obj).isEmpty() ? 1 : 0;
                        break;
                    case 4: // setPosition
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((Rect) obj).setPosition(state.stack[src1], state.stack[src2]);
                        break;
                    case 5: // centerX
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((Rect) obj).centerX((Rect) state.objects[state.stack[src1]], state.stack[src2] != 0);
                        break;
                    case 6: // contains
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Rect) obj).contains(state.stack[src1], state.stack[src2]) ? 1 : 0;
                        break;
                    case 7: // setSize
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((Rect) obj).setSize(state.stack[src1], state.stack[src2]);
                        break;
                    case 8: // translate
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((Rect) obj).translate(state.stack[src1], state.stack[src2]);
                        break;
                    case 9: // intersect
                        src1 = state.code[++pc] & 0xFF;
                        ((Rect) obj).intersect((Rect) state.objects[state.stack[src1]]);
                        break;
                    case 10: // join
                        src1 = state.code[++pc] & 0xFF;
                        ((Rect) obj).join((Rect) state.objects[state.stack[src1]]);
                        break;
                    case 11: // sameAs
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Rect) obj).sameAs((Rect) state.objects[state.stack[src1]]) ? 1 : 0;
                        break;
                    case 12: // copyFrom
                        src1 = state.code[++pc] & 0xFF;
                        ((Rect) obj).copyFrom((Rect) state.objects[state.stack[src1]]);
                        break;
                    case 14: // set
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        src4 = state.code[++pc] & 0xFF;
                        ((Rect) obj).set(state.stack[src1], state.stack[src2], state.stack[src3], state.stack[src4]);
                        break;
                    case 15: // center
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((Rect) obj).centerOn((Rect) state.objects[state.stack[src1]], state.stack[src2] != 0);
                        break;
                    case 16: // grow
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((Rect) obj).grow(state.stack[src1], state.stack[src2]);
                        break;
                    case 17: // toText
                        destReg = state.code[++pc] & 0xFF;
                        TextValue textResult = ((Rect) obj).toText();
                        // toText builds a TextValue, and destReg gets its handle.
                        state.stack[destReg] = textResult.poolIndex;
                        break;
                }
                break;
            case 7: // TypedBytes
                switch (opId) {
                    case 1: // getFlags()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((TypedBytes) obj).getFlags();
                        break;
                    case 3: // getPayload()
                        destReg = state.code[++pc] & 0xFF;
                        byte[] payload = ((TypedBytes) obj).getPayload();
                        // The payload byte[] is registered under the (4,0,1) spec, so destReg
                        // holds an array handle.
                        state.stack[destReg] = state.heap.allocateArray(findIndex((byte) 4, (byte) 0, (byte) 1), payload);
                        break;
                }
                break;
            case 8: // TextValue
                switch (opId) {
                    case 1: // indexOfCharFrom(char, int)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The char register is narrowed to 16 bits before the search, and the int
                        // index is stored as returned.
                        state.stack[destReg] = ((TextValue) obj).indexOfCharFrom((char) state.stack[src1], state.stack[src2]);
                        break;
                    case 2: // toBytes()
                        destReg = state.code[++pc] & 0xFF;
                        byte[] textBytes = ((TextValue) obj).toBytes();
                        state.stack[destReg] = state.heap.allocateArray(findIndex((byte) 4, (byte) 0, (byte) 1), textBytes);
                        break;
                    case 3: // toChars()
                        destReg = state.code[++pc] & 0xFF;
                        char[] textChars = ((TextValue) obj).toChars();
                        // Char arrays use the (3,0,1) spec, unlike the (4,0,1) spec used for byte
                        // arrays.
                        state.stack[destReg] = state.heap.allocateArray(findIndex((byte) 3, (byte) 0, (byte) 1), textChars);
                        break;
                    case 4: // length()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((TextValue) obj).length();
                        break;
                    case 6: // charAt(int)
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((TextValue) obj).charAt(state.stack[src1]);
                        break;
                    case 7: // substring(int, int)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // substring, replace, the case changes and trim return new TextValue
                        // objects whose handles go to destReg; append at opId 16 changes obj
                        // itself and writes no register.
                        TextValue substringResult = ((TextValue) obj).substringRange(state.stack[src1], state.stack[src2]);
                        state.stack[destReg] = substringResult.poolIndex;
                        break;
                    case 8: // indexOfChar(char)
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((TextValue) obj).indexOfChar((char) state.stack[src1]);
                        break;
                    case 9: { // replace
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        TextValue replaceResult = ((TextValue) obj).replace((TextValue) state.objects[state.stack[src1]], (TextValue) state.objects[state.stack[src2]]);
                        state.stack[destReg] = replaceResult.poolIndex;
                        break;
                    }
                    case 13: { // substringFrom(int)
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        TextValue substringResult1 = ((TextValue) obj).substringFrom(state.stack[src1]);
                        state.stack[destReg] = substringResult1.poolIndex;
                        break;
                    }
                    case 14: { // toUpperCase()
                        destReg = state.code[++pc] & 0xFF;
                        TextValue upperResult = ((TextValue) obj).toUpperCase();
                        state.stack[destReg] = upperResult.poolIndex;
                        break;
                    }
                    case 16: { // append(TextValue)
                        src1 = state.code[++pc] & 0xFF;
                        ((TextValue) obj).append((TextValue) state.objects[state.stack[src1]]);
                        break;
                    }
                    case 17: { // toLowerCase()
                        destReg = state.code[++pc] & 0xFF;
                        TextValue lowerResult = ((TextValue) obj).toLowerCase();
                        state.stack[destReg] = lowerResult.poolIndex;
                        break;
                    }
                    case 21: // indexOfFrom(TextValue, int)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((TextValue) obj).indexOfFrom((TextValue) state.objects[state.stack[src1]], state.stack[src2]);
                        break;
                    case 22: // compareTo
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // compareTo's int is stored as returned, so the script tests its sign.
                        state.stack[destReg] = ((TextValue) obj).compareTo((TextValue) state.objects[state.stack[src1]]);
                        break;
                    case 23: // trim
                        destReg = state.code[++pc] & 0xFF;
                        TextValue trimResult = ((TextValue) obj).trim();
                        state.stack[destReg] = trimResult.poolIndex;
                        break;
                }
                break;
            case 11: // ScriptBlock
            // Kinds 11, 12, 13, 14, 16 and 25 share this arm and are all cast to ScriptBlock; they
            // are the kinds that isCompatible lets accept kind 11. None of these ops reads operand
            // bytes, so ip stays unchanged.
            case 12:
            case 13:
            case 14:
            case 16:
            case 25:
                switch (opId) {
                    case 1: // invoke
                        ((ScriptBlock) obj).invoke();
                        break;
                    case 3: // removeMatching
                        ((ScriptBlock) obj).removeMatching();
                        break;
                    case 4: // appendAll
                        ((ScriptBlock) obj).appendAll();
                        break;
                    case 5: // removeLocalEntry
                        ((ScriptBlock) obj).removeLocalEntry();
                        break;
                    case 6: // pushEntry
                        ((ScriptBlock) obj).pushEntry();
                        break;
                    case 8: // resume
                        ((ScriptBlock) obj).resume();
                        break;
                    case 9: // pushLocalEntry
                        ((ScriptBlock) obj).pushLocalEntry();
                        break;
                    case 10: // removeEntry
                        ((ScriptBlock) obj).removeEntry();
                        break;
                    case 11: // newInstance
                        ((ScriptBlock) obj).newInstance();
                        break;
                }
                break;
            case 15: // Timer
                switch (opId) {
                    case 1: // isRepeating()
                        destReg = state.code[++pc] & 0xFF;
                        // The boolean returns as 1 or 0; getDelay, getElapsed and getRemaining
                        // return plain ints.
                        state.stack[destReg] = ((Timer) obj).isRepeating() ? 1 : 0;
                        break;
                    case 2: // getDelay()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Timer) obj).getDelay();
                        break;
                    case 3: // stop()
                        ((Timer) obj).stop();
                        break;
                    case 4: // extend(int)
                        src1 = state.code[++pc] & 0xFF;
                        ((Timer) obj).extend(state.stack[src1]);
                        break;
                    case 5: // getElapsed()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Timer) obj).getElapsed();
                        break;
                    case 6: // start(int, boolean)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((Timer) obj).start(state.stack[src1], state.stack[src2] != 0);
                        break;
                    case 7: // getRemaining()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Timer) obj).getRemaining();
                        break;
                    case 8: // resume()
                        ((Timer) obj).resume();
                        break;
                    case 9: // isRunning()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((Timer) obj).isRunning() ? 1 : 0;
                        break;
                    case 10: // pause()
                        ((Timer) obj).pause();
                        break;
                    case 13: // restart()
                        ((Timer) obj).restart();
                        break;
                    case 14: // dispose()
                        ((Timer) obj).dispose();
                        break;
                }
                break;
            case 17: // TextInput
                switch (opId) {
                    case 1: // setMode(int)
                        src1 = state.code[++pc] & 0xFF;
                        ((TextInput) obj).setMode(state.stack[src1]);
                        break;
                }
                break;
            case 18: // Animation
                switch (opId) {
                    case 1: // getFrameBox(int, int)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The frame box comes back as a Rect handle, 0 when getFrameBox returns
                        // null.
                        Rect frameBox = ((Animation) obj).getFrameBox(state.stack[src1], state.stack[src2]);
                        state.stack[destReg] = frameBox == null ? 0 : frameBox.poolIndex;
                        break;
                    case 2: // playFrame(int, CommandBuffer)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((Animation) obj).playFrame(state.stack[src1], (CommandBuffer) state.objects[state.stack[src2]]);
                        break;
                    case 3: // playFrameClipped(int, CommandBuffer, Rect)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        src3 = state.code[++pc] & 0xFF;
                        ((Animation) obj).playFrameClipped(state.stack[src1], (CommandBuffer) state.objects[state.stack[src2]], (Rect) state.objects[state.stack[src3]]);
                        break;
                }
                break;
            case 19: // RecordStorage
                switch (opId) {
                    case 2: // save(byte[])
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The register holds a byte-array handle; save's boolean comes back as 1
                        // or 0.
                        state.stack[destReg] = ((RecordStorage) obj).save((byte[]) state.arrays[state.stack[src1]]) ? 1 : 0;
                        break;
                    case 3: // load()
                        destReg = state.code[++pc] & 0xFF;
                        byte[] loadedData = ((RecordStorage) obj).load();
                        // The loaded bytes are registered as a (4,0,1) array, and destReg gets the
                        // array handle.
                        state.stack[destReg] = state.heap.allocateArray(findIndex((byte) 4, (byte) 0, (byte) 1), loadedData);
                        break;
                }
                break;
            case 20: // DateTime
                switch (opId) {
                    case 1: // getHour()
                        destReg = state.code[++pc] & 0xFF;
                        // Each DateTime getter writes its int result unchanged.
                        state.stack[destReg] = ((DateTime) obj).getHour();
                        break;
                    case 2: // getSecond()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((DateTime) obj).getSecond();
                        break;
                    case 4: // getDay()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((DateTime) obj).getDay();
                        break;
                    case 5: // getYear()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((DateTime) obj).getYear();
                        break;
                    case 8: // getMonth()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((DateTime) obj).getMonth();
                        break;
                    case 9: // getMinute()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((DateTime) obj).getMinute();
                        break;
                }
                break;
            case 21: // RandomSource
                switch (opId) {
                    case 1: // nextBounded(int)
                        src1 = state.code[++pc] & 0xFF;
                        destReg = state.code[++pc] & 0xFF;
                        // The bound comes from one int register, and the drawn int goes to
                        // destReg.
                        state.stack[destReg] = ((RandomSource) obj).nextBounded(state.stack[src1]);
                        break;
                    case 3: // nextInt()
                        destReg = state.code[++pc] & 0xFF;
                        state.stack[destReg] = ((RandomSource) obj).nextInt();
                        break;
                }
                break;
            case 24: // SmsSender
                switch (opId) {
                    case 1: // dispose()
                        ((SmsSender) obj).dispose();
                        break;
                    case 2: // send(TextValue, TextValue)
                        src1 = state.code[++pc] & 0xFF;
                        src2 = state.code[++pc] & 0xFF;
                        ((SmsSender) obj).send((TextValue) state.objects[state.stack[src1]], (TextValue) state.objects[state.stack[src2]]);
                        break;
                    case 3: // getListener()
                        destReg = state.code[++pc] & 0xFF;
                        PooledObject listener = ((SmsSender) obj).getListener();
                        // The listener comes back as a handle, 0 when null.
                        state.stack[destReg] = listener == null ? 0 : listener.poolIndex;
                        break;
                }
                break;
        }

        // Stores the cursor so the caller continues after the last operand byte read.
        state.ip = pc;
    }

    // --- getField ---
    public static void getField(int dest, int objReg, int fieldId) {
        // Field ids line up with putField's for every kind, so a value read here can be written
        // back under the same id. No operand bytes are read; dest and objReg arrive as parameters,
        // and an unlisted kind/field pair leaves stack[dest] unchanged.
        byte objKind = state.heap.objEntries[state.stack[objReg]].typeId;
        Object obj = state.objects[state.stack[objReg]];

        switch (objKind) {
            case 1: // GlyphFont
                switch (fieldId) {
                    case 1: // spaceWidth
                        state.stack[dest] = ((GlyphFont) obj).spaceWidth;
                        return;
                    case 2: // letterSpacing
                        state.stack[dest] = ((GlyphFont) obj).letterSpacing;
                        return;
                }
                break;
            case 5: // Rect
                switch (fieldId) {
                    case 1: // width
                        state.stack[dest] = ((Rect) obj).width;
                        return;
                    case 2: // y
                        state.stack[dest] = ((Rect) obj).y;
                        return;
                    case 3: // x
                        state.stack[dest] = ((Rect) obj).x;
                        return;
                    case 4: // height
                        state.stack[dest] = ((Rect) obj).height;
                        return;
                }
                break;
            case 13: // ObjectCall
                switch (fieldId) {
                    case 1: // target
                        // Object fields come back as handles, with null mapped to 0.
                        state.stack[dest] = ((ObjectCall) obj).target == null ? 0 : ((ObjectCall) obj).target.poolIndex;
                        return;
                    case 2: // owner
                        state.stack[dest] = ((ObjectCall) obj).owner == null ? 0 : ((ObjectCall) obj).owner.poolIndex;
                        return;
                }
                break;
            case 15: // Timer
                switch (fieldId) {
                    case 1: // node
                        state.stack[dest] = ((Timer) obj).node == null ? 0 : ((Timer) obj).node.poolIndex;
                        return;
                }
                break;
            case 17: // TextInput
                switch (fieldId) {
                    case 1: // text
                        state.stack[dest] = ((TextInput) obj).text == null ? 0 : ((TextInput) obj).text.poolIndex;
                        return;
                    case 2: // dirty
                        // The boolean comes back as 1 or 0, matching putField's nonzero test.
                        state.stack[dest] = ((TextInput) obj).dirty ? 1 : 0;
                        return;
                    case 3: // color
                        state.stack[dest] = ((TextInput) obj).color;
                        return;
                    case 4: // mode
                        state.stack[dest] = ((TextInput) obj).mode;
                        return;
                    case 5: // settings
                        state.stack[dest] = ((TextInput) obj).settings == null ? 0 : ((TextInput) obj).settings.poolIndex;
                        return;
                    case 6: // layout
                        state.stack[dest] = ((TextInput) obj).layout == null ? 0 : ((TextInput) obj).layout.poolIndex;
                        return;
                    case 7: // inputMode
                        state.stack[dest] = ((TextInput) obj).inputMode;
                        return;
                    case 8: // cursor
                        state.stack[dest] = ((TextInput) obj).cursor == null ? 0 : ((TextInput) obj).cursor.poolIndex;
                        return;
                    case 9: // editor
                        state.stack[dest] = ((TextInput) obj).editor == null ? 0 : ((TextInput) obj).editor.poolIndex;
                        return;
                }
                break;
            case 18: { // Animation
                
                switch (fieldId) {
                    case 1: // sizeY
                        // sizeY reads height, posX x, sizeX width and posY y; these short fields
                        // widen to int here and are narrowed again in putField.
                        state.stack[dest] = ((Animation) obj).height;
                        return;
                    case 2: // posX
                        state.stack[dest] = ((Animation) obj).x;
                        return;
                    case 3: { // tracks
                        
                        // Every read builds fresh heap arrays: an outer handle array tagged
                        // (5,0,2) with one slot per track, then each inner short[] registered as
                        // its own (5,0,1) array, with its handle put in the outer slot. Two tracks
                        // cost three allocations per read, and null tracks leave dest unchanged.
                        short[][] tracks = ((Animation) obj).tracks;
                        if (tracks != null) {
                            int trackArrayIndex = state.heap.allocateArray(findIndex((byte) 5, (byte) 0, (byte) 2), new int[tracks.length]);
                            state.stack[dest] = trackArrayIndex;
                            int[] trackArray = (int[]) state.arrays[trackArrayIndex];
                            for (int i = 0; i < trackArray.length; i++) {
                                short[] track = tracks[i];
                                trackArray[i] = state.heap.allocateArray(findIndex((byte) 5, (byte) 0, (byte) 1), track);
                            }
                        }
                        return;
                    }
                    case 4: // sizeX
                        state.stack[dest] = ((Animation) obj).width;
                        return;
                    case 5: { // elements
                        
                        Object[] refs = ((Animation) obj).elements;
                        if (refs != null) {
                            // Each element is wrapped by ValueHandle.boxOf, tagged with its heap
                            // typeId, so the script gets wrapper handles and null slots become 0;
                            // putField's elements case unwraps them with ValueHandle.resolve.
                            int refArrayIndex = state.heap.allocateArray(findIndex((byte) 48, (byte) 0, (byte) 1), new int[refs.length]);
                            state.stack[dest] = refArrayIndex;
                            int[] refArray = (int[]) state.arrays[refArrayIndex];
                            for (int i = 0; i < refArray.length; i++) {
                                PooledObject ref = (PooledObject) refs[i];
                                refArray[i] = ref == null ? 0 : ValueHandle.boxOf((byte) 48, state.heap.objEntries[ref.poolIndex].typeId, ref).poolIndex;
                            }
                        }
                        return;
                    }
                    case 6: // posY
                        state.stack[dest] = ((Animation) obj).y;
                        return;
                    case 7: { // commands
                        
                        // The commands short[] is registered as a new (5,0,1) array on every read,
                        // and dest receives its array handle.
                        state.stack[dest] = state.heap.allocateArray(findIndex((byte) 5, (byte) 0, (byte) 1), ((Animation) obj).commands);
                        break;
                    }
                }
            }
        }
    }

    // --- putField ---
    public static void putField(int objReg, int fieldId, int srcReg) {
        // Counterpart of getField, using the same field ids. Object fields take the handle in
        // stack[srcReg], look it up in state.objects and cast it, so a handle of the wrong class
        // throws ClassCastException; unlisted pairs are ignored and ip is not touched.
        byte objKind = state.heap.objEntries[state.stack[objReg]].typeId;
        Object obj = state.objects[state.stack[objReg]];

        switch (objKind) {
            case 1: // GlyphFont
                switch (fieldId) {
                    case 1: // spaceWidth
                        ((GlyphFont) obj).spaceWidth = state.stack[srcReg];
                        return;
                    case 2: // letterSpacing
                        ((GlyphFont) obj).letterSpacing = state.stack[srcReg];
                        return;
                }
                break;
            case 5: // Rect
                switch (fieldId) {
                    case 1:
                        ((Rect) obj).width = state.stack[srcReg];
                        return;
                    case 2:
                        ((Rect) obj).y = state.stack[srcReg];
                        return;
                    case 3:
                        ((Rect) obj).x = state.stack[srcReg];
                        return;
                    case 4:
                        ((Rect) obj).height = state.stack[srcReg];
                        return;
                }
                break;
            case 13: // ObjectCall
                switch (fieldId) {
                    case 1: // target
                        ((ObjectCall) obj).target = (Rect) state.objects[state.stack[srcReg]];
                        return;
                    case 2: // owner
                        ((ObjectCall) obj).owner = (TextInput) state.objects[state.stack[srcReg]];
                        return;
                }
                break;
            case 15: // Timer
                switch (fieldId) {
                    case 1:
                        ((Timer) obj).node = (ItemNode) state.objects[state.stack[srcReg]];
                        return;
                }
                break;
            case 17: // TextInput
                switch (fieldId) {
                    case 1: // text
                        ((TextInput) obj).text = (TextValue) state.objects[state.stack[srcReg]];
                        return;
                    case 2: // dirty
                        ((TextInput) obj).dirty = state.stack[srcReg] != 0;
                        return;
                    case 3: // color
                        ((TextInput) obj).color = state.stack[srcReg];
                        return;
                    case 4: // mode
                        ((TextInput) obj).mode = state.stack[srcReg];
                        return;
                    case 5: // settings
                        ((TextInput) obj).settings = (Rect) state.objects[state.stack[srcReg]];
                        return;
                    case 6: // layout
                        ((TextInput) obj).layout = (CommandBuffer) state.objects[state.stack[srcReg]];
                        return;
                    case 7: // inputMode
                        ((TextInput) obj).inputMode = state.stack[srcReg];
                        return;
                    case 8: // cursor
                        ((TextInput) obj).cursor = (ObjectCall) state.objects[state.stack[srcReg]];
                        return;
                    case 9: // editor
                        ((TextInput) obj).editor = (ArrayCall) state.objects[state.stack[srcReg]];
                        return;
                }
                break;
            case 18: { // Animation
                
                switch (fieldId) {
                    case 1: // sizeY
                        ((Animation) obj).height = (short) state.stack[srcReg];
                        return;
                    case 2: // posX
                        ((Animation) obj).x = (short) state.stack[srcReg];
                        return;
                    case 3: { // tracks
                        
                        short[][] shorts = null;
                        // The register holds a handle array whose entries are array handles; each
                        // one is resolved to its short[] through state.arrays, the reverse of
                        // getField's tracks layout. A null outer array sets tracks to null.
                        int[] trackArray = (int[]) state.arrays[state.stack[srcReg]];
                        if (trackArray != null) {
                            shorts = new short[trackArray.length][];
                            for (int i = 0; i < trackArray.length; i++) {
                                shorts[i] = (short[]) state.arrays[trackArray[i]];
                            }
                        }
                        ((Animation) obj).tracks = shorts;
                        return;
                    }
                    case 4: // sizeX
                        ((Animation) obj).width = (short) state.stack[srcReg];
                        return;
                    case 5: { // elements
                        
                        Object[] elements = null;
                        int[] refArray = (int[]) state.arrays[state.stack[srcReg]];
                        if (refArray != null) {
                            elements = new Object[refArray.length];
                            for (int i = 0; i < refArray.length; i++) {
                                // Each entry must be the handle of a ValueHandle wrapper such as
                                // getField produces; resolve() unwraps it back to the wrapped
                                // object.
                                elements[i] = ValueHandle.resolve((ValueHandle) state.objects[refArray[i]]);
                            }
                        }
                        ((Animation) obj).elements = elements;
                        return;
                    }
                    case 6: // posY
                        ((Animation) obj).y = (short) state.stack[srcReg];
                        return;
                    case 7: // commands
                        ((Animation) obj).commands = (short[]) state.arrays[state.stack[srcReg]];
                        break;
                }
            }
        }
    }

    // --- release ---
    public static void release(Object obj) {
        // A null argument is ignored.
        if (obj == null) {
            return;
        }

        // The object's poolIndex selects its heap entry, where the release mark is kept.
        short idx = ((PooledObject) obj).poolIndex;
        // A mark of -1 means the entry is already released, so a repeat call stops here and
        // reset() runs only once while the mark stays -1.
        if (state.heap.objEntries[idx].mark == -1) {
            return;
        }

        state.heap.objEntries[idx].mark = -1;
        // If the entry records an owner, the owner's heap entry is marked -1 as well, found
        // through the owner's poolIndex; the owner is not reset.
        if (state.heap.objEntries[idx].owner != null) {
            state.heap.objEntries[((PooledObject) state.heap.objEntries[idx].owner).poolIndex].mark = -1;
        }
        ((PooledObject) obj).reset();
    }

    // --- readStringConstant ---
    public static void readStringConstant(int[] stack, int dest, byte[] code, int pos) {
        // Decodes a literal starting at code[pos] into a TextValue. stack and dest are parameters,
        // so the target need not be state.stack, and because pos is local and not returned the
        // caller must skip the literal itself: 3 + 2n bytes for n chars.
        TextValue result = null;
        byte stringType = code[pos];

        // Only tag 8 is decoded; any other tag leaves result null and writes 0.
        switch (stringType) {
            case 8: { // TextValue: big-endian length, then big-endian chars
                
                pos++;
                // Example: bytes 8, 0, 2, 0, 72, 0, 105 give length 2 and chars 72 and 105, a
                // two-char text taking seven bytes. A zero length builds an empty TextValue.
                int hiLen = (code[pos] & 0xFF) << 8;
                pos++;
                char[] chars = new char[hiLen | (code[pos] & 0xFF)];
                for (int i = 0; i < chars.length; i++) {
                    pos++;
                    int charHi = (code[pos] & 0xFF) << 8;
                    pos++;
                    chars[i] = (char) (charHi | (code[pos] & 0xFF));
                }
                result = new TextValue(chars);
                break;
            }
        }

        // The register receives the new text's handle, or 0 for an unknown tag.
        stack[dest] = result == null ? 0 : result.poolIndex;
    }

    // --- isCompatible ---
    public static boolean isCompatible(byte targetKind, byte sourceKind) {
        // An exact match is compatible, and so is source kind 0 against any target: (5,5) and
        // (5,0) are both true.
        if (targetKind == sourceKind || sourceKind == 0) {
            return true;
        }
        // The relation runs one way: targets 12, 13, 14, 16 and 25 accept source 11, so (13,11) is
        // true while (11,13) is false, and every other pair of differing kinds is false.
        switch (targetKind) {
            case 12:
            case 13:
            case 14:
            case 16:
            case 25:
                if (sourceKind == 11) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
