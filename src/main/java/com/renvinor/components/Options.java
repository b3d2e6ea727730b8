/*
 * Stores map settings shared through Components, mostly in volatile fields so that a value written
 * on one thread is seen by reads on others. Most setters only store a value; setters that change
 * what is drawn also ask the current map renderer to redraw, and several setters forward to
 * caches, task pools or renderers instead of storing anything. The constructor sets the preload
 * FOV and default cache sizes, so Components must create the caches before Options.
 * Renderer-calling setters depend on mapRenderers, which Components assigns after this constructor
 * returns.
 */
package com.renvinor.components;

import android.graphics.Bitmap;

import com.renvinor.tasks.CancelableThreadPool;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Object for storing different options. Getting options is also possible.
 */
public class Options {
	public static final float DEFAULT_PRELOAD_FOV = 130.0f;
	public static final int DEFAULT_BACKGROUND_PLANE_COLOR = 0xffb2b2b2;
	public static final float DEFAULT_DRAW_DISTANCE = 8f;
	public static final float DEFAULT_SKY_OFFSET = 4.86f;
	public static final int DEFAULT_CLEAR_COLOR = 0xffffffff;
	public static final int DEFAULT_TILE_SIZE = 256;
	
	public static final int PLANAR_RENDERPROJECTION = 0;
	public static final int SPHERICAL_RENDERPROJECTION = 1;

	public static final int NORMAL_RENDERMODE = 0;
	public static final int STEREO_RENDERMODE = 1;

	public static final int DRAW_NOTHING = 0;
	public static final int DRAW_COLOR = 1;
	public static final int DRAW_BITMAP = 2;
	public static final int DRAW_BACKDROP_BITMAP = 3;
	
	/**
	 * Volatile fields give visibility without locking, but a setter that writes two fields, such
	 * as setPreloadFOV, is not atomic as a pair; mapListener below is not volatile.
	 */
	private volatile boolean preloading;
	private volatile float preloadFOV;
	private volatile float halfPreloadFOVTan;
	
	private volatile int skyDrawMode = DRAW_NOTHING;
	private volatile float skyOffset = DEFAULT_SKY_OFFSET;
	private volatile int backgroundPlaneDrawMode = DRAW_NOTHING;
	private volatile Color backgroundPlaneColor = new Color(DEFAULT_BACKGROUND_PLANE_COLOR);
	private volatile int backgroundImageDrawMode = DRAW_NOTHING;
	private volatile Color clearColor = new Color(DEFAULT_CLEAR_COLOR);
	private volatile float drawDistance = DEFAULT_DRAW_DISTANCE;
	private volatile boolean tileFading;
	private volatile boolean seamlessHorizontalPan;
	private volatile boolean doubleClickZoomIn;
	private volatile boolean dualClickZoomOut;
	private volatile boolean generalPanningMode = true;
	private volatile boolean clickTypeDetection = true;
	private volatile boolean fpsIndicator;
	private volatile boolean kineticPanning;
	private volatile boolean kineticRotation;
	private volatile int tileSize = DEFAULT_TILE_SIZE;
	private volatile float tileZoomLevelBias = 0f;
	private volatile int renderMode = NORMAL_RENDERMODE;
	private volatile int renderProjection = PLANAR_RENDERPROJECTION;
	private volatile float stereoModeStrength = 1.0f;
	
	private MapListener mapListener;
	
	private final Components components;
	
	public Options(Components components) {
		this.components = components;
		setPreloadFOV(DEFAULT_PRELOAD_FOV);
		// Sizes in bytes: 15 << 20 is 15,728,640 (15 MiB), 5 << 20 is 5 MiB and 50 << 20 is 50
		// MiB.
		components.textureMemoryCache.setSize(15 << 20);
		components.compressedMemoryCache.setSize(5 << 20);
		components.persistentCache.setSize(50 << 20);
	}
	
	public boolean isPreloading() {
		return preloading;
	}
	
	public void setPreloading(boolean preloading) {
		this.preloading = preloading;
	}
	
	public float getPreloadFOV() {
		return preloadFOV;
	}
	
	public float getHalfPreloadFOVTan() {
		return halfPreloadFOVTan;
	}
	
	public void setPreloadFOV(float value) {
		// The value goes through Utils.toRange with 120 and 160; 0.017453292 converts degrees to
		// radians, so the default 130 yields tan(65°) ≈ 2.1445 as the cached half-angle tangent.
		float fov = Utils.toRange(value, 120, 160);
		preloadFOV = fov;
		halfPreloadFOVTan = (float) Math.tan(fov * 0.017453292f / 2.0f);
	}

