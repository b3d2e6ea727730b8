package com.renvinor.renderers.quadtree;

/**
 * Representation of a tile in a quadtree where rendering is done
 */
public class QuadNode {
	/** Parent tile */
	public final QuadNode parent;

	/** Lower left corner x of the tile */
	public final float originX;

	/** Lower left corner y of the tile */
	public final float originY;

	/** Length of the side of the square, relative to the toplevel square */
	public final float size;

	/** Four children, representing subquadrants 0, 1, 3 and 2*/
	public final QuadNode lowerLeft;
	public final QuadNode lowerRight;
	public final QuadNode upperLeft;
	public final QuadNode upperRight;
	
	/**
	 * Each constructor call builds the full subtree at once. A root with maxDepth 3 creates 1 + 4
	 * + 16 = 21 nodes.
	 */
	private QuadNode(QuadNode father, int pos, int maxDepth) {
		this.parent = father;
		// Must be set before the origin, because the offsets below use this size.
		this.size = this.parent.size / 2f;

		// Positions are counter-clockwise from the lower left corner.
		switch (pos) {
		case 0: // lower left
			this.originX = this.parent.originX;
			this.originY = this.parent.originY;
			break;
		case 1: // lower right
			this.originX = this.parent.originX + this.size;
			this.originY = this.parent.originY;
			break;
		case 2: // upper right
			this.originX = this.parent.originX + this.size;
			this.originY = this.parent.originY + this.size;
			break;
		default: // upper left
			this.originX = this.parent.originX;
			this.originY = this.parent.originY + this.size;
			break;
		}

		// A node at depth 1 or less is a leaf with all children null.
		if (maxDepth > 1) {
			this.lowerLeft = new QuadNode(this, 0, maxDepth - 1);
			this.lowerRight = new QuadNode(this, 1, maxDepth - 1);
			this.upperRight = new QuadNode(this, 2, maxDepth - 1);
			this.upperLeft = new QuadNode(this, 3, maxDepth - 1);
		}
		else {
			this.lowerLeft = null;
			this.lowerRight = null;
			this.upperLeft = null;
			this.upperRight = null;
		}
	}

	/**
	 * Create a new quadtree node.
	 * @param maxDepth maximum tree depth
	 */
	public QuadNode(int maxDepth) {
		this.parent = null;
		this.originX = 0;
		this.originY = 0;
		// The root is the unit square. Each level halves the size, so maxDepth 3 gives leaves of
		// size 0.25.
		this.size = 1;

		if (maxDepth > 1) {
			this.lowerLeft = new QuadNode(this, 0, maxDepth - 1);
			this.lowerRight = new QuadNode(this, 1, maxDepth - 1);
			this.upperRight = new QuadNode(this, 2, maxDepth - 1);
			this.upperLeft = new QuadNode(this, 3, maxDepth - 1);
		}
		else {
			this.lowerLeft = null;
			this.lowerRight = null;
			this.upperLeft = null;
			this.upperRight = null;
		}
	}

	/**
	 * Get the specified child node of this one
	 * @param quadrant quadrant of the node to get
	 * @return child node in specified quadrant
	 */
	public QuadNode getChild(int quadrant) {
		// Any value other than 0, 1 or 2 returns upperLeft.
		switch (quadrant) {
			case 0: return lowerLeft;
			case 1: return lowerRight;
			case 2: return upperRight;
		}
		return upperLeft;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(originX) + Float.floatToIntBits(originX) * 2 + Float.floatToIntBits(size) * 3;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final QuadNode other = (QuadNode) obj;
		// Only origin and size are compared, not parent, so nodes at the same place in two
		// different trees are equal.
		if (this.originX != other.originX || this.originY != other.originY || this.size != other.size) {
			return false;
		}
		return true;
	}
}
