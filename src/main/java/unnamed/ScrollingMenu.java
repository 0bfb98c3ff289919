/*
 * Menu panel that shows a row of string-table items laid out from right to left, with a highlight
 * icon behind the cursor item. showIconAt sizes the panel from its sprite and takes the text area
 * from hit box 1. onEnter switches the area to hit box 2, loads the icon sheet once and works out
 * how many cells fit. paint then draws the visible window of items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollingMenu extends TextPanel
{
    public void showIconAt(int index, int x, int y, int width, int height)
    {
        super.showIconAt(index, 0, 0, width, height);
        int[] hitBox = new int[5];
        sprite.getHitBox(0, hitBox, 1);
        boxW = sprite.getWidth(0);
        boxH = sprite.getHeight(0);
        // Centres the sprite only when it is larger than 240 by 320, which gives a negative
        // offset: width 300 gives boxX -30.
        boxX = boxW > 240 ? (240 - boxW) / 2 : 0;
        boxY = boxH > 320 ? (320 - boxH) / 2 : 0;
        contentShown = true;
        // The text area is the sprite's hit box 1, moved right by 240 plus the centring offset.
        textX = 240 + hitBox[0] + boxX;
        textY = hitBox[1] + boxY;
        textW = hitBox[2];
        textH = hitBox[3];
        setArea(textX, textY, textW, textH);

    }

    public void onEnter()
    {
        busy = true;
        int[] hitBox = new int[5];
        sprite.getHitBox(0, hitBox, 2);
        hitBox[0] += 240;
        setArea(boxX + hitBox[0], boxY + hitBox[1], hitBox[2], hitBox[3]);
        // The icon sheet is loaded only when currentState changes, so entering the menu again
        // reuses it.
        if (currentState != 2068)
        {
            currentState = 2068;
            SpriteCache.loadPair(currentState, 2056);
            fontSheet = SpriteCache.getSheetIndex();
            fontIndex = SpriteCache.getAnimSetIndex();
            iconSprite = SpriteCache.animSets[fontIndex].getBlock(0);
        }

        setCell(iconSprite.getWidth(0), iconSprite.getHeight(0));
        visibleCount = areaW / cellW;
        windowStart = 0;
        cursor = 0;
        // Spreads the leftover width over visibleCount + 1 gaps: areaW 200 and cellW 60 give 3
        // cells and a gap of 5.
        gap = (areaW - cellW * visibleCount) / (visibleCount + 1);
        startX = (areaH - cellH) / 2;
        scrollPixels = 0;
        moveDir = 0;
    }

    public void paint(Graphics g)
    {
        g.setColor(8537370);
        super.paint(g);
        if (busy)
        {
            // items are laid out from right to left
            for (int i = 0; i < visibleCount; i++)
            {
                if (i < itemTotal)
                {
                    // The highlight icon is drawn only behind the item at the cursor.
                    if (windowStart + i == cursor)
                    {
                        iconSprite.drawFrame(g, originX + areaW - cellW * i, originY + (areaH - cellH) / 2, 0);
                    }

                    int baselinePosition = GameManager.renderer.getBaselinePosition();
                    if (interactive)
                    {
                        if (windowStart + i == cursor)
                        {
                            // The cursor item's text is centred across areaH using its string
                            // width and shifted by moveDir; the other items use startX + cellW
                            // spacing and sit at originY.
                            GameManager.renderer.drawString(g, GameManager.stringTable.getString(itemIds[windowStart + i]), originX + areaW - (iconSprite.getWidth(0) - baselinePosition) / 2 - cellW * i, originY + (areaH - GameManager.renderer.stringWidth(GameManager.stringTable.getString(itemIds[windowStart + i]))) / 2 + moveDir, 20);
                        }
                        else
                        {
                            GameManager.renderer.drawString(g, GameManager.stringTable.getString(itemIds[windowStart + i]), originX + areaW - (iconSprite.getWidth(0) - baselinePosition) / 2 - (startX + cellW) * i, originY, 20);
                        }
                    }
                    else
                    {
                        GameManager.renderer.drawString(g, GameManager.stringTable.getString(itemIds[windowStart + i]), originX + areaW - (iconSprite.getWidth(0) - baselinePosition) / 2 - cellW * i, originY + (areaH - GameManager.renderer.stringWidth(GameManager.stringTable.getString(itemIds[windowStart + i]))) / 2, 20);
                    }
                }
            }

        }
    }
}