	public int getSkyDrawMode() {
		return skyDrawMode;
	}
	
	public void setSkyDrawMode(int skyDrawMode) {
		// DRAW_COLOR is turned into DRAW_NOTHING, so the sky can hold only the nothing, bitmap or
		// backdrop-bitmap modes.
		this.skyDrawMode = (skyDrawMode == DRAW_COLOR ? DRAW_NOTHING : skyDrawMode);
		components.mapRenderers.getMapRenderer().requestRenderView();
	}
	
	public void setSkyBitmap(Bitmap bitmap) {
		// The bitmap is handed to the renderer and not kept in this object.
		components.mapRenderers.getMapRenderer().setSkyBitmap(bitmap);
	}

	public float getSkyOffset() {
		return skyOffset;
	}
	
	public void setSkyOffset(float skyOffset) {
		this.skyOffset = skyOffset;
	}

	public int getBackgroundPlaneDrawMode() {
		return backgroundPlaneDrawMode;
	}
	
	public void setBackgroundPlaneDrawMode(int backgroundPlaneDrawMode) {
		this.backgroundPlaneDrawMode = backgroundPlaneDrawMode;
		components.mapRenderers.getMapRenderer().requestRenderView();
	}
	
	public Color getBackgroundPlaneColor() {
		return backgroundPlaneColor;
	}
	
	public void setBackgroundPlaneColor(int backgroundPlaneColor) {
		// Each call wraps the int in a new Color, and the getter returns that same instance until
		// the next set.
		this.backgroundPlaneColor = new Color(backgroundPlaneColor);
		components.mapRenderers.getMapRenderer().requestRenderView();
	}
	
	public void setBackgroundPlaneBitmap(Bitmap bitmap) {
		components.mapRenderers.getMapRenderer().setBackgroundPlaneBitmap(bitmap);
	}
	
	public int getBackgroundImageDrawMode() {
		return backgroundImageDrawMode;
	}
	
	public void setBackgroundImageDrawMode(int backgroundImageDrawMode) {
		this.backgroundImageDrawMode = backgroundImageDrawMode;
		components.mapRenderers.getMapRenderer().requestRenderView();
	}
	
	public void setBackgroundImageBitmap(Bitmap bitmap) {
		components.mapRenderers.getMapRenderer().setBackgroundImageBitmap(bitmap);
	}
	
	public Color getClearColor() {
		return clearColor;
	}

	public void setClearColor(int clearColor) {
		// Unlike the background setters, this does not request a redraw, so the change appears on
		// the next frame drawn for another reason.
		this.clearColor = new Color(clearColor);
	}
	
	

	public float getDrawDistance() {
		return drawDistance;
	}
	
	public void setDrawDistance(float drawDistanceMultiplier) {
		this.drawDistance = drawDistanceMultiplier;
	}

	public boolean isTileFading() {
		return tileFading;
	}

	public void setTileFading(boolean tileFading) {
		this.tileFading = tileFading;
	}

	public boolean isSeamlessHorizontalPan() {
		return seamlessHorizontalPan;
	}

	public void setSeamlessHorizontalPan(boolean seamlessHorizontalPan) {
		this.seamlessHorizontalPan = seamlessHorizontalPan;
		components.mapRenderers.getMapRenderer().requestRenderView();
	}

	public boolean isDoubleClickZoomIn() {
		return doubleClickZoomIn;
	}

	public void setDoubleClickZoomIn(boolean doubleClickZoomIn) {
		this.doubleClickZoomIn = doubleClickZoomIn;
	}

	public boolean isDualClickZoomOut() {
		return dualClickZoomOut;
	}

	public void setDualClickZoomOut(boolean dualClickZoomOut) {
		this.dualClickZoomOut = dualClickZoomOut;
	}

	public boolean isGeneralPanningMode() {
		return generalPanningMode;
	}

	public void setGeneralPanningMode(boolean generalPanningMode) {
		this.generalPanningMode = generalPanningMode;
	}

	public boolean isClickTypeDetection() {
		return clickTypeDetection;
	}
	
	public void setClickTypeDetection(boolean clickTypeDetection) {
		this.clickTypeDetection = clickTypeDetection;
	}
	
