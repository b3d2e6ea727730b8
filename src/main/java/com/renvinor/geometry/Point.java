package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.Point3D;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.PointStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

public class Point extends Geometry {
	/**
	 * Helper class for communicating Point internal state between layer and renderer.
	 */
	public static class PointInfo {
		/**
		 * Projected position plus two tangent directions, u and v, taken from the local frame at
		 * that position.
		 */
		public final double x;
		public final double y;
		public final double z;
		
		public final float dx_du, dx_dv;
		public final float dy_du, dy_dv;
		public final float dz_du, dz_dv;
		
		public PointInfo(Point3D origin, double[] localFrameMatrix) {
			this.x = origin.x;
			this.y = origin.y;
			this.z = origin.z;
			// Elements 0..2 give the u direction and elements 4..6 the v direction of the
			// 16-element frame matrix. Elements 3 and 7 are not used, and the values are narrowed
			// to float.
			this.dx_du = (float) localFrameMatrix[0];
			this.dy_du = (float) localFrameMatrix[1];
			this.dz_du = (float) localFrameMatrix[2];
			this.dx_dv = (float) localFrameMatrix[4];
			this.dy_dv = (float) localFrameMatrix[5];
			this.dz_dv = (float) localFrameMatrix[6];
		}
		
		/**
		 * Keeps the other point's u and v directions but places them at a new position.
		 */
		public PointInfo(double x, double y, double z, PointInfo other) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.dx_du = other.dx_du;
			this.dy_du = other.dy_du;
			this.dz_du = other.dz_du;
			this.dx_dv = other.dx_dv;
			this.dy_dv = other.dy_dv;
			this.dz_dv = other.dz_dv;
		}
	}

	public static class PointInternalState extends InternalState {
		public final PointInfo point;
		
		public PointInternalState(PointInfo point, Envelope envelope) {
			super(envelope);
			this.point = point;
		}
	}

	private MapPos mapPos;
	
	public Point(MapPos mapPos, Label label, PointStyle style, Object userData) {
		this(mapPos, label, new StyleSet<PointStyle>(style), userData);
	}

	public Point(MapPos mapPos, Label label, StyleSet<PointStyle> styleSet, Object userData) {
		super(label, styleSet, userData);

		this.mapPos = mapPos;
	}

	/**
	 * Returns current style set. NB! You must not modify this object.
	 * @return current style set or null.
	 */
	@Override
	public StyleSet<PointStyle> getStyleSet() {
		return (StyleSet<PointStyle>) styleSet;
	}

	public void setStyle(PointStyle style) {
		setStyleSet(new StyleSet<PointStyle>(style));
	}

	public void setStyleSet(StyleSet<PointStyle> styleSet) {
		if (!styleSet.equals(this.styleSet)) {
			this.styleSet = styleSet;
			notifyElementChanged();
		}
	}

	/**
	 * Returns current map position of the point. NB! You must not modify this object.
	 * @return current map position of the point.
	 */
	public MapPos getMapPos() {
		return mapPos;
	}
	
	/**
	 * Sets the new map position for the point.
	 * @param mapPos the new map position for the point.
	 */
	public void setMapPos(MapPos mapPos) {
		if (!mapPos.equals(this.mapPos)) {
			this.mapPos = mapPos;
			notifyElementChanged();
		}
	}

    /**
     * Returns internal state of the object: contains coordinates, click results, etc needed for rendering.
     * This method is intended for renderers, you should normally do not care about this.
     * @return internal state or null if object is not ready for rendering
     */
	@Override
	public PointInternalState getInternalState() {
		return (PointInternalState) internalState;
	}

	/**
	 * (Re)calculates internal state of the object: common coordinates in projected units, etc.
	 */
	@Override
	public void calculateInternalState() {
		// Calculate projected position
		RenderProjection renderProjection = layer.getRenderProjection();
		// Only the x and y of mapPos are passed to toInternal.
		Point3D origin = renderProjection.project(layer.getProjection().toInternal(mapPos.x, mapPos.y));
		
		// Calculate local variation derivates with respect to U and V coordinates
		double[] localFrameMatrix = renderProjection.getLocalFrameMatrix(origin);
		PointInfo point = new PointInfo(origin, localFrameMatrix);
		
        // Return new state
        setInternalState(new PointInternalState(point, getInternalEnvelope()));
	}

	/**
	 * Calculates the projected envelope.
	 */
	@Override
	public Envelope getInternalEnvelope() {
		MapPos internalMapPos = layer.getProjection().toInternal(mapPos.x, mapPos.y);
		// A single-point envelope in internal coordinates. Unlike NMLModel, there is no check for
		// a missing render projection.
		return new Envelope(internalMapPos.x, internalMapPos.y);
	}

    /**
     * Calculates nearest possible clicked position for click-related operations.
     * @param clickPos requested click position or null if any position would suffice (e.g. for color- or id-based picking)
     * @return coordinates of the nearest position
     */

	@Override
	public Point3D calculateInternalClickPos(Point3D clickPos) {
		PointInternalState internalState = getInternalState();
		
		if (internalState == null) {
 			return null;
		}
 	    // A new Point3D is built on every call from the stored x, y and z.
 	    return new Point3D(internalState.point.x, internalState.point.y, internalState.point.z);
	}

	@Override
	public String toString() {
		return "Point [mapPos=" + mapPos + "]";
	}
}
