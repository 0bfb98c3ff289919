/*
 * PackGenerator: writes the game's resource packs <dir>/RP<block>.rp in the formats the code reads
 * (ResourceArchive.readHeader, ResourceLoader.parseSprites, FrameBank.load, TextRenderer glyph tables,
 * StringSource). Art is flat placeholder colour (palette PNGs); fonts are drawn from the JVM's font.
 * Geometry, parts, sequences and motion are those the screens place and move. Run by Maven at generate-resources:
 *   java -Djava.awt.headless=true src/build/PackGenerator.java target/classes
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntFunction;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Every section method only adds entries to the shared res map, and write turns that map into one
 * pack file per block. Bank and Sheet build byte layouts in memory. bank() and flat() are the two
 * helpers that turn them into map values.
 */
public class PackGenerator
{
    /**
     * A key is block * 1024 + entry, so 2059 is block 2, entry 11. The sorted map lets write group
     * keys block by block. A Sheet value becomes two entries only at write time, because its PNG
     * needs an entry number of its own.
     */
    static final Map<Integer, Object> res = new TreeMap<>(); // resource id -> byte[] or Sheet

    // flat colours
    static final int BACK = 0xF4E6C8, PANEL = 0x8A5A2A, DECO = 0xC08040, SEL = 0xE0A020, UNSEL = 0x907050,
            FRAME = 0x6A4A2A, KEY = 0x406080, HAND = 0xF0F0F0, STAGE = 0xB8D8A0, SKY = 0xA8C8E8, GROUND = 0x7A9A5A,
            LOCKED = 0x707070, LANE = 0xF0D060, IDLE = 0x909070, LIT = 0xFFF080;
    static final int[] GAME = {0xD04040, 0x40A040, 0x4060D0, 0xD0A030, 0xA040C0, 0x30B0B0, 0xE07020, 0x806040};
    static final int[] NOTE = {0xE04040, 0x40C040, 0x4080E0, 0xE0C020};
    // character palette (sheet 5122) and its two keys: body, pose, aside, hit, win
    static final int[] CHAR = {0x909090, 0xB0B0B0, 0x707070, 0x404040, 0xD0D0D0};
    /**
     * PLAYER and OTHERS replace the character palette index for index: entry i of CHAR becomes
     * entry i of the chosen list in the key built from it.
     */
    static final int[] PLAYER = {0x3060C0, 0x5088E8, 0x204888, 0xC03030, 0x60C0FF};
    static final int[] OTHERS = {0xC05030, 0xE07858, 0x803020, 0x602020, 0xF0A040};

    public static void main(String[] args) throws IOException
    {
        // The generators only fill res, so their order does not change the output. write must run
        // last because it reads the finished map, and args[0] must name the output directory.
        interfaceBlocks();
        stageBlocks();
        characterBlocks();
        gameBlocks();
        fonts();
        textsAndSounds();
        write(new File(args[0]));
    }