	public boolean isFPSIndicator() {
		return fpsIndicator;
	}
	
	public void setFPSIndicator(boolean fpsIndicator) {
		this.fpsIndicator = fpsIndicator;
	}

	public MapListener getMapListener() {
		return mapListener;
	}

	public void setMapListener(MapListener mapListener) {
		// Compared by reference, so setting the same listener again creates no new handler. One
		// handler is shared by both pools, and their start and finish events reach the same
		// listener; passing null installs a handler whose callbacks do nothing.
		if (this.mapListener != mapListener) {
			this.mapListener = mapListener;
			MapListenerStatusHandler statusHandler = new MapListenerStatusHandler(mapListener);
			components.rasterTaskPool.setStatusHandler(statusHandler);
			components.vectorTaskPool.setStatusHandler(statusHandler);
		}
	}
	
	public void setTextureMemoryCacheSize(int size) {
		components.textureMemoryCache.setSize(size);
	}
	
	public void setCompressedMemoryCacheSize(int size) {
		components.compressedMemoryCache.setSize(size);
	}

	public void setPersistentCacheSize(int size) {
		components.persistentCache.setSize(size);
	}

	public void setPersistentCachePath(String path) {
		components.persistentCache.setPath(path);
	}

	public boolean isKineticPanning() {
		return kineticPanning;
	}

	public void setKineticPanning(boolean kineticPanning) {
		this.kineticPanning = kineticPanning;
	}

	public boolean isKineticRotation() {
		return kineticRotation;
	}

	public void setKineticRotation(boolean kineticRotation) {
		this.kineticRotation = kineticRotation;
	}

	public int getTileSize() {
		return tileSize;
	}
	
	public void setTileSize(int tileSize) {
		// Only stored; no redraw is requested here.
		this.tileSize = tileSize;
	}

	public float getTileZoomLevelBias() {
		return tileZoomLevelBias;
	}
	
	public void setTileZoomLevelBias(float tileZoomLevelBias) {
		this.tileZoomLevelBias = tileZoomLevelBias;
		components.mapRenderers.getMapRenderer().requestRenderView();
	}

	public int getRenderMode() {
		return renderMode;
	}

	/**
	 * Returns true when the mode is unchanged. Otherwise the renderers are reset with the current
	 * projection and the new mode, and if the reset fails the old mode is kept and false is
	 * returned.
	 */
	public boolean setRenderMode(int renderMode) {
		if (renderMode != this.renderMode) {
			if (!components.mapRenderers.reset(renderProjection, renderMode)) {
				return false;
			}
			this.renderMode = renderMode;
		}
		return true;
	}

	public int getRenderProjection() {
		return renderProjection;
	}
	
	public void setRenderProjection(int renderProjection) {
		if (renderProjection != this.renderProjection) {
			// The field is updated before the new surface is built, and there is no success
			// result, unlike setRenderMode.
			this.renderProjection = renderProjection;
			components.mapRenderers.getMapRenderer().setRenderSurface(components.mapRenderers.createRenderSurface(renderProjection));
		}
	}

	public float getStereoModeStrength() {
		return stereoModeStrength;
	}
	
	public void setStereoModeStrength(float stereoModeStrength) {
		this.stereoModeStrength = stereoModeStrength;
		components.mapRenderers.getMapRenderer().requestRenderView();
	}
	
	public int getRasterTaskPoolSize() {
		// Reports and sets only the raster pool; the vector pool keeps its size of 1.
		return components.rasterTaskPool.getPoolSize();
	}
	
	public void setRasterTaskPoolSize(int size) {
		components.rasterTaskPool.setPoolSize(size);
	}
	
	/**
	 * Holds the listener weakly so the pools do not keep it alive; after it is collected, both
	 * callbacks do nothing.
	 */
	private static class MapListenerStatusHandler implements CancelableThreadPool.StatusHandler {
		WeakReference<MapListener> listenerRef;
		
		MapListenerStatusHandler(MapListener mapListener) {
			this.listenerRef = new WeakReference<MapListener>(mapListener);
		}
		
		@Override
		public void onActivated() {
			MapListener mapListener = listenerRef.get();
			if (mapListener != null) {
				mapListener.onBackgroundTaskStartedInternal();
			}
		}

		@Override
		public void onDeactivated() {
			MapListener mapListener = listenerRef.get();
			if (mapListener != null) {
				mapListener.onBackgroundTaskFinishedInternal();
			}
		}
	}
}
