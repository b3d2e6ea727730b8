package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.overlay.DefaultOverlay;
import com.renvinor.overlay.OverlayElement;
import com.renvinor.overlay.OverlayProvider;
import com.renvinor.cache.TextureInfoCache;
import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.components.Bounds;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.Constraints;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Options;
import com.renvinor.components.Point3D;
import com.renvinor.components.Range;
import com.renvinor.components.TextureInfo;
import com.renvinor.components.Vector3D;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.layers.Layers;
import com.renvinor.log.Log;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.quadtree.PickBuffer;
import com.renvinor.renderers.billboard.ElementRenderer;
import com.renvinor.renderers.billboard.GeometryRenderer;
import com.renvinor.renderers.billboard.MarkerRenderer;
import com.renvinor.renderers.billboard.NMLModelRenderer;
import com.renvinor.renderers.billboard.Polygon3DRenderer;
import com.renvinor.renderers.billboard.RasterLayerRenderer;
import com.renvinor.renderers.billboard.Renderer;
import com.renvinor.renderers.billboard.TextLayerRenderer;
import com.renvinor.renderers.cull.BillBoardCuller;
import com.renvinor.renderers.cull.RasterCuller;
import com.renvinor.renderers.cull.VectorCuller;
import com.renvinor.renderers.projection.ProjectionStrategy;
import com.renvinor.renderers.tiletree.AnimationQueue;
import com.renvinor.renderers.tiletree.TileTreeBuilder;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.touchhandlers.GestureTouchHandler;
import com.renvinor.touchhandlers.TouchHandler;
import com.renvinor.ui.Label;
import com.renvinor.ui.MapListener;
import com.renvinor.utils.Const;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Utils;
import com.renvinor.vectorlayers.BillBoardLayer;
import com.renvinor.vectorlayers.GeometryLayer;
import com.renvinor.vectorlayers.MarkerLayer;
import com.renvinor.vectorlayers.NMLModelLayer;
import com.renvinor.vectorlayers.Polygon3DLayer;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.nio.FloatBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES map renderer working on a configurable render surface.
 *
 */
public class MapRenderer3DFlat implements MapRenderer {
	// GUI components
	protected GLSurfaceView view;
	protected final Components components;

	// Resource caches
	protected final TextureMemoryCache textureMemoryCache;
	private TextureInfoCache textureInfoCache = new TextureInfoCache(1 << 20);

	// Actual map layers and layer renderers
	private final Layers layers;
	private Map<Layer, Renderer> layerRenderers = new HashMap<Layer, Renderer>();

	// Actual map constraints
	private final Constraints constraints;

	// Map options
	protected final Options options;
	private Bitmap skyBitmap;
	private Bitmap backgroundPlaneBitmap;
	private Bitmap backgroundImageBitmap;

	// Overlay textures
	private SkyRenderer skyRenderer;
	private OverlayElement defaultOverlayElement;
	private BitmapDrawer overlayRenderer;

	private BitmapDrawer fpsRenderer;