    // ---- block 1 splash, block 2 shared interface
    static void interfaceBlocks() throws IOException
    {
        // Entry 1026 is a lone flat sheet of one 120x60 tile, kept apart from the logo bank at
        // 1024 and its sheet at 1025.
        res.put(1026, flat(null, new int[] {0, 0, 120, 60, PANEL}));
        Bank logo = new Bank();
        logo.still(logo.box(-120, 0, 120, 60, PANEL));
        bank(1024, 1025, logo);

        // Each of the four note blocks carries a kind-0 part over its whole 24x24 tile. Block 4
        // has no tile, only that part, and still() makes it sequence 0.
        Bank notes = new Bank(); // 2048: notes 0..3 (0 and 3 also the arrows), 4 nothing
        for (int k = 0; k < 4; k++)
            notes.box(0, 0, 24, 24, NOTE[k], 0, 0, 24, 24, 0);
        notes.still(notes.none(0, 0, 24, 24, 0));
        // Sequences 1..12 each loop one note rising, and the step per 40 ms grows with the row. s
        // = 1..4 move 4 px, 5..8 move 5 px and 9..12 move 6 px, so s = 6 plays note 1 at dy -5.
        for (int s = 1; s <= 12; s++)
            notes.seq(-1, (s - 1) % 4, 0, -4 - (s - 1) / 4, 40);
        bank(2048, 2060, notes);

        Bank icons = new Bank(); // 2049: game icons, 27 sequences a game, 216 the locked one
        // Blocks 8..49 are left empty so that the locked icon lands at block 50, the index
        // still(50) names.
        for (int b = 0; b <= 50; b++)
            if (b < 8 || b == 50) icons.box(-36, 0, 36, 36, b < 8 ? GAME[b] : LOCKED);
            else icons.none();
        // Sequence s shows icon s / 27. An even s % 27 loops at 1000 ms and an odd one plays once
        // for 200 ms. For s = 28 that is game 1 with 28 % 27 = 1, a single 200 ms showing. The
        // locked still then becomes sequence 216.
        for (int s = 0; s < 216; s++)
            icons.seq(s % 27 % 2 == 0 ? -1 : 1, s / 27, 0, 0, s % 27 % 2 == 0 ? 1000 : 200);
        icons.still(50);
        bank(2049, 2061, icons);
        // The 17 tiles are: 0..7 the game colours; 8..15 each game colour masked to six bits per
        // channel and then XORed with a fixed colour (& binds tighter than ^); 16 the locked grey.
        res.put(2059, flat(null, table(17, t -> new int[] {-36, 0, 36, 36, t < 8 ? GAME[t] : t < 16 ? 0xF0C000 ^ GAME[t - 8] & 0x3F3F3F : LOCKED})));

        Bank count = new Bank(); // 2050: 3-2-1 countdown, each about a second
        count.box(0, 0, 36, 36, SEL);
        // Three one-shot 1000 ms sequences of the same block, one per count. The still added after
        // them is sequence 3.
        for (int s = 0; s < 3; s++)
            count.seq(1, 0, 0, 0, 1000);
        count.still(0);
        bank(2050, 2062, count);

        Bank buttons = new Bank(); // 2051, top-left
        // This bank has blocks but no sequences. Each block's parts mark its inner area; block 2
        // has two parts of kinds 0 and 1, and block 3 is empty.
        buttons.box(0, 0, 44, 80, SEL, 4, 4, 36, 72, 0);
        buttons.box(0, 0, 44, 80, UNSEL, 4, 4, 36, 72, 0);
        buttons.box(0, 0, 70, 48, FRAME, 4, 6, 36, 36, 0, 46, 6, 20, 36, 1);
        buttons.none();
        buttons.box(0, 0, 44, 44, UNSEL, 4, 4, 36, 36, 0);
        buttons.box(0, 0, 44, 44, SEL, 4, 4, 36, 36, 0);
        bank(2051, 2063, buttons);

        Bank keys = new Bank(); // 2052: key icons at absolute places, pointer room below and right
        // tile() returns the index of an identical tile that already exists. The key tile k is
        // therefore stored once and placed four times by its refs.
        int k = keys.tile(0, 0, 16, 16, KEY);
        // Refs come in triples (tile, dx, dy) and parts in fives. Here the key icons and their
        // parts share the same absolute places, with kinds 1..4 from top to bottom.
        keys.blk(new int[] {k, 196, 150, k, 196, 190, k, 196, 230, k, 196, 270},
                196, 150, 16, 16, 1, 196, 190, 16, 16, 2, 196, 230, 16, 16, 3, 196, 270, 16, 16, 4);
        keys.blk(new int[] {k, 196, 190, k, 196, 230}, 196, 190, 16, 16, 3, 196, 230, 16, 16, 4);
        keys.blk(new int[] {k, 196, 150, k, 196, 190}, 196, 150, 16, 16, 1, 196, 190, 16, 16, 2);
        keys.blk(new int[] {k, 4, 4});
        bank(2052, 2064, keys);

        Bank p = new Bank(); // 2053 panels, right-anchored
        int v = p.tile(-240, 0, 8, 320, PANEL), h = p.tile(-240, 0, 240, 8, PANEL);
        // The vertical tile sits at dx 0 and 232 (232 + 8 = 240), the horizontal one at dy 0 and
        // 312 (312 + 8 = 320). Together they frame a 240x320 area using just two stored tiles.
        int[] border = {v, 0, 0, v, 232, 0, h, 0, 0, h, 0, 312};
        p.box(-240, 0, 8, 320, PANEL, -150, 6, 10, 10, 1, -150, 6, 10, 10, 2, // 0 RhythmScene: lane at (100, 16)
                -210, 100, 30, 40, 3, -210, 170, 30, 40, 4, -210, 240, 30, 40, 5);
        p.none(-58, 260, 10, 10, 2); // 1 PieceStacker: platform at (192, 260)
        p.blk(border, -210, 40, 180, 240, 1, -220, 20, 200, 280, 3, -24, 8, 16, 16, 4, -232, 8, 16, 16, 5); // 2 main
        // The box made here is block 3, right after blocks 0..2. The sequence that loops it is
        // this bank's only sequence.
        p.seq(-1, p.box(-16, 0, 16, 16, DECO), 0, 0, 1000); // 3 decoration
        p.none(-110, 40, 100, 240, 1, -200, 40, 60, 240, 2); // 4 exit dialog
        p.blk(border, -180, 80, 120, 160, 1, -200, 0, 10, 10, 4, -40, 140, 20, 60, 5, // 5 gallery
                -132, 40, 24, 24, 6, -132, 256, 24, 24, 7);
        // Block 6 stays empty so that the block numbers in the trailing comments still hold.
        p.none();
        // The seven reel parts, kinds 4..10, step down by 44 px from y 8. Part i sits at 8 + 44i,
        // so i = 6 is at 272.
        p.blk(border, cat(new int[] {-240, 0, 240, 320, 1, -142, 136, 44, 44, 11, -170, 60, 24, 24, 12, -170, 236, 24, 24, 13},
                table(7, i -> new int[] {-138, 8 + 44 * i, 36, 36, 4 + i}))); // 7 game select, reel along y
        p.box(-160, 0, 160, 240, DECO, -40, 10, 20, 220, 0, -130, 98, 44, 44, 1, -70, 10, 20, 220, 2); // 8 score
        p.box(-160, 0, 160, 280, DECO, -40, 10, 20, 260, 0, -140, 116, 70, 48, 1, -70, 10, 20, 260, 3); // 9 info
        p.box(-200, 0, 200, 300, DECO, -180, 70, 120, 160, 0); // 10 reward
        p.box(-140, 0, 140, 280, DECO, -30, 10, 20, 260, 0, -110, 30, 44, 80, 1, -110, 170, 44, 80, 2); // 11 two buttons
        bank(2053, 2065, p);

        Bank soft = new Bank(); // 2054 soft-key icons: 0 blank, 1 resume, 2 pause, 3, 4 skip, 5 next
        // Blocks and sequences stay one to one here: sequence i shows block i, with block 0
        // holding only a part.
        soft.still(soft.none(0, 0, 24, 24, 0));
        for (int s = 1; s < 6; s++)
            soft.still(soft.box(0, 0, 24, 24, NOTE[s % 4] ^ 0x202020, 0, 0, 24, 24, 0));
        bank(2054, 2066, soft);

        Bank plat = new Bank(); // 2055: the swinging stack (block 0) over the platform's three zones
        // Block 1 is the platform. Its three 56 px zones, kinds 1..3, are laid leftward from -56
        // and sit 20 px above the platform's tile.
        plat.box(-40, 0, 40, 20, DECO, -40, 0, 40, 20, 0);
        plat.box(-172, 0, 172, 10, FRAME, -40, -20, 40, 20, 0, -56, -20, 56, 30, 1, -114, -20, 56, 30, 2,
                -172, -20, 56, 30, 3);
        for (int s = 0; s < 60; s++) // from zone 1's right edge, zone 2's centre or zone 3's left edge, across all three
        {
            // The period shrinks by 100 ms every three sequences: s = 0..2 use 3000 ms and s =
            // 57..59 use 1100 ms.
            int t = 3000 - 100 * (s / 3);
            // The centre case uses offsets 0, +66, -66, 0, a 132 px span around the start. The
            // other cases go 0, then -132 or +132, then 0: the same span to one side. For s = 7, t
            // = 2800, so the entries last 700, 1400 and 700 ms. The closing 1 ms entry meets the
            // at-least-1 ms rule in bytes().
            if (s % 3 == 1) plat.seq(-1, 0, 0, 0, t / 4, 0, 66, 0, t / 2, 0, -66, 0, t / 4, 0, 0, 0, 1);
            else plat.seq(-1, 0, 0, 0, t / 2, 0, s % 3 == 0 ? -132 : 132, 0, t / 2, 0, 0, 0, 1);
        }
        bank(2055, 2067, plat);

        Bank cursor = new Bank(); // 2056 list cursor and the two "more" marks
        // The cursor bank, like the buttons, has only blocks and no sequences.
        cursor.box(-28, 0, 28, 240, SEL);
        cursor.box(0, 0, 10, 240, DECO);
        cursor.box(-10, 0, 10, 240, DECO);
        bank(2056, 2068, cursor);

        Bank yesNo = new Bank(); // 2057
        yesNo.still(yesNo.box(-36, 0, 36, 72, 0x40A040));
        yesNo.still(yesNo.box(-36, 0, 36, 72, 0xC04040));
        bank(2057, 2069, yesNo);

        Bank back = new Bank(); // 2058 full-screen backdrop
        // A single looping still of one block covering the whole 240x320 screen.
        back.still(back.box(0, 0, 240, 320, BACK));
        bank(2058, 2070, back);
    }

    // ---- block 4: menu and stage backdrops
    static void stageBlocks() throws IOException
    {
        Bank deco = new Bank();
        deco.still(deco.box(-24, 0, 24, 30, DECO));
        // The second decoration is the same size as the first, shifted up by its own 30 px height.
        deco.still(deco.box(-24, -30, 24, 30, DECO));
        bank(4096, 4103, deco);
        // stage() gives block 0, a full-screen backdrop carrying the given parts. A bank built
        // this way has no sequences unless more is added.
        bank(4097, 4104, stage(STAGE, -180, 135, 30, 40, 0));
        bank(4098, 4105, stage(STAGE));
        // The layers bank gains blocks 1..3 after the sky: ground, a tall strip and an 8 px frame.
        Bank layers = stage(SKY, -224, 136, 8, 8, 0, -90, 100, 40, 40, 1, -40, 0, 40, 32, 2);
        layers.box(-240, 0, 20, 320, GROUND);
        // The strip is 400 px tall from y -200. Its eight parts, kinds 0..7, are 50 px apart, from
        // y -193 to -193 + 350 = 157.
        layers.box(-60, -200, 60, 400, DECO, table(8, i -> new int[] {-48, -193 + 50 * i, 36, 36, i}));
        layers.box(-8, -200, 8, 400, FRAME);
        bank(4099, 4106, layers);
        Bank arcade = stage(STAGE, -140, 140, 30, 40, 0, -180, 0, 30, 320, 1, -140, 0, 30, 320, 2, -100, 0, 30, 320, 3);
        arcade.box(-240, 0, 20, 320, GROUND);
        bank(4100, 4107, arcade);
        Bank wave = stage(STAGE, -220, 140, 30, 40, 0, -150, 16, 60, 60, 1, -150, 92, 60, 60, 2,
                -150, 168, 60, 60, 3, -150, 244, 60, 60, 4);
        wave.box(-240, 0, 20, 320, GROUND);
        bank(4101, 4108, wave);
        Bank clouds = new Bank();
        for (int s = 0; s < 8; s++)
            clouds.still(clouds.box(-30, 0, 30, 30, GAME[s] | 0x808080));
        bank(4102, 4109, clouds);
        // Entry 4110 is a plain flat sheet with no bank beside it.
        res.put(4110, flat(null, new int[] {-160, 0, 160, 100, SEL}));
    }

