/*
 * Walks the menus with a player's keys from the title: language list, sound dialog, main menu,
 * options, help, exit, awards, gallery and game select, plus key handling and line wrapping.
 * Screens load over frames, so screen() waits before any check; type() reads the screen's
 * screenType, id() the HUD's current item, and choose() opens the main menu and moves its cursor
 * with LEFT to an item before FIRE. english() resets language, sound, sprites and flags before
 * each test, since all tests share one booted game.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus, reached from the start with a player's keys. */
public class MenusTest
{
    /**
     * -6 and -7 are the key codes of the left and right soft keys.
     */
    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT,
            RIGHT = Canvas.RIGHT, SOFT_L = -6, SOFT_R = -7;

    @BeforeClass
    public static void boot() throws Exception
    {
        Emu.boot();
    }

    @Before
    public void english()
    {
        // Stops sound, loads table 17408, whose string 2 is "Play", loads sprite set 1 and clears
        // all 16 flags.
        GameManager.instance.stopSound();
        GameManager.instance.loadLanguage(17408);
        GameManager.instance.loadSpriteSet(1);
        GameData.flags = new boolean[16];
    }

    static Object get(Object o, String name) throws Exception
    {
        // Searches the class and then each superclass, since a field such as screenType may be
        // declared higher up; NoSuchFieldException is rethrown only once Object lacks the field
        // too.
        for (Class<?> c = o.getClass();; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch (NoSuchFieldException e)
            {
                if (c == Object.class)
                    throw e;
            }
        }
    }

    /** The current screen, once loaded. */
    static GameScreen screen()
    {
        while (ScreenManager.currentScreen.running)
            Emu.frames(1);
        return ScreenManager.currentScreen;
    }

    static int type() throws Exception
    {
        return (Integer) get(screen(), "screenType");
    }

    static int id()
    {
        return screen().hud.getCurrentId();
    }

    static String text() throws Exception
    {
        return ((String[]) get(screen().hud, "itemTexts"))[0];
    }

    /** From the main menu: moves the cursor to the item id and chooses it. */
    static void choose(int item)
    {
        Emu.open(2);
        // Six presses cover the six items the main menu has at most; the loop stops as soon as the
        // item is current.
        for (int i = 0; i < 6 && id() != item; i++)
            Emu.press(LEFT);
        Emu.press(FIRE);
        screen();
    }

    /** The list lies inside the screen, shows all its items, and each name fits its line. */
    static void laidOut(TextPanel p)
    {
        // The panel must lie within the 240 × 320 screen and show every item, and each name,
        // measured with the game's renderer, must be no wider than areaH.
        assertTrue(p.originX >= 0 && p.originY >= 0 && p.originX + p.areaW <= 240 && p.originY + p.areaH <= 320);
        assertTrue(p.visibleCount >= p.itemTotal);
        for (int i = 0; i < p.itemTotal; i++)
            assertTrue(GameManager.renderer.stringWidth(GameManager.stringTable.getString(p.itemIds[i])) <= p.areaH);
    }

    @Test
    public void titleFireOrLeftSoftKeyOpensLanguageList() throws Exception
    {
        for (int key : new int[] {FIRE, SOFT_L})
        {
            // State 1 is the title; both keys lead to type 11, the language list, with item 13
            // current.
            Emu.open(1);
            Emu.press(key);
            assertEquals(11, type());
            assertEquals(13, id());
            laidOut(screen().hud);
        }
    }

    @Test
    public void languageChoiceLoadsItsTableThenSoundDialogOnFirstRunElseMainMenu() throws Exception
    {
        // With initialized set, the second item, 16, loads table 17409, whose string 2 is "Jouer",
        // and leads to type 10, the sound dialog; the first item then brings back 17408 and leads
        // to type 2, the main menu.
        GameManager.initialized = true;
        Emu.open(1);
        Emu.press(FIRE);
        Emu.press(LEFT);
        assertEquals(16, id());
        StringSource before = GameManager.stringTable;
        Emu.press(FIRE);
        assertEquals(17409, GameManager.languageId);
        assertNotSame(before, GameManager.stringTable);
        assertEquals("Jouer", GameManager.stringTable.getString(2));
        assertEquals(10, type());
        Emu.open(1);
        Emu.press(FIRE);
        Emu.press(FIRE);
        assertEquals(17408, GameManager.languageId);
        assertEquals("Play", GameManager.stringTable.getString(2));
        assertEquals(2, type());
    }

    @Test
    public void soundDialogOnStartsMenuMusicOffStopsIt() throws Exception
    {
        choose(6);
        // The first options item opens type 10; DOWN then UP returns to its first item, which
        // turns menu music on as set 100 and goes back to the main menu, while DOWN then FIRE
        // picks the item that turns it off.
        Emu.press(FIRE);
        assertEquals(10, type());
        Emu.press(DOWN);
        Emu.press(UP);
        Emu.press(FIRE);
        assertTrue(GameManager.soundPlaying);
        assertEquals(100, GameManager.soundSet);
        assertTrue(Emu.soundRuns());
        assertEquals(2, type());
        choose(6);
        Emu.press(FIRE);
        Emu.press(DOWN);
        Emu.press(FIRE);
        assertFalse(GameManager.soundPlaying);
        assertNull(Emu.channel());
        assertEquals(2, type());
    }

