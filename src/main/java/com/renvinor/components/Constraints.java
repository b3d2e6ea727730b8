/*
 * Holds the limits applied to the camera: zoom range, tilt range, optional map bounds and whether
 * rotation is allowed. The zoom and tilt setters pass each end of the given range through
 * Utils.toRange with the matching default range's limits and store a new Range, while bounds and
 * the rotation flag are stored as given. The constructor ignores its argument.
 */
package com.renvinor.components;

import com.renvinor.utils.Utils;

public class Constraints {
	public static final Range DEFAULT_ZOOM_RANGE = new Range(0, 24);
	public static final Range DEFAULT_TILT_RANGE = new Range(30, 90);
	/**
	 * Null, so getMapBounds returns null until setMapBounds stores a value.
	 */
	public static final Bounds DEFAULT_BOUNDS = null;
	
	private Range zoomRange = DEFAULT_ZOOM_RANGE;
	private Range tiltRange = DEFAULT_TILT_RANGE;
	private Bounds mapBounds = DEFAULT_BOUNDS;
	private boolean rotatable = true;

	public Constraints(Components components) {
	}
	
	public Range getTiltRange() {
		return tiltRange;
	}

	public void setTiltRange(Range tiltRange) {
		// Min and max are processed independently against the default tilt limits of 30 and 90.
		float minTilt = Utils.toRange(tiltRange.min, DEFAULT_TILT_RANGE.min, DEFAULT_TILT_RANGE.max);
		float maxTilt = Utils.toRange(tiltRange.max, DEFAULT_TILT_RANGE.min, DEFAULT_TILT_RANGE.max);
		this.tiltRange = new Range(minTilt, maxTilt);
	}

	public Range getZoomRange() {
		return zoomRange;
	}

	public void setZoomRange(Range zoomRange) {
		// Same treatment as tilt, using the default zoom limits of 0 and 24.
		float minZoom = Utils.toRange(zoomRange.min, DEFAULT_ZOOM_RANGE.min, DEFAULT_ZOOM_RANGE.max);
		float maxZoom = Utils.toRange(zoomRange.max, DEFAULT_ZOOM_RANGE.min, DEFAULT_ZOOM_RANGE.max);
		this.zoomRange = new Range(minZoom, maxZoom);
	}

	public Bounds getMapBounds() {
		return mapBounds;
	}

	public void setMapBounds(Bounds mapBounds) {
		this.mapBounds = mapBounds;
	}

	public boolean isRotatable() {
		return rotatable;
	}

	public void setRotatable(boolean rotatable) {
		this.rotatable = rotatable;
	}
}
