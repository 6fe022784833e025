/*
 * Plain holder for one animation's offset, anchor position, mode and frame bytes.
 */
package unnamed;

public final class AnimData {
    public int offset;

    public short anchorX;

    public byte mode;

    public byte anchorY;

    public byte[] frameMask;

    public byte[] frameData;
}