	// Camera parameters
	protected float rotation;
	protected float verticalTilt;
	protected float zoom;
	protected float zoomPow2;
	protected CameraState cameraState;
	protected float screenWidth;
	protected float screenHeight;
	protected float aspectRatio;
	protected double nearPlane;
	protected double farPlane;
	protected volatile boolean matricesDirty;
	protected final float[] projectionMatrix = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
			-1.0f, 0.0f, 0.0f, 0.0f, 0.0f }; // float
												// version
												// of
												// projectionMatrix
	protected final float[] orthoMatrix = new float[16];
	protected final float[] viewMatrixFloat = new float[16]; // float version
																// of view
																// matrix
	protected double[] modelviewMatrix = new double[16]; // view matrix
	protected final float[] rotationMatrix = new float[16]; // view matrix
																// without
																// translations

	// State variables
	protected long frameStartTime;
	protected int lastFrameTime;
	protected volatile boolean renderRequested;
	protected volatile boolean layersDirty;
	protected volatile boolean screenCaptureRequested;
	protected volatile Bitmap screenCapture;
	protected int pendingTextureCount;

	// Camera and focus point
	protected Point3D cameraPos;
	protected Point3D focusPoint;
	protected Vector3D upVector;

	// Gesture status
	private volatile boolean kineticPanningActive;
	private volatile boolean kineticRotationActive;
	private volatile boolean clickPending;
	private volatile boolean longClickPending;

	// Selected marker
	protected volatile VectorElement selectedElement;
	protected VectorElement frameSelectedElement;
	protected Label markerLabel;
	private Point3D clickPos;
	protected volatile boolean labelPositionDirty;
	protected volatile boolean labelBitmapDirty;
	protected TextureInfo markerTexture;
	protected float markerLabelAlpha;
	private float bestZoom0Distance;
	private int labelTexture;
	private MapPos labelScreenPos;

	// Animations and inertial gesture stuff
	private AnimationQueue animator;
	protected ReentrantLock stateLock = new ReentrantLock();

	// Frustum calculation classes
	protected volatile ProjectionStrategy renderSurface;
	protected volatile RenderProjection renderProjection;

	private VectorCuller vectorLayerUpdater;
	private RasterCuller rasterLayerUpdater;
	private BillBoardCuller billboardUpdater;
	private float panSpeed = 0.0f;
	private Point3D panFrom = new Point3D();
	private Point3D panTo = new Point3D();
	private float rotationSpeed = 0.0f;
	protected final TouchHandler touchHandler;
	private final MutableMapPos clickScreenPos = new MutableMapPos();
	private final PickBuffer picker = new PickBuffer();
	private FloatBuffer occluderBuffer;

	/**
	 * Default constructor
	 *
	 * @param components
	 *            Components object with all dependencies
	 * @param renderSurface
	 *            Render surface for the map
	 */
	public MapRenderer3DFlat(final Components components, final ProjectionStrategy renderSurface) {
		this.components = components;
		this.renderSurface = renderSurface;
		renderProjection = renderSurface.getRenderProjection();

		// Initialize other UI components
		view = null;

		// locally store some core components internally
		this.textureMemoryCache = components.textureMemoryCache;
		this.layers = components.layers;
		this.constraints = components.constraints;
		this.options = components.options;

		// Update camera and view matrices
		cameraPos = renderProjection.project(new MapPos(0, 0, 1));
		focusPoint = renderProjection.project(new MapPos(0, 0, 0));
		upVector = GeomUtils.transform(new Vector3D(0, 1, 0), renderProjection.getLocalFrameMatrix(cameraPos));
		updateViewMatrices();

		// Initialize helpers
		touchHandler = new GestureTouchHandler(this, components);
		animator = new AnimationQueue(this);
		vectorLayerUpdater = new VectorCuller(this, components);
		rasterLayerUpdater = new RasterCuller(this, components);
		billboardUpdater = new BillBoardCuller(this, components);
	}

	/**
	 * Prints error code, if OpenGL error occurred.
	 */
	protected static void checkGLError(final GL10 gl) {
		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			Log.debug("checkGLError: GLError 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * Initialize OpenGL ES renderer
	 *
	 * @param gl
	 *            OpenGL context
	 * @param config
	 *            EGL config
	 */
	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		setDefaultGLState(gl);

		components.textureMemoryCache.onSurfaceCreated(gl);
		textureInfoCache.onSurfaceCreated(gl);

		// The new GL context makes old renderer objects invalid, so they are dropped without
		// dispose.
		layerRenderers.clear();
		skyRenderer = new SkyRenderer(this, renderSurface, options);
		skyRenderer.setSkyBitmap(skyBitmap);
		skyRenderer.setBackgroundPlaneBitmap(backgroundPlaneBitmap);
		skyRenderer.setBackgroundImageBitmap(backgroundImageBitmap);
		defaultOverlayElement = new DefaultOverlay();
		overlayRenderer = new BitmapDrawer();
		fpsRenderer = new BitmapDrawer();
		// Zero means no label texture, so drawMarkerLabel skips drawing until updateMarkerTexture
		// builds a new one.
		labelTexture = 0;
		markerLabel = null;
		labelScreenPos = null;
		labelPositionDirty = true;
		markerTexture = null;
		markerLabelAlpha = 1;
		labelBitmapDirty = true;

		pendingTextureCount = 0;

		final MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onSurfaceCreated(gl, config);
		}

		// Raises the priority of the GL thread that delivers this callback.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Setup OpenGL ES renderer on surface change
	 *
	 * @param gl
	 *            OpenGL context
	 * @param width
	 *            Surface width
	 * @param height
	 *            Surface height
	 */
	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {

		screenWidth = width;
		screenHeight = height;
		aspectRatio = screenWidth / screenHeight;
		// Pixel-space ortho projection with a bottom-left origin, used for the marker label.
		Matrix.orthoM(orthoMatrix, 0, width, 0, height, 0.1f, 10);

		gl.glViewport(0, 0, width, height);

		// bestZoom0Distance depends on screen size, so zoom is reapplied to re-place the camera
		// for the new viewport.
		updateBestZoom0Distance();
		updateZoom(zoom);

		// reset internal state
		clickPending = false;
		kineticPanningActive = false;
		panSpeed = 0.0f;
		kineticRotationActive = false;
		rotationSpeed = 0.0f;
		updateViewMatrices();
		matricesDirty = true;

		final MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onSurfaceChanged(gl, width, height);
		}

		vectorLayerUpdater.enable();
		rasterLayerUpdater.enable();
		billboardUpdater.enable();
		frameStartTime = System.currentTimeMillis();
		refreshLayers();
	}

	/**
	 * Render a new frame on current rendering surface
	 *
	 * @param gl
	 *            OpenGL context
	 */
	@Override
	public void onDrawFrame(final GL10 gl) {
		// Cleared at the start, so any request made while this frame runs schedules another frame.
		renderRequested = false;
		frameStartTime = System.currentTimeMillis();
		// Snapshot so the whole frame uses one selection, even if the UI thread changes
		// selectedElement meanwhile.
		frameSelectedElement = selectedElement;

		syncLayerRenderers(gl);
		updateTextures(gl);
		updateAnimations();
		updateKineticPanning();
		updateKineticRotation();
		// Clicks are handled before this frame's camera matrices are loaded, so picking uses the
		// GL matrices left from the previous frame.
		handleClick(gl);
		applyCameraMatrices(gl);
		// Runs after applyCameraMatrices because a matrix change sets labelPositionDirty there.
		updateMarkerLabel(gl);

		final Color clearColor = options.getClearColor();
		gl.glClearColor(clearColor.r, clearColor.g, clearColor.b, clearColor.a);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		setDefaultGLState(gl);

		// Draw order matters: occluders write depth before layers test against it, and the label
		// and overlays go on top.
		drawSky(gl);
		drawOccluders(gl);
		drawLayers(gl);
		drawMarkerLabel(gl);
		drawOverlays(gl);

		checkGLError(gl);

		// store last frame time and log slow frames
		lastFrameTime = (int) (System.currentTimeMillis() - frameStartTime);
		if (lastFrameTime > 200) {
			Log.debug("onDrawFrame: Last frame time " + lastFrameTime + "ms");
		}

		captureScreenIfRequested(gl);

		// suggest to other threads to grab lock. Otherwise renderer may prevent
		// other threads take the focus for a long time
		Thread.yield();
	}

	/**
	 * Sets the default OpenGL ES state used during most drawing.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void setDefaultGLState(final GL10 gl) {
		// Clear old error
		gl.glGetError();

		// Cull back faces
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);

		// Enable vertex buffers
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		// Enable textures
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		// Enable blending and alpha test
		gl.glEnable(GL10.GL_BLEND);
		// GL_ONE source factor means colours are expected premultiplied by alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// The alpha test drops nearly transparent fragments so they do not write depth.
		gl.glAlphaFunc(GL10.GL_GREATER, 0.01f);
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glDisable(GL10.GL_DITHER);

		// Disable z-buffering by default
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glDepthMask(true);

	}

	/**
	 * Sets the OpenGL ES state used for overlay or ground drawing
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void setOverlayGLState(final GL10 gl) {
		// Clear old error
		gl.glGetError();

		// Set blending function and disable z-buffering
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glDepthMask(true);
	}

	/**
	 * Captures current OpenGL ES surface.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void captureScreenIfRequested(final GL10 gl) {
		// capture screen contents if requested and if there is no more frames
		// pending to be displayed
		if (screenCaptureRequested) {
			// Captures only once no frame is pending and all cullers are idle, so the bitmap shows
			// finished content. Otherwise it retries on later frames.
			boolean pendingFrameDisplayed = !renderRequested && vectorLayerUpdater.isIdle()
					&& rasterLayerUpdater.isIdle() && billboardUpdater.isIdle();
			if (pendingFrameDisplayed) {
				screenCapture = GLUtils.saveSurfaceBitmap(gl, 0, 0, (int) screenWidth, (int) screenHeight);
				screenCaptureRequested = false;
			}
		}
	}

	/**
	 * Updates pending OpenGL ES textures.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void updateTextures(final GL10 gl) {
		// create/delete textures if necessary
		textureInfoCache.createAndDeleteTextures(gl);
		// While new textures keep arriving, more frames are requested. The first frame with none
		// created after that schedules a raster cull with a null layer and a 400 delay.
		int created = textureMemoryCache.createAndDeleteTextures(gl);
		if (created > 0) {
			pendingTextureCount += created;
			requestRenderView();
		} else if (pendingTextureCount > 0) {
			// All textures are up to date, recull raster layers
			pendingTextureCount = 0;
			rasterLayerUpdater.scheduleCull(null, 400);
		}
	}

	/**
	 * Updates basic marker label state.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void updateMarkerLabel(final GL10 gl) {
		Label oldlabel = markerLabel;
		VectorElement element = frameSelectedElement;
		if (element != null) {
			markerLabel = element.getLabel();
			Label label = markerLabel;

			// The bitmap is redrawn when the label object changes or reports itself dirty. The
			// position is forced only if none is known yet.
			if (label != null && (label != oldlabel || label.isDirty())) {
				labelBitmapDirty = true;
				if (labelScreenPos == null) {
					labelPositionDirty = true;
				}
			}
		} else {
			markerLabel = null;
		}

		MapPos oldLabelScreenPos = labelScreenPos;
		if (labelPositionDirty) {
			labelPositionDirty = false;
			updateLabelScreenPos(frameSelectedElement);
		}

		if (labelBitmapDirty) {
			labelBitmapDirty = false;
			if (markerLabel != null) {
				markerTexture = markerLabel.drawMarkerLabel();
				markerLabelAlpha = markerLabel.getMarkerLabelAlpha();

				updateMarkerTexture(gl, markerTexture.bitmap);
			}
		}

		GLSurfaceView view = getView();
		// labelScreenPos is a fresh object after each recompute, so any recompute counts as a
		// change and onShow is called again.
		if (markerLabel != oldlabel || labelScreenPos != oldLabelScreenPos) {
			if (oldlabel != null && view != null) {
				oldlabel.onHide(view);
			}
			if (markerLabel != null && labelScreenPos != null && view != null) {
				markerLabel.onShow(view, (float) labelScreenPos.x, (float) labelScreenPos.y);
			}
		}
	}

	/**
	 * Updates pending animations.
	 */
	protected void updateAnimations() {
		animator.update();
	}

	/**
	 * Iterates kinetic panning.
	 */
	protected void updateKineticPanning() {

		// Manage kinetics
		if (options.isKineticPanning()) {
			// Synchronize with the UI thread
			if (kineticPanningActive) {
				stateLock.lock();
				try {
					// Panning stops once panSpeed < 3000 / zoomPow2, since 9000000 is 3000
					// squared. At zoom 10 (zoomPow2 1024) that is about 2.93 units per frame.
					if (panSpeed * panSpeed < 9000000 / (zoomPow2 * zoomPow2)) {
						stopKineticPanning();
					} else {
						float magnitude = (float) renderProjection.getDistance(panFrom, panTo);
						// The translate factor panSpeed / magnitude makes each frame move exactly
						// panSpeed along the panFrom to panTo direction. Focus, camera and up
						// vector all get the same matrix, so orientation is kept.
						double[] panMatrix = renderProjection.getTranslateMatrix(panFrom, panTo, panSpeed / magnitude);
						focusPoint = GeomUtils.transform(focusPoint, panMatrix);
						cameraPos = GeomUtils.transform(cameraPos, panMatrix);
						upVector = GeomUtils.transform(upVector, panMatrix);
						clampFocusToBounds();
						matricesDirty = true;
						frustumChanged();
						// Speed decays 10% per frame, for example 100, 90, 81, until it falls
						// below the threshold above.
						panSpeed *= 0.9f;
					}
				} finally {
					stateLock.unlock();
				}
			}
		}
	}

	/**
	 * Iterates kinetic rotation.
	 */
	protected void updateKineticRotation() {

		// Manage kinetics
		if (options.isKineticRotation()) {
			// Synchronize with the UI thread
			if (kineticRotationActive) {
				stateLock.lock();
				try {
					// Kinetic rotation stops below 0.5 degrees per frame (0.5 squared is 0.25).
					// Speed decays 15% per frame.
					if (rotationSpeed * rotationSpeed < 0.25f) {
						stopKineticRotation();
					} else {
						if (constraints.isRotatable()) {
							updateRotation(rotation + rotationSpeed);
						}
						rotationSpeed *= 0.85f;
					}
				} finally {
					stateLock.unlock();
				}
			}
		}
	}

	/**
	 * Applies current camera state to OpenGL ES context.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void applyCameraMatrices(final GL10 gl) {
		// Calculate matrices for the current frame
		stateLock.lock();
		try {
			if (matricesDirty) {
				matricesDirty = false;
				updateViewMatrices();
				updateOccluderBuffer();
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadMatrixf(projectionMatrix, 0);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadMatrixf(rotationMatrix, 0);
				labelPositionDirty = true;
			}

			final MapListener listener = options.getMapListener();
			if (listener != null) {
				listener.onDrawFrame(gl);
			}
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Creates a new layer renderer for a layer.
	 */
	protected Renderer createLayerRenderer(final Layer layer) {
		Renderer lr = null;
		if (layer instanceof RasterLayer) {
			RasterLayer rasterLayer = (RasterLayer) layer;
			lr = new RasterLayerRenderer(rasterLayer, renderProjection, textureMemoryCache, options);
		} else if (layer instanceof GeometryLayer) {
            GeometryLayer vectorLayer = (GeometryLayer) layer;
			lr = new GeometryRenderer(vectorLayer, renderProjection, textureInfoCache);
		} else if (layer instanceof MarkerLayer) {
			MarkerLayer markerLayer =  (MarkerLayer) layer;
			lr = new MarkerRenderer(markerLayer, renderProjection, textureInfoCache);
		} else if (layer instanceof TextLayer) {
			TextLayer textLayer = (TextLayer) layer;
			lr = new TextLayerRenderer(textLayer, renderProjection);
		} else if (layer instanceof Polygon3DLayer) {
			Polygon3DLayer polygonLayer = (Polygon3DLayer) layer;
			lr = new Polygon3DRenderer(polygonLayer, renderProjection);
		} else if (layer instanceof NMLModelLayer) {
			NMLModelLayer modelLayer = (NMLModelLayer) layer;
			lr = new NMLModelRenderer(modelLayer, renderProjection);
		} else {
			Log.debug("MapRenderer3DFlat: unknown layer type " + layer.getClass().getCanonicalName());
		}
		return lr;
	}

	/**
	 * Updates layer renderers according to changes in layers object.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void syncLayerRenderers(final GL10 gl) {
		// Set when the render surface changes. Every renderer is disposed so it is rebuilt with
		// the new render projection.
		if (layersDirty) {
			Iterator<Layer> iter = layerRenderers.keySet().iterator();
			while (iter.hasNext()) {
				Layer layer = iter.next();
				layerRenderers.get(layer).release(gl);
				iter.remove();
			}
			layersDirty = false;
		}

		List<Layer> actualLayers = layers.getAllLayers();
		// add new layers and synchronize all of them
		for (Layer layer : actualLayers) {
			Renderer lr = layerRenderers.get(layer);
			if (lr == null) {
                // Unsupported layer types get no renderer, so this is retried and logged on every
                // frame.
                lr = createLayerRenderer(layer);
                if (lr == null) {
                    continue;
                }
                layerRenderers.put(layer, lr);
			}
			try {
				lr.update(gl);
			} catch (Throwable t) {
				Log.error("MapRenderer3DFlat: exception while synchronizing " + layer.getClass().getSimpleName() + ": " + t.getMessage());
				layerRenderers.remove(layer).release(gl);
			}
		}

		// remove deleted layers
		Iterator<Layer> iter = layerRenderers.keySet().iterator();
		while (iter.hasNext()) {
			Layer layer = iter.next();
			if (!actualLayers.contains(layer)) {
				layerRenderers.get(layer).release(gl);
				iter.remove();
			}
		}

		// Keeps frames coming while any renderer still has pending work.
		for (Renderer lr : layerRenderers.values()) {
			if (!lr.isReady()) {
				requestRenderView();
				break;
			}
		}
	}

	/**
	 * Handles click informed by MapView
	 */
	protected void handleClick(final GL10 gl) {
		if (!clickPending && !longClickPending) {
			return;
		}

		// If both a click and a long click are pending, only the long click is handled. Both flags
		// are cleared.
		boolean longClick = longClickPending; // only one type of click is
												// processed
		clickPending = false;
		longClickPending = false;
		MapListener mapListener = options.getMapListener();

		// see if click was on top of the label
		if (frameSelectedElement != null && labelScreenPos != null && markerTexture != null
				&& clickScreenPos.x >= labelScreenPos.x - markerTexture.width * 0.5f
				&& clickScreenPos.y >= labelScreenPos.y && clickScreenPos.x <= labelScreenPos.x + markerTexture.width * 0.5f
				&& clickScreenPos.y <= labelScreenPos.y + markerTexture.height) {
			// Perform inner and user click callback

			if (mapListener != null) {
				mapListener.onLabelClickedInternal(frameSelectedElement, longClick);
			}

			// A click on the label is consumed here. No picking happens and the selection does not
			// change.
			return;
		}

		// it was not label click, detect click on actual object
		picker.clear(gl);
		drawPickingLayers(gl);
		stateLock.lock();
		try {
			// Picking draws into the picker buffer on this GL thread. The result is written under
			// the lock so UI-thread readers see both fields change together.
			selectedElement = frameSelectedElement = picker.pick(gl, (int) clickScreenPos.x, (int) clickScreenPos.y);
		} finally {
			stateLock.unlock();
		}

		// clickScreenPos was stored with a bottom-left origin for the picker and the label test.
		// Flipping it again gives the top-left origin that screenToWorld expects.
		Point3D screenPoint = screenToWorld(clickScreenPos.x, screenHeight - clickScreenPos.y, false);

		if (frameSelectedElement == null) {
			if (mapListener != null && screenPoint != null) {
				MapPos projected = renderProjection.unproject(screenPoint);
				MapPos location = layers.getBaseProjection().fromInternal(projected);
				mapListener.onMapClickedInternal(location.x, location.y, longClick);
			}
			requestRenderView();
		} else {
			Point3D elementClickPos = frameSelectedElement.calculateInternalClickPos(screenPoint);
			clickPos = elementClickPos;

			Label vectorElementLabel = frameSelectedElement.getLabel();
			// The listener can override showLabel only when the element has a label.
			boolean showLabel = !longClick; // by default show label on normal click, not on long click

			if (mapListener != null) {
				// Perform user defined click/hide callbacks
				if (vectorElementLabel != null) {
					showLabel = mapListener.showLabelOnVectorElementClick(frameSelectedElement, longClick);
				}

				if (elementClickPos != null) {
					MapPos projected = renderProjection.unproject(elementClickPos);
					MapPos location = layers.getBaseProjection().fromInternal(projected);
					mapListener.onVectorElementClickedInternal(frameSelectedElement, location.x, location.y, longClick);
				}
			}

			// hide the current label first
			labelScreenPos = null;
			markerTexture = null;
			markerLabelAlpha = 1f;

			if (showLabel) {
				if (vectorElementLabel != null) {
					labelPositionDirty = true;
					labelBitmapDirty = true;

				}
			}


			requestRenderView();
		}

	}

	/**
	 * Draws sky (gradient and textures).
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void drawSky(final GL10 gl) {
		skyRenderer.draw(gl, cameraState, (int) screenWidth, (int) screenHeight);
	}

	/**
	 * Draw elements that occlude the scene.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void drawOccluders(final GL10 gl) {
		if (occluderBuffer == null) {
			return;
		}

		// draw occluder planes that hide things
		gl.glColorMask(false, false, false, false);
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_TEXTURE_2D);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, occluderBuffer);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Three floats per vertex, so capacity / 3 is the vertex count.
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, occluderBuffer.capacity() / 3);
		gl.glColorMask(true, true, true, true);
	}

	/**
	 * Render all actual map layer objects.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void drawLayers(final GL10 gl) {
		List<Layer> actualLayers = layers.getAllLayers();
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// First pass, render all the layers that do not depend on depth buffer
		gl.glDepthMask(false);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		for (Layer layer : actualLayers) {
			Renderer lr = layerRenderers.get(layer);
			if (lr != null && layer.isVisible() && layer.isInVisibleZoomRange(zoom) && !lr.usesDepthBuffer()) {
				try {
					lr.draw(gl, cameraState);
				} catch (Throwable t) {
					Log.error("MapRenderer3DFlat: exception while drawing " + layer.getClass().getSimpleName() + ": " + t.getMessage());
					layerRenderers.remove(layer).release(gl);
				}
			}
		}

		MapListener listener = options.getMapListener();
		if (listener != null) {
			setOverlayGLState(gl);
			gl.glPushMatrix();
			// Listener hooks get the full view matrix with translation instead of the
			// translation-free one, and default state is restored afterwards.
			gl.glLoadMatrixf(viewMatrixFloat, 0);
			listener.onDrawFrameBefore3D(gl, cameraState.zoomPow2);
			gl.glPopMatrix();
			setDefaultGLState(gl);
		}

		// Second pass, depth-filled objects, such as 3D model layers
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		for (Layer layer : actualLayers) {
			Renderer lr = layerRenderers.get(layer);
			if (lr != null && layer.isVisible() && layer.isInVisibleZoomRange(zoom) && lr.usesDepthBuffer()) {
				try {
					lr.draw(gl, cameraState);
				} catch (Throwable t) {
					Log.error("MapRenderer3DFlat: exception while drawing " + layer.getClass().getSimpleName() + ": " + t.getMessage());
					layerRenderers.remove(layer).release(gl);
				}
			}
		}

		if (listener != null) {
			setOverlayGLState(gl);
			gl.glPushMatrix();
			gl.glLoadMatrixf(viewMatrixFloat, 0);
			listener.onDrawFrameAfter3D(gl, cameraState.zoomPow2);
			gl.glPopMatrix();
			setDefaultGLState(gl);
		}

		gl.glDisable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * Draws all actual map layer objects into picking buffer.
	 *
	 * @param gl
	 *            OpenGL ES context
	 */
	protected void drawPickingLayers(final GL10 gl) {
		List<Layer> actualLayers = layers.getAllLayers();
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// First pass, render all the layers that do not depend on depth buffer
		gl.glDepthMask(false);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		for (Layer layer : actualLayers) {
			Renderer lr = layerRenderers.get(layer);
			// Picking uses the same two-pass depth setup as drawLayers, but only for
			// ElementRenderer layers.
			if (lr != null && layer.isVisible() && layer.isInVisibleZoomRange(zoom) && !lr.usesDepthBuffer()
					&& lr instanceof ElementRenderer) {
				try {
					ElementRenderer er = (ElementRenderer) lr;
					er.drawPicking(gl, cameraState, picker);
				} catch (Throwable t) {
					Log.error("MapRenderer3DFlat: exception while drawing (picking) " + layer.getClass().getSimpleName() + ": " + t.getMessage());
					layerRenderers.remove(layer).release(gl);
				}
			}
		}

		// Second pass, depth-filled objects, such as 3D model layers
		gl.glDepthMask(true);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		for (Layer layer : actualLayers) {
			Renderer lr = layerRenderers.get(layer);
			if (lr != null && layer.isVisible() && layer.isInVisibleZoomRange(zoom) && lr.usesDepthBuffer()
					&& lr instanceof ElementRenderer) {
				try {
					ElementRenderer er = (ElementRenderer) lr;
					er.drawPicking(gl, cameraState, picker);
				} catch (Throwable t) {
					Log.error("MapRenderer3DFlat: exception while drawing (picking) " + layer.getClass().getSimpleName() + ": " + t.getMessage());
					layerRenderers.remove(layer).release(gl);
				}
			}
		}
		gl.glDisable(GL10.GL_DEPTH_TEST);
	}

	/**
	 * Draws marker label.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void drawMarkerLabel(final GL10 gl) {
		if (frameSelectedElement != null && labelScreenPos != null && markerTexture != null && labelTexture != 0) {
			// All four channels are scaled by alpha, which fades a premultiplied texture.
			gl.glColor4f(markerLabelAlpha, markerLabelAlpha, markerLabelAlpha, markerLabelAlpha);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPushMatrix();
			gl.glLoadMatrixf(orthoMatrix, 0);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// The two translations add up to z = -3, inside the 0.1 to 10 depth range of
			// orthoMatrix.
			gl.glTranslatef(0, 0, -2);
			gl.glTranslatef((int) labelScreenPos.x, (int) (labelScreenPos.y + markerTexture.height * 0.5f), -1);
			gl.glScalef(markerTexture.width, markerTexture.height, 1);
			GLUtils.drawTexturedQuad(gl, labelTexture, markerTexture.texCoordBuf);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glPopMatrix();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}
	}

	/**
	 * Draws overlay elements on top of the map.
	 *
	 * @param gl
	 *            OpenGL context
	 */
	protected void drawOverlays(final GL10 gl) {
		OverlayProvider overlayProvider = OverlayProvider.getInstance();
		OverlayElement overlayElement;
		if (overlayProvider != null) {
			overlayElement = overlayProvider.getOverlayElement();
		} else {
			overlayElement = defaultOverlayElement;
		}

		if (overlayElement != null && overlayElement.bitmap != null) {
			overlayRenderer.draw(gl, overlayElement.bitmap, overlayElement.posX, overlayElement.posY, overlayElement.scale, aspectRatio);
		}

		if (options.isFPSIndicator()) {
			// At 25 ms per frame this shows 40. A 0 ms frame shows 999, and anything over 60 shows
			// ">60".
			long fps = lastFrameTime > 0 ? (1000 / lastFrameTime) : 999;
			String fpsText = " " + (fps > 60 ? ">60" : fps) + " ";

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
			paint.setTextSize(40.0f);

			Paint.FontMetrics metrics = paint.getFontMetrics();
			// Width is measured for " 999 " so the bitmap fits the widest text. Text is green at
			// 30 fps or more, red below.
			int width = (int) paint.measureText(" 999 ");

			Bitmap fpsBitmap = Bitmap.createBitmap(width, (int) (-metrics.ascent + metrics.descent), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(fpsBitmap);
			paint.setColor(0xff000000);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0f);
			canvas.drawText(fpsText, width, -metrics.ascent, paint);
			paint.setColor(fps >= 30 ? 0xff00ff00 : 0xffff0000);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(fpsText, width, -metrics.ascent, paint);
			fpsRenderer.draw(gl, fpsBitmap, 1.0f, 1.0f, 0.15f, aspectRatio);
			fpsBitmap.recycle();
		}
	}

	/**
	 * Convert screen coordinates to world coordinates using current projection.
	 *
	 * @param x
	 *            screen coordinate x
	 * @param y
	 *            screen coordinate y
	 */
	@Override
	public Point3D screenToWorld(double x, double y, boolean infinite) {
		return screenToWorld(x, y, (int) screenWidth, (int) screenHeight, infinite);
	}

	/**
	 * Convert screen coordinates to world coordinates using current projection and viewport size.
	 *
	 * @param x      screen coordinate x
	 * @param y      screen coordinate y
	 * @param viewportWidth viewport width
	 * @param viewportHeight viewport height
	 */
	@Override
	public Point3D screenToWorld(double x, double y, int viewportWidth, int viewportHeight, boolean infinite) {
		int[] viewport = new int[] { 0, 0, viewportWidth, viewportHeight };
		// Builds a fresh projection for the given viewport, with no caching.
		float[] projectionMat = createProjectionMatrix(viewportWidth, viewportHeight);

		stateLock.lock();
		try {
			double[] viewMat = new double[16];
			Matrix.setLookAtM(viewMat, cameraPos.x, cameraPos.y, cameraPos.z,
					focusPoint.x, focusPoint.y, focusPoint.z,
					upVector.x, upVector.y, upVector.z);

			double[] posZero = new double[3];
			double[] posOne = new double[3];
			// Callers pass y with a top-left origin, and unProject wants bottom-left, hence the
			// flip. The view matrix is rebuilt from the live camera under the lock, so it holds
			// even before applyCameraMatrices has run.
			Matrix.unProject(x, viewportHeight - y, 0, viewMat, 0, projectionMat, 0, viewport, posZero, 0);
			Matrix.unProject(x, viewportHeight - y, 1, viewMat, 0, projectionMat, 0, viewport, posOne, 0);

			Point3D pointOnNear = new Point3D(posZero[0], posZero[1], posZero[2]);
			Vector3D direction = new Vector3D(posOne[0] - posZero[0], posOne[1] - posZero[1], posOne[2] - posZero[2]);

			double[] values = renderSurface.intersectRay(pointOnNear, direction, infinite);
			for (double value : values) {
				Vector3D pointsTo = new Vector3D(cameraPos, focusPoint);
				double angleCos = Vector3D.dotProduct(pointsTo.getNormalized(), direction);

				// Intersections are tried in the order returned. Unless infinite is set, a hit is
				// rejected if it lies behind the near point or beyond the far plane measured along
				// the view direction. The method returns null when nothing qualifies.
				boolean valid = infinite || (!(value < 0) && !(angleCos * value > farPlane));
				if (valid) {
					return new Point3D(pointOnNear.x + direction.x * value, pointOnNear.y + direction.y * value, pointOnNear.z + direction.z * value);
				}
			}
		} finally {
			stateLock.unlock();
		}
		return null;
	}

	/**
	 * Convert world coordinates to screen coordinates using current projection.
	 */
	@Override
	public MapPos worldToScreen(double x, double y, double z) {
		return worldToScreen(x, y, z, (int) screenWidth, (int) screenHeight);
	}

	/**
	 * Convert world coordinates to screen coordinates using current projection
	 * and viewport size.
	 *
	 * @param x
	 *            x coordinate, in units of current projection
	 * @param y
	 *            y coordinate, in units of current projection
	 * @param z
	 *            z coordinate, in units of current projection
	 * @param viewportWidth
	 *            viewport width, in pixels
	 * @param viewportHeight
	 *            viewport height, in pixels
	 * @return screen map position (relative to left-top) in pixels.
	 */
	@Override
	public MapPos worldToScreen(double x, double y, double z, int viewportWidth, int viewportHeight) {
		int[] viewport = new int[] { 0, 0, viewportWidth, viewportHeight };
		float[] projectionMat = createProjectionMatrix(viewportWidth, viewportHeight);

		stateLock.lock();
		try {
			double[] viewMat = new double[16];
			Matrix.setLookAtM(viewMat, cameraPos.x, cameraPos.y, cameraPos.z,
					focusPoint.x, focusPoint.y, focusPoint.z,
					upVector.x, upVector.y, upVector.z);

			double[] pos = new double[3];
			Matrix.project(x, y, z, viewMat, 0, projectionMat, 0, viewport, 0, pos, 0);
			// Converts the result back to a top-left screen origin.
			return new MapPos(pos[0], viewportHeight - pos[1]);
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Convert internal map tile coordinates to internal units.
	 *
	 * @param tile
	 *            map tile.
	 * @param pos
	 *            map position in tile-relative units, must be in 0-1 range.
	 * @return internal units position.
	 */
	@Override
	public MapPos mapTileToInternal(MapTile tile, MapPos pos) {
		final Projection projection = layers.getBaseProjection();
		Bounds bounds = projection.getBounds();
		// Tile rows count from the top of the projection bounds, and pos.y counts upward inside
		// the tile. At zoom 1 (factor 2), tile (0,0) with pos (0,0) maps to the left edge at
		// mid-height, so row 0 is the upper half.
		double factor = 1 << tile.zoom;
		return projection.toInternal(bounds.left + (tile.x + pos.x) * bounds.getWidth() / factor,
									 bounds.bottom + (factor - 1 - tile.y + pos.y) * bounds.getHeight() / factor);
	}

	/**
	 * Convert internal units to map tile coordinates.
	 *
	 * @param internalX
	 *            x coordinate in internal units.
	 * @param internalY
	 *            y coordinate in internal units.
	 * @param tileZoom
	 *            desired tile zoom level.
	 * @param outputTilePos
	 *            optional parameter for storing output tile-relative position
	 * @return map tile for specified internal units.
	 */
	@Override
	public MapTile internalToMapTile(double internalX, double internalY, int tileZoom, MutableMapPos outputTilePos) {
		final Projection projection = layers.getBaseProjection();
		Bounds bounds = projection.getBounds();
		TileTreeBuilder tileTreeBuilder = new TileTreeBuilder(projection, renderSurface, options);
		MapPos projectedPos = projection.fromInternal(internalX, internalY);

		MapTile mapTile = tileTreeBuilder.findTile(this.getCameraState(), projectedPos, tileZoom);
		if (mapTile != null && outputTilePos != null) {
			double factor = 1 << mapTile.zoom;
			// This is the inverse of mapTileToInternal, giving the tile-relative position with y
			// measured up from the tile's lower edge.
			outputTilePos.x = ((projectedPos.x - bounds.left)   / bounds.getWidth())  * factor - mapTile.x;
			outputTilePos.y = ((projectedPos.y - bounds.bottom) / bounds.getHeight()) * factor - (factor - 1 - mapTile.y);
		}

		return mapTile;
	}

	/**
	 * Update default zoom level 0 distance for specific screen size, renderer
	 * and tile size
	 */
	private void updateBestZoom0Distance() {
		stateLock.lock();
		try {
			bestZoom0Distance = renderSurface.calculateScale(screenWidth, screenHeight, options.getTileSize());
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Update map parameters from camera state.
	 */
	private void updateOrientationFromCamera(boolean updateRotation, boolean updateTilt, boolean updateZoom) {
		stateLock.lock();
		try {
			Vector3D lookDirection = new Vector3D(cameraPos, focusPoint);

			float newRotation = rotation;
			if (updateRotation) {
				// Recalculate rotation from local frame at camera position
				double[] localFrame = renderProjection.getLocalFrameMatrix(cameraPos);
				Vector3D cameraUZ = new Vector3D(localFrame[0], localFrame[1], localFrame[2]);
				Vector3D cameraVZ = new Vector3D(localFrame[4], localFrame[5], localFrame[6]);
				// Uses the local frame only if its x and y axes are unit length within 1e-4.
				// Otherwise the previous rotation is kept.
				if (cameraUZ.getLength() * cameraVZ.getLength() > 0.9999 && cameraUZ.getLength() * cameraVZ.getLength() < 1.0001) {
					newRotation = (float) Math.atan2(Vector3D.dotProduct(cameraVZ, upVector), Vector3D.dotProduct(cameraUZ, upVector));
					// 57.29578 converts radians to degrees. Subtracting 90 and then adding 360 to
					// negatives gives a rotation in [0, 360).
					newRotation = newRotation * 57.29578f - 90;
					if (newRotation < 0) {
						newRotation += 360;
					}
				}
			}

			// Recalculate tilt from local frame at focus point
			float newTilt = verticalTilt;
			if (updateTilt) {
				double[] localFrame = renderProjection.getLocalFrameMatrix(focusPoint);
				Vector3D fpUZ = new Vector3D(localFrame[8], localFrame[9], localFrame[10]);
				if (fpUZ.getLength() > 0.999999 && fpUZ.getLength() < 1.000001) {
					newTilt = (float) Math.atan2(-(Vector3D.dotProduct(fpUZ, lookDirection) / lookDirection.getLength()), Vector3D.dotProduct(fpUZ, upVector));
					// Converts to degrees and never goes below 0. verticalTilt is measured from
					// straight down, so getTilt reports 90 - verticalTilt, where 90 means top
					// view.
					newTilt = Math.max(90 - newTilt * 57.29578f, 0);
				}
			}

			// Use current distance from focus point to calculate new zoom level
			float newZoom = zoom;
			float newZoomPow2 = zoomPow2;
			if (updateZoom) {
				// Zoom comes from the camera to focus distance relative to bestZoom0Distance, and
				// negative results are clamped to 0. This runs the opposite way to updateZoom,
				// which sets distance = bestZoom0Distance / 2^zoom.
				newZoom = Math.max((float) Math.log(lookDirection.getLength() / bestZoom0Distance) / Const.LOG_E_05, 0);
				newZoomPow2 = (float) Math.pow(2, newZoom);
			}

			// Update map parameters, if requested
			if (updateRotation) {
				rotation = newRotation;
			}
			if (updateTilt) {
				verticalTilt = newTilt;
			}
			if (updateZoom) {
				zoom = newZoom;
				zoomPow2 = newZoomPow2;
			}
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Updates current camera position from map parameters.
	 */
	private void updateCameraPosition() {
		stateLock.lock();
		try {
			Point3D cameraPosition = cameraPos;
			Point3D focusPosition = focusPoint;
			// The camera is rebuilt around the focus at the same distance, first rotated about the
			// look axis and then tilted.
			double focusDistance = new Vector3D(cameraPosition, focusPosition).getLength();

			// Get local coordinates at the focus point and create the rotation matrix
			double[] localFrame = renderProjection.getLocalFrameMatrix(focusPoint);
			Vector3D cameraUZ = new Vector3D(localFrame[0], localFrame[1], localFrame[2]);
			Vector3D cameraVZ = new Vector3D(localFrame[4], localFrame[5], localFrame[6]);
			Vector3D cameraLookAt = new Vector3D(localFrame[8], localFrame[9], localFrame[10]);
			if (cameraUZ.getLength() * cameraVZ.getLength() > 0.9999 && cameraUZ.getLength() * cameraVZ.getLength() < 1.0001) {
				// Use local coordinates
			} else {
				// Local frame is invalid, use flat screen coordinates instead
				cameraUZ = new Vector3D(1, 0, 0);
				cameraVZ = new Vector3D(0, 1, 0);
			}

			// Rotate according to current projection plane orientation and camera rotation angle
			double[] rotation = new double[16];
			Matrix.setRotationM(rotation, -cameraLookAt.x, -cameraLookAt.y, -cameraLookAt.z, this.rotation);
			Vector3D cameraUX = GeomUtils.transform(cameraUZ, rotation);
			Vector3D cameraVX = GeomUtils.transform(cameraVZ, rotation);
			Vector3D cameraZ = GeomUtils.transform(cameraLookAt, rotation);

			// Tilt
			double[] tiltRotation = new double[16];
			Matrix.setRotationM(tiltRotation, -cameraUX.x, -cameraUX.y, -cameraUX.z, verticalTilt);
			GeomUtils.transform(cameraUX, tiltRotation);
			cameraVX = GeomUtils.transform(cameraVX, tiltRotation);
			cameraZ = GeomUtils.transform(cameraZ, tiltRotation);

			// Set new map parameters
			upVector = new Vector3D(cameraVX);
			cameraPosition = new Point3D(focusPoint.x + cameraZ.x * focusDistance, focusPoint.y + cameraZ.y * focusDistance, focusPoint.z + cameraZ.z * focusDistance);
			cameraPos = cameraPosition;
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Updates label screen position from current vector element state.
	 */
	private void updateLabelScreenPos(VectorElement frameSelectedElement) {
		if (frameSelectedElement == null) {
			labelScreenPos = null;
			return;
		}

		if (frameSelectedElement.getInternalState().activeStyle == null) {
			labelScreenPos = null;
			return;
		}

		Layer layer = frameSelectedElement.getLayer();
		Renderer lr = layerRenderers.get(layer);
		if (!(lr instanceof ElementRenderer)) {
			labelScreenPos = null;
			return;
		}

		Point3D labelPos = ((ElementRenderer) lr).getPosition(frameSelectedElement, cameraState, clickPos);
		if (labelPos != null) {
			// Hide label if it is on the back side of the projection sphere
			Vector3D normal = renderProjection.getNormal(labelPos);
			// A non-negative dot product of the surface normal with the camera-to-label vector
			// means the point faces away from the camera.
			if (normal.x * (labelPos.x - cameraState.cameraPos.x)
					+ normal.y * (labelPos.y - cameraState.cameraPos.y)
					+ normal.z * (labelPos.z - cameraState.cameraPos.z) >= 0) {
				labelPos = null;
			}
		}

		stateLock.lock();
		try {
			// update label screen position from current position
			if (labelPos == null) {
				labelScreenPos = null;
			} else {
				int[] viewport = new int[] { 0, 0, (int) screenWidth, (int) screenHeight };
				double[] labelCoords = new double[3];
				Matrix.project(labelPos.x, labelPos.y, labelPos.z, modelviewMatrix, 0, projectionMatrix, 0, viewport, 0, labelCoords, 0);
				// Only window depths in [0, 1) lie between the near and far planes. labelScreenPos
				// stays in bottom-left-origin pixels, the same frame as clickScreenPos and
				// orthoMatrix.
				if (labelCoords[2] >= 0 && labelCoords[2] < 1) {
					labelScreenPos = new MapPos(labelCoords[0], labelCoords[1]);
				} else {
					// not inside screen, do not show
					labelScreenPos = null;
				}
			}
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Recalculates view matrices from camera state.
	 */
	private void updateViewMatrices() {
		Matrix.setLookAtM(modelviewMatrix, cameraPos.x, cameraPos.y, cameraPos.z,
				focusPoint.x, focusPoint.y, focusPoint.z,
				upVector.x, upVector.y, upVector.z);

		// convert the view matrix to floats to speed up applying it. Recalculate
		// rotation matrix without translations
		Matrix.doubleToFloatM(viewMatrixFloat, 0, modelviewMatrix, 0);
		Matrix.copyM(rotationMatrix, 0, viewMatrixFloat, 0);
		// Translation is zeroed so geometry given relative to the camera can be drawn with this
		// matrix.
		rotationMatrix[12] = 0;
		rotationMatrix[13] = 0;
		rotationMatrix[14] = 0;

		// Create projection frustum
		nearPlane = getNearPlane();
		farPlane = getFarPlane();
		double ymax = nearPlane * Const.HALF_FOV_TAN_Y;
		// Frustum height at the near plane is near * HALF_FOV_TAN_Y, and width is that times the
		// aspect ratio.
		Matrix.frustumReinitializeM(projectionMatrix, -ymax * aspectRatio, ymax * aspectRatio, -ymax, ymax, nearPlane, farPlane);

		// Assign to camera state object
		cameraState = new CameraState(cameraPos, focusPoint, upVector, modelviewMatrix, projectionMatrix, rotation, verticalTilt, zoom);
	}

	/**
	 * Constructs buffer to hide everything under ground.
	 */
	private void updateOccluderBuffer() {
		Point3D center = cameraState.cameraPos;
		Point3D occluderPoints[] = renderSurface.getHorizonCircle(center);
		// An empty occluder list leaves no buffer, and drawOccluders then does nothing.
		if (occluderPoints.length < 1) {
			occluderBuffer = null;
			return;
		}

		// add one triangle-set, which is drawn last. So depth-buffer
		// does not interfere with rendering of other elements
		double sumX = 0;
		double sumY = 0;
		double sumZ = 0;
		for (Point3D point : occluderPoints) {
			sumX += point.x;
			sumY += point.y;
			sumZ += point.z;
		}
		MapPos avg = new MapPos(sumX / occluderPoints.length, sumY / occluderPoints.length, sumZ / occluderPoints.length);

		FloatVertexBuffer vboBuilder = new FloatVertexBuffer();
		for (int i = 0; i < occluderPoints.length; i++) {
			Point3D p1 = occluderPoints[i];
			// The modulo closes the fan from the last point back to the first. Each triangle is
			// centroid, p2, p1, and that winding matters because back faces are culled.
			Point3D p2 = occluderPoints[(i + 1) % occluderPoints.length];

			// Vertices are relative to the camera position. They are drawn with rotationMatrix,
			// which has no translation, and this keeps float coordinates small.
			vboBuilder.add ((float) (avg.x - center.x), (float) (avg.y - center.y), (float) (avg.z - center.z));
			vboBuilder.add ((float) (p2.x - center.x),  (float) (p2.y - center.y),  (float) (p2.z - center.z));
			vboBuilder.add ((float) (p1.x - center.x),  (float) (p1.y - center.y),  (float) (p1.z - center.z));
		}
		occluderBuffer = vboBuilder.build(0, vboBuilder.size());
	}

	/**
	 * Initialize or update current marker label texture
	 *
	 * @param gl
	 *            OpenGL context
	 * @param bitmap
	 *            Current marker Bitmap
	 */
	protected void updateMarkerTexture(final GL10 gl, final Bitmap bitmap) {
		// Deletes the previous label texture before building a new one.
		GLUtils.deleteTexture(gl, labelTexture);
		labelTexture = GLUtils.buildTexture(gl, bitmap);
		// Clamping keeps the label edges from sampling the opposite border.
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		checkGLError(gl);
	}

	/**
	 * Returns current view used by this renderer.
	 * 
	 * @return the GLSurfaceView object.
	 */
	@Override
	public GLSurfaceView getView() {
		return view;
	}

	/**
	 * Set rendering view.
	 *
	 * @param view
	 *            the GLSurfaceView object.
	 */
	@Override
	public void setView(final GLSurfaceView view) {
		this.view = view;
	}

	/**
	 * Ask the OpenGL surface to invalidate and redraw current frame.
	 *
	 */
	@Override
	public void requestRenderView() {

		// Drops the selection when its layer is missing, hidden, outside the zoom range, owned by
		// other components, or the element has no active style.
		VectorElement selected = selectedElement;
		if (selected != null) {
			Layer layer = selected.getLayer();
			boolean isVisible = false;
			if (layer != null) {
				isVisible = layer.isVisible();
				isVisible = isVisible && layer.isInVisibleZoomRange(zoom);
				if (layer.getComponents() != components) {
					isVisible = false;
				}
				if (selected.getInternalState().activeStyle == null) {
					isVisible = false;
				}
			}
			if (!isVisible) {
				selectedElement = null;
			}
		}

		// Coalesces requests until onDrawFrame clears the flag.
		if (renderRequested) {
			return; // frame has been already requested
		}

		GLSurfaceView localView = getView();
		if (localView != null) {
			renderRequested = true;
			localView.requestRender();
		}
	}

	/**
	 * Called by MapView on click to the screen
	 */
	@Override
	public void click(float screenX, float screenY) {
		// y is stored flipped to a bottom-left origin, using the screen height at click time.
		clickScreenPos.setCoords(screenX, screenHeight - screenY);
		clickPending = true;
		requestRenderView();
	}

	/**
	 * Called by MapView on long click to the screen
	 */
	@Override
	public void longClick(float screenX, float screenY) {
		clickScreenPos.setCoords(screenX, screenHeight - screenY);
		longClickPending = true;
		requestRenderView();
	}

	/**
	 * Returns current camera position.
	 *
	 * @return the current camera position, in projected units of the current renderer.
	 */
	@Override
	public Point3D getCameraPos() {
		return cameraPos;
	}

	/**
	 * Returns current focus point.
	 *
	 * @return the current focus point, in projected units of the current renderer.
	 */
	@Override
	public Point3D getFocusPoint() {
		return focusPoint;
	}

	/**
	 * Returns current camera up vector.
	 *
	 * @return the current camera up vector.
	 */
	@Override
	public Vector3D getUpVector() {
		return upVector;
	}

	/**
	 * calculates and returns current camera state.
	 *
	 * @return the current camera state.
	 */
	@Override
	public CameraState getCameraState() {
		stateLock.lock();
		try {
			return new CameraState(this.cameraPos, this.focusPoint, this.upVector, this.modelviewMatrix, this.projectionMatrix, this.rotation, this.verticalTilt, this.zoom);
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Returns current render surface.
	 *
	 * @return current projection or 3D globe strategy.
	 */
	@Override
	public ProjectionStrategy getRenderSurface() {
		return renderSurface;
	}

	/**
	 * Set 2D or 3D render projection.
	 *
	 * @param renderSurface
	 *            new projection or 3D globe strategy.
	 */
	@Override
	public void setRenderSurface(final ProjectionStrategy renderSurface) {
		// A running mapping is stopped first so no background cull runs during the switch, then
		// restarted at the end.
		boolean wasMapping = this.isMapping();
		if (wasMapping) {
			// Make sure we do not have pending background tasks anymore
			onStopMapping();
		}

		// deselect selected vector element
		VectorElement element = getSelectedVectorElement();
		deselectVectorElement();

		// stop animations, if any
		stopKineticPanning();
		stopKineticRotation();
		animator.finish();

		// Get current location and orientation so that we can restore this after changes
		stateLock.lock();
		try {
			// Map-space positions are taken with the old projection before it is replaced, then
			// reprojected into the new one.
			MapPos mapFocusPoint = this.renderProjection.unproject(this.focusPoint);
			MapPos mapCameraPos = this.renderProjection.unproject(this.cameraPos);
			float curZoom = this.getZoom();
			float curTilt = this.getTilt();
			float curRotation = this.getRotation();

			// do actual change
			this.renderSurface = renderSurface;
			renderProjection = renderSurface.getRenderProjection();
			// Renderers are rebuilt on the GL thread at the next syncLayerRenderers.
			this.layersDirty = true;
			skyRenderer = new SkyRenderer(this, renderSurface, options);
			skyRenderer.setSkyBitmap(skyBitmap);
			skyRenderer.setBackgroundPlaneBitmap(backgroundPlaneBitmap);
			skyRenderer.setBackgroundImageBitmap(backgroundImageBitmap);

			// restore location and orientation from previous values
			focusPoint = renderProjection.project(mapFocusPoint);
			cameraPos = renderProjection.project(mapCameraPos);
			updateFocusPoint(focusPoint.x, focusPoint.y, focusPoint.z, true);
			updateZoom(curZoom);
			updateTilt(curTilt);
			updateRotation(curRotation);

			updateViewMatrices();
		} finally {
			stateLock.unlock();
		}

		// notify layers that projection has changed
		Iterator<Layer> iter = this.layers.getAllLayers().iterator();
		while (iter.hasNext()) {
			Layer layer = iter.next();
			layer.setRenderProjection(renderProjection);
		}

		// restore element selection
		selectVectorElement(element);

		if (wasMapping) {
			onStartMapping();
		}
	}

	/**
	 * Return current model-view matrix.
	 *
	 * @return current 4x4 model-view matrix.
	 */
	@Override
	public double[] getModelviewMatrix() {
		stateLock.lock();
		try {
			return modelviewMatrix.clone();
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Return current projection matrix.
	 *
	 * @return current float 4x4 projection matrix.
	 */
	@Override
	public float[] getProjectionMatrix() {
		stateLock.lock();
		try {
			return projectionMatrix.clone();
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Return current model-view-projection matrix.
	 *
	 * @return current double 4x4 model-view-projection matrix.
	 */
	@Override
	public double[] getModelviewProjectionMatrix() {
		stateLock.lock();
		try {
			double[] projectionMat = new double[16];
			Matrix.floatToDoubleM(projectionMat, 0, projectionMatrix, 0);

			double[] result = new double[16];
			Matrix.multiplyMM(result, 0, projectionMat, 0, modelviewMatrix, 0);
			return result;
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Returns best distance for zoom level 0.
	 *
	 * @return distance from focus point to camera position in case of zoom level 0.
	 */
	@Override
	public float getBestZoom0Distance() {
		return bestZoom0Distance;
	}

	/**
	 * Returns camera aspect ratio.
	 *
	 * @return current aspect ratio.
	 */
	@Override
	public float getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Returns distance to camera's near clipping plane.
	 * 
	 * @return distance to near plane.
	 */
	@Override
	public float getNearPlane() {
		return renderSurface.calculateMaxDistance(cameraPos, focusPoint, verticalTilt);
	}

	/**
	 * Returns distance to camera's far clipping plane.
	 * 
	 * @return distance to far plane.
	 */
	@Override
	public float getFarPlane() {
		return renderSurface.calculateMinDistance(cameraPos, focusPoint, verticalTilt, options.getDrawDistance());
	}

	/**
	 * Create perspective projection matrix for specific viewport. Method does
	 * not cache results in any way.
	 *
	 * @param viewportWidth
	 *            viewport target width
	 * @param viewportHeight
	 *            viewport target height
	 * @return float matrix for view port
	 */
	private float[] createProjectionMatrix(int viewportWidth, int viewportHeight) {
		final float nearClip = getNearPlane();
		final float farClip = getFarPlane();
		final double halfFovTanY = Const.HALF_FOV_TAN_Y;

		// Same frustum as updateViewMatrices, but for an arbitrary viewport. For example,
		// 1920x1080 gives an aspect of about 1.78.
		final float aspectRatio = (float) viewportWidth / viewportHeight;
		final float[] projectionMat = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f,
				0.0f, 0.0f, 0.0f, 0.0f };
		final double ymax = nearClip * halfFovTanY;
		final double xmax = ymax * aspectRatio;
		Matrix.frustumReinitializeM(projectionMat, -xmax, xmax, -ymax, ymax, nearClip, farClip);

		return projectionMat;
	}

	/**
	 * Keeps the focus point inside the valid area and the map bounds.
	 */
	private void clampFocusToBounds() {
		Point3D validFocusPoint = renderSurface.wrapHorizontally(focusPoint);
		Bounds mapBounds = constraints.getMapBounds();
		final Projection baseProjection = layers.getBaseProjection();

		if (mapBounds != null) {
			// force focus point to stay within limits. Use bounds of base
			// projection
			MapPos bounded = renderProjection.unproject(focusPoint);
			bounded = baseProjection.fromInternal(bounded);
			bounded = baseProjection.toInternal(Utils.toRange(bounded.x, mapBounds.left, mapBounds.right),
					Utils.toRange(bounded.y, mapBounds.bottom, mapBounds.top));
			validFocusPoint = renderProjection.project(bounded);
		}

		if (!validFocusPoint.equals(focusPoint)) {
			double[] focusCorrection = renderProjection.getTranslateMatrix(focusPoint, validFocusPoint, 1);
			focusPoint = GeomUtils.transform(focusPoint, focusCorrection);
			cameraPos = GeomUtils.transform(cameraPos, focusCorrection);
			upVector = GeomUtils.transform(upVector, focusCorrection);
		}
	}

	/**
	 * Set absolutely camera position, look-at and up-vector. Also update camera
	 * rotation, zoom and tilt parameters based on specified camera position.
	 *
	 * @param cameraPosX
	 *            camera position
	 * @param focusPointX
	 *            look-at position.
	 * @param upVectorX
	 *            up-vector. Should be perpendicular to look-at direction
	 */
	@Override
	public void setLookAtParams(double cameraPosX, double cameraPosY, double cameraPosZ, double focusPointX,
			double focusPointY, double focusPointZ, double upVectorX, double upVectorY, double upVectorZ,
			boolean updateRotationFlag, boolean updateTiltFlag, boolean updateZoomFlag) {

		// stop single move and rotation animations too
		animator.cancelType(0);
		animator.cancelType(1);
		if (updateRotationFlag) {
			animator.cancelType(2);
		}
		if (updateTiltFlag) {
			animator.cancelType(4);
		}
		if (updateZoomFlag) {
			animator.cancelType(3);
		}

		// The surface normalizes the focus before it is compared with the current one.
		Point3D rFocusPoint = renderSurface.projectToSurface(new Point3D(focusPointX, focusPointY, focusPointZ));

		stateLock.lock();
		try {
			float dist = (float) renderProjection.getDistance(focusPoint, rFocusPoint);
			// Candidate kinetic speed is the shorter of the focus move distance and 1000000 minus
			// that distance, times 0.9. The speed decays by 0.8 on each call and is replaced only
			// by a larger candidate, so one big drag is not undone by a small follow-up move.
			float candidatePanSpeed = Math.min(dist, 1000000 - dist) * 0.9f;
			panSpeed *= 0.8f;

			if (candidatePanSpeed > panSpeed) {
				panSpeed = candidatePanSpeed;
				panFrom = focusPoint;
				panTo = rFocusPoint;
			}
			// Panning stops when panSpeed < sqrt(3e8) / 2^zoom, about 17320 / zoomPow2. At zoom 10
			// that is about 16.9 units, so the cut-off shrinks as zoom grows.
			if (panSpeed * panSpeed < 300000000 / (zoomPow2 * zoomPow2)) {
				stopKineticPanning();
			}

			cameraPos = new Point3D(cameraPosX, cameraPosY, cameraPosZ);
			focusPoint = new Point3D(rFocusPoint);
			upVector = new Vector3D(upVectorX, upVectorY, upVectorZ).getNormalized();
			float oldRotation = rotation;
			updateOrientationFromCamera(updateRotationFlag, updateTiltFlag, updateZoomFlag);

			// rotation is more complex. We want to ensure that it always
			// continues smoothly to right direction.
			float dr = rotation % 360 - oldRotation % 360;
			if (dr > +180) {
				dr -= 360;
			} else if (dr < -180) {
				dr += 360;
			}
			// The kinetic speed is 70% of the last step. It replaces the decayed speed only if its
			// magnitude is larger, and it stops below 3 degrees per frame (9 = 3 squared).
			float candidateRotationSpeed = dr * 0.7f;
			rotationSpeed *= 0.8f;
			if (Math.abs(candidateRotationSpeed) > Math.abs(rotationSpeed)) {
				rotationSpeed = candidateRotationSpeed;
			}

			if (rotationSpeed * rotationSpeed < 9) {
				stopKineticRotation();
			}

			clampFocusToBounds();
			matricesDirty = true;
			frustumChanged();
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Fit the view to show some geographic objects.
	 *
	 * @param focus new focus point.
	 * @param points the objects to fit.
	 * @param screenBounds map view bounds on screen.
	 * @param width screen width in pixels.
	 * @param height screen height in pixels.
	 * @param noZoomIn round the found zoom level down.
	 * @param allowTilt if true, tilt is animated to top view.
	 * @param allowRotate if true, rotation is animated to zero.
	 * @param animationDuration animation duration in milliseconds.
	 */
	@Override
	public void fitToBoundingBox(Point3D focus, Collection<Point3D> points, Rect screenBounds, int width, int height, boolean noZoomIn, boolean allowTilt, boolean allowRotate, int animationDuration) {
		// The lock is reentrant, so the set and update calls below can nest inside it. Every state
		// change in this method happens under one hold.
		setGeneralLock(true);
		try {
			// Save current zoom, tilt and rotation
			float origBestZoom0Distance = getBestZoom0Distance();
			// Uses the target viewport size so zoom levels match what fits in width by height. The
			// original value is restored at the end.
			bestZoom0Distance = renderSurface.calculateScale(width, height, options.getTileSize());
			Point3D origFocus = getFocusPoint();
			setFocusPoint(focus.x, focus.y, focus.z, 0, true);
			float origTilt = getTilt();
			if (allowTilt) {
				setTilt(90, 0);
			}
			float origRotation = getRotation();
			if (allowRotate) {
				setRotation(0, 0);
			}
			float origZoom = getZoom();

			// Binary search largest zoom that keeps all points visible
			float zoomStep = 12.0f;
			float minZoom = 0.0f;
			for (int steps = 0; steps < 24; steps+= 1) {
				float midZoom = minZoom + zoomStep;
				setZoom(midZoom, 0);
				boolean inside = true;
				for (Point3D point : points) {
					MapPos pos = worldToScreen(point.x, point.y, point.z, width, height);
					if (!screenBounds.contains((int)pos.x, (int)pos.y)) {
						inside = false;
						break;
					}
				}
				if (inside) {
					minZoom = midZoom;
				}
				zoomStep /= 2.0f;
			}

			// Re-adjust zoom if needed
			float newZoom = minZoom;
			if (noZoomIn) {
				newZoom = (float) Math.floor(newZoom);
			}

			// Restore original position and zoom and start animation
			setFocusPoint(origFocus.x, origFocus.y, origFocus.z, 0, true);
			setFocusPoint(focus.x, focus.y, focus.z, animationDuration, true);
			if (allowTilt) {
				setTilt(origTilt, 0);
				setTilt(90, animationDuration);
			}

			if (allowRotate) {
				setRotation(origRotation, 0);
				setRotation(0, animationDuration);
			}

			setZoom(origZoom, 0);
			setZoom(newZoom, animationDuration);

			bestZoom0Distance = origBestZoom0Distance;
		} finally {
			setGeneralLock(false);
		}
	}

	/**
	 * Update look-at point on map and optionally animate.
	 *
	 * @param focusPointX
	 *            x coord of look-at position.
	 * @param focusPointY
	 *            y coord of look-at position.
	 * @param focusPointZ
	 *            z coord of look-at position.
	 * @param duration
	 *            positive duration in case of animation
	 * @param resetNorthDirection
	 *            passed as keepRotation to updateFocusPoint
	 */
	@Override
	public void setFocusPoint(double focusPointX, double focusPointY, double focusPointZ, int duration, boolean resetNorthDirection) {
		stopKineticPanning();
		stopKineticRotation();

		if (duration > 0) {
			animator.enqueue(resetNorthDirection ? 0 : 1, duration, new Point3D(focusPointX, focusPointY, focusPointZ));
		} else {
			animator.cancelType(0);
			animator.cancelType(1);
			updateFocusPoint(focusPointX, focusPointY, focusPointZ, resetNorthDirection);
		}
	}

	/**
	 * update look-at point on map.
	 *
	 * @param focusPointX
	 *            x coord of look-at position.
	 * @param focusPointY
	 *            y coord of look-at position.
	 * @param focusPointZ
	 *            z coord of look-at position.
	 * @param keepRotation if true then preserve camera rotation
	 */
	@Override
	public void updateFocusPoint(double focusPointX, double focusPointY, double focusPointZ, boolean keepRotation) {
		stateLock.lock();
		try {
			Point3D newFocusPoint = new Point3D(focusPointX, focusPointY, focusPointZ);
			double[] focusCorrection = renderProjection.getTranslateMatrix(focusPoint, newFocusPoint, 1);
			focusPoint = GeomUtils.transform(this.focusPoint, focusCorrection);
			cameraPos = GeomUtils.transform(cameraPos, focusCorrection);

			if (!keepRotation) {
				this.upVector = GeomUtils.transform(this.upVector, focusCorrection);
			} else {
				// keep camera rotation, recalculate camera from map parameters
				updateCameraPosition();
			}

			clampFocusToBounds();
			matricesDirty = true;
			frustumChanged();
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Returns current rotation.
	 *
	 * @return rotation angle in degrees.
	 */
	@Override
	public float getRotation() {
		return rotation;
	}

	/**
	 * Set map rotation. Duration in case of animation
	 *
	 * @param rotationLevel
	 *            the rotation angle, in degrees.
	 */
	@Override
	public void setRotation(float rotationLevel, int duration) {
		stopKineticPanning();
		stopKineticRotation();

		if (duration > 0) {
			animator.enqueue(2, duration, rotationLevel);
		} else {
			animator.cancelType(2);
			updateRotation(rotationLevel);
		}
	}

	/**
	 * update rotation level. Implements setRotation.
	 * 
	 * @param rotationLevel rotation value, in degrees.
	 */
	@Override
	public void updateRotation(float rotationLevel) {
		// Wraps any angle into [0, 360), for example -30 becomes 330 and 725 becomes 5.
		float newRotation = (rotationLevel % 360 + 360) % 360;

		stateLock.lock();
		try {
			rotation = newRotation;
			updateCameraPosition();
			matricesDirty = true;
			frustumChanged();
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Rotate map by given angle. Duration in case of animation
	 * 
	 * @param rotationDelta
	 *            rotation increment, in degrees
	 */
	@Override
	public void rotate(float rotationDelta, int duration) {
		setRotation(rotation + rotationDelta, duration);
	}

	/**
	 * get map vertical angle. 90 means top view, 0 means horisontal view
	 * 
	 * @return map angle
	 */
	@Override
	public float getTilt() {
		return 90 - verticalTilt;
	}

	/**
	 * Set absolute map tilt. Top view angle is 90, horisontal view is 0 degrees. Duration in case of animation
	 * 
	 * @param tiltLevel
	 *            tilt angle in degrees
	 */
	@Override
	public void setTilt(float tiltLevel, int duration) {
		stopKineticPanning();
		stopKineticRotation();

		if (duration > 0) {
			animator.enqueue(4, duration, tiltLevel);
		} else {
			animator.cancelType(4);
			updateTilt(tiltLevel);
		}
	}

	/**
	 * Update map tilt. Implements setTilt.
	 *
	 * @param tiltLevel
	 *            tilt level
	 */
	@Override
	public void updateTilt(float tiltLevel) {
		Range tiltRange = constraints.getTiltRange();
		// Clamped to the constraint tilt range before conversion to verticalTilt.
		tiltLevel = Utils.toRange(tiltLevel, tiltRange.min, tiltRange.max);

		stateLock.lock();
		try {
			verticalTilt = 90 - tiltLevel;
			updateCameraPosition();
			matricesDirty = true;
			frustumChanged();
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Set relative tilt. Duration in case of animation
	 * 
	 * @param tiltDelta
	 *            tilt increment
	 */
	@Override
	public void tilt(float tiltDelta, int duration) {
		setTilt(getTilt() + tiltDelta, duration);
	}

	/**
	 * Returns zoom level.
	 * @return current zoom level
	 */
	@Override
	public float getZoom() {
		return zoom;
	}

	/**
	 * Set absolute map zoom. Duration in case of animation
	 * @param zoomLevel
	 *            absolute zoom level.
	 */
	@Override
	public void setZoom(float zoomLevel, int duration) {
		stopKineticPanning();
		stopKineticRotation();

		if (duration > 0) {
			animator.enqueue(3, duration, zoomLevel);
		} else {
			animator.cancelType(3);
			updateZoom(zoomLevel);
		}
	}

	/**
	 * Update map zoom.
	 * @param zoomLevel
	 *            absolute zoom level.
	 */
	@Override
	public void updateZoom(float zoomLevel) {
		Range zoomRange = constraints.getZoomRange();
		zoomLevel = Utils.toRange(zoomLevel, zoomRange.min, zoomRange.max);

		stateLock.lock();
		try {
			zoom = zoomLevel;
			zoomPow2 = (float) Math.pow(2, zoom);

			if (bestZoom0Distance > 0) {
				Vector3D panVector = new Vector3D(focusPoint, cameraPos);
				// Rescales the camera offset so the distance becomes bestZoom0Distance / 2^zoom.
				// For example, 1000 at zoom 3 gives 125. Until onSurfaceChanged has computed
				// bestZoom0Distance, only the zoom fields change and the camera stays put.
				double finalZoomFactor = bestZoom0Distance / Math.pow(2, zoom) / panVector.getLength();
				cameraPos = new Point3D(focusPoint.x + panVector.x * finalZoomFactor, focusPoint.y + panVector.y * finalZoomFactor, focusPoint.z + panVector.z * finalZoomFactor);
				matricesDirty = true;
				frustumChanged();
			}
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Set relative zoom
	 * @param zoomDelta
	 *            zoom increment.
	 */
	@Override
	public void zoom(float zoomDelta, int duration) {
		setZoom(zoom + zoomDelta, duration);
	}

	/**
	 * Marks the view as changed after a view distance change.
	 * @param viewDistance
	 *            view distance.
	 */
	@Override
	public void setViewDistance(float viewDistance) {
		matricesDirty = true;
		frustumChanged();
	}

	/**
	 * Set map background image
	 * @param bitmap with background image
	 */
	@Override
	public void setSkyBitmap(final Bitmap bitmap) {
		this.skyBitmap = bitmap;
		if (skyRenderer != null) {
			skyRenderer.setSkyBitmap(bitmap);
		}
		this.requestRenderView();
	}

	@Override
	public void setBackgroundPlaneBitmap(final Bitmap bitmap) {
		this.backgroundPlaneBitmap = bitmap;
		if (skyRenderer != null) {
			skyRenderer.setBackgroundPlaneBitmap(bitmap);
		}
		this.requestRenderView();
	}

	@Override
	public void setBackgroundImageBitmap(final Bitmap bitmap) {
		this.backgroundImageBitmap = bitmap;
		if (skyRenderer != null) {
			skyRenderer.setBackgroundImageBitmap(bitmap);
		}
		this.requestRenderView();
	}

	/**
	 * lock or unlock internal general lock. Useful in case of multiple related
	 * changes
	 * 
	 * @param lock
	 */
	@Override
	public void setGeneralLock(boolean lock) {
		// Lock and unlock calls must pair on the same thread, because ReentrantLock throws if a
		// thread that does not hold it unlocks.
		if (lock) {
			stateLock.lock();
		} else {
			stateLock.unlock();
		}
	}

	private void refreshLayers() {
		List<Layer> layers = this.layers.getAllLayers();
		for (Layer layer : layers) {
			layerChanged(layer);
		}

		requestRenderView();
	}

	/**
	 * called by MapView in case of frustum parameters changed.
	 */
	@Override
	public void frustumChanged() {

		// update all layers, but only in dynamic level
		List<Layer> layersList = this.layers.getAllLayers();
		Layer layer = null;
		Iterator<Layer> iter = layersList.iterator();

		while (iter.hasNext()) {
			layer = iter.next();
			if (layer instanceof VectorLayer) {
				// Billboard layers are culled twice: as vector layers after 400 and as billboards
				// after 100.
				this.vectorLayerUpdater.scheduleCull((VectorLayer) layer, 400);
				if (layer instanceof BillBoardLayer) {
					this.billboardUpdater.scheduleCull((BillBoardLayer) layer, 100);
				}
			} else if (layer instanceof RasterLayer) {
				this.rasterLayerUpdater.scheduleCull((RasterLayer) layer, 400);
			}
		}

		MapListener listener = options.getMapListener();
		if (listener != null) {
			listener.onMapMovedInternal();
		}

		requestRenderView();
	}

	/**
	 * Callback from Layers on changes in one of the layers (or their visibility/options).
	 * 
	 * @param layer
	 *            the layer that has changed.
	 */
	@Override
	public void layerChanged(final Layer layer) {
		if (layer instanceof VectorLayer) {
			// Layer changes cull with no delay.
			this.vectorLayerUpdater.scheduleCull((VectorLayer) layer, 0);
			if (layer instanceof BillBoardLayer) {
				this.billboardUpdater.scheduleCull((BillBoardLayer) layer, 0);
			}
		} else if (layer instanceof RasterLayer) {
			this.rasterLayerUpdater.scheduleCull((RasterLayer) layer, 0);
		}
	}

	/**
	 * Callback from vector layers on changes in the actual visible elements.
	 * 
	 * @param layer
	 *            the vector layer this method belongs to.
	 */
	@Override
	public void layerVisibleElementsChanged(Layer layer) {
		if (selectedElement != null) {
			// Changed visible elements can move the selected element's label.
			labelPositionDirty = true;
		}
		if (layer instanceof BillBoardLayer) {
            this.billboardUpdater.scheduleCull((BillBoardLayer) layer, 0);
        }
		requestRenderView();
	}

	/**
	 * Handling touch events related to map.
	 */
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isMapping()) {
			return false;
		}

		VectorElement element = selectedElement;
		if (element != null && labelScreenPos != null) {
			Label label = element.getLabel();
			// The label gets the first chance to consume the touch.
			if (label != null && label.onTouchEvent(event)) {
				requestRenderView();
				return true;
			}
		}

		requestRenderView();
		return touchHandler.onTouchEvent(event);
	}

	/**
	 * get selected vector element. Used mostly for renderer internals (for
	 * example for floating marker). API does not guarantee that data can be
	 * accessed outside UI thread.
	 * 
	 * @return the selected VectorElement. Can be null.
	 */
	@Override
	public VectorElement getSelectedVectorElement() {
		return selectedElement;
	}

	/**
	 * Select vector element. Deselects previously selected.
	 *
	 * @param vectorElement element for selection. Constraint: element must be in visible layer
	 */
	@Override
	public void selectVectorElement(VectorElement vectorElement) {
		// check validity for selection:
		// * must have layer
		// * layer must be visible on current zoom level
		boolean isValid = false;
		if (vectorElement != null) {
			Layer layer = vectorElement.getLayer();
			if (layer != null) {
				isValid =  layer.isVisible() && layer.isInVisibleZoomRange(zoom);
			}
		}

		if (!isValid) {
			deselectVectorElement(); // not correct selection parameter -> work same way as in case of no selection
			return;
		}

		// do actual select
		selectedElement = vectorElement;
		labelPositionDirty = true;
		labelBitmapDirty = true;

		// No screen point is known here, so the click position is computed from null.
		clickPos = vectorElement.calculateInternalClickPos(null);
		requestRenderView();

	}

	/**
	 * deselect vector element.
	 */
	@Override
	public void deselectVectorElement() {
		selectedElement = null;
		requestRenderView();
	}

	/**
	 * Initialize kinetic panning. Called from gesture handler
	 */
	@Override
	public void startKineticPanning() {
		kineticPanningActive = true;
		requestRenderView();
	}

	/**
	 * Stop kinetic panning. Called from gesture handler
	 */
	@Override
	public void stopKineticPanning() {
		kineticPanningActive = false;
		stateLock.lock();
		try {
			panSpeed = 0;
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Initialize kinetic rotation. Called from gesture handler
	 */
	@Override
	public void startKineticRotation() {
		kineticRotationActive = true;
		requestRenderView();
	}

	/**
	 * Stop kinetic rotation. called from gesture handler
	 */
	@Override
	public void stopKineticRotation() {
		kineticRotationActive = false;
		stateLock.lock();
		try {
			rotationSpeed = 0;
		} finally {
			stateLock.unlock();
		}
	}

	/**
	 * Returns if mapping is active (after onStartMapping() and before
	 * onStopMapping() calls).
	 */
	public boolean isMapping() {
		// Mapping counts as active while the billboard culler is alive.
		return this.billboardUpdater.isAlive();
	}

	/**
	 * Called at mapview onResume() or by user.
	 */
	@Override
	public void onStartMapping() {
		updateViewMatrices(); // for old rendering surface, has to reset
								// matrices

		touchHandler.reset();
		touchHandler.onStartMapping();
		// Cullers that are no longer alive are replaced rather than reused.
		if (!vectorLayerUpdater.isAlive()) {
			vectorLayerUpdater = new VectorCuller(this, components);
		}
		if (!rasterLayerUpdater.isAlive()) {
			rasterLayerUpdater = new RasterCuller(this, components);
		}
		if (!billboardUpdater.isAlive()) {
			billboardUpdater = new BillBoardCuller(this, components);
		}

		this.vectorLayerUpdater.enable();
		this.rasterLayerUpdater.enable();
		this.billboardUpdater.enable();
		refreshLayers();
		requestRenderView();

	}

	/**
	 * Called at mapview onPause() or from user code.
	 */
	@Override
	public void onStopMapping() {
		// All cullers are shut down before any is disposed.
		this.billboardUpdater.shutdown();
		this.rasterLayerUpdater.shutdown();
		this.vectorLayerUpdater.shutdown();
		this.billboardUpdater.dispose();
		this.rasterLayerUpdater.dispose();
		this.vectorLayerUpdater.dispose();

		this.touchHandler.onStopMapping();
	}

	/**
	 * request screen capture of the next frame. Capture can be obtained later
	 * with getScreenCapture() method
	 */
	@Override
	public void requestScreenCapture() {
		// Clears the old capture so getScreenCapture returns null until the new one is ready.
		this.screenCapture = null;
		this.screenCaptureRequested = true;
		requestRenderView();
	}

	/**
	 * Return screen capture bitmap, requested with requestScreenCapture().
	 * 
	 * @return the latest screen capture bitmap, can be null if unavailable
	 */
	@Override
	public Bitmap getScreenCapture() {
		return this.screenCapture;
	}

}
