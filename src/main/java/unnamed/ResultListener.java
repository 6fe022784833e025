package unnamed;

/**
 * Script block of pool type 25 whose handlers get an SMS result code (1 sent, 2 failed, 3 timed
 * out, 4 busy) as a message of kind 9.
 */
public final class ResultListener extends ScriptBlock {
    public ResultListener() {
        super((byte) 25, new byte[]{1}, (byte) 10);
        super.kind = 9;
    }

    public final void onResult(byte result) {
        // The result code goes out as the only int of the queued message.
        GameEngine.enqueueMessage(spawn(new int[]{result}));
    }
}
