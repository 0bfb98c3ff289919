/*
 * Loads each listed resource through ResourceLoader and checks it holds what the game code reads
 * from it. Each BANKS row pairs a bank with its sheet; the bank check decodes each sequence's loop
 * count from frameInfo, walks its entries to their durations and blocks, and requires each named
 * part kind exactly once in its block. The other checks cover sheets with and without keys, fonts
 * that must draw the digits and, for font 3072, every STRINGS entry of table 17408, the five
 * string tables, and sound files that begin with "RIFF".
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every resource id the code names loads through the game's loaders with the blocks, sequences, parts and strings it uses. */
public class PacksTest
{
    /** bank, its sheet, loop count of each sequence ('-' forever, '1' once, '0' frozen, '?' unused), part kinds
     *  of every block a sequence shows, then {block, kinds used...}... */
    static final Object[][] BANKS = {
        {1024, 1025, "-", null, new int[][] {{0}}},
        {2048, 2060, times("-", 13), new int[] {0}, new int[][] {{0, 0}, {3, 0}}},
        {2049, 2061, times(times("-1", 13) + "-", 8) + "-", null, new int[][] {{0}, {7}, {50}}},
        {2050, 2062, "111?", null, new int[0][]},
        {2051, 2063, "", null, new int[][] {{0, 0}, {1, 0}, {2, 0, 1}, {4, 0}, {5, 0}}},
        {2052, 2064, "", null, new int[][] {{0, 1, 2, 3, 4}, {1, 3, 4}, {2, 1, 2}, {3}}},
        {2053, 2065, "-", null, new int[][] {{0, 1, 2, 3, 4, 5}, {1, 2}, {2, 1, 3, 4, 5}, {4, 1, 2}, {5, 1, 4, 5, 6, 7},
            {7, 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, {8, 0, 1, 2}, {9, 0, 1, 3}, {10, 0}, {11, 0, 1, 2}}},
        {2054, 2066, "------", new int[] {0}, new int[0][]},
        {2055, 2067, times("-", 60), new int[] {0}, new int[][] {{1, 0, 1, 2, 3}}},
        {2056, 2068, "", null, new int[][] {{0}, {1}, {2}}},
        {2057, 2069, "--", null, new int[][] {{0}, {1}}},
        {2058, 2070, "-", null, new int[][] {{0}}},
        {4096, 4103, "--", null, new int[0][]},
        {4097, 4104, "", null, new int[][] {{0, 0}}},
        {4098, 4105, "", null, new int[][] {{0}}},
        {4099, 4106, "", null, new int[][] {{0, 0, 1, 2}, {1}, {2, 0, 1, 2, 3, 4, 5, 6, 7}, {3}}},
        {4100, 4107, "", null, new int[][] {{0, 0, 1, 2, 3}, {1}}},
        {4101, 4108, "", null, new int[][] {{0, 0, 1, 2, 3, 4}, {1}}},
        {4102, 4109, times("-", 8), null, new int[0][]},
        {5120, 5122, "-1?111-??111?1111?1--11?1111---11", new int[] {0}, new int[0][]},
        {5121, 5123, "", null, new int[][] {{0}, {2}, {4}, {5}, {6}, {8}, {9}}},
        {6144, 6146, "--1111-", new int[] {0}, new int[][] {{5, 0}, {6, 0}}},
        {6145, 6147, "-11111111-", null, new int[0][]},
        {7168, 7170, "-111", null, new int[0][]},
        {7169, 7171, "", null, new int[][] {{0, 0}}},
        {8192, 8194, times("-", 8), null, new int[][] {{0, 3}, {2, 1}, {4, 2}, {6, 4}}},
        {8193, 8195, times("-", 23), new int[] {0}, new int[0][]},
        {9216, 9218, "-1", new int[] {0, 1, 2}, new int[0][]},
        {9217, 9219, "1-0", null, new int[][] {{0, 0}, {2, 0}}},
        {10240, 10242, times("-", 7), null, new int[0][]},
        {10241, 10243, times("-", 6), null, new int[0][]}};
    /**
     * String ids the game reads; each must be non-empty in all five tables and drawable with font
     * 3072.
     */
    static final int[] STRINGS = {2, 4, 5, 6, 8, 9, 12, 13, 16, 17, 18, 19, 25, 27, 31, 35, 36, 38, 39, 44, 49, 50, 51,
        52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62};

    @BeforeClass
    public static void boot() throws Exception
    {
        Emu.boot();
    }

    /**
     * Repeats s n times by recursion: times("-1", 2) is "-1-1", so the row for 2049 describes 8 ×
     * 27 + 1 = 217 sequences.
     */
    static String times(String s, int n)
    {
        return n == 0 ? "" : s + times(s, n - 1);
    }

    static ImageSprite[] sheet(int id, byte[] key)
    {
        // A null key loads the sheet as it is; at least one tile with a picture of positive width
        // is required.
        ImageSprite[] tiles = ResourceLoader.loadSpriteSetWithKey(id, key);
        assertNotNull("sheet " + id, tiles);
        assertTrue("picture of " + id, tiles.length > 0 && tiles[0].image.getWidth() > 0);
        return tiles;
    }

    @Test
    public void banksHaveTheirSequencesBlocksAndParts()
    {
        int[] part = new int[5];
        for (Object[] b : BANKS)
        {
            int id = (Integer) b[0];
            // The row's sheet must load as well as its bank.
            sheet((Integer) b[1], null);
            FrameBank bank = ResourceLoader.loadFrame(id);
            assertNotNull("bank " + id, bank.durations);
            String loops = (String) b[2];
            assertTrue(id + " sequences", bank.getFrameCount() >= loops.length());
            for (int s = 0; s < bank.getFrameCount(); s++)
            {
                // Loop strings may be shorter than the bank; sequences past their end count as
                // '?'.
                char loop = s < loops.length() ? loops.charAt(s) : '?';
                // indexOf gives '-' as -1, '0' as 0 and '1' as 1; bits 10 to 15 of frameInfo are
                // read as a signed six-bit value, so a stored 63 reads as -1, forever.
                assertTrue(id + " loop of " + s, loop == '?' || "-0123456789".indexOf(loop) - 1 == bank.frameInfo[s] << 16 >> 26);
                assertTrue(id + " sequence " + s + " is empty", bank.getPartCount(s) > 0);
                for (int e = 0; e < bank.getPartCount(s); e++)
                {
                    // A sequence's entries start at the upper 16 bits of its frameInfo, and an
                    // entry's block is frameRefs >>> 22.
                    int at = (bank.frameInfo[s] >>> 16) + e, block = bank.frameRefs[at] >>> 22;
                    // The low six bits of an opcode pick its duration, which must be at least 1
                    // ms.
                    assertTrue(id + " duration", bank.durations[bank.opcodes[at] & 63] >= 1);
                    assertTrue(id + " block of sequence " + s, block < bank.getBlockCount());
                    // Kinds in b[3] must appear once in every block any sequence shows; fillParts
                    // returns how many parts of the kind it found.
                    for (int kind : b[3] == null ? new int[0] : (int[]) b[3])
                        assertEquals(id + " block " + block + " kind " + kind, 1, bank.fillParts(block, 0, part, kind));
                }
            }
            // Each {block, kinds...} row names a block read by number and the kinds needed there.
            for (int[] use : (int[][]) b[4])
            {
                assertTrue(id + " block " + use[0], use[0] < bank.getBlockCount());
                for (int k = 1; k < use.length; k++)
                    assertEquals(id + " block " + use[0] + " kind " + use[k], 1, bank.fillParts(use[0], 0, part, use[k]));
            }
        }
    }

    @Test
    public void sheetsKeysAndPictures()
    {
        // Sheet 2059 must have 17 tiles, and 5122 must load with either key, the bytes of 5126 or
        // of 5127.
        assertEquals(17, sheet(2059, null).length);
        sheet(1026, null);
        sheet(4110, null);
        sheet(5122, ResourceLoader.loadBytes(5126));
        sheet(5122, ResourceLoader.loadBytes(5127));
        // Picture i of 16 has id 18432 + i + i / 4 * 1020: i = 3 gives 18435, i = 4 gives 19456.
        for (int i = 0; i < 16; i++)
            sheet(18432 + i + i / 4 * 1020, null);
    }

    @Test
    public void fontsCoverTheirTexts()
    {
        String digits = "0123456789/-";
        for (int id = 3072; id <= 3074; id++)
        {
            TextRenderer font = new TextRenderer();
            font.setGlyphs(sheet(id, null));
            assertTrue(font.getHeight() > 0);
            StringBuffer text = new StringBuffer(digits);
            // Only font 3072 must also cover every listed string of table 17408.
            for (int i = 0; id == 3072 && i < STRINGS.length; i++)
                text.append(ResourceLoader.openReader(17408).getString(STRINGS[i]));
            // Characters below ' ' are control characters and need no glyph.
            for (int i = 0; i < text.length(); i++)
                assertTrue(id + " lacks " + text.charAt(i), text.charAt(i) < ' ' || font.findGlyph(text.charAt(i)) != null);
        }
    }

    @Test
    public void stringTablesAndSounds()
    {
        for (int id = 17408; id <= 17412; id++)
        {
            StringSource table = ResourceLoader.openReader(id);
            for (int i = 0; i < STRINGS.length; i++)
                assertTrue(id + " string " + STRINGS[i], table.getString(STRINGS[i]).length() > 0);
        }
        // Sounds 16384 to 16397 must each begin with the bytes "RIFF".
        for (int id = 16384; id <= 16397; id++)
            assertEquals("RIFF", new String(ResourceLoader.loadBytes(id), 0, 4));
    }
}