    /** Rows f(0)..f(n-1) laid end to end (parts or tile rects). */
    static int[] table(int n, IntFunction<int[]> f)
    {
        // Rows may differ in length. cat joins them in order, so table(0, f) gives an empty array.
        int[][] rows = new int[n][];
        for (int i = 0; i < n; i++)
            rows[i] = f.apply(i);
        return cat(rows);
    }

    static int[] cat(int[]... rows)
    {
        // The result grows row by row with a copy each time. With no rows, it stays the new empty
        // array.
        int[] all = new int[0];
        for (int[] r : rows)
        {
            all = Arrays.copyOf(all, all.length + r.length);
            System.arraycopy(r, 0, all, all.length - r.length, r.length);
        }
        return all;
    }

    static Bank stage(int colour, int... parts)
    {
        Bank b = new Bank();
        // The backdrop is always block 0, so the parts passed in all belong to it.
        b.box(-240, 0, 240, 320, colour, parts);
        return b;
    }

    // ---- block 5: characters (one size, kind 0 = body in every block) and the pointer hand
    static void characterBlocks() throws IOException
    {
        Bank c = new Bank();
        // Block numbers follow call order: n 0, a 1, hit 2, win 3. Each body() block has a kind-0
        // part equal to its rect. The a pose sits 44 px lower.
        int n = body(c, 0, 0, 0), a = body(c, 2, 0, 44), hit = body(c, 3, 0, 0), win = body(c, 4, 0, 0);
        // The four small shifts are blocks 4..7, left and right are 8 and 9, and down and up are
        // 10 and 11.
        int[] pose = {body(c, 1, -6, 0), body(c, 1, 6, 0), body(c, 1, 0, -6), body(c, 1, 0, 6)};
        int left = body(c, 1, -40, 0), right = body(c, 1, 40, 0);
        // Down and up stretch their kind-0 part to 70 px tall against the 40 px tile, making the
        // 30 px reach the trailing comment gives.
        int down = c.box(0, 6, 30, 40, CHAR[1], 0, 0, 30, 70, 0), up = c.box(0, -6, 30, 40, CHAR[1], 0, -30, 30, 70, 0); // reach 30 px
        int[][] seq = new int[33][];
        // All 33 slots start as the same array. The later lines replace slots rather than change
        // that array, so the shared default stays intact.
        Arrays.fill(seq, new int[] {-1, n, 0, 0, 1000}); // 0 idle, 28/29 waiting, the unused ones
        // moves maps pose m to a sequence: 10 gets the -x pose, 11 the +x, 3 the -y and 1 the +y.
        // Each is held 600 ms and then 150 ms of the plain body, played once.
        int[] moves = {10, 11, 3, 1};
        for (int m = 0; m < 4; m++)
            seq[moves[m]] = new int[] {1, pose[m], 0, 0, 600, n, 0, 0, 150};
        seq[4] = new int[] {1, right, 0, 0, 750, n, 0, 0, 100}; // lose / dodge, kind 0 leaves the lane
        seq[5] = new int[] {1, left, 0, 0, 750, n, 0, 0, 100};
        // 4 px per 40 ms entry works out to 100 px per second; sequence 30 is the same walk
        // upward.
        seq[6] = new int[] {-1, n, 0, 4, 40}; // walks, 100 px/s
        seq[30] = new int[] {-1, n, 0, -4, 40};
        seq[9] = new int[] {1, hit, 0, 0, 1000};
        seq[16] = new int[] {1, hit, 0, 0, 1200};
        seq[13] = seq[15] = new int[] {1, a, 0, 0, 800};
        seq[14] = new int[] {1, n, 0, 0, 300, a, 0, 0, 300};
        seq[19] = seq[20] = new int[] {-1, a, 0, 0, 1000};
        seq[18] = seq[21] = new int[] {1, win, 0, 0, 800};
        seq[22] = new int[] {1, n, 0, 0, 2000};
        int[] strikes = {down, up, pose[1], pose[0]}; // 24..27: entry 1 is the hit
        for (int i = 0; i < 4; i++)
            seq[24 + i] = new int[] {1, n, 0, 0, 40, strikes[i], 0, 0, 300};
        // A 300 ms pause, then a 1 ms entry 60 px away. The offset is applied almost at once, and
        // sequence 32 mirrors it downward.
        seq[31] = new int[] {1, n, 0, 0, 300, n, 0, -60, 1}; // knocked away
        seq[32] = new int[] {1, n, 0, 0, 300, n, 0, 60, 1};
        // Each slot holds the loop count first and its entries after, the split seq() expects.
        for (int[] s : seq)
            c.seq(s[0], Arrays.copyOfRange(s, 1, s.length));
        res.put(5120, c.bytes());
        // The sheet palette starts with the five CHAR colours in order, then flat's two spare zero
        // entries. This fixed order is what lets key() map colours by index.
        Sheet sheet = flat(CHAR, c.rects());
        res.put(5122, sheet);
        // Both variants reuse the one sheet. Each key is a full PLTE payload whose chunk CRC
        // equals that of the sheet's own palette.
        res.put(5126, key(sheet.palette, PLAYER));
        res.put(5127, key(sheet.palette, OTHERS));

        Bank hand = new Bank(); // 5121 pointer: 0 centred, 4 +x, 5 +y, 6 and 9 right-anchored, others empty
        // Blocks 1..3 and 7..8 are empty so that the drawn pointers sit at blocks 0, 4, 5, 6 and
        // 9. There are no sequences.
        hand.box(-10, -10, 20, 20, HAND);
        hand.none();
        hand.none();
        hand.none();
        hand.box(0, -8, 24, 16, HAND);
        hand.box(-8, 0, 16, 24, HAND);
        hand.box(-24, 0, 24, 16, HAND);
        hand.none();
        hand.none();
        hand.box(-24, 0, 24, 16, HAND);
        bank(5121, 5123, hand);
    }

    static int body(Bank c, int colour, int dx, int dy)
    {
        // Adds a 30x40 box in CHAR[colour], shifted by (dx, dy), with one kind-0 part over the
        // same rect, and returns the new block's index.
        return c.box(dx, dy, 30, 40, CHAR[colour], dx, dy, 30, 40, 0);
    }

