package unnamed;

/**
 * One heap slot: the free-list link, the slot's type, its collector mark, the lowest frame level
 * that holds it, and the object attached to it.
 */
public final class Slot {
    public int next;
    public byte typeId;
    public byte mark;
    /**
     * A short, so frame levels above 32767 cannot be held.
     */
    public short level;
    public Object owner;
}
