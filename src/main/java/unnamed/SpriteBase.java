/*
 * Defines the drawing and sizing calls shared by sprite kinds, a default of no hitbox, and an
 * axis-aligned rectangle overlap test.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteBase
{
	protected SpriteBase()
	{
	}

	public abstract void drawFrame(Graphics graphics, int x, int y, int i);

	public abstract int getWidth(int i);

	public abstract int getHeight(int i);

	public abstract int getKind();

	public void paint(Graphics graphics)
	{
		drawFrame(graphics, 0, 0, 0);
	}

	/**
	 * Fills hitbox as int[]{x, y, w, h, kind}
	 */
	public int getHitBox(int i, int[] dest, int kind)
	{
		return 0;
	}

	public static boolean rectsOverlap(int a_x, int a_y, int a_w, int a_h, int b_x, int b_y, int b_w, int b_h)
	{
		// Touching edges don't overlap: a at x 0 width 10 and b at x 10 give false, as does any
		// zero or negative size.
		if(b_x + b_w <= a_x || b_y + b_h <= a_y
			|| a_x + a_w <= b_x || a_y + a_h <= b_y
			|| a_w <= 0 || a_h <= 0
			|| b_w <= 0 || b_h <= 0)
			return false;
		return true;
	}
}
