package unnamed;

/**
 * For mini-game i, targets[i] is the first goal and targets[i + 8] the second.
 */
public class LevelData
{
    /** The first (0..7) and the second (8..15) score goal of each mini-game. */
    public static int[] targets = {1400, 2000, 1000, 600, 200, 4000, 1000, 1000, 5000, 6000, 4000, 2000, 600, 8000, 3000, 3000};
}
