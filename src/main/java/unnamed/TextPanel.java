package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite-driven UI panel supporting:
 * <ul>
 *   <li>Menu item navigation with icon cursor</li>
 *   <li>Scrollable text content area backed by a sprite-defined frame</li>
 *   <li>Fixed text overlay items</li>
 * </ul>
 *
 * While {@code active} or {@code busy} is set, cursor input navigates the item
 * list; otherwise it scrolls the text content when it is shown.
 */
public class TextPanel {

	/** Shared UI renderer used for backgrounds and borders. */
	protected GameCanvas host;

	/** Visibility flag. */
	private boolean visible;
	/** Maximum number of fixed text overlay items. */
	private int maxItems = 0;
	/** Current number of fixed text overlay items. */
	private int itemCount = 0;
	/** Screen positions {@code [x, y]} for each fixed text overlay item. */
	private int[][] itemPositions;
	/** Optional height used to center each overlay item (0 = none). */
	private int[] itemAlignments;
	/** String content for each fixed text overlay item. */
	private String[] itemTexts;

	/** Whether the text content box should be painted. */
	protected boolean contentShown = false;
	/** Ready flag. */
	protected boolean ready = false;

	// ---- Text content box geometry ----

	/** Text box outer bounds (absolute screen coords). */
	protected int boxX, boxY, boxW, boxH;
	/** Text content area bounds, computed from the sprite's hit box. */
	protected int textX, textY, textW, textH;

	/** Wrapped text layout for the current content. */
	protected TextWrapper textLayout;
	/** Total line count of {@link #textLayout}. */
	private int lineCount;
	/** Lines currently visible inside the content box. */
	private int visibleLines;
	/** Index of the first visible line in the scroll window. */
	private int scrollOffset;
	/** Current scroll position in pixels. */
	protected int scrollPixels;

	/** Sprite-sheet id holding the content-box frame. */
	private int sheetId;
	/** Animation index within the sprite sheet holding the content-box frame. */
	private int sheetIndex;
	/** The currently loaded content-box frame sprite. */
	protected SpriteFrame sprite;

	// ---- Item list state ----

	/** Whether the item list is shown and receives cursor input. */
	protected boolean active = false;
	/** When set, cursor input navigates the item list. */
	protected boolean busy = false;
	/** Interactive flag set by {@link #setInteractive(boolean)}. */
	protected boolean interactive = false;
	/** Origin of the scrolling list in absolute coordinates. */
	protected int originX = 0;
	/** Origin of the scrolling list in absolute coordinates. */
	protected int originY = 0;
	/** Width of the visible scroll area in pixels. */
	protected int areaW = 240;
	/** Height of the visible scroll area in pixels. */
	protected int areaH = 320;
	/** Scroll layout cell width in pixels. */
	protected int cellW = 0;
	/** Scroll layout cell height in pixels. */
	protected int cellH = 0;
	/** Total number of items in the list. */
	protected int itemTotal;
	/** Sprite-sheet id holding the scroll icons. */
	protected int fontSheet;
	/** Animation index within the sprite sheet. */
	protected int fontIndex;
	/** Sprite frame currently in use for the item list. */
	protected SpriteFrame iconSprite;
	/** Id of the sprite sheet currently loaded for the item list. */
	protected int currentState;
	/** String table IDs for each item in the list. */
	protected int[] itemIds;
	/** Index of the first visible item. */
	protected int windowStart;
	/** Gap between visible items in pixels. */
	protected int gap;
	/** Centering offset for the cursor icon in pixels. */
	protected int startX;
	/** Movement state, reset on cursor input. */
	protected int moveDir;
	/** Number of items visible at one time (area width / cell width). */
	protected int visibleCount;
	/** Index of the currently selected item within the full item array. */
	protected int cursor;

	/**
	 * Constructs a {@code TextPanel} bound to the shared UI renderer.
	 */
	public TextPanel() {
		host = GameManager.canvas;
		visible = true;
		currentState = 0;
	}

	/**
	 * Allocates storage for fixed text overlays.
	 *
	 * @param max maximum number of overlay items
	 */
	public void initItems(int max) {
		// This must be called before adding items; while maxItems is 0, every add is dropped.
		maxItems = max;
		itemPositions = new int[maxItems][2];
		itemTexts = new String[maxItems];
		itemAlignments = new int[maxItems];
		for (int i = 0; i<itemAlignments.length;i++) {
			itemAlignments[i] = 0;
		}
		itemCount = 0;
	}

	public void addTextItem(int textId,int x, int y, int alignCol) {
		// Items beyond maxItems are dropped silently.
		if (itemCount < maxItems) {
			itemTexts[itemCount] = GameManager.stringTable.getString(textId);
			itemAlignments[itemCount] = alignCol;
			itemPositions[itemCount][0] = x;
			itemPositions[itemCount][1] = y;
			itemCount++;
		}
	}

