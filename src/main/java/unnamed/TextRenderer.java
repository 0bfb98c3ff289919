/*
 * Measures and draws text either from a bitmap glyph set or from a MIDP Font; when glyphs is
 * non-null it takes precedence and the font is only the fallback. A glyph set is an ImageSprite
 * array that must be sorted by character code: setGlyphs stores each code in hitOffsetX and
 * findGlyph binary-searches on it. Fixed entries also carry metrics in hitHeight, read at index 0
 * by getHeight, 1 by getBaselinePosition, 2 as the advance for missing characters and 6 as the
 * kerning flag. String methods first copy into the static charBuffer shared by all instances and
 * then work from it, so its contents hold only until the next copy.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
    /**
     * Built lazily on the first font change and shared by all instances; it has six entries, so
     * valid indexes are 0 to 5.
     */
    private static byte[] fontTable;
    /**
     * Grows to the longest request and is never shrunk.
     */
    private static char[] charBuffer;
    private Font font;
    /**
     * Starts at 1 with the default font, so calling setFont(1) on a new renderer keeps that font
     * instead of reading table entry 1.
     */
    private int fontIndex;
    private boolean useColor;
    private int color;
    private ImageSprite[] glyphs;
    /**
     * Used only when glyphs are set. Values 3 and 6 draw in reverse order, and 5 and 6 move the
     * anchor offset along x instead of y.
     */
    private int alignment;
    private CharMap charMap;
    
    public TextRenderer() {
        this.font = Font.getFont(0, 0, 0);
        this.fontIndex = 1;
    }
    
    /**
     * Every call drops the glyph set so text falls back to the Font, but the font is re-resolved
     * only when the index changes.
     */
    public void setFont(final int fontIndex) {
        this.glyphs = null;
        if (this.fontIndex != fontIndex) {
            this.fontIndex = fontIndex;
            if (TextRenderer.fontTable == null) {
                // each entry packs face (0x60), style (0x07) and size (0x18) bits
                final byte[] fontTable = new byte[6];
                fontTable[0] |= 0x8;
                fontTable[2] |= 0x10;
                fontTable[3] |= 0x9;
                fontTable[4] |= 0x1;
                fontTable[5] |= 0x11;
                TextRenderer.fontTable = fontTable;
            }
            final int value = TextRenderer.fontTable[fontIndex];
            this.font = Font.getFont(value & 0x60, value & 0x7, value & 0x18);
            if (this.font == null) {
                // If the requested face cannot be obtained, faces 0, 32 and 64 (system, monospace,
                // proportional) are tried in turn, skipping the requested one; a request for face
                // 32 tries 0 and then 64.
                final int face = value & 0x60;
                int i = 0;
                while (i <= 64) {
                    if (i != face) {
                        this.font = Font.getFont(i, value & 0x7, value & 0x18);
                        if (this.font != null) {
                            break;
                        }
                    }
                    i += 32;
                }
            }
        }
    }
    
    public void setGlyphs(final ImageSprite[] glyphs) {
        this.glyphs = glyphs;
        if (this.glyphs != null) {
            // 255 marks glyph data whose character codes are still delta-encoded
            if (glyphs[3].hitHeight == 255) {
                // Clearing the marker means decoding happens only once, even if the same array is
                // set again.
                glyphs[3].hitHeight = 0;
                short code = 0;
                for (int i = 0; i < glyphs.length; ++i) {
                    final ImageSprite imageSprite = glyphs[i];
                    // Running sum: entries with (offsetX, offsetY) of (0, 65) and then (0, 1) get
                    // codes 65 and 66, and the old hit offsets move into offsetX and offsetY.
                    code += (imageSprite.offsetX << 8) + (imageSprite.offsetY & 0xFF);
                    imageSprite.offsetX = imageSprite.hitOffsetX;
                    imageSprite.offsetY = imageSprite.hitOffsetY;
                    imageSprite.hitOffsetX = code;
                }
            }
        }
    }
    
    /**
     * The charMap, when present, is consulted first; otherwise the codes are binary-searched. The
     * result is null if neither finds the character or if no glyph set is loaded.
     */
    public ImageSprite findGlyph(final char c) {
        ImageSprite imageSprite = null;
        if (this.glyphs != null) {
            if (this.charMap != null) {
                imageSprite = (ImageSprite)this.charMap.get(c);
            }
            if (imageSprite == null) {
                int low = 0;
                int high = this.glyphs.length - 1;
                while (low <= high) {
                    // Parsed as (low + high) >> 1, because + binds tighter than >>.
                    final int mid = low + high >> 1;
                    final char code = (char)this.glyphs[mid].hitOffsetX;
                    if (code < c) {
                        low = mid + 1;
                    }
                    else {
                        if (code > c) {
                            high = mid - 1;
                            continue;
                        }
                        return this.glyphs[mid];
                    }
                }
            }
        }
        return imageSprite;
    }
    
    public void setAlignment(final int alignment) {
        this.alignment = alignment;
    }
    
    /**
     * Returns 0 when there is neither a glyph set nor a font; the same holds for getHeight.
     */
    public int getBaselinePosition() {
        int n = 0;
        if (this.glyphs != null) {
            n = this.glyphs[1].hitHeight;
        }
        else if (this.font != null) {
            n = this.font.getBaselinePosition();
        }
        return n;
    }
    
    public boolean hasKerning() {
        boolean b = false;
        if (this.getKerning() != 0) {
            b = true;
        }
        return b;
    }
    
    /**
     * A non-zero glyphs[6].hitHeight marks a set whose plain advance sum should be used for
     * anchoring; with the system font this is always 0.
     */
    private int getKerning() {
        int n = 0;
        if (this.glyphs != null) {
            n = this.glyphs[6].hitHeight;
        }
        return n;
    }
    
    public int getHeight() {
        int n = 0;
        if (this.glyphs != null) {
            n = this.glyphs[0].hitHeight;
        }
        else if (this.font != null) {
            n = this.font.getHeight();
        }
        return n;
    }
    
    /**
     * Routes a single character through the shared buffer so it is measured by the same path as
     * strings.
     */
    public int charWidth(final char c) {
        this.ensureBuffer(1);
        TextRenderer.charBuffer[0] = c;
        return this.measureChars(TextRenderer.charBuffer, 0, 1);
    }
    
    public int stringWidth(final String str) {
        return this.measureString(str, 0, str.length());
    }
    
    public int measureString(final String s, final int offset, final int length) {
        this.copyToBuffer(s, offset, length);
        return this.measureChars(TextRenderer.charBuffer, 0, length);
    }
    
    /**
     * Sums advances: glyphs of widths 5 and 6 give 11, and a character with no glyph adds
     * glyphs[2].hitHeight. With the system font, an empty range returns 0 without calling
     * charsWidth.
     */
    public int measureChars(final char[] array, int i, int n) {
        int width = 0;
        if (this.glyphs != null) {
            n += i;
            while (i < n) {
                final ImageSprite glyph = this.findGlyph(array[i]);
                int hitWidth = glyphs[2].hitHeight;
                if (glyph != null) {
                    hitWidth = glyph.hitWidth;
                }
                width += hitWidth;
                ++i;
            }
        }
        else if (n != 0 && this.font != null) {
            width = this.font.charsWidth(array, i, n);
        }
        return width;
    }
    
    /**
     * Offset of the first character's glyph, or 0 when there is no glyph set, the index is past
     * the array or the character has no glyph.
     */
    private int getLeftBearing(final char[] array, final int n) {
        int offsetX = 0;
        if (this.glyphs != null && n < array.length) {
            final ImageSprite glyph = this.findGlyph(array[n]);
            if (glyph != null) {
                offsetX = glyph.offsetX;
            }
        }
        return offsetX;
    }
    
    /**
     * Measures to the right edge of the last found glyph instead of summing advances. Two glyphs
     * of advance 6, the last with offsetX 1 and width 4, give 6 + 1 + 4 = 11 instead of 12; a left
     * bearing of -2 widens this to 13.
     */
    private int measureAdjusted(final char[] array, int i, int n, final int leftBearing) {
        if (this.glyphs != null) {
            n += i;
            int x = 0;
            int right = 0;
            while (i < n) {
                final ImageSprite glyph = this.findGlyph(array[i]);
                int advance = this.glyphs[2].hitHeight;
                if (glyph != null) {
                    right = x + glyph.offsetX + glyph.width;
                    advance = glyph.hitWidth;
                }
                x += advance;
                ++i;
            }
            if (leftBearing < 0) {
                right -= leftBearing;
            }
            return right;
        }
        return this.measureChars(array, i, n);
    }
    
    public void drawSubstring(final Graphics graphics, final String s, final int offset, final int length, final int x, final int y, final int anchor) {
        this.copyToBuffer(s, offset, length);
        this.drawChars(graphics, TextRenderer.charBuffer, 0, length, x, y, anchor);
    }
    
    public void drawString(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        final int length = s.length();
        this.copyToBuffer(s, 0, length);
        this.drawChars(graphics, TextRenderer.charBuffer, 0, length, x, y, anchor);
    }
    
    public void drawChars(final Graphics graphics, final char[] array, int i, int n, int x, int y, final int anchor) {
        int alignment;
        if (this.glyphs != null) {
            alignment = this.alignment;
        }
        else {
            alignment = 0;
        }
        // Alignment is forced to 0 for the system font, so rotation and reversal apply only to
        // glyph sets.
        final boolean transposed = ImageSprite.isTransposed(alignment);
        final boolean reversed = alignment == 3 || alignment == 6;
        int anchorOffset = 0;
        // 0x40 and 0x20 are Graphics.BASELINE and BOTTOM; their offset moves the start point along
        // the axis that the alignment chooses.
        if ((anchor & 0x40) != 0x0) {
            anchorOffset = this.getBaselinePosition();
        }
        else if ((anchor & 0x20) != 0x0) {
            anchorOffset = this.getHeight();
        }
        if (alignment == 3) {
            y += anchorOffset;
        }
        else if (alignment == 5) {
            x += anchorOffset;
        }
        else if (alignment == 6) {
            x -= anchorOffset;
        }
        else {
            y -= anchorOffset;
        }
        // 0x1 and 0x8 are HCENTER and RIGHT: RIGHT shifts by the full width and HCENTER by half of
        // it.
        if ((anchor & 0x9) != 0x0) {
            final int leftBearing = this.getLeftBearing(array, i);
            int width;
            // Kerned sets anchor on the advance sum, others on the inked extent from
            // measureAdjusted.
            if (this.hasKerning()) {
                width = this.measureChars(array, i, n);
            }
            else {
                width = this.measureAdjusted(array, i, n, leftBearing);
            }
            int shift = width >> (anchor & 0x1);
            if (reversed) {
                // When reversed, an odd remainder is added before negating: a width of 21 centred
                // gives a shift of 10 normally and -11 reversed.
                shift = -(shift + (width & (anchor & 0x1)));
            }
            if (transposed) {
                y -= shift;
            }
            else {
                x -= shift;
            }
        }
        if (this.glyphs != null) {
            n += i;
            int step = 0;
            // Each glyph is drawn at the current pen and the pen then moves by its advance, or by
            // the default advance for a missing glyph, backwards when the text is reversed.
            while (i < n) {
                final ImageSprite glyph = this.findGlyph(array[i]);
                int hitWidth = 0;
                if (glyph != null) {
                    glyph.drawFrame(graphics, x, y, alignment);
                    hitWidth = glyph.hitWidth;
                }
                else {
                    hitWidth = this.glyphs[2].hitHeight;
                }
                step = hitWidth;
                if (reversed) {
                    step = -hitWidth;
                }
                if (transposed) {
                    y += step;
                }
                else {
                    x += step;
                }
                ++i;
            }
        }
        else if (n != 0 && this.font != null) {
            // The font and colour are changed only when they differ, and the previous colour is
            // restored after drawing.
            if (graphics.getFont() != this.font) {
                graphics.setFont(this.font);
            }
            int color = 0;
            if (this.useColor) {
                color = (graphics.getColor() & 0xFFFFFF);
                if (color != this.color) {
                    graphics.setColor(this.color);
                }
            }
            // All anchor adjustment has already been applied to x and y, so the text is drawn with
            // TOP | LEFT.
            graphics.drawChars(array, i, n, x, y, 20);
            if (this.useColor && color != this.color) {
                graphics.setColor(color);
            }
        }
    }
    
    private void ensureBuffer(final int n) {
        if (TextRenderer.charBuffer == null || TextRenderer.charBuffer.length < n) {
            TextRenderer.charBuffer = new char[n];
        }
    }
    
    /**
     * Copies the characters into the start of the shared buffer, growing it first if needed; later
     * characters from an earlier, longer copy stay in the buffer but fall outside the length
     * passed on.
     */
    private void copyToBuffer(final String s, final int srcBegin, final int n) {
        this.ensureBuffer(n);
        s.getChars(srcBegin, srcBegin + n, TextRenderer.charBuffer, 0);
    }
}
