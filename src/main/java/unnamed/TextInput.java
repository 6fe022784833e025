/*
 * Converts key presses into edit commands: handleKey filters keys by the bit groups of inputMode,
 * picks characters from the multi-tap tables in modes 59 and 91, and pushes editor.spawn results
 * to the front of the engine queue. reset releases text, settings, layout, cursor and editor;
 * setMode changes mode only while the object is out of GameEngine.
 */
package unnamed;

public final class TextInput extends PooledObject
{
	public TextValue text;
	private boolean pending;
	private boolean uppercase;
	public Rect settings;
	public int mode;
	public int color;
	public int inputMode;
	public boolean dirty;
	public boolean enabled;
	public CommandBuffer layout;
	public RingBuffer keyQueue;
	public ObjectCall cursor;
	public ArrayCall editor;
	/**
	 * handleKey picks a row by digit key, or row 11 for '#', then a character by charIndex modulo
	 * the row length.
	 */
	public static final String[] KEY_MAP_LOWER = 
	{ "0"
	, ".,-?!:;/()'\"@1"
	, "abc2"
	, "def3"
	, "ghi4"
	, "jkl5"
	, "mno6"
	, "pqrs7"
	, "tuv8"
	, "wxyz9"
	, ""
	, " \n" 
	};
	public static final String[] KEY_MAP_UPPER = 
	{ "0"
	, ".,-?!:;/()'\"@1"
	, "ABC2"
	, "DEF3"
	, "GHI4"
	, "JKL5"
	, "MNO6"
	, "PQRS7"
	, "TUV8"
	, "WXYZ9"
	, ""
	, " \n" 
	};
	public static PooledObject current = null;

	protected final void reset()
	{
		Interpreter.release(text);
		Interpreter.release(settings);
		Interpreter.release(layout);
		Interpreter.release(cursor);
		Interpreter.release(editor);
	}

	protected TextInput(Rect settings)
	{
		super((byte)17);
		// current points here only while the helpers below are built, and is null again on return.
		current = this;
		this.settings = settings;
		mode = 0;
		color = 16777215;
		inputMode = 27;
		dirty = false;
		enabled = true;
		layout = new CommandBuffer(settings.width, settings.height);
		keyQueue = new RingBuffer(4);
		cursor = new ObjectCall(this);
		editor = new ArrayCall(this);
		current = null;
	}

	public final void setMode(int mode)
	{
		GameEngine.removeSprite(this);
		this.mode = mode;
		GameEngine.insertSprite(this);
	}
	
	/**
	 * The first inputMode group that matches sets code, -128 meaning none: 1 passes -1 to -4, 2
	 * passes -5 to -8, 4 maps keys 2, 4, 5, 6, 8 to -1, -3, -5, -4, -2, 16 passes '#' and '*', 8
	 * passes digits. Always returns false.
	 */
	public final boolean handleKey(int key, boolean down, int charIndex)
	{
		int code = -128;
		if ((inputMode & 1) != 0) 
		{
			switch (key) 
			{
				case -1:
					code = -1;
					break;
				case -2:
					code = -2;
					break;
				case -3:
					code = -3;
					break;
				case -4:
					code = -4;
					break;
			}
		}
		if (code == -128 && (inputMode & 2) != 0) 
		{
			switch (key) 
			{
				case -7:
					code = -7;
					break;
				case -8:
					code = -8;
					break;
				case -5:
					code = -5;
					break;
				case -6:
					code = -6;
					break;
			}
		}
		if (code == -128 && (inputMode & 4) != 0) 
		{
			switch (key) 
			{
				case 50:
					code = -1;
					break;
				case 52:
					code = -3;
					break;
				case 53:
					code = -5;
					break;
				case 54:
					code = -4;
					break;
				case 56:
					code = -2;
					break;
			}
		}
		if (code == -128 && (inputMode & 16) != 0) 
		{
			switch (key) 
			{
				case 35:
					code = 35;
					break;
				case 42:
					code = 42;
					break;
			}
		}
		if (code == -128 && (inputMode & 8) != 0 && key >= 48 && key <= 57) 
		{
			code = key;
		}
		// 155, 59 and 91 are the default 27 plus bit 128, 32 or 64; 155 forces key-up.
		if (inputMode == 155) 
		{
			down = false;
		}
		else if (inputMode == 59 || inputMode == 91) 
		{
			int digit;
			// pending marks a multi-tap run: its first key resets charIndex and the engine's
			// repeat count; other modes clear it.
			if (!pending) 
			{
				pending = true;
				charIndex = 0;
				GameEngine.repeatCount = 0;
			}
			digit = code;
			if (code == 42) 
			{
				digit = 58;
			}
			else if (digit == 35) 
			{
				digit = 59;
			}
			int len;
			if (code == 42) 
			{
				uppercase = !uppercase;
				code = -128;
			}
			else if (digit >= 48 && digit <= 59) 
			{
				// Mode 59 skips newline and letters already in text. Example: lowercase, key '2',
				// charIndex 1, text "b": 'b' is taken, so 'c' is sent; charIndex changes stay
				// local to this call.
				if (uppercase) 
				{
					if ((len = KEY_MAP_UPPER[digit - 48].length()) > 0) 
					{
						code = KEY_MAP_UPPER[digit - 48].charAt(charIndex % len);
						if (inputMode == 59 && (code == 10 || isInText((char)code))) 
						{
							charIndex = (charIndex + 1) % len;
							code = KEY_MAP_UPPER[digit - 48].charAt(charIndex % len);
						}
						int tries = len;
						while (inputMode == 59 && isInText((char)code)) 
						{
							// A key whose every choice is already used gives no input.
							if (--tries == 0) 
							{
								return false;
							}
							charIndex = (charIndex + 1) % len;
							code = KEY_MAP_UPPER[digit - 48].charAt(charIndex % len);
						}
					}
					else 
					{
						code = -128;
					}
				}
				else if ((len = KEY_MAP_LOWER[digit - 48].length()) > 0) 
				{
					code = KEY_MAP_LOWER[digit - 48].charAt(charIndex % len);
					if (inputMode == 59 && code == 10) 
					{
						charIndex = (charIndex + 1) % len;
						code = KEY_MAP_LOWER[digit - 48].charAt(charIndex % len);
					}
					int tries = len;
					while (inputMode == 59 && isInText((char)code)) 
					{
						if (--tries == 0) 
							return false;
						charIndex = (charIndex + 1) % len;
						code = KEY_MAP_LOWER[digit - 48].charAt(charIndex % len);
					}
				}
				else 
					code = -128;
			}
		}
		else 
			pending = false;
		if (code != -128) 
		{
			// Args: poolIndex, inputMode, the code, and 1 for key-down or 0 for key-up.
			int[] args = new int[4];
			args[0] = poolIndex;
			args[1] = inputMode;
			args[2] = code;
			args[3] = down ? 1 : 0;
			GameEngine.enqueueFront(editor.spawn(args));
		}
		return false;
	}

	private boolean isInText(char chr)
	{
		if (text == null || text.indexOfChar(chr) == -1) 
			return false;
		return true;
	}
}
