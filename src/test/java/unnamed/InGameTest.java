/*
 * Checks what all mini-games share, through emulated keys and the host's calls: the pause menu
 * opened by FIRE, sound on and off, the level result and its unlocks, progress kept in record
 * stores, the host's pause and each game's sound set. play() opens a game state directly, skips
 * its tutorial with the right soft key and waits until phase 2. In the pause menu LEFT moves the
 * cursor and FIRE picks the current item.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** What every mini-game shares: pause menu, sound, results, saved progress and the host's pause. */
public class InGameTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        Emu.boot();
    }

    /** Opens a mini-game, skips its tutorial (right soft key) and runs its countdown. */
    static StageScreen play(int state)
    {
        StageScreen game = (StageScreen) Emu.open(state);
        Emu.press(-7);
        // Waits through the countdown, phase 1, until play starts.
        while (game.stagePhase < 2)
        {
            Emu.frames(1);
        }
        return game;
    }

    @Test
    public void pauseMenuResumesSwitchesSoundAndQuits() throws Exception
    {
        GameManager.soundPlaying = true;
        StageScreen game = play(14);
        // FIRE during play opens the pause menu on item 39, and FIRE on that item resumes.
        Emu.press(Canvas.FIRE);
        assertTrue(game.menuActive);
        assertEquals(39, game.hud.getCurrentId());
        Emu.press(Canvas.FIRE);
        assertFalse(game.menuActive);
        assertEquals(2, game.stagePhase);

        Emu.press(Canvas.FIRE);
        Emu.press(Canvas.LEFT);
        assertEquals(25, game.hud.getCurrentId());
        Emu.press(Canvas.FIRE);
        assertTrue(game.soundMenuShown);
        GameManager.instance.playSound(1);
        // The 600 ms sleep lets the first sound end before the same one is asked for again.
        Thread.sleep(600);
        GameManager.instance.playSound(1);
        assertTrue(Emu.soundRuns()); // a sound played again after its end plays anew
        // DOWN then FIRE in the sound menu turns sound off and frees the channel, while the pause
        // menu stays open.
        Emu.press(Canvas.DOWN);
        Emu.press(Canvas.FIRE);
        assertFalse(GameManager.soundPlaying);
        assertNull(Emu.channel());
        assertTrue(game.menuActive);
        Emu.press(Canvas.LEFT);
        Emu.press(Canvas.FIRE);
        Emu.press(Canvas.UP);
        Emu.press(Canvas.FIRE);
        assertTrue(GameManager.soundPlaying);
        // Sound turned back on picks the running game's set, stage + 1, as
        // eachGameSwitchesToItsOwnSoundSet shows for all eight games.
        assertEquals(GameManager.stage + 1, GameManager.soundSet);

        Emu.press(Canvas.LEFT);
        Emu.press(Canvas.LEFT);
        // Two more LEFT presses reach item 44, which quits to the game select.
        assertEquals(44, game.hud.getCurrentId());
        Emu.press(Canvas.FIRE);
        assertTrue(ScreenManager.currentScreen instanceof SelectScene);
    }

    @Test
    public void levelResultKeepsTheBestScoreAndUnlocksAtEachTarget()
    {
        StageScreen game = (StageScreen) Emu.open(13);
        int first = LevelData.targets[0];
        GameData.flags[0] = false;
        GameData.flags[8] = false;
        GameData.stats[0] = 0;
        // Progress one below targets[0] is saved as the best but unlocks nothing; reaching it sets
        // flag 0, targets[8] sets flag 8, and a later score of 1 leaves the best at targets[8].
        game.progress = first - 1;
        game.showLevelResult();
        assertFalse(GameData.flags[0]);
        assertEquals(first - 1, GameData.stats[0]);
        game.progress = first;
        game.showLevelResult();
        assertTrue(GameData.flags[0]);
        assertFalse(GameData.flags[8]);
        game.progress = LevelData.targets[8];
        game.showLevelResult();
        assertTrue(GameData.flags[8]);
        game.progress = 1;
        game.showLevelResult();
        assertEquals(LevelData.targets[8], GameData.stats[0]);
    }

    @Test
    public void progressIsThereWhenTheGameStartsAgain() throws Exception
    {
        GameData.stats[3] = 1234;
        GameData.flags[5] = true;
        GameManager.saveData.saveStats();
        GameManager.saveData.saveFlags();
        // Cleared in memory after saving, so new GameData() must read both values back from the
        // stores.
        GameData.stats[3] = 0;
        GameData.flags[5] = false;
        new GameData();
        assertEquals(1234, GameData.stats[3]);
        assertTrue(GameData.flags[5]);

        // With both stores deleted, new GameData() starts from zeros and writes records 0 and 2
        // anew.
        RecordStore.deleteRecordStore("record0");
        RecordStore.deleteRecordStore("record2");
        new GameData();
        assertEquals(0, GameData.stats[3]);
        assertFalse(GameData.flags[5]);
        assertNotNull(Emu.canvas.loadRecord(0));
        assertNotNull(Emu.canvas.loadRecord(2));
    }

    @Test
    public void hostPauseOpensThePauseMenuAndStopsTheLoopUntilResumed() throws Exception
    {
        StageScreen game = play(14);
        GameMIDlet midlet = (GameMIDlet) Emu.canvas.midlet;
        midlet.pauseApp();
        assertTrue(game.menuActive);
        // The sleeps give the loop time to run; elapsedTime staying put across 200 ms shows the
        // paused loop stops.
        Thread.sleep(100);
        int time = game.elapsedTime;
        Thread.sleep(200);
        assertEquals(time, game.elapsedTime);
        midlet.startApp();
        Thread.sleep(300);
        assertTrue(game.elapsedTime > time);
        Emu.canvas.handleCommand(1);
        Thread.sleep(100);
        Emu.now = System.currentTimeMillis(); // the test's time goes on from the loop's last frame
        GameManager.instance.resume();
    }

    @Test
    public void eachGameSwitchesToItsOwnSoundSet()
    {
        GameManager.soundPlaying = true;
        // States 13 to 20 are the eight games, getting sets 1 to 8; the main menu, state 2, uses
        // set 0.
        for (int game = 0; game < 8; game++)
        {
            Emu.open(13 + game);
            assertEquals(game + 1, GameManager.soundSet);
            GameManager.instance.playSound(1);
        }
        Emu.open(2);
        assertEquals(0, GameManager.soundSet);
    }
}
