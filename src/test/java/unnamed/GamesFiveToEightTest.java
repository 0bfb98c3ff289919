/*
 * Drives the mini-games at indexes 4 to 7 through the booted emulator, one 40 ms frame at a time.
 * play picks a game, clears its stored result, pages through the tutorial and waits out the
 * countdown. The tests then steer the player from sprite hit boxes, pressing at most one key a
 * frame. The game's phases go 1 for the countdown, 2 for play and 3 once it has ended, and FIRE
 * walks on to later phases. assertResult ties the final score to the stored stats and to the first
 * goal in LevelData, and private fields are read by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Mini-games 5 to 8 picked on the game select and played with the keys to their level result. */
public class GamesFiveToEightTest
{
    /**
     * Emu.boot builds the MIDlet only on its first call, so all tests share one running game and
     * its GameData.
     */
    @BeforeClass
    public static void boot() throws Exception
    {
        Emu.boot();
    }

    /** Picks game g on the game select, pages through its tutorial with FIRE and runs the 3-2-1 countdown. */
    static StageScreen play(int g)
    {
        // The stage set to g is what the FIRE below picks, as the levelIndex check confirms.
        GameManager.random = new XorShiftRandom(g);
        GameManager.stage = g;
        Emu.open(3);
        Emu.press(Canvas.FIRE);
        StageScreen game = (StageScreen) ScreenManager.currentScreen;
        while (game.running)
        {
            Emu.frames(1);
        }
        assertEquals(g, game.levelIndex);
        // Clears the stored score and both goal flags, g for the first goal and g + 8 for the
        // second as LevelData.targets indexes them, because the shared game keeps results from
        // earlier tests.
        GameData.stats[g] = 0;
        GameData.flags[g] = GameData.flags[g + 8] = false;
        // Each FIRE must turn exactly one page, and 15 frames (600 ms) pass before the next press.
        for (int page = 1; page <= game.tutorialSteps; page++)
        {
            Emu.press(Canvas.FIRE);
            assertEquals(page, game.tutorialStep);
            Emu.frames(15);
        }
        // The FIRE after the last page leads into the countdown, phase 1.
        Emu.press(Canvas.FIRE);
        return countdown(game);
    }

    static StageScreen countdown(StageScreen game)
    {
        // Phase 1 must give way to phase 2 within 100 frames, which is 4 s at 40 ms a frame.
        assertEquals(1, game.stagePhase);
        for (int i = 0; i < 100 && game.stagePhase == 1; i++)
        {
            Emu.frames(1);
        }
        assertEquals(2, game.stagePhase);
        return game;
    }

    /** Presses a key for this frame, or runs the frame with none (0). */
    static void key(int k)
    {
        if (k == 0)
        {
            Emu.frames(1);
        }
        else
        {
            Emu.press(k);
        }
    }

