/*
 * Runs one level screen as two nested state machines driven by updateFrame. While running is set,
 * phase walks through stepLoad, stepSetup and stepBegin, repeating the first two until initStep
 * and loadStep return to 0, then clears running. After that stagePhase picks the input handler and
 * what paint draws: 0 start or tutorial, 1 countdown, 2 play with an optional pause menu, 3
 * result, 4 level info, 5 stars, 6 retry. Each show method releases the current menu Scene, builds
 * a new one on the 240 by 320 area, and places hud or infoLabel text at the menu's hitbox anchors.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Generic stage screen implementation containing different states.
 */
public abstract class StageScreen extends GameScreen
{
	protected ScreenManager screenManager = ScreenManager.instance;
	protected Scene menu;
	protected TextPanel infoLabel;
	protected Sprite player;
	protected Scene countdown;
	protected Scene background;
	public int levelIndex;
	/**
	 * Handlers advance it by one, except handleLoseInput, which jumps to 6, and handleUnlockInput,
	 * which returns to 1.
	 */
	public int stagePhase;
	/**
	 * Counts action 12 presses in phase 0 and returns to 0 on every phase change; tutorialSteps is
	 * the last step before the countdown.
	 */
	public int tutorialStep;
	public int tutorialSteps;
	/**
	 * Compared against LevelData.targets at levelIndex and at levelIndex + 8.
	 */
	public int progress;
	public int counter;
	public int pointsEarned;
	public boolean menuActive;
	public boolean soundMenuShown;
	/**
	 * Set when showLevelResult newly earns a flag; in phase 3 it routes to the level info screen
	 * instead of straight to retry.
	 */
	private boolean statsChanged;

	public StageScreen(int level_index)
	{
		levelIndex = level_index;
		menuActive = false;
		soundMenuShown = false;
		statsChanged = false;
		progress = 0;
		stagePhase = 0;
		tutorialStep = 0;
	}

	@Override
	public void init()
	{
		super.init();
		stagePhase = 0;
		tutorialStep = 0;
	}

	@Override
	public void paint(Graphics g)
	{
		// Background, then menu, then the layer for the current phase, so phase layers draw on
		// top.
		if (background != null)
		{
			background.paintScene(g);
		}
		if (menu != null)
		{
			menu.paintScene(g);
		}
		switch (stagePhase)
		{
			case 1: //countdown
			{
				if (countdown != null)
				{
					countdown.paintScene(g);
					// Glyph set 0 draws the digit and set 1 is restored; the digit is 3 minus the
					// countdown frame, so frames 0, 1 and 2 show 3, 2 and 1, and updateFrame
					// leaves phase 1 at frame 3.
					GameManager.instance.loadSpriteSet(0);
					GameManager.renderer.drawString(g, (3 - countdown.getFrameIndex(1)) + "", (240 - GameManager.renderer.getHeight()) / 2, (320 - GameManager.renderer.stringWidth((3 - countdown.getFrameIndex(1)) + "")) / 2, 36);
					GameManager.instance.loadSpriteSet(1);
				}
				break;
			}
			case 2:
			{
				GameManager.instance.loadSpriteSet(0);
				// The score is hidden while the pause menu is open.
				if (!menuActive)
				{
					drawScore(g);
				}
				GameManager.instance.loadSpriteSet(1);
				break;
			}
			case 4:
			{
				// Three fills inset by 0, 1 and 2 pixels draw a two-pixel border around hitbox 1
				// of menu item 1, the box showLevelInfo fills with infoLabel.
				int anchor[] = menu.getHitBox(1, 1);
				g.setColor(16777215);
				g.fillRect(anchor[0], anchor[1], anchor[2], anchor[3]);
				g.setColor(8537370);
				g.fillRect(anchor[0] + 1, anchor[1] + 1, anchor[2] - 2, anchor[3] - 2);
				g.setColor(12160870);
				g.fillRect(anchor[0] + 2, anchor[1] + 2, anchor[2] - 4, anchor[3] - 4);
				GameManager.instance.loadSpriteSet(3);
				if (infoLabel != null)
				{
					infoLabel.paint(g);
				}
				GameManager.instance.loadSpriteSet(1);
				break;
			}
			default:
			{
				if (countdown != null)
				{
					countdown.paintScene(g);
				}
				break;
			}
		}
	}

	public void resetLevel()
	{
		// Runs all three loading steps in one call, where updateFrame spreads them over frames.
		stepLoad();
		stepSetup();
		stepBegin();
		if (stagePhase == 2)
		{
			setPadState(32, 0);
		}
	}

