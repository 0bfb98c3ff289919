/*
 * Holds a fixed-size list of drawable items for one screen, each built from entries in
 * SpriteCache: an entry of a sprite sheet, one frame block of a frame bank, or an animated Sprite.
 * Callers call allocate first, then add items, whose ids are their insertion order starting at 0,
 * then adjust them by id with setOffset and setFrame and query sizes or hit rectangles. Parallel
 * arrays indexed by id keep each item's cache slots, offset and frame, and paintScene draws the
 * items in id order over an optional background fill. The stored cache slot numbers are only
 * meaningful until SpriteCache.release empties the cache.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Scene {
    /**
     * Number of items added so far; it is also the id that the next add call assigns.
     */
    private int count = 0;
    private int capacity = 0;
    private boolean fillBackground;
    private int bgColor;

    /**
     * Drawn object for each id; for an actor it is the same object as the actors entry, which is
     * why kind 2 checks on items may index into actors.
     */
    private SpriteBase[] items;
    /**
     * SpriteCache slot numbers read right after loadPair; -1 when no sheet or frame bank was
     * requested, as addSimpleItem does for the frame bank.
     */
    private int[] sheetIds;
    private int[] setIds;
    private Sprite[] actors;
    /**
     * Per-id x and y added to every drawn position and to the rectangles returned below.
     */
    private int[][] offsets;
    /**
     * Last frame requested per id; updateActors increments it to step an actor on to its next
     * sequence.
     */
    private int[] frameIndex;

    private GameCanvas renderer;
    private boolean finished;

    public Scene() {
        this.renderer = GameManager.canvas;
        this.finished = false;
        this.fillBackground = false;
        this.bgColor = 0xFBEFD0;
    }

    public boolean isFinished() {
        return this.finished;
    }
    
    /**
     * Must run before any add call: it sizes every parallel array, and each add writes at index
     * count with no check, so at most size items fit.
     */
    public void allocate(int size) {
        this.capacity = size;
        this.items = new SpriteBase[this.capacity];
        this.sheetIds = new int[this.capacity];
        this.setIds = new int[this.capacity];
        this.actors = new Sprite[this.capacity];
        this.offsets = new int[this.capacity][2];
        this.frameIndex = new int[this.capacity];
    }

    public void addSimpleItem(int sheetId) {
        // loadPair reuses or loads the sheet and sets the shared SpriteCache indices that the next
        // two lines read, so no other SpriteCache load may come in between; -1 skips the frame
        // bank, leaving setIds at -1.
        SpriteCache.loadPair(sheetId, -1);
        this.sheetIds[this.count] = SpriteCache.getSheetIndex();
        this.setIds[this.count] = SpriteCache.getAnimSetIndex();

        // Starts on the sheet's entry 0 at offset 0,0; setFrame can later pick another entry.
        this.items[this.count] = SpriteCache.sheets[this.sheetIds[this.count]][0];
        this.offsets[this.count][0] = 0;
        this.offsets[this.count][1] = 0;
        this.frameIndex[this.count] = 0;

        this.count++;
    }

    public void addFrameItem(int sheetId, int animId, int frame, int offsetX, int offsetY) {
        SpriteCache.loadPair(sheetId, animId);
        this.sheetIds[this.count] = SpriteCache.getSheetIndex();
        this.setIds[this.count] = SpriteCache.getAnimSetIndex();

        // Stores only the block for this frame, not the bank, so showing another frame later needs
        // setFrame to fetch a new block.
        this.items[this.count] = SpriteCache.animSets[this.setIds[this.count]].getBlock(frame);
        this.offsets[this.count][0] = offsetX;
        this.offsets[this.count][1] = offsetY;
        this.frameIndex[this.count] = frame;

        this.count++;
    }

    public void addActor(int sheetId, int animId, int frame, int offsetX, int offsetY) {
        SpriteCache.loadPair(sheetId, animId);
        this.sheetIds[this.count] = SpriteCache.getSheetIndex();
        this.setIds[this.count] = SpriteCache.getAnimSetIndex();

        // Each actor gets its own Sprite bound to the cached frame bank; the same object also goes
        // into items so drawing and kind checks treat it like any other item.
        this.actors[this.count] = new Sprite();
        this.actors[this.count].setFrameBank(SpriteCache.animSets[this.setIds[this.count]]);
        this.actors[this.count].setSequence(frame);

        this.items[this.count] = this.actors[this.count];
        this.offsets[this.count][0] = offsetX;
        this.offsets[this.count][1] = offsetY;
        this.frameIndex[this.count] = frame;

        this.count++;
    }

    public void setOffset(int id, int offsetX, int offsetY) {
        // The guard used throughout: ids at or past count hold null, so for them setters do
        // nothing and getters return their default.
        if (this.items.length > id && this.items[id] != null) {
            // An actor also keeps its own x and y, which are reset to 0 whenever its offset is set
            // here.
            if (this.items[id].getKind() == 2) {
                this.actors[id].setX(0);
                this.actors[id].setY(0);
            }
            this.offsets[id][0] = offsetX;
            this.offsets[id][1] = offsetY;
        }
    }

    public void setFrame(int id, int frame) {
        if (this.items.length > id && this.items[id] != null) {
            // Each kind re-reads its picture from the same source its add method used: kind 0
            // takes entry frame of the cached sheet, kind 1 fetches that frame's block, kind 2
            // switches the Sprite's sequence; any other kind is left unchanged.
            switch (this.items[id].getKind()) {
                case 0:
                    this.items[id] = SpriteCache.sheets[this.sheetIds[id]][frame];
                    this.frameIndex[id] = frame;
                    break;
                case 1:
                    this.items[id] = SpriteCache.animSets[this.setIds[id]].getBlock(frame);
                    this.frameIndex[id] = frame;
                    break;
                case 2:
                    this.actors[id].setSequence(frame);
                    this.frameIndex[id] = frame;
                    break;
            }
        }
    }

    public int getOffsetX(int id) {
        if (this.items.length > id && this.items[id] != null) {
            return this.offsets[id][0];
        }

        return 0;
    }

    public int getOffsetY(int id) {
        if (this.items.length > id && this.items[id] != null) {
            return this.offsets[id][1];
        }

        return 0;
    }

    public int getWidth(int id) {
        if (this.items.length > id && this.items[id] != null) {
            // Reports the size of the object currently stored for this id, so for kinds 0 and 1 it
            // follows the latest setFrame; unfilled ids give 0.
            return this.items[id].getWidth(0);
        }

        return 0;
    }

    public int getHeight(int id) {
        if (this.items.length > id && this.items[id] != null) {
            return this.items[id].getHeight(0);
        }

        return 0;
    }

    public int getFrameIndex(int id) {
        if (this.items.length > id && this.items[id] != null) {
            // Kind 0 has no case here and reports -1 just like an invalid id; for actors the value
            // comes from the Sprite itself rather than frameIndex.
            switch (this.items[id].getKind()) {
                case 1:
                    return frameIndex[id];
                case 2:
                    return this.actors[id].getSequence();
            }
        }

        return -1;
    }

    /**
     * Only actors take a parameter; other kinds ignore it, and getActorParam returns -1 for them.
     */
    public void setActorParam(int id, int param) {
        if (this.items.length > id && this.items[id] != null) {
            switch (this.items[id].getKind()) {
                case 2:
                    this.actors[id].setParam(param);
                    break;
            }
        }
    }

    public int getActorParam(int id) {
        if (this.items.length > id && this.items[id] != null) {
            switch (this.items[id].getKind()) {
                case 2:
                    return this.actors[id].getParam();
            }
        }

        return -1;
    }

    public int[] getBounds(int id) {
        // Slots 0 to 3 hold a hit rectangle's x, y, width and height; an invalid id yields all
        // zeros with no offset added.
        int[] bounds = new int[5];

        if (this.items.length > id && this.items[id] != null) {
            switch (this.items[id].getKind()) {
                case 0:
                    // Kind 0 always uses the hit rectangle of the sheet's entry 0, whatever entry
                    // is shown, and here leaves out the sheet's own offsetX and offsetY that
                    // collides and getHitBox add.
                    bounds[0] = SpriteCache.sheets[this.sheetIds[id]][0].hitOffsetX;
                    bounds[1] = SpriteCache.sheets[this.sheetIds[id]][0].hitOffsetY;
                    bounds[2] = SpriteCache.sheets[this.sheetIds[id]][0].hitWidth;
                    bounds[3] = SpriteCache.sheets[this.sheetIds[id]][0].hitHeight;
                    break;
                case 1:
                    SpriteCache.animSets[this.setIds[id]].fillFrameParts(this.frameIndex[id], 0, bounds);
                    break;
                case 2:
                    actors[id].getHitBox(bounds);
                    break;
            }
            // Only the position is shifted by the scene offset, not the size; e.g. hit x 4 with
            // offset 100 gives 104.
            bounds[0] += this.offsets[id][0];
            bounds[1] += this.offsets[id][1];
        }

        return bounds;
    }
    /**
     * Builds hit part index of the item as getHitBox does, except that an actor's own x and y are
     * not added, then tests it against region, whose slots 0 to 3 are passed in the same x, y,
     * width, height order.
     */
    public boolean collides(int id, int index, int[] region) {
        int[] bounds = new int[5];

        if (this.items.length > id && this.items[id] != null) {
            switch (this.items[id].getKind()) {
                case 0:
                    bounds[0] = SpriteCache.sheets[this.sheetIds[id]][0].hitOffsetX + SpriteCache.sheets[this.sheetIds[id]][0].offsetX;
                    bounds[1] = SpriteCache.sheets[this.sheetIds[id]][0].hitOffsetY + SpriteCache.sheets[this.sheetIds[id]][0].offsetY;
                    bounds[2] = SpriteCache.sheets[this.sheetIds[id]][0].hitWidth;
                    bounds[3] = SpriteCache.sheets[this.sheetIds[id]][0].hitHeight;
                    break;
                case 1:
                    SpriteCache.animSets[this.setIds[id]].fillParts(this.frameIndex[id], 0, bounds, index);
                    break;
                case 2:
                    actors[id].getHitBox(bounds, index);
                    break;
            }
            bounds[0] += this.offsets[id][0];
            bounds[1] += this.offsets[id][1];
        }

        // An invalid id leaves a 0 by 0 rectangle at the origin to be tested.
        return SpriteBase.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], region[0], region[1], region[2], region[3]);
    }

    /**
     * Returns one numbered hit part of the item in scene coordinates; the kind 0 branch reads a
     * single rectangle and does not use index.
     */
    public int[] getHitBox(int id, int index) {
        int[] bounds = new int[5];

        if (this.items.length > id && this.items[id] != null) {
            switch (this.items[id].getKind()) {
                case 0:
                    bounds[0] = SpriteCache.sheets[this.sheetIds[id]][0].hitOffsetX + SpriteCache.sheets[this.sheetIds[id]][0].offsetX;
                    bounds[1] = SpriteCache.sheets[this.sheetIds[id]][0].hitOffsetY + SpriteCache.sheets[this.sheetIds[id]][0].offsetY;
                    bounds[2] = SpriteCache.sheets[this.sheetIds[id]][0].hitWidth;
                    bounds[3] = SpriteCache.sheets[this.sheetIds[id]][0].hitHeight;
                    break;
                case 1:
                    SpriteCache.animSets[this.setIds[id]].fillParts(this.frameIndex[id], 0, bounds, index);
                    break;
                case 2:
                    actors[id].getHitBox(bounds, index);
                    // Only this method adds the actor's own x and y, so the result includes any
                    // position the Sprite holds besides the scene offset.
                    bounds[0] += actors[id].getX();
                    bounds[1] += actors[id].getY();
                    break;
            }
            bounds[0] += this.offsets[id][0];
            bounds[1] += this.offsets[id][1];
        }

        return bounds;
    }

    public void setFillBackground(boolean fillBackground) {
        this.fillBackground = fillBackground;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }

    /**
     * The fill covers a fixed 240 by 320 area from the origin, then items draw in id order so
     * later ids appear on top of earlier ones.
     */
    public void paintScene(Graphics g) {
        if (fillBackground) {
            g.setColor(this.bgColor);
            g.fillRect(0, 0, 240, 320);
        }
        for (int i = 0; i < this.count; i++) {
            this.items[i].drawFrame(g, this.offsets[i][0], this.offsets[i][1], 0);
        }
    }

    public void updateActors() {
        // Nothing advances once the finished flag is set.
        if (isFinished()) {
            return;
        }

        for (int i = 0; i < this.count; i++) {
            if (items[i].getKind() == 2) {
                // Each actor advances by the current screen's frameDelta, so ScreenManager must
                // have a current screen whenever this runs.
                actors[i].advance(GameManager.screenManager.currentScreen.frameDelta);

                // When the Sprite reports no loops left, the actor moves on to the next sequence
                // number, e.g. from 6 to 7, and keeps that as its frame.
                if (actors[i].getLoopsLeft() == 0) {
                    this.frameIndex[i]++;
                    actors[i].setSequence(this.frameIndex[i]);
                }
            }
        }
    }

    // release the storage for the arrays in which info for each frame is stored
    public void release() {
        // Empties entries but keeps the arrays; count, offsets and frameIndex are not reset.
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                this.items[i] = null;
            }
        }
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; i++) {
                this.actors[i] = null;
            }
        }
        if (this.setIds != null) {
            for (int i = 0; i < this.setIds.length; i++) {
                this.setIds[i] = -1;
            }
        }
        if (this.sheetIds != null) {
            for (int i = 0; i < this.sheetIds.length; i++) {
                this.sheetIds[i] = -1;
            }
        }
    }
}
