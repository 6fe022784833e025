/*
 * A script block with three object arguments that also holds an owner and a target. spawn takes
 * the target from the object at args[2] and queues the copy on the owner's keyQueue; reset passes
 * both to Interpreter.release after the base release.
 */
package unnamed;

public final class ObjectCall extends ScriptBlock {
    public TextInput owner;
    public Rect target;

    protected final void reset() {
        super.reset();
        Interpreter.release(owner);
        Interpreter.release(target);
    }

    public ObjectCall(TextInput owner) {
        super((byte) 13, new byte[]{48, 48, 48}, (byte) 10);
        super.kind = 1;
        this.owner = owner;
    }

    public final ScriptBlock spawn(int[] args) {
        ObjectCall call = new ObjectCall(owner);
        copyInto(call, args);
        cursor = 0;
        call.owner = owner;
        call.target = (Rect) Interpreter.state.objects[args[2]];
        owner.keyQueue.add(call);
        return call;
    }
}
