/*
 * Plays mini-games 1 to 4 with the emulated keys and checks the Sprite, Scene and SpriteCache
 * rules they rest on. play() reaches a game through the game select, waits for it to load, clears
 * its saved best, skips the tutorial and waits out the countdown. Each game test then steps frame
 * by frame and presses a key only when the on-screen state shows the press would score, or, after
 * a set number of points, would fail, until the game leaves phase 2. assertResult then checks
 * phase 3, the score, the saved best and the HUD texts. The sprite tests build FrameBanks by hand
 * with bank(), so their timings and boxes are known numbers.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mini-games 1 to 4 played with the keys from the countdown to the level result, and the rules they rest on. */
public class GamesOneToFourTest
{
    /** The keys of actions 14..17 (RIGHT, LEFT, UP, DOWN as number keys). */
    static final int[] KEYS = {'6', '4', '2', '8'};

    /**
     * Boots the emulated game once; every test here then acts on it and on static state shared
     * with the other classes.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        Emu.boot();
    }

    /** Starts game state from the game select with no saved best, skips its tutorial and runs the 3-2-1 countdown. */
    static StageScreen play(int state)
    {
        // The game select, state 3, starts the game at GameManager.stage, so states 13 to 16 map
        // to stages 0 to 3; play(15), for instance, sets stage 2 and gets a RhythmScene.
        GameManager.stage = state - 13;
        Emu.open(3);
        Emu.press(Canvas.FIRE);
        StageScreen game = (StageScreen) ScreenManager.currentScreen;
        // The screen loads over frames while running is true, and its fields are read only after
        // that.
        while (game.running)
        {
            Emu.frames(1);
        }
        // With the best at 0, the score this run reaches becomes the saved best that assertResult
        // expects.
        GameData.stats[game.levelIndex] = 0;
        // Key code -6, the left soft key, ends the tutorial at once, and the next assert finds
        // phase 1, the countdown.
        Emu.press(-6);
        assertEquals(1, game.stagePhase);
        // The 100-frame bound turns a countdown that never ends into a failed assert instead of an
        // endless loop.
        for (int i = 0; i < 100 && game.stagePhase == 1; i++)
        {
            Emu.frames(1);
        }
        assertEquals(2, game.stagePhase);
        return game;
    }

