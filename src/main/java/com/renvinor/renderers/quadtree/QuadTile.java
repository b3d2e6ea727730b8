package com.renvinor.renderers.quadtree;

import com.renvinor.components.Bounds;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.renderers.tiletree.TileTreeBuilder;

/**
 * Representation of a node in the tile quadtree
 */
public class QuadTile extends MapTile {
	/** Customizable LOD distance. */
	public float lodDistance;

	/** Culling volume. */
	public CullingVolume cullingVolume;

	public QuadTile topLeftChild;

	public QuadTile topRightChild;

	public QuadTile bottomRightChild;

	public QuadTile bottomLeftChild;
	
	public final TileTreeBuilder builder;
	
	/** Quadrant of the parent tile where this tile belongs to */
	public final int quadrant;
	
	/** Parent tile or null for root tile */
	public QuadTile parent;

	/** Center x, calculated from bounding box */
	public final double centerX;

	/** Center y, calculated from bounding box */
	public final double centerY;
	
	/** Left edge, calculated from bounding box */
	public final double minX;
	
	/** Right edge, calculated from bounding box */
	public final double maxX;
	
	/** Lower edge, calculated from bounding box */
	public final double minY;
	
	/** Upper edge, calculated from bounding box */
	public final double maxY;

	/** Segment count of the tile's vertex grid along y. */
	public int ySegments;

	/** Segment count of the tile's vertex grid along x. */
	public int xSegments;
	
	public QuadTile(TileTreeBuilder builder, QuadTile father, int quadrant) {
		// Child id is 1 + parentId * 4 + quadrant, so a parent with id 0 gives children 1 to 4,
		// and parent id 1 with quadrant 2 gives 7.
		super(childX(father.x, quadrant), childY(father.y, quadrant), father.zoom + 1, 1 + (father.id * 4 + quadrant));

		this.builder = builder;
		this.quadrant = quadrant;
		this.parent = father;

		// Quadrants run clockwise: 0 upper left, 1 upper right, 2 lower right, 3 lower left.
		// quadrantOf, childX and childY must use the same numbering.
		switch (quadrant) {
		case 0: // upper left
			minX = father.minX;
			minY = father.centerY;
			maxX = father.centerX;
			maxY = father.maxY;
			break;
		case 1: // upper right
			minX = father.centerX;
			minY = father.centerY;
			maxX = father.maxX;
			maxY = father.maxY;
			break;
		case 2: // lower right
			minX = father.centerX;
			minY = father.minY;
			maxX = father.maxX;
			maxY = father.centerY;
			break;
		default: // lower left
			minX = father.minX;
			minY = father.minY;
			maxX = father.centerX;
			maxY = father.centerY;
			break;
		}
		// Each child is exactly one quarter of the parent, so edges stay shared and there are no
		// gaps between tiles.
		this.centerX = 0.5 * (this.minX + this.maxX);
		this.centerY = 0.5 * (this.minY + this.maxY);

		this.ySegments = 1;
		this.xSegments = 1;
	}

	/**
	 * Root tile: zoom 0, quadrant -1 and no parent. Its bounds are taken relative to origin.
	 */
	public QuadTile(TileTreeBuilder builder, MapPos origin, Bounds bounds, int x, int y, int id) {
		super(x, y, 0, id);
		this.builder = builder;
		this.quadrant = -1;
		this.parent = null;
		this.centerX = origin.x + 0.5 * (bounds.left + bounds.right);
		this.centerY = origin.y + 0.5 * (bounds.top + bounds.bottom);
		this.minX = this.centerX - 0.5 * bounds.getWidth();
		this.maxX = this.centerX + 0.5 * bounds.getWidth();
		this.minY = this.centerY - 0.5 * bounds.getHeight();
		this.maxY = this.centerY + 0.5 * bounds.getHeight();
		this.ySegments = 1;
		this.xSegments = 1;
	}

	/**
	 * Calculate the quadrant of given point belongs to
	 * @param point point to calculate quadrant for
	 * @return quadrant that the point belongs to
	 */
	public int quadrantOf(MapPos point) {
		// A point exactly on the center line goes to the upper or right quadrant.
		if (point.x >= centerX) {
			return (point.y >= centerY ? 1 : 2);
		} else {
			return (point.y >= centerY ? 0 : 3);
		}
	}

	@Override
	public int hashCode() {
		// The sum of edge bit patterns is cut to its low 32 bits. Tiles that are equal have the
		// same edges, so they get the same hash.
		return (int)(Double.doubleToLongBits(this.minX) +
				Double.doubleToLongBits(this.minX) * 2 +
				Double.doubleToLongBits(this.maxX) * 3 +
				Double.doubleToLongBits(this.maxY) * 5);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final QuadTile other = (QuadTile) obj;
		if (!super.equals(obj)) {
			return false;
		}
		// The segment counts are compared too, so the same area with a different grid is a
		// different tile.
		if (this.minX != other.minX || this.minY != other.minY || this.maxX != other.maxX
				|| this.maxY != other.maxY || this.xSegments != other.xSegments || this.ySegments != other.ySegments) {
			return false;
		}
		return true;
	}

	protected static int childX(int parentX, int quadrant) {
		// Quadrants 1 and 2 are on the right half. For example, parent x 3 gives child x 7 for
		// these and 6 otherwise.
		return parentX * 2 + (quadrant == 2 || quadrant == 1 ? 1 : 0);
	}

	protected static int childY(int parentY, int quadrant) {
		// Quadrants 2 and 3 are the lower half and get the larger y, so tile y grows downward.
		return parentY * 2 + (quadrant == 3 || quadrant == 2 ? 1 : 0);
	}
}
