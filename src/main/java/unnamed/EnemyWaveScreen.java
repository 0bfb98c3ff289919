/*
 * Runs a four-lane timing minigame on top of StageScreen. Enemies enter from the right in lanes
 * defined by parts of overlay item 1, and a point is scored when the player's attack for a lane is
 * at its index 1 while an enemy overlaps that lane's trigger item. stepLoad builds the overlay one
 * item per call. stepSetup loads sprites one per call, then poses a scripted tutorial keyed by
 * tutorialStep, and finally resets for live play. handlePlayInput runs each live tick through
 * updateEnemies. Spawn speed, enemy type and the final progress value all derive from
 * pointsEarned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class EnemyWaveScreen extends StageScreen {

    /**
     * Accumulates frameDelta between spawns. The overshoot is kept when an enemy spawns, and phase
     * 2 of stepSetup primes it at 5000, so the first spawn comes halfway through the 10000
     * interval that applies at zero points.
     */
    private int spawnTimer;
    
    /**
     * Pool of eight enemy sprites. As updateEnemies reads them, sequence 0 marks a free slot, 1 to
     * 8 a live enemy and 9 to 12 an enemy that has been hit.
     */
    private Sprite[] enemies;
    /**
     * Starting sequences for tutorial enemies 0 to 3, read by stepSetup cases 5 down to 2.
     */
    private final static int[] eventStartFrame = new int[] {1,8,6,3};
    
    public EnemyWaveScreen(int stage)
    {
        super(stage);
        
    }
    
    /**
     * Builds the overlay scene one item per call. Case 0 makes an eight-slot scene and sets
     * initStep to 8, and each later call adds one item and counts down, so items go in as cases 8
     * through 1. Later code depends on this order when it uses item 1's parts and items 2 to 7 by
     * index.
     */
    public void stepLoad()
    {
        int[] hb = new int[5];
        switch(stagePhase)
        {
        case 0:
            switch(tutorialStep)
            {
            case 0:
                switch(initStep)
                {
                case 0:
                    if(overlay != null)
                    {
                        overlay.release();
                        overlay = null;
                    }
                    
                    overlay = new Scene();
                    initStep = 8;
                    overlay.allocate(initStep);
                    break;
                // Cases 4 down to 1 each put one actor at the top-right corner of lane part 1, 2,
                // 3 or 4 of item 1 (x = left + width), with frames 2, 4, 0 and 6. updateEnemies
                // later restores items 4 to 7 to exactly these idle frames.
                case 1:
                    hb = overlay.getHitBox(1, 4);
                    overlay.addActor(0x2002, 0x2000, 6, hb[0]+hb[2], hb[1]);
                    initStep--;
                    break;
                case 2:
                    hb = overlay.getHitBox(1, 3);
                    overlay.addActor(0x2002, 0x2000, 0, hb[0]+hb[2], hb[1]);
                    initStep--;
                    break;
                case 3:
                    hb = overlay.getHitBox(1, 2);
                    overlay.addActor(0x2002, 0x2000, 4, hb[0]+hb[2], hb[1]);
                    initStep--;
                    break;
                case 4:
                    hb = overlay.getHitBox(1, 1);
                    overlay.addActor(0x2002, 0x2000, 2, hb[0]+hb[2], hb[1]);
                    initStep--;
                    break;
                case 5:
                    overlay.addFrameItem(0x100C, 0x1005, 1, 0, 0);
                    // center items 1 and 3 vertically at the right screen edge
                    overlay.setOffset(1, 240, (320 - overlay.getHeight(1)) / 2);
                    overlay.setOffset(3, 240, (320 - overlay.getHeight(3)) / 2);
                    initStep--;
                    break;
                case 6:
                    // Item 2 starts on a random frame. handlePlayInput sets it back to frame 0
                    // once its x offset passes 320.
                    overlay.addActor(0x100D, 0x1006, GameManager.randomInt() % 8, 0, 0);
                    initStep--;
                    break;
                case 7:
                    overlay.addFrameItem(0x100C, 0x1005, 0, 0, 0);
                    initStep--;
                    break;
                case 8:
                    overlay.addFrameItem(0x816, 0x80A, 0, 0, 0);
                    initStep--;
                    break;
                }
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            }
            break;
        case 1:
            break;
        case 2:
            break;
        }
    }
    
    /**
     * Enemies are drawn first and the player over them. super.paint runs last, so whatever it
     * draws lands over both.
     */
    public void paint(Graphics g)
    {
        if(enemies != null)
        {
            for(int i = 0; i < enemies.length; ++i)
            {
                if(enemies[i] == null)
                    continue;
                
                enemies[i].paint(g);
            }
        }
        
        if(player != null)
            player.paint(g);
        
        super.paint(g);
    }
    
    /**
     * In phase 0, tutorialStep 0 loads assets by counting loadStep down from 16, one step per
     * call. tutorialSteps 1 to 8 each pose one scripted tutorial frame: odd steps park an enemy on
     * a lane trigger and aim the countdown markers at it, and the following even step plays that
     * lane's attack. Phase 2 resets everything for live play.
     */
    public void stepSetup()
    {
        int[] hb = new int[5];
        int[] vb = new int[5];
        // Extra advance given to tutorial enemies 0 to 3, so each starts at a different point of
        // its sequence.
        int[] startAdvance = new int[] {2000,1000,900, 500};
        
        switch(stagePhase)
        {
        case 0:
            switch(tutorialStep)
            {
            case 0:
                switch(loadStep)
                {
                case 0:
                    // Allocation and loadPair happen only on the first pass; a later pass keeps
                    // the existing sprites.
                    if(enemies == null)
                    {
                        enemies = new Sprite[8];
                        SpriteCache.loadPair(0x2003, 0x2001);
                    }
                    // Later calls run cases 16 down to 1 in order. Enemies are therefore created
                    // before cases 5 to 2 place them, and those cases and case 8 rely on the
                    // overlay built by stepLoad.
                    loadStep = 16;
                    break;
                case 1:
                    // Final load step: declares eight tutorial steps, matching cases 1 to 8 of
                    // tutorialStep below.
                    tutorialSteps = 8;
                    setPadState(34,37);
                    loadStep--;
                    break;
                case 2:
                    /* fall through */
                case 3:
                    /* fall through */
                case 4:
                    /* fall through */
                case 5:
                    // Places enemies 3 down to 0 one hit-box width past x 240, at the top of lane
                    // loadStep-1. For example, loadStep 5 gives enemy 3 sequence 3 on lane 4 with
                    // advance 500, and loadStep 2 gives enemy 0 sequence 1 on lane 1 with advance
                    // 2000.
                    hb = overlay.getHitBox(1, loadStep-1);
                    enemies[loadStep-2].setSequence(eventStartFrame[loadStep-2]);
                    enemies[loadStep-2].getHitBox(vb);
                    enemies[loadStep-2].setX(240+vb[2]);
                    enemies[loadStep-2].setY(hb[1]);
                    enemies[loadStep-2].advance(startAdvance[loadStep-2]);
                    loadStep--;
                    break;
                case 6:
                    // Two marker items. The tutorial steps move item 0 to a lane centre and item 1
                    // onto a part of the background.
                    if(countdown == null)
                    {
                        countdown = new Scene();
                        countdown.allocate(2);
                        countdown.addFrameItem(0x1403, 0x1401, 4, 240, 0);
                        countdown.addFrameItem(0x1403, 0x1401, 4, 240, 0);
                    }
                    loadStep--;
                    break;
                case 7:
                    if(background == null)
                    {
                        background = new Scene();
                        background.allocate(1);
                        background.addFrameItem(0x810, 0x804, 0, 0, 0);
                    }
                    loadStep--;
                    break;
                case 8:
                    // The player stands at the right edge of part 0 of overlay item 1, in sequence
                    // 0, the idle pose that updateEnemies returns to after an attack.
                    hb = overlay.getHitBox(1, 0);
                    if(player == null)
                    {
                        player = new Sprite();
                        SpriteCache.loadSheet(0x1402, 0x1400, 0x1406);
                        player.setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
                    }
                    player.setSequence(0);
                    player.setX(hb[0]+hb[2]);
                    player.setY(hb[1]);
                    loadStep--;
                    break;
                case 16:
                    /* fall through */
                case 15:
                    /* fall through */
                case 14:
                    /* fall through */
                case 13:
                    /* fall through */
                case 12:
                    /* fall through */
                case 11:
                    /* fall through */
                case 10:
                    /* fall through */
                case 9:
                    // Creates enemies 7 down to 0, once each. They all take the frame bank
                    // SpriteCache reports after case 0's loadPair and start at sequence 0.
                    if(enemies[loadStep-9] == null)
                    {
                        enemies[loadStep-9] = new Sprite();
                        enemies[loadStep-9].setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
                        enemies[loadStep-9].setSequence(0);
                    }
                    loadStep--;
                    break;
                }
                break;
            case 1:
                // Step 1: the four enemies advance 330, item 4 shows its hit frame 3 and enemy 0
                // is set against item 4's left side. Marker 0 goes to the centre of lane 1, and
                // marker 1 (frame 5) goes to the bottom centre of background part 1.
                for(int i = 0; i < 4; ++i)
                {
                    enemies[i].advance(330);
                }
                overlay.setFrame(4,3);
                hb = overlay.getHitBox(1, 1);
                countdown.setFrame(0, 0);
                enemies[0].setX(overlay.getOffsetX(4)-overlay.getWidth(4));
                countdown.setOffset(0, hb[0]+hb[2]/2, hb[1]+hb[3]/2);
                vb = background.getHitBox(0, 1);
                countdown.setFrame(1, 5);
                countdown.setOffset(1, vb[0]+vb[2]/2, vb[1]+vb[3]);
                break;
            case 2:
                // Even steps play one attack each: 27, 26, 25 and 24 for lanes 1 to 4, the same
                // sequences handlePlayInput starts for actions 14 to 17.
                player.setSequence(27);
                player.advance(250);
                break;
            case 3:
                // Step 3 frees enemy 0, returns item 4 to idle frame 2 and repeats step 1's setup
                // for lane 2, using item 5 and enemy 1.
                enemies[0].setSequence(0);
                player.setSequence(0);
                for(int i = 1; i < 4; ++i)
                {
                    enemies[i].advance(500);
                }
                overlay.setFrame(4, 2);
                overlay.setFrame(5, 5);
                hb = overlay.getHitBox(1, 2);
                enemies[1].setX(overlay.getOffsetX(5)-overlay.getWidth(5));
                countdown.setOffset(0, hb[0]+hb[2]/2, hb[1]+hb[3]/2);
                vb = background.getHitBox(0, 2);
                countdown.setOffset(1, vb[0]+vb[2]/2, vb[1]+vb[3]);
                countdown.setFrame(1, 5);
                break;
            case 4:
                player.setSequence(26);
                player.advance(250);
                break;
            case 5:
                // Step 5 does the same for lane 3 with item 6 and enemy 2. Here marker 1 uses
                // frame 4 at the right-middle of background part 3, instead of frame 5 at the
                // bottom centre.
                enemies[1].setSequence(0);
                player.setSequence(0);
                for(int i = 2; i < 4; ++i)
                   enemies[i].advance(200);
                overlay.setFrame(5, 4);
                overlay.setFrame(6, 1);
                hb = overlay.getHitBox(1, 3);
                enemies[2].setX(overlay.getOffsetX(6)-overlay.getWidth(6));
                countdown.setOffset(0, hb[0]+hb[2]/2, hb[1]+hb[3]/2);
                vb = background.getHitBox(0, 3);
                countdown.setOffset(1, vb[0]+vb[2], vb[1]+vb[3]/2);
                countdown.setFrame(1, 4);
                break;
            case 6:
                player.setSequence(25);
                player.advance(250);
                break;
            case 7:
                // Step 7 does the same for lane 4 with item 7 and enemy 3.
                enemies[2].setSequence(0);
                enemies[3].advance(200);
                player.setSequence(0);
                overlay.setFrame(6, 0);
                overlay.setFrame(7, 7);
                hb = overlay.getHitBox(1,4);
                enemies[3].setX(overlay.getOffsetX(7)-overlay.getWidth(7));
                countdown.setOffset(0,hb[0]+hb[2]/2, hb[1]+hb[3]/2);
                vb = background.getHitBox(0, 4);
                countdown.setOffset(1, vb[0]+vb[2]/2, vb[1]+vb[3]);
                countdown.setFrame(1, 5);
                break;
            case 8:
                player.setSequence(24);
                player.advance(250);
                break;
            }
            
            break;
        case 1:
            break;
        case 2:           
            // Live play starts here: all eight enemy slots must exist, which load cases 16 to 9
            // ensure. Each enemy is freed and placed at x = 240 - width, the countdown markers are
            // released and the score is zeroed.
            player.setSequence(0);
            for(int i = 0; i < enemies.length; ++i)
            {
                enemies[i].setSequence(0);
                enemies[i].setX(240-enemies[i].getWidth(0));
            }
            
            countdown.release();
            countdown = null;
            counter = 0;
            
            pointsEarned = 0;
            
            // With pointsEarned just zeroed, (0+1)/4 is 0, so spawnTimer starts at 10*500 = 5000.
            // The 500 floor would matter only from 39 points.
            spawnTimer = (10-(pointsEarned+1)/4)*500;
            spawnTimer = spawnTimer > 0 ? spawnTimer : 500;
            break;
        }
    }
    
    public void stepBegin()
    {
        idleTicks = 0;
    }

    protected void drawScore(Graphics g)
    {
        super.drawScore(g);
    }
    
    /**
     * The pause menu opens only during live play (phase 2); in other phases this does nothing.
     */
    public void onPause()
    {
        if(stagePhase == 2)
            showPauseMenu();
    }
    
    /**
     * One live tick, in this order: spawn on a timer, run the lane hit tests against the player's
     * current attack, then advance the player and all enemies and check for the loss condition.
     */
    private void updateEnemies()
    {
        int[] hb = new int[5];
        int[] hb2 = new int[5];
        spawnTimer += frameDelta;
        // spawn interval shrinks as the score grows
        int spawnInterval = (10-(pointsEarned+1)/4)*1000;
        // For example, 0 points give 10000 and 7 points give (10-2)*1000 = 8000. 35 points give
        // 1000, and from 39 points the product is 0 or negative and the floor holds it at 1000.
        spawnInterval  = spawnInterval > 0 ? spawnInterval : 1000;
        if(spawnTimer > spawnInterval)
        {
            // Subtracting instead of zeroing carries the overshoot forward. At most one enemy
            // spawns per tick, even when the timer is several intervals ahead.
            spawnTimer -= spawnInterval;
            
            boolean spawned = false;
            
            for(int i = 0; i < enemies.length; ++i)
            {
                // Only the first free slot is filled. When all eight are busy, no enemy spawns but
                // the interval is still used up.
                if(spawned == false && enemies[i].getSequence() == 0)
                {
                    int r = GameManager.randomInt();    
                    // Enemy type follows the tier (pointsEarned+1)/4. Tiers 0 to 7 give sequences
                    // 1 to 8; for example, 11 points is tier 3 and gives sequence 4. From tier 8
                    // onward, a random sequence from 5 to 8 is chosen.
                    if((pointsEarned+1)/4 < 8)
                        enemies[i].setSequence(((pointsEarned+1)/4)+1);
                    else
                        enemies[i].setSequence(5+r%4);
    
                    // Picks a random lane 1 to 4. The enemy starts one hit-box width right of x
                    // 240, at the top of that lane.
                    int line = GameManager.randomInt()%4+1;
                    hb = overlay.getHitBox(1, line);
                    enemies[i].getHitBox(hb2);
                    enemies[i].setX(240+hb2[2]);
                    enemies[i].setY(hb[1]);
                    spawned = true;
                }
            }
        }
        
        // Trigger items 4 to 7 return to their idle frames every tick. A hit below flips one of
        // them to 3, 5, 1 or 7 for the rest of this tick.
        overlay.setFrame(4,2);
        overlay.setFrame(5,4);
        overlay.setFrame(6,0);
        overlay.setFrame(7,6);
        for(int i = 0; i < enemies.length; ++i)
        {
            // Only live enemies (sequences 1 to 8) are tested.
            if(enemies[i] == null || enemies[i].getSequence() >= 9 || enemies[i].getSequence() == 0)
                continue;
                
            // Part 0 of the hit box is relative to the frame, so it is shifted by the sprite
            // position before the overlap test.
            enemies[i].getHitBox(hb,0);
            hb[0] += enemies[i].getX();
            hb[1] += enemies[i].getY();
            
                                
            // A trigger must still be on its idle frame, so only the first enemy touching a lane
            // in a tick flips it, and the else-if chain tests each enemy against one lane at most.
            // A kill also needs the lane's attack at index 1. Sequences below 5 take sound 2 and
            // sequence 10, sequences 5 to 8 take sound 1 and sequence 12, and each kill adds one
            // point.
            if(overlay.getFrameIndex(4) == 2 && overlay.collides(4,1,hb))
            {
                overlay.setFrame(4,3);
                
                if(player.getSequence() == 27 && player.getSequenceIndex() == 1)
                {
                    if(enemies[i].getSequence() < 5)
                    {
                        GameManager.instance.playSound(2);
                        enemies[i].setSequence(10);
                    }
                    else
                    {
                        GameManager.instance.playSound(1);
                        enemies[i].setSequence(12);
                    }
                    ++pointsEarned;
                }
            }
            else if(overlay.getFrameIndex(5) == 4 && overlay.collides(5,2,hb))
            {
                // Lane 2, like lane 4 below, sends hit enemies to sequences 9 and 11 instead of 10
                // and 12.
                overlay.setFrame(5,5);
                if(player.getSequence() == 26 && player.getSequenceIndex() == 1)
                {
                    if(enemies[i].getSequence() < 5)
                    {
                        GameManager.instance.playSound(2);
                        enemies[i].setSequence(9);
                    }
                    else
                    {
                        GameManager.instance.playSound(1);
                        enemies[i].setSequence(11);
                    }
                    ++pointsEarned;
                }                
            }
            else if(overlay.getFrameIndex(6) == 0 && overlay.collides(6,3,hb))
            {
                overlay.setFrame(6,1);
                
                if(player.getSequence() == 25 && player.getSequenceIndex() == 1)
                {
                    if(enemies[i].getSequence() < 5)
                    {
                        GameManager.instance.playSound(2);
                        enemies[i].setSequence(10);
                    }
                    else
                    {
                        GameManager.instance.playSound(1);
                        enemies[i].setSequence(12);
                    }
                    ++pointsEarned;
                }                
            }
            else if(overlay.getFrameIndex(7) == 6 && overlay.collides(7,4,hb))
            {
                overlay.setFrame(7,7);
                if(player.getSequence() == 24 && player.getSequenceIndex() == 1)
                {
                    if(enemies[i].getSequence() < 5)
                    {
                        GameManager.instance.playSound(2);
                        enemies[i].setSequence(9);
                    }
                    else
                    {
                        GameManager.instance.playSound(1);
                        enemies[i].setSequence(11);
                    }
                    ++pointsEarned;
                }                
            }
        }
        
        if(player != null)
        {
            player.advance(frameDelta);
            
            // Sequence 4 is the losing animation; enemies do not advance while it plays.
            if(player.getSequence() != 4)
            {
                // When an attack's loops run out, the player returns to idle sequence 0.
                if(player.getLoopsLeft() == 0)
                {
                    player.setSequence(0);
                }
                
                for(int i = 0; i < enemies.length; ++i)
                {
                    if(enemies[i] == null)
                        continue;
                        
                    // Every non-null enemy advances, whatever its sequence. Hit enemies are freed
                    // once they leave the vertical range 0 to 320, and any enemy still inside that
                    // range whose x passes left of the player starts the losing sequence 4.
                    enemies[i].advance(frameDelta);
                    if(enemies[i].getY()+enemies[i].getHeight(0) < 0 || enemies[i].getY() > 320)
                    {
                        enemies[i].setSequence(0);
                    }
                    else if(enemies[i].getX() < player.getX())
                    {
                        player.setSequence(4);
                    }
                }
                
                
                
            }
            else
            {
                if(player.getLoopsLeft() == 0)
                {
                    // When the losing animation finishes, progress is 200 per point (12 points
                    // give 2400). The stage then moves to the next phase with tutorialStep reset.
                    progress = pointsEarned*200;
                    ++stagePhase;
                    tutorialStep = 0;
                    showLevelResult();
                }
            }
        }
    }
    
    /**
     * Enemies update before input is read, so an attack started here is first hit-tested by the
     * next tick's updateEnemies.
     */
    public void handlePlayInput()
    {
        if(overlay.getOffsetX(2) > 320)
        {
            overlay.setFrame(2, 0);
        }
        
        updateEnemies();
        
        if(player != null)
        {
            // Actions 14 to 17 start the lane 1 to 4 attacks 27 to 24, checked in that order. Each
            // setSequence call restarts the animation at index 0.
            if(player.getSequence() == 4)
            {
                // no move while the losing animation plays out
            }
            else if(isActionHeld(14))
                player.setSequence(27);
            else if(isActionHeld(15))
                player.setSequence(26);
            else if(isActionHeld(16))
                player.setSequence(25);
            else if(isActionHeld(17))
                player.setSequence(24);
            
            // Action 12 opens the pause menu, but only while a player sprite exists.
            if(isActionHeld(12))
            {
                showPauseMenu();
            }
        }        
    }
}
