package com.renvinor.components;

/**
 * Tile of the tile pyramid. id numbers the tiles of the quadtree: the root is 0 and the children
 * of id n are 4n + 1 to 4n + 4.
 */
public class MapTile {
    public final int x;
    public final int y;
    public final int zoom;
    public final long id;

    public MapTile(int x, int y, int zoom, long id) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        MapTile other = (MapTile) obj;
        return x == other.x && y == other.y && zoom == other.zoom && id == other.id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32)) * 31 + zoom;
    }
}
