/*
 * Runs a reaction stage on top of StageScreen. stepLoad builds the overlay scene, then stepSetup
 * builds the background, the player and a pool of 32 sprites and plays a scripted five-step
 * demonstration; after that, handlePlayInput runs each play frame. Even-indexed pool sprites wait
 * above the screen and odd ones below it, and a timer releases one at a time. A collision scores
 * only when the player is past the first frame of the matching sequence (25 for even sprites, 24
 * for odd); any other collision puts the player into sequence 9, and the stage ends when that
 * sequence finishes. Each step method performs one counted step per call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LevelScreen extends StageScreen
{
    /**
     * Pool of 32 sprites. Index parity fixes the side: even sprites start at y = -height, odd ones
     * at y = 320, and each waits in sequence 28 or 29 until it is released.
     */
    private Sprite[] sprites;
    /**
     * Sums frameDelta. Each time the sum passes the spawn interval, the interval is subtracted, so
     * leftover time carries into the next release.
     */
    private int spawnAccum;
    
    public LevelScreen(final int id) {
        super(id);
    }
    
    /**
     * One step per call: initStep 0 releases any old overlay and allocates a new one, then the
     * steps count down through 2 and 1, adding one frame item each.
     */
    public void stepLoad() {
        switch (this.stagePhase) {
            case 0: {
                switch (this.tutorialStep) {
                    case 0: {
                        switch (this.initStep) {
                            case 0: {
                                if (this.overlay != null) {
                                    this.overlay.release();
                                    this.overlay = null;
                                }
                                // The value 2 is both the scene's capacity and the next step, so
                                // the items are added in case 2 and then in case 1.
                                this.initStep = 2;
                                (this.overlay = new Scene()).allocate(this.initStep);
                                break;
                            }
                            case 1: {
                                this.overlay.addFrameItem(4104, 4097, 0, 0, 0);
                                // Item 1 goes to x 240 and is centred within 320, so an item 40
                                // pixels tall lands at y 140.
                                this.overlay.setOffset(1, 240, (320 - this.overlay.getHeight(1)) / 2);
                                --this.initStep;
                                break;
                            }
                            case 2: {
                                this.overlay.addFrameItem(2070, 2058, 0, 0, 0);
                                --this.initStep;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    public void paint(final Graphics g) {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] != null) {
                    this.sprites[i].paint(g);
                }
            }
        }
        if (this.player != null) {
            this.player.paint(g);
        }
        super.paint(g);
    }
    
    /**
     * While tutorialStep is 0, loadStep counts down from 4 and builds the parts; tutorialStep
     * values 1 to 5 then script a demonstration, and stagePhase 2 rewinds everything for play.
     */
    public void stepSetup() {
        switch (this.stagePhase) {
            case 0: {
                switch (this.tutorialStep) {
                    case 0: {
                        switch (this.loadStep) {
                            case 0: {
                                if (this.background == null) {
                                    (this.background = new Scene()).allocate(1);
                                    this.background.addFrameItem(2064, 2052, 1, 0, 0);
                                }
                                this.pointsEarned = (this.counter = 0);
                                // Jumping to 4 makes the following calls run 4, 3, 2, 1 in order,
                                // and case 1 relies on the sprites created in case 4.
                                this.loadStep = 4;
                                break;
                            }
                            case 1: {
                                // Releases sprites 0 and 1 with 6 and 30, the sequences spawning
                                // uses, and advances them 1250 so the demo starts mid-motion;
                                // tutorialSteps of 5 matches demo cases 1 to 5.
                                for (int i = 0; i < 2; i++) {
                                    this.sprites[i].setSequence((i % 2 == 0) ? 6 : 30);
                                }
                                for (int i = 0; i < 2; i++) {
                                    this.sprites[i].advance(1250);
                                }
                                this.tutorialSteps = 5;
                                this.setPadState(34, 37);
                                --this.loadStep;
                                break;
                            }
                            case 2: {
                                if (this.countdown == null) {
                                    (this.countdown = new Scene()).allocate(1);
                                    this.countdown.addFrameItem(5123, 5121, 4, 240, 0);
                                }
                                --this.loadStep;
                                break;
                            }
                            case 3: {
                                final int[] hitBox = this.overlay.getHitBox(1, 0);
                                // The player is created only once and is repositioned on each
                                // setup; its frame bank is whichever animation set SpriteCache
                                // reports after loading the sheet.
                                if (this.player == null) {
                                    this.player = new Sprite();
                                    SpriteCache.loadSheet(5122, 5120, 5126);
                                    this.player.setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
                                }
                                this.player.setSequence(0);
                                this.player.setX(hitBox[0]);
                                this.player.setY(hitBox[1]);
                                --this.loadStep;
                                break;
                            }
                            case 4: {
                                // Reads overlay item 1's hit box, so stepLoad must already have
                                // built the overlay. The pool is created only once and is reused
                                // on replays.
                                final int[] hitBox = this.overlay.getHitBox(1, 0);
                                if (this.sprites == null) {
                                    this.sprites = new Sprite[32];
                                    SpriteCache.loadSheet(5122, 5120, 5127);
                                    for (int i = 0; i < this.sprites.length; ++i) {
                                        this.sprites[i] = new Sprite();
                                        this.sprites[i].setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
                                        this.sprites[i].setSequence(28 + i % 2);
                                        this.sprites[i].setX(hitBox[0]);
                                        // Even sprites start just above the top edge, fully hidden
                                        // by their own height, and odd ones start at 320.
                                        this.sprites[i].setY((i % 2 == 0) ? (0 - this.sprites[i].getHeight(0)) : 320);
                                    }
                                }
                                --this.loadStep;
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        for (int i = 0; i < 2; i++) {
                            this.sprites[i].advance(1000);
                        }
                        // With the player at y 160 and 40 pixels tall, sprite 0 goes to 40 and
                        // sprite 1 to 200, just below the player.
                        this.sprites[0].setY(this.player.getY() / 4);
                        this.sprites[1].setY(this.player.getY() + this.player.getHeight(0));
                        final int[] hitBox2 = this.background.getHitBox(0, 4);
                        this.countdown.setFrame(0, 5);
                        // A hit box of (100, 50, 40, 20) places the countdown at (120, 70).
                        this.countdown.setOffset(0, hitBox2[0] + hitBox2[2] / 2, hitBox2[1] + hitBox2[3]);
                        break;
                    }
                    case 2: {
                        // Shows a successful odd-side hit: this is the same pair of sequences, 24
                        // for the player and 32 for the sprite, that updateEnemies sets when it
                        // scores.
                        this.player.setSequence(24);
                        this.sprites[1].setSequence(32);
                        for (int i = 0; i < 2; i++) {
                            this.sprites[i].advance(500);
                        }
                        this.player.advance(500);
                        break;
                    }
                    case 3: {
                        this.player.setSequence(0);
                        for (int i = 0; i < 2; i++) {
                            this.sprites[i].advance(500);
                        }
                        this.player.advance(500);
                        // Sprite 0 moves to half the player's y, for example 80 for y 160. The
                        // countdown moves to the right edge of hit box 3, halfway down.
                        this.sprites[0].setY(this.player.getY() / 2);
                        final int[] hitBox2 = this.background.getHitBox(0, 3);
                        this.countdown.setFrame(0, 4);
                        this.countdown.setOffset(0, hitBox2[0] + hitBox2[2], hitBox2[1] + hitBox2[3] / 2);
                        break;
                    }
                    case 4: {
                        // Shows a successful even-side hit, with 25 for the player and 31 for the
                        // sprite, mirroring the other branch of updateEnemies.
                        this.player.setSequence(25);
                        this.sprites[0].setSequence(31);
                        for (int i = 0; i < 2; i++) {
                            this.sprites[i].advance(500);
                        }
                        this.player.advance(500);
                        break;
                    }
                    case 5: {
                        for (int i = 0; i < 2; i++) {
                            this.sprites[i].advance(500);
                        }
                        this.player.advance(500);
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Rewinds for play: score and counter go to zero, every pool sprite returns to
                // idle at its edge, and the player returns to the overlay anchor.
                final int[] hitBox = this.overlay.getHitBox(1, 0);
                this.pointsEarned = (this.counter = 0);
                // The countdown must exist from setup step 2 at this point; it is dropped because
                // play does not use it.
                this.countdown.release();
                this.countdown = null;
                for (int i = 0; i < this.sprites.length; ++i) {
                    this.sprites[i].setSequence(28 + i % 2);
                    this.sprites[i].setX(hitBox[0]);
                    this.sprites[i].setY((i % 2 == 0) ? (0 - this.sprites[i].getHeight(0)) : 320);
                }
                this.player.setSequence(0);
                this.player.setX(hitBox[0]);
                this.player.setY(hitBox[1]);
                break;
            }
        }
    }
    
    public void stepBegin() {
    }
    
    /**
     * Anchor 20 (TOP | LEFT) gets no adjustment in drawChars. The y value centres the string's
     * measured width within 320, so a 30-pixel score gives y 145.
     */
    protected void drawScore(final Graphics graphics) {
        final int[] hitBox = this.overlay.getHitBox(1, 0);
        GameManager.renderer.drawString(graphics, this.pointsEarned + "", hitBox[0] - hitBox[2], (320 - GameManager.renderer.stringWidth(this.pointsEarned + "")) / 2, 20);
    }
    
    public void onPause() {
        // Only stagePhase 2, the phase that stepSetup rewinds for play, opens the pause menu; the
        // other phases ignore pause.
        if (this.stagePhase == 2) {
            this.showPauseMenu();
        }
    }
    
    /**
     * Per play frame: releases sprites on a timer, tests the moving sprites against the player,
     * then advances every animation and ends the stage when sequence 9 finishes.
     */
    private void updateEnemies() {
        final int[] playerBox = new int[5];
        final int[] spriteBox = new int[5];
        this.spawnAccum += (super.frameDelta);
        // spawn interval shrinks as the score grows
        int n = (10 - (this.pointsEarned + 1) / 4) * 500 > 0 ? ((10 - (this.pointsEarned + 1) / 4) * 200) : 200;
        if (this.spawnAccum > n) {
            this.spawnAccum -= n;
            // n is reused as a released flag, so each interval releases at most the first idle
            // sprite; if no sprite is idle, nothing spawns.
            n = 0;
            for (int i = 0; i < this.sprites.length; ++i) {
                if (n == 0 && (this.sprites[i].getSequence() == 28 || this.sprites[i].getSequence() == 29)) {
                    this.sprites[i].setSequence((i % 2 == 0) ? 6 : 30);
                    n = 1;
                }
            }
        }
        final int playerSequence = this.player.getSequence();
        // Hit boxes are relative to the sprite, so the position is added to entries 0 and 1 to get
        // screen coordinates.
        this.player.getHitBox(playerBox, 0);
        playerBox[0] += this.player.getX();
        playerBox[1] += this.player.getY();
        // The start index is randomInt() % 2 * 4, so for a result of 1 the first four pool sprites
        // are not tested this frame.
        for (int j = GameManager.randomInt() % 2 * 4; j < this.sprites.length; ++j) {
            // Only released sprites (sequences 6 and 30) can collide; idle sprites and sprites
            // already hit (31, 32) are skipped.
            if (this.sprites[j].getSequence() == 6 || this.sprites[j].getSequence() == 30) {
                this.sprites[j].getHitBox(spriteBox, 0);
                spriteBox[0] += this.sprites[j].getX();
                spriteBox[1] += this.sprites[j].getY();
                if (SpriteBase.rectsOverlap(playerBox[0], playerBox[1], playerBox[2], playerBox[3], spriteBox[0], spriteBox[1], spriteBox[2], spriteBox[3])) {
                    // playerSequence was captured before the loop, so a hit that switches the
                    // player to 9 does not change how later sprites in the same frame are judged.
                    if (playerSequence == 0) {
                        GameManager.instance.playSound(3);
                        this.player.setSequence(9);
                    }
                    else if (playerSequence == 24) {
                        // In sequence 24, sprite 3 hit past the first frame becomes 32 and adds a
                        // point, while sprite 4 sends the player to 9.
                        if (this.player.getSequenceIndex() != 0 && j % 2 != 0) {
                            GameManager.instance.playSound(GameManager.randomInt() % 2 + 1);
                            this.sprites[j].setSequence(32);
                            ++this.pointsEarned;
                        }
                        else {
                            GameManager.instance.playSound(3);
                            this.player.setSequence(9);
                        }
                    }
                    else if (playerSequence == 25) {
                        if (this.player.getSequenceIndex() != 0 && j % 2 != 1) {
                            GameManager.instance.playSound(GameManager.randomInt() % 2 + 1);
                            this.sprites[j].setSequence(31);
                            ++this.pointsEarned;
                        }
                        else {
                            GameManager.instance.playSound(3);
                            this.player.setSequence(9);
                        }
                    }
                }
            }
        }
        if (this.player != null) {
            this.player.advance(super.frameDelta);
            if (this.player.getSequence() == 9) {
                if (this.player.getLoopsLeft() == 0) {
                    // The stage ends once the sequence-9 animation has no loops left. Progress is
                    // 200 per point, so 5 points give 1000.
                    super.progress = this.pointsEarned * 200;
                    ++this.stagePhase;
                    this.tutorialStep = 0;
                    this.showLevelResult();
                }
            }
            else {
                // Other finished sequences return to 0, so 24 and 25 each play out once before the
                // player is back in the sequence that fails on contact.
                if (this.player.getLoopsLeft() == 0) {
                    this.player.setSequence(0);
                }
                for (int k = 0; k < this.sprites.length; ++k) {
                    // A sprite whose animation has finished returns to idle at its starting edge,
                    // which makes it available to the spawn timer again.
                    if (this.sprites[k].getLoopsLeft() == 0) {
                        this.sprites[k].setSequence(28 + k % 2);
                        this.sprites[k].setY((k % 2 == 0) ? (0 - this.sprites[k].getHeight(0)) : 320);
                    }
                    if (this.sprites[k] != null) {
                        this.sprites[k].advance(super.frameDelta);
                    }
                }
            }
        }
    }
    
    /**
     * The enemy update runs before input is read, so a sequence chosen here is first judged on the
     * next frame. Action 16 wins over 17 when both are held, and neither applies once the player
     * is in sequence 9.
     */
    public void handlePlayInput() {
        this.updateEnemies();
        if (this.player != null && this.player.getSequence() != 9) {
            if (this.isActionHeld(16)) {
                this.player.setSequence(25);
            }
            else if (this.isActionHeld(17)) {
                this.player.setSequence(24);
            }
        }
        if (this.isActionHeld(12)) {
            this.showPauseMenu();
        }
    }
}