	public void showCountdown()
	{
		// The earlier countdown and menu are released, so menu stays null during the countdown.
		if (countdown != null)
		{
			countdown.release();
			countdown = null;
		}
		if (menu != null)
		{
			menu.release();
			menu = null;
		}
		countdown = new Scene();
		countdown.allocate(2);
		countdown.addFrameItem(2063, 2051, 5, 0, 0);
		int box[] = countdown.getHitBox(0, 0);
		// For a hitbox at x 10 with width 100 the offset is (240 - 100) / 2 - 10 = 60, cancelling
		// the box's own position before centring.
		countdown.setOffset(0, (240 - box[2]) / 2 - box[0], (320 - box[3]) / 2 - box[1]);
		// Read again after the offset so the actor lands at the moved position.
		int anchor[] = countdown.getHitBox(0, 0);
		countdown.addActor(2062, 2050, 0, anchor[0], anchor[1]);
	}

	protected void drawScore(Graphics g)
	{
		GameManager.renderer.drawString(g, pointsEarned + "", 240 - GameManager.renderer.getHeight(), 320 - GameManager.renderer.getHeight() * 2, 40);
	}

	public void showPauseMenu()
	{
		setPadState(0, 0);
		menuActive = true;
		soundMenuShown = false;
		// These ids are the ones handlePauseInput switches on: 39 closes the menu and resumes
		// play, 25 opens the sound menu, 44 sets screen state 3.
		int aiPauseItems[];
		aiPauseItems = (new int[] {
				39, 25, 44
		});
		if (menu != null)
		{
			menu.release();
			menu = null;
		}
		menu = new Scene();
		menu.allocate(1);
		menu.addFrameItem(2065, 2053, 2, 0, 0);
		menu.setOffset(0, 240, (320 - menu.getHeight(0)) / 2);
		hud = new IconListPanel();
		hud.setItemCount(aiPauseItems.length);
		int listArea[] = menu.getHitBox(0, 1);
		hud.setArea(listArea[0], listArea[1], listArea[2], listArea[3]);
		hud.setItemIds(aiPauseItems);
		hud.onEnter();
	}

	public void showSoundMenu()
	{
		setPadState(0, 0);
		if (menu != null)
		{
			menu.release();
			menu = null;
		}
		menu = new Scene();
		menu.allocate(6);
		menu.addFrameItem(2065, 2053, 2, 0, 0);
		menu.addFrameItem(2065, 2053, 11, 0, 0);
		// Item 1 is placed at half the free width plus its own width: a width of 200 gives 20 +
		// 200 = 220.
		menu.setOffset(1, (240 - menu.getWidth(1)) / 2 + menu.getWidth(1), (320 - menu.getHeight(1)) / 2);
		int firstAnchor[] = menu.getHitBox(1, 1);
		// Items 2 and 3 are the two options at hitboxes 1 and 2 of item 1, with actors 4 and 5
		// just right of them; handlePauseInput toggles their frames and reads item 2's frame.
		menu.addFrameItem(2063, 2051, 0, firstAnchor[0], firstAnchor[1]);
		int secondAnchor[] = menu.getHitBox(1, 2);
		menu.addFrameItem(2063, 2051, 1, secondAnchor[0], secondAnchor[1]);
		int firstOption[] = menu.getHitBox(2, 0);
		menu.addActor(2069, 2057, 0, firstOption[0] + firstOption[2], firstOption[1]);
		int secondOption[] = menu.getHitBox(3, 0);
		menu.addActor(2069, 2057, 1, secondOption[0] + secondOption[2], secondOption[1]);
		int titleAnchor[] = menu.getHitBox(1, 0);
		hud = new TextPanel();
		hud.initItems(1);
		hud.addTextItem(25, titleAnchor[0], titleAnchor[1], titleAnchor[3]);
		soundMenuShown = true;
	}