    @Test
    public void mainMenuReachesEachItemWithCursorAndFire() throws Exception
    {
        Emu.open(2);
        // Items 2, 4, 6, 8, 9 with no flags set; flag 3 adds item 5, and RIGHT from the first item
        // wraps to 9, the last.
        assertArrayEquals(new int[] {2, 4, 6, 8, 9}, screen().hud.itemIds);
        GameData.flags[3] = true;
        Emu.open(2);
        laidOut(screen().hud);
        Emu.press(RIGHT);
        assertEquals(9, id());
        Class<?>[] screens = {SelectScene.class, TransitionScreen.class};
        // Items 2 and 4 open a SelectScene and a TransitionScreen; items 5, 6, 8 and 9 open
        // MenuScreens of types 21, 5, 7 and 8.
        int[] items = {2, 4, 5, 6, 8, 9}, types = {0, 0, 21, 5, 7, 8};
        for (int k = 0; k < 6; k++)
        {
            choose(items[k]);
            assertEquals(k < 2 ? screens[k] : MenuScreen.class, screen().getClass());
            if (k >= 2)
                assertEquals(types[k], type());
        }
    }

    @Test
    public void optionsLeadToSoundLanguageAndBack() throws Exception
    {
        // k LEFT presses from the first options item pick type 10, 11 or 2: sound dialog, language
        // list, or back to the main menu.
        int[] types = {10, 11, 2};
        for (int k = 0; k < 3; k++)
        {
            choose(6);
            assertEquals(5, type());
            laidOut(screen().hud);
            for (int i = 0; i < k; i++)
                Emu.press(LEFT);
            Emu.press(FIRE);
            assertEquals(types[k], type());
        }
    }

    @Test
    public void helpTextIsWrappedInItsBoxAndScrollsToItsLastLine() throws Exception
    {
        choose(8);
        assertEquals(7, type());
        TextPanel p = screen().hud;
        // line is one line's step in pixels, n the line count and top the first scroll; n * line
        // above textW means the lines, stacked across the box's width, overflow it, so the text
        // must scroll.
        int line = p.textLayout.getTotalHeight(), n = p.textLayout.getLineCount(), top = p.scrollPixels;
        assertTrue(p.textX >= 0 && p.textY >= 0 && p.textX + p.textW <= 240 && p.textY + p.textH <= 320);
        assertTrue(n * line > p.textW);
        Emu.press(LEFT);
        // LEFT scrolls one line on, lowering scrollPixels by line, and RIGHT scrolls back.
        assertEquals(top - line, p.scrollPixels);
        Emu.press(RIGHT);
        assertEquals(top, p.scrollPixels);
        // n presses reach past the end, where scrolling must stop.
        for (int i = 0; i < n; i++)
            Emu.press(LEFT);
        // the last line, drawn leftwards from textX + textW - line * (n - 1) - scrollPixels, is inside the box
        assertTrue(p.textW - line * n - p.scrollPixels >= 0);
        Emu.press(SOFT_R);
        assertEquals(2, type());
    }

    @Test
    public void exitNoReturnsToMainMenuYesEndsTheMidlet() throws Exception
    {
        choose(9);
        assertEquals(8, type());
        // Item 35 is current on opening; LEFT moves to 36, which returns to the main menu.
        assertEquals(35, id());
        laidOut(screen().hud);
        Emu.press(LEFT);
        assertEquals(36, id());
        Emu.press(FIRE);
        assertEquals(2, type());
        // Yes ends the MIDlet in the host: in a JVM of its own, not to end the game the other tests share
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", Exit.class.getName()).inheritIO().start();
        // JUnitCore exits with 0 only when every test it ran passed, so the exit value reports
        // Exit.yes; the 60-second wait bounds a host that never ends.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroy();
        assertTrue(ended && p.exitValue() == 0);
    }

    public static class Exit
    {
        @Test
        public void yes() throws Exception
        {
            // The child JVM boots its own game; choose(9) leaves the cursor on item 35, which FIRE
            // picks here.
            Emu.boot();
            choose(9);
            // the frame that ends it, without waiting for a repaint that the ended display never serves
            Emu.canvas.keyPressed(Emu.canvas.getKeyCode(FIRE));
            Emu.canvas.tick();
            // The ended MIDlet has cleared GameManager.canvas and is gone from the host's MIDlet
            // contexts.
            assertNull(GameManager.canvas);
            assertNull(MIDletBridge.getMIDletContext(Emu.canvas.midlet));
        }
    }

