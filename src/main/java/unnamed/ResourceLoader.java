/*
 * Static front end over one ResourceArchive that adds sprite-set parsing and palette swapping for
 * PNG images. parseSprites reads a packed header and works out a byte width for each field. It
 * then unpacks per-sprite field values, stored column by column, and hands each sprite's row to
 * ImageSprite.loadData. applyPatch locates the palette data through findChunkSize, which reports
 * its position in the static offset field. It then exchanges bytes with the caller's patch array,
 * so repeating the same call undoes it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader
{
    private static final ResourceArchive archive = new ResourceArchive();
    /**
     * Byte width of each sprite field (0, 1 or 2); like flags and values, this is scratch space
     * reused by every parseSprites call.
     */
    static byte[] levels;
    private static int offset;
    static boolean[] flags;
    static short[] values;
    private static char imageId;

    private ResourceLoader()
    {
    }

    public static ImageSprite[] loadSpriteSet(int index)
    {
        return loadSpriteSetWithKey(index, null);
    }

    public static ImageSprite[] loadSpriteSetWithKey(int index, byte[] key)
    {
        ImageSprite[] sprites = parseSprites(index, key, openStream(index), null);
        return sprites;
    }

    private static ImageSprite[] parseSprites(int id, byte[] payload, DataInputStream stream, DataInputStream imageStream)
    {
        ImageSprite[] sprites;
        try
        {
            // Keeps bits 10 to 15 of id, the block bits that ResourceArchive reads, so the image
            // id stays in the same block.
            imageId = (char) (stream.readChar() | id & 64512);
            stream.readByte();
            byte[] buffer = new byte[stream.readShort() - 4];
            char flagBits = stream.readChar();
            char countWord = stream.readChar();
            stream.readFully(buffer);
            if (flags == null)
            {
                sync();
                flags = new boolean[20];
                levels = new byte[10];
                values = new short[10];
            }

            int mask = 32768;
            for (int bit = 0; bit < 4; bit++)
            {
                // The top four bits of the count word become flags 16 to 19; its low 12 bits are
                // the sprite count, at most 4095.
                flags[16 + bit] = (countWord & mask) != 0;
                mask >>= 1;
            }

            int spriteCount = countWord & 4095;
            for (int bit = 0; bit < 16; bit++)
            {
                // A clear bit in flagBits sets the flag.
                flags[bit] = (flagBits >> bit & 1) == 0;
            }

            // per field: 0 = absent, 1 = one byte, 2 = two bytes
            int sizeFlag = 5;
            int level = 0;
            // Fields come in three groups of 2, 4 and 4, ten in all. Flags 0 to 2 say whether a
            // group is present, and each field of a present group takes the next flag from 5 on to
            // choose 2 bytes over 1. For example, with groups 0 and 2 present, fields 0 and 1 use
            // flags 5 and 6, fields 2 to 5 are 0, and fields 6 to 9 use flags 7 to 10.
            for (int group = 0; group < 3; group++)
            {
                for (int entry = 0; entry < (group == 0 ? 2 : 4); entry++)
                {
                    levels[level++] = flags[group] ? (flags[sizeFlag++] ? (byte) 2 : (byte) 1) : (byte) 0;
                }
            }

            sync();
            sprites = new ImageSprite[spriteCount];
            for (int sprite = 0; sprite < spriteCount; sprite++)
            {
                sprites[sprite] = new ImageSprite();
            }

            ImageSprite.assignImages(sprites, imageId, payload, imageStream);

            // field values are stored column by column for all sprites
            for (int sprite = 0; sprite < spriteCount; sprite++)
            {
                int shift = 0;
                for (int field = 0; field < values.length; field++)
                {
                    int data = 0;
                    int sizeShift = levels[field] - 1;
                    if (sizeShift >= 0)
                    {
                        // Each field is a column of spriteCount values; pos is this sprite's cell,
                        // and shift moves on to the next column's start. With 3 sprites, a 1-byte
                        // field 0 and a 2-byte field 1, sprite 1 reads byte 1, then bytes 5 and 6.
                        int pos = shift + (sprite << sizeShift);
                        if (sizeShift == 0)
                        {
                            data = buffer[pos];
                            // One-byte values stay signed for fields 0, 1, 6 and 7 and are
                            // unsigned elsewhere; two-byte values are read unsigned and then cast
                            // to short.
                            if (field > 1 && field != 6 && field != 7)
                            {
                                data &= 255;
                            }
                        } else
                        {
                            data = (buffer[pos] & 255) << 8 | buffer[pos + 1] & 255;
                        }

                        shift = pos + (spriteCount - sprite << sizeShift);
                    }

                    // Absent fields are stored as 0; the same values array is refilled for each
                    // sprite.
                    values[field] = (short) data;
                }

                sprites[sprite].loadData(values);
            }

            return sprites;
        } catch (Exception ex)
        {
            // Any read failure yields null rather than a partial set.
            sprites = null;
        }

        return sprites;
    }

    public static Image createImage(byte[] data, int off, int len)
    {
        Image image = null;
        sync();
        image = Image.createImage(data, off, len);
        sync();
        return image;
    }

    public static Image loadImage(int id, byte[] patch)
    {

        Image image = archive.loadImage(id, patch);
        return image;
    }

    /**
     * Swaps the PNG palette data with the patch bytes; a second call restores the original.
     */
    public static void applyPatch(byte[] dst, int off, byte[] patch)
    {

        if (patch != null)
        {

            // The stream starts at off, so the offset found by findChunkSize is relative to off.
            DataInputStream stream = wrapStream(dst, off, dst.length - off);
            try
            {
                if (findChunkSize(stream) != -1)
                {
                    int i = 0;
                    int index = off + offset;
                    int temp;
                    while (i < patch.length)
                    {
                        temp = dst[index];
                        dst[index++] = patch[i];
                        patch[i++] = (byte) temp;
                    }
                    return;
                }
            } catch (Exception ex)
            {
            }
        }
    }

    private static int findChunkSize(DataInputStream stream) throws IOException
    {
        int result = -1;
        // Skips the 8-byte PNG signature; each chunk is length, type, data and a 4-byte CRC, hence
        // the skip of size + 4.
        stream.skipBytes(8);
        offset = 8;
        do
        {
            int size = stream.readInt();
            int type = stream.readInt();
            offset += 8;
            // "PLTE" chunk
            if (1347179589 == type)
            {
                // offset now points at the first palette byte, which applyPatch reads straight
                // after this call.
                result = size;
                break;
            }

            // "IEND" chunk
            if (1229278788 == type)
            {
                break;
            }

            stream.skipBytes(size + 4);
            offset += size + 4;
        } while (true);
        return result;
    }

    public static byte[] loadBytes(int id)
    {
        return archive.loadBytes(id);
    }

    public static DataInputStream openStream(int id)
    {
        DataInputStream stream = archive.openStream(id);
        if (stream.markSupported())
        {
            // Marks the start when the stream supports it, so callers can reset to it.
            stream.mark(0);
        }
        return stream;
    }

    public static byte getByte(int type)
    {
        return archive.getKind(type);
    }

    public static int getSize(int id)
    {
        return archive.getLength(id);
    }

    public static void releaseCache()
    {
        archive.clear();
    }

    public static FrameBank loadFrame(int id)
    {
        return FrameBank.load(id);
    }

    /**
     * Empty; callers place it around allocations and reads.
     */
    public static void sync()
    {
    }

    public static DataInputStream wrapStream(byte[] src, int off, int len)
    {
        return new DataInputStream(new ByteArrayInputStream(src, off, len));
    }

    public static StringSource openReader(int id)
    {
        StringSource src = null;
        DataInputStream stream = openStream(id);
        int size = getSize(id);
        src = new StringSource(stream, size);
        return src;
    }
}
