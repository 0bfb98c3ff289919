/*
 * Builds the game once, on the first startApp: the canvas, a GameManager bound to it, the display
 * and the frame loop.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: the canvas, the game manager and the loop.
 */
public class GameMIDlet extends MIDlet
{
    private MainCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new MainCanvas(this);
            new GameManager(canvas);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.handleCommand(0);
        }
        else
        {
            // Later starts, pauses and destroys reach the canvas's command handler while holding
            // the canvas lock, as frame and paint do, so none of them overlaps a frame.
            synchronized (canvas)
            {
                canvas.handleCommand(2);
            }
        }
    }

    protected void pauseApp()
    {
        synchronized (canvas)
        {
            canvas.handleCommand(1);
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        synchronized (canvas)
        {
            canvas.handleCommand(3);
        }
    }
}