	public void addAlignedText(String text,int x, int y, int alignCol) {
		if (itemCount < maxItems) {
			itemTexts[itemCount] = text;
			itemAlignments[itemCount] = alignCol;
			itemPositions[itemCount][0] = x;
			itemPositions[itemCount][1] = y;
			itemCount++;
		}
	}
	
	/**
	 * Appends a fixed text overlay item.
	 *
	 * @param text  string content
	 * @param x     screen x position
	 * @param y     screen y position
	 */
	public void addText(String text,int x, int y) {
		// Alignment is not set here, so the slot keeps the 0 from initItems and is drawn
		// unaligned.
		if (itemCount < maxItems) {
			itemTexts[itemCount] = text;
			itemPositions[itemCount][0] = x;
			itemPositions[itemCount][1] = y;
			itemCount++;
		}
	}

	/**
	 * Updates the string content for an existing overlay item.
	 *
	 * @param i   item index
	 * @param str replacement string
	 */
	public void setItemText(int i, String str) {
		// The index is checked only against maxItems. A slot at or past itemCount is stored but
		// not painted.
		if (i < maxItems) itemTexts[i] = str;
	}

	// ---- Content box icon methods ----

	/**
	 * Loads an icon into the content box, centered within the given box.
	 * Text area offsets are read from the sprite's hit box.
	 *
	 * @param val  icon frame index in the sprite sheet
	 * @param x    box left edge in absolute screen coords
	 * @param y    box top edge in absolute screen coords
	 * @param w    box width
	 * @param h    box height
	 */
	public void showIconAt(int val, int x, int y,int w, int h) {
		int[] hit = new int[5];

		if (sprite == null) {
			SpriteCache.loadPair(2065,2053);
			sheetId = SpriteCache.getSheetIndex();
			sheetIndex = SpriteCache.getAnimSetIndex();
		}

		// Unlike showIconCentered, the frame is reloaded on every call.
		sprite = SpriteCache.animSets[sheetIndex].getBlock(val);

		sprite.getHitBox(0, hit, 0);
		boxW = w;
		boxH = h;
		// This centres the frame in the w by h box. The text area is hit-box part 0 offset by the
		// box origin, and setArea makes the item list use the same area.
		boxX = x + (boxW - sprite.getWidth(0)) / 2;
		boxY = y + (boxH - sprite.getHeight(0)) / 2;
		contentShown = true;
		textX = (hit[0]+boxX);
		textY = (hit[1]+boxY);
		textW = hit[2];
		textH = hit[3];

		setArea(textX,textY,textW,textH);

	}

	/**
	 * Loads an icon into the content box centered on the screen.
	 * The icon is only loaded when no sprite is loaded yet.
	 *
	 * @param val  icon frame index in the sprite sheet
	 */
	public void showIconCentered(int val) {
		int[] hit = new int[5];

		// The frame is fetched only on the first call; later calls ignore val.
		if (sprite == null) {
			SpriteCache.loadPair(2065,2053);
			sheetId = SpriteCache.getSheetIndex();
			sheetIndex = SpriteCache.getAnimSetIndex();
			sprite = SpriteCache.animSets[sheetIndex].getBlock(val);
		}

		sprite.getHitBox(0, hit, 3);
		boxW = sprite.getWidth(0);
		boxH = sprite.getHeight(0);

		// The box is centred in a 240 by 320 span; for example, boxW 200 gives boxX 20.
		boxX = (240 - boxW) / 2;
		boxY = (320 - boxH) / 2;
		contentShown = true;

		textX = (240+hit[0]+boxX);
		textY = (hit[1]+boxY);
		textW = hit[2];
		textH = hit[3];
		setArea(textX,textY,textW,textH);
	}

	/**
	 * Wraps {@code str} into the current text area and resets the scroll state.
	 *
	 * @param str  raw string to display
	 */
	public void setText(String str) {
		scrollPixels = 0;
		scrollOffset = 0;

		textLayout = new TextWrapper(host);
		// Lines are stacked along x. So the wrap length is textH, and the lines that fit are textW
		// divided by line height (e.g. 200/20 = 10), capped at lineCount.
		textLayout.layout(GameManager.renderer, str, textH);

		lineCount = textLayout.getLineCount();

		visibleLines = (textLayout.getLineCount() < (textW) / textLayout.getTotalHeight()
				? lineCount : (textW) / textLayout.getTotalHeight());

		System.out.println("numOfLine  = "+lineCount);
		System.out.println("shownLineNum  = "+visibleLines);

	}

	public void drawText(Graphics g) {

		if (textLayout != null) {
			for (int i = 0;i<textLayout.getLineCount();i++) {
				int start = textLayout.getLineStart(i);
				int end = (i == textLayout.getLineCount()-1) ? textLayout.getText().length():textLayout.getLineStart(i+1);

				// Line i is drawn one line height further left from the right edge. scrollPixels
				// shifts all lines together.
				GameManager.renderer.drawSubstring(g, textLayout.getText(),
						start,end-start,(textX+textW)-textLayout.getTotalHeight()*i-(scrollPixels), textY<0?0:textY, 20);
			}
		}
	}

