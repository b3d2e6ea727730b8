package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.Point3D;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Marker element. Basic 2D elements. 
 */
public class Marker extends BillBoard {
	/**
	 * This defaults to 0 until setDisplayOrder changes it.
	 */
	protected int displayOrder;
	
	/**
	 * Marker constructor. Creates a new instance of the Marker object with style.
	 * A marker element requires a style argument.
	 * @param mapPos position of the marker in the active map SRS
	 * @param label optional text label
	 * @param style active marker style
	 * @param elementId optional identifier of the marker
	 */
	public Marker(final MapPos mapPos, Label label, MarkerStyle style, Object elementId) {
		this(mapPos, label, new StyleSet<MarkerStyle>(style), elementId);
	}

	/**
	 * Marker constructor. Creates a new instance of the Marker object with style set.
	 * A marker element requires a style argument.
	 * @param mapPos position of the marker in the active map SRS
	 * @param label optional text label
	 * @param styleSet active marker style set
	 * @param elementId optional identifier of the marker
	 */
	public Marker(final MapPos mapPos, Label label, StyleSet<MarkerStyle> styleSet, Object elementId) {
		super(label, mapPos, styleSet, elementId);
	}
	
	/**
	 * Marker constructor. Creates a new instance of the Marker object with style.
	 * A marker element requires a style argument.
	 * @param baseBillBoard base bill board used for positioning marker
	 * @param style active marker style
	 * @param elementId optional identifier of the marker
	 */
	public Marker(final BaseElement baseBillBoard, MarkerStyle style, Object elementId) {
		this(baseBillBoard, new StyleSet<MarkerStyle>(style), elementId);
	}

	/**
	 * Marker constructor. Creates a new instance of the Marker object with style set.
	 * A marker element requires a style argument.
	 * @param baseBillBoard base bill board used for positioning marker
	 * @param styleSet active marker style set
	 * @param elementId optional identifier of the marker
	 */
	public Marker(final BaseElement baseBillBoard, StyleSet<MarkerStyle> styleSet, Object elementId) {
		// A marker placed by a base element has no label.
		super(null, baseBillBoard, styleSet, elementId);
	}

	/**
	 * Returns the active marker style set of the element.
	 * @return style set that is used for the current element.
	 */
	@Override
	public StyleSet<MarkerStyle> getStyleSet() {
		return (StyleSet<MarkerStyle>) styleSet;
	}
	
	/**
	 * Sets the active marker style for the marker. 
	 * @param style marker style
	 */
	public void setStyle(MarkerStyle style) {
		setStyleSet(new StyleSet<MarkerStyle>(style));
	}
	
	/**
	 * Sets the style set for the marker. 
	 * @param styleSet style set
	 */
	public void setStyleSet(StyleSet<MarkerStyle> styleSet) {
		// The argument's equals is called, so a null style set throws. An equal set raises no
		// notification.
		if (!styleSet.equals(this.styleSet)) {
			this.styleSet = styleSet;
			notifyElementChanged();
		}
	}
	
	/**
	 * Returns the display order of the marker. 
	 * Default value for display order is 0.
	 * @return display order value.
	 */
	public int getDisplayOrder() {
		return displayOrder;
	}

	/** 
	 * Sets the display order of the marker. 
	 * Default value for display order is 0.
	 * @param displayOrder new display order value.
	 */
	public void setDisplayOrder(int displayOrder) {
		// A change notification is raised only when the value differs.
		if (displayOrder != this.displayOrder) {
			this.displayOrder = displayOrder;
			notifyElementChanged();
		}
	}

	@Override
	public synchronized void updateInternalPlacement(MapPos pos, float rotation) {
		Layer layer = getLayer();
		if (layer == null) {
			return;
		}
		RenderProjection renderProjection = layer.getRenderProjection();
		if (renderProjection == null) {
			return;
		}
		
		MapPos mapPos = layer.getProjection().fromInternal(pos);
		if (!mapPos.equals(this.mapPos) || rotation != this.rotationAngle) {
			this.mapPos = mapPos;
			this.rotationAngle = rotation;
			notifyElementChanged();
		}
	}
	
	@Override
	public synchronized void setActiveStyle(int zoom) {
		MarkerInternalState state = getInternalState();
		if (state == null) {
			return;
		}

		MarkerStyle activeStyle = null;
		if (visible) {
			activeStyle = (MarkerStyle) styleSet.getZoomStyle(zoom);
		}
		// The zoom is recorded even when no style applies.
		state.zoom = zoom;
		state.activeStyle = activeStyle;

		// Markers that may overlap have their style fixed already, so their visibility can be decided now
		if (activeStyle == null) {
			state.visible = false;
		} else if (activeStyle.allowOverlap && baseElement == null) {
			// Only overlapping markers without a base element are made visible here, others wait for culling/position update
			state.visible = true;
		}
	}
	
	@Override
	public MarkerInternalState getInternalState() {
		return (MarkerInternalState) internalState;
	}

	@Override
	public void calculateInternalState() {
		Projection projection = layer.getProjection();
		RenderProjection renderProjection = layer.getRenderProjection();
		
		if (baseElement != null) {
			// The base element's state is computed first, with the same projections.
			baseElement.calculateInternalState(projection, renderProjection);
		}
		// The marker position goes to internal coordinates and then to render space. The local
		// frame is taken at that origin.
		Point3D origin = renderProjection.project(layer.getProjection().toInternal(mapPos));
		double[] matrix = renderProjection.getLocalFrameMatrix(origin);
		setInternalState(new MarkerInternalState(origin, matrix, rotationAngle, getInternalEnvelope()));
	}

	@Override
	public Envelope getInternalEnvelope() {
		MapPos internalPos = layer.getProjection().toInternal(mapPos);
		// The envelope is built from the single internal position.
		return new Envelope(internalPos.x, internalPos.y);
	}

	@Override
	public String toString() {
		return "Marker [mapPos=" + mapPos + "]";
	}
	
	
	/**
	 *  Internal representation of a marker. Do not use!
	 *  @internal
	 */
	public static class MarkerInternalState extends BillBoard.BillBoardInternalState {
		public MarkerInternalState(Point3D origin, double[] matrix, float rotationAngle, Envelope envelope) {
			super(origin, matrix, rotationAngle, envelope);
		}
		
		@Override
		public float getTextureWidth() {
			MarkerStyle activeStyle = (MarkerStyle) this.activeStyle;
			// This is 0 while no style is active, such as before setActiveStyle runs or for a
			// hidden marker.
			return activeStyle != null ? activeStyle.textureInfo.width : 0;
		}
		
		@Override
		public float getTextureHeight() {
			MarkerStyle activeStyle = (MarkerStyle) this.activeStyle;
			return activeStyle != null ? activeStyle.textureInfo.height : 0;
		}
	}
}
