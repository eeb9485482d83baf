package com.elrotia.noellay.photopette.constants;

/**
 * Limits by cuvette tip, as MeasurementSetting.tip indexes them: 0 plastic, 1 metal.
 */
public class Constants {
    /**
     * Written to the LED characteristic as UINT32 on hardware "4" instead of the LED's own level.
     */
    public static final int[] CURRENT_LEVEL = {2500, 2000};
    /**
     * A reading qualifies below ON_MAX, above ON_MIN and with on - off above DIFFERENCE_MIN.
     */
    public static final int[] ON_MAX = {6000, 6000};
    public static final int[] ON_MIN = {500, 500};
    public static final int[] DIFFERENCE_MIN = {400, 400};
    /**
     * An off reading above this means ambient light.
     */
    public static final int[] OFF_MAX = {600, 600};
    /**
     * Slope of on - off over the closed current; no slope above it means no tip is in place.
     */
    public static final double[] SLOPE_MIN = {3.0, 3.0};
}
