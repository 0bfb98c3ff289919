package unnamed;

import java.io.DataInputStream;

public class StringSource
{
    private String[] strings;

    /**
     * Reads one string table: a count (unsigned short), then each string in modified UTF-8 (readUTF).
     */
    public StringSource(DataInputStream in, int size)
    {
        try
        {
            // A read error becomes a RuntimeException that keeps only the message text.
            strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = in.readUTF();
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.toString());
        }
    }

    public String getString(int id)
    {
        // An id outside the table throws ArrayIndexOutOfBoundsException.
        return strings[id];
    }
}
