/*
 * A script-side object holding an ordered list of handlers, each optionally bound to a heap cell,
 * plus the argument kinds and values of a call. Bytecode methods read their operands from
 * Interpreter.state.code at Interpreter.pc and add, remove or merge entries. invoke and
 * newInstance capture argument registers and spawn a copy. resume dispatches the entries one by
 * one through cursor, rerunning its own instruction until every entry has run.
 */
package unnamed;

public class ScriptBlock extends PooledObject {
    public byte kind;
    private byte mode;
    /**
     * Argument kinds, one byte per argument, in the same order as argValues.
     */
    private byte[] code;
    public int[] argValues;
    /**
     * The cell bound to each entry, parallel to entries; 0 marks an entry added by pushLocalEntry.
     */
    public int[] ids;
    public int codeLength;
    public AnimData[] entries;
    /**
     * Number of live entries; entries and ids may be longer.
     */
    public byte count;
    /**
     * Index of the next entry resume dispatches; spawn sets it back to 0.
     */
    byte cursor;
    public int sourceLine;

    /**
     * Releases the cells named by the entries, then the arguments: kind 16 is a heap cell, kind
     * 48 a pooled object and kind 64 an array.
     */
    protected void reset() {
        for (int i2 = count - 1; i2 >= 0; i2--)
            Interpreter.state.heap.releaseCell(ids[i2]);
        // argValues stays null until invoke or newInstance captures it, or copyInto hands it over.
        if (argValues != null)
            for (int i2 = codeLength - 1; i2 >= 0; i2--) {
                if (code[i2] == 16) {
                    Interpreter.state.heap.releaseCell(argValues[i2]);
                } else if (code[i2] == 48)
                    Interpreter.release(Interpreter.state.objects[argValues[i2]]);
                else if (code[i2] == 64)
                    Interpreter.state.heap.releaseArray(argValues[i2]);
            }
    }

    private void init() {
        kind = 0;
        count = 0;
        entries = new AnimData[2];
        ids = new int[2];
    }

    public ScriptBlock() {
        super((byte) 11);
        init();
        // Reads the layout from the code stream: a length byte, that many kind bytes, then the
        // mode. For example, operands 2, 16, 48, 10 give code {16, 48} and mode 10, and pc ends on
        // the mode byte.
        codeLength = Interpreter.state.code[++Interpreter.pc] & 0xff;
        code = new byte[codeLength];
        for (int i = 0; i < codeLength; i++)
            code[i] = Interpreter.state.code[++Interpreter.pc];
        mode = Interpreter.state.code[++Interpreter.pc];
    }

    public ScriptBlock(byte type, byte[] kinds, byte blockMode) {
        super(type);
        init();
        code = kinds;
        mode = blockMode;
        codeLength = kinds.length;
    }

    /**
     * Extends both parallel arrays to i beyond entries.length, copying the first count entries.
     */
    private void grow(int i) {
        int newLength = entries.length + i;
        int[] newIds = new int[newLength];
        AnimData[] newEntries = new AnimData[newLength];
        for (int i2 = count - 1; i2 >= 0; i2--) {
            newIds[i2] = ids[i2];
            newEntries[i2] = entries[i2];
        }
        entries = newEntries;
        ids = newIds;
    }

    public final void pushEntry() {
        // Operands: a register holding the cell, then a selector that findHandler resolves with
        // the cell's type. The pair is appended even if it is already present.
        int i = Interpreter.state.stack[Interpreter.state.code[++Interpreter.pc] & 0xff];
        byte b = Interpreter.state.code[++Interpreter.pc];
        AnimData anim = Interpreter.state.findHandler(Interpreter.state.heap.refEntries[i].typeId, b);
        if (ids == null || ids.length == count)
            grow(2);
        ids[count] = i;
        entries[count] = anim;
        count++;
    }

    public final void removeEntry() {
        int i1 = Interpreter.state.stack[Interpreter.state.code[++Interpreter.pc] & 0xff];
        byte b = Interpreter.state.code[++Interpreter.pc];
        AnimData anim = Interpreter.state.findHandler(Interpreter.state.heap.refEntries[i1].typeId, b);
        int j;
        // Searches from the end, so the most recently added matching pair is removed; a missing
        // pair leaves the block unchanged.
        for (j = count - 1; j >= 0; j--) {
            if (i1 == ids[j] && anim == entries[j])
                break;
        }

        if (j >= 0) {
            for (int k = j + 1; k < count; k++) {
                ids[k - 1] = ids[k];
                entries[k - 1] = entries[k];
            }

            count--;
            // Clears the vacated handler reference; the ids slot is left as it was.
            entries[count] = null;
        }
    }

    public final void pushLocalEntry() {
        int byteIdx = Interpreter.state.code[++Interpreter.pc] & 0xff;
        int animNum = Interpreter.state.code[++Interpreter.pc] & 0xff;
        // Resolves the handler from two operand bytes; id 0 records that no cell is bound.
        AnimData anim = Interpreter.state.lookupMethod(byteIdx, animNum);
        if (ids == null || ids.length == count)
            grow(2);
        ids[count] = 0;
        entries[count] = anim;
        count++;
    }

