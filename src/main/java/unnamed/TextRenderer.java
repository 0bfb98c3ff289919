package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
    private static byte[] fontTable;
    private static char[] charBuffer;
    private Font font;
    private int fontIndex;
    private boolean useColor;
    private int color;
    private ImageSprite[] glyphs;
    private int alignment;
    private CharMap charMap;
    
    public TextRenderer() {
        this.font = Font.getFont(0, 0, 0);
        this.fontIndex = 1;
    }
    
    public void setFont(final int fontIndex) {
        this.glyphs = null;
        if (this.fontIndex != fontIndex) {
            this.fontIndex = fontIndex;
            if (TextRenderer.fontTable == null) {
                // each entry packs face (0x60), style (0x07) and size (0x18) bits
                final byte[] fontTable = new byte[6];
                final int index = 0;
                fontTable[index] |= 0x8;
                final int n = 2;
                fontTable[n] |= 0x10;
                final int n2 = 3;
                fontTable[n2] |= 0x9;
                final int n3 = 4;
                fontTable[n3] |= 0x1;
                final int n4 = 5;
                fontTable[n4] |= 0x11;
                TextRenderer.fontTable = fontTable;
            }
            final int value = TextRenderer.fontTable[fontIndex];
            this.font = Font.getFont(value & 0x60, value & 0x7, value & 0x18);
            if (this.font == null) {
                final int n5 = value & 0x60;
                int i = 0;
                while (i <= 64) {
                    if (i != n5) {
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
            final ImageSprite[] array = glyphs;
            final int n = 3;
            // 255 marks glyph data whose character codes are still delta-encoded
            if (array[n].hitHeight == 255) {
                glyphs[n].hitHeight = 0;
                short hitHeight = 0;
                for (int i = 0; i < glyphs.length; ++i) {
                    final ImageSprite imageSprite = glyphs[i];
                    hitHeight += (imageSprite.offsetX << 8) + (imageSprite.offsetY & 0xFF);
                    imageSprite.offsetX = imageSprite.hitOffsetX;
                    imageSprite.offsetY = imageSprite.hitOffsetY;
                    imageSprite.hitOffsetX = hitHeight;
                }
            }
        }
    }
    
    public ImageSprite findGlyph(final char c) {
        ImageSprite imageSprite = null;
        if (this.glyphs != null) {
            if (this.charMap != null) {
                imageSprite = (ImageSprite)this.charMap.get(c);
            }
            if (imageSprite == null) {
                int n = 0;
                int n2 = this.glyphs.length - 1;
                while (n <= n2) {
                    final int n3 = n + n2 >> 1;
                    final char c2 = (char)this.glyphs[n3].hitOffsetX;
                    if (c2 < c) {
                        n = n3 + 1;
                    }
                    else {
                        if (c2 > c) {
                            n2 = n3 - 1;
                            continue;
                        }
                        return this.glyphs[n3];
                    }
                }
            }
        }
        return imageSprite;
    }
    
    public void setAlignment(final int alignment) {
        this.alignment = alignment;
    }
    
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
    
    public int charWidth(final char c) {
        this.ensureBuffer(1);
        TextRenderer.charBuffer[0] = c;
        return this.measureChars(TextRenderer.charBuffer, 0, 1);
    }
    
    public int stringWidth(final String str) {
        return this.measureString(str, 0, str.length());
    }
    
    public int measureString(final String s, final int n, final int n2) {
        this.copyToBuffer(s, n, n2);
        return this.measureChars(TextRenderer.charBuffer, 0, n2);
    }
    
    public int measureChars(final char[] array, int i, int n) {
        int n2 = 0;
        if (this.glyphs != null) {
            n += i;
            while (i < n) {
                final ImageSprite glyph = this.findGlyph(array[i]);
                int hitWidth = glyphs[2].hitHeight;
                if (glyph != null) {
                    hitWidth = glyph.hitWidth;
                }
                n2 += hitWidth;
                ++i;
            }
        }
        else if (n != 0 && this.font != null) {
            n2 = this.font.charsWidth(array, i, n);
        }
        return n2;
    }
    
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
    
    private int measureAdjusted(final char[] array, int i, int n, final int n2) {
        if (this.glyphs != null) {
            n += i;
            int n3 = 0;
            int n4 = 0;
            while (i < n) {
                final ImageSprite glyph = this.findGlyph(array[i]);
                int n5 = this.glyphs[2].hitHeight;
                if (glyph != null) {
                    n4 = n3 + glyph.offsetX + glyph.width;
                    n5 = glyph.hitWidth;
                }
                n3 += n5;
                ++i;
            }
            if (n2 < 0) {
                n4 -= n2;
            }
            return n4;
        }
        return this.measureChars(array, i, n);
    }
    
    public void drawSubstring(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        this.copyToBuffer(s, n, n2);
        this.drawChars(graphics, TextRenderer.charBuffer, 0, n2, n3, n4, n5);
    }
    
    public void drawString(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        final int length = s.length();
        this.copyToBuffer(s, 0, length);
        this.drawChars(graphics, TextRenderer.charBuffer, 0, length, n, n2, n3);
    }
    
    public void drawChars(final Graphics graphics, final char[] array, int i, int n, int j, int k, final int n2) {
        int alignment;
        if (this.glyphs != null) {
            alignment = this.alignment;
        }
        else {
            alignment = 0;
        }
        final boolean transposed = ImageSprite.isTransposed(alignment);
        final boolean b = alignment == 3 || alignment == 6;
        int k2 = 0;
        if ((n2 & 0x40) != 0x0) {
            k2 = this.getBaselinePosition();
        }
        else if ((n2 & 0x20) != 0x0) {
            k2 = this.getHeight();
        }
        if (alignment == 3) {
            k += k2;
        }
        else if (alignment == 5) {
            j += k2;
        }
        else if (alignment == 6) {
            j -= k2;
        }
        else {
            k -= k2;
        }
        if ((n2 & 0x9) != 0x0) {
            final int leftBearing = this.getLeftBearing(array, i);
            int n3;
            if (this.hasKerning()) {
                n3 = this.measureChars(array, i, n);
            }
            else {
                n3 = this.measureAdjusted(array, i, n, leftBearing);
            }
            int n4 = n3 >> (n2 & 0x1);
            if (b) {
                n4 = -(n4 + (n3 & (n2 & 0x1)));
            }
            if (transposed) {
                k -= n4;
            }
            else {
                j -= n4;
            }
        }
        if (this.glyphs != null) {
            n += i;
            int n5 = 0;
            while (i < n) {
                final ImageSprite glyph = this.findGlyph(array[i]);
                int hitWidth = 0;
                if (glyph != null) {
                    glyph.drawFrame(graphics, j, k, alignment);
                    hitWidth = glyph.hitWidth;
                }
                else {
                    hitWidth = this.glyphs[2].hitHeight;
                }
                n5 = hitWidth;
                if (b) {
                    n5 = -hitWidth;
                }
                if (transposed) {
                    k += n5;
                }
                else {
                    j += n5;
                }
                ++i;
            }
        }
        else if (n != 0 && this.font != null) {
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
            graphics.drawChars(array, i, n, j, k, 20);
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
    
    private void copyToBuffer(final String s, final int srcBegin, final int n) {
        this.ensureBuffer(n);
        s.getChars(srcBegin, srcBegin + n, TextRenderer.charBuffer, 0);
    }
}