    // ---- blocks 6..10: mini-game pieces
    static void gameBlocks() throws IOException
    {
        Bank pieces = new Bank(); // 6144: slot 40x32, right-anchored; block 5 ScrollScene's base
        // p0 is block 0 and p1 block 1. Blocks 2..4 are empty, 5 is the frame and p6 is block 6.
        // Each piece is 2 px shorter than its kind-0 slot part.
        int p0 = pieces.box(-40, 1, 40, 30, GAME[0], -40, 0, 40, 32, 0), p1 = pieces.box(-40, 1, 40, 30, GAME[2], -40, 0, 40, 32, 0);
        pieces.none();
        pieces.none();
        pieces.none();
        pieces.box(0, 0, 8, 48, FRAME, 4, 4, 30, 40, 0);
        int p6 = pieces.box(-40, 1, 40, 30, GAME[4], -40, 0, 40, 32, 0);
        // Sequences 0 and 1 are stills. Sequences 2..5 show p0 or p1 for 200 ms, then a 1 ms entry
        // 32 px up, played once. The p6 still after the loop is sequence 6.
        for (int s = 0; s < 6; s++)
            if (s < 2) pieces.still(s == 0 ? p0 : p1);
            else pieces.seq(1, s % 2 == 0 ? p0 : p1, 0, 0, 200, s % 2 == 0 ? p0 : p1, 0, -32, 1);
        pieces.still(p6);
        bank(6144, 6146, pieces);

        Bank stacker = new Bank(); // 6145: placements 1..8, 9 the fall
        // sn is block 0 and fall is block 1. Each placement adds one more block from 2 onward.
        int sn = stacker.box(-40, 0, 40, 40, GAME[5]), fall = stacker.box(-40, 0, 40, 40, LOCKED);
        stacker.still(sn);
        // Placement s uses a new block raised by 4 * (s % 4) px: s = 1 gives 4, s = 3 gives 12 and
        // s = 4 gives 0. It shows for 250 ms, then returns to sn for 50 ms, played once.
        for (int s = 1; s <= 8; s++)
            stacker.seq(1, stacker.box(-40, -4 * (s % 4), 40, 40, GAME[5] ^ 0x303030), 0, 0, 250, sn, 0, 0, 50);
        // Sequence 9 loops the grey block 8 px toward -x every 40 ms.
        stacker.seq(-1, fall, -8, 0, 40);
        bank(6145, 6147, stacker);

        Bank dancers = new Bank(); // 7168
        dancers.still(dancers.box(-30, 0, 30, 40, GAME[3]));
        // Block s is shifted by 6s - 12 px: -6, 0 and 6 for s = 1..3. Each plays once for 400 ms.
        for (int s = 1; s <= 3; s++)
            dancers.seq(1, dancers.box(-30, 6 * s - 12, 30, 40, GAME[3] ^ 0x404040), 0, 0, 400);
        bank(7168, 7170, dancers);
        Bank lane = new Bank(); // 7169: the note lane's box
        lane.box(0, 0, 40, 40, LANE, 0, 0, 40, 40, 0);
        bank(7169, 7171, lane);

        Bank markers = new Bank(); // 8192: idle 0,2,4,6 carry the lane kinds 3,1,2,4; odd ones lit
        int[] kinds = {3, 1, 2, 4};
        // Even sequences are idle markers whose part kind is kinds[s / 2], so s = 2 carries kind
        // 1. Odd ones are lit boxes without parts.
        for (int s = 0; s < 8; s++)
            markers.still(s % 2 == 0 ? markers.box(-60, 0, 60, 60, IDLE, -60, 0, 60, 60, kinds[s / 2]) : markers.box(-60, 0, 60, 60, LIT));
        bank(8192, 8194, markers);
        Bank foes = new Bank(); // 8193: 0 empty, 1..8 walk -x, 9..12 knocked away, 13..22 obstacles up/down
        // Block 0 has no tile, only a zero-size kind-0 part.
        foes.still(foes.none(0, 0, 0, 0, 0));
        int enemy = foes.box(0, 0, 30, 30, GAME[6], 0, 0, 30, 30, 0), rock = foes.box(0, 0, 30, 24, GAME[7], 0, 0, 30, 24, 0);
        // Speed grows in integer steps: -10 - (s - 1) * 5 / 2 gives -10 for s = 1, -12 for s = 2,
        // -15 for s = 3 and -27 for s = 8, per 200 ms.
        for (int s = 1; s <= 8; s++)
            foes.seq(-1, enemy, -10 - (s - 1) * 5 / 2, 0, 200);
        // An even s moves -12 px and an odd s +12 px every 40 ms.
        for (int s = 9; s <= 12; s++)
            foes.seq(-1, enemy, 0, s % 2 == 0 ? -12 : 12, 40);
        // Sequences 13..17 move up and 18..22 down, by 30, 32, 34, 36 and 38 px per 200 ms. s = 18
        // starts again at 30 because (18 - 13) % 5 = 0.
        for (int s = 13; s <= 22; s++)
            foes.seq(-1, rock, 0, (s < 18 ? -1 : 1) * (30 + 2 * ((s - 13) % 5)), 200);
        bank(8193, 8195, foes);

        Bank rows = new Bank(); // 9216: row 20x48, catch zone (kind 1) ahead of the hit zone (kind 2)
        // Three parts: kind 0 over the whole 20x48 row, kind 1 over x 6..20 and kind 2 over x
        // 0..4.
        int[] zones = {0, 0, 20, 48, 0, 6, 0, 14, 48, 1, 0, 0, 4, 48, 2};
        int row = rows.box(1, 2, 18, 44, GAME[1], zones), caught = rows.box(1, 2, 18, 44, SEL, zones);
        // The row loops 8 px per 200 ms. The caught row plays once: 300 ms in place, then a 1 ms
        // entry 12 px on.
        rows.seq(-1, row, 8, 0, 200);
        rows.seq(1, caught, 0, 0, 300, caught, 12, 0, 1);
        bank(9216, 9218, rows);
        Bank catcher = new Bank(); // 9217: 0 intro, 1 the top row, 2 play pose (frozen)
        // The loop counts differ: intro 1 plays once, sequence 1 loops as a still, and sequence 2
        // uses 0.
        catcher.seq(1, catcher.box(-30, 0, 30, 48, PLAYER[0], -30, 0, 30, 48, 0), 0, 0, 1000);
        catcher.still(catcher.box(-30, -10, 30, 8, DECO));
        catcher.seq(0, catcher.box(-30, 0, 30, 48, PLAYER[1], -30, 0, 30, 48, 0), 0, 0, 1000);
        bank(9217, 9219, catcher);

        Bank walker = new Bank(); // 10240: leans 1..5, falls 0 and 6 leave to -x
        for (int s = 0; s < 7; s++)
        {
            // The tile's y offset 6(s - 3) runs from -18 to 18. For s = 0 and 6 (s % 6 == 0), the
            // grey block loops 8 px toward -x every 40 ms; the others hold 1000 ms.
            int b = walker.box(0, 6 * (s - 3), 30, 40, s % 6 == 0 ? LOCKED : GAME[2]);
            walker.seq(-1, b, s % 6 == 0 ? -8 : 0, 0, s % 6 == 0 ? 40 : 1000);
        }
        bank(10240, 10242, walker);
        Bank drift = new Bank(); // 10241: obstacles drifting to -x
        int d = drift.box(0, 0, 20, 20, GAME[7]);
        // Drift speed is -12 - 2s px per 200 ms, from -12 for s = 0 to -22 for s = 5.
        for (int s = 0; s < 6; s++)
            drift.seq(-1, d, -12 - 2 * s, 0, 200);
        bank(10241, 10243, drift);

        // i / 4 * 1020 jumps a whole block every four pictures: i = 3 gives 18435 (block 18, entry
        // 3) and i = 4 gives 18432 + 4 + 1020 = 19456 (block 19, entry 0). Pictures 8..15 reuse
        // the game colours with a fixed XOR.
        for (int i = 0; i < 16; i++) // 18432+: gallery and reward pictures, blocks 18..21 entries 0..3
            res.put(18432 + i + i / 4 * 1020, flat(null, new int[] {0, 0, 120, 160, GAME[i % 8] ^ (i < 8 ? 0 : 0x505050)}));
    }

    // ---- block 3: fonts, glyphs sorted by code, upright (drawn turned by transform 5)
    static void fonts() throws IOException
    {
        TreeSet<Character> menu = new TreeSet<>();
        // The menu font gathers every printable character of all five string tables, so one font
        // serves every language. Characters below space, such as the help text's newlines, are
        // left out.
        for (int l = 0; l < 5; l++)
            for (String s : strings(l))
                for (char ch : s.toCharArray())
                    if (ch >= ' ') menu.add(ch);
        for (char ch : "0123456789/-:. ".toCharArray())
            menu.add(ch);
        res.put(3072, font(menu, Font.PLAIN, 12));
        TreeSet<Character> digits = new TreeSet<>();
        for (char ch : "0123456789/-".toCharArray())
            digits.add(ch);
        // Both digit fonts share one set and differ only in size and weight.
        res.put(3073, font(digits, Font.PLAIN, 10));
        res.put(3074, font(digits, Font.BOLD, 20));
    }