    public final void removeLocalEntry() {
        int byteIdx = Interpreter.state.code[++Interpreter.pc] & 0xff;
        int animNum = Interpreter.state.code[++Interpreter.pc] & 0xff;
        AnimData anim = Interpreter.state.lookupMethod(byteIdx, animNum);
        int i;
        // Matches on the handler alone, so an entry with this handler is removed whatever its id.
        for (i = count - 1; i >= 0; i--) {
            if (anim == entries[i])
                break;
        }

        if (i >= 0) {
            for (int j = i + 1; j < count; j++) {
                ids[j - 1] = ids[j];
                entries[j - 1] = entries[j];
            }

            count--;
            entries[count] = null;
        }
    }

    public final void appendAll() {
        ScriptBlock other = (ScriptBlock) Interpreter.state.objects
                [Interpreter.state.stack[Interpreter.state.code[++Interpreter.pc] & 0xff]];
        // Example: count 3, other.count 2 and 4 slots grow by 2 to 6.
        if (other.count + count > entries.length) {
            grow(other.count + count - entries.length + 1);
        }
        for (int i = 0; i < other.count; i++) {
            entries[count + i] = other.entries[i];
            ids[count + i] = other.ids[i];
        }
        count += other.count;
    }

    public final void removeMatching() {
        ScriptBlock other = (ScriptBlock) Interpreter.state.objects
                [Interpreter.state.stack[Interpreter.state.code[++Interpreter.pc] & 0xff]];
        boolean[] removed = new boolean[count];
        for (int i = count - 1; i >= 0; i--)
            removed[i] = false;
        // Each entry of other cancels at most one equal (handler, id) pair here, found from the
        // end, so duplicates go only as often as other holds them: A, A, B minus A leaves A, B.
        for (int j = other.count - 1; j >= 0; j--) {
            for (int i0 = count - 1; i0 >= 0; i0--) {
                if (!removed[i0] && other.entries[j] == entries[i0] &&
                        other.ids[j] == ids[i0]) {
                    removed[i0] = true;
                    break;
                }
            }
        }
        int removedCount = 0;
        // Compacts in place: removedCount counts removed entries seen so far and shifts later ones
        // down by that amount.
        for (int k = 0; k < count; k++) {
            ids[k - removedCount] = ids[k];
            entries[k - removedCount] = entries[k];
            if (removed[k])
                removedCount++;
        }
        count -= removedCount;
    }

    public final void newInstance() {
        // Captures one register value per argument kind; copyInto makes this same array the
        // spawned block's argValues, so the two blocks share it.
        argValues = new int[codeLength];
        for (int i = 0; i < codeLength; i++)
            argValues[i] = Interpreter.state.stack[Interpreter.state.code[++Interpreter.pc] & 0xff];
        ScriptBlock block = spawn(argValues);
        block.sourceLine = GameEngine.activeId;
        // The copy is not written to a register but tagged with GameEngine.activeId and passed to
        // GameEngine.enqueueMessage.
        GameEngine.enqueueMessage(block);
    }

    public final void invoke() {
        argValues = new int[codeLength];
        for (int i = 0; i < codeLength; i++)
            argValues[i] = Interpreter.state.stack[Interpreter.state.code[++Interpreter.pc] & 0xff];
        // Modes other than 10 carry one more operand byte; the result register follows it.
        if (mode != 10)
            Interpreter.pc++;
        PooledObject block = spawn(argValues);
        // The register operand after the arguments, and after the extra byte in modes other than
        // 10, receives the spawned block's poolIndex.
        Interpreter.state.stack[Interpreter.state.code[++Interpreter.pc] & 0xff] = block.poolIndex;
    }

    public final void resume() {
        // Modes other than 10 carry one more operand byte, as in invoke.
        if (mode != 10)
            Interpreter.pc++;
        // Once every entry has run, nothing happens and execution goes on past the instruction.
        if (cursor < count) {
            AnimData anim = entries[cursor];
            int i = ids[cursor];
            // The handler gets frameData.length argument slots; captured argument j goes to slot
            // frameMask[j], and a bound entry also puts its cell in slot 0.
            int[] args = new int[anim.frameData.length];
            if (i != 0) {
                args[0] = i;
                for (int j = anim.frameMask.length - 1; j >= 0; j--)
                    args[anim.frameMask[j]] = argValues[j];
            } else
                for (int k = anim.frameMask.length - 1; k >= 0; k--)
                    args[anim.frameMask[k]] = argValues[k];
            cursor++;
            // The return pc steps back over this whole instruction (4 bytes, or 3 in mode 10)
            // so the same instruction runs again and dispatches the next entry.
            if (mode != 10)
                Interpreter.state.ip = Interpreter.pc - 4;
            else
                Interpreter.state.ip = Interpreter.pc - 3;
            Interpreter.state.pushFrame(args, anim);
            Interpreter.pc = Interpreter.state.ip;
        }
    }

    public ScriptBlock spawn(int[] args) {
        // The copy takes its type byte from this block's own object slot and shares its code
        // array.
        ScriptBlock block = new ScriptBlock(Interpreter.state.heap.objEntries
                [poolIndex].typeId, code, mode);
        copyInto(block, args);
        // Resets this block's cursor, not the copy's, so a later resume here starts from the first
        // entry.
        cursor = 0;
        return block;
    }

    protected final void copyInto(ScriptBlock copy, int[] argValues) {
        copy.kind = kind;
        copy.argValues = argValues;
        copy.count = count;
        // The handler and id arrays are new and exactly count long, so with count 0 the copy's
        // first push grows them by 2.
        copy.entries = new AnimData[count];
        copy.ids = new int[count];
        for (int i = count - 1; i >= 0; i--) {
            copy.entries[i] = entries[i];
            copy.ids[i] = ids[i];
        }
    }
}
