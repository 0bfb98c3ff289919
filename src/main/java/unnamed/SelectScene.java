package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * SelectScene — Carousel selection screen.
 * <p>
 * Displays a scrolling reel of seven entries centered on the selected one
 * of 8 choices, with the selected entry's name shown in the HUD. Confirming
 * stores the choice and switches to the matching state.
 */
public class SelectScene extends GameScreen {

    /** Reference to the state switcher. */
    private ScreenManager screenManager;

    /** Animated reel scene showing the entries. */
    private Scene reel;

    /** Total number of selectable entries. */
    private final int gameCount = 8;

    /** Currently selected entry index (0–7). */
    private int selectedGame;

    /**
     * Hit boxes stored while loading the overlay.
     */
    private int[][] laneBounds = new int[3][5];

    /** True during the slide animation between entries. */
    private boolean shifting;

    public SelectScene() {
        screenManager = ScreenManager.instance;
        // 0 and 0x26 put the two pad indicators on frames 0 and 1.
        setPadState(0, 0x26);
        // Start from the last confirmed entry
        selectedGame = GameManager.stage;
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void stepLoad() {
        switch (initStep) {
            case 0:
                // Eight slots, with cases 8 down to 1 each adding one item. From case 6 on they
                // read hit boxes of overlay item 1, so case 7 must have run first.
                overlay = new Scene();
                initStep = 8;
                overlay.allocate(initStep);
                break;

            case 1:
                laneBounds[2] = overlay.getHitBox(1, 3);
                int[] hitBox = overlay.getHitBox(1, 13);
                overlay.addFrameItem(0x080C, 0x0800, 3, hitBox[0], hitBox[1]);
                initStep--;
                break;

            case 2:
                laneBounds[1] = overlay.getHitBox(1, 2);
                hitBox = overlay.getHitBox(1, 12);
                overlay.addFrameItem(0x080C, 0x0800, 0, hitBox[0], hitBox[1]);
                initStep--;
                break;

            case 3:
                laneBounds[0] = overlay.getHitBox(1, 11);
                overlay.addFrameItem(0x080F, 0x0803, 4, laneBounds[0][0], laneBounds[0][1]);
                initStep--;
                break;

            case 4:
                hitBox = overlay.getHitBox(1, 1);
                overlay.addFrameItem(0x100A, 0x1003, 1, hitBox[0] + hitBox[2], hitBox[1]);
                initStep--;
                break;

            case 5:
                // Actor with a random starting frame
                hitBox = overlay.getHitBox(1, 1);
                // The starting frame is 0 to 7 when randomInt() is non-negative.
                overlay.addActor(0x100D, 0x1006, GameManager.randomInt() % 8, hitBox[0] + hitBox[2], hitBox[1]);
                initStep--;
                break;

            case 6:
                hitBox = overlay.getHitBox(1, 1);
                overlay.addFrameItem(0x100A, 0x1003, 0, hitBox[0] + hitBox[2], hitBox[1]);
                initStep--;
                break;

            case 7:
                overlay.addFrameItem(0x0811, 0x0805, 7, 0, 0);
                overlay.setOffset(1, 240, (320 - overlay.getHeight(1)) / 2);
                initStep--;
                break;

            case 8:
                overlay.addFrameItem(0x0816, 0x080A, 0, 0, 0);
                initStep--;
                break;
        }
    }

    @Override
    public void paint(Graphics g) {
        if (reel != null) {
            reel.paintScene(g);
        }
    }

    @Override
    public void stepSetup() {
        // offsets[3] stays 0, so reel item 3 shows the selected entry and items 0 to 6 show
        // entries -3 to +3 around it.
        int[] offsets = new int[7];
        offsets[0] = -3;
        offsets[1] = -2;
        offsets[2] = -1;
        offsets[4] = 1;
        offsets[5] = 2;
        offsets[6] = 3;

        switch (loadStep) {
            case 0:
                // Build the reel scene
                if (reel != null) {
                    reel.release();
                    reel = null;
                }
                reel = new Scene();
                reel.setFillBackground(false);
                loadStep = 7;
                reel.allocate(loadStep);
                break;
            // loadStep 7 down to 1 gives i 0 to 6. Indices wrap within 8 entries: selected 1 with
            // -3 shows entry 6, and selected 6 with +3 shows entry 1. Each entry owns a 27-frame
            // block (0x1B) and item i starts 2 * i into it, so entry 2 in item 3 is frame 60.
            default: {
                // Position each reel item centered around the selected entry,
                // wrapping around when needed
                int i = 7 - loadStep;
                int[] hitBox = overlay.getHitBox(1, 4 + i);
                int frameIndex;
                if (selectedGame + offsets[i] < 0) {
                    frameIndex = gameCount + selectedGame + offsets[i];
                } else if (selectedGame + offsets[i] >= gameCount) {
                    frameIndex = selectedGame - gameCount + offsets[i];
                } else {
                    frameIndex = selectedGame + offsets[i];
                }
                reel.addActor(0x080D, 0x0801, 2 * i + frameIndex * 0x1B,
                        hitBox[0] + hitBox[2], hitBox[1]);
                loadStep--;
                break;
            }
        }
        // Cleared on every call so a rebuilt reel never starts mid-shift.
        shifting = false;
    }

    @Override
    public void stepBegin() {
        hud = new TextPanel();
        hud.initItems(1);
        int[] hitBox = overlay.getHitBox(1, 5);
        // Name ids run from 0x37 to 0x3E, one per entry.
        hud.addTextItem(0x37 + selectedGame, hitBox[0] + hitBox[2], 0, 320);
        idleTicks = 0;
    }

    /**
     * Sets the selected entry and repositions all reel items,
     * wrapping the neighbouring indices if out of bounds.
     *
     * @param game new selected entry index (0–7)
     */
    public void selectGame(int game) {
        int[] offsets = new int[7];
        offsets[0] = -3;
        offsets[1] = -2;
        offsets[2] = -1;
        offsets[4] = 1;
        offsets[5] = 2;
        offsets[6] = 3;

        // Same wrapping as stepSetup(). Afterwards offsets holds entry indices rather than
        // relative offsets.
        selectedGame = game;
        for (int i = 0; i < 7; i++) {
            if (selectedGame + offsets[i] < 0) {
                offsets[i] = gameCount + game + offsets[i];
            } else if (selectedGame + offsets[i] >= gameCount) {
                offsets[i] = selectedGame - gameCount + offsets[i];
            } else {
                offsets[i] = selectedGame + offsets[i];
            }
        }

        // Update the entry-name label
        hud.setItemText(0, GameManager.stringTable.getString(0x37 + selectedGame));

        // Reposition all reel items
        for (int i = 0; i < 7; i++) {
            int[] hitBox = overlay.getHitBox(1, 4 + i);
            // Returns each item to the rest frame of its entry's block.
            reel.setFrame(i, 2 * i + offsets[i] * 0x1B);
            reel.setOffset(i, hitBox[0] + hitBox[2], hitBox[1]);
        }
    }

    @Override
    public void updateFrame() {
        super.updateFrame();

        if (!running) {
            if (reel != null) {
                reel.updateActors();
            }

            // When a shift animation reaches an even frame, settle on the new entry
            if (shifting && reel.getFrameIndex(3) % 0x1B % 2 == 0) {
                // The position within the 27-frame block decides the result. Below 15 selects the
                // entry before the block's entry, and 15 or more the entry after. frameIndex < 25
                // means block 0, which wraps to 7; 189 = 7 * 27 starts block 7, which wraps to 0.
                int frameIndex = reel.getFrameIndex(3);
                if (frameIndex % 0x1B < 15) {
                    if (frameIndex < 25) {
                        selectGame(7);
                    } else {
                        selectGame(frameIndex / 0x1B - 1);
                    }
                } else if (frameIndex >= 189) {
                    selectGame(0);
                } else {
                    selectGame(frameIndex / 0x1B + 1);
                }
                shifting = false;
            }

            // Handle directional input to start a shift animation
            if (!shifting && reel.getFrameIndex(3) % 0x1B % 2 == 0) {
                // Input is taken only between shifts, when the centre item's frame is even within
                // its block. One key moves items 0 to 5 by 1 frame, the other moves items 1 to 6
                // by 13, and the frame settled on picks the final entry.
                if (isActionHeld(16)) {
                    // Move to the next entry
                    if (++selectedGame == gameCount) {
                        selectedGame = 0;
                    }
                    for (int i = 0; i < 6; i++) {
                        int frameIndex = reel.getFrameIndex(i);
                        reel.setFrame(i, frameIndex + 1);
                    }
                    GameManager.instance.playSound(1);
                    shifting = true;
                } else if (isActionHeld(17)) {
                    // Move to the previous entry
                    if (--selectedGame < 0) {
                        selectedGame = 7;
                    }
                    for (int i = 1; i < 7; i++) {
                        int frameIndex = reel.getFrameIndex(i);
                        reel.setFrame(i, frameIndex + 13);
                    }
                    GameManager.instance.playSound(1);
                    shifting = true;
                }

                // Confirm the entry and switch to its state
                if (isActionHeld(18)) {
                    // Confirm can fire on the same frame a shift starts, using the already stepped
                    // selectedGame. Entries 0 to 7 map to states 13 to 20.
                    GameManager.stage = selectedGame;
                    screenManager.setState((short) (13 + selectedGame));
                }
            }

            // Back — switch to state 2
            if (isActionHeld(13) || isActionHeld(22) || isActionHeld(21) || isActionHeld(19)) {
                // Checked even mid-shift. The keys read for action 13 depend on firstRun.
                screenManager.setState((short) 2);
            }
        }
    }
}
