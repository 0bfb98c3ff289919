package unnamed;

import javax.microedition.lcdui.Graphics;

public class RhythmScene extends StageScreen {
	private Sprite[] laneSprites;
	private Sprite[] noteSprites;
	private int elapsed;
	private int currentLane;
	private int interval;
	private int countdown2;

	public RhythmScene(int sceneId) {
		super(sceneId);
	}

	public void stepLoad() {
		int[] scratch = new int[5];
		switch (phase2) {
		case 0:
			switch (phaseTimer) {
			case 0:
				switch (loadStep) {
				case 0:
					if (scene != null) {
						scene.release();
						scene = null;
					}

					scene = new Scene();

					loadStep = 4;
					scene.allocate(loadStep);
					break;
				case 4:
					scene.addFrameItem(2070, 2058, 0, 0, 0);

					--loadStep;
					break;
				case 3:
					scene.addFrameItem(4105, 4098, 0, 0, 0);

					--loadStep;
					break;
				case 2:
					scene.addFrameItem(2065, 2053, 0, 0, 0);

					--loadStep;
					break;
				case 1:

					scene.setOffset(1, 240, (320 - scene.getHeight(1)) / 2);
					scene.setOffset(2, 240, (320 - scene.getHeight(2)) / 2);

					int[] titleBox = scene.getHitBox(2, 1);
					int bottom = titleBox[1] + titleBox[3];

					int[] sideBox = scene.getHitBox(2, 2);
					int right = sideBox[0] + sideBox[2];

					scene.addFrameItem(7171, 7169, 0, right, bottom);

					--loadStep;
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

	public void stepSetup() {
		int[] hitBox = new int[5];
		int[] anchorBox = new int[5];

		switch (phase2) {
		case 0:
			switch (phaseTimer) {
			case 0:
				switch (setupStep) {
				case 12:
					if (background == null) {
						background = new Scene();
						background.allocate(1);
						background.addFrameItem(2064, 2052, 0, 0, 0);
					}

					--setupStep;
					break;
				case 11:
					if (laneSprites == null) {
						laneSprites = new Sprite[3];

						spriteCache.loadPair(7170, 7168);
					}

					--setupStep;
					break;
				case 10:
				case 9:
				case 8:
					hitBox = scene.getHitBox(2, 3 + (setupStep - 8));

					laneSprites[setupStep - 8] = new Sprite();
					laneSprites[setupStep - 8].setAnimation(spriteCache.animSets[spriteCache.getIndexB()]);

					laneSprites[setupStep - 8].setX(hitBox[0] + hitBox[2]);
					laneSprites[setupStep - 8].setY(hitBox[1]);
					laneSprites[setupStep - 8].setFrame(0);

					--setupStep;
					break;
				case 7:
					if (countdown == null) {
						countdown = new Scene();
						countdown.allocate(1);
						countdown.addFrameItem(5123, 5121, 8, 0, 0);
					}

					--setupStep;
					break;
				case 6:
					if (noteSprites == null) {
						noteSprites = new Sprite[10];
					}

					--setupStep;
					break;
				case 5:
				case 4:
				case 3:
				case 2:
					hitBox = scene.getHitBox(3, 0);
					noteSprites[setupStep - 2] = new Sprite();

					spriteCache.loadPair(2060, 2048);

					noteSprites[setupStep - 2].setAnimation(spriteCache.animSets[spriteCache.getIndexB()]);

					noteSprites[setupStep - 2].setFrame(1 + (setupStep - 2));

					noteSprites[setupStep - 2].setX(
							hitBox[0] + (hitBox[2] - noteSprites[setupStep - 2].getWidth(0)) / 2);
					noteSprites[setupStep - 2].setY(320);

					// stagger the tutorial notes vertically
					noteSprites[setupStep - 2].move(500 * (4 - (setupStep - 2)));

					--setupStep;
					break;
				case 1:
					phaseLimit = 8;

					setPadState(34, 37);
					--setupStep;
					break;
				case 0:
					setupStep = 12;
					break;
				default:
					break;
				}
				break;
			case 1:
				hitBox = scene.getHitBox(3, 0);

				for (int i = 3; i >= 0; --i) {
					noteSprites[i].setY(noteSprites[i].getY()
							- (noteSprites[0].getY() - hitBox[1] - hitBox[3] / 2));
				}

				anchorBox = background.getHitBox(0, 1);

				countdown.setFrame(0, 5);
				countdown.setOffset(0, anchorBox[0] + anchorBox[2] / 2, anchorBox[1] + anchorBox[3]);
				break;
			case 2:
				noteSprites[0].setFrame(0);
				break;
			case 3:
				hitBox = scene.getHitBox(3, 0);

				for (int i = 3; i > 0; --i) {
					noteSprites[i].setY(noteSprites[i].getY()
							- (noteSprites[1].getY() - hitBox[1] - hitBox[3] / 2));
				}

				anchorBox = background.getHitBox(0, 2);

				countdown.setFrame(0, 5);
				countdown.setOffset(0, anchorBox[0] + anchorBox[2] / 2, anchorBox[1] + anchorBox[3]);
				break;
			case 4:
				noteSprites[1].setFrame(0);
				break;
			case 5:
				hitBox = scene.getHitBox(3, 0);

				for (int i = 3; i > 1; --i) {
					noteSprites[i].setY(noteSprites[i].getY()
							- (noteSprites[2].getY() - hitBox[1] - hitBox[3] / 2));
				}

				anchorBox = background.getHitBox(0, 3);

				countdown.setFrame(0, 4);
				countdown.setOffset(0, anchorBox[0] + anchorBox[2], anchorBox[1] + anchorBox[3] / 2);
				break;
			case 6:
				noteSprites[2].setFrame(0);
				break;
			case 7:
				hitBox = scene.getHitBox(3, 0);

				for (int i = 3; i > 2; --i) {
					noteSprites[i].setY(noteSprites[i].getY()
							- (noteSprites[3].getY() - hitBox[1] - hitBox[3] / 2));
				}

				anchorBox = background.getHitBox(0, 4);

				countdown.setFrame(0, 4);
				countdown.setOffset(0, anchorBox[0] + anchorBox[2], anchorBox[1] + anchorBox[3] / 2);
				break;
			case 8:
				noteSprites[3].setFrame(0);
				break;
			default:
				break;
			}
		case 1:
			break;
		case 2:
			counter = 0;
			pointsEarned = 0;
			currentLane = 0;
			elapsed = 0;

			interval = 500;
			countdown2 = 4 + manager.randomInt() % 8;

			for (int i = 0; i < noteSprites.length; i++) {
				if (noteSprites[i] != null) {
					noteSprites[i].setFrame(0);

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

	public void onUpdate() {
		if (phase2 == 2) {
			showPauseMenu();
		}
	}

	private void spawnRow(boolean force) {
		int spawned = 0;
		int[] scratch = new int[5];

		int[] laneBox = scene.getHitBox(3, 0);

		for (int i = 0; i < noteSprites.length; i++) {
			if (noteSprites[i] != null && (force) && noteSprites[i].getFrame() != 0) {
				noteSprites[i].setFrame(((noteSprites[i].getFrame() - 1) % 4) + 1 + 4 * currentLane);
			}

			if (spawned == 0) {
				if (noteSprites[i] == null) {
					noteSprites[i] = new Sprite();

					spriteCache.loadPair(2060, 2048);

					noteSprites[i].setAnimation(spriteCache.animSets[spriteCache.getIndexB()]);

					noteSprites[i].setFrame((manager.randomInt() % 4) + 1 + 4 * currentLane);

					noteSprites[i]
							.setX(laneBox[0] + (laneBox[2] - noteSprites[i].getWidth(0)) / 2);
					noteSprites[i].setY(320);

					spawned = 1;

				} else if (noteSprites[i].getFrame() == 0) {
					noteSprites[i].setFrame((manager.randomInt() % 4) + 1 + 4 * currentLane);

					noteSprites[i]
							.setX(laneBox[0] + (laneBox[2] - noteSprites[i].getWidth(0)) / 2);
					noteSprites[i].setY(320);

					spawned = 1;
				}
			}
		}

		if (spawned != 0) {
			countdown2--;
		}

	}

	/* Sets the spawn interval for a tier and returns the note set to use */
	private int chooseLane(int choice) {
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
			return currentLane;
		case 4:
			return chooseLane(manager.randomInt() % 2);
		case 5:
			return chooseLane(manager.randomInt() % 3);
		case 6:
			return chooseLane(1 + manager.randomInt() % 2);
		default:
			return chooseLane(1 + manager.randomInt() % 2);
		}
	}

	private void updateSprites() {
		int[] scratch = new int[5];
		int[] partBox = new int[5];

		scene.getHitBox(3, 0);

		elapsed += frameDelta;

		if (elapsed > interval) {
			elapsed -= interval;

			if (countdown2 == 0) {
				int tier = (pointsEarned + 1) / 20;

				countdown2 = 4 + manager.randomInt() % 8;

				if (tier == currentLane) {
					if ((manager.randomInt() % 4) <= ((pointsEarned + 1) / 10)) {
						spawnRow(false);
					}
				} else {
					if (interval == 3000) {
						if (tier > 2) {
							currentLane = chooseLane(tier);

							if (manager.randomInt() % 4 <= ((pointsEarned + 1) / 10)) {
								spawnRow(true);
							}

						} else if (tier <= 2) {
							currentLane = chooseLane(tier);

							if (manager.randomInt() % 4 <= ((pointsEarned + 1) / 10)) {
								spawnRow(true);
							}
						}
						System.out.println(new StringBuffer("d = ").append(interval).toString());
					} else {
						chooseLane(3);

						countdown2 = 0;
					}
				}
			} else if (manager.randomInt() % 4 <= ((pointsEarned + 1) / 10)) {
				spawnRow(false);
			}
		}

		for (int i = 0; i < laneSprites.length; i++) {
			if (laneSprites[i].getTimer() == 0) {
				laneSprites[i].setFrame(0);
			}

			laneSprites[i].move(frameDelta);
		}

		for (int i = 0; i < noteSprites.length; i++) {
			if (noteSprites[i] != null) {
				noteSprites[i].move(frameDelta);

				if (noteSprites[i].getY() <= (-noteSprites[i].getHeight(0))) {
					progress = pointsEarned * 100;

					phase2++;

					phaseTimer = 0;

					showLevelResult();
				}
			}
		}
	}

	private void handleHit() {
		int hit = -1;
		int[] scratch = new int[5];
		int[] noteBox = new int[5];

		int[] laneBox = scene.getHitBox(3, 0);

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
					&& (isActionHeld(14) && ((noteSprites[i].getFrame() - 1) % 4) == 0
							|| isActionHeld(15) && ((noteSprites[i].getFrame() - 1) % 4) == 1
							|| isActionHeld(16) && ((noteSprites[i].getFrame() - 1) % 4) == 2
							|| isActionHeld(17) && ((noteSprites[i].getFrame() - 1) % 4) == 3)
					&& ((hit == -1) || noteSprites[i].getX() < noteSprites[hit].getX())) {
				hit = i;
			}
		}

		if (hit != -1) {
			for (int i = 0; i < 3; i++) {
				laneSprites[i].setFrame((manager.randomInt() % 3) + 1);
			}

			noteSprites[hit].setFrame(0);

			if (isActionHeld(14)) {
				manager.instance.playSound(1);
			} else if (isActionHeld(15)) {
				manager.instance.playSound(2);
			} else if (isActionHeld(16)) {
				manager.instance.playSound(3);
			} else if (isActionHeld(17)) {
				manager.instance.playSound(4);
			}

			pointsEarned++;
		}
	}

	public void handleMenuInput() {
		updateSprites();

		handleHit();

		if (isActionHeld(12)) {
			showPauseMenu();
		}
	}

}