    @Test
    public void awardsShowEachGameClearedGoldOrLockedAndScrollOnFire() throws Exception
    {
        // With only flags 0 and 9 set, the first two of the eight slots show frames 0 and 9 and
        // the other six frame 16; the strip shows frames 0, 33 and 50.
        GameData.flags[0] = true;
        GameData.flags[9] = true;
        choose(4);
        GameScreen t = screen();
        assertArrayEquals(new int[] {0, 9, 16, 16, 16, 16, 16, 16}, (int[]) get(get(t, "sceneA"), "frameIndex"));
        Scene strip = (Scene) get(t, "sceneB");
        assertEquals(0, strip.getFrameIndex(0));
        assertEquals(6 + 27, strip.getFrameIndex(1));
        assertEquals(50, strip.getFrameIndex(2));
        // After FIRE, the y offset of overlay item 4 grows by 3 each frame.
        Emu.press(FIRE);
        int y = t.overlay.getOffsetY(4);
        Emu.frames(1);
        assertEquals(y + 3, t.overlay.getOffsetY(4));
        Emu.press(SOFT_R);
        assertEquals(2, type());
    }

    @Test
    public void galleryBrowsesUnlockedPicturesSkippingLockedOnesBothWays() throws Exception
    {
        // Flags 0, 1 and 9 unlock pictures 1, 2 and 10; DOWN and UP skip the locked ones and wrap
        // from 10/16 to 1/16 and back.
        GameData.flags[0] = true;
        GameData.flags[1] = true;
        GameData.flags[9] = true;
        choose(5);
        assertEquals(21, type());
        assertEquals("1/16", text());
        Emu.press(DOWN);
        assertEquals("2/16", text());
        int[] sheets = (int[]) get(screen().overlay, "sheetIds");
        // Slot 6 of the overlay's sheetIds holds picture 2's sheet, 18433, that is 18432 + 1 as in
        // PacksTest's picture ids.
        assertEquals(18433, SpriteCache.ids[0][sheets[6]]);
        Emu.press(DOWN);
        assertEquals("10/16", text());
        Emu.press(DOWN);
        assertEquals("1/16", text());
        Emu.press(UP);
        assertEquals("10/16", text());
        Emu.press(UP);
        assertEquals("2/16", text());
        Emu.press(SOFT_R);
        assertEquals(2, type());
    }

    @Test
    public void selectReelTurnsBothWaysNameFollowsFireStartsGame() throws Exception
    {
        // The reel starts on the game at GameManager.stage, and names are strings 55 + game, so
        // stage 2 shows 57 and DOWN turns to 58; ten frames let the reel turn before the name is
        // read.
        GameManager.stage = 2;
        choose(2);
        assertEquals(GameManager.stringTable.getString(57), text());
        Emu.press(DOWN);
        Emu.frames(10);
        assertEquals(GameManager.stringTable.getString(58), text());
        Emu.press(UP);
        Emu.frames(10);
        assertEquals(GameManager.stringTable.getString(57), text());
        // FIRE starts the game under the reel, here stage 2, a RhythmScene, and leaves the stage
        // unchanged.
        Emu.press(FIRE);
        assertEquals(2, GameManager.stage);
        assertTrue(ScreenManager.currentScreen instanceof RhythmScene);
        choose(2);
        Emu.press(SOFT_R);
        assertEquals(2, type());
    }

    @Test
    public void selectReelWrapsAroundTheEightGames() throws Exception
    {
        // From game 7, DOWN wraps to game 0 (string 55) and UP goes back to 7 (string 62).
        GameManager.stage = 7;
        choose(2);
        Emu.press(DOWN);
        Emu.frames(10);
        assertEquals(GameManager.stringTable.getString(55), text());
        assertEquals(0, get(screen(), "selectedGame"));
        Emu.press(UP);
        Emu.frames(10);
        assertEquals(GameManager.stringTable.getString(62), text());
        assertEquals(7, get(screen(), "selectedGame"));
    }

    @Test
    public void keysCountInOneFrameOnly()
    {
        Emu.open(2);
        // One LEFT moves the cursor once; three more frames leave it there, so a press counts in
        // its own frame only.
        Emu.press(LEFT);
        assertEquals(4, id());
        Emu.frames(3);
        assertEquals(4, id());
    }

    @Test(timeout = 10000)
    public void wrapperBreaksAtSpacesWithinTheWidth()
    {
        String s = "the quick brown fox jumps over the lazy dog and runs far away";
        TextRenderer r = GameManager.renderer;
        // max is the width of "the quick brown", so the sentence must break at spaces into more
        // than three lines.
        int max = r.stringWidth("the quick brown");
        TextWrapper w = new TextWrapper(Emu.canvas);
        int n = w.layout(r, s, max);
        assertTrue(n > 3);
        for (int i = 0; i < n; i++)
        {
            // A line runs from its start up to, not including, the space before the next start;
            // the last runs to the string's end.
            int a = w.getLineStart(i), b = i + 1 < n ? w.getLineStart(i + 1) - 1 : s.length();
            assertTrue(b == s.length() || s.charAt(b) == ' ');
            assertTrue(r.measureString(s, a, b - a) <= max);
        }
        // a glyph wider than the line takes a line of its own
        assertEquals(4, w.layout(r, "Play", 1));
    }
}
