package com.renvinor.utils;

public class Const {
    /**
     * Tile ids of raster layer n are n * TILE_ID_OFFSET + quadtree tile id. It is larger than the
     * quadtree id of any tile down to zoom 24, about 4^25 / 3.
     */
    public static final long TILE_ID_OFFSET = 1L << 50;

    /**
     * Vertical field of view of the camera, in degrees.
     */
    private static final float FOV_Y = 45.0f;

    public static final float HALF_FOV_TAN_Y = (float) Math.tan(Math.toRadians(FOV_Y / 2));

    public static final float HALF_FOV_COS_Y = (float) Math.cos(Math.toRadians(FOV_Y / 2));

    /**
     * ln 0.5: each zoom level halves the camera distance.
     */
    public static final float LOG_E_05 = (float) Math.log(0.5);
}