	public void showLevelInfo()
	{
		setPadState(0, 0);
		if (menu != null)
		{
			menu.release();
			menu = null;
		}
		menu = new Scene();
		menu.allocate(3);
		menu.addFrameItem(2065, 2053, 9, 0, 0);
		menu.setOffset(0, (240 - menu.getWidth(0)) / 2 + menu.getWidth(0), (320 - menu.getHeight(0)) / 2);
		int padAnchor[] = menu.getHitBox(0, 1);
		menu.addFrameItem(2063, 2051, 2, padAnchor[0], padAnchor[1]);
		int image[] = menu.getHitBox(1, 0);
		menu.addSimpleItem(2059);
		// Item 2 shows the level image; its frame is set again below according to the second-tier
		// flag.
		menu.setFrame(2, levelIndex);
		menu.setOffset(2, image[0] + image[2], image[1]);
		if (hud != null)
		{
			hud.release();
			hud = null;
		}
		hud = new TextPanel();
		hud.initItems(2);
		int titleAnchor[] = menu.getHitBox(0, 0);
		hud.addTextItem(50, titleAnchor[0], titleAnchor[1], titleAnchor[3]);
		int progressAnchor[] = menu.getHitBox(0, 3);
		// This text is replaced below by setItemText, which uses the target matching the chosen
		// frame.
		hud.addAlignedText(stringSource.getString(51) + progress + "/" + LevelData.targets[levelIndex], progressAnchor[0], progressAnchor[1], progressAnchor[3]);
		if (infoLabel != null)
		{
			infoLabel = null;
		}
		infoLabel = new TextPanel();
		infoLabel.initItems(1);
		int padAnc[] = menu.getHitBox(1, 1);
		infoLabel.addAlignedText("100", padAnc[0] + 2, padAnc[1] + 2, padAnc[3] - 2);
		// When the flag at levelIndex + 8 is set, the higher target shows: level 2 reads flags[10]
		// and targets[10].
		if (GameData.flags[levelIndex + 8])
		{
			menu.setFrame(2, levelIndex + 8);
			hud.setItemText(1, GameManager.stringTable.getString(51) + progress + "/" + LevelData.targets[levelIndex + 8]);
		}
		else
		{
			menu.setFrame(2, levelIndex);
			hud.setItemText(1, GameManager.stringTable.getString(51) + progress + "/" + LevelData.targets[levelIndex]);
		}
	}

	public void showLevelResult()
	{
		// Each flag is set once, the first time progress reaches its target: progress 12 with a
		// target of 10 and an unset flag sets it and marks statsChanged.
		if (!GameData.flags[levelIndex] && progress >= LevelData.targets[levelIndex])
		{
			GameData.flags[levelIndex] = true;
			statsChanged = true;
		}
		if (!GameData.flags[levelIndex + 8] && progress >= LevelData.targets[levelIndex + 8])
		{
			GameData.flags[levelIndex + 8] = true;
			statsChanged = true;
		}
		// Flags are saved whether or not either changed; stats below are saved only when progress
		// beats the stored best.
		GameManager.saveData.saveFlags();
		setPadState(0, 0);
		if (progress > GameData.stats[levelIndex])
		{
			GameData.stats[levelIndex] = progress;
			GameManager.saveData.saveStats();
		}
		if (menu != null)
		{
			menu.release();
			menu = null;
		}
		menu = new Scene();
		menu.allocate(3);
		menu.addFrameItem(2065, 2053, 8, 0, 0);
		menu.setOffset(0, (240 - menu.getWidth(0)) / 2 + menu.getWidth(0), (320 - menu.getHeight(0)) / 2);
		int buttonAnchor[] = menu.getHitBox(0, 1);
		menu.addFrameItem(2063, 2051, 4, buttonAnchor[0], buttonAnchor[1]);
		int iconAnchor[] = menu.getHitBox(1, 0);
		// Actor frame is 6 + levelIndex * 27, so level 2 uses frame 60.
		menu.addActor(2061, 2049, 6 + levelIndex * 27, iconAnchor[0] + iconAnchor[2], iconAnchor[1]);
		if (hud != null)
		{
			hud.release();
			hud = null;
		}
		hud = new TextPanel();
		hud.initItems(2);
		int bestAnchor[] = menu.getHitBox(0, 0);
		hud.addAlignedText(stringSource.getString(52) + GameData.stats[levelIndex], bestAnchor[0], bestAnchor[1], bestAnchor[3]);
		int scoreAnchor[] = menu.getHitBox(0, 2);
		hud.addAlignedText(stringSource.getString(53) + progress, scoreAnchor[0], scoreAnchor[1], scoreAnchor[3]);
		// Dropping infoLabel leaves paint nothing to draw in its box until showLevelInfo creates a
		// new one.
		if (infoLabel != null)
		{
			infoLabel = null;
		}
	}

