/*
 * A script block with a fixed four-argument layout. spawn copies it, keeps the same owner and adds
 * the copy to the owner's keyQueue.
 */
package unnamed;

public final class ArrayCall extends ScriptBlock {
    TextInput owner;

    protected ArrayCall(TextInput owner) {
        super((byte) 12, new byte[]{48, 1, 1, 2}, (byte) 10);
        super.kind = 2;
        this.owner = owner;
    }

    public final ScriptBlock spawn(int[] args) {
        ArrayCall call = new ArrayCall(owner);
        copyInto(call, args);
        cursor = 0;
        call.owner = owner;
        owner.keyQueue.add(call);
        return call;
    }
}