    static Sheet font(TreeSet<Character> chars, int style, int size) throws IOException
    {
        Font f = new Font(Font.SANS_SERIF, style, size);
        // Metrics come from a 1x1 throwaway image. The strip is as wide as the sum of all advances
        // and one line (ascent plus descent) tall.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        int ascent = fm.getAscent(), lh = ascent + fm.getDescent(), w = 0;
        for (char ch : chars)
            w += fm.charWidth(ch);
        BufferedImage img = new BufferedImage(w, lh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(f);
        // Antialiasing leaves partial alpha at glyph edges, which is later rounded to the sixteen
        // palette levels.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new java.awt.Color(0x302010));
        Sheet s = new Sheet();
        int x = 0;
        for (char ch : chars)
        {
            int adv = fm.charWidth(ch);
            g.setClip(x, 0, adv, lh); // a glyph's overhang stays out of its neighbours
            g.drawString(String.valueOf(ch), x, ascent);
            // Fields follow Sheet.tiles: the glyph lies at source x with the advance as width.
            // hitX carries the character code and hitW repeats the advance.
            s.tiles.add(new int[] {0, 0, x, 0, adv, lh, ch, 0, adv, 0});
            x += adv;
        }
        s.tiles.get(0)[9] = lh; // hitHeight of glyphs 0, 1, 2: line height, baseline, missing advance; 3 and 6 stay 0
        s.tiles.get(1)[9] = ascent;
        s.tiles.get(2)[9] = fm.charWidth('?');
        byte[] px = new byte[w * lh];
        // Entry i has the text colour with alpha i * 17, from 0 to 255. These entries are not
        // opaque, so png() adds a tRNS chunk.
        s.palette = new int[16];
        for (int i = 0; i < 16; i++)
            s.palette[i] = i * 17 << 24 | 0x302010;
        // Rounds each pixel's alpha to the nearest entry: alpha 200 gives (200 + 8) / 17 = 12,
        // which is drawn back as 204.
        for (int i = 0; i < px.length; i++)
            px[i] = (byte) (((img.getRGB(i % w, i / w) >>> 24) + 8) / 17);
        s.png = png(w, lh, px, s.palette);
        return s;
    }

    // ---- blocks 16, 17: sounds and string tables
    static void textsAndSounds() throws IOException
    {
        // Fourteen identical silent clips fill block 16, entries 0..13.
        for (int id = 16384; id <= 16397; id++)
            res.put(id, wav());
        for (int id = 17408; id <= 17412; id++)
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            String[] t = strings(id - 17408);
            // A table is a 16-bit count followed by every string in index order, including the
            // empty ones. Each string is written by writeUTF as a two-byte length and modified
            // UTF-8.
            o.writeShort(t.length);
            for (String s : t)
                o.writeUTF(s);
            res.put(id, bo.toByteArray());
        }
    }

