/*
 * Screen that builds its scenes one step per call: stepLoad fills a six-item overlay and stepSetup
 * fills two eight-item scenes, sceneA and sceneB, whose entries pick frames from GameData.flags.
 * Until action 18 is held, only sceneA's centered column shows; after that sceneA is moved to x
 * 240 and sceneB's eight entries follow the scrolling overlay strips each frame. Actions 22, 13 or
 * 21 switch to state 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TransitionScreen extends GameScreen {

    private Scene sceneA;
    private Scene sceneB;
    private ScreenManager screenManager = ScreenManager.instance;
    /**
     * True until action 18 is held; decides whether sceneB is scrolled, updated and painted.
     */
    private boolean pendingIntro = true;

    public void stepLoad() {
        int[] rect = new int[5];
        // initStep counts down so one item is added per call: 0 allocates and jumps to 6, then 6
        // to 1 add items 0 to 5 in id order, which later steps and updateFrame rely on.
        switch (initStep) {
            case 0:
                this.overlay = new Scene();
                initStep = 6;
                overlay.allocate(initStep);
                break;
            case 6:
                overlay.addFrameItem(2070, 2058, 0, 0, 0);
                initStep--;
                break;
            case 5:
                overlay.addFrameItem(2065, 2053, 2, 240, 0);
                initStep--;
                break;
            case 4:
                // Items 2 to 5 are placed at the right edge of hit part 1 of item 1, which case 5
                // added earlier.
                rect = overlay.getHitBox(1, 1);
                overlay.addFrameItem(4106, 4099, 2, rect[0] + rect[2], rect[1]);
                initStep--;
                break;
            case 3:
                rect = overlay.getHitBox(1, 1);
                overlay.addFrameItem(4106, 4099, 2, rect[0] + rect[2], rect[1] + overlay.getHeight(3));
                initStep--;
                break;
            case 2:
                rect = overlay.getHitBox(1, 1);
                overlay.addFrameItem(4106, 4099, 3, rect[0] + rect[2], rect[1]);
                initStep--;
                break;
            case 1:
                rect = overlay.getHitBox(1, 1);
                overlay.addFrameItem(4106, 4099, 3, rect[0] + rect[2], rect[1] + overlay.getHeight(3));
                setPadState(0, 38);
                initStep--;
                break;
            default:
                break;
        }
    }

    public void stepSetup() {
        int[] rect = new int[5];
        // loadStep counts down from 17: 17 to 10 fill sceneA, 9 creates sceneB, 8 to 1 fill it;
        // both scenes receive entries in idx order 0 to 7, so each entry's id equals its idx.
        switch (loadStep) {
            case 0:
                loadStep = 17;
                this.sceneA = new Scene();
                sceneA.allocate(8);
                break;

            case 9:
                this.sceneB = new Scene();
                sceneB.allocate(8);
                loadStep--;
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // idx = 8 - loadStep, e.g. loadStep 8 gives idx 0 and 1 gives 7; the entry sits at
                // the right edge of hit part idx of overlay item 2.
                int idx = 8 - (loadStep - 1) - 1;
                rect = overlay.getHitBox(2, idx);

                rect[0] += rect[2];
                // flags[idx + 8] gives an animated actor starting at sequence 6 + 27 * idx, else
                // flags[idx] shows frame idx, else frame 50; flags needs at least 16 entries.
                if (GameData.flags[idx + 8]) {
                    sceneB.addActor(2061, 2049, 6 + 27 * idx, rect[0], rect[1]);
                } else if (GameData.flags[idx]) {
                    sceneB.addFrameItem(2061, 2049, idx, rect[0], rect[1]);
                } else {
                    sceneB.addFrameItem(2061, 2049, 50, rect[0], rect[1]);
                }

                loadStep--;
                break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                // idx = 17 - loadStep, so 17 gives 0 and 10 gives 7, and setFrame targets the item
                // just added.
                idx = 8 - (loadStep - 10) - 1;

                sceneA.addSimpleItem(2059);
                if (GameData.flags[idx + 8]) {
                    sceneA.setFrame(idx, idx+8);
                } else if (GameData.flags[idx]) {
                    sceneA.setFrame(idx, idx);
                } else {
                    sceneA.setFrame(idx, 16);
                }

                // Spaces eight equal rows with nine gaps over a height of 320; e.g. height 30
                // gives margin (320 - 240) / 9 = 8 and row 2 at y 8 + 38 * 2 = 84, while x sits
                // one width right of center.
                int margin = (320 - sceneA.getHeight(idx)*8)/(8+1);
                sceneA.setOffset(idx, (240 - sceneA.getWidth(idx)) / 2 + sceneA.getWidth(idx), margin + (margin + sceneA.getHeight(idx)) * idx);
                loadStep--;
                break;
        }
    }

    public void stepBegin() {
        idleTicks = 0;
    }

    @Override
    public void updateFrame() {
        super.updateFrame();
        // The scrolling and input handling below act only while running is false.
        if (!this.running) {
            int[] rect = new int[5];

            if (!pendingIntro) {
                int x = overlay.getOffsetX(4);
                int y = overlay.getOffsetY(4);
                // Items 2 and 4 move down 3 per frame and wrap back by item 4's height once past
                // it.
                y += 3;
                if (y > overlay.getHeight(4)) {
                    y -= overlay.getHeight(4);
                }
                overlay.setOffset(2, x, y);
                overlay.setOffset(4, x, y);
                // Items 3 and 5 sit one item-3 height above the pair once y passes half that
                // height, otherwise one height below; e.g. height 100 with y 60 puts them at -40,
                // with y 40 at 140.
                if (y > overlay.getHeight(3)/2) {
                    overlay.setOffset(3, x, y - overlay.getHeight(3));
                    overlay.setOffset(5, x, y - overlay.getHeight(3));
                } else {
                    overlay.setOffset(3, x, y + overlay.getHeight(3));
                    overlay.setOffset(5, x, y + overlay.getHeight(3));
                }
                for (int i = 0; i < 8; i++) {
                    rect = overlay.getHitBox(2, i);
                   // Each sceneB entry follows its part of item 2, or of item 3 when that part
                   // lies wholly above the top or below 320.
                   if (rect[1] + sceneB.getHeight(i) < 0 || rect[1] > 320) {
                       rect = overlay.getHitBox(3, i);
                   }
                   sceneB.setOffset(i, rect[0] + rect[2], rect[1]);
                }
                sceneB.updateActors();
            }
            if (isActionHeld(18) && pendingIntro) {
                pendingIntro = false;
                // Moving sceneA to x 240 puts it at the right edge of the 240-wide area that Scene
                // fills for its background.
                for (int i = 0; i < 8; i++) {
                    sceneA.setOffset(i, 240, sceneA.getOffsetY(i));
                }
            }
            if (isActionHeld(22) || isActionHeld(13) || isActionHeld(21)) {
                ScreenManager.instance.setState((short) 2);
            }
        }
    }

    public void paint(Graphics g) {
        sceneA.paintScene(g);
        // sceneA is always painted, sceneB only once the intro is dismissed.
        if (!pendingIntro) {
            sceneB.paintScene(g);
        }
    }
}