	public void showStarsResult()
	{
		setPadState(0, 0);
		if (menu != null)
		{
			menu.release();
			menu = null;
		}
		menu = new Scene();
		menu.allocate(2);
		menu.addFrameItem(2065, 2053, 10, 0, 0);
		menu.setOffset(0, (240 - menu.getWidth(0)) / 2 + menu.getWidth(0), (320 - menu.getHeight(0)) / 2);
		int anchor[] = menu.getHitBox(0, 0);
		if (GameData.flags[levelIndex + 8])
		{
			// With tier index idx (levelIndex, or levelIndex + 8 when that flag is set) the id is
			// 18432 + idx + idx / 4 * 1020: levelIndex 1 gives 18433, or with flags[9] set 18432 +
			// 9 + 2040 = 20481.
			menu.addSimpleItem(18432 + levelIndex + 8 + (levelIndex + 8) / 4 * 1020);
		}
		else
		{
			menu.addSimpleItem(18432 + levelIndex + levelIndex / 4 * 1020);
		}
		menu.setOffset(1, anchor[0], anchor[1]);
		if (hud != null)
		{
			hud.release();
			hud = null;
		}
		hud = new TextPanel();
		hud.initItems(2);
		hud.addTextItem(5, anchor[0] + anchor[2], anchor[1], anchor[3]);
		hud.addTextItem(54, anchor[0], anchor[1], anchor[3]);
	}

	public void showRetry()
	{
		if (menu != null)
		{
			menu.release();
			menu = null;
		}
		if (hud != null)
		{
			// hud is released and left null, so no text from the previous screen stays on the
			// retry screen.
			hud.release();
			hud = null;
		}
		menu = new Scene();
		menu.allocate(5);
		menu.addFrameItem(2065, 2053, 11, 0, 0);
		menu.setOffset(0, (240 - menu.getWidth(0)) / 2 + menu.getWidth(0), (320 - menu.getHeight(0)) / 2);
		int retryAnchor[] = menu.getHitBox(0, 1);
		menu.addFrameItem(2063, 2051, 5, retryAnchor[0], retryAnchor[1]);
		int iconAnchor[] = menu.getHitBox(1, 0);
		menu.addActor(2061, 2049, 6 + levelIndex * 27, iconAnchor[0] + iconAnchor[2], iconAnchor[1]);
		int exitAnchor[] = menu.getHitBox(0, 2);
		menu.addFrameItem(2063, 2051, 4, exitAnchor[0], exitAnchor[1]);
		// Item 3 is the exit button; its hitbox places the last actor, frame 216.
		int miniPuzzle[] = menu.getHitBox(3, 0);
		menu.addActor(2061, 2049, 216, miniPuzzle[0] + miniPuzzle[2], miniPuzzle[1]);
	}

	public void handleStartInput()
	{
		// Input is ignored until loading has finished and running is false.
		if (!running)
		{
			// Action 13 skips the tutorial and goes straight to the countdown.
			if (isActionHeld(13))
			{
				stagePhase++;
				tutorialStep = 0;
				showCountdown();
			}
			else if (isActionHeld(12))
			{
				// Action 12 steps the tutorial, reloading the level each step: with tutorialSteps
				// 2, presses one and two reload and the third starts the countdown.
				tutorialStep++;
				if (tutorialStep > tutorialSteps)
				{
					stagePhase++;
					tutorialStep = 0;
					showCountdown();
				}
				else
				{
					resetLevel();
				}
			}
		}
	}

	public void handlePlayInput()
	{
		// Action 12 ends play, moving to phase 3 with the result screen.
		if (isActionHeld(12))
		{
			stagePhase++;
			tutorialStep = 0;
			showLevelResult();
		}
	}

	public void handlePauseInput()
	{
		if (isActionHeld(14))
		{
			hud.cursorUp();
		}
		if (isActionHeld(15))
		{
			hud.cursorDown();
		}
		if (!soundMenuShown)
		{
			if (isActionHeld(18))
			{
				// An id not listed leaves the menu open.
				switch (hud.getCurrentId())
				{
					case 25:
					{
						menu.release();
						menu = null;
						hud.release();
						hud = null;
						showSoundMenu();
						break;
					}
					case 39:
					{
						menu.release();
						menu = null;
						hud.release();
						hud = null;
						// Closing the menu returns to play; case 44 leaves menu and hud in place
						// and hands control to screen state 3.
						setPadState(38, 0);
						menuActive = false;
						break;
					}
					case 44:
					{
						screenManager.setState((short)3);
						break;
					}
				}
			}
		}
		else
		{
			if (isActionHeld(16))
			{
				// Actions 16 and 17 swap frames 0 and 1 between the two options, so item 2 at
				// frame 0 marks the first option as chosen.
				menu.setFrame(2, 0);
				menu.setFrame(3, 1);
			}
			if (isActionHeld(17))
			{
				menu.setFrame(2, 1);
				menu.setFrame(3, 0);
			}
			if (isActionHeld(18))
			{
				if (menu.getFrameIndex(2) == 0)
				{
					// soundPlaying is set first because switchSound does nothing while it is
					// false; with soundSet at -1 after a stop, the call rebuilds the player for
					// stage + 1.
					GameManager.soundPlaying = true;
					GameManager.instance.switchSound(GameManager.stage + 1);
					menu.release();
					menu = null;
					showPauseMenu();
				}
				else
				{
					// The other option shuts down and drops the player, clearing soundPlaying.
					GameManager.instance.stopSound();
					menu.release();
					menu = null;
					showPauseMenu();
				}
			}
		}
	}

