package unnamed;

import javax.microedition.lcdui.Graphics;

public class ArcadeScene extends StageScreen {

	private Sprite sprites[];
	private int counter2;

	public ArcadeScene(int i) {
		super(i);
	}

	public void paint(Graphics g) {
		for (int i = 0; i<sprites.length;i++) {
			if (sprites[i] != null)
				sprites[i].paint(g);
		}
		
		if (extraGroup != null)
			extraGroup.paint(g);
		
		super.paint(g);
	}
	
	/**
	 * Builds the scene one step per call, counting the setup step down.
	 */
	public void stepLoad() {
		 int [] hit = new int[5];
		switch (phase2) {
		case 0:
			switch (phaseTimer) {
			case 0:
				switch (setupStep) {
				case 0:
					if (scene != null) {
						scene.release();
						scene = null;
					}
					scene = new Scene();
					setupStep = 4;
					scene.allocate(setupStep);
					break;
				case 1:
					scene.addFrameItem(0x100B,0x1004,1,0,0);
					scene.setOffset(1, 240,(320-scene.getHeight(1))/2);
					scene.setOffset(3, 240,(320-scene.getHeight(3))/2);
					setupStep--;
					break;
				case 2:
					scene.addActor(0x100D,0x1006,GameManager.randomInt()%8,0,0);
					setupStep--;
					break;
				case 3:
					scene.addFrameItem(0x100B,0x1004,0,0,0);
					setupStep--;
					break;
				case 4:
					scene.addFrameItem(0x0816,0x080a,0,0,0);
					setupStep--;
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
		switch (phase2) {
		case 0:
			switch (phaseTimer) {
			case 0:
				switch (beginStep) {
				case 0:
					beginStep = 8;
					break;
				case 1:
					phaseLimit = 5;
					setHint(34,37);
					beginStep--;
					break;
				case 2:
					if (countdown == null) {
						countdown = new Scene();
						countdown.allocate(1);
						countdown.addFrameItem(0x1403,0x1401,4,240,0);
					}
					beginStep--;
					break;
				case 3:
					hit = scene.getHitBox(1, 0);
					if (extraGroup == null) {
						extraGroup = new Sprite();
						SpriteCache.loadSheet(0x1402, 0x1400,0x1406);
						extraGroup.setBank(SpriteCache.animSets[SpriteCache.getIndexB()]);
					}
					
					extraGroup.setState(0);
					extraGroup.setX(hit[0]);
					extraGroup.setY(hit[1]);
					
					beginStep--;
					break;
				case 4:
					if (background == null) {
						background = new Scene();
						background.allocate(1);
						background.addFrameItem(0x0810,0x0804,2, 0,0);
					}
					beginStep--;
					break;
				case 5:
					sprites[0].setState(13);
					sprites[0].setX(hit[0]);
					hit = scene.getHitBox(1, 1);
					sprites[0].setY(320);
					sprites[1].setState(13);
					sprites[1].setX(hit[0]);
					sprites[1].setY(sprites[0].getY());
					beginStep--;
					break;
				case 6:
				case 7:
					sprites[beginStep-6] = new Sprite();
					sprites[beginStep-6].setBank(SpriteCache.animSets[SpriteCache.getIndexB()]);
					beginStep--;
					break;
				case 8:
					if (sprites == null) {
						sprites = new Sprite[2];
						SpriteCache.loadPair(0x2003,0x2001);
					}
					beginStep--;
					break;
				}
				break;
			case 1:
				for (int i = 0; i< sprites.length;i++)
					sprites[i].update(500);

				hit = background.getHitBox(0, 1);
				countdown.setFrame(0, 5);
				countdown.setOffset(0, hit[0]+hit[2]/2, hit[1]+hit[3]);
				break;
			case 2:
				extraGroup.setState(5);
				for (int i = 0; i< sprites.length;i++)
					sprites[i].update(500);
				extraGroup.update(500);
				break;
			case 3:
				hit = scene.getHitBox(1, 2);
				sprites[1].setState(18);
				sprites[1].setX(hit[0]);
				sprites[1].setY(0);
				for (int i = 0; i< sprites.length;i++) {
					sprites[i].update(500);
				}
				extraGroup.setState(0);
				hit = background.getHitBox(0, 2);
				countdown.setFrame(0, 5);
				countdown.setOffset(0, hit[0]+hit[2]/2, hit[1]+hit[3]);
				
				break;
			case 4:
				extraGroup.setState(4);
				for (int i = 0; i< sprites.length;i++)
					sprites[i].update(500);
				extraGroup.update(500);
				break;
			case 5:
				extraGroup.setState(0);
				for (int i = 0; i< sprites.length;i++) {
					sprites[i].update(500);
				}
				break;
			}
			break;
		case 2:
			hit = scene.getHitBox(1, 0);
			
			counter = 0;
			counter2 = 0;
			pointsEarned = 0;
			countdown.release();
			countdown = null;
			
			sprites[0].setY(320);
			sprites[1].setY(sprites[0].getY());
			
			
			sprites[0].setState(13);
			sprites[1].setState(13);
			
			sprites[0].setX(-sprites[0].getX());
			sprites[1].setX(sprites[0].getX());
			
			extraGroup.setState(0);
			extraGroup.setX(hit[0]);
			extraGroup.setY(hit[1]);

			break;
		}
		
	}

	public void stepBegin() {
		
	}
	

	public void onUpdate() {
		if (phase2 == 2) showPauseMenu();
	}
	
	
	
	
	
	
	
	private void updateObstacles() {
		 int [] hit = new int[5];
		 int [] hit2 = new int[5];
		 int oilingTimer = -1;
		 // difficulty grows every 4 points, capped at 2
		 int level = pointsEarned/4;
		 if (level > 2) level = 2;
		 
		 switch (level) {
		 case 0:
			 for (int i = 0; i< 1; i++) {
				 if (sprites[i].getState() != 0)
					 if ((sprites[i].getY()+sprites[i].getHeight(0)) < 0) {
						 sprites[i].setState(13+(GameManager.randomInt()%5));
						 hit = scene.getHitBox(1, (GameManager.randomInt()%2)+1);
						 sprites[i].setX(hit[0]);
						 sprites[i].setY(320);
						 GameManager.instance.playSound(1);
						 if (extraGroup.getState() != 9) pointsEarned++;
					 }
			 }
			 break;
		 case 1:
			 for (int i = 0; i< 1; i++) {
				 if (sprites[i].getState() != 0)
					 if (sprites[i].getState()>17) {
						 if ((sprites[i].getY()-sprites[i].getHeight(0)) > 320) {
							 hit = scene.getHitBox(1, (GameManager.randomInt()%3)+1);
							 sprites[i].setState(13+(GameManager.randomInt()%5));
							 sprites[i].setX(hit[0]);
							 sprites[i].setY(320);
							 GameManager.instance.playSound(1);
							 if (extraGroup.getState() != 9) pointsEarned++;
						 }
					 } else {
						 if ((sprites[i].getY()+sprites[i].getHeight(0)) < 0) {
							 hit = scene.getHitBox(1, (GameManager.randomInt()%3)+1);
							 sprites[i].setState(18+(GameManager.randomInt()%5));
							 sprites[i].setY(0);
							 GameManager.instance.playSound(1);
							 sprites[i].setX(hit[0]);
							 if (extraGroup.getState() != 9) pointsEarned++;
						 }						 
					 }
			 }
			 break;
		 case 2:
			 
			 for (int i = 0; i< 2; i++) {
				 int j = (i == 0)?1:0;
				 
				 if (sprites[i].getState() != 0)
					 if (sprites[i].getState()<18) {
						 if ((sprites[i].getY()+sprites[i].getHeight(0)) < 0) {
							 sprites[i].setState(0);
							 if (extraGroup.getState() != 9) pointsEarned++;
						 } else if ((sprites[0].getY()+sprites[0].getHeight(0)) < extraGroup.getY()) {
							 if (sprites[j].getState() == 0) {
								 hit = scene.getHitBox(1, (GameManager.randomInt()%3)+1);
								 sprites[j].setState(18+(GameManager.randomInt()%5));
								 sprites[j].setX(hit[0]);
								 sprites[j].setY(0);
								 GameManager.instance.playSound(1);
							 }
						 }
					 } else {
						 if ((sprites[i].getY()-sprites[i].getHeight(0)) > 320) {
							 sprites[i].setState(0);
							 if (extraGroup.getState() != 9) pointsEarned++;
						 } else if ((sprites[i].getY()) > (extraGroup.getY()+extraGroup.getHeight(0))) {
							 if (sprites[j].getState() == 0) {
								 hit = scene.getHitBox(1, (GameManager.randomInt()%3)+1);
								 sprites[j].setState(13+(GameManager.randomInt()%5));
								 sprites[j].setX(hit[0]);
								 sprites[j].setY(320);
								 GameManager.instance.playSound(1);
							 }
						 }
					 }
			 }
		 }

		
		 
		 for (int i = 0; i<sprites.length;i++) {
			 if (sprites[i] == null) continue;
			 sprites[i].getHitBox(hit, 0);
			 hit[0] =sprites[i].getX()+hit[0];
			 hit[1] =sprites[i].getY()+hit[1];
			 
			 extraGroup.getHitBox(hit2, 0);
			 hit2[0] =extraGroup.getX()+hit2[0];
			 hit2[1] =extraGroup.getY()+hit2[1];
			 
			 if (extraGroup.getState() != 9 && SpriteBase.rectsOverlap(hit[0],hit[1],hit[2],hit[3],
					 hit2[0],hit2[1],hit2[2],hit2[3])) {
				 GameManager.instance.playSound(2);
				 extraGroup.setState(9);
			 }
		 }
		 
		 if (extraGroup != null) {
			 extraGroup.update(delta);
			 if (extraGroup.getState() == 9) {
				 if (extraGroup.getTimer() == 0) {
					 progress = (pointsEarned)*200;
					 phase2++;
					 phaseTimer = 0;
					 showLevelResult();
				 }
			 }
			 if (extraGroup.getTimer() == 0)
				 extraGroup.setState(0);
			 
			 for (int i = 0; i<sprites.length;i++)
				 if (sprites[i] != null) sprites[i].update(delta);
			 
		 }
		 
				 
	}
	
	public void handleMenuInput() {
		updateObstacles();
		
		if (extraGroup != null) {
			
			if (extraGroup.getState() == 0) {
				 if (isActionHeld(14)) {
					 extraGroup.setState(5);
				 } else if (isActionHeld(15)) {
					 extraGroup.setState(4);
				 }
			}
			 if (isActionHeld(12)) {
				 showPauseMenu();
			 }
		}
	}

}
