/*
 * Runs a stacking minigame screen in stepped stages. stepLoad builds the overlay one item per
 * call, and stepSetup counts loadStep down to load the background, the piece column, the player
 * and the countdown, then plays the tutorial steps; stage phase 2 resets everything for play.
 * During play, handlePlayInput first scrolls the column. Then, if the player's animation has run
 * out and action 17 is held, it reads pieces 0–2 to pick a column and a player sequence and calls
 * placePiece. placePiece scores a point for an aligned drop or sets missed, after which
 * scrollPieces plays the fall and ends the stage with progress based on the points.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PieceStacker extends StageScreen {
	/**
	 * Column of pieces, with y growing with index. Each sequence is a base value of 0 or 1, or
	 * that value plus 2 after placePiece.
	 */
	private Sprite[] pieces;
	/**
	 * Set by a misaligned drop; while true, scrollPieces runs the failure path until the stage
	 * ends, and the phase 2 reset clears it.
	 */
	private boolean missed;
	
	// -- constructors ----------------------------------------------------
	
	public PieceStacker(int type) {
		super(type);
	}
	
	// -- methods
	
	// initialization
	public void stepLoad() {
		switch (stagePhase) {
		case 0: switch (tutorialStep) {
		case 0:
			// Called repeatedly: case 0 allocates three slots and sets initStep to 3, then each
			// call adds one item and counts down. Item 0 therefore comes from case 3, and items 1
			// and 2 both exist by the time case 1 offsets them.
			switch (initStep) {
			case 0: if (overlay != null) {
						overlay.release();
						overlay = null;
					}
					overlay = new Scene();
					initStep = 3;
					overlay.allocate(initStep);
					break;
					
			case 1: overlay.addFrameItem(4106, 4099, 1, 0, 0);
					// Both items sit at x 240 and are centred vertically within 320 by their own
					// heights.
					overlay.setOffset(1, 240, (320-overlay.getHeight(1))/2);
					overlay.setOffset(2, 240, (320-overlay.getHeight(2))/2);
					initStep--;
					break;
					
			case 2:	overlay.addFrameItem(4106, 4099, 0, 0, 0);
					initStep--;
					break;
					
			case 3: overlay.addFrameItem(2070, 2058, 0, 0, 0);
					initStep--;
					break;
			}
			break;
		}
		break;
		}
	}
	
	// drawing
	public void paint(Graphics g) {
		if (pieces != null) {
			for (int i=0; i < pieces.length; i ++) {
				pieces[i].paint(g);
			}
		}
		if (player != null) player.paint(g);
		super.paint(g);
	}
	
	// screen setup/transition
	public void stepSetup() {
		int[] frame = new int[5];
		int[] tempFrame = new int[5];
		
		switch (stagePhase) {
		case 0: switch (tutorialStep) {
		case 0:
			switch (loadStep) {
			case 0:
				// loadStep runs from 6 down to 1, one step per call. Pieces are allocated in step
				// 5 before being filled in step 4, and the countdown in step 2 is placed from
				// pieces[2]'s position.
				loadStep = 6;
				break;
			case 1:
				tutorialSteps = 6;
				setPadState(34, 37);
				loadStep --;
				break;
			case 2:
				// initialize countdown
				pieces[2].getHitBox(frame, 0);
				frame[0] += pieces[2].getX();
				frame[1] += pieces[2].getY();
				
				if (countdown == null) {
					countdown = new Scene();
					countdown.allocate(2);
					// Countdown item 0 sits at the right edge of pieces[2]'s hit box in screen
					// coordinates.
					countdown.addFrameItem(5123, 5121, 9, frame[0]+frame[2], frame[1]);
					countdown.addFrameItem(5123, 5121, 8, 0, 0);
				}
				loadStep --;
				break;
			case 3:
				frame = overlay.getHitBox(1, 1);
				
				// set up position
				if (player == null) {
					player = new Sprite();
					SpriteCache.loadPair(6147, 6145);
					player.setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
					player.setSequence(1);
					player.setX(frame[0]+frame[2]);
					player.setY(frame[1]-overlay.getOffsetY(1));
				}
				loadStep --;
				break;
			case 4:
				// initialize pieces
				frame = overlay.getHitBox(1, 2);
				
				// Pieces take the animation set loaded in step 5; step 3 loads the player's pair
				// only afterwards. Each piece is placed one hit-box height below the previous one,
				// starting from the top of overlay box (1, 2).
				for (int i=0; i < pieces.length; i ++) {
					pieces[i] = new Sprite();
					pieces[i].setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
					if (i < 2) pieces[i].setSequence(0);
					else pieces[i].setSequence(GameManager.randomInt()%2);
					pieces[i].getHitBox(tempFrame, 0);
					pieces[i].setX(240);
					pieces[i].setY(frame[1]+tempFrame[3]*i-overlay.getOffsetY(1));
				}
				// These overrides index up to 4, so at least five pieces are needed: a box height
				// of 64 gives 320/64 = 5, while 65 gives only 4.
				pieces[2].setSequence(1);
				pieces[3].setSequence(0);
				pieces[4].setSequence(0);
				loadStep --;
				break;
			case 5:
				// allocate pieces
				if (pieces == null) {
					SpriteCache.loadPair(6146, 6144);
					SpriteCache.animSets[SpriteCache.getAnimSetIndex()].measureFrame(6, 0, frame);
					// One piece per box height in 320, e.g. a height of 40 gives 8 pieces.
					pieces = new Sprite[320/overlay.getHitBox(1, 2)[3]];
				}
				loadStep --;
				break;
			case 6:
				// initialize background
				if (background == null) {
					background = new Scene();
					background.allocate(4);
					background.addFrameItem(2065, 2053, 1, 240, 0);
					int[] box = background.getHitBox(0, 2);
					background.addFrameItem(2067, 2055,  1, box[0]+box[2], box[1]);
					int[] platform = background.getHitBox(1, 0);
					background.addActor(2067, 2055,  0, platform[0]+platform[2], platform[1]);
					background.addFrameItem(2064, 2052,  3, 0, 0);
				}
				loadStep --;
				break;
			}
			break;
		case 1:
			// Odd tutorial steps show a placement in columns 1, 3 and 2 in turn. Countdown item 1
			// is centred under background box (1, column), the player takes the sequence
			// handlePlayInput would pick (2, 6, 1), and the pieces switch to their +2 values.
			frame = background.getHitBox(1, 1);
			countdown.setFrame(1, 5);
			countdown.setOffset(1, frame[0]+frame[2]/2, frame[1]+frame[3]);
			
			player.setSequence(2);
			
			for (int i=0; i < pieces.length; i ++) {
				pieces[i].setSequence(pieces[i].getSequence()+2);
				pieces[i].advance(250);
			}
			
			player.advance(250);
			
			pieces[2].getHitBox(frame, 0);
			frame[0] += pieces[2].getX();
			frame[1] += pieces[2].getY();
			
			countdown.setOffset(0, frame[0], frame[1]);
			break;
		case 2:
			// Even tutorial steps repeat scrollPieces' shift: each piece copies the next piece's
			// base value and moves down one piece height, and the last piece draws a new random 0
			// or 1.
			pieces[0].getHitBox(frame, 0);
			for (int i=0; i < pieces.length; i ++) {
				pieces[i].advance(250);
				
				if (i != pieces.length-1) pieces[i].setSequence(pieces[i+1].getSequence()-2);
				else pieces[i].setSequence(GameManager.randomInt()%2);
				pieces[i].setY(pieces[i].getY()+frame[3]);
			}
			
			player.advance(250);
			
			background.updateActors();
			
			pieces[2].getHitBox(frame, 0);
			frame[0] += pieces[2].getX();
			frame[1] += pieces[2].getY();
			
			countdown.setOffset(0, frame[0]+frame[2], frame[1]);
			countdown.setFrame(0, 8);
			countdown.setFrame(1, 2);
			break;
		case 3:
			frame = background.getHitBox(1, 3);
			countdown.setFrame(1, 5);
			countdown.setOffset(1, frame[0]+frame[2]/2, frame[1]+frame[3]);
			
			player.setSequence(6);
			
			for (int i=0; i < pieces.length; i ++) {
				pieces[i].setSequence(pieces[i].getSequence()+2);
				pieces[i].advance(250);
			}
			
			player.advance(250);
			
			frameDelta += 1000;
			background.updateActors();
			
			pieces[2].getHitBox(frame, 0);
			frame[0] += pieces[2].getX();
			frame[1] += pieces[2].getY();
			
			countdown.setOffset(0, frame[0]+frame[2], frame[1]);
			break;
		case 4:
			pieces[0].getHitBox(frame, 0);
			for (int i=0; i < pieces.length; i ++) {
				pieces[i].advance(250);
				
				if (i != pieces.length-1) pieces[i].setSequence(pieces[i+1].getSequence()-2);
				else pieces[i].setSequence(GameManager.randomInt()%2);
				pieces[i].setY(pieces[i].getY()+frame[3]);
			}
			
			player.advance(250);
			
			frameDelta += 400;
			background.updateActors();
			pieces[2].getHitBox(frame, 0);
			frame[0] += pieces[2].getX();
			frame[1] += pieces[2].getY();
			countdown.setOffset(0, frame[0]+frame[2], frame[1]);
			countdown.setFrame(0, 6);
			countdown.setFrame(1, 2);
			break;
		case 5:
			frame = background.getHitBox(1, 2);
			countdown.setFrame(1, 5);
			countdown.setOffset(1, frame[0]+frame[2]/2, frame[1]+frame[3]);
			
			player.setSequence(1);
			
			for (int i=0; i < pieces.length; i ++) {
				pieces[i].setSequence(pieces[i].getSequence()+2);
				pieces[i].advance(250);
			}
			
			player.advance(250);
			
			pieces[2].getHitBox(frame, 0);
			frame[0] += pieces[2].getX();
			frame[1] += pieces[2].getY();
			
			countdown.setOffset(0, frame[0]+frame[2], frame[1]);
			break;
		case 6:
			pieces[0].getHitBox(frame, 0);
			for (int i=0; i < pieces.length; i ++) {
				pieces[i].advance(250);
				
				if (i != pieces.length-1) pieces[i].setSequence(pieces[i+1].getSequence()-2);
				else pieces[i].setSequence(GameManager.randomInt()%2);
				pieces[i].setY(pieces[i].getY()+frame[3]);
			}
			
			player.advance(250);
			
			frameDelta += 500;
			background.updateActors();
			countdown.setFrame(0, 2);
			countdown.setFrame(1, 2);
			break;
		}
		break;
		// reset state
		case 2:
			// Prepares for play: the countdown is released, and the player and pieces return to
			// their step 3 and 4 positions with fresh random values. Background item 2 goes back
			// to frame 0 at the right edge of box (1, 0).
			counter = 0;
			pointsEarned = 0;
			
			countdown.release();
			countdown = null;
			
			frame = overlay.getHitBox(1, 1);
			
			player.setSequence(1);
			player.setX(frame[0]+frame[2]);
			player.setY(frame[1]-overlay.getOffsetY(1));
			
			tempFrame = overlay.getHitBox(1, 2);
			
			for (int i=0; i < pieces.length; i ++) {
				if (i < 2) pieces[i].setSequence(0);
				else pieces[i].setSequence(GameManager.randomInt()%2);
				pieces[i].getHitBox(frame, 0);
				pieces[i].setX(240);
				pieces[i].setY(tempFrame[1]+frame[3]*i-overlay.getOffsetY(1));
			}
			
			tempFrame = background.getHitBox(1, 0);
			background.setOffset(2, tempFrame[0]+tempFrame[2], tempFrame[1]);
			background.setFrame(2, 0);
			
			missed = false;
			break;
		}
	}
		
	// level initialization ended
	public void stepBegin() {}
	
	public void onPause() {
		// The pause menu opens only during play, stage phase 2.
		if (stagePhase == 2) showPauseMenu();
	}
	
	// user input
	public void handlePlayInput() {
		int state1 = 0;
		int state2 = 0;
		int state3 = 0;
		
		// scroll column pieces
		scrollPieces();
		
		if (player != null) {
			// While the player's animation still has loops left, held input is ignored.
			if (player.getLoopsLeft() == 0) {
				if (isActionHeld(17)) {
					state1 = pieces[0].getSequence();
					state2 = pieces[1].getSequence();
					state3 = pieces[2].getSequence();
					
					GameManager.instance.playSound(1);
					
					// The column works out as 2 + state2 − state3 (state2 1 and state3 0 give 3);
					// state1 only changes the player sequence. If piece 0 or 1 holds anything
					// other than 0 or 1, no branch matches, but the sound has already played.
					if (state1 == 0 && state2 == 0) {
						if (state3 == 0) {
							placePiece(2);
							player.setSequence(1);
						} else {
							placePiece(1);
							player.setSequence(2);
						}
					} else if (state1 == 1 && state2 == 0) {
						if (state3 == 0) {
							placePiece(2);
							player.setSequence(7);
						} else {
							placePiece(1);
							player.setSequence(8);
						}
					} else if (state1 == 0 && state2 == 1) {
						if (state3 == 0) {
							placePiece(3);
							player.setSequence(6);
						} else {
							placePiece(2);
							player.setSequence(5);
						}
					} else if (state1 == 1 && state2 == 1) {
						if (state3 == 0) {
							placePiece(3);
							player.setSequence(4);
						} else {
							placePiece(2);
							player.setSequence(3);
						}
					}
				}
			}
		}
		
		if (isActionHeld(12)) showPauseMenu();
	}
	
	// level controls
	
	private void scrollPieces() {
		if (background != null) background.updateActors();
		if (player != null) {
			player.advance(frameDelta);
			// Sequence 9 and its sound are set again each time the player's animation runs out.
			// The stage ends only when the player's x drops below 0, e.g. 7 points give progress
			// 1400.
			if (missed) {
				if (player.getLoopsLeft() == 0) {
					GameManager.instance.playSound(2);
					player.setSequence(9);
				}
				if (player.getX() < 0) {
					progress = pointsEarned*200;
					
					stagePhase ++;
					tutorialStep = 0;
					showLevelResult();
				}
			}
		}
		
		if (pieces != null) {
			int[] frame = new int[5];
			// Piece 0's hit-box height serves as the step for every piece.
			pieces[0].getHitBox(frame, 0);
			// Ascending order matters: piece i reads piece i+1 before that piece is shifted, so
			// i+1 still carries its +2 value and subtracting 2 yields its base value.
			for (int i=0; i < pieces.length; i ++) {
				pieces[i].advance(frameDelta);
				if (pieces[i].getLoopsLeft() == 0) {
					if (i != pieces.length-1) pieces[i].setSequence(pieces[i+1].getSequence()-2);
					else pieces[i].setSequence(GameManager.randomInt()%2);
					pieces[i].setY(pieces[i].getY()+frame[3]);
				}
			}
		}
	}
	
	/**
	 * Judges the drop by the horizontal centre of background item 2 against column box (1,
	 * column). A centre at 120 (x 100, width 40) within a box spanning 90 to 140 is accurate, and
	 * either edge counts as inside.
	 */
	private boolean placePiece(int column) {
		boolean accurate = true;
		int[] pieceFrame = background.getHitBox(2, 0);
		int[] platformFrame = background.getHitBox(1, column);
		if (pieceFrame[0]+pieceFrame[2]/2 < platformFrame[0]) {
			accurate = false;
		} else if (pieceFrame[0]+pieceFrame[2]/2 > platformFrame[0]+platformFrame[2]) {
			accurate = false;
		}
		
		for (int i=0; i < pieces.length; i ++) {
			// scrollPieces later removes this +2 as each piece's animation runs out.
			pieces[i].setSequence(pieces[i].getSequence()+2);
		}
		
		if (!accurate) {
			missed = true;
		} else {
			pointsEarned ++;
		}
		
		// animate platform
		int frameIndex = background.getFrameIndex(2);
		// The platform frame moves up one group of three for every 10 points, and column − 1
		// selects the frame within the group. E.g. 20 points in column 3 give 2*3 + 2 = 8, and
		// from 59 on the frame is held at 57–59.
		if (frameIndex/3 < pointsEarned/10) {
			int nextFrame = pointsEarned/10*3+(column-1);
			if (nextFrame >= 59) nextFrame = 57+(column-1);
			if (column == 2) {
				// For column 2 only, the actor parameter is adjusted according to the column the
				// previous frame showed (frameIndex % 3).
				int frameDiff = background.getActorParam(2);
				background.setFrame(2, nextFrame);
				switch (frameIndex % 3) {
				case 0:
					if (frameDiff >= 2) background.setActorParam(2, 2);
					break;
				case 1:
					if (frameDiff == 1 || frameDiff == 3) background.setActorParam(2, frameDiff+1);
					else background.setActorParam(2, frameDiff);
					break;
				case 2:
					if (frameDiff < 2) background.setActorParam(2, 2);
					break;
				}
			} else {
				background.setFrame(2, nextFrame);
			}
			// Re-anchors item 2 by column: column 1 at the box's right edge, column 2 half the
			// width difference further left, and column 3 the full difference, i.e. at box x plus
			// piece width.
			switch (nextFrame % 3) {
			case 0:
				background.setOffset(2, platformFrame[0]+platformFrame[2],
						platformFrame[1]);
				break;
			case 1:
				background.setOffset(2, platformFrame[0]
						+platformFrame[2]-(platformFrame[2]-pieceFrame[2])/2,
						platformFrame[1]);
				break;
			case 2:
				background.setOffset(2, platformFrame[0]
						+platformFrame[2]-(platformFrame[2]-pieceFrame[2]),
						platformFrame[1]);
				
				break;
			}
		}
		
		return accurate;
	}
}
