package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds on MMAPI: slots hold the sounds and their loop
 * counts, channels the player each plays. A player is made for each play: the
 * host's starts at setLoopCount and closes itself once stopped. Without a sound
 * device the game goes on silently.
 */
public class SoundPlayer
{
    private byte[][] tracks;
    private int[] loops;
    private Player[] channels;
    private int[] channelSlots;

    public SoundPlayer(GameCanvas canvas, int slots)
    {
        tracks = new byte[slots][];
        loops = new int[slots];
        channels = new Player[slots];
        channelSlots = new int[slots];
    }

    /**
     * The loop count goes to the MMAPI setLoopCount: -1 repeats without end and 1 plays once. The
     * last argument is not read.
     */
    public void setTrack(int slot, int resId, int loops, int unused)
    {
        tracks[slot] = ResourceLoader.loadBytes(resId);
        this.loops[slot] = loops;
    }

    public void playTrack(int channel, int slot)
    {
        // A channel holds one player, so the sound on it is stopped before the new one starts.
        pauseTrack(channel);
        if (tracks[slot] != null)
        {
            try
            {
                Player player = Manager.createPlayer(new ByteArrayInputStream(tracks[slot]), "audio/x-wav");
                player.realize();
                player.setLoopCount(loops[slot]);
                player.start();
                // The channel is recorded only after start succeeds, so any failure, such as no
                // sound device, leaves it empty and silent.
                channels[channel] = player;
                channelSlots[channel] = slot;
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
            // a sound played once ends by itself: the host's stop while it plays holds the device for 2 s
            if (loops[channelSlots[channel]] != 1)
            {
                try
                {
                    channels[channel].stop();
                }
                catch (Exception ex)
                {
                }
            }
            // The channel is cleared even when its sound was not stopped, so a sound played once
            // still runs to its end.
            channels[channel] = null;
        }
    }

    public void shutdown()
    {
        // Tracks and channels are both sized by slots, so this clears every channel.
        for (int i = 0; i < tracks.length; i++)
        {
            pauseTrack(i);
            tracks[i] = null;
        }
    }
}
