/*
 * Runs one scrolling stage: stepLoad builds a four-item overlay and stepSetup builds the
 * background, obstacles, player and countdown, each one item per call, counting its step field
 * down to 0. A stage phase 2 setup resets the scrolling state. During play, handlePlayInput calls
 * advanceScroll and then reads keys. Every 500 ms advanceScroll changes counter by the player
 * bias, a random drift step and a correction taken from the player's frame. Each call then steps
 * the player one frame toward the frame that counter selects, and moves the obstacles vertically
 * by the current drift step. The bias, the drift fields and counter carry over from one call to
 * the next.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * ScrollScene — Scrolling stage.
 * <p>
 * A character sprite (animation set 0x2802) changes its frame towards a
 * target chosen from {@link #counter}. Every 500ms the counter is changed
 * by a random drift, a player-controlled bias and a correction derived
 * from the current frame.
 * <p>
 * Multiple small sprites (animation set 0x2803) serve as obstacles that
 * scroll left and wrap around when off-screen.
 */
public class ScrollScene extends StageScreen {

    /** Accumulator for the 500ms step timer (ms). */
    private int sceneTimer;

    /** Drift direction; when true, new drift steps are negative. */
    private boolean turning;

    /**
     * Drift magnitude at which the drift direction reverses; grows each
     * time it is exceeded.
     */
    private int turnLimit;

    /**
     * Drift accumulated in the current direction. Accumulates
     * {@link #stepDelta} each 500ms tick until {@link #turnLimit} is exceeded.
     */
    private int drift;

    /**
     * Player-controlled bias added to {@link #counter} each 500ms tick.
     * Directional input decrements/increments this.
     */
    private int speedBias;

    /**
     * Current random drift step (-4 to 4), or 0 between drift runs.
     */
    private int stepDelta;

    /** Correction from the character frame (frame - 3, or ±1 at frame 3). */
    private int accel;

    /**
     * Array of obstacle sprites that scroll right-to-left across the
     * screen, wrapping to the right when they exit.
     */
    private Sprite[] obstacles;

    public ScrollScene(int stageIndex) {
        super(stageIndex);
    }

