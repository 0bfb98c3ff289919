package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Boots the real MIDlet once in MicroEmulator's device without a window, then
 * drives its canvas frame by frame: the loop thread is stopped so that each test
 * steps the game's time itself.
 */
class Emu
{
    static MainCanvas canvas;
    static Graphics screen;
    static long now;

    static synchronized void boot() throws Exception
    {
        if (canvas == null)
        {
            // The system class loader makes the game's statics, such as GameManager.canvas, the
            // same ones these tests read. The record store is kept in memory.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "320", "unnamed.GameMIDlet"});
            // The MIDlet starts on another thread, so this waits until its canvas exists.
            while (GameManager.canvas == null)
            {
                Thread.sleep(10);
            }
            canvas = (MainCanvas) GameManager.canvas;
            canvas.handleCommand(1);
            Thread.sleep(200);
            GameManager.instance.resume();
            // Time starts at the wall clock and then moves only through frames().
            now = System.currentTimeMillis();
            screen = Image.createImage(240, 320).getGraphics();
            frames(1);
        }
    }

    /** Runs n frames of 40 ms, each painted. */
    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            // 40 ms per frame, so 25 frames make one second of game time.
            now += 40;
            canvas.frame(now);
            canvas.serviceRepaints();
            canvas.render(screen);
        }
    }

    /** Presses a key (a key code or Canvas game action) and runs the frame that reads it. */
    static void press(int key)
    {
        // Game actions (UP = 1 .. FIRE = 8) lie below KEY_NUM0 (48) and are mapped to their key
        // code. Negative soft-key codes and codes from '0' up go through unchanged.
        canvas.keyPressed(key < 0 || key >= Canvas.KEY_NUM0 ? key : canvas.getKeyCode(key));
        frames(1);
    }

    /** Opens the game state s anew, as the screens do, and runs frames until it has loaded. */
    static GameScreen open(int s)
    {
        // Passing through state 0 first makes setState(s) rebuild the screen even when s is
        // already current.
        ScreenManager.instance.setState((short) 0);
        ScreenManager.instance.setState((short) s);
        // This waits forever if the screen never stops running.
        while (ScreenManager.currentScreen.running)
        {
            frames(1);
        }
        return ScreenManager.currentScreen;
    }

    /** The player on the game's sound channel 0, or null. */
    static Player channel() throws Exception
    {
        // Private fields are read by name, so renaming soundPlayer or channels breaks this.
        Field field = GameManager.class.getDeclaredField("soundPlayer");
        field.setAccessible(true);
        SoundPlayer sound = (SoundPlayer) field.get(GameManager.instance);
        field = SoundPlayer.class.getDeclaredField("channels");
        field.setAccessible(true);
        return sound == null ? null : ((Player[]) field.get(sound))[0];
    }

    /** Whether channel 0 holds a player whose host clip runs within a second. */
    static boolean soundRuns() throws Exception
    {
        Player player = channel();
        if (player == null)
        {
            return false;
        }
        // clip is a field of the host's player class, not of MMAPI.
        Field field = player.getClass().getDeclaredField("clip");
        field.setAccessible(true);
        javax.sound.sampled.Clip clip = (javax.sound.sampled.Clip) field.get(player);
        // This polls up to 100 × 10 ms, one second in all.
        for (int i = 0; i < 100 && !clip.isRunning(); i++)
        {
            Thread.sleep(10);
        }
        return clip.isRunning();
    }
}
