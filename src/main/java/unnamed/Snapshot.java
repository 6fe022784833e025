/*
 * Groups a handler, a byte array and an int array with a size; clear drops the three references
 * but keeps size.
 */
package unnamed;

public final class Snapshot {
    public AnimData head;
    byte[] bytes;
    int[] values;
    public int size;

    public final void clear() {
        head = null;
        bytes = null;
        values = null;
    }
}
