package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A single frame of a {@link FrameBank} sprite sheet.
 *
 * The frame stores its bounds and the frame index used to render it
 * through the parent frame bank.
 */
public class SpriteFrame extends SpriteBase
{

	/**
	 * Parent frame bank used for rendering.
	 */
	private final FrameBank renderer;

	/**
	 * Frame index within the parent sprite sheet.
	 */
	private final short frameIndex;
	
	/**
	  * Frame bounds: x, y, width and height.
	  */
	public final short boundsX, boundsY, boundsW, boundsH;

	

	/**
	 * Creates a sprite frame associated with a frame bank.
	 *
	 * @param renderer parent frame bank
	 * @param index frame index within the sprite sheet
	 * @param bounds offset and size of the frame
	 */
	SpriteFrame(FrameBank renderer, int index, int[] bounds) {
		
		this.renderer = renderer;
		this.frameIndex = (short) index;
		
		// bounds needs at least four entries. Values outside the short range wrap.
		this.boundsX = (short) bounds[0];
		this.boundsY = (short) bounds[1];
		this.boundsW = (short) bounds[2];
		this.boundsH = (short) bounds[3];
	
	}

	/**
	 * Returns the horizontal offset of this frame, taking the flip flags into account.
	 *
	 * @param flip transformation flags (rotation / mirroring)
	 * @return horizontal offset in pixels
	 */
	public int getOffsetX(int flip) {
		// Bit 0x04 swaps axes, so x comes from the y bounds. Bit 0x02 mirrors x and 0x01 mirrors
		// y. Mirroring reflects the span about 0: boundsX 3 with boundsW 10 gives -13, covering
		// -13 to -3.
		if ((flip & 0x04) != 0) {
			return ((flip & 0x01) == 0) ? boundsY : (-(boundsY + boundsH));
		}
		return ((flip & 0x02) == 0) ? boundsX : (-(boundsX + boundsW));
	}

	/**
	 * Returns the vertical offset of this frame, taking the flip flags into account.
	 *
	 * @param flip transformation flags (rotation / mirroring)
	 * @return vertical offset in pixels
	 */
	public int getOffsetY(int flip) {
		if ((flip & 0x04) != 0) {
			return ((flip & 0x02) == 0) ? boundsX : (-(boundsX + boundsW));
		}
		return ((flip & 0x01) == 0) ? boundsY : (-(boundsY + boundsH));
	}

	@Override
	public int getWidth(int flip) {
		// With bit 0x04 set, width and height swap.
		return 	((flip & 0x04) == 0) ? boundsW : boundsH;
	}
	
	@Override
	public int getHeight(int flip) {
		return 	((flip & 0x04) == 0) ? boundsH : boundsW;
	}

	/**
	 * Renders this frame through its parent frame bank.
	 *
	 * @param g graphics context
	 * @param x destination x position
	 * @param y destination y position
	 * @param flip transformation flags
	 */
	public void drawFrame(Graphics g, int x, int y, int flip) {
		renderer.paintBlock(g, frameIndex, x, y, flip);
	}

	/**
	 * Returns the absolute value of the frame index.
	 *
	 * @return frame index
	 */
	public int getFrameIndex() {
		// A negative stored index gives its magnitude, e.g. -7 gives 7. Drawing and hit boxes
		// still pass the signed value.
		return (frameIndex < 0) ? -frameIndex : frameIndex;
	}

	/**
	 * Fills the hit box data of this frame from the parent frame bank.
	 *
	 * @param flipIndex transformation flags (rotation / mirroring)
	 * @param box output array receiving the values
	 * @param kind part kind to keep, or -1 for all parts
	 *
	 * @return the frame bank's result
	 */
	public int getHitBox(int flipIndex, int[] box, int kind) {
		return renderer.fillParts(frameIndex, flipIndex, box, kind);
	}

	@Override
	public int getKind() {
		return 1;
	}

}
