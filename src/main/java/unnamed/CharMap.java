/*
 * Looks glyphs up by primitive char, boxed into a Character key.
 */
package unnamed;

import java.util.Hashtable;

/** Glyphs by character. */
public class CharMap extends Hashtable
{
    public Object get(char c)
    {
        return get(new Character(c));
    }
}
