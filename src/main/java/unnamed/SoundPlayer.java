package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds on MMAPI: slots hold the prepared players, channels
 * the one each plays. Without a sound device the game goes on silently.
 */
public class SoundPlayer
{
    private Player[] tracks;
    private Player[] channels;

    public SoundPlayer(GameCanvas canvas, int slots)
    {
        tracks = new Player[slots];
        channels = new Player[slots];
    }

    public void setTrack(int slot, int resId, int loops, int unused)
    {
        try
        {
            byte[] data = ResourceLoader.loadBytes(resId);
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            tracks[slot] = player;
        }
        catch (Exception ex)
        {
        }
    }

    public void playTrack(int channel, int slot)
    {
        pauseTrack(channel);
        if (tracks[slot] != null)
        {
            try
            {
                tracks[slot].setMediaTime(0);
                tracks[slot].start();
                channels[channel] = tracks[slot];
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void pauseTrack(int channel)
    {
        if (channels[channel] != null)
        {
            try
            {
                channels[channel].stop();
            }
            catch (Exception ex)
            {
            }
            channels[channel] = null;
        }
    }

    public void shutdown()
    {
        for (int i = 0; i < tracks.length; i++)
        {
            if (tracks[i] != null)
            {
                tracks[i].close();
                tracks[i] = null;
            }
            channels[i] = null;
        }
    }
}
