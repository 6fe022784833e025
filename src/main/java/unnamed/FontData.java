/*
 * Field-only holder with no methods: byte arrays, an int array, short and byte values, and two
 * AnimData arrays.
 */
package unnamed;

public final class FontData
{
	byte type;
	short ascent;
	public byte version;
	short descent;
	byte[] header;
	public short width;
	public byte[] pixels;
	public byte[] palette;
	public short height;
	public byte[] alpha;
	public byte[] indexData;
	public int[] offsets;
	short kerning;
	AnimData[] glyphs;
	short count;
	public AnimData[] subGlyphs;
}
