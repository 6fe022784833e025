/*
 * Rebuilds PNG images and glyph tables from a packed record: a flags byte, a palette count when
 * flag bit 3 is set, 16-bit width and height, then one chunk of a 4-byte length plus data for each
 * set flag bit from 0 upward, with bit 3 repeating until all palette chunks are read.
 * findChunkOffset and rebuildPng walk this layout the same way and must stay in step. decode
 * rebuilds the PNG, then parses the bit 6 chunk as glyph records read with readBits.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngCodec
{
	private static final byte[] PNG_SIGNATURE = 
	{ -119
	, 80
	, 78
	, 71
	, 13
	, 10
	, 26
	, 10 
	};
	/**
	 * CRC-32 lookup table filled once at class load; masking after >> 1 makes the shift unsigned
	 * for negative values.
	 */
	private static final int[] CRC_TABLE = new int[256];
	
	static
	{
		for (int index = 0; index < 256; index++) 
		{
			int value = index;
			for (byte bit = 0; bit < 8; bit++) 
				value = ((value & 1) == 1 ? -306674912 : 0) ^ (value >> 1 & 2147483647);
			CRC_TABLE[index] = value;
		}
	}
	
	/**
	 * Only when flag bit 1 is set: skips that chunk's length, reads an entry count, and copies
	 * each entry whole, sized 4 plus 8 times its own first byte (first byte 2 gives 20 bytes);
	 * otherwise null.
	 */
	public static byte[][] readPalettes(byte[] data, int start, int length)
	{
		if ((data[start] & 2) != 0) 
		{
			int pos = findChunkOffset(data, start, length, 1) + 4;
			byte[][] palettes = new byte[data[pos++]][];
			for (int p = 0; p < palettes.length; p++) 
			{
				int size = 4 + data[pos] * 8;
				palettes[p] = new byte[size];
				for (int k = pos; k < pos + size; k++) 
					palettes[p][k - pos] = data[k];
				pos += size;
			}
			return palettes;
		}
		return null;
	}
	
	/**
	 * Code 3 and every unlisted code both give 0.
	 */
	public static int mapChannels(int code) 
	{
		switch (code) {
			case 4:
				return 6;
			case 14:
				return 5;
			case 12:
				return 4;
			case 6:
				return 7;
			case 1:
				return 1;
			case 9:
				return 3;
			case 3:
				return 0;
			case 11:
				return 2;
			default:
				return 0;
		}
	}
	
	/**
	 * Width and height are 12-bit fields in bytes 1 to 3: bytes 0x12, 0x34, 0x56 give width 0x123
	 * (291) and height 0x456 (1110).
	 */
	public static int getFrameWidth(byte[] data) 
	{
		return ((data[1] & 255) << 4 | (data[2] & 240) >> 4);
	}

	public static int getFrameHeight(byte[] data) 
	{
		return ((data[2] & 15) << 8 | data[3] & 255);
	}

	public static int getFrameType(byte[] data) 
	{
		return data[0];
	}
	
	/**
	 * rebuildPng drops the bit 6 chunk, so it is read here from data: stream byte 0 is the record
	 * count, byte 1 goes to GlyphFont, and records start at byte 2.
	 */
	public static GlyphFont decode(byte[] data, int start, int length, int keep)
	{
		byte[] png = rebuildPng(data, start, length, keep);
		int offset = findChunkOffset(data, start, length, 6);
		int streamLength = ByteUtils.readInt(data, offset, true);
		byte[] stream = new byte[streamLength];
		System.arraycopy(data, offset + 4, stream, 0, streamLength);
		return new GlyphFont(new Sprite2(png), readCharCodes(stream), readCharBlocks(stream), stream[1]);
	}
	
	/**
	 * Must walk records exactly as readCharBlocks does: a first bit of 1 means a 3-byte header
	 * with the entry count in bits 18 to 23, else a 2-byte header with it in bits 10 to 15; then a
	 * big-endian char code and count times 5 bytes.
	 */
	private static char[] readCharCodes(byte[] data)
	{
		char[] codes = new char[data[0] & 255];
		int cursor = 2;
		for (int index = 0; index < codes.length; index++) 
		{
			int extra;
			if (readBits(1, data, cursor << 3, false) > 0) 
			{
				extra = readBits(6, data, (cursor << 3) + 18, false);
				cursor += 3;
			}
			else 
			{
				extra = readBits(6, data, (cursor << 3) + 10, false);
				cursor += 2;
			}
			int code;
			// Adding 256 to a negative byte reads it unsigned: bytes 0x00, 0x41 give 65.
			code = (data[cursor] >= 0 ? data[cursor] << 8 : data[cursor] + 256 << 8) + (data[cursor + 1] >= 0 ? data[cursor + 1] : data[cursor + 1] + 256);
			cursor += 2;
			codes[index] = (char)code;
			cursor += extra * 5;
		}
		return codes;
	}
	
	private static byte[][] readCharBlocks(byte[] data)
	{
		byte[][] blocks = new byte[data[0] & 255][];
		int cursor = 2;
		for (int index = 0; index < blocks.length; index++) 
		{
			int entries;
			int dataLen;
			int layout;
			int anchorY = 0;
			int anchorX = 0;
			if (readBits(1, data, cursor << 3, false) > 0) 
			{
				layout = readBits(7, data, (cursor << 3) + 1, false);
				anchorX = readBits(5, data, (cursor << 3) + 8, false);
				anchorY = readBits(5, data, (cursor << 3) + 13, false);
				entries = readBits(6, data, (cursor << 3) + 18, false);
				cursor += 3;
			}
			else 
			{
				layout = readBits(9, data, (cursor << 3) + 1, false);
				entries = readBits(6, data, (cursor << 3) + 10, false);
				cursor += 2;
			}
			dataLen = entries * 5;
			cursor += 2;
			// Each block is 4 header bytes (entries, layout, anchorX, anchorY, the anchors 0 in
			// the short form) plus entries times 5 data bytes; the char code is not kept.
			blocks[index] = new byte[dataLen + 4];
			blocks[index][0] = (byte)entries;
			blocks[index][1] = (byte)layout;
			blocks[index][2] = (byte)anchorX;
			blocks[index][3] = (byte)anchorY;
			System.arraycopy(data, cursor, blocks[index], 4, dataLen);
			cursor += entries * 5;
		}
		return blocks;
	}
	
	public static Image toImage(byte[] data) 
	{
		return Image.createImage(data, 0, data.length);
	}
	
	// Rebuilds a standard PNG stream (signature, IHDR, chunks with CRCs, IEND)
	// from the packed chunk layout, keeping only the palette selected by keep.
	public static byte[] rebuildPng(byte[] data, int start, int length, int keep)
	{
		byte[] out = null;
		int pos = start;
		int outPos = 0;
		int chunkType = 0;
		int flags = 0;
		int typeSeen = 0;
		int chunkIndex = -1;
		int headerSize = 5;
		int paletteCount;
		int width;
		int height;
		int imgWidth;
		int imgHeight;
		flags = data[pos++] & 255;
		if ((flags & 8) != 0) 
		{
			paletteCount = data[pos++] & 255;
			headerSize++;
		}
		else 
		{
			paletteCount = 1;
			// Without a count there is one palette, so keep must select it.
			keep = 0;
		}
		width = (data[pos++] & 255) << 8 | data[pos++] & 255;
		height = (data[pos++] & 255) << 8 | data[pos++] & 255;
		imgWidth = width;
		imgHeight = height;
		// The first pass only sizes out: 45 is signature (8), IHDR (25) and IEND (12); kept chunks
		// add 8 for type and CRC, dropped ones subtract 4 plus their length. Example: just flag
		// bit 5 with a 10-byte chunk gives length 19, and 19 - 5 + 45 + 8 = 67 = 8 + 25 + 22 + 12.
		int outLength = length - headerSize + 45;
		int scan = start + headerSize;
		int bit = 0;
		int seenPalette = 0;
		int end = start + length;
		while (scan < end) 
		{
			if ((flags & 1 << bit) != 0) 
			{
				int scanLen = ByteUtils.readInt(data, scan, true);
				if (bit == 4 || bit == 5 || (bit == 2 || bit == 3) &&  seenPalette == keep)
					outLength += 8;
				else 
					outLength -= scanLen + 4;
				scan += scanLen + 4;
				if (bit == 2 || bit == 3)
					seenPalette++;
			}
			if (bit != 3 || seenPalette == paletteCount)
				bit++;
		}
		out = new byte[outLength];
		while (pos < end) 
		{
			boolean isGarbage = false;
			int len;
			// The first iteration writes signature and IHDR without reading input; len 13 lets the
			// CRC step below cover the IHDR type and data.
			if (outPos == 0) 
			{
				len = 13;
				System.arraycopy(PNG_SIGNATURE, 0, out, 0, PNG_SIGNATURE.length);
				outPos += PNG_SIGNATURE.length;
				System.arraycopy(ByteUtils.toBytes(13), 0, out, outPos, 4);
				System.arraycopy(ByteUtils.toBytes(1229472850), 0, out, outPos + 4, 4);
				System.arraycopy(ByteUtils.toBytes(imgWidth), 0, out, outPos + 8, 4);
				System.arraycopy(ByteUtils.toBytes(imgHeight), 0, out, outPos + 12, 4);
				outPos += 16;
				out[outPos] = 8;
				out[outPos + 1] = 3;
				out[outPos + 2] = 0;
				out[outPos + 3] = 0;
				out[outPos + 4] = 0;
				outPos += 5;
			}
			else 
			{
				// chunkIndex stays at 3 until paletteCount palette chunks are read.
				if (chunkIndex != 3 || typeSeen == paletteCount)
					do
						chunkIndex++;
					while ((flags & 1 << chunkIndex) == 0);
				len = ByteUtils.readInt(data, pos, true);
				// Indices 0, 1 and 6 are skipped, and of the palette chunks only the one at
				// position keep is written.
				if (chunkIndex == 0) 
				{
					chunkType = 1716473428;
					isGarbage = true;
				}
				else if (chunkIndex == 6) 
				{
					chunkType = 1632452934;
					isGarbage = true;
				}
				else if (chunkIndex == 1) 
				{
					chunkType = 1632452947;
					isGarbage = true;
				}
				else if (chunkIndex == 2 || chunkIndex == 3) 
				{
					chunkType = 1347179589;
					if (keep != typeSeen)
						isGarbage = true;
					typeSeen++;
				}
				else if (chunkIndex == 4) 
				{
					chunkType = 1951551059;
				}
				else if (chunkIndex == 5) 
				{
					chunkType = 1229209940;
				}
				if (!isGarbage) 
				{
					System.arraycopy(data, pos, out, outPos, 4);
					pos += 4;
					outPos += 4;
					System.arraycopy(ByteUtils.toBytes(chunkType), 0, out, outPos, 4);
					outPos += 4;
					System.arraycopy(data, pos, out, outPos, len);
					pos += len;
					outPos += len;
				}
				else 
				{
					pos += len + 4;
				}
			}
			int crc;
			if (!isGarbage) 
			{
				// CRC-32 over chunk type and chunk data
				int crcStart = outPos - len - 4;
				int crcLen = len + 4;
				// Starts at all ones; & 16777215 makes >> 8 unsigned, and the complement is
				// stored.
				crc = -1;
				int crcEnd = crcLen + crcStart;
				for (int k = crcStart; k < crcEnd; k++) 
					crc = CRC_TABLE[(crc ^ out[k]) & 255] ^ crc >> 8 & 16777215;
				System.arraycopy(ByteUtils.toBytes(~crc), 0, out, outPos, 4);
				outPos += 4;
			}
		}
		System.arraycopy(ByteUtils.toBytes(0), 0, out, outPos, 4);
		System.arraycopy(ByteUtils.toBytes(1229278788), 0, out, outPos + 4, 4);
		System.arraycopy(ByteUtils.toBytes(-1371381630), 0, out, outPos + 8, 4);
		outPos += 12;
		// A size mismatch between the two passes gives null.
		if (outPos != out.length)
			return null;
		return out;
	}
	
	/**
	 * Returns the offset of the wanted chunk's length field, the first such chunk for bits 2 and
	 * 3, or -1 if the walk ends without it.
	 */
	private static int findChunkOffset(byte[] data, int start, int length, int wanted)
	{
		int pos = start + 5;
		int flags = data[start] & 255;
		int paletteCount;
		if ((flags & 8) != 0) 
		{
			paletteCount = data[start + 1] & 255;
			pos++;
		}
		else 
		{
			paletteCount = 1;
		}
		int bit = 0;
		int seenPalette = 0;
		int end = start + length;
		while (pos < end) 
		{
			if ((flags & 1 << bit) != 0) 
			{
				if (bit == wanted)
					return pos;
				pos += ByteUtils.readInt(data, pos, true) + 4;
				if (bit == 2 || bit == 3)
					seenPalette++;
			}
			if (bit != 3 || seenPalette == paletteCount)
				bit++;
		}
		return -1;
	}
	
	// Reads count bits (most significant first) starting at bitOffset, optionally sign-extended.
	public static int readBits(int count, byte[] data, int bitOffset, boolean signed) 
	{
		// Example: data {0xB4} with count 3 at offset 0 reads bits 101, giving 5, or -3 when
		// signed.
		int value = 0;
		for (int bit = bitOffset; bit < bitOffset + count; bit++) 
			if ((data[bit / 8] & 1 << 7 - bit % 8) != 0) 
				value |= 1 << count - 1 - (bit - bitOffset);
		if (signed && (value & 1 << count - 1) != 0) 
			value = -((~value) & (1 << count) - 1) - 1;
		return value;
	}
}
