/*
 * Pooled wrapper around a String offering String-style queries; substring, case, trim and replace
 * return new TextValue objects, while append swaps a new text into this one.
 */
package unnamed;

public final class TextValue extends PooledObject
{
	private String text;

	public final String getText() 
	{
		return text;
	}

	/**
	 * String(byte[], ...) decodes with the platform default encoding, as does the byte[]
	 * constructor below.
	 */
	public TextValue(byte[] bytes, int offset, int count)
	{
		super((byte)8);
		text = new String(bytes, offset, count);
	}
	
	public TextValue(char[] chars, int offset, int count)
	{
		super((byte)8);
		text = new String(chars, offset, count);
	}
	
	public TextValue(String text)
	{
		super((byte)8);
		this.text = text;
	}
	
	public TextValue(TextValue other)
	{
		super((byte)8);
		text = new String(other.text);
	}
	
	public TextValue(byte[] bytes)
	{
		super((byte)8);
		text = new String(bytes);
	}
	
	public TextValue(char[] chars)
	{
		super((byte)8);
		text = new String(chars);
	}

	public TextValue(int value)
	{
		super((byte)8);
		text = "" + value;
	}

	public TextValue(boolean value)
	{
		super((byte)8);
		text = "" + value;
	}

	public TextValue(byte value)
	{
		super((byte)8);
		text = "" + value;
	}

	public TextValue(short value)
	{
		super((byte)8);
		text = "" + value;
	}
	
	public TextValue(char value)
	{
		super((byte)8);
		text = "" + value;
	}

	public final int length()
	{
		return text.length();
	}

	/**
	 * Compares by String.compareTo, in char value order.
	 */
	public final int compareTo(TextValue str)
	{
		return text.compareTo(str.text);
	}

	public final int indexOfChar(char chr)
	{
		return text.indexOf(chr);
	}
	
	public final int indexOfCharFrom(char chr, int pos)
	{
		return text.indexOf(chr, pos);
	}

	public final int indexOfFrom(TextValue str, int pos)
	{
		return text.indexOf(str.text, pos);
	}
	
	public final TextValue substringFrom(int start)
	{
		return new TextValue(text.substring(start));
	}

	public final TextValue substringRange(int start, int end)
	{
		return new TextValue(text.substring(start, end));
	}
	
	public final void append(TextValue str)
	{
		// Strings are immutable, so this object gets a new combined String.
		text = new StringBuffer().append(text).append(str.text).toString();
	}

	public final byte[] toBytes() 
	{
		return text.getBytes();
	}
	
	public final char[] toChars() 
	{
		return text.toCharArray();
	}

	/**
	 * Also lowers characters in U+00C0..U+00DE but the multiplication sign by 32 in case the
	 * platform's toLowerCase leaves Latin-1 letters alone.
	 */
	public final TextValue toLowerCase()
	{
		char[] chars = text.toLowerCase().toCharArray();
		// ASCII A to Z left uppercase by the platform conversion are lowered the same way.
		for (int i = 0; i < chars.length; i++) 
			if (chars[i] >= '\u0041' && chars[i] <= '\u005a' || chars[i] >= '\u00c0' && chars[i] <= '\u00de' && chars[i] != '\u00d7')
				chars[i] += 32;
		return new TextValue(chars);
	}
	
	/**
	 * The mirror of toLowerCase for U+00E0..U+00FE, but the division sign.
	 */
	public final TextValue toUpperCase()
	{
		char[] chars = text.toUpperCase().toCharArray();
		for (int i = 0; i < chars.length; i++) 
			if (chars[i] >= '\u0061' && chars[i] <= '\u007a' || chars[i] >= '\u00e0' && chars[i] <= '\u00fe' && chars[i] != '\u00f7')
				chars[i] -= 32;
		return new TextValue(chars);
	}
	
	/**
	 * Strips only spaces and newlines, first from the end, then from the start up to end. Example:
	 * " ab\n" gives end 2, start 1, so "ab"; an all-blank text leaves end -1 and start 0 and gives
	 * empty.
	 */
	public final TextValue trim()
	{
		int start = -1;
		int end = text.length();
		while (--end > -1 && (text.charAt(end) == ' ' || text.charAt(end) == '\n'));
		while (++start < end && (text.charAt(start) == ' ' || text.charAt(start) == '\n'));
		return new TextValue(text.substring(start, end + 1));
	}
	
	public final char charAt(int index)
	{
		return text.charAt(index);	
	}
	
	/**
	 * Collects non-overlapping match starts left to right, then copies text with each match
	 * swapped for to; from must be non-empty, as len / fromLen sizes matches. Example: "aXbXc",
	 * "X" to "YY" gives matches 1, 3 and "aYYbYYc"; with no match a new copy is returned.
	 */
	public final TextValue replace(TextValue from, TextValue to) 
	{  
		int pos = 0; 
		int count = 0; 
		int len = text.length(); 
		int fromLen = from.text.length(); 
		int toLen = to.text.length(); 
		int[] matches = new int[len / fromLen]; 
		while (pos < len) 
		{  
			int found; 
			if ((found = text.indexOf(from.text, pos)) == -1) 
			{
				pos = len; 
				continue; 
			} 
			matches[count++] = found; 
			pos = found + fromLen; 
		} 
		if (count == 0) 
			return new TextValue(this); 
		char[] chars = text.toCharArray(); 
		char[] replacement = to.text.toCharArray(); 
		// Each match changes the length by toLen - fromLen: 5 + (2 - 1) * 2 = 7.
		char[] result = new char[len + (toLen - fromLen) * count]; 
		int outPos = 0; 
		int srcPos = 0; 
		for (int m = 0; m < count; m++) 
		{  
			System.arraycopy(chars, srcPos, result, outPos, matches[m] - srcPos); 
			int next = outPos + (matches[m] - srcPos); 
			System.arraycopy(replacement, 0, result, next, toLen); 
			outPos = next + toLen; 
			srcPos = matches[m] + fromLen; 
		} 
		if (srcPos < len) 
			System.arraycopy(chars, srcPos, result, outPos, len - srcPos); 
		return new TextValue(result, 0, result.length); 
	}
}
