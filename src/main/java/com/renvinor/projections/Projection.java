package com.renvinor.projections;

import com.renvinor.components.Bounds;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;

/**
 * Base projection of the map. Positions are given in projection units; inside the library they are
 * kept as "internal" coordinates, which are WGS84 longitude and latitude in degrees (z is kept as
 * it is). toInternal converts projection units to internal coordinates and fromInternal back.
 * Subclasses are used as map keys and compared with equals.
 */
public abstract class Projection {

    /**
     * Area covered by the projection, in projection units.
     */
    public abstract Bounds getBounds();

    public abstract void toInternal(double x, double y, double z, MutableMapPos internal);

    public abstract void fromInternal(double x, double y, double z, MutableMapPos mapPos);

    /**
     * 4x4 column-major matrix without translation that takes a local east-north-up frame in
     * meters at the given internal position into the projection's plane: x and y in equatorial
     * degrees (180 / (PI * R) per meter) times the projection's local scale factor, z in meters.
     */
    public abstract double[] getInternalFrameMatrix(double x, double y, double z);

    /**
     * Longitude and latitude in degrees to projection units.
     */
    public MapPos fromWgs84(double longitude, double latitude) {
        return fromInternal(longitude, latitude);
    }

    public MapPos toInternal(double x, double y) {
        MutableMapPos internal = new MutableMapPos();
        toInternal(x, y, 0, internal);
        return new MapPos(internal);
    }

    public MapPos toInternal(MapPos mapPos) {
        MutableMapPos internal = new MutableMapPos();
        toInternal(mapPos.x, mapPos.y, mapPos.z, internal);
        return new MapPos(internal);
    }

    public MapPos fromInternal(double x, double y) {
        MutableMapPos mapPos = new MutableMapPos();
        fromInternal(x, y, 0, mapPos);
        return new MapPos(mapPos);
    }

    public MapPos fromInternal(MapPos internal) {
        MutableMapPos mapPos = new MutableMapPos();
        fromInternal(internal.x, internal.y, internal.z, mapPos);
        return new MapPos(mapPos);
    }

    /**
     * Converts the two corners, which assumes that the projection's x depends only on longitude
     * and its y only on latitude, both increasing. An empty envelope stays empty.
     */
    public Envelope fromInternal(Envelope internal) {
        MapPos min = fromInternal(internal.minX, internal.minY);
        MapPos max = fromInternal(internal.maxX, internal.maxY);
        return new Envelope(min.x, max.x, min.y, max.y);
    }
}
