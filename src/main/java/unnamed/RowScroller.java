/*
 * Runs a minigame screen with a band of scrolling rows, in stepped stages. stepSetup loads the
 * background, player, countdown and thirty row sprites, one per call, then plays the tutorial;
 * stage phase 2 resets positions and counters. During play, handlePlayInput calls scrollRows and
 * then checkCollisions. scrollRows waits for the player's animation to run out, then advances the
 * rows and recycles the finished head row to the left end, keeping rowOrder in step.
 * checkCollisions either scores a row or ends the stage, depending on whether action 16 or 17 is
 * held.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RowScroller extends StageScreen {
	/**
	 * Thirty row sprites laid side by side one row width apart, starting at x −480.
	 */
	private Sprite[] rows;
	private Sprite topRow;
	/**
	 * Index into rows of the next row to recycle; it counts down and wraps from 0 back to 29.
	 */
	private int headIndex;
	/**
	 * Permutation of row indices giving paint order, scanned from the end for collisions; it
	 * rotates by one on each recycle.
	 */
	private int[] rowOrder;
	private boolean finished2;
	
	// -- constructors
	
	public RowScroller(int type) {
		super(type);
	}
	
	// -- methods
	
	// initialization
	public void stepLoad() {
		switch (stagePhase) {
		case 0: switch (tutorialStep) {
		case 0:
			// initialize foreground
			if (overlay != null) {
				overlay.release();
				overlay = null;
			}
			overlay = new Scene();
			overlay.allocate(1);
			overlay.addActor(2070, 2058, 0, 0, 0);
			break;
		}
		break;
		}
	}
	
	// drawing
	public void paint(Graphics g) {
		if (stagePhase == 2) {
			// topRow is drawn behind the rows and only in stage phase 2.
			if (topRow != null) topRow.paint(g);
		}
		if (rows != null) {
			for (int i=0; i < rowOrder.length; i ++) {
				rows[rowOrder[i]].paint(g);
			}
		}
		if (player != null) player.paint(g);
		super.paint(g);
	}
	
	// screen setup/transition
	public void stepSetup() {
		int[] frame = new int[5];
		
		switch (stagePhase) {
		case 0: switch (tutorialStep) {
		case 0:
			switch (loadStep) {
			case 0:
				// loadStep runs from 35 down to 1: background, player, countdown and arrays come
				// first, then 30 default steps each create one row, then step 1.
				loadStep = 35;
				break;
			case 1:
				player.advance(500);
				for (int i=0; i < rows.length; i ++) {
					rows[i].advance(500);
				}
				
				tutorialSteps = 7;
				setPadState(34, 37);
				loadStep--;
				break;
			case 32:
				// initialize rows
				if (rows == null) {
					int rowCount = 30;
					rowOrder = new int[rowCount];
					rows = new Sprite[rowCount];
					SpriteCache.loadPair(9218, 9216);
				}
				loadStep--;
				break;
			case 33:
				// initialize countdown
				if (countdown == null) {
					countdown = new Scene();
					countdown.allocate(2);
					countdown.addFrameItem(5123, 5121, 8, 0, 0);
					countdown.addFrameItem(5123, 5121, 8, 0, 0);
				}
				loadStep--;
				break;
			case 34:
				// initialize the player
				if (player == null) {
					player = new Sprite();
					SpriteCache.loadPair(9219, 9217);
					player.setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
				}
				player.setSequence(0);
				player.setX(240);
				player.setY((320-player.getHeight(0))/2);
				loadStep--;
				break;
			case 35:
				// initialize background
				if (background == null) {
					background = new Scene();
					background.allocate(1);
					background.addFrameItem(2064, 2052,  1, 0, 0);
				}
				loadStep--;
				break;
			default:
				// one row per step
				SpriteCache.animSets[SpriteCache.getAnimSetIndex()].fillParts(0,0, frame, 0);
				// loadStep 31 down to 2 maps to index 29 down to 0, e.g. 31 gives x = 29 × width −
				// 480. Rows use the set from step 32's loadPair, and fillParts supplies the width
				// and height in frame.
				rowOrder[loadStep-2] = loadStep-2;
				rows[loadStep-2] = new Sprite();
				rows[loadStep-2].setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
				rows[loadStep-2].setSequence(0);
				rows[loadStep-2].setX(frame[2]*(loadStep-2)-480);
				rows[loadStep-2].setY((320-frame[3])/2);
				loadStep--;
				break;
			}
			break;
		case 1:
			overlay.updateActors();
			for (int i=0; i < rows.length; i ++) {
				rows[i].advance(2100);
			}
			break;
		case 2: {
			overlay.updateActors();
			for (int i=0; i < rows.length; i ++) {
				rows[i].advance(2100);
			}
			
			int[] box = background.getHitBox(0, 3);
			countdown.setFrame(0, 4);
			countdown.setFrame(1, 2);
			countdown.setOffset(0, box[0]+box[2], box[1]+box[2]/2);
			break;
		}
		case 3: {
			overlay.updateActors();
			// Steps 3 to 6 each give one of the last four rows in rowOrder sequence 1, the value
			// checkCollisions gives a scored row. The countdown alternates between items 0 and 1
			// beside background boxes 3 and 4.
			rows[rowOrder[rows.length-1]].setSequence(1);
			for (int i=0; i < rows.length; i++) {
				rows[i].advance(100);
			}
			
			// countdown
			int[] box = background.getHitBox(0, 4);
			countdown.setFrame(0, 2);
			countdown.setFrame(1, 4);
			countdown.setOffset(1, box[0]+box[2], box[1]+box[2]/2);
			break;
		}
		case 4: {
			overlay.updateActors();
			rows[rowOrder[rows.length-2]].setSequence(1);
			for (int i=0; i < rows.length; i++) {
				rows[i].advance(100);
			}
			
			// countdown
			int[] box = background.getHitBox(0, 3);
			countdown.setFrame(0, 4);
			countdown.setFrame(1, 2);
			countdown.setOffset(0, box[0]+box[2], box[1]+box[2]/2);
			break;
		}
		case 5: {
			overlay.updateActors();
			rows[rowOrder[rows.length-3]].setSequence(1);
			for (int i=0; i < rows.length; i++) {
				rows[i].advance(100);
			}
			
			// countdown
			int[] box = background.getHitBox(0, 4);
			countdown.setFrame(0, 2);
			countdown.setFrame(1, 4);
			countdown.setOffset(1, box[0]+box[2], box[1]+box[2]/2);
			break;
		}
		case 6: {
			overlay.updateActors();
			rows[rowOrder[rows.length-4]].setSequence(1);
			for (int i=0; i < rows.length; i++) {
				rows[i].advance(100);
			}
			
			// countdown
			int[] box = background.getHitBox(0, 3);
			countdown.setFrame(0, 4);
			countdown.setFrame(1, 2);
			countdown.setOffset(0, box[0]+box[2], box[1]+box[2]/2);
			break;
		}
		case 7:
			for (int i=0; i < rows.length; i ++) {
				rows[i].advance(100);
			}
			break;
		}
		break;
		// reset state
		case 2:
			counter = 0;
			pointsEarned = 0;
			// headIndex 29 with an identity rowOrder matches the rows' restored left-to-right
			// layout.
			headIndex = 29;
			finished2 = false;
			
			countdown.release();
			countdown = null;
			
			topRow = null;
			
			// player
			player.setSequence(0);
			player.setX(240);
			player.setY((320-player.getHeight(0))/2);
			
			// rows
			rows[0].getHitBox(frame, 0);
			
			for (int i=0; i < rows.length; i ++) {
				rowOrder[i] = i;
				rows[i].setSequence(0);
				rows[i].setX(frame[2]*i-480);
				rows[i].setY((320-frame[3])/2);
			}
			break;
		}
	}
	
	// level initialization ended
	public void stepBegin() {}
	
	public void onPause() {
		if (stagePhase == 2) showPauseMenu();
	}
	
	// user input
	public void handlePlayInput() {
		scrollRows();
		checkCollisions();
		
		if (isActionHeld(12)) showPauseMenu();
	}
	
	// level controls
	
	private void scrollRows() {
		int[] frame = new int[5];
		
		player.advance(frameDelta);
		// Rows stay still until the player's animation runs out. topRow is then created once from
		// the player's pair, with sequence 1 at the player's height, and the player switches to
		// sequence 2.
		if (player.getLoopsLeft() == 0) {
			if (topRow == null) {
				topRow = new Sprite();
				SpriteCache.loadPair(9219, 9217);
				topRow.setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
				topRow.setSequence(1);
				topRow.setX(240);
				topRow.setY(player.getY());
				
				player.setSequence(2);
			}
			
			// A finished head row returns to sequence 0 and is placed one width left of the row
			// after it, with row 29 going left of row 0. rowOrder then rotates right, so [0, 1, …,
			// 29] becomes [29, 0, …, 28].
			if (rows[headIndex].getLoopsLeft() == 0) {
				rows[headIndex].setSequence(0);
				rows[headIndex].getHitBox(frame, 0);
				if (headIndex == rows.length-1) rows[headIndex].setX(rows[0].getX()-frame[2]);
				else rows[headIndex].setX(rows[headIndex+1].getX()-frame[2]);
				
				int temp = rowOrder[rowOrder.length-1];
				for (int i=rowOrder.length-1; i > 0; i --) {
					rowOrder[i] = rowOrder[i-1];
				}
				rowOrder[0] = temp;
				
				headIndex --;
				if (headIndex < 0) headIndex = rows.length-1;
			}
			
			for (int i=rows.length-1; i >= 0; i --) {
				rows[i].advance(frameDelta);
			}
		}
		
	}
	
	// checks the player against the rows, at most one row per frame
	private void checkCollisions() {
		int[] playerFrame = new int[5];
		int[] frame = new int[5];
		boolean collided = false;
		
		// player
		player.getHitBox(playerFrame, 0);
		playerFrame[0] += player.getX();
		playerFrame[1] += player.getY();
		
		// Scans rowOrder from the end and stops testing after the first overlap; rows already at
		// sequence 1 are skipped.
		for (int i=rowOrder.length-1; i >= 0; i --) {
			if (!collided) {
				if (rows[rowOrder[i]].getSequence() == 0) {
					// With neither action 16 nor 17 held, an overlap with hit box 2 ends the stage
					// at 20 progress per point (12 points give 240). With either held, an overlap
					// with hit box 1 scores the row and sets sequence 1, so it cannot score again.
					if (!isActionHeld(16) && !isActionHeld(17)) {
						rows[rowOrder[i]].getHitBox(frame, 2);
						frame[0] += rows[rowOrder[i]].getX();
						frame[1] += rows[rowOrder[i]].getY();
						if (SpriteBase.rectsOverlap(playerFrame[0], playerFrame[1], playerFrame[2], playerFrame[3],
								frame[0], frame[1], frame[2], frame[3])) {
							GameManager.instance.playSound(2);
							
							progress = pointsEarned*20;
							
							stagePhase ++;
							tutorialStep = 0;
							showLevelResult();
							
							collided = true;
						}
					} else {
						rows[rowOrder[i]].getHitBox(frame, 1);
						frame[0] += rows[rowOrder[i]].getX();
						frame[1] += rows[rowOrder[i]].getY();
						if (SpriteBase.rectsOverlap(playerFrame[0], playerFrame[1], playerFrame[2], playerFrame[3],
								frame[0], frame[1], frame[2], frame[3])) {
							rows[rowOrder[i]].setSequence(1);
							pointsEarned ++;
							
							collided = true;
						}
					}
				}
			}
		}
	}
}
