/*
 * Measures text for a bitmap font: a Hashtable maps each character to its row in glyphWidths, and
 * entry 1 of that row is the glyph's width. charWidth and stringWidth look up and add these
 * widths, and both fall back to the device default font when no glyph set is given. A character
 * without a glyph measures 6 in charWidth but spaceWidth in stringWidth.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

public final class GlyphFont extends PooledObject {
    protected Sprite2 glyphSet = null;
    public short height = 0;
    byte[][] glyphWidths;
    private Hashtable indexMap;
    private Font font = Font.getDefaultFont();
    public int letterSpacing;
    public int spaceWidth;

    public GlyphFont(Sprite2 glyphSet, char[] chars, byte[][] glyphWidths, int height) {
        super((byte) 1);
        this.height = (short) height;
        this.glyphSet = glyphSet;
        this.glyphWidths = glyphWidths;
        indexMap = new Hashtable(chars.length);
        for (int i = 0; i < chars.length; i++) {
            indexMap.put(new Character(chars[i]), new Integer(i));
        }
        letterSpacing = 0;
        // Taken once, here; if space itself has no glyph, charWidth gives 6.
        spaceWidth = charWidth(' ');
    }

    public final int getHeight() {
        return height;
    }

    public final int charWidth(char c) {
        if (glyphSet == null) {
            return font.charWidth(c);
        }
        int k = charIndex(c);
        if (k < 0) {
            return 6;
        }
        return glyphWidths[k][1];
    }

    public final int stringWidth(TextValue text) {
        if (glyphSet == null)
            return Font.getDefaultFont().stringWidth(text.getText());
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            int k = charIndex(text.charAt(i));
            // characters without a glyph take the width of a space
            if (k < 0) {
                width += spaceWidth;
            } else {
                width += glyphWidths[k][1];
            }
        }
        // Spacing goes only between characters: widths 5 and 7 with letterSpacing 1 give 5 + 7 + 1
        // = 13, and an empty text gives 0.
        return width + (length > 0 ? (length - 1) * letterSpacing : 0);
    }

    public final int charIndex(char c) {
        try {
            Integer integer = (Integer) indexMap.get(new Character(c));
            if (integer == null)
                return -1;
            return integer.intValue();
        } catch (Exception e) {
            return -1;
        }
    }
}
