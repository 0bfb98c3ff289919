/*
 * Serves entries from numbered resource blocks: an id carries the block number above its low 10
 * bits and the entry index in those bits. Every accessor calls selectBlock first, so the loaded
 * header matches the id. selectBlock loads a block's header the first time a new block number is
 * seen; the header holds entry sizes, kinds and, in memory mode, all entry bytes in one array. In
 * memory mode an entry's offset is summed from the sizes; otherwise each entry is read from its
 * own part file starting at 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive
{
    /**
     * Block whose header is loaded, shared by every instance; it is -1 after clear and 0 while
     * readHeader runs.
     */
    protected static int currentBlock = -1;
    protected int[] sizes;
    protected byte[] data;
    protected byte[] kinds;
    protected boolean inMemory;
    protected boolean hasExtra;
    private static StringBuffer pathBuilder = new StringBuffer(8);

    public Image loadImage(int id, byte[] patch)
    {
        selectBlock(id);
        id &= 1023;
        byte[] buf = getData(id);
        int start = getOffset(id);
        // The patch is swapped in for decoding and swapped back afterwards, because in memory mode
        // the buffer is the block's shared data array.
        ResourceLoader.applyPatch(buf, start, patch);
        Image img = ResourceLoader.createImage(buf, start, sizes[id]);
        ResourceLoader.applyPatch(buf, start, patch);
        return img;
    }

    public byte[] loadBytes(int id)
    {
        selectBlock(id);
        id &= 1023;
        ResourceLoader.sync();
        byte[] data = new byte[sizes[id]];
        if (inMemory)
        {
            System.arraycopy(this.data, getOffset(id), data, 0, data.length);
        }
        else
        {
            readEntry(id, data);
        }

        return data;
    }

    protected void readEntry(int i, byte[] buf)
    {
        // Part files are used when the block is not held in memory; a read failure surfaces as a
        // RuntimeException.
        DataInputStream in = openResource(getPath(currentBlock, i));
        try
        {
            in.readFully(buf, 0, buf.length);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.toString());
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception ex)
            {
            }
        }

    }

    public DataInputStream openStream(int id)
    {
        selectBlock(id);
        id &= 1023;
        return ResourceLoader.wrapStream(getData(id), getOffset(id), sizes[id]);
    }

    public int getOffset(int id)
    {
        selectBlock(id);
        id &= 1023;
        int offset = 0;
        if (inMemory)
        {
            // Sums the sizes of all earlier entries, so sizes {10, 20, 5} give 30 for index 2;
            // outside memory mode each entry has its own array, so the offset is 0.
            while (--id >= 0)
            {
                offset += sizes[id];
            }
        }

        return offset;
    }

    public byte getKind(int id)
    {
        selectBlock(id);
        return kinds[id & 1023];
    }

    public int getLength(int id)
    {
        selectBlock(id);
        return sizes[id & 1023];
    }

    public byte[] getData(int id)
    {
        selectBlock(id);
        return inMemory ? data : loadBytes(id);
    }

    public void selectBlock(int id)
    {
        // the block number is kept above the low 10 bits of the id
        int block = id >> 10;
        // Block 0 keeps whichever block is loaded, so ids below 1024 refer to the current block.
        if (block == 0 || block == currentBlock)
        {
            return;
        }

        clear();
        if (block > 0)
        {
            try
            {
                ResourceLoader.sync();
                DataInputStream in = openBlock(block);
                if (in != null)
                {
                    readHeader(in);
                    in.close();
                }

                ResourceLoader.sync();
            }
            catch (Exception ex)
            {
            }

            // Recorded even when the header could not be read, since exceptions above are ignored,
            // so the same block is not read again.
            currentBlock = block;
        }
    }

    void onClear()
    {
    }

    public boolean readHeader(DataInputStream in)
    {
        clear();
        currentBlock = 0;

        boolean bRet = true;
        DataInputStream is = in;
        try
        {
            // The low bit of the first byte picks the width of each size field: ((b & 1) + 1) << 1
            // gives 2 or 4 bytes.
            int bSize = (is.read() & 1) + 1 << 1;
            int resCount = is.readChar();
            byte[] bBuf = new byte[bSize * resCount];
            is.readFully(bBuf);
            sizes = new int[resCount];
            int offs = 0;
            for (int i = 0; i < resCount; i++)
            {
                for (int j = bSize - 1; j >= 0; j--)
                {
                    // Sizes are big-endian: with 2-byte fields the bytes 0x01 0x2C give 300.
                    sizes[i] |= (0xFF & bBuf[offs++]) << (j << 3);
                }
            }

            kinds = new byte[resCount];
            is.readFully(kinds);
            // Only with hasExtra does the header carry all entry data after the kinds, as one
            // array prefixed by its length.
            if (hasExtra)
            {
                int dataSize = is.readInt();
                data = new byte[dataSize];
                is.readFully(data);
            }

        }
        catch (Exception ex)
        {
            clear();
            bRet = false;
        }

        return bRet;
    }

    public void clear()
    {
        sizes = null;
        kinds = null;
        data = null;
        currentBlock = -1;
        onClear();
        ResourceLoader.sync();
    }

    public DataInputStream openResource(String fileName)
    {
        DataInputStream resultStream = null;
        InputStream is = this.getClass().getResourceAsStream(fileName);
        if (is != null)
        {
            resultStream = new DataInputStream(is);
        }

        return resultStream;
    }

    public DataInputStream openBlock(int block)
    {
        // Whole blocks are read with their data inline, so opening one sets both flags.
        inMemory = hasExtra = true;
        return openResource(getPath(block, -1));
    }

    protected String getPath(int block, int part)
    {
        return buildPath(block, part, null);
    }

    /**
     * Builds the path in a shared static buffer: '/RP', the block, then 'part' and the part number
     * unless part is -1, then '.' and the extension, which defaults to 'rp'.
     */
    protected String buildPath(int block, int part, String extension)
    {
        pathBuilder.setLength(0);
        pathBuilder.append('/');
        pathBuilder.append("RP");
        GameCanvas.appendNumber(pathBuilder, block);
        if (part != -1)
        {
            pathBuilder.append("part");
            GameCanvas.appendNumber(pathBuilder, part);
        }

        pathBuilder.append('.');
        if (extension == null)
        {
            extension = "rp";
        }

        pathBuilder.append(extension);
        return pathBuilder.toString();
    }
}
