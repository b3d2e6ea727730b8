package com.renvinor.style;

import com.renvinor.components.Color;
import com.renvinor.components.Options;

/**
 * Style of elements drawn as textured quads at a point (markers, texts).
 */
public abstract class BillBoardStyle extends Style {
    /**
     * Zoom-0 render units per screen pixel: the map is 1e6 units wide at zoom 0 and drawn one
     * tile wide.
     */
    public static final float UNITS_PER_PIXEL = 1e6f / Options.DEFAULT_TILE_SIZE;

    /**
     * Anchor in half sizes of the quad: 0 centres the quad on its position, 1 moves it right or up
     * by half its size.
     */
    public final float anchorX;
    public final float anchorY;
    /**
     * Offsets in texture units, added after the anchor.
     */
    public final float offset2DX;
    public final float offset2DY;
    /**
     * Lift along the local surface normal, in render units.
     */
    public final float offset3DZ;
    /**
     * 0 faces the camera, 1 stands on the surface turned towards the camera's up vector, 2 lies
     * flat on the surface.
     */
    public final int orientation;
    /**
     * Whether the quad may overlap other quads. Quads that may not are placed by the billboard
     * culler, which hides the ones that collide.
     */
    public final boolean allowOverlap;
    /**
     * Higher priorities are placed first.
     */
    public final int placementPriority;

    protected BillBoardStyle(Color color, float anchorX, float anchorY, float offset2DX, float offset2DY, float offset3DZ,
            int orientation, boolean allowOverlap, int placementPriority) {
        super(color);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.offset2DX = offset2DX;
        this.offset2DY = offset2DY;
        this.offset3DZ = offset3DZ;
        this.orientation = orientation;
        this.allowOverlap = allowOverlap;
        this.placementPriority = placementPriority;
    }
}
