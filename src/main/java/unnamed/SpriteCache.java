/*
 * Static cache of sprite sheets and frame banks shared by every Scene, looked up by resource id
 * and addressed by slot number. A sheet and the frame bank loaded with it share one slot, ids[0]
 * and ids[1] hold the resource ids per slot, and the slot numbers from the last load are read back
 * through getSheetIndex and getAnimSetIndex. The arrays grow when full, and release empties
 * everything.
 */
package unnamed;

public class SpriteCache {
    public static int capacity = 5;
	public static int growStep;
	
	public static ImageSprite[][] sheets;
    public static FrameBank[] animSets;
	public static int[][] ids;
    private static int count = 0;
	private static int sheetIndex = -1;
	private static int animSetIndex = -1;
	
	static {
	    growStep = capacity;
		sheets = new ImageSprite[capacity][];
		animSets = new FrameBank[capacity];
	    ids = new int[2][capacity];
	}

	/**
	 * Scans the first count slots and returns the last one whose id matches, or count to mean a
	 * new slot is needed.
	 */
	private static int findSlot(int target, int wanted) {
        int found = -1;

        for (int i = 0; i < count; i++) {
            if (ids[target][i] == wanted) {
                found = i;
            }
        }

        if (found == -1) {
            found = count;
        }

        return found;
    }

	/**
	 * A cached id reuses its slot; a new sheet or frame bank goes into slot count, and a new frame
	 * bank takes its tiles from the sheet slot just resolved, which may be an older slot. Passing
	 * -1 for either leaves its index at -1.
	 */
	public static void loadPair(int wanted, int wantedFB) {
	    if (wanted != -1) {
	        sheetIndex = findSlot(0, wanted);
	        if (sheetIndex == count) {
	            sheets[count] = ResourceLoader.loadSpriteSet(wanted);
				ids[0][count] = wanted;
				ResourceLoader.releaseCache();
            }
        } else {
            sheetIndex = -1;
        }

        if (wantedFB != -1) {
            animSetIndex = findSlot(1, wantedFB);
			if (animSetIndex == count) {
			    animSets[count] = ResourceLoader.loadFrame(wantedFB);
				animSets[count].setTiles(sheetIndex == -1 ? null : sheets[sheetIndex]);
				ids[1][count] = wantedFB;
				ResourceLoader.releaseCache();
			}
		} else {
		    animSetIndex = -1;
		}

        // One slot is consumed even when only one of the two is new, leaving that slot's entry in
        // the other table empty.
        if ((sheetIndex == count) || (animSetIndex == count)) {
            count++;
        }

        if (count == capacity) {
            grow();
        }
	}
	
	/**
	 * Unlike loadPair it never looks for an existing slot and always loads into slot count,
	 * building the sheet with bytes loaded for key.
	 */
	public static void loadSheet(int wanted, int wantedFB, int key) {
        if (wanted != -1) {
            sheetIndex = count;
            sheets[count] = ResourceLoader.loadSpriteSetWithKey(wanted, ResourceLoader.loadBytes(key));
            ids[0][count] = wanted;
            ResourceLoader.releaseCache();
        } else {
            sheetIndex = -1;
        }

        if (wantedFB != -1) {
            animSetIndex = count;
            animSets[count] = ResourceLoader.loadFrame(wantedFB);
            animSets[count].setTiles(sheets[count]);
            ids[1][count] = wantedFB;
            ResourceLoader.releaseCache();
        } else {
            animSetIndex = -1;
        }

        if ((sheetIndex == count) || (animSetIndex == count)) {
            count++;
        }

        if (count == capacity) {
            grow();
        }
	}
	
	private static void grow() {
        // With the starting growStep of 5, half of it never exceeds 5, so each growth adds 5
        // slots: 5, 10, 15.
        growStep = growStep / 2 > 5 ? growStep / 2 : 5;

		ImageSprite[][] resizedSprites = new ImageSprite[capacity + growStep][];
		System.arraycopy(sheets, 0, resizedSprites, 0, capacity);
		sheets = resizedSprites;

		FrameBank[] resizedAnims = new FrameBank[capacity + growStep];
		System.arraycopy(animSets, 0, resizedAnims, 0, capacity);
		animSets = resizedAnims;

		int[][] resizedIds = new int[2][capacity + growStep];
		System.arraycopy(ids[0], 0, resizedIds[0], 0, capacity);
		System.arraycopy(ids[1], 0, resizedIds[1], 0, capacity);
		ids = resizedIds;

		capacity += growStep;
	}

	public static int getSheetIndex() {
        return sheetIndex;
    }

    public static int getAnimSetIndex() {
        return animSetIndex;
    }

    public static void release() {
        // Slot numbers still held by any Scene point at emptied slots after this; ScreenManager
        // calls it on each state change.
        count = 0;

        for (int i = 0; i < capacity; i++) {
            sheets[i] = null;
            animSets[i] = null;
        }

        for (int i = 0; i < ids.length; i++) {
            for (int j = 0; j < ids[i].length; j++) {
                ids[i][j] = -1;
            }
        }
    }
	
}
