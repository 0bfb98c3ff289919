/*
 * Holds the program's shared state in static fields: the canvas, save data, sprite cache, text
 * renderer, string table, random source and screen manager, set up by the constructor, which also
 * publishes itself as instance. updateState creates the screen manager lazily on the first
 * unpaused tick and updates it on later ticks, while pause, resume and render forward to it once
 * it exists. Glyph sets and the string table are loaded on demand. A sound player is built by
 * startSound when none exists, and soundPlaying and soundPaused decide which playback calls reach
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameManager
{
	public static GameCanvas canvas;
	public static GameManager instance = null;
	public static ScreenManager screenManager;
	public static GameData saveData;
	public static SpriteCache spriteCache;
	public static int spriteSetOneId;
	public static int languageId;
	public static int spriteSetZeroId;
	public static int spriteSetThreeId;
	/**
	 * Set chosen by the last startSound call; -1 before any start and after stopSound.
	 */
	public static int soundSet;
	public static int stage;
	public static XorShiftRandom random;
	public static TextRenderer renderer;
	public static StringSource stringTable;
	private ImageSprite[] spriteSetOne = null;
	private ImageSprite[] spriteSetZero = null;
	private ImageSprite[] spriteSetThree = null;
	private boolean paused;
	public static boolean initialized;
	public static boolean soundPlaying;
	/**
	 * Set true after playTrack and false after pauseTrack, so it reports whether track 0 has been
	 * started and not paused since.
	 */
	public static boolean soundPaused;
	private SoundPlayer soundPlayer;

	public GameManager(GameCanvas canvas)
	{
		// The static fields are assigned through this, so a second construction replaces the
		// shared objects for every user of them.
		this.canvas = canvas;
		this.saveData = new GameData();
		this.spriteCache = new SpriteCache();
		this.renderer = new TextRenderer();
		this.random = new XorShiftRandom(System.currentTimeMillis());
		this.instance = this;
		this.initialized = true;
		this.stage = 0;
		// -1 means nothing loaded; loadSpriteSet compares these against fixed resource ids, so
		// each set is read once and kept.
		this.spriteSetOneId = -1;
		this.spriteSetZeroId = -1;
		this.spriteSetThreeId = -1;
		this.soundSet = -1;
		this.paused = false;
		this.soundPlaying = false;
		this.soundPaused = false;
	}

	public void updateState()
	{
		if (!paused)
		{
			// The first unpaused call only builds the ScreenManager; updating starts with the next
			// call.
			if (screenManager == null)
			{
				screenManager = new ScreenManager();
			}
			else
			{
				screenManager.update();
			}
		}
	}

	public static void destroy()
	{
		GameManager.canvas = null;
		SpriteCache.release();
		GameManager.spriteCache = null;
		if (GameManager.screenManager != null)
		{
			// The current screen is released before the manager references are dropped, since
			// nothing reaches it afterwards.
			if (ScreenManager.currentScreen != null)
			{
				ScreenManager.currentScreen.release();
				ScreenManager.currentScreen = null;
			}
			ScreenManager.instance = null;
		}
		GameManager.screenManager = null;
		GameManager.saveData = null;
		GameManager.renderer = null;
		GameManager.stringTable = null;
		GameManager.random = null;
	}

	public void loadSpriteSet(int set)
	{
		renderer.setAlignment(5);
		if (set == 1)
		{
			// Reloads only when the stored id differs, so the paint code switching sets every
			// frame reuses the loaded array.
			if (spriteSetOneId != 3072)
			{
				spriteSetOne = null;
				spriteSetOneId = 3072;
				spriteSetOne = ResourceLoader.loadSpriteSet(spriteSetOneId);
				ResourceLoader.releaseCache();
			}
			renderer.setGlyphs(spriteSetOne);
		}
		else if (set == 0)
		{
			if (spriteSetZeroId != 3074)
			{
				spriteSetZero = null;
				spriteSetZeroId = 3074;
				spriteSetZero = ResourceLoader.loadSpriteSet(spriteSetZeroId);
				ResourceLoader.releaseCache();
			}
			renderer.setGlyphs(spriteSetZero);
		}
		else if (set == 3)
		{
			if (spriteSetThreeId != 3073)
			{
				spriteSetThree = null;
				spriteSetThreeId = 3073;
				spriteSetThree = ResourceLoader.loadSpriteSet(spriteSetThreeId);
				ResourceLoader.releaseCache();
			}
			renderer.setGlyphs(spriteSetThree);
		}
		else
		{
			// Any set number other than 0, 1 or 3 switches the renderer to font 0 instead of glyph
			// sprites.
			renderer.setFont(0);
		}
	}

	public static int randomInt()
	{
		int rng = random.nextInt();
		// Negatives are negated and masked: -5 becomes 5, and Integer.MIN_VALUE, whose negation
		// overflows to itself, becomes 0, so the result is between 0 and Integer.MAX_VALUE.
		if (rng < 0)
		{
			rng = -rng & Integer.MAX_VALUE;
		}
		return rng;
	}

	public void pause()
	{
		paused = true;
		if (screenManager != null)
		{
			screenManager.pause();
		}
	}

	public void loadLanguage(int id)
	{
		languageId = id;
		stringTable = ResourceLoader.openReader(id);
		ResourceLoader.releaseCache();
	}

	public void resume()
	{
		paused = false;
		if (screenManager != null)
		{
			screenManager.resume();
		}
	}

	public void render(Graphics g)
	{
		if (screenManager != null)
		{
			screenManager.render(g);
		}
	}

	public void startSound(int set)
	{
		// With a player already present only soundSet changes and the earlier tracks stay, which
		// is why switchSound stops the player before starting a different set.
		if (soundPlayer == null)
		{
			soundPlayer = new SoundPlayer(canvas, 10);
			switch (set)
			{
				case 0:
				{
					soundPlayer.setTrack(1, 16393, 1, 0);
					break;
				}
				case 1:
				{
					soundPlayer.setTrack(1, 16389, 1, 0);
					soundPlayer.setTrack(2, 16397, 1, 0);
					soundPlayer.setTrack(3, 16396, 1, 0);
					break;
				}
				case 2:
				{
					soundPlayer.setTrack(1, 16395, 1, 0);
					soundPlayer.setTrack(2, 16389, 1, 0);
					break;
				}
				case 3:
				{
					soundPlayer.setTrack(1, 16390, 1, 0);
					soundPlayer.setTrack(2, 16391, 1, 0);
					soundPlayer.setTrack(3, 16392, 1, 0);
					soundPlayer.setTrack(4, 16393, 1, 0);
					break;
				}
				case 4:
				{
					soundPlayer.setTrack(1, 16387, 1, 0);
					soundPlayer.setTrack(2, 16388, 1, 0);
					break;
				}
				case 5:
				{
					soundPlayer.setTrack(1, 16397, 1, 0);
					soundPlayer.setTrack(2, 16389, 1, 0);
					break;
				}
				case 6:
				{
					soundPlayer.setTrack(1, 16394, 1, 0);
					soundPlayer.setTrack(2, 16389, 1, 0);
					break;
				}
				case 7:
				{
					soundPlayer.setTrack(1, 16395, -1, 0);
					soundPlayer.setTrack(2, 16389, 1, 0);
					break;
				}
				case 8:
				{
					soundPlayer.setTrack(1, 16384, 1, 0);
					soundPlayer.setTrack(2, 16385, 1, 0);
					soundPlayer.setTrack(3, 16389, 1, 0);
					break;
				}
				default:
				{
					soundPlayer.setTrack(0, 16386, -1, 0);
				}
			}
			ResourceLoader.releaseCache();
			soundPlaying = true;
			soundPaused = false;
		}
		soundSet = set;
	}

	public void resumeSound()
	{
		if (soundPlaying && !soundPaused)
		{
			soundPlayer.playTrack(0, 0);
			soundPaused = true;
		}
	}

	public void playSound(int slot)
	{
		// A started track is paused first so the new slot replaces it; playing then marks track 0
		// started again.
		pauseSound();
		if (soundPlaying)
		{
			soundPlayer.playTrack(0, slot);
			soundPaused = true;
		}
	}

	public void pauseSound()
	{
		if (soundPlaying && soundPaused)
		{
			soundPlayer.pauseTrack(0);
			soundPaused = false;
		}
	}

	public void stopSound()
	{
		if (soundPlayer != null)
		{
			soundPlayer.shutdown();
			soundPlayer = null;
			// With soundPlaying cleared, switchSound ignores calls until something sets it true
			// again, as the sound menu in StageScreen does.
			soundPlaying = false;
			soundSet = -1;
		}
	}

	public void switchSound(int set)
	{
		if (soundPlaying)
		{
			// After stopSound, soundSet is -1, so any set from 0 up takes this branch: with no
			// player, stopSound does nothing and startSound(3) builds one with four tracks.
			if (set != soundSet)
			{
				stopSound();
				startSound(set);
			}
			else if (!soundPaused)
			{
				resumeSound();
			}
		}
	}
}