    @Override
    public void stepLoad() {
        // Only stage phase 0 with tutorial step 0 builds anything; in every other case initStep is
        // left as it is, so init(), which zeroes initStep first, leaves its load loop after a
        // single call.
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
                                // The overlay is rebuilt from scratch each time. initStep is set
                                // to 4 and the slot count matches it, so the cases below run as 4,
                                // 3, 2, 1, add their items in that order, and bring the counter
                                // back to 0 to end the phase.
                                overlay = new Scene();
                                initStep = 4;
                                overlay.allocate(initStep);
                                break;
                            case 1: {
                                // Reads the hit box of item 1, so this must run after case 3 has
                                // added that item; the new item is placed at the box's top-left
                                // corner.
                                int[] hitBox = overlay.getHitBox(1, 0);
                                overlay.addFrameItem(0x1802, 0x1800, 5, hitBox[0], hitBox[1]);
                                initStep--;
                                break;
                            }
                            case 2:
                                overlay.addFrameItem(0x100A, 0x1003, 1, 0, 0);
                                // Cases 4 and 3 have already run, so items 1 and 2 exist to be
                                // positioned. The y value centres each item in 320 pixels, e.g. a
                                // height of 100 gives (320 - 100) / 2 = 110.
                                overlay.setOffset(1, 240, (320 - overlay.getHeight(1)) / 2);
                                overlay.setOffset(2, 240, (320 - overlay.getHeight(2)) / 2);
                                initStep--;
                                break;
                            case 3:
                                overlay.addFrameItem(0x100A, 0x1003, 0, 0, 0);
                                initStep--;
                                break;
                            case 4:
                                overlay.addFrameItem(0x0816, 0x080A, 0, 0, 0);
                                initStep--;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void drawScore(Graphics g) {
        // Points grow by frameDelta / 10 per call, so dividing by 100 shows about one unit per
        // second of play, e.g. 2550 points display as 25.
        GameManager.renderer.drawString(
                g,
                (pointsEarned / 100) + "",
                240 - GameManager.renderer.getHeight(),
                320 - GameManager.renderer.getHeight() * 2,
                40);
    }

    @Override
    public void paint(Graphics g) {
        // The drawing order sets the layering: obstacles cover the player, and super.paint runs
        // last, so anything it draws lies over both.
        if (player != null) {
            player.paint(g);
        }
        if (obstacles != null) {
            for (int i = 0; i < obstacles.length; i++) {
                obstacles[i].paint(g);
            }
        }
        super.paint(g);
    }

    @Override
    public void stepSetup() {
        switch (stagePhase) {
            case 0:
                switch (tutorialStep) {
                    case 0:
                        // Load scene phase — build all child components
                        switch (loadStep) {
                            // A call with loadStep 0 sets it to 4 and builds nothing. Later calls
                            // then run cases 4 to 1, building the background, obstacles, player
                            // and countdown in that order, and loadStep returns to 0.
                            case 0:
                                loadStep = 4;
                                break;
                            case 1:
                                // Countdown scene
                                if (countdown == null) {
                                    countdown = new Scene();
                                    countdown.allocate(1);
                                    countdown.addFrameItem(0x1403, 0x1401, 2, 0, 0);
                                }
                                // tutorialSteps is set to 8, the number of tutorial cases below.
                                // In setPadState, 34 matches no case, so the first indicator keeps
                                // its frame, while 0x25 shows frame 4 on the second.
                                tutorialSteps = 8;
                                setPadState(34, 0x25);
                                loadStep--;
                                break;
                            case 2: {
                                // Character sprite
                                int[] hitBox = overlay.getHitBox(3, 0);
                                if (player == null) {
                                    player = new Sprite();
                                    SpriteCache.loadPair(0x2802, 0x2800);
                                    player.setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
                                }
                                player.setSequence(3);
                                player.setX(hitBox[0]);
                                player.setY(hitBox[1]);
                                loadStep--;
                                break;
                            }
                            case 3:
                                // Obstacle sprites (scroll across the screen)
                                if (obstacles == null) {
                                    SpriteCache.loadPair(0x2803, 0x2801);
                                    obstacles = new Sprite[6];
                                    for (int i = 0; i < 6; i++) {
                                        obstacles[i] = new Sprite();
                                        obstacles[i].setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
                                        // Each obstacle gets a random sequence and position: x is
                                        // 120 plus randomInt() % 120 and y is 80 plus randomInt()
                                        // % 160. The array is built only once, so a later setup
                                        // keeps the old positions.
                                        obstacles[i].setSequence(GameManager.randomInt() % 6);
                                        obstacles[i].setX(120 + GameManager.randomInt() % 120);
                                        obstacles[i].setY(80 + GameManager.randomInt() % 160);
                                    }
                                }
                                loadStep--;
                                break;
                            case 4:
                                // Background scene
                                if (background == null) {
                                    background = new Scene();
                                    background.allocate(1);
                                    background.addFrameItem(0x0810, 0x0804, 1, 0, 0);
                                }
                                loadStep--;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        // Tutorial steps 1 to 6 advance each obstacle by 500 ms and move it down
                        // by twice its frame-0 height; steps 7 and 8 move it right by twice its
                        // width instead. Each step also sets the player sequence it shows.
                        for (int i = 0; i < obstacles.length; i++) {
                            obstacles[i].advance(500);
                            obstacles[i].setY(obstacles[i].getY() + obstacles[i].getHeight(0) * 2);
                        }
                        player.setSequence(2);
                        break;
                    case 2: {
                        for (int i = 0; i < obstacles.length; i++) {
                            obstacles[i].advance(500);
                            obstacles[i].setY(obstacles[i].getY() + obstacles[i].getHeight(0) * 2);
                        }
                        player.setSequence(1);
                        int[] hitBox0 = background.getHitBox(0, 4);
                        countdown.setFrame(0, 5);
                        // The countdown marker sits at the bottom centre of background hit box 4,
                        // e.g. a box of {10, 20, 40, 30} gives (10 + 20, 20 + 30) = (30, 50).
                        countdown.setOffset(0, hitBox0[0] + hitBox0[2] / 2, hitBox0[1] + hitBox0[3]);
                        break;
                    }
                    case 3:
                        for (int i = 0; i < obstacles.length; i++) {
                            obstacles[i].advance(500);
                            obstacles[i].setY(obstacles[i].getY() + obstacles[i].getHeight(0) * 2);
                        }
                        player.setSequence(2);
                        break;
                    case 4:
                        for (int i = 0; i < obstacles.length; i++) {
                            obstacles[i].advance(500);
                            obstacles[i].setY(obstacles[i].getY() + obstacles[i].getHeight(0) * 2);
                        }
                        player.setSequence(3);
                        countdown.setFrame(0, 2);
                        break;
                    case 5:
                        for (int i = 0; i < obstacles.length; i++) {
                            obstacles[i].advance(500);
                            obstacles[i].setY(obstacles[i].getY() + obstacles[i].getHeight(0) * 2);
                        }
                        player.setSequence(4);
                        break;
                    case 6: {
                        for (int i = 0; i < obstacles.length; i++) {
                            obstacles[i].advance(500);
                            obstacles[i].setY(obstacles[i].getY() + obstacles[i].getHeight(0) * 2);
                        }
                        player.setSequence(5);
                        int[] hitBox1 = background.getHitBox(0, 3);
                        countdown.setFrame(0, 4);
                        // Here the marker sits at the right edge and vertical middle of hit box 3,
                        // e.g. {10, 20, 40, 30} gives (50, 35).
                        countdown.setOffset(0, hitBox1[0] + hitBox1[2], hitBox1[1] + hitBox1[3] / 2);
                        break;
                    }
                    case 7:
                        for (int i = 0; i < obstacles.length; i++) {
                            obstacles[i].advance(500);
                            obstacles[i].setX(obstacles[i].getX() + obstacles[i].getWidth(0) * 2);
                        }
                        player.setSequence(4);
                        break;
                    case 8:
                        for (int i = 0; i < obstacles.length; i++) {
                            obstacles[i].advance(500);
                            obstacles[i].setX(obstacles[i].getX() + obstacles[i].getWidth(0) * 2);
                        }
                        player.setSequence(3);
                        countdown.setFrame(0, 2);
                        break;
                    default:
                        break;
                }
                break;
            case 2: {
                // Reset the character and all scrolling state
                int[] hitBox = overlay.getHitBox(3, 0);
                player.setSequence(3);
                player.setX(hitBox[0]);
                player.setY(hitBox[1]);
                countdown.release();
                countdown = null;
                counter = 0;
                sceneTimer = 0;
                pointsEarned = 0;
                turnLimit = 20;
                drift = 0;
                speedBias = 0;
                accel = 0;
                stepDelta = 0;
                turning = GameManager.randomInt() % 2 == 0;
                GameManager.instance.playSound(1);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void stepBegin() {
        // Zeroes the idle counter inherited from GameScreen at the end of each init sequence.
        idleTicks = 0;
    }

    @Override
    public void onPause() {
        // In phase 2, open the pause menu
        if (stagePhase == 2) {
            // In every other stage phase a pause request is ignored.
            showPauseMenu();
        }
    }

    /**
     * Main scrolling logic: advances the 500ms step timer, computes
     * the new counter offset, steps the character frame, scrolls
     * obstacles, and detects level end.
     */
    private void advanceScroll() {
        sceneTimer += frameDelta;
        // Points follow frame time, one per 10 ms; the remainder of each division is dropped, so a
        // 15 ms frame adds only 1.
        pointsEarned += frameDelta / 10;

        // At most one tick fires per call, and the leftover time carries over, e.g. sceneTimer
        // 1200 ticks now, leaves 700, and ticks again on the next call.
        if (sceneTimer > 500) {
            // Every 500ms tick, determine the drift step
            if (stepDelta == 0) {
                // No drift run active — pick a random step (0-4 range)
                int step = GameManager.randomInt() % 5;
                // If the remainder is 0, stepDelta stays 0 and a new step is drawn on the next
                // tick.
                stepDelta = turning ? -step : step;
            } else {
                // Drift run active — accumulate drift
                drift += stepDelta;
                // On the tick that picks a step, the step goes into counter but not yet into
                // drift. Example: with turnLimit 20 and stepDelta 3, drift reaches 21 after seven
                // more ticks, so turnLimit becomes 23, the run ends and the direction flips.
                if (Math.abs(drift) > turnLimit) {
                    // Drifted too far — reverse direction
                    turnLimit += Math.abs(stepDelta);
                    stepDelta = 0;
                    drift = 0;
                    turning = !turning;
                }
            }

            // The character frame index influences the counter
            int offset = player.getSequence() - 3;
            // Feedback from the frame: frames above 3 push counter up and frames below push it
            // down, e.g. frame 5 adds 2 and frame 1 subtracts 2, while frame 3 leans by 1 toward
            // the drift direction.
            if (offset == 0) {
                accel = turning ? -1 : 1;
            } else {
                accel = offset;
            }

            // Example: speedBias 1, stepDelta -3 and accel 2 leave counter unchanged.
            counter += speedBias + stepDelta + accel;
            sceneTimer -= 500;
        }

        if (player != null) {
            player.advance(frameDelta);

            // Map the counter to a target frame index
            int frameTarget;
            // Example: counter -30 selects frame 2, 60 selects frame 5, and 100 or more selects
            // frame 6.
            if (counter < -110) {
                frameTarget = 0;
            } else if (counter < -50) {
                frameTarget = 1;
            } else if (counter < -10) {
                frameTarget = 2;
            } else if (counter < 10) {
                frameTarget = 3;
            } else if (counter < 50) {
                frameTarget = 4;
            } else if (counter < 100) {
                frameTarget = 5;
            } else {
                frameTarget = 6;
            }

            // Frames 0 and 6 are final; the character no longer steps there
            int currentFrame = player.getSequence();
            // The player moves at most one frame per call, not per tick, and never leaves frame 0
            // or 6. Sound 2 plays on every stepping call while the target is 0 or 6, e.g. three
            // times going from 3 to 6 if the target stays put.
            if (currentFrame != 0 && currentFrame != 6) {
                if (currentFrame < frameTarget) {
                    player.setSequence(currentFrame + 1);
                } else if (currentFrame > frameTarget) {
                    player.setSequence(currentFrame - 1);
                }
                if (frameTarget == 0 || frameTarget == 6) {
                    // Play a sound when the target is an extreme frame
                    GameManager.instance.playSound(2);
                }
            }

            // Check if character has scrolled off the left edge
            if (player.getX() + player.getWidth(0) < 0) {
                // The level ends once the player's right edge, x plus frame-0 width, is left of 0.
                // The score is copied to progress before the phase advances.
                progress = pointsEarned;
                stagePhase++;
                tutorialStep = 0;
                showLevelResult();
            }
        }

        // Scroll obstacles
        if (obstacles != null) {
            // Each call, obstacles shift vertically by the current drift step. One whose x drops
            // below 0 is respawned at x 240 with a new random sequence and y.
            for (int i = 0; i < obstacles.length; i++) {
                obstacles[i].advance(frameDelta);
                obstacles[i].setY(obstacles[i].getY() + stepDelta);
                if (obstacles[i].getX() < 0) {
                    obstacles[i].setSequence(GameManager.randomInt() % 6);
                    obstacles[i].setX(240);
                    obstacles[i].setY(80 + GameManager.randomInt() % 160);
                }
            }
        }
    }

    @Override
    public void handlePlayInput() {

        // Scrolling runs before input, so a change to the bias takes effect on the next 500 ms
        // tick.
        advanceScroll();


        // Key handling: adjust the bias, or open the pause menu
        if (player != null) {
            // The bias changes by one on each call while a key is held, and stops changing once
            // the player reaches frame 0 or 6.
            if (player.getSequence() != 0 && player.getSequence() != 6) {
                if (isActionHeld(16)) {
                    speedBias--;
                } else if (isActionHeld(17)) {
                    speedBias++;
                }
            }
            // The pause check runs whatever frame the player is on, but only once the player
            // exists.
            if (isActionHeld(12)) {
                showPauseMenu();
            }
        }
    }
}
