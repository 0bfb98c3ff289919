/*
 * Plays animations stored in a shared FrameBank. setSequence picks a sequence and its loop count,
 * advance steps through frames by elapsed time and moves the position by the change in per-frame
 * offsets, and paint draws the selected frame at that position with the transform. Frame numbers,
 * offsets, durations and priorities are packed into the bank's integer tables and unpacked with
 * shifts. setFrameBank must be called before setSequence.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite extends SpriteBase
{
	private FrameBank frameBank;
	private SpriteFrame frameData;
	/**
	 * Stays -1 until setSequence; getFrameData uses it to fetch frame data from the bank.
	 */
	private short sequence = -1;

	private char sequenceLength;
	private char sequenceStart;
	private char subStep;
	private short sequenceIndex;
	private short frameIndex;
	private short curX;
	private short curY;
	/**
	 * Loops still to play: a positive value counts down, 0 means finished and a negative value
	 * plays forever.
	 */
	private byte loopCount;
	/**
	 * Priority (0 to 3) of the frame chosen for display; paint resets it to 0.
	 */
	private byte priority;

	public byte transform;
	public byte anchor = -1;
	public short posX;
	public short posY;
	public short prevX;
	public short prevY;
	private int param;

	/**
	 * Returns 0 without touching dest when the sequence is empty.
	 */
	public int getHitBox(int i, int[] dest, int idx)
	{
		int blockCount = 0;
		if(sequenceLength > 0)
		{
			blockCount = frameBank.fillParts(getFrameNumber(), i, dest, idx);
		}
		return blockCount;
	}

	public int getHitBox(int[] dest)
	{
		return getHitBox(transform, dest, -1);
	}
	public int getHitBox(int[] dest, int idx)
	{
		return getHitBox(transform, dest, idx);
	}

	public void setSequence(int index)
	{
		sequence = (short) index;
		// packed: bits 0-9 length, bits 10-15 loop count, bits 16-31 start
		int packed = frameBank.frameInfo[index];
		sequenceLength = (char) (packed & 0x3ff);
		sequenceStart = (char) (packed >>> 16);
		// Bits 10 to 15 are read as a signed 6-bit value, so a set top bit yields a negative count
		// that advance never decrements.
		loopCount = (byte) ((packed << 16) >> 26);
		setSequenceIndex(0);
		curX = curY = 0;
		frameData = null;
	}

	public int getSequence()
	{
		return sequence;
	}

	public int getFrameIndex()
	{
		return frameIndex;
	}

	public void setSequenceIndex(int index)
	{
		// frameRefs layout: bits 22-31 hold the frame number, bits 12-21 and 2-11 the X and Y
		// offsets as signed 10-bit values (-512 to 511), and bits 0-1 a flag that enables
		// interpolation. In opcodes, bits 0-5 index into durations and bits 6-7 give the priority.
		int tmp = frameBank.frameRefs[sequenceStart + index];
		int nextX = (tmp << 10) >> 22;
		int nextY = (tmp << 20) >> 22;
		subStep = 0;
		curX = (short) nextX;
		curY = (short) nextY;
		sequenceIndex = (short) index;
		frameIndex = sequenceIndex;
		priority = (byte) ((frameBank.opcodes[sequenceStart + frameIndex] >> 6) & 3);
	}

	public int getSequenceIndex()
	{
		return sequenceIndex;
	}

	public int getLoopsLeft()
	{
		return loopCount < 0 ? -1 : (int)loopCount;
	}

	public boolean advance(int step)
	{
		if(loopCount == 0)
		{
			prevX = posX;
			prevY = posY;
			return false;
		}

		if(sequenceLength == 0)
			return false;

		// Time left over from the previous call is added, and frames are stepped while the total
		// covers the current frame's duration.
		int totalStep = step + subStep;
		short bestIndex = sequenceIndex;
		int duration;
		while(totalStep >= (duration = frameBank.durations[frameBank.opcodes[sequenceStart + sequenceIndex] & 0x3f]))
		{
			totalStep -= duration;
			if(++sequenceIndex == sequenceLength)
			{
				// After the last counted loop, the sprite stays on the final frame and loopCount
				// is 0, so interpolation is skipped and later calls return false.
				if(loopCount > 0 && --loopCount == 0)
				{
					--sequenceIndex;
					totalStep = duration;
					break;
				}
				sequenceIndex = 0;
				// Removing the last frame's offset carries the displacement into the next loop.
				// With X offsets 0, 4, 8 and posX 108 at the end of a loop, the next loop
				// continues from 108 toward 116.
				int tmp = frameBank.frameRefs[sequenceStart + (sequenceLength - 1)];
				curX -= (tmp << 10) >> 22;
				curY -= (tmp << 20) >> 22;
			}
			int frameState = frameBank.opcodes[sequenceStart + sequenceIndex] >> 6 & 3;
			// Among the frames passed in this call, the highest priority (ties going to the later
			// frame) becomes frameIndex, and a priority-3 frame stops stepping early.
			if(priority <= frameState)
			{
				priority = (byte)frameState;
				bestIndex = sequenceIndex;
				if(frameState == 3)
					break;
			}
		}

		int tmp = frameBank.frameRefs[sequenceStart + sequenceIndex];
		int nextX = (tmp << 10) >> 22;
		int nextY = (tmp << 20) >> 22;
		// interpolate the offset toward the next frame
		if((tmp & 3) > 0 && loopCount != 0 && (sequenceIndex + 1 != sequenceLength || loopCount != 1))
		{
			int nextAfterX;
			int nextAfterY;
			int idx;
			if(sequenceIndex + 1 == sequenceLength)
			{
				nextAfterX = nextX;
				nextAfterY = nextY;
				idx = 0;
			}
			else
			{
				nextAfterX = 0;
				nextAfterY = 0;
				idx = sequenceIndex + 1;
			}
			int temp = frameBank.frameRefs[sequenceStart + idx];
			nextAfterX += (temp << 10) >> 22;
			nextAfterX -= nextX;
			nextAfterY += (temp << 20) >> 22;
			nextAfterY -= nextY;

			// Elapsed fraction of the current frame in 1/4096 units: 50 of 100 gives 2048, so a
			// next frame 8 further in X adds 4.
			int ratio = ((totalStep << 12) / duration);

			nextX += (nextAfterX * ratio) >> 12;
			nextY += (nextAfterY * ratio) >> 12;
		}

		int translateX = nextX - curX;
		int translateY = nextY - curY;

		subStep = (char)totalStep;
		curX = (short)nextX;
		curY = (short)nextY;
		frameIndex = bestIndex;
		prevX = posX;
		prevY = posY;

		// Bit 2 of transform swaps the axes, bit 1 negates the X change and bit 0 negates the Y
		// change.
		if(transform == 0)
		{
			posX += translateX;
			posY += translateY;
		}
		else if((transform & 0x4) == 0)
		{
			posX += (transform & 0x2) == 0 ? translateX : -translateX;
			posY += (transform & 0x1) == 0 ? translateY : -translateY;
		}
		else
		{
			posX += (transform & 0x1) == 0 ? translateY : -translateY;
			posY += (transform & 0x2) == 0 ? translateX : -translateX;
		}

		// Returns true while loops remain, including endless ones, and false on the call that ends
		// the last loop.
		if(loopCount != 0)
			return true;
		else
			return false;
	}

	@Override
	public void paint(Graphics g)
	{
		if(frameBank != null && (sequenceLength != 0))
		{
			int frameNumber = frameBank.frameRefs[sequenceStart + frameIndex] >>> 22;
			frameBank.paintBlock(g, frameNumber, posX, posY, transform);
			priority = 0;
		}
	}

	/**
	 * Draws with an extra offset and XOR-combined transform bits, then undoes both so the sprite's
	 * own state is unchanged.
	 */
	public void drawFrame(Graphics g, int x, int y, int transform)
	{
		posX += x;
		posY += y;
		this.transform ^= transform;
		paint(g);
		posX -= x;
		posY -= y;
		this.transform ^= transform;
	}

	/**
	 * Cached per sequence; setSequence clears the cache.
	 */
	public SpriteFrame getFrameData()
	{
		if(frameData == null)
			frameData = frameBank.getFrame(sequence);
		return frameData;
	}

	@Override
	public int getWidth(int align)
	{
		return getFrameData().getWidth(align);
	}

	@Override
	public int getHeight(int align)
	{
		return getFrameData().getHeight(align);
	}

	public int getFrameNumber()
	{
		return frameBank.frameRefs[sequenceStart + frameIndex] >>> 22;
	}

	public int getX()
	{
		return posX;
	}
	public void setX(int x)
	{
		posX = (short)x;
	}

	public int getY()
	{
		return posY;
	}
	public void setY(int y)
	{
		posY = (short)y;
	}

	public void setFrameBank(FrameBank fb)
	{
		frameBank = fb;
	}

	@Override
	public int getKind()
	{
		return 2;
	}

	public void setParam(int param)
	{
		this.param = param;
	}

	public int getParam()
	{
		return param;
	}
}