    static Object get(Object o, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The part of a sprite's kind placed on the screen. */
    static int[] box(Sprite s, int kind)
    {
        int[] b = new int[5];
        // The hit box comes relative to the sprite, and adding its position gives screen x and y
        // in b[0] and b[1], with width and height in b[2] and b[3], as rectsOverlap reads them.
        s.getHitBox(b, kind);
        b[0] += s.getX();
        b[1] += s.getY();
        return b;
    }

    /** Runs frames (at most n) until the game leaves phase 2; then checks its level result. */
    static void assertResult(StageScreen game, int n, int score)
    {
        // With n = 0 no frame runs, so the caller must already have driven the game out of phase
        // 2.
        for (int i = 0; i < n && game.stagePhase == 2; i++)
        {
            Emu.frames(1);
        }
        assertEquals(3, game.stagePhase);
        assertEquals(score, game.progress);
        assertEquals(score, GameData.stats[game.levelIndex]);
        // The flag follows only the first goal: for game 4 a score of 620 is at least 200, so the
        // flag must be set.
        assertEquals(score >= LevelData.targets[game.levelIndex], GameData.flags[game.levelIndex]);
    }

    @Test
    public void rowScrollerScoresEachRowCaughtAndEndsOnTheFirstMissed() throws Exception
    {
        StageScreen game = play(4);
        // 31 rows: the 30 rows of the game come round a second time
        Sprite[] rows = (Sprite[]) get(game, "rows");
        Emu.press(Canvas.UP);
        assertEquals(0, game.pointsEarned);
        // Presses only while a row in sequence 0 overlaps the player's box, alternating UP and
        // DOWN by frame parity. After 31 rows it stops pressing, so the next row is missed and the
        // game ends at 620.
        for (int i = 0; i < 1000 && game.pointsEarned < 31; i++)
        {
            int[] me = box(game.player, 0);
            boolean near = false;
            for (Sprite r : rows)
            {
                int[] zone = box(r, 1);
                near |= r.getSequence() == 0 && SpriteBase.rectsOverlap(me[0], me[1], me[2], me[3], zone[0], zone[1], zone[2], zone[3]);
            }
            key(near ? (i % 2 == 0 ? Canvas.UP : Canvas.DOWN) : 0);
        }
        assertEquals(2, game.stagePhase);
        assertResult(game, 100, 620);
        // 620 also meets the second goal, LevelData.targets[12] = 600, and the game records that
        // flag itself.
        assertTrue(GameData.flags[12]);
        Emu.press(Canvas.FIRE);
        assertEquals(4, game.stagePhase);
        Emu.press(Canvas.FIRE);
        assertEquals(5, game.stagePhase);
        Emu.press(Canvas.FIRE);
        assertEquals(6, game.stagePhase);
        // DOWN, then FIRE in phase 6, leaves the stage for a SelectScene.
        Emu.press(Canvas.DOWN);
        Emu.press(Canvas.FIRE);
        assertTrue(ScreenManager.currentScreen instanceof SelectScene);
    }

    @Test
    public void scrollSceneScoresTheTimeStandingAndEndsAfterAFullLean()
    {
        StageScreen game = play(5);
        // left alone it falls after about 30 s; the player counts his own pushes and holds it up for 42 s
        int bias = 0;
        int frames = 0;
        for (; frames < 1050; frames++)
        {
            // want adds a third of the counter to the lean away from sequence 3. For example,
            // counter 9 and sequence 4 give -3 - 1 = -4, so with bias at -2 UP is pressed and bias
            // becomes -3.
            int want = -game.counter / 3 - (game.player.getSequence() - 3);
            int k = want < bias ? Canvas.UP : want > bias ? Canvas.DOWN : 0;
            bias += k == Canvas.UP ? -1 : k == Canvas.DOWN ? 1 : 0;
            key(k);
        }
        assertEquals(2, game.stagePhase);
        int lean = 3;
        // Pressing DOWN each frame must tip the player by at most one sequence per frame, until
        // sequence 6, the full lean.
        for (; frames < 1150 && game.player.getSequence() != 6; frames++)
        {
            Emu.press(Canvas.DOWN);
            assertTrue(Math.abs(game.player.getSequence() - lean) <= 1);
            lean = game.player.getSequence();
        }
        int x = game.player.getX();
        for (; frames < 1250 && game.stagePhase == 2; frames++)
        {
            Emu.frames(1);
        }
        assertTrue(game.player.getX() < x);
        // frames counts every frame run since play began, across all three loops, so the score is
        // 4 per 40 ms frame, or 100 a second.
        assertResult(game, 0, 4 * frames);
        Emu.press(Canvas.FIRE);
        Emu.press(Canvas.FIRE);
        Emu.press(Canvas.FIRE);
        assertEquals(6, game.stagePhase);
        // The fourth FIRE, given in phase 6, restarts the same game, with a new countdown, the
        // counter back at 0 and the player at sequence 3.
        Emu.press(Canvas.FIRE);
        countdown(game);
        assertEquals(0, game.counter);
        assertEquals(3, game.player.getSequence());
    }

    @Test
    public void arcadeSceneScoresEachObstaclePassedAndEndsOnACollision() throws Exception
    {
        StageScreen game = play(6);
        Sprite[] rocks = (Sprite[]) get(game, "sprites");
        // the obstacles of the tutorial wait hidden beside its first lane
        assertEquals(-game.overlay.getHitBox(1, 1)[0], rocks[0].getX());
        // dodges each obstacle in its lane, away from the other one, up to 10 points (two obstacles from 8 on)
        boolean down = false;
        boolean two = false;
        for (int i = 0; i < 3000 && game.pointsEarned < 10; i++)
        {
            int[] me = box(game.player, 0);
            int k = 0;
            // down records a falling obstacle and two records both obstacles active on screen at
            // once; the check after the loop needs both.
            down |= rocks[0].getSequence() >= 18;
            two |= rocks[0].getY() > 0 && rocks[0].getY() < 300 && rocks[1].getY() > 0 && rocks[1].getY() < 300
                    && rocks[0].getSequence() != 0 && rocks[1].getSequence() != 0;
            for (Sprite r : rocks)
            {
                int[] rock = box(r, 0);
                // gap is measured from below for sequences under 18 and from above for 18 and up.
                // A dodge needs horizontal overlap, a gap of 7 to 20 and the player at sequence 0.
                // It goes RIGHT when another active obstacle lies right of the player's left edge,
                // and LEFT otherwise.
                int gap = r.getSequence() < 18 ? rock[1] - me[1] - me[3] : me[1] - rock[1] - rock[3];
                boolean other = false;
                for (Sprite o : rocks)
                {
                    other |= o != r && o.getSequence() != 0 && box(o, 0)[0] > me[0];
                }
                if (r.getSequence() != 0 && rock[0] < me[0] + me[2] && me[0] < rock[0] + rock[2] && gap > 6 && gap <= 20 && game.player.getSequence() == 0)
                {
                    k = other ? Canvas.RIGHT : Canvas.LEFT;
                }
            }
            key(k);
        }
        assertEquals(2, game.stagePhase);
        assertTrue(down && two);
        // From 10 points on no key is pressed, so the first collision ends play, at 200 a point.
        for (int i = 0; i < 3000 && game.stagePhase == 2; i++)
        {
            Emu.frames(1);
        }
        assertResult(game, 0, 200 * game.pointsEarned);
    }

    @Test
    public void arcadeSceneSendsAFallingObstacleOnceTheRisingOnePassesThePlayer() throws Exception
    {
        StageScreen game = play(6);
        Sprite[] rocks = (Sprite[]) get(game, "sprites");
        // With 8 points, the idle obstacle must not start while the rising one is still at y 300.
        game.pointsEarned = 8;
        rocks[0].setSequence(0);
        rocks[0].setY(-100);
        rocks[1].setSequence(13);
        rocks[1].setY(300);
        Emu.frames(1);
        assertEquals(0, rocks[0].getSequence());
        // Placing the rising obstacle's bottom 10 pixels above the player's y lets the next frame
        // start the falling one, at sequence 18 or above.
        rocks[1].setY(game.player.getY() - rocks[1].getHeight(0) - 10);
        Emu.frames(1);
        assertTrue(rocks[0].getSequence() >= 18);
    }

    @Test
    public void randomNumbersFromTheZeroSeedAreNotAllZero()
    {
        XorShiftRandom random = new XorShiftRandom(0);
        // OR-ing two draws fails only if both are 0.
        assertNotEquals(0, random.nextInt() | random.nextInt());
    }

    @Test
    public void levelScreenScoresEachStrikeTowardsAnEnemyAndEndsOnATouch() throws Exception
    {
        StageScreen game = play(7);
        Sprite[] foes = (Sprite[]) get(game, "sprites");
        for (int i = 0; i < 2000 && game.stagePhase == 2; i++)
        {
            int[] me = box(game.player, 0);
            int k = 0;
            for (Sprite f : foes)
            {
                int s = f.getSequence();
                int[] foe = box(f, 0);
                // Sequence 6 is measured as coming from above and 30 from below. A strike needs a
                // gap of 5 to 24 and the player at sequence 0, and a later enemy in the array
                // overrides an earlier one.
                int gap = s == 6 ? me[1] - foe[1] - foe[3] : foe[1] - me[1] - me[3];
                if ((s == 6 || s == 30) && gap > 4 && gap <= 24 && game.player.getSequence() == 0)
                {
                    // UP strikes towards the top (enemies walking down): four strikes towards them, then one away
                    k = (s == 6) == (game.pointsEarned < 4) ? Canvas.UP : Canvas.DOWN;
                }
            }
            key(k);
        }
        // 800 stays under LevelData.targets[7] = 1000, so the first-goal flag must stay clear.
        assertResult(game, 0, 800);
        // Here a single FIRE reaches phase 6, where the row scroller needed three.
        Emu.press(Canvas.FIRE);
        assertEquals(6, game.stagePhase);
    }

    @Test
    public void levelScreenSendsTheEnemiesSoonerAsTheScoreGrows() throws Exception
    {
        // State 20 opens the stage directly. -7 reaches keyPressed unchanged, which maps it to key
        // id 15, and the countdown follows.
        StageScreen game = (StageScreen) Emu.open(20);
        Emu.press(-7);
        countdown(game);
        Sprite[] foes = (Sprite[]) get(game, "sprites");
        // No enemy may walk in the first 25 frames (1 s). Once pointsEarned jumps to 39, 25 more
        // frames must set at least five walking without ending play.
        Emu.frames(25);
        assertEquals(0, walking(foes));
        game.pointsEarned = 39;
        Emu.frames(25);
        assertTrue(walking(foes) >= 5);
        assertEquals(2, game.stagePhase);
    }

    static int walking(Sprite[] foes)
    {
        int n = 0;
        for (Sprite f : foes)
        {
            // Counts the two walking sequences, 6 and 30, that the strike test reacts to.
            n += f.getSequence() == 6 || f.getSequence() == 30 ? 1 : 0;
        }
        return n;
    }
}
