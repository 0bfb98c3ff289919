/*
 * Runs a group of menu screens inside one GameScreen, with the integer screenType choosing which
 * menu is active. For each menu, stepLoad builds the overlay Scene one piece per call, stepBegin
 * then builds the hud panel from that scene's hit boxes, and updateFrame passes input to a
 * per-menu handler. A handler moves to another menu by calling setScreenType followed by reset, so
 * the same object is rebuilt rather than replaced. The slot field and the GameData.flags array are
 * shared between the constructor, the slot picker and the main menu's item list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends GameScreen {

    private ScreenManager screenManager;
    private int screenType;
    /**
     * Index into GameData.flags that the slot picker shows; stays -1 when no flag is set.
     */
    private int slot;

    public MenuScreen(int screenType) {
        this.screenManager = ScreenManager.instance;
        this.screenType = screenType;
        this.slot = -1;
        // Start on the lowest unlocked slot
        for (int i = GameData.flags.length - 1; i >= 0; i--) {
            if (GameData.flags[i]) {
                this.slot = i;
            }
        }
    }

    @Override
    public void stepLoad() {
        // Placeholder array; every case that uses hb replaces it with the array returned by
        // getHitBox.
        int[] hb = new int[5];
        switch (this.screenType) {
            case 1:
                // Each call runs one step. Step 0 creates the scene and jumps initStep to the step
                // count, and each later call runs the matching case and decrements, so cases run
                // from the highest number down to 1. Later cases read hit boxes of items placed by
                // earlier cases, so this order must hold.
                switch (this.initStep) {
                    case 0:
                        this.overlay = new Scene();
                        this.initStep = 5;
                        this.overlay.allocate(this.initStep);
                        break;
                    case 1:
                        this.overlay.addSimpleItem(4110);
                        // Centres the width horizontally in 240 and adds the width once; for a
                        // width of 100 the x offset is 100 + 70 = 170, and a height of 120 gives y
                        // = 100.
                        this.overlay.setOffset(4, this.overlay.getWidth(4) + (240 - this.overlay.getWidth(4)) / 2, (320 - this.overlay.getHeight(4)) / 2);
                        --this.initStep;
                        break;
                    case 2:
                        // The new frame item sits just right of the hit box: x is its left edge
                        // plus its width, y is its top.
                        hb = this.overlay.getHitBox(1, 1);
                        this.overlay.addFrameItem(4106, 4099, 1, hb[0] + hb[2], hb[1]);
                        --this.initStep;
                        break;
                    case 3:
                        hb = this.overlay.getHitBox(1, 1);
                        this.overlay.addFrameItem(4106, 4099, 0, hb[0] + hb[2], hb[1]);
                        --this.initStep;
                        break;
                    case 4:
                        this.overlay.addFrameItem(2065, 2053, 2, 0, 0);
                        // Vertically centres item 1 within 320 at x 240; a height of 200 gives y =
                        // 60.
                        this.overlay.setOffset(1, 240, (320 - this.overlay.getHeight(1)) / 2);
                        --this.initStep;
                        break;
                    case 5:
                        this.overlay.addFrameItem(2070, 2058, 0, 0, 0);
                        --this.initStep;
                        break;
                }
                break;
            // Type 7 falls through into the shared sequence, so setPadState runs on every stepLoad
            // call for it, not only at step 0.
            case 7:
                this.setPadState(0, 38);
            case 2:
            case 5:
            case 6:
            case 8:
            case 11:
            case 28:
            case 29:
            case 30:
            case 32:
                switch (this.initStep) {
                    case 0:
                        if (this.screenType == 7) {
                            this.setPadState(0, 38);
                        }
                        this.overlay = new Scene();
                        this.initStep = 6;
                        this.overlay.allocate(this.initStep);
                        break;
                    case 1:
                        // updateActors runs with frameDelta raised by 300, and the value is
                        // restored at once so only this call sees the larger delta before the hit
                        // box is read.
                        this.frameDelta += 300;
                        this.overlay.updateActors();
                        this.frameDelta -= 300;
                        hb = this.overlay.getHitBox(1, 5);
                        this.overlay.addActor(2065, 2053, 0, hb[0] + hb[2], hb[1]);
                        --this.initStep;
                        break;
                    case 2:
                        hb = this.overlay.getHitBox(1, 4);
                        this.overlay.addActor(2065, 2053, 0, hb[0] + hb[2], hb[1]);
                        --this.initStep;
                        break;
                    case 3:
                        hb = this.overlay.getHitBox(1, 1);
                        // This pair of actors shares one x, right of the hit box, with one
                        // anchored at y 320 and the other at y 0.
                        this.overlay.addActor(4103, 4096, 1, hb[0] + hb[2], 320);
                        --this.initStep;
                        break;
                    case 4:
                        hb = this.overlay.getHitBox(1, 1);
                        this.overlay.addActor(4103, 4096, 0, hb[0] + hb[2], 0);
                        --this.initStep;
                        break;
                    case 5:
                        this.overlay.addFrameItem(2065, 2053, 2, 0, 0);
                        this.overlay.setOffset(1, 240, (320 - this.overlay.getHeight(1)) / 2);
                        --this.initStep;
                        break;
                    case 6:
                        this.overlay.addFrameItem(2070, 2058, 0, 0, 0);
                        --this.initStep;
                        break;
                }
                break;
            case 10:
                switch (this.initStep) {
                    case 0:
                        this.overlay = new Scene();
                        this.initStep = 9;
                        this.overlay.allocate(this.initStep);
                        break;
                    case 1:
                        hb = this.overlay.getHitBox(1, 1);
                        this.overlay.addActor(4103, 4096, 1, hb[0] + hb[2], 320);
                        --this.initStep;
                        break;
                    case 2:
                        hb = this.overlay.getHitBox(1, 1);
                        this.overlay.addActor(4103, 4096, 0, hb[0] + hb[2], 0);
                        --this.initStep;
                        break;
                    case 3:
                        hb = this.overlay.getHitBox(4, 0);
                        this.overlay.addFrameItem(2069, 2057, 1, hb[0] + hb[2], hb[1]);
                        --this.initStep;
                        break;
                    case 4:
                        hb = this.overlay.getHitBox(3, 0);
                        this.overlay.addFrameItem(2069, 2057, 0, hb[0] + hb[2], hb[1]);
                        --this.initStep;
                        break;
                    case 5:
                        hb = this.overlay.getHitBox(2, 2);
                        this.overlay.addFrameItem(2063, 2051, 1, hb[0], hb[1]);
                        --this.initStep;
                        break;
                    case 6:
                        hb = this.overlay.getHitBox(2, 1);
                        this.overlay.addFrameItem(2063, 2051, 0, hb[0], hb[1]);
                        --this.initStep;
                        break;
                    case 7:
                        this.overlay.addFrameItem(2065, 2053, 11, 0, 0);
                        this.overlay.setOffset(1, 240, (320 - this.overlay.getHeight(1)) / 2);
                        // Item 2 gets the same centring rule as the type 1 screen, with its width
                        // added to the centred left edge.
                        this.overlay.setOffset(2, (240 - this.overlay.getWidth(2)) / 2 + this.overlay.getWidth(2), (320 - this.overlay.getHeight(2)) / 2);
                        --this.initStep;
                        break;
                    case 8:
                        this.overlay.addFrameItem(2065, 2053, 2, 0, 0);
                        --this.initStep;
                        break;
                    case 9:
                        this.overlay.addFrameItem(2070, 2058, 0, 0, 0);
                        --this.initStep;
                        break;
                }
                break;
            case 21:
                switch (this.initStep) {
                    case 0:
                        this.overlay = new Scene();
                        this.initStep = 7;
                        this.overlay.allocate(this.initStep);
                        break;
                    case 1:
                        hb = this.overlay.getHitBox(1, 1);
                        // The item id depends on the slot: slot 3 gives 18432 + 3 = 18435, while
                        // slot 5 adds one step of 1020 because 5 / 4 is 1, giving 18432 + 5 + 1020
                        // = 19457.
                        this.overlay.addSimpleItem(18432 + this.slot + this.slot / 4 * 1020);
                        this.overlay.setOffset(6, hb[0], hb[1]);
                        this.setPadState(0, 38);
                        --this.initStep;
                        break;
                    case 2:
                        hb = this.overlay.getHitBox(1, 7);
                        this.overlay.addFrameItem(2060, 2048, 3, hb[0], hb[1]);
                        --this.initStep;
                        break;
                    case 3:
                        hb = this.overlay.getHitBox(1, 6);
                        this.overlay.addFrameItem(2060, 2048, 0, hb[0], hb[1]);
                        --this.initStep;
                        break;
                    case 4:
                        hb = this.overlay.getHitBox(1, 4);
                        this.overlay.addActor(4103, 4096, 1, hb[0], 320);
                        --this.initStep;
                        break;
                    case 5:
                        hb = this.overlay.getHitBox(1, 4);
                        this.overlay.addActor(4103, 4096, 0, hb[0], 0);
                        this.overlay.setOffset(1, 240, (320 - this.overlay.getHeight(1)) / 2);
                        --this.initStep;
                        break;
                    case 6:
                        this.overlay.addFrameItem(2065, 2053, 5, 0, 0);
                        --this.initStep;
                        break;
                    case 7:
                        this.overlay.addFrameItem(2070, 2058, 0, 0, 0);
                        --this.initStep;
                        break;
                }
                break;
        }
    }


    @Override
    public void paint(final Graphics g) {
    }

    @Override
    public void stepSetup() {
        // Resets loadStep so loading starts over whenever the screen is set up again.
        this.loadStep = 0;
    }

    @Override
    public void stepBegin() {
        int[] ids = new int[0];
        boolean isList = false;
        // Every menu starts with an icon list; the cases below replace it, clear it, or configure
        // it in place.
        this.hud = new IconListPanel();
        switch (this.screenType) {
            case 1:
                isList = false;
                this.hud = null;
                break;
            case 2:
                isList = true;
                boolean hasData = false;
                // Slot entry 5 is offered only when at least one flag is set, and the slot
                // picker's search loop depends on that to find a slot.
                for (int i = 0; i < GameData.flags.length; ++i) {
                    if (GameData.flags[i]) {
                        hasData = true;
                    }
                }
                if (hasData) {
                    ids = new int[] { 2, 4, 5, 6, 8, 9 };
                    break;
                }
                ids = new int[] { 2, 4, 6, 8, 9 };
                break;
            case 8:
                // The settings menu swaps in a scrolling menu, fills and enters it here, and
                // returns so the shared list code below does not run.
                this.hud = new ScrollingMenu();
                this.hud.showIconAt(4, 15, 160, 210, 40);
                this.hud.setText(GameManager.stringTable.getString(27));
                ids = new int[] { 35, 36 };
                this.hud.setItemCount(ids.length);
                this.hud.setItemIds(ids);
                this.hud.onEnter();
                return;
            case 11:
                isList = true;
                ids = new int[] { 13, 16, 17, 18, 19 };
                break;
            case 5:
                isList = true;
                ids = new int[] { 25, 12, 38 };
                break;
            case 10:
                this.hud = new TextPanel();
                this.hud.initItems(1);
                // The text is anchored to item 2's hit box, passing its x, y and height.
                final int[] titleAnchor = this.overlay.getHitBox(2, 0);
                this.hud.addTextItem(25, titleAnchor[0], titleAnchor[1], titleAnchor[3]);
                return;
            case 21:
                final int[] counterAnchor = this.overlay.getHitBox(1, 5);
                this.hud.initItems(1);
                // Shows the one-based slot number over a fixed 16; slot 4 shows "5/16", placed
                // just right of item 1's fifth hit box.
                this.hud.addText(new StringBuffer(String.valueOf(this.slot + 1)).append("/16").toString(), counterAnchor[0] + counterAnchor[2], counterAnchor[1]);
                return;
            case 7:
                this.hud.showIconCentered(2);
                this.hud.setText(GameManager.stringTable.getString(49));
                this.hud.setInteractive(true);
                isList = false;
                break;
            case 28:
            case 32:
                // These types leave the default icon list unconfigured.
                return;
            default:
                isList = false;
                break;
        }

        // List menus share one setup: item count first, then the area taken from the overlay's
        // first hit box on item 1, then the ids, then onEnter.
        if (isList) {
            this.hud.setItemCount(ids.length);
            final int[] listArea = this.overlay.getHitBox(1, 1);
            this.hud.setArea(listArea[0], listArea[1], listArea[2], listArea[3]);
            this.hud.setItemIds(ids);
            this.hud.onEnter();
        }
    }

    /**
     * Only stores the type; callers follow it with reset so the overlay and hud are rebuilt for
     * the new menu.
     */
    public void setScreenType(final int type) {
        this.screenType = type;
    }

    @Override
    public void updateFrame() {
        super.updateFrame();
        // While running is set no menu input is handled this frame.
        if (this.running) {
            return;
        }
        // Types with no case here, such as 29 and 30, get no input handling.
        switch (this.screenType) {
            case 1:
                this.handleInfoMenu();
                break;
            case 2:
                this.handleMainMenu();
                break;
            case 5:
                this.handleResultMenu();
                break;
            case 6:
                this.handleReplayMenu();
                break;
            case 7:
                this.handleHelpMenu();
                break;
            case 8:
                this.handleSettingsMenu();
                break;
            case 10:
                this.handleSoundMenu();
                break;
            case 11:
                this.handleThemeMenu();
                break;
            case 21:
                this.handleSlotPicker();
                break;
            case 28:
                this.handleEmptyA();
                break;
            case 32:
                this.handleEmptyB();
                break;
        }
    }

    private void handleInfoMenu() {
        // Either action moves from the info screen to the theme list.
        if (this.isActionHeld(18) || this.isActionHeld(21)) {
            this.setScreenType(11);
            this.reset();
        }
    }

    private void handleSoundMenu() {
        // Actions 16 and 17 set items 3 and 4 to opposite frames, so exactly one of them shows
        // frame 1 after either press.
        if (this.isActionHeld(16)) {
            this.overlay.setFrame(3, 0);
            this.overlay.setFrame(4, 1);
        }
        if (this.isActionHeld(17)) {
            this.overlay.setFrame(3, 1);
            this.overlay.setFrame(4, 0);
        }
        if (this.isActionHeld(18)) {
            // Frame 0 on item 3 means the choice made with action 16; that path starts sound 100
            // and resumes it, the other stops sound, and both return to the main menu.
            if (this.overlay.getFrameIndex(3) == 0) {
                GameManager.instance.startSound(100);
                GameManager.instance.resumeSound();
                this.setScreenType(2);
                this.reset();
            }
            else {
                GameManager.instance.stopSound();
                this.setScreenType(2);
                this.reset();
            }
        }
    }

    private void handleMainMenu() {
        if (this.isActionHeld(14)) {
            this.hud.cursorUp();
        }
        if (this.isActionHeld(15)) {
            this.hud.cursorDown();
        }
        if (this.isActionHeld(18)) {
            // Ids 2 and 4 hand control to ScreenManager states 3 and 22; the others switch this
            // screen to the slot picker, result menu, help or settings.
            switch (this.hud.getCurrentId()) {
                case 2:
                    ScreenManager.instance.setState((short)3);
                    break;
                case 4:
                    ScreenManager.instance.setState((short)22);
                    break;
                case 5:
                    this.setScreenType(21);
                    this.reset();
                    break;
                case 6:
                    this.setScreenType(5);
                    this.reset();
                    break;
                case 8:
                    this.setScreenType(7);
                    this.reset();
                    break;
                case 9:
                    this.setScreenType(8);
                    this.reset();
                    break;
            }
        }
    }

    private void handleEmptyA() {
    }

    private void handleSlotPicker() {
        // Cycle to the previous unlocked slot, wrapping around
        if (this.isActionHeld(16)) {
            // Steps back once before testing, wrapping from 0 to 15, so from slot 0 with only slot
            // 15 set it lands on 15.
            do {--this.slot;
                if (this.slot < 0) {
                    this.slot = 15;
                }
            } while (!GameData.flags[this.slot]);
            // The sprite cache is released before reset so the rebuilt overlay loads the image for
            // the new slot.
            SpriteCache.release();
            this.reset();
        }
        // Cycle to the next unlocked slot, wrapping around
        if (this.isActionHeld(17)) {
            do {
                // Steps forward, wrapping from 15 to 0, until a set flag is found; from slot 15
                // with only slot 2 set it passes 0 and 1 and stops at 2.
                if (++this.slot > 15) {
                    this.slot = 0;
                }
            
            } while (!GameData.flags[this.slot]);
            SpriteCache.release();
            this.reset();
        }
        // Any of three actions leaves the picker for the main menu.
        if (this.isActionHeld(22) || this.isActionHeld(13) || this.isActionHeld(21)) {
            this.setScreenType(2);
            this.reset();
        }
    }

    private void handleEmptyB() {
    }

    private void handleResultMenu() {
        if (this.isActionHeld(14)) {
            this.hud.cursorUp();
        }
        if (this.isActionHeld(15)) {
            this.hud.cursorDown();
        }
        if (this.isActionHeld(18)) {
            switch (this.hud.getCurrentId()) {
                // Id 25 opens the sound menu, 12 the theme list and 38 the main menu.
                case 25:
                    this.setScreenType(10);
                    this.reset();
                    break;
                case 12:
                    this.setScreenType(11);
                    this.reset();
                    break;
                case 38:
                    this.setScreenType(2);
                    this.reset();
                    break;
            }
        }
    }

    private void handleThemeMenu() {
        if (this.isActionHeld(14)) {
            this.hud.cursorUp();
        }
        if (this.isActionHeld(15)) {
            this.hud.cursorDown();
        }
        // Actions 18 and 13 both confirm; an id outside the five listed leaves languageId as it
        // was but still reloads it.
        if (this.isActionHeld(18) || this.isActionHeld(13)) {
            switch (this.hud.getCurrentId()) {
                case 13:
                    GameManager.languageId = 17408;
                    break;
                case 16:
                    GameManager.languageId = 17409;
                    break;
                case 18:
                    GameManager.languageId = 17410;
                    break;
                case 17:
                    GameManager.languageId = 17411;
                    break;
                case 19:
                    GameManager.languageId = 17412;
                    break;
            }
            // The language and sprite set 1 are reloaded before reset so the rebuilt screen uses
            // the new resources.
            GameManager.instance.loadLanguage(GameManager.languageId);
            GameManager.instance.loadSpriteSet(1);
            this.reset();
            // While the initialized flag is set, the first confirm goes on to the sound menu and
            // clears the flag; afterwards confirming returns to the main menu.
            if (GameManager.initialized) {
                this.setScreenType(10);
                GameManager.initialized = false;
            }
            else {
                this.setScreenType(2);
            }
            this.reset();
        }
        else if (this.isActionHeld(12)) {
            this.setScreenType(2);
            this.reset();
        }
    }

    private void handleReplayMenu() {
        if (this.isActionHeld(14)) {
            this.hud.cursorUp();
        }
        if (this.isActionHeld(15)) {
            this.hud.cursorDown();
        }
        // The cursor can move, but any of these four actions returns to the main menu.
        if (this.isActionHeld(22) || this.isActionHeld(19) || this.isActionHeld(18) || this.isActionHeld(21)) {
            this.setScreenType(2);
            this.reset();
        }
    }

    private void handleHelpMenu() {
        if (this.isActionHeld(14)) {
            this.hud.cursorUp();
        }
        if (this.isActionHeld(15)) {
            this.hud.cursorDown();
        }
        // Same as the replay screen, with action 13 accepted in place of 18.
        if (this.isActionHeld(22) || this.isActionHeld(19) || this.isActionHeld(21) || this.isActionHeld(13)) {
            this.setScreenType(2);
            this.reset();
        }
    }

    private void handleSettingsMenu() {
        if (this.isActionHeld(14)) {
            this.hud.cursorUp();
        }
        if (this.isActionHeld(15)) {
            this.hud.cursorDown();
        }
        if (this.isActionHeld(18)) {
            switch (this.hud.getCurrentId()) {
                case 36:
                    this.setScreenType(2);
                    this.reset();
                    break;
                case 35:
                    // Id 35 passes command 3 to the engine and leaves screenType unchanged, so the
                    // settings menu stays active.
                    engine.handleCommand(3);
                    break;
            }
        }
    }
}