    /** The table of lang 0..4: English, French, Italian, German, Spanish (ids 17408..17412); names 13..19 stay. */
    static String[] strings(int lang)
    {
        // The table has 63 slots. Any slot left unset stays an empty string rather than null, so
        // writeUTF can write every slot.
        String[] t = new String[63];
        Arrays.fill(t, "");
        Object[] ids = {2, "Play", 4, "Awards", 5, "Gallery", 6, "Options", 8, "Help", 9, "Exit", 12, "Language",
            13, "English", 16, "Fran\u00e7ais", 17, "Deutsch", 18, "Italiano", 19, "Espa\u00f1ol", 25, "Sound",
            27, "Do you really want to quit the game?", 31, "Loading", 35, "Yes", 36, "No", 38, "Back", 39, "Resume",
            44, "Quit", 50, "Next goal", 51, "Target: ", 52, "Best: ", 53, "Score: ", 54, "New picture!",
            55, "Copy the Moves", 56, "Stack It", 57, "Note Lane", 58, "Lane Guard", 59, "Row Catcher",
            60, "Balance", 61, "Dodge", 62, "Both Sides",
            49, "Eight mini-games to play. Pick one with the arrow keys and press FIRE to start it. "
                + "Each game begins with a short lesson: FIRE shows the next step and a soft key skips it. "
                + "During a game, FIRE pauses it.\n"
                + "Copy the Moves: watch the teacher, then repeat the moves with the arrow keys.\n"
                + "Stack It: press DOWN when the swinging stack is over the zone the pieces ask for.\n"
                + "Note Lane: press the arrow of each note while it is in the box.\n"
                + "Lane Guard: press the arrow of a lane while an enemy walks through its zone.\n"
                + "Row Catcher: press UP or DOWN each time a row reaches you.\n"
                + "Balance: UP and DOWN keep the walker from falling over.\n"
                + "Dodge: LEFT and RIGHT step out of the way of the obstacles.\n"
                + "Both Sides: UP and DOWN strike the enemies coming from either side.\n"
                + "Reach a game's targets to win its award and a new picture for the gallery."};
        // tr[0] is empty, so language 0 keeps exactly the English values from ids.
        Object[][] tr = {{}, {2, "Jouer", 4, "Troph\u00e9es", 5, "Galerie", 6, "Options", 8, "Aide", 9, "Quitter",
            12, "Langue", 25, "Son", 27, "Voulez-vous vraiment quitter le jeu\u00a0?", 31, "Chargement", 35, "Oui",
            36, "Non", 38, "Retour", 39, "Reprendre", 44, "Quitter", 50, "Prochain but", 51, "Objectif\u00a0: ",
            52, "Record\u00a0: ", 53, "Score\u00a0: ", 54, "Nouvelle image\u00a0!", 55, "Imite les pas", 56, "Empile",
            57, "Piste de notes", 58, "Garde-piste", 59, "Attrape-rangs", 60, "\u00c9quilibre", 61, "Esquive",
            62, "Deux c\u00f4t\u00e9s",
            49, "Huit mini-jeux \u00e0 jouer. Choisissez-en un avec les fl\u00e8ches et appuyez sur FIRE pour le lancer. "
                + "Chaque jeu commence par une courte le\u00e7on\u00a0: FIRE montre l'\u00e9tape suivante et une touche "
                + "contextuelle la passe. En cours de jeu, FIRE le met en pause.\n"
                + "Imite les pas\u00a0: regardez le professeur, puis r\u00e9p\u00e9tez ses pas avec les fl\u00e8ches.\n"
                + "Empile\u00a0: appuyez sur DOWN quand la pile qui se balance est au-dessus de la zone que demandent les pi\u00e8ces.\n"
                + "Piste de notes\u00a0: appuyez sur la fl\u00e8che de chaque note quand elle est dans la case.\n"
                + "Garde-piste\u00a0: appuyez sur la fl\u00e8che d'une piste quand un ennemi traverse sa zone.\n"
                + "Attrape-rangs\u00a0: appuyez sur UP ou DOWN chaque fois qu'une rang\u00e9e vous atteint.\n"
                + "\u00c9quilibre\u00a0: UP et DOWN emp\u00eachent le marcheur de tomber.\n"
                + "Esquive\u00a0: LEFT et RIGHT font un pas de c\u00f4t\u00e9 pour \u00e9viter les obstacles.\n"
                + "Deux c\u00f4t\u00e9s\u00a0: UP et DOWN frappent les ennemis qui arrivent des deux c\u00f4t\u00e9s.\n"
                + "Atteignez les objectifs d'un jeu pour gagner son troph\u00e9e et une nouvelle image pour la galerie."},
            {2, "Gioca", 4, "Premi", 5, "Galleria", 6, "Opzioni", 8, "Aiuto", 9, "Esci", 12, "Lingua", 25, "Suono",
            27, "Vuoi davvero uscire dal gioco?", 31, "Caricamento", 35, "S\u00ec", 36, "No", 38, "Indietro",
            39, "Riprendi", 44, "Esci", 50, "Prossimo traguardo", 51, "Obiettivo: ", 52, "Record: ", 53, "Punti: ",
            54, "Nuova immagine!", 55, "Copia le mosse", 56, "Impila", 57, "Corsia note", 58, "Guardia corsia",
            59, "Prendi file", 60, "Equilibrio", 61, "Schiva", 62, "Due lati",
            49, "Otto minigiochi da giocare. Scegline uno con le frecce e premi FIRE per avviarlo. "
                + "Ogni gioco inizia con una breve lezione: FIRE mostra il passo successivo e un tasto funzione la salta. "
                + "Durante una partita, FIRE la mette in pausa.\n"
                + "Copia le mosse: guarda l'insegnante, poi ripeti le mosse con le frecce.\n"
                + "Impila: premi DOWN quando la pila che oscilla \u00e8 sopra la zona chiesta dai pezzi.\n"
                + "Corsia note: premi la freccia di ogni nota mentre \u00e8 nel riquadro.\n"
                + "Guardia corsia: premi la freccia di una corsia mentre un nemico attraversa la sua zona.\n"
                + "Prendi file: premi UP o DOWN ogni volta che una fila ti raggiunge.\n"
                + "Equilibrio: UP e DOWN impediscono al camminatore di cadere.\n"
                + "Schiva: LEFT e RIGHT ti spostano per evitare gli ostacoli.\n"
                + "Due lati: UP e DOWN colpiscono i nemici che arrivano da entrambi i lati.\n"
                + "Raggiungi gli obiettivi di un gioco per vincere il suo premio e una nuova immagine per la galleria."},
            {2, "Spielen", 4, "Preise", 5, "Galerie", 6, "Optionen", 8, "Hilfe", 9, "Beenden", 12, "Sprache",
            25, "Ton", 27, "Willst du das Spiel wirklich beenden?", 31, "Laden", 35, "Ja", 36, "Nein", 38, "Zur\u00fcck",
            39, "Weiter", 44, "Beenden", 50, "N\u00e4chstes Ziel", 51, "Ziel: ", 52, "Bestwert: ", 53, "Punkte: ",
            54, "Neues Bild!", 55, "Nachmachen", 56, "Stapeln", 57, "Notenbahn", 58, "Bahnwache", 59, "Reihenf\u00e4nger",
            60, "Balance", 61, "Ausweichen", 62, "Beide Seiten",
            49, "Acht Minispiele. W\u00e4hle eines mit den Pfeiltasten und dr\u00fccke FIRE, um es zu starten. "
                + "Jedes Spiel beginnt mit einer kurzen Lektion: FIRE zeigt den n\u00e4chsten Schritt, eine Softtaste "
                + "\u00fcberspringt sie. W\u00e4hrend eines Spiels h\u00e4lt FIRE es an.\n"
                + "Nachmachen: Sieh dem Lehrer zu und wiederhole dann die Bewegungen mit den Pfeiltasten.\n"
                + "Stapeln: Dr\u00fccke DOWN, wenn der schwingende Stapel \u00fcber der Zone ist, die die Teile verlangen.\n"
                + "Notenbahn: Dr\u00fccke den Pfeil jeder Note, w\u00e4hrend sie im Kasten ist.\n"
                + "Bahnwache: Dr\u00fccke den Pfeil einer Bahn, w\u00e4hrend ein Gegner durch ihre Zone l\u00e4uft.\n"
                + "Reihenf\u00e4nger: Dr\u00fccke UP oder DOWN, sobald dich eine Reihe erreicht.\n"
                + "Balance: UP und DOWN bewahren den L\u00e4ufer vor dem Umfallen.\n"
                + "Ausweichen: LEFT und RIGHT weichen den Hindernissen aus.\n"
                + "Beide Seiten: UP und DOWN schlagen die Gegner, die von beiden Seiten kommen.\n"
                + "Erreiche die Ziele eines Spiels, um seinen Preis und ein neues Bild f\u00fcr die Galerie zu gewinnen."},
            {2, "Jugar", 4, "Premios", 5, "Galer\u00eda", 6, "Opciones", 8, "Ayuda", 9, "Salir", 12, "Idioma",
            25, "Sonido", 27, "\u00bfSeguro que quieres salir del juego?", 31, "Cargando", 35, "S\u00ed", 36, "No",
            38, "Atr\u00e1s", 39, "Seguir", 44, "Salir", 50, "Siguiente meta", 51, "Meta: ", 52, "R\u00e9cord: ",
            53, "Puntos: ", 54, "\u00a1Nueva imagen!", 55, "Copia los pasos", 56, "Ap\u00edlalo", 57, "Carril de notas",
            58, "Defiende carril", 59, "Atrapa filas", 60, "Equilibrio", 61, "Esquiva", 62, "Dos lados",
            49, "Ocho minijuegos para jugar. Elige uno con las flechas y pulsa FIRE para empezar. "
                + "Cada juego comienza con una breve lecci\u00f3n: FIRE muestra el paso siguiente y una tecla de funci\u00f3n "
                + "la salta. Durante un juego, FIRE lo pausa.\n"
                + "Copia los pasos: mira al profesor y repite los pasos con las flechas.\n"
                + "Ap\u00edlalo: pulsa DOWN cuando la pila que oscila est\u00e9 sobre la zona que piden las piezas.\n"
                + "Carril de notas: pulsa la flecha de cada nota mientras est\u00e1 en la casilla.\n"
                + "Defiende carril: pulsa la flecha de un carril mientras un enemigo cruza su zona.\n"
                + "Atrapa filas: pulsa UP o DOWN cada vez que te llegue una fila.\n"
                + "Equilibrio: UP y DOWN evitan que el caminante se caiga.\n"
                + "Esquiva: LEFT y RIGHT te apartan de los obst\u00e1culos.\n"
                + "Dos lados: UP y DOWN golpean a los enemigos que llegan por ambos lados.\n"
                + "Alcanza los objetivos de un juego para ganar su premio y una imagen nueva para la galer\u00eda."}};
        // English is applied first, and the translation then overwrites only the ids it lists.
        // This is why names 13..19 and anything untranslated keep the English value.
        for (Object[] p : new Object[][] {ids, tr[lang]})
            for (int i = 0; i < p.length; i += 2)
                t[(Integer) p[i]] = (String) p[i + 1];
        return t;
    }

