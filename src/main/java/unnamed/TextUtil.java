package unnamed;

public class TextUtil
{
    /** The position of the last c in s[from, to), or -1. */
    public static int indexOf(String s, char c, int from, int to)
    {
        // Scanning backward makes the first match the last one; if from >= to it returns -1.
        for (int i = to - 1; i >= from; i--)
        {
            if (s.charAt(i) == c)
            {
                return i;
            }
        }
        return -1;
    }
}
