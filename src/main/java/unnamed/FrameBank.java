/*
 * Decodes a packed binary resource into parallel bit-packed int arrays, then measures and paints
 * from them. load reads the stream section by section into a new bank. Frames list block
 * references with signed offsets, blocks list tile references with offsets and 2-bit transforms,
 * and each block entry also owns a run of rectangle parts. getFrame and getBlock build SpriteFrame
 * objects lazily from measured bounds and cache them per index. Tiles do not come from the
 * resource and must be supplied through setTiles before blocks are measured or painted.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class FrameBank {
	int resourceId;

	ImageSprite[] tiles;

	/**
	 * Per frame: start into frameRefs in bits 16-31, a 6-bit field in bits 10-15, part count in
	 * bits 0-9.
	 */
	int[] frameInfo;
	int[] extraInfo;

	/**
	 * Low byte of each packed frame-part value read by load.
	 */
	byte[] opcodes;

	/**
	 * Per frame part: block id in bits 22-31, signed x in bits 12-21, signed y in bits 2-11.
	 */
	int[] frameRefs;

	/**
	 * Per block, the first index into positions and flags.
	 */
	char[] startIndex;

	/**
	 * Per block: start into blockRefs in bits 16-31, part count in bits 8-15, tile reference count
	 * in bits 0-7.
	 */
	int[] blockRanges;

	/**
	 * Same layout as frameRefs but with a tile index, plus a 2-bit transform in bits 0-1.
	 */
	int[] blockRefs;

	/**
	 * Signed 11-bit x in bits 21-31, signed 11-bit y in bits 10-20, width in bits 0-9.
	 */
	int[] positions;
	/**
	 * Height from bit 6 up, part kind in bits 0-4.
	 */
	char[] flags;

	char[] durations;

	private SpriteFrame[] blockCache;
	private SpriteFrame[] frameCache;

	/**
	 * Shared by every bank as the bounds buffer for building cached SpriteFrames.
	 */
	private static int[] scratch = new int[4];
	/**
	 * Set only while load runs so the static read helpers can reach the stream, which also means
	 * two loads cannot overlap.
	 */
	private static DataInputStream reader;

	FrameBank() {
	}

	/**
	 * On first use the cache is sized to the frame count. Each frame is then measured
	 * untransformed once and wrapped. The index is passed negated, while getBlock passes it
	 * unchanged.
	 */
	SpriteFrame getFrame(int frameId) {
		if (frameCache == null) {
			frameCache = new SpriteFrame[getFrameCount()];
		}

		SpriteFrame result = frameCache[frameId];
		if (result == null) {
			measureFrame(frameId, 0, scratch);

			result = new SpriteFrame(this, -frameId, scratch);

			frameCache[frameId] = result;
		}

		return result;
	}

	public SpriteFrame getBlock(int frameId) {
		if (blockCache == null) {
			blockCache = new SpriteFrame[getBlockCount()];
		}

		SpriteFrame result = blockCache[frameId];
		if (result == null) {
			measureBlock(frameId, 0, scratch);

			result = new SpriteFrame(this, frameId, scratch);

			blockCache[frameId] = result;
		}

		return result;
	}

	/**
	 * Bounding box of all parts under the transform flags. Each part's block size comes from its
	 * cached SpriteFrame. Part offsets are transformed with zero size, so a mirror just negates
	 * them. With no parts, width and height are 0 and x and y stay at Integer.MAX_VALUE.
	 */
	public void measureFrame(int frameId, int flags, int[] dimensions) {
		int piecesCount = getPartCount(frameId);

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		int offIndex = frameInfo[frameId] >>> 16;
		for (int i = 0; i < piecesCount; i++) {
			int op = frameRefs[offIndex + i];
			int id = op >>> 22;
			// Shifting the field's top bit up to bit 31 and then arithmetic-shifting right
			// sign-extends the 10-bit field.
			int x = (op << 10) >> 22;
			int y = (op << 20) >> 22;

			SpriteFrame piece = getBlock(id);

			int left = piece.getOffsetX(flags);
			int top = piece.getOffsetY(flags);

			if (flags != 0) {
				left += transformX(x, y, 0, 0, flags);
				top += transformY(x, y, 0, 0, flags);
			} else {
				left += x;
				top += y;
			}

			minX = Math.min(minX, left);
			minY = Math.min(minY, top);

			maxX = Math.max(maxX, left + piece.getWidth(flags));
			maxY = Math.max(maxY, top + piece.getHeight(flags));
		}

		// Written only after the loop, because getFrame passes the shared scratch here and
		// getBlock may overwrite it while building a block.
		dimensions[0] = minX;
		dimensions[1] = minY;

		// an empty frame has no size
		dimensions[2] = (minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE) ? 0 : (maxX - minX);
		dimensions[3] = (minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE) ? 0 : (maxY - minY);
	}

	/**
	 * Each tile's own flags are XORed with the caller's, and its offset adds the reference offset.
	 * When bit 4 swaps axes, width and height trade places.
	 */
	public void measureBlock(int blockId, int flags, int[] dimensions) {
		int range = blockRanges[blockId];

		int blockPos = range >>> 16;
		// Only the low byte counts tile references; bits 8-15 hold the part count used by
		// fillParts.
		int blockEnd = blockPos + (range & 255);

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		while (blockPos < blockEnd) {
			int op = blockRefs[blockPos++];
			int curFlags = (op & 3) ^ flags;
			ImageSprite tile = tiles[op >>> 22];

			int x = tile.offsetX + ((op << 10) >> 22);
			int y = tile.offsetY + ((op << 20) >> 22);

			int left = transformX(x, y, tile.width, tile.height, curFlags);
			int top = transformY(x, y, tile.width, tile.height, curFlags);

			int right = left + (((curFlags & 4) == 0) ? tile.width : tile.height);
			int bottom = top + (((curFlags & 4) == 0) ? tile.height : tile.width);

			minX = Math.min(minX, left);
			minY = Math.min(minY, top);

			maxX = Math.max(maxX, right);
			maxY = Math.max(maxY, bottom);

		}

		dimensions[0] = minX;
		dimensions[1] = minY;

		dimensions[2] = (minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE) ? 0 : (maxX - minX);
		dimensions[3] = (minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE) ? 0 : (maxY - minY);

	}

	/**
	 * Kind -1 turns the kind filter off.
	 */
	public int fillFrameParts(int frameId, int flags, int[] buffer) {
		return fillParts(frameId, flags, buffer, -1);
	}

	/**
	 * Copies the block entry's parts into buffer as five shorts each, optionally only those of
	 * kind partKind, and returns how many were copied. Copying stops once fewer than five slots
	 * remain.
	 */
	public int fillParts(int frameId, int flags, int[] buffer, int partKind) {
		int range = blockRanges[frameId];
		int index = startIndex[frameId];
		int end = index + (range >> 8 & 255);

		int written = 0;
		int dst = 0;

		// each part takes five slots: x, y, width, height, kind
		while (index < end && dst + 4 < buffer.length) {
			int packed = positions[index];

			int x = packed >> 21;
			int y = (packed << 11) >> 21;
			int width = packed & 1023;

			int packedFlags = this.flags[index++];

			int height = packedFlags >> 6;
			int id = packedFlags & 31;

			// index is already advanced, so a skipped part is simply passed over.
			if (partKind >= 0 && id != partKind) {
				continue;
			}

			written++;

			// With axes swapped, the transforms already apply both mirrors.
			if ((flags & 4) != 0) {
				buffer[dst++] = (short) transformX(x, y, width, height, flags);
				buffer[dst++] = (short) transformY(x, y, width, height, flags);

				int tmp = width;

				width = height;
				height = tmp;
			} else {
				// A mirrored span keeps its size: x 3 with width 10 becomes -13.
				if ((flags & 2) != 0) {
					x = -(x + width);
				}

				if ((flags & 1) != 0) {
					y = -(y + height);
				}

				buffer[dst++] = (short) x;
				buffer[dst++] = (short) y;
			}

			buffer[dst++] = (short) width;
			buffer[dst++] = (short) height;

			buffer[dst++] = id;
		}

		return written;
	}

	public int getFrameCount() {
		return frameInfo.length;
	}

	public int getBlockCount() {
		return blockRanges.length;
	}

	public int getPartCount(int frameId) {
		// 0x3ff is 11 1111 1111
		return frameInfo[frameId] & 1023;
	}

	/**
	 * Each tile's shared offset is shifted by the reference offset, the tile is drawn with
	 * combined flags, and the offset is shifted back so other references see the base offset.
	 */
	public void paintBlock(Graphics graphics, int blockId, int x, int y, int flags) {
		int range = blockRanges[blockId];

		int blockPos = range >>> 16;
		int blockEnd = blockPos + (range & 255);

		while (blockPos < blockEnd) {
			int op = blockRefs[blockPos++];
			int dx = (op << 10) >> 22;
			int dy = (op << 20) >> 22;

			ImageSprite tile = tiles[op >>> 22];

			tile.offsetX += dx;
			tile.offsetY += dy;

			tile.drawFrame(graphics, x, y, (op & 3) ^ flags);

			tile.offsetX -= dx;
			tile.offsetY -= dy;
		}
	}

	public void setTiles(ImageSprite[] tiles) {
		this.tiles = tiles;
	}

	/**
	 * Reads frames, frame parts and their bit fields, then blocks, 2-bit transforms, tile bit
	 * fields and part counts, then part rectangles in five passes, then durations. Any exception
	 * stops reading silently, and the partly filled bank is still returned.
	 */
	static FrameBank load(int resId) {
		FrameBank bank = new FrameBank();
		try {
			reader = ResourceLoader.openStream(resId);

			bank.resourceId = resId;

			reader.read();

			int frameCount = reader.readChar();

			bank.frameInfo = new int[frameCount];
			bank.extraInfo = new int[frameCount];

			int framePartCount = readOffsets(bank.frameInfo);
			for (int i = 0; i < frameCount; i++) {

				// It reads a signed int and masks bits.
				bank.frameInfo[i] |= (readSignedInt() & 63) << 10;
			}

			bank.opcodes = new byte[framePartCount];
			bank.frameRefs = new int[framePartCount];

			for (int i = 0; i < framePartCount; i++) {
				int value = readPackedInt();

				bank.opcodes[i] = (byte) value;
				// The remaining high bits stay in the low bits until readBitFields ORs the packed
				// fields over them.
				bank.frameRefs[i] = value >> 8;
			}

			readBitFields(bank.frameRefs);

			char blockCount = reader.readChar();

			bank.startIndex = new char[blockCount];
			bank.blockRanges = new int[blockCount];

			int blockRefCount = readOffsets(bank.blockRanges);

			bank.blockRefs = new int[blockRefCount];

			int temp = 0;
			// Transforms come four per packed value, highest pair first: 0x93 yields 2, 1, 0, 3.
			for (int i = 0, bitPos = 0; i < blockRefCount; i++) {
				if (bitPos == 0) {
					temp = readPackedInt();

					bitPos = 8;
				}

				bitPos -= 2;

				bank.blockRefs[i] = 3 & (temp >> bitPos);
			}

			readBitFields(bank.blockRefs);

			int pieces = 0;
			for (int i = 0; i < blockCount; i++) {
				// These are FRAME PART COUNT
				int partCount = readPackedInt();

				bank.blockRanges[i] |= partCount << 8;

				// A running total gives each block its first part index.
				bank.startIndex[i] = (char) pieces;

				pieces += partCount;
			}

			bank.positions = new int[pieces];

			bank.flags = new char[pieces];

			int piece = 0;
			while (piece < bank.positions.length) {
				bank.positions[piece++] = readSignedInt() << 21;
			}

			piece = 0;
			while (piece < bank.positions.length) {
				bank.positions[piece++] |= (readSignedInt() << 21) >>> 11;
			}

			piece = 0;
			while (piece < bank.positions.length) {
				bank.positions[piece++] |= readPackedInt();
			}

			piece = 0;
			while (piece < bank.positions.length) {
				bank.flags[piece++] = (char) (readPackedInt() << 6);
			}

			piece = 0;
			while (piece < bank.positions.length) {
				bank.flags[piece++] |= readPackedInt();
			}

			char durationCount = reader.readChar();

			bank.durations = new char[durationCount];
			for (int i = 0; i < durationCount; i++) {
				bank.durations[i] = (char) readPackedInt();
			}
		} catch (Exception e) {

		}
		reader = null;

		return bank;
	}

	/**
	 * Unsigned byte, where 255 escapes to a following unsigned 16-bit value: bytes 05 give 5, and
	 * FF 01 2C give 300.
	 */
	private static int readPackedInt() throws IOException {
		int result = reader.read();
		if (result == 255) {
			result = reader.readChar();
		}

		return result;
	}

	/**
	 * Signed byte, where -128 escapes to a following signed 16-bit value; byte FE gives -2.
	 */
	private static int readSignedInt() throws IOException {
		int result = (byte) reader.readByte();
		if (result == -128) {
			result = (short) reader.readShort();
		}

		return result;
	}

	// each entry gets its start offset in the high half and its count in the low half
	private static int readOffsets(int src[]) throws IOException {
		// Counts 3 and 2 give entries 0<<16|3 and 3<<16|2, and 5 is returned.
		int total = 0;
		for (int i = 0; i < src.length; i++) {
			int count = readPackedInt();
			src[i] = total << 16 | count;
			total += count;
		}

		return total;
	}

	/**
	 * Three passes over every entry put an unsigned value in bits 22-31, then signed values in
	 * bits 12-21 and 2-11. Shifting left and then logically right keeps just 10 bits, so -1 in the
	 * last pass sets bits 2-11.
	 */
	private static void readBitFields(int[] src) throws IOException {
		int l = src.length;
		for (int i = 0; i < l; i++) {
			src[i] |= readPackedInt() << 22;
		}

		for (int i = 0; i < l; i++) {
			src[i] |= (readSignedInt() << 22) >>> 10;
		}

		for (int i = 0; i < l; i++) {
			src[i] |= (readSignedInt() << 22) >>> 20;
		}
	}

	/**
	 * Bit 4 swaps axes, bit 2 mirrors source x and bit 1 mirrors source y. A mirror maps start x
	 * with size w to -(x+w).
	 */
	public static int transformX(int x, int y, int w, int h, int flags) {
		return (flags & 4) != 0 ? ((flags & 1) == 0 ? y : -(y + h)) : ((flags & 2) == 0 ? x : -(x + w));
	}

	public static int transformY(int x, int y, int w, int h, int flags) {
		return (flags & 4) != 0 ? ((flags & 2) == 0 ? x : -(x + w)) : ((flags & 1) == 0 ? y : -(y + h));
	}
}
