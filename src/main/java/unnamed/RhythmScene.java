/*
 * Runs a falling-note rhythm stage: an incremental load, a scripted tutorial, then timed play
 * where notes spawn on an interval, advance, and are cleared by holding the matching action.
 * stepLoad and the loadStep branch of stepSetup do one small piece per call by counting a step
 * field down, so loading spreads over many calls. A note's sequence encodes its lane and tier,
 * with 0 meaning free. spawnRow reuses free slots, handleHit clears the struck note, and
 * updateSprites ends the stage when a note's y reaches minus its height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RhythmScene extends StageScreen {
	/**
	 * Three sprites beside the overlay, given a random sequence on each hit and reset to 0 when
	 * their loops run out.
	 */
	private Sprite[] laneSprites;
	/**
	 * Ten slots; a null slot or a sequence 0 slot can take a new note.
	 */
	private Sprite[] noteSprites;
	/**
	 * Time gathered toward the next interval; the remainder carries over.
	 */
	private int elapsed;
	/**
	 * Note set 0 to 2; a note's sequence is lane + 1 + 4 * tier.
	 */
	private int currentTier;
	private int interval;
	/**
	 * Spawns left before the tier is recomputed.
	 */
	private int notesUntilTierCheck;

	public RhythmScene(int sceneId) {
		super(sceneId);
	}

	/**
	 * Runs only while stage phase and tutorial step are 0. Step 0 makes a four-slot scene and sets
	 * the counter to 4, steps 4 to 2 each add one item, and step 1 positions them.
	 */
	public void stepLoad() {
		switch (stagePhase) {
		case 0:
			switch (tutorialStep) {
			case 0:
				switch (initStep) {
				case 0:
					if (overlay != null) {
						overlay.release();
						overlay = null;
					}

					overlay = new Scene();

					initStep = 4;
					overlay.allocate(initStep);
					break;
				case 4:
					overlay.addFrameItem(2070, 2058, 0, 0, 0);

					--initStep;
					break;
				case 3:
					overlay.addFrameItem(4105, 4098, 0, 0, 0);

					--initStep;
					break;
				case 2:
					overlay.addFrameItem(2065, 2053, 0, 0, 0);

					--initStep;
					break;
				case 1:

					// Centres vertically in a 320-high area: height 100 gives offset 110.
					overlay.setOffset(1, 240, (320 - overlay.getHeight(1)) / 2);
					overlay.setOffset(2, 240, (320 - overlay.getHeight(2)) / 2);

					int[] titleBox = overlay.getHitBox(2, 1);
					int bottom = titleBox[1] + titleBox[3];

					int[] sideBox = overlay.getHitBox(2, 2);
					int right = sideBox[0] + sideBox[2];

					// Anchored at the right edge of item 2's box 2 and the bottom of its box 1.
					overlay.addFrameItem(7171, 7169, 0, right, bottom);

					--initStep;
					break;
				default:
					break;
				}

			default:
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Lanes, then notes, then the base class, so base drawing lands on top.
	 */
	public void paint(Graphics graphics) {
		if (laneSprites != null) {
			for (int i = 0; i < laneSprites.length; i++) {
				laneSprites[i].paint(graphics);
			}
		}

		if (noteSprites != null) {
			for (int i = 0; i < noteSprites.length; i++) {
				if (noteSprites[i] != null) {
					noteSprites[i].paint(graphics);
				}
			}
		}

		super.paint(graphics);
	}

	/**
	 * In phase 0 with tutorial step 0, one piece loads per call as loadStep counts down from 12,
	 * wrapping back to 12 at 0. Odd tutorial steps align one tutorial note with the lane box and
	 * place the countdown hint, and even steps clear that note. Phase 2 resets play state.
	 */
	public void stepSetup() {
		int[] hitBox = new int[5];
		int[] anchorBox = new int[5];

		switch (stagePhase) {
		case 0:
			switch (tutorialStep) {
			case 0:
				switch (loadStep) {
				case 12:
					if (background == null) {
						background = new Scene();
						background.allocate(1);
						background.addFrameItem(2064, 2052, 0, 0, 0);
					}

					--loadStep;
					break;
				case 11:
					if (laneSprites == null) {
						laneSprites = new Sprite[3];

						SpriteCache.loadPair(7170, 7168);
					}

					--loadStep;
					break;
				case 10:
				case 9:
				case 8:
					// loadStep 10, 9 and 8 use overlay boxes 5, 4 and 3 for lane slots 2, 1 and 0.
					hitBox = overlay.getHitBox(2, 3 + (loadStep - 8));

					laneSprites[loadStep - 8] = new Sprite();
					laneSprites[loadStep - 8].setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);

					laneSprites[loadStep - 8].setX(hitBox[0] + hitBox[2]);
					laneSprites[loadStep - 8].setY(hitBox[1]);
					laneSprites[loadStep - 8].setSequence(0);

					--loadStep;
					break;
				case 7:
					if (countdown == null) {
						countdown = new Scene();
						countdown.allocate(1);
						countdown.addFrameItem(5123, 5121, 8, 0, 0);
					}

					--loadStep;
					break;
				case 6:
					if (noteSprites == null) {
						noteSprites = new Sprite[10];
					}

					--loadStep;
					break;
				case 5:
				case 4:
				case 3:
				case 2:
					hitBox = overlay.getHitBox(3, 0);
					noteSprites[loadStep - 2] = new Sprite();

					SpriteCache.loadPair(2060, 2048);

					noteSprites[loadStep - 2].setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);

					// Slots 3 down to 0 get sequences 4 down to 1, one per lane.
					noteSprites[loadStep - 2].setSequence(1 + (loadStep - 2));

					noteSprites[loadStep - 2].setX(
							hitBox[0] + (hitBox[2] - noteSprites[loadStep - 2].getWidth(0)) / 2);
					// Slot 3 is then advanced by 500 and slot 0 by 2000.
					noteSprites[loadStep - 2].setY(320);

					// stagger the tutorial notes vertically
					noteSprites[loadStep - 2].advance(500 * (4 - (loadStep - 2)));

					--loadStep;
					break;
				case 1:
					tutorialSteps = 8;

					setPadState(34, 37);
					--loadStep;
					break;
				case 0:
					loadStep = 12;
					break;
				default:
					break;
				}
				break;
			case 1:
				hitBox = overlay.getHitBox(3, 0);

				// Notes 0 to 3 all shift by the amount that puts note 0 on the lane box's vertical
				// centre: box top 200, height 40 and note y 300 shift everything by 80.
				for (int i = 3; i >= 0; --i) {
					noteSprites[i].setY(noteSprites[i].getY()
							- (noteSprites[0].getY() - hitBox[1] - hitBox[3] / 2));
				}

				anchorBox = background.getHitBox(0, 1);

				// Frame 5 sits at the bottom centre of the background box; steps 5 and 7 use frame
				// 4 at its right middle.
				countdown.setFrame(0, 5);
				countdown.setOffset(0, anchorBox[0] + anchorBox[2] / 2, anchorBox[1] + anchorBox[3]);
				break;
			case 2:
				noteSprites[0].setSequence(0);
				break;
			case 3:
				hitBox = overlay.getHitBox(3, 0);

				// Same alignment for note 1, leaving the cleared note 0 in place.
				for (int i = 3; i > 0; --i) {
					noteSprites[i].setY(noteSprites[i].getY()
							- (noteSprites[1].getY() - hitBox[1] - hitBox[3] / 2));
				}

				anchorBox = background.getHitBox(0, 2);

				countdown.setFrame(0, 5);
				countdown.setOffset(0, anchorBox[0] + anchorBox[2] / 2, anchorBox[1] + anchorBox[3]);
				break;
			case 4:
				noteSprites[1].setSequence(0);
				break;
			case 5:
				hitBox = overlay.getHitBox(3, 0);

				for (int i = 3; i > 1; --i) {
					noteSprites[i].setY(noteSprites[i].getY()
							- (noteSprites[2].getY() - hitBox[1] - hitBox[3] / 2));
				}

				anchorBox = background.getHitBox(0, 3);

				countdown.setFrame(0, 4);
				countdown.setOffset(0, anchorBox[0] + anchorBox[2], anchorBox[1] + anchorBox[3] / 2);
				break;
			case 6:
				noteSprites[2].setSequence(0);
				break;
			case 7:
				hitBox = overlay.getHitBox(3, 0);

				for (int i = 3; i > 2; --i) {
					noteSprites[i].setY(noteSprites[i].getY()
							- (noteSprites[3].getY() - hitBox[1] - hitBox[3] / 2));
				}

				anchorBox = background.getHitBox(0, 4);

				countdown.setFrame(0, 4);
				countdown.setOffset(0, anchorBox[0] + anchorBox[2], anchorBox[1] + anchorBox[3] / 2);
				break;
			case 8:
				noteSprites[3].setSequence(0);
				break;
			default:
				break;
			}
		case 1:
			break;
		case 2:
			// Play starts at tier 0 with a 500 interval and, for a non-negative random value, 4 to
			// 11 spawns before the first tier check.
			counter = 0;
			pointsEarned = 0;
			currentTier = 0;
			elapsed = 0;

			interval = 500;
			notesUntilTierCheck = 4 + GameManager.randomInt() % 8;

			// Every existing note becomes free and waits at y 320.
			for (int i = 0; i < noteSprites.length; i++) {
				if (noteSprites[i] != null) {
					noteSprites[i].setSequence(0);

					noteSprites[i].setY(320);
				}
			}

			countdown.release();
			countdown = null;
			break;
		default:
			break;
		}
	}

	public void stepBegin() {
	}

	protected void drawScore(Graphics graphics) {
		super.drawScore(graphics);
	}

	/**
	 * The menu is shown only during play phase 2.
	 */
	public void onPause() {
		if (stagePhase == 2) {
			showPauseMenu();
		}
	}

	/**
	 * Fills at most one slot per call, the first null or free one, with a random lane at the
	 * current tier, centred in the lane box. With force, each active note is first remapped to the
	 * current tier while keeping its lane: sequence 6 at tier 0 becomes 2. Only a real spawn
	 * counts down; with all ten slots busy nothing spawns.
	 */
	private void spawnRow(boolean force) {
		int spawned = 0;

		int[] laneBox = overlay.getHitBox(3, 0);

		for (int i = 0; i < noteSprites.length; i++) {
			if (noteSprites[i] != null && (force) && noteSprites[i].getSequence() != 0) {
				noteSprites[i].setSequence(((noteSprites[i].getSequence() - 1) % 4) + 1 + 4 * currentTier);
			}

			if (spawned == 0) {
				if (noteSprites[i] == null) {
					noteSprites[i] = new Sprite();

					SpriteCache.loadPair(2060, 2048);

					noteSprites[i].setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);

					noteSprites[i].setSequence((GameManager.randomInt() % 4) + 1 + 4 * currentTier);

					noteSprites[i]
							.setX(laneBox[0] + (laneBox[2] - noteSprites[i].getWidth(0)) / 2);
					noteSprites[i].setY(320);

					spawned = 1;

				} else if (noteSprites[i].getSequence() == 0) {
					noteSprites[i].setSequence((GameManager.randomInt() % 4) + 1 + 4 * currentTier);

					noteSprites[i]
							.setX(laneBox[0] + (laneBox[2] - noteSprites[i].getWidth(0)) / 2);
					noteSprites[i].setY(320);

					spawned = 1;
				}
			}
		}

		if (spawned != 0) {
			notesUntilTierCheck--;
		}

	}

	/* Sets the spawn interval for a tier and returns the note set to use */
	private int chooseTier(int choice) {
		switch (choice) {
		case 0:
			interval = 500;
			return 0;
		case 1:
			interval = 400;
			return 1;
		case 2:
			interval = 300;
			return 2;
		case 3:
			// long pause before the next tier starts
			interval = 3000;
			return currentTier;
		// With non-negative random values, choice 4 gives tier 0 or 1, 5 gives 0 to 2, and 6 and
		// above give 1 or 2.
		case 4:
			return chooseTier(GameManager.randomInt() % 2);
		case 5:
			return chooseTier(GameManager.randomInt() % 3);
		case 6:
			return chooseTier(1 + GameManager.randomInt() % 2);
		default:
			return chooseTier(1 + GameManager.randomInt() % 2);
		}
	}

	/**
	 * Each time elapsed passes the interval, the interval is subtracted and a spawn is tried, or,
	 * once the spawn count is used up, the score-based tier is compared with the current one. The
	 * chance test randomInt()%4 <= (points+1)/10 passes one time in four at 0 points and always
	 * from 29 points.
	 */
	private void updateSprites() {

		elapsed += frameDelta;

		if (elapsed > interval) {
			elapsed -= interval;

			if (notesUntilTierCheck == 0) {
				// Twenty points per tier: 39 points gives tier 2.
				int tier = (pointsEarned + 1) / 20;

				notesUntilTierCheck = 4 + GameManager.randomInt() % 8;

				if (tier == currentTier) {
					if ((GameManager.randomInt() % 4) <= ((pointsEarned + 1) / 10)) {
						spawnRow(false);
					}
				} else {
					// A differing tier first enters the 3000 pause; the tick after it ends picks
					// the new tier.
					if (interval == 3000) {
						// chooseTier returns only 0 to 2, so from tier 3 up the tiers never match
						// again and checks keep alternating a pause with a random tier.
						if (tier > 2) {
							currentTier = chooseTier(tier + 1);

							if (GameManager.randomInt() % 4 <= ((pointsEarned + 1) / 10)) {
								spawnRow(true);
							}

						} else {
							currentTier = chooseTier(tier);

							if (GameManager.randomInt() % 4 <= ((pointsEarned + 1) / 10)) {
								spawnRow(true);
							}
						}
						System.out.println(new StringBuffer("d = ").append(interval).toString());
					} else {
						chooseTier(3);

						// Overrides the fresh count so the next interval, 3000 long, checks again.
						notesUntilTierCheck = 0;
					}
				}
			} else if (GameManager.randomInt() % 4 <= ((pointsEarned + 1) / 10)) {
				spawnRow(false);
			}
		}

		for (int i = 0; i < laneSprites.length; i++) {
			if (laneSprites[i].getLoopsLeft() == 0) {
				laneSprites[i].setSequence(0);
			}

			laneSprites[i].advance(frameDelta);
		}

		for (int i = 0; i < noteSprites.length; i++) {
			if (noteSprites[i] != null) {
				noteSprites[i].advance(frameDelta);

				// Progress becomes points times 100, and the stage moves to its result.
				if (noteSprites[i].getY() <= (-noteSprites[i].getHeight(0))) {
					progress = pointsEarned * 100;

					stagePhase++;

					tutorialStep = 0;

					showLevelResult();
				}
			}
		}
	}

	/**
	 * Clears at most one note per call: one whose box overlaps the lane box vertically and whose
	 * lane matches a held action 14 to 17. The smallest x is preferred, and on equal x the lowest
	 * slot wins. Free notes never match, since (0-1)%4 is -1 in Java.
	 */
	private void handleHit() {
		int hit = -1;
		int[] noteBox = new int[5];

		int[] laneBox = overlay.getHitBox(3, 0);

		for (int i = 0; i < noteSprites.length; i++) {
			if (noteSprites[i] == null) {
				continue;
			}

			int inRange = 1;

			noteSprites[i].getHitBox(noteBox, 0);
			noteBox[0] += noteSprites[i].getX();
			noteBox[1] += noteSprites[i].getY();

			if (noteBox[1] > laneBox[1] + laneBox[3]) {
				inRange = 0;
			} else if ((noteBox[1] + noteBox[3]) < laneBox[1]) {
				inRange = 0;
			}

			if (inRange != 0
					&& (isActionHeld(14) && ((noteSprites[i].getSequence() - 1) % 4) == 0
							|| isActionHeld(15) && ((noteSprites[i].getSequence() - 1) % 4) == 1
							|| isActionHeld(16) && ((noteSprites[i].getSequence() - 1) % 4) == 2
							|| isActionHeld(17) && ((noteSprites[i].getSequence() - 1) % 4) == 3)
					&& ((hit == -1) || noteSprites[i].getX() < noteSprites[hit].getX())) {
				hit = i;
			}
		}

		if (hit != -1) {
			for (int i = 0; i < 3; i++) {
				laneSprites[i].setSequence((GameManager.randomInt() % 3) + 1);
			}

			noteSprites[hit].setSequence(0);

			// The sound follows the first held action in the order 14 to 17.
			if (isActionHeld(14)) {
				GameManager.instance.playSound(1);
			} else if (isActionHeld(15)) {
				GameManager.instance.playSound(2);
			} else if (isActionHeld(16)) {
				GameManager.instance.playSound(3);
			} else if (isActionHeld(17)) {
				GameManager.instance.playSound(4);
			}

			pointsEarned++;
		}
	}

	/**
	 * Notes move before hit testing, so hits use this frame's positions.
	 */
	public void handlePlayInput() {
		updateSprites();

		handleHit();

		if (isActionHeld(12)) {
			showPauseMenu();
		}
	}

}
