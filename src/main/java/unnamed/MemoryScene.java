/*
 * Runs a stage where a demonstrating sprite (hero) plays a random list of moves and the player
 * must enter them back in order. stepLoad and then stepSetup build the scene one piece per call by
 * counting initStep and loadStep down. stepSetup's later tutorial steps then play each move once,
 * first for the hero and then for the player. During play, handlePlayInput drives updateRound, a
 * four-state machine in roundStep: generate moves, show them, replay the player's entries and
 * settle the result. The moves array is shared: updateRound fills it, and handlePlayInput
 * overwrites wrong entries with -1 for the replay to detect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MemoryScene extends StageScreen
{
    /**
     * Sprite that shows the sequence; its sequences 10, 11, 3 and 1 are the animations for move
     * codes 0 to 3, the same mapping the player sprite uses.
     */
    public Sprite hero;
    /**
     * Length of the current sequence; 0 means no round has run yet, so the next round starts at 4
     * moves, and each later round adds one.
     */
    public int moveCount = 0;
    /**
     * Move codes of the current round, 0 to 3 when generated; an entry becomes -1 once the player
     * has entered a different direction for it.
     */
    public int[] moves;
    /**
     * In roundStep 1 the index of the move the hero is showing; in roundStep 2 the number of
     * entries the player has made, which the replay in updateRound never passes.
     */
    public int moveIndex;
    /**
     * Sub-state of play: 0 builds a round, 1 shows it, 2 takes and replays player input, 3 plays
     * out the result.
     */
    private int roundStep;

    public MemoryScene(int id)
    {
        super(id);
    }

    /**
     * Builds the overlay scene over several calls, one frame item per call, and only while the
     * stage is in phase 0 and tutorial step 0; any other state does nothing.
     */
    public void stepLoad()
    {
        switch (stagePhase)
        {
            case 0:
                switch (tutorialStep)
                {
                    case 0:
                        // initStep counts down; each call loads one piece
                        switch (initStep)
                        {
                            case 0:
                                if (overlay != null)
                                {
                                    overlay.release();
                                    overlay = null;
                                }

                                overlay = new Scene();
                                // The count is set before allocate because it doubles as the slot
                                // count: two items are added by the next two calls, case 2 first
                                // and then case 1.
                                initStep = 2;
                                overlay.allocate(initStep);
                                return;

                            case 1:
                                overlay.addFrameItem(4104, 4097, 0, 0, 0);
                                // Places item 1 at an x equal to its own width and centres it
                                // vertically in 320 pixels; for example, a height of 100 gives y =
                                // 110.
                                overlay.setOffset(1, overlay.getWidth(1), (320 - overlay.getHeight(1)) / 2);
                                initStep--;
                                return;

                            case 2:
                                overlay.addFrameItem(2070, 2058, 0, 0, 0);
                                initStep--;
                                return;

                            default:
                                return;
                        }

                    default:
                        return;
                }

            default:
                return;
        }

    }

    /**
     * Hero and player are drawn first, so whatever the superclass paints ends up on top of them.
     */
    public void paint(Graphics g)
    {
        if (hero != null)
        {
            hero.paint(g);
        }

        if (player != null)
        {
            player.paint(g);
        }

        super.paint(g);
    }

    /**
     * In phase 0 builds the rest of the scene and then runs the tutorial steps; in phase 2 resets
     * everything for a fresh game.
     */
    public void stepSetup()
    {
        switch (stagePhase)
        {
            case 0:
                switch (tutorialStep)
                {
                    case 0:
                        // loadStep counts down from 5; each call loads one piece
                        switch (loadStep)
                        {
                            case 0:
                                // Restarting at 5 makes the following calls run cases 5, 4, 3, 2
                                // and 1 in that order, which the later cases rely on: case 2 reads
                                // hero's width, and hero is created in case 3.
                                loadStep = 5;
                                return;

                            case 1:
                                // Last setup piece: sets the tutorial length to 11 steps, matching
                                // cases 1 to 11 below.
                                tutorialSteps = 11;
                                setPadState(34, 37);
                                loadStep--;
                                return;

                            case 2:
                            {
                                int[] box = overlay.getHitBox(1, 0);
                                if (countdown == null)
                                {
                                    countdown = new Scene();
                                    countdown.allocate(1);
                                    // The marker sits to the right of the overlay's hit box, one
                                    // hero width past its right edge, at a fixed y of 160.
                                    countdown.addFrameItem(5123, 5121, 4, box[0] + box[2] + hero.getWidth(0), 160);
                                }

                                loadStep--;
                                return;
                            }

                            case 3:
                            {
                                int[] box = overlay.getHitBox(1, 0);
                                if (hero == null)
                                {
                                    hero = new Sprite();
                                    SpriteCache.loadSheet(5122, 5120, 5127);
                                    // setFrameBank takes the animation set that loadSheet has just
                                    // loaded, so these two calls must stay in this order.
                                    hero.setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
                                }

                                // Sequence 10 advanced by 500 shows move code 0 as the first
                                // tutorial demonstration; tutorial steps 1 to 3 show codes 1, 2
                                // and 3.
                                hero.setSequence(10);
                                hero.setX(box[0]);
                                hero.setY(box[1]);
                                hero.advance(500);
                                loadStep--;
                                return;
                            }

                            case 4:
                                if (background == null)
                                {
                                    background = new Scene();
                                    background.allocate(1);
                                    background.addFrameItem(2064, 2052, 0, 0, 0);
                                }

                                loadStep--;
                                return;

                            case 5:
                            {
                                int[] box = overlay.getHitBox(1, 0);
                                if (player == null)
                                {
                                    player = new Sprite();
                                    SpriteCache.loadSheet(5122, 5120, 5126);
                                    player.setFrameBank(SpriteCache.animSets[SpriteCache.getAnimSetIndex()]);
                                }

                                // Sequence 20 is also what updateRound gives the player at the
                                // start of every round.
                                player.setSequence(0);
                                player.setX(box[0]);
                                player.setY(box[1]);
                                player.setSequence(20);
                                player.advance(100);
                                loadStep--;
                                return;
                            }

                            default:
                                return;
                        }

                    // Tutorial steps 1 to 3 show the hero's remaining move animations in move-code
                    // order: 11, 3, 1.
                    case 1:
                        hero.setSequence(11);
                        hero.advance(500);
                        return;

                    case 2:
                        hero.setSequence(3);
                        hero.advance(500);
                        return;

                    case 3:
                        hero.setSequence(1);
                        hero.advance(500);
                        return;

                    case 4:
                    {
                        // Hands over to the player: the hero goes to its intro sequence 13, the
                        // player's sequence 22 is run forward by 2300 before idling, and marker
                        // frame 5 points at hit box 1 of background item 0.
                        hero.setSequence(13);
                        player.setSequence(22);
                        player.advance(2300);
                        player.setSequence(0);
                        int[] box = background.getHitBox(0, 1);
                        countdown.setFrame(0, 5);
                        // Frame 5 goes to the horizontal centre of the box's bottom edge: a box at
                        // (10, 20) sized 40 by 30 gives (30, 50).
                        countdown.setOffset(0, box[0] + box[2] / 2, box[1] + box[3]);
                        return;
                    }

                    // Steps 5, 7, 9 and 11 play the player's animation for move codes 0 to 3; each
                    // is preceded by a step that points the marker at background hit box code + 1.
                    case 5:
                        player.setSequence(10);
                        player.advance(500);
                        return;

                    case 6:
                    {
                        player.setSequence(0);
                        int[] box = background.getHitBox(0, 2);
                        countdown.setFrame(0, 5);
                        countdown.setOffset(0, box[0] + box[2] / 2, box[1] + box[3]);
                        return;
                    }

                    case 7:
                        player.setSequence(11);
                        player.advance(500);
                        return;

                    case 8:
                    {
                        player.setSequence(0);
                        int[] box = background.getHitBox(0, 3);
                        countdown.setFrame(0, 4);
                        // Unlike frame 5, frame 4 is placed at the box's right edge, halfway down.
                        countdown.setOffset(0, box[0] + box[2], box[1] + box[3] / 2);
                        return;
                    }

                    case 9:
                        player.setSequence(3);
                        player.advance(500);
                        return;

                    case 10:
                    {
                        player.setSequence(0);
                        int[] box = background.getHitBox(0, 4);
                        countdown.setFrame(0, 5);
                        countdown.setOffset(0, box[0] + box[2] / 2, box[1] + box[3]);
                        return;
                    }

                    case 11:
                        player.setSequence(1);
                        player.advance(500);
                        return;

                    default:
                        return;
                }

            case 2:
            {
                // Start of play: clears the round counters and the score, and sets moveCount to 0
                // so that the first round has 4 moves.
                int[] box = overlay.getHitBox(1, 0);
                roundStep = 0;
                counter = 0;
                pointsEarned = 0;
                progress = 0;
                moveCount = 0;
                countdown.release();
                countdown = null;
                player.setSequence(0);
                player.setX(box[0]);
                player.setY(box[1]);
                setPadState(0, 0);
                return;
            }

            default:
        }
    }

    public void stepBegin()
    {
    }

    /**
     * Draws pointsEarned with x at the overlay box's left minus its width, and y centred in 320
     * pixels using the string's width.
     */
    protected void drawScore(Graphics g)
    {
        int[] box = overlay.getHitBox(1, 0);
        GameManager.renderer.drawString(g, (new StringBuffer()).append(pointsEarned).toString(), box[0] - box[2], (320 - GameManager.renderer.stringWidth((new StringBuffer()).append(pointsEarned).toString())) / 2, 20);
    }

    /**
     * The pause menu is offered here only while the player is entering moves (roundStep 2).
     */
    public void onPause()
    {
        if (stagePhase == 2)
        {
            if (roundStep == 2)
            {
                showPauseMenu();
            }
        }
    }

    /**
     * Advances the round state machine by one frame; handlePlayInput calls it before reading
     * input.
     */
    private void updateRound()
    {
        switch (roundStep)
        {
            case 0:
            {
                // moveCount survives between rounds and is reset only by stepSetup phase 2, so
                // rounds grow 4, 5, 6 and so on.
                if (moveCount == 0)
                {
                    moveCount = 4;
                } else
                {
                    moveCount++;
                }

                moves = new int[moveCount];

                for (int move = 0; move < moveCount; move++)
                {
                    moves[move] = GameManager.randomInt() % 4;
                }

                int[] box = overlay.getHitBox(1, 0);
                // Sequence 19 is what case 3 leaves the hero in after a won round, so the hero
                // skips its intro (13) and starts showing moves at once.
                if (hero.getSequence() == 19)
                {
                    hero.setSequence(0);
                    moveIndex = 0;
                } else
                {
                    hero.setSequence(13);
                }

                hero.setX(box[0]);
                hero.setY(box[1]);
                player.setSequence(20);
                player.setX(box[0]);
                player.setY(box[1]);
                roundStep++;
                return;
            }

            case 1:
                // Each move animation runs to its end, then the hero idles at 0, which starts the
                // next move. With moveCount 4 the hero runs 13, four move animations, then 14,
                // after which the player's turn begins.
                hero.advance(frameDelta);
                player.advance(frameDelta);
                if (hero.getLoopsLeft() == 0)
                {
                    if (hero.getSequence() == 13)
                    {
                        hero.setSequence(0);
                        moveIndex = 0;
                        return;
                    }

                    if (hero.getSequence() == 14)
                    {
                        // The end of sequence 14 closes the demo: moveIndex restarts at 0 to count
                        // the player's entries, and the player plays sequence 22 while entries are
                        // taken.
                        moveIndex = 0;
                        player.setSequence(22);
                        setPadState(32, 0);
                        roundStep++;
                        return;
                    }

                    if (hero.getSequence() != 0)
                    {
                        // Any other finished animation is a move, so the hero returns to idle and
                        // moveIndex moves on to the next move.
                        hero.setSequence(0);
                        moveIndex++;
                        return;
                    }
                } else if (hero.getSequence() == 0)
                {
                    if (moveIndex < moveCount)
                    {
                        // Maps the move code to the hero's animation, the same mapping the player
                        // uses in case 2.
                        switch (moves[moveIndex])
                        {
                            case 0:
                                hero.setSequence(10);
                                break;

                            case 1:
                                hero.setSequence(11);
                                break;

                            case 2:
                                hero.setSequence(3);
                                break;

                            case 3:
                                hero.setSequence(1);
                        }

                        GameManager.instance.playSound(2);
                        return;
                    }

                    // All moves shown; 14 is the closing animation that hands over to the player.
                    hero.setSequence(14);
                }

                return;

            case 2:
                // Replays the player's entries: counter is the number already animated and
                // moveIndex the number made so far, so an entry is animated only once counter <
                // moveIndex.
                if (player != null)
                {
                    player.advance(frameDelta);
                    if (player.getLoopsLeft() == 0)
                    {
                        // Sequence 22 is the waiting animation, not an entry, so its end is not
                        // counted.
                        if (player.getSequence() != 22)
                        {
                            counter++;
                        }

                        player.setSequence(0);
                        return;
                    }

                    if (player.getSequence() == 0)
                    {
                        // Every move was replayed without meeting a -1 entry, so the round is won;
                        // hero 15 and player 21 start the success animations.
                        if (counter == moveCount)
                        {
                            hero.setSequence(15);
                            player.setSequence(21);
                            setPadState(0, 0);
                            roundStep++;
                            return;
                        }

                        if (counter < moveIndex)
                        {
                            switch (moves[counter])
                            {
                                case 0:
                                    player.setSequence(10);
                                    GameManager.instance.playSound(3);
                                    return;

                                case 1:
                                    player.setSequence(11);
                                    GameManager.instance.playSound(3);
                                    return;

                                case 2:
                                    player.setSequence(3);
                                    GameManager.instance.playSound(3);
                                    return;

                                case 3:
                                    player.setSequence(1);
                                    GameManager.instance.playSound(3);
                                    return;

                                // Only a -1 entry reaches here: the round is lost, with sound 1
                                // and player sequence 16.
                                default:
                                    GameManager.instance.playSound(1);
                                    hero.setSequence(15);
                                    player.setSequence(16);
                                    roundStep++;
                                    return;
                            }
                        } else
                        {
                            return;
                        }
                    }
                }

                return;

            case 3:
                // The player's chain of animations decides what comes next, while the hero plays
                // out its sequence 15.
                player.advance(frameDelta);
                if (player.getLoopsLeft() == 0)
                {
                    // Adds 100 for each entry beyond the first, so moveIndex 5 adds 400; this runs
                    // whenever a player animation ends here, so on a win it runs once when 21 ends
                    // and again when 18 ends.
                    progress += (moveIndex - 1) * 100;
                    if (player.getSequence() == 16)
                    {
                        // On a loss the level's stored best is replaced and saved only when
                        // progress beats it.
                        if (progress > GameData.stats[levelIndex])
                        {
                            GameData.stats[levelIndex] = progress;
                            GameManager.saveData.saveStats();
                        }

                        stagePhase++;
                        tutorialStep = 0;
                        showLevelResult();
                    } else if (player.getSequence() == 21)
                    {
                        // A win chains 21 into 18; when 18 ends the stage returns to phase 2 with
                        // roundStep 0, so the next updateRound builds a round one move longer.
                        player.setSequence(18);
                    } else if (player.getSequence() == 18)
                    {
                        stagePhase = 2;
                        tutorialStep = 0;
                        roundStep = 0;
                        counter = 0;
                        // pointsEarned counts won rounds and is what drawScore shows.
                        pointsEarned++;
                    }
                }

                hero.advance(frameDelta);
                if (hero.getLoopsLeft() == 0)
                {
                    if (hero.getSequence() == 15)
                    {
                        // The hero is left in 19 only on a win, and case 0 reads that to skip the
                        // intro.
                        if (player.getSequence() == 18)
                        {
                            hero.setSequence(19);
                        }

                        return;
                    }
                }

                return;

            default:
        }
    }

    /**
     * Runs one round update, then during the player's turn turns held actions 14, 15, 16 and 17
     * into move codes 0, 1, 2 and 3; only the first held one in that order is taken per call.
     */
    public void handlePlayInput()
    {
        updateRound();
        if (roundStep == 2)
        {
            // a direction that does not match the expected move marks it as failed (-1)
            if (player != null)
            {
                if (isActionHeld(14))
                {
                    // Entries beyond moveCount are ignored, so moveIndex never exceeds the length
                    // of moves.
                    if (moveIndex < moveCount)
                    {
                        if (moves[moveIndex] != 0)
                        {
                            moves[moveIndex] = -1;
                        }

                        moveIndex++;
                    }
                } else if (isActionHeld(15))
                {
                    if (moveIndex < moveCount)
                    {
                        if (moves[moveIndex] != 1)
                        {
                            moves[moveIndex] = -1;
                        }

                        moveIndex++;
                    }
                } else if (isActionHeld(16))
                {
                    if (moveIndex < moveCount)
                    {
                        if (moves[moveIndex] != 2)
                        {
                            moves[moveIndex] = -1;
                        }

                        moveIndex++;
                    }
                } else if (isActionHeld(17))
                {
                    if (moveIndex < moveCount)
                    {
                        if (moves[moveIndex] != 3)
                        {
                            moves[moveIndex] = -1;
                        }

                        moveIndex++;
                    }
                }
            }

            if (isActionHeld(12))
            {
                showPauseMenu();
            }
        }
    }
}
