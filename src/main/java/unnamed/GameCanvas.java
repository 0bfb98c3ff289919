package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen MIDP canvas that runs the game: the frame loop, the keys of
 * the frame, the saved records and the shared drawing helpers.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
    /**
     * Cursors for the static read and write helpers. Set the buffer and offset first; each call
     * moves the offset on by the bytes it uses (1 for a boolean, 4 for an int).
     */
    public static byte[] readBuffer;
    public static int readOffset;
    public static byte[] writeBuffer;
    public static int writeOffset;

    protected MIDlet midlet;
    /**
     * run() goes on only while this names its own thread. Clearing it stops the loop after the
     * current frame. After a quick resume, the new thread makes the old one quit.
     */
    private volatile Thread loop;
    private int frameDelay;
    private int frameDelta;
    private long lastFrame;
    /**
     * Indexed by key id: KEY_NUM0..KEY_NUM9 give 16..25, codes -6 and -7 give 7 and 15, and any
     * other key gives its game action.
     */
    private boolean[] pressedKeys = new boolean[64];
    private boolean[] frameKeys = new boolean[64];

    public GameCanvas(MIDlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public abstract void tick();

    public abstract void render(Graphics g);

    public void setFrameDelay(int ms)
    {
        frameDelay = ms;
    }

    /** Milliseconds since the previous frame. */
    public int getFrameDelta()
    {
        return frameDelta;
    }

    /**
     * 0 starts the loop, 1 pauses it, 2 resumes it, 3 stops it and ends the
     * MIDlet. The MIDlet gives them holding the canvas, the lock of the frame
     * and the paint, so that none of the three runs while another does.
     */
    public void handleCommand(int n)
    {
        if (n == 0 || n == 2)
        {
            // Start and resume make a thread only when none runs, so a second start is ignored.
            if (loop == null)
            {
                // Reset on start and resume so the first frameDelta leaves out the time spent
                // paused.
                lastFrame = System.currentTimeMillis();
                loop = new Thread(this);
                loop.start();
            }
        }
        else if (n == 1)
        {
            loop = null;
        }
        else if (n == 3)
        {
            loop = null;
            midlet.notifyDestroyed();
        }
    }

    public void run()
    {
        while (loop == Thread.currentThread())
        {
            long now = System.currentTimeMillis();
            frame(now);
            serviceRepaints();
            // Sleeps what is left of the frame budget, but at least 1 ms. With a 40 ms delay, a 15
            // ms frame sleeps 25 ms.
            long wait = frameDelay - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (InterruptedException ex)
            {
            }
        }
    }

    /** Runs one frame of the game at the time now. */
    synchronized void frame(long now)
    {
        // The real gap, which grows past frameDelay when a frame overruns.
        frameDelta = (int) (now - lastFrame);
        lastFrame = now;
        tick();
        repaint();
    }

    protected synchronized void paint(Graphics g)
    {
        render(g);
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int id;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            id = 16 + keyCode - KEY_NUM0;
        }
        else if (keyCode == -6)
        {
            id = 7;
        }
        else if (keyCode == -7)
        {
            id = 15;
        }
        else
        {
            id = getGameAction(keyCode);
        }
        pressedKeys[id] = true;
    }

    /** Makes the keys pressed since the last frame this frame's keys. */
    public synchronized void updateKeys()
    {
        // Swaps the arrays instead of copying. The old frame array is cleared and collects the
        // next presses. Holding the lock keeps keyPressed from writing between the swap and the
        // clear.
        boolean[] keys = frameKeys;
        frameKeys = pressedKeys;
        pressedKeys = keys;
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = false;
        }
    }

    public boolean isKeyDown(byte id)
    {
        return frameKeys[id];
    }

    /**
     * Returns null when the store is missing or cannot be read. Only record 1 is used.
     */
    public byte[] loadRecord(int id)
    {
        byte[] data = null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("record" + id, false);
            data = store.getRecord(1);
        }
        catch (Exception ex)
        {
        }
        // close swallows every exception, including the null store left by a failed open.
        close(store);
        return data;
    }

    public void saveRecord(int id, byte[] data)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("record" + id, true);
            // A fresh store has no records, so the first save adds what becomes record 1; later
            // saves overwrite it.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Exception ex)
        {
        }
        close(store);
    }

    private static void close(RecordStore store)
    {
        try
        {
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }

    public static boolean readBoolean()
    {
        return readBuffer[readOffset++] != 0;
    }

    public static int readInt()
    {
        int value = 0;
        for (int i = 0; i < 4; i++)
        {
            // Big-endian. Masking with 255 stops sign extension, so bytes 00 00 01 2C give 300.
            value = value << 8 | readBuffer[readOffset++] & 255;
        }
        return value;
    }

    public static void writeBoolean(boolean value)
    {
        writeBuffer[writeOffset++] = (byte) (value ? 1 : 0);
    }

    public static void writeInt(int value)
    {
        for (int shift = 24; shift >= 0; shift -= 8)
        {
            // High byte first, the order readInt reads.
            writeBuffer[writeOffset++] = (byte) (value >> shift);
        }
    }

    public static void appendNumber(StringBuffer sb, int n)
    {
        sb.append(n);
    }

    /** Restores the full-screen clip. */
    public void drawFrame(Graphics g)
    {
        // Assumes a 240 by 320 screen.
        g.setClip(0, 0, 240, 320);
    }

    /** Clips to the text box and fills it. */
    public void fillBackground(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        g.setColor(0xFBEFD0);
        g.fillRect(x, y, w, h);
    }

    /** Ends the text box: back to the full-screen clip. */
    public void paintBorder(Graphics g)
    {
        drawFrame(g);
    }
}
