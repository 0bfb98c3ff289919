/*
 * Runs a dodging mini-game stage. stepLoad builds a four-item overlay, and stepSetup then creates
 * two obstacle sprites, the player, a background and a countdown, one step per call, by counting
 * initStep and loadStep down. While tutorialStep is 1 to 5, stepSetup only plays scripted frames,
 * and stagePhase 2 resets the round. Each frame handlePlayInput calls updateObstacles, which
 * respawns obstacles, scores points and detects the hit that sets player sequence 9. It ends the
 * stage once that animation runs out. Row 1 of the overlay's hit boxes supplies the player's start
 * point and the obstacle lanes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ArcadeScene extends StageScreen {

	/**
	 * Two obstacle slots. Sequence 0 marks a slot idle. Sequences 13 to 17 start at y 320 and
	 * leave past the top, and 18 to 22 start at y 0 and leave past 320.
	 */
	private Sprite sprites[];
	private int counter2;

	public ArcadeScene(int i) {
		super(i);
	}

	/**
	 * Obstacles are drawn first, then the player, then whatever the superclass paints on top.
	 */
	public void paint(Graphics g) {
		for (int i = 0; i<sprites.length;i++) {
			if (sprites[i] != null)
				sprites[i].paint(g);
		}
		
		if (player != null)
			player.paint(g);
		
		super.paint(g);
	}
	
	/**
	 * Builds the scene one step per call, counting the setup step down.
	 */
	public void stepLoad() {
		switch (stagePhase) {
		case 0:
			switch (tutorialStep) {
			case 0:
				switch (initStep) {
				// Drops any previous overlay before replacing it and sets initStep to 4, so the
				// next calls run 4, 3, 2, 1 and each adds one item.
				case 0:
					if (overlay != null) {
						overlay.release();
						overlay = null;
					}
					overlay = new Scene();
					initStep = 4;
					overlay.allocate(initStep);
					break;
				// Runs last, after the other items exist, and centres items 1 and 3 vertically on
				// a 320-pixel screen: a height of 80 gives y 120.
				case 1:
					overlay.addFrameItem(0x100B,0x1004,1,0,0);
					overlay.setOffset(1, 240,(320-overlay.getHeight(1))/2);
					overlay.setOffset(3, 240,(320-overlay.getHeight(3))/2);
					initStep--;
					break;
				case 2:
					overlay.addActor(0x100D,0x1006,GameManager.randomInt()%8,0,0);
					initStep--;
					break;
				case 3:
					overlay.addFrameItem(0x100B,0x1004,0,0,0);
					initStep--;
					break;
				case 4:
					overlay.addFrameItem(0x0816,0x080a,0,0,0);
					initStep--;
					break;
				}
				break;
			case 1:
				break;
			}
			break;
		}
		
	}

	/**
	 * Creates the sprites step by step and drives the intro and restart states.
	 */
	public void stepSetup() {
		 int [] hit = new int[5];
		switch (stagePhase) {
		case 0:
			switch (tutorialStep) {
			case 0:
				switch (loadStep) {
				// Starts the chain at 8, and later calls count down to 1. Order matters: the array
				// made at 8 must exist before 7 and 6 fill it, and those sprites must exist before
				// 5 positions them.
				case 0:
					loadStep = 8;
					break;
				case 1:
					tutorialSteps = 5;
					setPadState(34,37);
					loadStep--;
					break;
				case 2:
					if (countdown == null) {
						countdown = new Scene();
						countdown.allocate(1);
						countdown.addFrameItem(0x1403,0x1401,4,240,0);
					}
					loadStep--;
					break;
				// Needs the overlay from stepLoad. The player is created only once; later runs
				// just move it to the start point in hit box 0.
				case 3:
					hit = overlay.getHitBox(1, 0);
					if (player == null) {
						player = new Sprite();
						SpriteCache.loadSheet(0x1402, 0x1400,0x1406);
						player.setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
					}
					
					player.setSequence(0);
					player.setX(hit[0]);
					player.setY(hit[1]);
					
					loadStep--;
					break;
				case 4:
					if (background == null) {
						background = new Scene();
						background.allocate(1);
						background.addFrameItem(0x0810,0x0804,2, 0,0);
					}
					loadStep--;
					break;
				case 5:
					sprites[0].setSequence(13);
					hit = overlay.getHitBox(1, 1);
					sprites[0].setX(hit[0]);
					sprites[0].setY(320);
					sprites[1].setSequence(13);
					sprites[1].setX(hit[0]);
					sprites[1].setY(sprites[0].getY());
					loadStep--;
					break;
				case 6:
				case 7:
					// loadStep 7 fills slot 1 and 6 fills slot 0.
					sprites[loadStep-6] = new Sprite();
					sprites[loadStep-6].setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
					loadStep--;
					break;
				case 8:
					if (sprites == null) {
						sprites = new Sprite[2];
						SpriteCache.loadPair(0x2003,0x2001);
					}
					loadStep--;
					break;
				}
				break;
			// Scripted tutorial frames advance by 500 per call. The countdown sits at the bottom
			// centre of a background hit box (x+w/2, y+h): a box of (20, 40, 100, 60) gives (70,
			// 100).
			case 1:
				for (int i = 0; i< sprites.length;i++)
					sprites[i].advance(500);

				hit = background.getHitBox(0, 1);
				countdown.setFrame(0, 5);
				countdown.setOffset(0, hit[0]+hit[2]/2, hit[1]+hit[3]);
				break;
			case 2:
				player.setSequence(5);
				for (int i = 0; i< sprites.length;i++)
					sprites[i].advance(500);
				player.advance(500);
				break;
			case 3:
				hit = overlay.getHitBox(1, 2);
				sprites[1].setSequence(18);
				sprites[1].setX(hit[0]);
				sprites[1].setY(0);
				for (int i = 0; i< sprites.length;i++) {
					sprites[i].advance(500);
				}
				player.setSequence(0);
				hit = background.getHitBox(0, 2);
				countdown.setFrame(0, 5);
				countdown.setOffset(0, hit[0]+hit[2]/2, hit[1]+hit[3]);
				
				break;
			case 4:
				player.setSequence(4);
				for (int i = 0; i< sprites.length;i++)
					sprites[i].advance(500);
				player.advance(500);
				break;
			case 5:
				player.setSequence(0);
				for (int i = 0; i< sprites.length;i++) {
					sprites[i].advance(500);
				}
				break;
			}
			break;
		// Restarts the round: zeroes counters and score, drops the countdown, returns both
		// obstacles to bottom-start sequence 13 and puts the player back on the start point.
		case 2:
			hit = overlay.getHitBox(1, 0);
			
			counter = 0;
			counter2 = 0;
			pointsEarned = 0;
			countdown.release();
			countdown = null;
			
			sprites[0].setY(320);
			sprites[1].setY(sprites[0].getY());
			
			
			sprites[0].setSequence(13);
			sprites[1].setSequence(13);
			
			sprites[0].setX(-sprites[0].getX());
			sprites[1].setX(sprites[0].getX());
			
			player.setSequence(0);
			player.setX(hit[0]);
			player.setY(hit[1]);

			break;
		}
		
	}

	public void stepBegin() {
		
	}
	

	public void onPause() {
		// The pause menu opens only while stagePhase is 2.
		if (stagePhase == 2) showPauseMenu();
	}
	
	
	
	
	
	
	
	private void updateObstacles() {
		 int [] hit = new int[5];
		 int [] hit2 = new int[5];
		 // difficulty grows every 4 points, capped at 2
		 int level = pointsEarned/4;
		 if (level > 2) level = 2;
		 
		 // For example, 6 points gives level 1, and 9 or more gives level 2.
		 switch (level) {
		 case 0:
			 // Only slot 0 moves here. Once its bottom edge (y+height) is above 0, it respawns at
			 // the bottom in lane 1 or 2. A point counts only if the player is not in hit sequence
			 // 9.
			 for (int i = 0; i< 1; i++) {
				 if (sprites[i].getSequence() != 0)
					 if ((sprites[i].getY()+sprites[i].getHeight(0)) < 0) {
						 sprites[i].setSequence(13+(GameManager.randomInt()%5));
						 hit = overlay.getHitBox(1, (GameManager.randomInt()%2)+1);
						 sprites[i].setX(hit[0]);
						 sprites[i].setY(320);
						 GameManager.instance.playSound(1);
						 if (player.getSequence() != 9) pointsEarned++;
					 }
			 }
			 break;
		 case 1:
			 // Lanes 1 to 3, and the direction alternates: an obstacle that left the top respawns
			 // at the top going down, and vice versa.
			 for (int i = 0; i< 1; i++) {
				 if (sprites[i].getSequence() != 0)
					 if (sprites[i].getSequence()>17) {
						 if ((sprites[i].getY()-sprites[i].getHeight(0)) > 320) {
							 hit = overlay.getHitBox(1, (GameManager.randomInt()%3)+1);
							 sprites[i].setSequence(13+(GameManager.randomInt()%5));
							 sprites[i].setX(hit[0]);
							 sprites[i].setY(320);
							 GameManager.instance.playSound(1);
							 if (player.getSequence() != 9) pointsEarned++;
						 }
					 } else {
						 if ((sprites[i].getY()+sprites[i].getHeight(0)) < 0) {
							 hit = overlay.getHitBox(1, (GameManager.randomInt()%3)+1);
							 sprites[i].setSequence(18+(GameManager.randomInt()%5));
							 sprites[i].setY(0);
							 GameManager.instance.playSound(1);
							 sprites[i].setX(hit[0]);
							 if (player.getSequence() != 9) pointsEarned++;
						 }						 
					 }
			 }
			 break;
		 case 2:
			 
			 // j is the other slot. An obstacle that leaves the screen goes idle and scores. Once
			 // it has passed the player, an idle other slot launches from the opposite edge, so
			 // the two take turns.
			 for (int i = 0; i< 2; i++) {
				 int j = (i == 0)?1:0;
				 
				 if (sprites[i].getSequence() != 0)
					 if (sprites[i].getSequence()<18) {
						 if ((sprites[i].getY()+sprites[i].getHeight(0)) < 0) {
							 sprites[i].setSequence(0);
							 if (player.getSequence() != 9) pointsEarned++;
						 } else if ((sprites[i].getY()+sprites[i].getHeight(0)) < player.getY()) {
							 if (sprites[j].getSequence() == 0) {
								 hit = overlay.getHitBox(1, (GameManager.randomInt()%3)+1);
								 sprites[j].setSequence(18+(GameManager.randomInt()%5));
								 sprites[j].setX(hit[0]);
								 sprites[j].setY(0);
								 GameManager.instance.playSound(1);
							 }
						 }
					 } else {
						 if ((sprites[i].getY()-sprites[i].getHeight(0)) > 320) {
							 sprites[i].setSequence(0);
							 if (player.getSequence() != 9) pointsEarned++;
						 } else if ((sprites[i].getY()) > (player.getY()+player.getHeight(0))) {
							 if (sprites[j].getSequence() == 0) {
								 hit = overlay.getHitBox(1, (GameManager.randomInt()%3)+1);
								 sprites[j].setSequence(13+(GameManager.randomInt()%5));
								 sprites[j].setX(hit[0]);
								 sprites[j].setY(320);
								 GameManager.instance.playSound(1);
							 }
						 }
					 }
			 }
		 }

		
		 
		 // Hit-box offsets are added to the positions to get screen rectangles. The sequence 9
		 // check keeps a hit from replaying the sound.
		 for (int i = 0; i<sprites.length;i++) {
			 if (sprites[i] == null) continue;
			 sprites[i].getHitBox(hit, 0);
			 hit[0] =sprites[i].getX()+hit[0];
			 hit[1] =sprites[i].getY()+hit[1];
			 
			 player.getHitBox(hit2, 0);
			 hit2[0] =player.getX()+hit2[0];
			 hit2[1] =player.getY()+hit2[1];
			 
			 if (player.getSequence() != 9 && SpriteBase.rectsOverlap(hit[0],hit[1],hit[2],hit[3],
					 hit2[0],hit2[1],hit2[2],hit2[3])) {
				 GameManager.instance.playSound(2);
				 player.setSequence(9);
			 }
		 }
		 
		 if (player != null) {
			 player.advance(frameDelta);
			 // When the hit animation ends, progress becomes points×200 (7 points gives 1400) and
			 // the stage advances to its result.
			 if (player.getSequence() == 9) {
				 if (player.getLoopsLeft() == 0) {
					 progress = (pointsEarned)*200;
					 stagePhase++;
					 tutorialStep = 0;
					 showLevelResult();
				 }
			 }
			 // Any finished animation, such as a move started by input, returns the player to idle
			 // sequence 0.
			 if (player.getLoopsLeft() == 0)
				 player.setSequence(0);
			 
			 for (int i = 0; i<sprites.length;i++)
				 if (sprites[i] != null) sprites[i].advance(frameDelta);
			 
		 }
		 
				 
	}
	
	public void handlePlayInput() {
		updateObstacles();
		
		if (player != null) {
			
			// A move can start only from idle, and action 14 takes priority over 15.
			if (player.getSequence() == 0) {
				 if (isActionHeld(14)) {
					 player.setSequence(5);
				 } else if (isActionHeld(15)) {
					 player.setSequence(4);
				 }
			}
			 if (isActionHeld(12)) {
				 showPauseMenu();
			 }
		}
	}

}
