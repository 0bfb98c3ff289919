/*
 * Shows a horizontally scrolling list of string-table items laid out from right to left. A cursor
 * icon marks the selected column, and arrow frames appear when items lie outside the window.
 * onEnter sizes the columns from the icon frame, and paint draws icons and labels before the
 * superclass adds its content box and overlays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class IconListPanel extends TextPanel {

	
	public IconListPanel() {
		super();
	}
	
	public void onEnter() {
		active = true;

		// The icon sheet is loaded only once; later entries reuse it.
		if (currentState != 2068) {
			currentState = 2068;
			SpriteCache.loadPair(currentState, 0x808);
			fontSheet = SpriteCache.getSheetIndex();
			fontIndex = SpriteCache.getAnimSetIndex();
			iconSprite = SpriteCache.animSets[fontIndex].getBlock(0);
		}
		
		setCell(iconSprite.getWidth(0),iconSprite.getHeight(0));
		
		// With areaW 240 and cellW 50, 4 columns fit, and gap = (240−200)/5 = 8.
		visibleCount = areaW/cellW;
		windowStart = 0;
		cursor = 0;
		
		gap = ((areaW - cellW*visibleCount)/(visibleCount + 1));
		startX = (areaH-cellH)/2;
		scrollPixels = 0;
		moveDir = 0;
	}

	public void paint(Graphics g) {		
		
		g.setColor(8537370);
        if (active) {
        	// Block 1 is drawn when items precede the window, and block 2 when items follow it.
        	// Afterwards the previous frame is restored as iconSprite.
        	if (visibleCount<itemTotal) {
        		if (windowStart != 0) {
            		int idx = iconSprite.getFrameIndex();
        			iconSprite = SpriteCache.animSets[fontIndex].getBlock(1);
        			iconSprite.drawFrame(g,originX+gap+areaW, originY+scrollPixels, 0);
        			iconSprite = SpriteCache.animSets[fontIndex].getBlock(idx);
        		}
        		
        		if (windowStart+visibleCount < itemTotal) {
            		int idx = iconSprite.getFrameIndex();
        			iconSprite = SpriteCache.animSets[fontIndex].getBlock(2);
        			iconSprite.drawFrame(g,originX, originY+scrollPixels, 0);
        			iconSprite = SpriteCache.animSets[fontIndex].getBlock(idx);
        		}
        	}
        	
    		// Column i sits (gap+cellW)×i left of the right edge. Labels are centred across areaH
    		// using their string width.
    		for (int i = 0; i<visibleCount;i++) {
    			if (i<itemTotal) {
    		        if (windowStart+i == cursor) {
    					iconSprite.drawFrame(g,originX+areaW+startX-(gap+cellW)*i, originY, 0);
    		        }
    				GameManager.renderer.drawString(g,GameManager.stringTable.getString(itemIds[windowStart+i]),originX+areaW+scrollPixels-(cellW-GameManager.renderer.getHeight())/2-(gap+cellW)*i,originY+(areaH-GameManager.renderer.stringWidth(GameManager.stringTable.getString(itemIds[windowStart+i])))/2,20);    				    				
    		        
    			}
    		}
		}
        
        super.paint(g);
        
        
    }
	
}