    /**
     * Looks only in the object's own class, since getDeclaredField does not search superclasses;
     * setAccessible lets it read private fields.
     */
    static Object get(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Checks the level result: this score saved as the best and shown. */
    static void assertResult(StageScreen game, int score) throws Exception
    {
        assertEquals(3, game.stagePhase);
        assertEquals(score, game.progress);
        assertEquals(score, GameData.stats[game.levelIndex]);
        // Both of the first two HUD texts must end with a space and the score.
        String[] texts = (String[]) get(game.hud, "itemTexts");
        assertTrue(texts[0].endsWith(" " + score) && texts[1].endsWith(" " + score));
    }

    /** A hand-made bank: one block with parts {x, y, w, h, kind}, one sequence of entries {dx, dy, ms}. */
    static FrameBank bank(int loop, int[][] entries, int[]... parts)
    {
        // The layout matches what PacksTest decodes: the loop count in bits 10 to 15 of frameInfo,
        // read back as a signed six-bit value, so -1 stored as 63 reads as -1; the start of the
        // entries in the upper 16 bits, here 0; and the entry count in the low bits.
        FrameBank b = new FrameBank();
        int n = entries.length;
        b.frameInfo = new int[] {(loop & 63) << 10 | n};
        b.opcodes = new byte[n];
        b.frameRefs = new int[n];
        b.durations = new char[n];
        for (int i = 0; i < n; i++)
        {
            // Entry i uses duration slot i, since the low six bits of an opcode pick its duration.
            b.opcodes[i] = (byte) i;
            b.durations[i] = (char) entries[i][2];
            // dx goes to bits 12 to 21 and dy to bits 2 to 11, each cut to ten bits, leaving block
            // 0 in the bits from 22 up; {0, -10, 100} gives dy 1014, stored as 1014 << 2.
            b.frameRefs[i] = (entries[i][0] & 1023) << 12 | (entries[i][1] & 1023) << 2;
        }
        // parts.length << 8 puts the part count of block 0 above the low eight bits.
        b.blockRanges = new int[] {parts.length << 8};
        b.startIndex = new char[1];
        b.positions = new int[parts.length];
        b.flags = new char[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            int[] p = parts[i];
            // x takes the bits from 21 up, y eleven bits from bit 10 and w the low ten bits; flags
            // hold h above six bits of kind, so {-30, 5, 10, 6, 2} gives flags 6 << 6 | 2 = 386.
            b.positions[i] = p[0] << 21 | (p[1] & 2047) << 10 | p[2];
            b.flags[i] = (char) (p[3] << 6 | p[4]);
        }
        return b;
    }

    static void set(Object o, String name, int value) throws Exception
    {
        // Writes an int into a private field of the object's own class, as get does for reading.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    static Sprite sprite(FrameBank bank)
    {
        // The sprite starts on sequence 0, the only sequence bank() makes.
        Sprite s = new Sprite();
        s.setFrameBank(bank);
        s.setSequence(0);
        return s;
    }

    @Test
    public void spriteLoopsMoveOnEachLoopAndOnceSequencesStopAtTheirEnd()
    {
        // Each loop lasts 200 ms, and entering the second entry moves y by -10. By 150 ms that has
        // happened once; by 1200 ms in all it has happened at 100, 300, ..., 1100 ms, six times,
        // so y is -60 and a forever loop keeps -1 loops left.
        int[][] walk = {{0, 0, 100}, {0, -10, 100}};
        Sprite forever = sprite(bank(-1, walk));
        forever.advance(150);
        assertEquals(-10, forever.getY());
        forever.advance(1050);
        assertEquals(-60, forever.getY());
        assertEquals(-1, forever.getLoopsLeft());

        // With two loops, 350 ms enters the second entry twice (at 100 and 300 ms) and ends one
        // loop; 100 ms more ends the second loop at 400 ms, so advance returns false and the
        // sprite rests on its last entry without moving again.
        Sprite twice = sprite(bank(2, walk));
        assertTrue(twice.advance(350));
        assertEquals(1, twice.getLoopsLeft());
        assertEquals(-20, twice.getY());
        assertFalse(twice.advance(100));
        assertEquals(0, twice.getLoopsLeft());
        assertEquals(1, twice.getSequenceIndex());
        twice.advance(1000);
        assertEquals(-20, twice.getY());

        // A loop count of 0 neither runs nor moves: the sprite stays on entry 0 at y 0.
        Sprite frozen = sprite(bank(0, walk));
        assertFalse(frozen.advance(1000));
        assertEquals(0, frozen.getY());
        assertEquals(0, frozen.getSequenceIndex());
    }

    @Test
    public void spriteSizeIsThatOfItsCurrentSequence()
    {
        // Loads bank 0x2001 with sheet 0x2003, the sheet id first as in the cache test below, and
        // getAnimSetIndex then gives the bank's slot.
        SpriteCache.loadPair(0x2003, 0x2001);
        Sprite rock = sprite(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
        Sprite empty = sprite(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
        // Asking for the height while still on sequence 0 means the equality below holds only if
        // the height comes from the sequence set afterwards.
        empty.getHeight(0);
        empty.setSequence(13);
        rock.setSequence(13);
        assertTrue(rock.getHeight(0) > 0);
        assertEquals(rock.getHeight(0), empty.getHeight(0));
    }

    @Test
    public void spriteHitBoxIsTheFirstPartOfTheKind()
    {
        Sprite s = sprite(bank(-1, new int[][] {{0, 0, 100}},
                new int[] {-40, 0, 40, 20, 0}, new int[] {-30, 5, 10, 6, 2}, new int[] {-20, 7, 8, 9, 2}));
        int[] box = new int[5];
        // The parts have kinds 0, 2 and 2: the first part of kind 2 is copied into box and the
        // count returned is 1, not 2.
        assertEquals(1, s.getHitBox(box, 2));
        assertArrayEquals(new int[] {-30, 5, 10, 6, 2}, box);
        // With no part of kind 3 the result is 0 and box keeps its earlier contents.
        assertEquals(0, s.getHitBox(box, 3));
        assertArrayEquals(new int[] {-30, 5, 10, 6, 2}, box);
    }

    @Test
    public void teacherGameScoresRepeatedRoundsEndsOnAWrongKeyAndUnlocks() throws Exception
    {
        MemoryScene game = (MemoryScene) play(13);
        // Cleared so that the assert after the result shows this run set the flag.
        GameData.flags[0] = false;
        for (int i = 0; i < 3000 && game.stagePhase == 2; i++)
        {
            // the player's turn: two rounds (4 and 5 moves) repeated, then one wrong key
            if (game.player.getSequence() == 22 && game.moveIndex < (game.pointsEarned < 2 ? game.moveCount : 1))
            {
                // Moves 0 to 3 index KEYS; after two points (move + 1) % 4 presses another key, so
                // move 3 ('8') becomes 0 ('6'), and only for the round's first move.
                int move = game.moves[game.moveIndex];
                Emu.press(KEYS[game.pointsEarned < 2 ? move : (move + 1) % 4]);
            }
            else
            {
                Emu.frames(1);
            }
        }
        assertEquals(2, game.pointsEarned);
        assertResult(game, 600 + 800);
        assertTrue(GameData.flags[0]);
        // Past the result each FIRE steps to phases 4, 5 and 6, and the next one returns to phase
        // 1, the countdown.
        for (int phase = 4; phase <= 6; phase++)
        {
            Emu.press(Canvas.FIRE);
            assertEquals(phase, game.stagePhase);
        }
        Emu.press(Canvas.FIRE);
        assertEquals(1, game.stagePhase);
    }

    @Test
    public void stackerScoresOnTheZoneAndEndsOnAMiss() throws Exception
    {
        PieceStacker game = (PieceStacker) play(14);
        Sprite[] pieces = (Sprite[]) get(game, "pieces");
        for (int i = 0; i < 3000 && game.stagePhase == 2; i++)
        {
            // The stack's centre, from background item 2 kind 0, is judged against item 1's box of
            // kind 2 + pieces[1] - pieces[2], a kind picked by the two pieces' sequences.
            int[] stack = game.background.getHitBox(2, 0);
            int centre = stack[0] + stack[2] / 2;
            int[] zone = game.background.getHitBox(1, 2 + pieces[1].getSequence() - pieces[2].getSequence());
            // The 8-pixel margins keep each press clear of the zone's edges: 8 inside to score, 8
            // outside to miss.
            boolean in = centre > zone[0] + 8 && centre < zone[0] + zone[2] - 8;
            boolean out = centre < zone[0] - 8 || centre > zone[0] + zone[2] + 8;
            // DOWN drops only once the player's sequence has no loops left; up to three points it
            // waits for the centre inside the zone, then for it outside.
            if (game.player.getLoopsLeft() == 0 && (game.pointsEarned < 3 ? in : out))
            {
                Emu.press(Canvas.DOWN);
            }
            else
            {
                Emu.frames(1);
            }
        }
        assertEquals(3, game.pointsEarned);
        assertResult(game, 600);
    }

    @Test
    public void rhythmScoresANoteInTheBoxAndEndsWhenOneLeavesTheTop() throws Exception
    {
        RhythmScene game = (RhythmScene) play(15);
        Sprite[] notes = (Sprite[]) get(game, "noteSprites");
        // The target box is overlay item 3's part of kind 0.
        int[] box = game.overlay.getHitBox(3, 0);
        for (int i = 0; i < 3000 && game.stagePhase == 2; i++)
        {
            int key = -1;
            for (int n = 0; n < notes.length; n++)
            {
                if (notes[n] != null && notes[n].getSequence() != 0 && game.pointsEarned < 3
                        && notes[n].getY() < box[1] + box[3] - 10 && notes[n].getY() > box[1])
                {
                    // A note in the box but more than 10 px above its bottom picks its lane as
                    // (sequence - 1) % 4, so sequence 6 presses KEYS[1], '4'; after three points
                    // nothing is pressed.
                    key = (notes[n].getSequence() - 1) % 4;
                }
            }
            if (key >= 0)
            {
                Emu.press(KEYS[key]);
            }
            else
            {
                Emu.frames(1);
            }
        }
        assertEquals(3, game.pointsEarned);
        assertResult(game, 300);
        // From this result FIRE goes straight to phase 6, then DOWN and FIRE leave for the game
        // select.
        Emu.press(Canvas.FIRE);
        assertEquals(6, game.stagePhase);
        Emu.press(Canvas.DOWN);
        Emu.press(Canvas.FIRE);
        assertTrue(ScreenManager.currentScreen instanceof SelectScene);
    }

    @Test
    public void rhythmPausesBetweenTheNoteSetsPastTheThirdTier() throws Exception
    {
        RhythmScene game = (RhythmScene) play(15);
        // 59 points, with the tier check due and elapsed equal to the interval, make the next
        // frame run the check with a note due; the interval must then drop below 3000.
        game.pointsEarned = 59;
        set(game, "notesUntilTierCheck", 0);
        set(game, "interval", 3000);
        set(game, "elapsed", 3000);
        Emu.frames(1);
        assertTrue((Integer) get(game, "interval") < 3000);
    }

    @Test
    public void waveKnocksAnEnemyInItsZoneAndEndsWhenOnePasses() throws Exception
    {
        StageScreen game = play(16);
        // The frame each lane's overlay item, 4 to 7, shows when lit; a lane's key is pressed only
        // then, while the player's sequence is 0, and only until two points.
        int[] lit = {3, 5, 1, 7};
        for (int i = 0; i < 5000 && game.stagePhase == 2; i++)
        {
            int key = -1;
            for (int lane = 0; lane < 4; lane++)
            {
                if (game.overlay.getFrameIndex(4 + lane) == lit[lane] && game.pointsEarned < 2
                        && game.player.getSequence() == 0)
                {
                    key = lane;
                }
            }
            if (key >= 0)
            {
                Emu.press(KEYS[key]);
            }
            else
            {
                Emu.frames(1);
            }
        }
        assertEquals(2, game.pointsEarned);
        assertResult(game, 400);
    }

    @Test
    public void tutorialPagesStepToTheCountdown()
    {
        for (int state = 13; state <= 16; state++)
        {
            // Opened directly, each game starts in phase 0, its tutorial; each FIRE with ten
            // frames to settle turns a page, and the press past its tutorialSteps pages starts the
            // countdown. The cap of 20 ends a loop that never leaves phase 0.
            StageScreen game = (StageScreen) Emu.open(state);
            int pages = 0;
            while (game.stagePhase == 0 && pages < 20)
            {
                Emu.press(Canvas.FIRE);
                Emu.frames(10);
                pages++;
            }
            assertEquals(game.tutorialSteps + 1, pages);
            assertEquals(1, game.stagePhase);
        }
    }

    @Test
    public void sceneHitBoxesFollowOffsetsAndActorsAndCollideInsideOnly()
    {
        Scene scene = new Scene();
        scene.allocate(2);
        // Item 0 shows block 1 of bank 2055 with sheet 2067 at 200, 50; its box of kind 2 must
        // equal that block's part, taken from the cache's current anim set, moved by the item's
        // position.
        scene.addFrameItem(2067, 2055, 1, 200, 50);
        int[] part = new int[5];
        SpriteCache.animSets[SpriteCache.getAnimSetIndex()].fillParts(1, 0, part, 2);
        int[] zone = scene.getHitBox(0, 2);
        assertArrayEquals(new int[] {part[0] + 200, part[1] + 50, part[2], part[3], 2}, zone);
        // The right edge is exclusive: a box starting one pixel inside collides, one starting on
        // the edge does not.
        assertTrue(scene.collides(0, 2, new int[] {zone[0] + zone[2] - 1, zone[1], 5, 5}));
        assertFalse(scene.collides(0, 2, new int[] {zone[0] + zone[2], zone[1], 5, 5}));

        // Item 1 is an actor on sequence 0 of the same bank; ten updates move its box, and setting
        // its offset back to 200, 50 gives the first box again.
        scene.addActor(2067, 2055, 0, 200, 50);
        int[] start = scene.getHitBox(1, 0);
        for (int i = 0; i < 10; i++)
        {
            scene.updateActors();
        }
        assertNotEquals(start[0], scene.getHitBox(1, 0)[0]);
        scene.setOffset(1, 200, 50);
        assertArrayEquals(start, scene.getHitBox(1, 0));
    }

    @Test
    public void spriteCacheGrowsPastItsCapacityAndFindsLoadedPairs()
    {
        // Emptied first, so banks 2048 to 2058 take slots 0 to 10 in load order.
        SpriteCache.release();
        for (int id = 2048; id <= 2058; id++)
        {
            SpriteCache.loadPair(id + 12, id);
            assertEquals(id - 2048, SpriteCache.getAnimSetIndex());
        }
        // Eleven sets are kept, so the capacity grew past them.
        assertTrue(SpriteCache.capacity > 11);
        for (int id = 2048; id <= 2058; id++)
        {
            assertEquals(id, SpriteCache.animSets[id - 2048].resourceId);
            // Loading a pair again finds its slots instead of adding, so bank and sheet keep the
            // same index.
            SpriteCache.loadPair(id + 12, id);
            assertEquals(id - 2048, SpriteCache.getAnimSetIndex());
            assertEquals(id - 2048, SpriteCache.getSheetIndex());
        }
        // A keyed sheet with bank 5120 is new and takes the next slot, 11.
        SpriteCache.loadSheet(5122, 5120, 5126);
        assertEquals(11, SpriteCache.getAnimSetIndex());
        // Leaves the shared game on a freshly opened game select after the cache was emptied and
        // refilled.
        Emu.open(3);
    }
}
