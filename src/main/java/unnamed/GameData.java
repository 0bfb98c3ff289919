/*
 * Loads two persistent records through the canvas: record 0 holds eight int stats and record 2
 * holds sixteen boolean flags, each kept in a public static array for other code to read. Loading
 * reads through GameCanvas's shared readBuffer/readOffset cursor. When a record is absent, zero or
 * false defaults are created and written back at once, so the next start finds the record. Saving
 * goes through the shared write cursor, so changes made elsewhere persist only when saveStats or
 * saveFlags is called.
 */
package unnamed;

public class GameData
{
    public GameCanvas canvas;
    public static int[] stats;
    public static byte[] data;
    public static boolean[] flags;
    public static byte[] flagData;
    
    /**
     * The canvas must be taken from GameManager before either load runs, because both loads read
     * their records through it.
     */
    public GameData() {
        this.canvas = GameManager.canvas;
        this.loadStats();
        this.loadFlags();
        this.postLoad();
    }
    
    public void resetFlags() {
        flags = new boolean[16];
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = false;
        }
    }
    
    public void loadFlags() {
        flagData = this.canvas.loadRecord(2);
        if (flagData != null) {
            GameCanvas.readBuffer = flagData;
            GameCanvas.readOffset = 0;
            flags = new boolean[16];
            for (int i = 0; i < flags.length; ++i) {
                flags[i] = GameCanvas.readBoolean();
            }
        }
        else {
            this.resetFlags();
            this.saveFlags();
        }
    }
    
    public void saveFlags() {
        flagData = new byte[32];
        GameCanvas.writeBuffer = flagData;
        GameCanvas.writeOffset = 0;
        for (int i = 0; i < flags.length; ++i) {
            GameCanvas.writeBoolean(flags[i]);
        }
        this.canvas.saveRecord(2, flagData);
    }
    
    public static void resetStats() {
        stats = new int[8];
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = 0;
        }
    }
    
    public void loadStats() {
        data = this.canvas.loadRecord(0);
        if (data != null) {
            GameCanvas.readBuffer = data;
            GameCanvas.readOffset = 0;
            stats = new int[8];
            for (int i = 0; i < stats.length; ++i) {
                stats[i] = GameCanvas.readInt();
            }
        }
        else {
            resetStats();
            this.saveStats();
        }
    }
    
    public void saveStats() {
        data = new byte[48];
        GameCanvas.writeBuffer = data;
        GameCanvas.writeOffset = 0;
        for (int i = 0; i < stats.length; ++i) {
            GameCanvas.writeInt(stats[i]);
        }
        this.canvas.saveRecord(0, data);
    }
    
    public void postLoad() {
    }
}