    static byte[] wav() throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        int n = 800; // 0.1 s of 8-bit mono silence at 8 kHz
        o.writeBytes("RIFF");
        // The RIFF size counts everything after this field: 4 bytes "WAVE", the 24-byte fmt chunk
        // and the 8-byte data header, plus n, giving 36 + n.
        o.writeInt(Integer.reverseBytes(36 + n));
        o.writeBytes("WAVEfmt ");
        // Values are little-endian: fmt size 16; PCM format 1 with one channel; 8000 Hz; 8000
        // bytes per second; block align 1 with 8 bits per sample. Each packed pair lands as two
        // 16-bit fields.
        for (int v : new int[] {16, 1 | 1 << 16, 8000, 8000, 1 | 8 << 16})
            o.writeInt(Integer.reverseBytes(v));
        o.writeBytes("data");
        o.writeInt(Integer.reverseBytes(n));
        // In unsigned 8-bit PCM, 128 is the zero level.
        for (int i = 0; i < n; i++)
            o.write(128);
        return bo.toByteArray();
    }

    // ---- frame bank (FrameBank.load): sequences of (block, dx, dy, duration), blocks of tiles and parts
    static class Bank
    {
        /**
         * tiles holds unique (x, y, w, h, rgb) tiles. refs and parts hold one array per block at
         * the same index. Each seqs entry is a loop count followed by entries.
         */
        final List<int[]> tiles = new ArrayList<>(), refs = new ArrayList<>(), parts = new ArrayList<>(), seqs = new ArrayList<>();

        int tile(int x, int y, int w, int h, int rgb)
        {
            // A linear search returns an existing identical tile. Because the sheet keeps this
            // list's order, the returned index is also the sheet tile's index.
            for (int i = 0; i < tiles.size(); i++)
                if (Arrays.equals(tiles.get(i), new int[] {x, y, w, h, rgb})) return i;
            tiles.add(new int[] {x, y, w, h, rgb});
            return tiles.size() - 1;
        }

        /** A block: tile refs (tile, dx, dy)... and parts (x, y, w, h, kind)...; returns its index. */
        int blk(int[] tileRefs, int... blockParts)
        {
            // refs and parts are always added together, so block i's refs and parts share index i.
            refs.add(tileRefs);
            parts.add(blockParts);
            return refs.size() - 1;
        }

        int box(int x, int y, int w, int h, int rgb, int... blockParts)
        {
            // One ref to the tile at (0, 0), so the tile's own x and y give its placement.
            return blk(new int[] {tile(x, y, w, h, rgb), 0, 0}, blockParts);
        }

        int none(int... blockParts)
        {
            return blk(new int[0], blockParts);
        }

        /** A sequence: loop count (-1 forever, N times, 0 frozen), then entries (block, dx, dy, ms)... */
        void seq(int loop, int... entries)
        {
            // The loop count goes first and the entries are copied after it.
            int[] s = new int[entries.length + 1];
            s[0] = loop;
            System.arraycopy(entries, 0, s, 1, entries.length);
            seqs.add(s);
        }

        void still(int block)
        {
            // A still is one 1000 ms entry with no offset, looping forever.
            seq(-1, block, 0, 0, 1000);
        }

        int[] rects()
        {
            // The tiles are joined as fives in index order, the layout flat() expects.
            return cat(tiles.toArray(new int[0][]));
        }

        byte[] bytes() throws IOException
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            List<Integer> durations = new ArrayList<>();
            List<int[]> entries = new ArrayList<>();
            o.write(0);
            // The header is a zero byte, then the sequence count as an unsigned 16-bit value.
            o.writeChar(seqs.size());
            // Each entry spans four ints, so a sequence's entry count is (length - 1) / 4.
            for (int[] s : seqs)
                packed(o, (s.length - 1) / 4);
            for (int[] s : seqs)
                signed(o, s[0]);
            for (int[] s : seqs)
                for (int i = 1; i < s.length; i += 4)
                {
                    if (s[i + 3] < 1) throw new IllegalStateException("duration < 1 ms");
                    if (!durations.contains(s[i + 3])) durations.add(s[i + 3]);
                    entries.add(new int[] {s[i], s[i + 1], s[i + 2]});
                    // 1 << 8 | index is at least 256, so packed() always writes it as 255 plus two
                    // bytes. Indexes follow first use: durations 1000 then 40 get indexes 0 and 1.
                    packed(o, 1 << 8 | durations.indexOf(s[i + 3])); // interpolated entry, duration index
                }
            // The check comes only after the entries are written. A throw still stops the whole
            // run before anything is returned.
            if (durations.size() > 64) throw new IllegalStateException("more than 64 durations");
            // Entry blocks are written first, then all dx, then all dy, as columns rather than
            // rows.
            fields(o, entries);
            o.writeChar(refs.size());
            List<int[]> all = new ArrayList<>();
            for (int[] r : refs)
            {
                // Each block's ref count is written, and its triples are gathered into one flat
                // list.
                packed(o, r.length / 3);
                for (int i = 0; i < r.length; i += 3)
                    all.add(new int[] {r[i], r[i + 1], r[i + 2]});
            }
            // One zero per group of four refs, rounding up: five refs give two flag values.
            for (int i = 0; i < all.size(); i += 4)
                packed(o, 0); // transform flags of four refs
            fields(o, all);
            List<int[]> ps = new ArrayList<>();
            for (int[] p : parts)
            {
                // Part counts per block come first. The loop below then writes the parts column by
                // column: x and y signed, w, h and kind packed.
                packed(o, p.length / 5);
                for (int i = 0; i < p.length; i += 5)
                    ps.add(Arrays.copyOfRange(p, i, i + 5));
            }
            for (int f = 0; f < 5; f++)
                for (int[] p : ps)
                    if (f < 2) signed(o, p[f]);
                    else packed(o, p[f]);
            // The duration table comes last; the entry indexes written earlier point into it.
            o.writeChar(durations.size());
            for (int dur : durations)
                packed(o, dur);
            return bo.toByteArray();
        }

        static void fields(DataOutputStream o, List<int[]> refs) throws IOException
        {
            // First every first field, packed, then every second and every third, signed.
            for (int[] r : refs)
                packed(o, r[0]);
            for (int f = 1; f < 3; f++)
                for (int[] r : refs)
                    signed(o, r[f]);
        }

        static void packed(DataOutputStream o, int v) throws IOException
        {
            // Values below 255 take one byte. 255 is the escape, so 255 itself also uses the
            // three-byte form.
            if (v < 255) o.write(v);
            else
            {
                o.write(255);
                o.writeChar(v);
            }
        }

        static void signed(DataOutputStream o, int v) throws IOException
        {
            // -128 is the escape byte, so -128 itself and anything outside -127..127 take three
            // bytes.
            if (v > -128 && v < 128) o.write(v);
            else
            {
                o.write(-128);
                o.writeShort(v);
            }
        }
    }

    // ---- sheet (ResourceLoader.parseSprites): tiles of a palette PNG stored in the same block
    static class Sheet
    {
        /**
         * Tile fields are stored in this order. flat() fills the hit fields with 0, while fonts
         * use them for the character code and metrics.
         */
        final List<int[]> tiles = new ArrayList<>(); // offsetX, offsetY, srcX, srcY, w, h, hitX, hitY, hitW, hitH
        int[] palette;
        byte[] png;

        byte[] bytes(int pngEntry) throws IOException
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            o.writeChar(pngEntry);
            o.write(0);
            // This is the byte length of what follows: 2 flag bytes, 2 count bytes and ten 2-byte
            // fields per tile. Three tiles give 4 + 60 = 64.
            o.writeShort(4 + 20 * tiles.size());
            o.writeChar(0); // every field present, two bytes each
            o.writeChar(tiles.size());
            // Written field by field across all tiles rather than tile by tile.
            for (int f = 0; f < 10; f++)
                for (int[] t : tiles)
                    o.writeShort(t[f]);
            return bo.toByteArray();
        }
    }

    static void bank(int id, int sheetId, Bank b) throws IOException
    {
        // Both sides come from the same tile list, so bank tile i is sheet tile i.
        res.put(id, b.bytes());
        res.put(sheetId, flat(null, b.rects()));
    }

    /** A sheet of flat tiles (x, y, w, h, rgb)... side by side in one palette PNG (palette starts with first). */
    static Sheet flat(int[] first, int... rects) throws IOException
    {
        List<Integer> colours = new ArrayList<>();
        // Colours from first take the lowest palette indexes in their given order. Rect colours
        // are appended only when new.
        if (first != null)
            for (int c : first)
                colours.add(c);
        Sheet s = new Sheet();
        // h starts at 1 so that an empty rect list still yields a 1x1 image.
        int w = 0, h = 1;
        for (int i = 0; i < rects.length; i += 5)
        {
            if (!colours.contains(rects[i + 4])) colours.add(rects[i + 4]);
            // Each tile's source x is the running width, so tiles sit left to right at y 0.
            s.tiles.add(new int[] {rects[i], rects[i + 1], w, 0, rects[i + 2], rects[i + 3], 0, 0, 0, 0});
            w += rects[i + 2];
            h = Math.max(h, rects[i + 3]);
        }
        if (first != null) colours.add(0); // two spare entries: room to keep the PLTE CRC under a key
        if (first != null) colours.add(0);
        // Rows are w bytes wide. A tile shorter than h leaves its lower rows at 0, which is
        // palette index 0.
        byte[] px = new byte[Math.max(w, 1) * h];
        // The pixel value is the rect colour's palette index. x advances by the tile width,
        // matching the source x given above.
        for (int i = 0, x = 0; i < rects.length; x += rects[i + 2], i += 5)
            for (int y = 0; y < rects[i + 3]; y++)
                for (int dx = 0; dx < rects[i + 2]; dx++)
                    px[y * w + x + dx] = (byte) colours.indexOf(rects[i + 4]);
        // Every entry is forced opaque, so flat sheets get no tRNS chunk.
        s.palette = new int[colours.size()];
        for (int i = 0; i < s.palette.length; i++)
            s.palette[i] = 0xFF000000 | colours.get(i);
        s.png = png(Math.max(w, 1), h, px, s.palette);
        return s;
    }

    /** Palette bytes for PLTE swapping (ResourceLoader.applyPatch): the colours mapped, last 4 bytes keep its CRC. */
    static byte[] key(int[] palette, int[] variant)
    {
        // The bytes follow the PLTE layout, three per entry. Each variant colour takes the same
        // index, and entries past the variant list stay zero.
        byte[] key = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++)
        {
            int c = i < variant.length ? variant[i] : 0;
            key[3 * i] = (byte) (c >> 16);
            key[3 * i + 1] = (byte) (c >> 8);
            key[3 * i + 2] = (byte) c;
        }
        // This is the standard reflected CRC-32 table with polynomial 0xEDB88320, the same one
        // CRC32 uses.
        int[] table = new int[256];
        for (int n = 0; n < 256; n++)
        {
            int c = n;
            for (int k = 0; k < 8; k++)
                c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
            table[n] = c;
        }
        // target is the original PLTE chunk's CRC. v starts as the register value the key must end
        // in, because CRC32 inverts the register at the end.
        int target = crc("PLTE", plte(palette), palette.length * 3), v = ~target;
        // This runs the CRC register backward four bytes. Each top byte occurs only once in the
        // table, so the search finds the one j whose entry gave v's top byte. It undoes that entry
        // and shifts j in at the bottom. Afterward v holds the four tail bytes XORed with the
        // register that the prefix must reach.
        for (int k = 0; k < 4; k++)
        {
            int j = 0;
            while (table[j] >>> 24 != v >>> 24)
                j++;
            v = (v ^ table[j]) << 8 | j;
        }
        // ~crc gives the register actually reached after the key minus its last four bytes. XOR
        // leaves the tail bytes, which are stored low byte first.
        v ^= ~crc("PLTE", key, key.length - 4);
        for (int k = 0; k < 4; k++)
            key[key.length - 4 + k] = (byte) (v >>> 8 * k);
        // For the 7-entry character palette (21 bytes), the tail covers bytes 17..20: the last
        // byte of entry 5 and all of entry 6. These are flat's two spare zero entries.
        if (crc("PLTE", key, key.length) != target) throw new IllegalStateException("key CRC");
        return key;
    }

    static int crc(String type, byte[] data, int len)
    {
        CRC32 c = new CRC32();
        // It covers the chunk type and then the data, exactly the bytes a PNG chunk CRC covers.
        c.update(type.getBytes());
        c.update(data, 0, len);
        return (int) c.getValue();
    }

    static byte[] plte(int[] palette)
    {
        byte[] b = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++)
        {
            b[3 * i] = (byte) (palette[i] >> 16);
            b[3 * i + 1] = (byte) (palette[i] >> 8);
            b[3 * i + 2] = (byte) palette[i];
        }
        return b;
    }

    /** An 8-bit palette PNG; tRNS when a palette entry is not opaque. */
    static byte[] png(int w, int h, byte[] px, int[] palette) throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // The fixed eight-byte PNG signature.
        o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        // Width and height are big-endian. Bit depth 8 and colour type 3 (indexed), with default
        // compression, filter and no interlace.
        chunk(o, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
            (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        chunk(o, "PLTE", plte(palette));
        byte[] alpha = new byte[palette.length];
        boolean any = false;
        // An alpha byte of -1 is 255. Any other value marks a translucent entry, and then tRNS
        // lists alpha for every entry.
        for (int i = 0; i < palette.length; i++)
            any |= (alpha[i] = (byte) (palette[i] >>> 24)) != -1;
        if (any) chunk(o, "tRNS", alpha);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        for (int y = 0; y < h; y++)
        {
            // Each scanline starts with filter type 0 (none) and then its w index bytes.
            d.write(0);
            d.write(px, y * w, w);
        }
        // close() finishes the deflate stream, so z holds the complete data when it is read.
        d.close();
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException
    {
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        // The CRC covers the type and data but not the length field.
        o.writeInt(crc(type, data, data.length));
    }

    // ---- pack file (ResourceArchive.readHeader): 4-byte sizes, kinds, then all entries in one blob
    static void write(File dir) throws IOException
    {
        dir.mkdirs();
        Map<Integer, TreeMap<Integer, Object>> blocks = new TreeMap<>();
        // The high bits give the block and the low ten the entry, so 2059 goes to block 2, entry
        // 11.
        for (Map.Entry<Integer, Object> e : res.entrySet())
            blocks.computeIfAbsent(e.getKey() >> 10, b -> new TreeMap<>()).put(e.getKey() & 1023, e.getValue());
        for (Map.Entry<Integer, TreeMap<Integer, Object>> b : blocks.entrySet())
        {
            TreeMap<Integer, Object> entries = b.getValue();
            // PNGs are appended past the highest used entry, so they never take an existing
            // number.
            int next = entries.lastKey() + 1;
            // Iterating a copy lets PNG keys be added mid-loop. setValue on the copied entries
            // still replaces the map's Sheet with its header bytes, which name the PNG's entry. In
            // block 5, entries 0..3, 6 and 7 exist, so sheets 2 and 3 get PNGs at 8 and 9.
            for (Map.Entry<Integer, Object> e : new ArrayList<>(entries.entrySet()))
                if (e.getValue() instanceof Sheet)
                {
                    Sheet s = (Sheet) e.getValue();
                    entries.put(next, s.png);
                    e.setValue(s.bytes(next++));
                }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            o.write(1);
            // After a leading byte 1, the entry count follows as 16 bits. It counts every entry up
            // to next, gaps included.
            o.writeChar(next);
            for (int i = 0; i < next; i++)
            {
                // A gap, such as block 5's entries 4 and 5, is written as a zero-length entry.
                byte[] data = (byte[]) entries.getOrDefault(i, new byte[0]);
                o.writeInt(data.length);
                blob.write(data);
            }
            o.write(new byte[next]); // kinds: not read by the game
            // The blob's total size comes first, then every entry's data in entry order.
            o.writeInt(blob.size());
            blob.writeTo(o);
            // The output is named RP plus the block number, so block 5 becomes RP5.rp in dir.
            try (FileOutputStream f = new FileOutputStream(new File(dir, "RP" + b.getKey() + ".rp")))
            {
                bo.writeTo(f);
            }
        }
    }
}