	public void handleResultInput()
	{
		if (isActionHeld(18))
		{
			stagePhase++;
			tutorialStep = 0;
			showStarsResult();
		}
	}

	public void handleRetryInput()
	{
		if (isActionHeld(18))
		{
			stagePhase++;
			tutorialStep = 0;
			showLevelInfo();
		}
	}

	public void handleLoseInput()
	{
		if (isActionHeld(18))
		{
			// Jumps to 6 from either phase 3 or phase 5.
			stagePhase = 6;
			tutorialStep = 0;
			showRetry();
		}
	}

	public void handleUnlockInput()
	{
		if (isActionHeld(16))
		{
			// Actions 16 and 17 swap frames 5 and 4 between items 1 and 3; select restarts from
			// the countdown when item 1 shows 5, otherwise leaves for screen state 3.
			menu.setFrame(1, 5);
			menu.setFrame(3, 4);
		}
		if (isActionHeld(17))
		{
			menu.setFrame(1, 4);
			menu.setFrame(3, 5);
		}
		if (isActionHeld(18))
		{
			if (menu.getFrameIndex(1) == 5)
			{
				stagePhase = 1;
				showCountdown();
				tutorialStep = 0;
				// Cleared so the next result starts unmarked.
				statsChanged = false;
			}
			else
			{
				screenManager.setState((short)3);
			}
		}
	}

	/**Advances the frame timers, then runs the loading steps or the current phase.*/
	@Override
	public void updateFrame()
	{
		frameDelta = engine.getFrameDelta();
		elapsedTime += frameDelta;
		// lastDelta measures wall-clock time since the previous frame, apart from the engine's
		// frameDelta.
		lastDelta = (int) (System.currentTimeMillis() - lastTime);
		totalDelta = totalDelta + lastDelta;
		lastTime = System.currentTimeMillis();
		if (running)
		{
			switch (phase)
			{
				case 0:
				{
					// stepLoad and stepSetup repeat each frame until they set initStep and
					// loadStep back to 0; stepBegin runs once and phase 3 ends loading.
					stepLoad();
					if (initStep == 0)
					{
						phase++;
					}
					break;
				}
				case 1:
				{
					stepSetup();
					if (loadStep == 0)
					{
						phase++;
					}
					break;
				}
				case 2:
				{
					stepBegin();
					phase++;
					break;
				}
				case 3:
				{
					running = false;
					break;
				}
			}
		}
		else
		{
			// Overlay actors advance only during play with no menu open.
			if (overlay != null && !menuActive && stagePhase == 2)
			{
				overlay.updateActors();
			}
			if (hud != null)
			{
				hud.onLeave();
			}
			if (touchLayer != null)
			{
				touchLayer.updateActors();
			}
			switch (stagePhase)
			{
				case 0:
				{
					if (countdown != null)
					{
						countdown.updateActors();
					}
					handleStartInput();
					break;
				}
				case 1:
				{
					if (countdown != null)
					{
						countdown.updateActors();
						// Frame 3 ends the countdown, and the level is reset before play starts.
						if (countdown.getFrameIndex(1) == 3)
						{
							stagePhase++;
							tutorialStep = 0;
							resetLevel();
						}
					}
					break;
				}
				case 2:
				{
					if (menuActive)
					{
						handlePauseInput();
					}
					else
					{
						handlePlayInput();
					}
					break;
				}
				case 3:
				{
					// menu is present here because handlePlayInput builds it through
					// showLevelResult when entering this phase.
					menu.updateActors();
					if (statsChanged)
					{
						handleRetryInput();
					}
					else
					{
						handleLoseInput();
					}
					break;
				}
				case 4:
				{
					handleResultInput();
					break;
				}
				case 5:
				{
					handleLoseInput();
					break;
				}
				case 6:
				{
					if (menu != null)
					{
						menu.updateActors();
					}
					handleUnlockInput();
					break;
				}
			}
		}
	}
}
