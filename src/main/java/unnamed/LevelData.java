package unnamed;

public class LevelData
{
    /** The first (0..7) and the second (8..15) score goal of each mini-game. */
    public static int[] targets = {5, 5, 5, 5, 5, 5, 5, 5, 15, 15, 15, 15, 15, 15, 15, 15};
}
