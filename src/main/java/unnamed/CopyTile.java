/*
 * Script block whose spawn returns a new instance filled from data by copyInto and rewinds this
 * block's cursor to 0.
 */
package unnamed;

public final class CopyTile extends ScriptBlock {
    protected CopyTile() {
        super((byte) 14, new byte[]{1}, (byte) 10);
        this.kind = 6;
    }

    public final ScriptBlock spawn(int[] data) {
        CopyTile block = new CopyTile();
        copyInto(block, data);
        this.cursor = 0;
        return block;
    }
}
