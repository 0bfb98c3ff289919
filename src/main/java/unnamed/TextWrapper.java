/*
 * Breaks a string into lines that fit a pixel width for a given font, and stores each line as a
 * (start, length) pair in lineBounds. layout measures characters one at a time, then moves a break
 * back to a space, '@' or '-' when one lies inside the line. Callers then read the line count and
 * line starts back through the getters.
 */
package unnamed;

public class TextWrapper
{
    /**
     * Break candidates: a space is dropped at the break, while '@' and '-' stay at the end of the
     * line.
     */
    private static final char[] DEFAULT_BREAKS = {' ', '@', '-'};

    private GameCanvas host;
    private int padding;
    private String text;
    private short[] lineBounds;
    private char[] breakChars;
    private int maxWidth;
    private TextRenderer font;
    private int lineHeight;

    private int alpha = 255;

    public TextWrapper(GameCanvas canvas)
    {
        host = canvas;
        reset();
    }

    /**
     * Splits the text into lines of at most maxWidth pixels. The first pass counts
     * the lines, the second fills in (start, length) pairs.
     */
    public int layout(TextRenderer font, String text, int maxWidth)
    {
        this.text = text;
        this.maxWidth = maxWidth;
        int len = text.length();
        this.font = font;
        this.lineHeight = this.font.getHeight();
        short[] bounds = null;
        for (int pass = 0; pass < 2; pass++)
        {
            int count = 0;
            int i = 0;
            while (i < len)
            {
                int start = i;
                int granted = 0;
                boolean hardNewline = false;
                int newlineLen = 1;
                // Takes at least one character per line even if that character alone is wider than
                // maxWidth, so the loop always moves forward.
                for (i = start; granted <= maxWidth && i < len; i++)
                {
                    char c = text.charAt(i);
                    // Only one leading space is skipped per line; a second one is measured like
                    // any other character.
                    if ((start == i) && (c == ' '))
                    {
                        start++;
                        if (++i >= len)
                            break;
                        c = text.charAt(i);
                    }

                    boolean isNewline = (c == '\n' || c == '\r');
                    if (isNewline)
                    {
                        newlineLen = 1;
                        // A \r\n pair counts as one line end, and both characters are skipped.
                        if ((c == '\r') && (i + 1 < len) && (text.charAt(i + 1) == '\n'))
                        {
                            newlineLen = 2;
                        }

                        hardNewline = true;
                        break;
                    }

                    int needed = font.charWidth(c);
                    if (granted + needed > maxWidth && i > start)
                    {
                        break;
                    }

                    granted += needed;
                }

                if (!hardNewline && i < len)
                {
                    int bestBreakPos = -1;
                    for (int b = 0; b < breakChars.length; b++)
                    {
                        char breakChar = breakChars[b];
                        int breakPos = TextUtil.indexOf(text, breakChar, start + 1, i);
                        if (bestBreakPos < breakPos)
                        {
                            // A '-' followed by a digit is not used as a break point.
                            boolean looksLikeNumberRange = (breakChar == '-' && breakPos + 1 < len && Character.isDigit(text.charAt(breakPos + 1)));
                            if (!looksLikeNumberRange)
                            {
                                bestBreakPos = breakPos;
                            }
                        }
                    }

                    // For "ab cd" where "ab c" fits, i stops at 4 and the space at 2 wins, giving
                    // the line (0, 2); the space is then skipped through newlineLen 1, and the
                    // next line starts at 3.
                    if (bestBreakPos != -1 && bestBreakPos > start && bestBreakPos < i)
                    {
                        i = bestBreakPos;
                        if (text.charAt(bestBreakPos) == ' ')
                        {
                            hardNewline = true;
                        }
                        else
                        {
                            i++;
                            hardNewline = false;
                        }
                    }
                }

                if (bounds != null)
                {
                    // Start and length are kept as shorts, so positions above 32767 do not fit.
                    bounds[count] = (short) start;
                    bounds[count + 1] = (short) (i - start);
                }

                // count steps by 2 per line, so the array holds two shorts per line and
                // getLineCount halves its length.
                count += 2;
                if (hardNewline)
                {
                    i += newlineLen;
                }
            }

            if (bounds == null)
            {
                bounds = new short[count];
            }
        }

        lineBounds = bounds;
        return getLineCount();
    }

    public int getLineCount()
    {
        return lineBounds.length >> 1;
    }

    /**
     * Height of one line plus padding, not of all the lines.
     */
    public int getTotalHeight()
    {
        return lineHeight + padding;
    }

    public void reset()
    {
        text = null;
        padding = 0;
        lineHeight = 0;
        maxWidth = 0;
        font = null;
        // An empty array, so getLineCount returns 0 before any layout.
        lineBounds = new short[0];
        breakChars = DEFAULT_BREAKS;
    }

    public int getLineStart(int line)
    {
        // Index in text where the line starts, after any skipped leading space.
        return lineBounds[(line << 1)];
    }

    public String getText()
    {
        return text;
    }

}
