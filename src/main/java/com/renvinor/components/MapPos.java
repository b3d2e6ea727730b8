/*
 * Immutable x, y, z position compared by value. The two-argument constructor sets z to 0, and a
 * copy can be taken from another MapPos or frozen from a MutableMapPos that a projection filled in
 * place.
 */
package com.renvinor.components;

/**
 * Immutable map position, in base projection or internal (WGS84 longitude/latitude) units.
 */
public class MapPos {
    public final double x;
    public final double y;
    public final double z;

    public MapPos(double x, double y) {
        this(x, y, 0);
    }

    public MapPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public MapPos(MapPos mapPos) {
        this(mapPos.x, mapPos.y, mapPos.z);
    }

    public MapPos(MutableMapPos mapPos) {
        this(mapPos.x, mapPos.y, mapPos.z);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes instead of using instanceof means an instance of a subclass
        // never equals a plain MapPos, in either direction.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        MapPos other = (MapPos) obj;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        // Builds a base-31 polynomial of the coordinates' bit patterns in a long, then XORs its
        // high half onto its low half so that every bit can affect the int.
        long bits = Double.doubleToLongBits(x);
        bits = bits * 31 + Double.doubleToLongBits(y);
        bits = bits * 31 + Double.doubleToLongBits(z);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "MapPos [x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
