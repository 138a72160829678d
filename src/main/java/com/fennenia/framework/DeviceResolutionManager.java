/*
 * Works in landscape terms: callers pass the long side first. Each table holds a type's game area
 * at the index equal to its type number.
 */
package com.fennenia.framework;

/**
 * Maps a screen to one of the game's device types and fits that type's game area into it.
 * Types, in landscape order (long side first), as TextureManager's suffixes name them:
 * 1 = 3:2 phone, 960x640 ("@2x"); 2 = 4:3 tablet, 1024x768 ("-ipad");
 * 3 = wide phone, 1136x640 ("-ip5"); 4 = 4:3 tablet with a short side of 1536 px or more,
 * 2048x1536 ("-ipad@2x").
 */
public class DeviceResolutionManager {
    /**
     * Indexed by device type; both tables must keep the same length and order.
     */
    private static final int[] gameLongSides = new int[]{960, 960, 1024, 1136, 2048};
    private static final int[] gameShortSides = new int[]{640, 640, 768, 640, 1536};

    /**
     * The type whose side ratio is nearest the screen's. A 4:3 screen is type 4 from a short
     * side of 1536 px.
     */
    public static int FindDeviceType(long longSide, long shortSide) {
        // The ratios are 1.5 for type 1, 1.333 for type 2 and 1.775 for type 3. A 1920x1080 screen
        // (1.778) is nearest to type 3.
        float ratio = (float) longSide / (float) shortSide;
        int best = 1;
        // Type 4 has type 2's ratio, so only types 1 to 3 are compared; the strict less-than keeps
        // the lower type on a tie.
        for (int type = 2; type <= 3; type++) {
            if (Math.abs(ratio - GetRatio(type)) < Math.abs(ratio - GetRatio(best))) {
                best = type;
            }
        }
        // 2048x1536 matches type 2 by ratio and then becomes type 4, while 1024x768 stays type 2.
        if (best == 2 && shortSide >= gameShortSides[4]) {
            best = 4;
        }
        return best;
    }

    private static float GetRatio(int type) {
        return (float) gameLongSides[type] / (float) gameShortSides[type];
    }

    /**
     * The largest scale at which the type's game area still fits the screen.
     */
    public static float GetScaleForType(long longSide, long shortSide, int type) {
        // The smaller of the two scales fits both sides: 1920x1080 for type 3 gives min(1.690,
        // 1.6875) = 1.6875, leaving bars at the long ends.
        return Math.min((float) longSide / gameLongSides[type], (float) shortSide / gameShortSides[type]);
    }

    public static int GetScaledWidth(long longSide, int type, float scale) {
        // The cast truncates: type 3 at 1.6875 gives 1917.
        return (int) (gameLongSides[type] * scale);
    }

    public static int GetScaledHeight(long shortSide, int type, float scale) {
        // Type 3 at 1.6875 gives 1080.
        return (int) (gameShortSides[type] * scale);
    }
}
