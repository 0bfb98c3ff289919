/*
 * Describes one region of a shared image with a draw offset and an optional hitbox, and reports
 * those rectangles under a transform code whose bits follow the
 * javax.microedition.lcdui.game.Sprite constants: bit 4 swaps the axes, bit 2 mirrors horizontally
 * and bit 1 vertically. The same code is passed to Graphics.drawRegion, so the reported offsets
 * match what is drawn.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite bound to an Image, with sub-images defined by source coordinates.
 * Also supports a hitbox per sub-image.
 */
public class ImageSprite extends SpriteBase
{
	static final short frameData[] =
	{
		0, 0x4000, 0x2000, 0x6000, 0x405A, 0x10E, 0x5A, 0x410E
	};
	public short offsetX;
	public short offsetY;
	public short width;
	public short height;
	public short hitOffsetX;
	public short hitOffsetY;
	public short hitWidth;
	public short hitHeight;
	public byte flags;
	short srcX;
	short srcY;
	private static int init=55524;
	Image image;

	public static boolean isTransposed(int f)
	{
		if((f & 4) != 0)
			return true;
		return false;
	}

	public int getOffsetX(int f)
	{
		if((f & 4) != 0)
		{
			if((f & 1) == 0)
				return offsetY;
			return -(offsetY + height);
		}
		else
		{
			if((f & 2) == 0)
				return offsetX;
			// Mirroring reflects the box about the origin: offsetX 3 and width 10 give -13, so the
			// box spans -13 to -3 instead of 3 to 13.
			return -(offsetX + width);
		}
	}

	public int getOffsetY(int f)
	{
		// With the axes swapped, the y offset is built from the x values and mirrored by bit 2.
		if((f & 4) != 0)
		{
			if((f & 2) == 0)
				return offsetX;
			return -(offsetX + width);
		}
		if((f & 1) == 0)
			return offsetY;
		return -(offsetY + height);
	}

	public int getWidth(int f)
	{
		if((f & 4) != 0)
			return height;
		return width;
	}

	public int getHeight(int f)
	{
		if((f & 4) != 0)
			return width;
		return height;
	}

	public final int getHitX(int f)
	{
		// Hitbox offsets are relative to the frame offset, so both are summed before mirroring.
		if((f & 4) != 0)
		{
			if((f & 1) == 0)
				return offsetY + hitOffsetY;
			return -(offsetY + hitOffsetY + hitHeight);
		}
		else
		{
			if((f & 2) == 0)
				return offsetX + hitOffsetX;
			return -(offsetX + hitOffsetX + hitWidth);
		}
	}

	public final int getHitY(int f)
	{
		if((f & 4) != 0)
		{
			if((f & 2) == 0)
				return offsetX + hitOffsetX;
			return -(offsetX + hitOffsetX + hitWidth);
		}
		if((f & 1) == 0)
			return offsetY + hitOffsetY;
		return -(offsetY + hitOffsetY + hitHeight);
	}

	public final int getHitWidth(int f)
	{
		if((f & 4) != 0)
			return hitHeight;
		return hitWidth;
	}

	public final int getHitHeight(int f)
	{
		if((f & 4) != 0)
			return hitWidth;
		return hitHeight;
	}

	public int getHitBox(int f, int dest[], int kind)
	{
		// Returns 1 only for a hitbox with positive width and height; dest is filled only then and
		// only if it has at least five slots, with -1 in the fifth.
		boolean flag = hitWidth > 0 && hitHeight > 0;
		if(flag && dest.length >= 5)
		{
			dest[0] = getHitX(f);
			dest[1] = getHitY(f);
			dest[2] = getHitWidth(f);
			dest[3] = getHitHeight(f);
			dest[4] = -1;
		}
		return flag ? 1 : 0;
	}

	public int getKind()
	{
		return 0;
	}

	public void drawFrame(Graphics g, int x, int y, int type)
	{
		// Frames with zero width or height draw nothing.
		if(width > 0 && height > 0)
			g.drawRegion(image, srcX, srcY, width, height, type, x + getOffsetX(type), y + getOffsetY(type), Graphics.TOP | Graphics.LEFT);
	}

	static void assignImages(ImageSprite spriteList[], int id, byte patch[], DataInputStream imageStream)
	{
		// All sprites in the list share the one Image loaded from id with the given patch bytes.
		Image img = ResourceLoader.loadImage(id, patch);
		for(int i = 0; i < spriteList.length; i++)
			spriteList[i].image = img;
	}

	void loadData(short data[])
	{
		offsetX = data[0];
		offsetY = data[1];
		srcX = data[2];
		srcY = data[3];
		width = data[4];
		height = data[5];
		hitOffsetX = data[6];
		hitOffsetY = data[7];
		// Entry 8 packs two fields: the low 15 bits give hitWidth and the top bit decides flags.
		// The short is sign-extended before the shift, so a set top bit yields 0x1FFFF, which the
		// byte cast makes -1; a clear one yields 0.
		hitWidth = (short)(data[8] & 0x7fff);
		hitHeight = data[9];
		flags = (byte)(data[8] >>> 15);
	}

	ImageSprite()
	{
	}
}