	// ---- Item list methods ----

	public void setItemCount(int num) {
		itemTotal = num;
		itemIds = new int[num];
	}

	public void setArea(int x, int y, int w, int h) {
		originX = x;
		originY = y;
		areaW = w;
		areaH = h;
	}

	public void setItemIds(int[] ids) {
		itemIds = ids;
	}

	public void setCell(int w, int h) {
		cellW = w;
		cellH = h;
	}

	// ---- Input events ----

	public void setInteractive(boolean v) {
		interactive = v;
	}

	public void onEnter() { }
	public void onLeave() { }

	public void cursorUp() {
		moveDir = 0;
		// While the list is active or busy, cursor keys move the selection. Otherwise they scroll
		// the text, and only while the content box is shown.
		if (!active && !busy) {
			if (contentShown) scrollTextUp();
		}
		else prevItem();
	}

	public void cursorDown() {
		moveDir = 0;
		if (!active && !busy) {
			if (contentShown) scrollTextDown();
		}
		else nextItem();
	}

	public void scrollTextUp() {
		if (scrollOffset > 0) {
			scrollOffset--;
			// scrollPixels moves by one line height per step, opposite to scrollOffset.
			scrollPixels += textLayout.getTotalHeight();
		}
	}

	public void scrollTextDown() {
		// Scrolling stops once the last line is visible. With no text, lineCount and visibleLines
		// are 0, so nothing moves.
		if (scrollOffset+visibleLines+1 <= lineCount) {
			scrollOffset++;
			scrollPixels -= textLayout.getTotalHeight();
		}
	}

	public void nextItem() {
		int i = cursor;

		// Moving past the last item wraps to the first and resets the window. Otherwise the window
		// slides by one when the cursor leaves the last slot; e.g. with visibleCount 3, moving the
		// cursor from 2 to 3 moves windowStart from 0 to 1.
		if (++i >= itemTotal) {
			cursor = windowStart = 0;
		}
		else {
			cursor = i;

			if (cursor - windowStart >= visibleCount)
				windowStart++;
		}
	}

	public void prevItem() {
		int i = cursor;

		--i;

		// Moving before the first item wraps to the last, shown in the final slot: 7 items and 3
		// slots give cursor 6 and windowStart 4. With no more items than slots, windowStart is 0.
		if (i < 0) {
			cursor = itemTotal-1;
			windowStart = (visibleCount < itemTotal)
					? cursor-(visibleCount-1)
							: cursor-(itemTotal-1);
		}
		else {
			// At the top of the window, the window moves with the cursor.
			if (cursor == windowStart) {
				windowStart = cursor = i;
			}
			else {
				cursor = i;
			}
		}
	}

	/**
	 * Returns the string-table ID of the currently selected item.
	 *
	 * @return string ID of the selected item, or -1 without items
	 */
	public int getCurrentId() {
		// This returns -1 only while itemIds is null. cursor must be within the array.
		return (itemIds != null) ? itemIds[cursor] : -1;
	}

	// ---- Paint ----

	public void paint(Graphics g) {
		g.setColor(8537370);

		if (contentShown) {
			// Without a frame, a filled rectangle with an outline marks the box.
			if (sprite == null) {
				g.setColor(8537370);
				g.fillRect(boxX, boxY, boxW, boxH);
				g.setColor(16510928);
				g.drawRect(boxX, boxY, boxW, boxH);
			}

			drawBackground(g, textX, textY, textW, textH);
			g.setColor(8537370);
			drawText(g);
			host.paintBorder(g);

		} else if (textLayout != null) {
			// Text that has been laid out is still drawn when the content box is hidden.
			drawBackground(g, textX, textY, textW, textH);
			g.setColor(8537370);
			drawText(g);
			host.paintBorder(g);
		}


		for(int i = 0 ; i <itemCount;i++) {
			// Aligned items are centred along y by string width within the given span, anchored
			// BOTTOM|LEFT (36); e.g. span 100 and width 60 add 20. Other items use TOP|LEFT (20).
			if (itemAlignments[i]>0)
				GameManager.renderer.drawString(g, itemTexts[i], itemPositions[i][0],
						itemPositions[i][1]+(itemAlignments[i]-GameManager.renderer.stringWidth(itemTexts[i]))/2, 36);
			else 
				GameManager.renderer.drawString(g,itemTexts[i], itemPositions[i][0],
						itemPositions[i][1], 20);
		}

		
	}

	public void drawBackground(Graphics g, int x,int y,int w, int h) {
		host.fillBackground(g, x, y, w, h);
	}

	/** Releases sprite references for garbage collection. */
	public void release() {
		// Only the references are dropped; nothing is unloaded from SpriteCache here.
		if (sprite != null) sprite = null;
		if (iconSprite != null) iconSprite = null;
	}



}
