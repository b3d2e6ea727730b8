package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector;
import com.renvinor.components.Vector3D;
import com.renvinor.nmlpackage.GLMesh;
import com.renvinor.nmlpackage.GLModel;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class NMLModel extends VectorElement {
	/**
	 * Helper class for communicating NMLModel internal state between layer and renderer.
	 */
	public static class NMLModelInternalState extends InternalState {
		public final GLModel glModel;
		public final Map<String, Texture> textureMap;
		public final Point3D pos;
		public final double[] globalTransformMatrix;

		public NMLModelInternalState(GLModel glModel, Map<String, Texture> textureMap, Point3D pos, double[] globalTransformMatrix, Envelope envelope) {
			super(envelope);
			this.glModel = glModel;
			this.textureMap = textureMap;
			this.pos = pos;
			this.globalTransformMatrix = globalTransformMatrix;
		}
	}

	/**
	 * Ids come from this counter as -1, -2, -3 and so on, so generated ids are always negative.
	 * Models and their textures draw from the same counter.
	 */
	private static long nextId = -1;

	/**
	 * Synchronized so that models and textures built on different threads never receive the same
	 * id.
	 */
	private static synchronized long generateId() {
		return nextId--;
	}
	
	private final long id;
	private final long[] parentIds;
	private MapPos mapPos;
	private Vector3D rotationAxis = new Vector3D(0, 0, 1);
	private float rotationAngle = 0;
	private Vector3D scale = new Vector3D(1.0f, 1.0f, 1.0f);
	private boolean mapScale = true;
	private final Map<Integer, Proxy> proxyMap;
	private final Map<String, Texture> textureMap;
	private final GLModel glModel;

	public NMLModel(MapPos mapPos, Label label, StyleSet<ModelStyle> styleSet, NMLPackage.Model nmlModel, Object userData) {
		super(label, styleSet, userData);

		id = generateId();
 		// An empty array rather than null, so getParentIds never returns null for models built by
 		// this constructor.
 		parentIds = new long[0];
		this.mapPos = new MapPos(mapPos);
		this.proxyMap = null;
		this.textureMap = new HashMap<String, Texture>();
		this.glModel = new GLModel(nmlModel);

		// Store textures
		for (int i = 0; i < nmlModel.getTexturesCount(); i++) {
			NMLPackage.Texture nmlTexture = nmlModel.getTextures(i);
			// Every texture gets its own id from the shared counter. If two textures share a
			// string id, the later one replaces the earlier in the map, but both still use up an
			// id.
			Texture texture = new Texture(generateId(), nmlTexture);
			this.textureMap.put(nmlTexture.getId(), texture);
		}
	}

	/**
	 * The id and parentIds are stored exactly as passed, with no generated id for the model
	 * itself. proxyMap is stored as given and may be null.
	 */
	public NMLModel(MapPos mapPos, Label label, StyleSet<ModelStyle> styleSet, NMLPackage.Model nmlModel, Map<Integer, Proxy> proxyMap, long id, long[] parentIds, Object userData) {
		super(label, styleSet, userData);

		this.id = id;
		this.parentIds = parentIds;
		this.mapPos = new MapPos(mapPos);
		this.proxyMap = proxyMap;
		this.textureMap = new HashMap<String, Texture>();
		this.glModel = new GLModel(nmlModel);

		// Store textures
		for (int i = 0; i < nmlModel.getTexturesCount(); i++) {
			NMLPackage.Texture nmlTexture = nmlModel.getTextures(i);
			Texture texture = new Texture(generateId(), nmlTexture);
			this.textureMap.put(nmlTexture.getId(), texture);
		}
	}

	public NMLModel(MapPos mapPos, Label label, StyleSet<ModelStyle> styleSet, InputStream inputStream, Object userData) throws IOException {
		super(label, styleSet, userData);

		// Parsing happens before any id is generated, so a stream that fails with IOException uses
		// up no ids.
		NMLPackage.Model nmlModel = NMLPackage.Model.parseFrom(inputStream);

		id = generateId();
  		parentIds = new long[0];
		this.mapPos = new MapPos(mapPos);
		this.proxyMap = null;
		this.textureMap = new HashMap<String, Texture>();
		this.glModel = new GLModel(nmlModel);

		// Store textures
		for (int i = 0; i < nmlModel.getTexturesCount(); i++) {
			NMLPackage.Texture nmlTexture = nmlModel.getTextures(i);
			Texture texture = new Texture(generateId(), nmlTexture);
			this.textureMap.put(nmlTexture.getId(), texture);
		}
	}

	@Override
	public long getId() {
		return id;
	}

    public long[] getParentIds()
    {
        return parentIds;
    }


	/**
	 * Returns current style set. NB! You must not modify this object.
	 * @return current style set or null.
	 */
	@Override
	public StyleSet<ModelStyle> getStyleSet() {
		return (StyleSet<ModelStyle>) styleSet;
	}

	public void setStyle(ModelStyle style) {
		setStyleSet(new StyleSet<ModelStyle>(style));
	}

	public void setStyleSet(StyleSet<ModelStyle> styleSet) {
		// A null argument throws here. An equal style set leaves the element unchanged and sends
		// no change notification.
		if (!styleSet.equals(this.styleSet)) {
			this.styleSet = styleSet;
			notifyElementChanged();
		}
	}
	
	/**
	 * Returns current map position of the model. NB! You must not modify this object.
	 * @return current map position of the model.
	 */
	public MapPos getMapPos() {
		return mapPos;
	}
	
	/**
	 * Sets the new map position for the model.
	 * @param mapPos the new map position for the model.
	 */
	public void setMapPos(MapPos mapPos) {
		// An equal position sends no change notification. The argument reference itself is stored,
		// unlike the constructors, which build a new MapPos.
		if (!mapPos.equals(this.mapPos)) {
			this.mapPos = mapPos;
			notifyElementChanged();
		}
	}

	/**
	 * Returns current scale factor of the model. NB! You must not modify this object.
	 * @return current scale factor of the model.
	 */
	public Vector3D getScale() {
		return scale;
	}

	/**
	 * Sets the new scale factor for the model.
	 * @param scale the new scale factor for the model.
	 */
	@Deprecated
	public void setScale(Vector scale) {
		setScale(new Vector3D(scale.x, scale.y, scale.z));
	}

	/**
	 * Sets the new scale factor for the model.
	 * @param scale the new scale factor for the model.
	 */
	public void setScale(Vector3D scale) {
		// An equal scale sends no change notification.
		if (!scale.equals(this.scale)) {
			this.scale = scale;
			notifyElementChanged();
		}
	}

	/**
	 * Returns current rotation axis of the model. NB! You must not modify this object.
	 * @return current (normalized) rotation axis of the model.
	 */
	public Vector3D getRotationAxis() {
		return rotationAxis;
	}
	
	/**
	 * Returns current rotation angle of the model.
	 * @return current rotation angle of the model.
	 */
	public float getRotationAngle() {
		return rotationAngle;
	}

	/**
	 * Set the new rotation angle and axis for the model.
	 * @param rotationAxis the new rotation axis of the model. Must not be a zero-length vector.
	 * @param rotationAngle the new rotation angle for the model.
	 */
	@Deprecated
	public void setRotation(Vector rotationAxis, float rotationAngle) {
		setRotation(new Vector3D(rotationAxis.x, rotationAxis.y, rotationAxis.z), rotationAngle);
	}

	/**
	 * Set the new rotation angle and axis for the model.
	 * @param rotationAxis the new rotation axis of the model. Must not be a zero-length vector.
	 * @param rotationAngle the new rotation angle for the model.
	 */
	public void setRotation(Vector3D rotationAxis, float rotationAngle) {
		// A zero-length axis is rejected before normalizing, because it has no direction to
		// normalize to.
		if (rotationAxis.getLength() == 0) {
			throw new IllegalArgumentException("Axis is null vector");
		}
		// The axis is normalized before the comparison, so (0,0,2) counts as equal to the stored
		// (0,0,1) when the angle is unchanged, and nothing is notified.
		rotationAxis = rotationAxis.getNormalized();
		if (!rotationAxis.equals(this.rotationAxis) || rotationAngle != this.rotationAngle) {
			this.rotationAxis = rotationAxis;
			this.rotationAngle = rotationAngle;
			
			notifyElementChanged();
		}
	}

	/**
	 * Returns current scale state of the model.
	 * @return current scale state of the model.
	 */
	public boolean isMapScale() {
		return mapScale;
	}
	
	/**
	 * Set the new scale state for the model.
	 * @param mapScale the new scale state of the model.
	 */
	public void setMapScale(boolean mapScale) {
		if (mapScale != this.mapScale) {
			this.mapScale = mapScale;
			
			notifyElementChanged();
		}
	}

    /**
     * Get the map of proxies of this model
     * @return the map of proxies (or null)
     */
    public Map<Integer, Proxy> getProxyMap()
    {
        return proxyMap;
    }

	/**
	 * Sets a mesh by id
	 * @param id the id of the mesh in the model
	 * @param mesh the mesh to be set
	 */
	public void setMesh(String id, Mesh mesh) {
		// Unlike the property setters, this changes glModel in place and does not call
		// notifyElementChanged.
		glModel.setMesh(id, mesh.glMesh);
	}

	/**
	 * Sets a texture by id
	 * @param id the id of the texture in the model
	 * @param texture the texture to be set
	 */
	public void setTexture(String id, Texture texture) {
		// The same map instance is handed to every NMLModelInternalState, so an entry put here is
		// visible through the current internal state without recalculation, and no change is
		// notified.
		this.textureMap.put(id, texture);
	}

    /**
     * Set the currently used style in the style set, also for all proxies.
     * @param style the index of the style in style set (0..count-1).
     */
	@Override
    public void setActiveStyle(int style) {
    	// Proxies follow the model's style index. proxyMap is null for models built by the first
    	// and third constructors, and then only the model itself changes.
    	super.setActiveStyle(style);
    	
    	if (proxyMap != null) {
    		for (Proxy proxy : proxyMap.values()) {
        		proxy.setActiveStyle(style);
    		}
    	}
    }

    /**
     * Returns internal state of the object: contains coordinates, click results, etc needed for rendering.
     * This method is intended for renderers, you should normally do not care about this.
     * @return internal state or null if object is not ready for rendering
     */
	@Override
	public NMLModelInternalState getInternalState() {
		return (NMLModelInternalState) internalState;
	}

	/**
	 * (Re)calculates internal state of the object: common coordinates in projected units, etc.
	 */
	@Override
	public void calculateInternalState() {
		// Calculate projected position and internal model matrix
		RenderProjection renderProjection = layer.getRenderProjection();
		// The position goes through the layer projection first and then through the render
		// projection. The model matrix is built from the same internal position.
		MapPos internalMapPos = layer.getProjection().toInternal(mapPos);
        Point3D pos = renderProjection.project(internalMapPos);
        double[] globalTransformMatrix = computeModelMatrix(renderProjection, internalMapPos, scale, rotationAxis, rotationAngle, mapScale);

        // Return new state
        setInternalState(new NMLModelInternalState(glModel, textureMap, pos, globalTransformMatrix, getInternalEnvelope()));
	}

	/**
	 * Calculates the projected envelope.
	 */
	@Override
	public Envelope getInternalEnvelope() {
		// Calculate model matrix
		RenderProjection renderProjection = layer.getRenderProjection();
		// With no render projection on the layer there is no envelope yet, and null is returned.
		if (renderProjection == null) {
			return null;
		}
		double[] globalTransformMatrix = computeModelMatrix(renderProjection, layer.getProjection().toInternal(mapPos), scale, rotationAxis, rotationAngle, mapScale);

		// The bounds are in the model's local coordinates, before scale, rotation and the global
		// frame are applied.
		float[] boundsMin = glModel.getBoundsMin();
		float[] boundsMax = glModel.getBoundsMax();

		// Transform local model envelope corners to global coordinates
		double[] localCorners = new double[8];
		double[] globalCorners = new double[8];

		localCorners[0] = boundsMin[0];
		localCorners[1] = boundsMin[1];
		localCorners[2] = boundsMin[2];
		localCorners[3] = 1;
		localCorners[4] = boundsMax[0];
		localCorners[5] = boundsMax[1];
		localCorners[6] = boundsMax[2];
		localCorners[7] = 1;
		// The eight box corners below are assembled from the components of these two local points,
		// and each corner is transformed on its own, so a rotated box is covered.

		// Calculate model envelope using unprojected corner coordinates
		double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
		double yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
		MutableMapPos mapPos = new MutableMapPos();
		// Bit 0 of i picks x, bit 1 picks y and bit 2 picks z, each from the min point (bit clear)
		// or the max point (bit set). For example, i = 5 (binary 101) takes max x, min y and max
		// z.
		for (int i = 0; i < 8; i++) {
			double x = (i & 1) == 0 ? localCorners[0] : localCorners[4];
			double y = (i & 2) == 0 ? localCorners[1] : localCorners[5];
			double z = (i & 4) == 0 ? localCorners[2] : localCorners[6];
			Matrix.multiplyMV(globalCorners, 0, globalTransformMatrix, 0, new double[] { x, y, z, 1 }, 0);
			// One MutableMapPos is filled again for each of the eight corners.
			renderProjection.unproject(globalCorners[0], globalCorners[1], globalCorners[2], mapPos);
			xMin = Math.min(xMin, mapPos.x);
			xMax = Math.max(xMax, mapPos.x);
			yMin = Math.min(yMin, mapPos.y);
			yMax = Math.max(yMax, mapPos.y);
		}
		// The argument order is xMin, xMax, yMin, yMax.
		return new Envelope(xMin, xMax, yMin, yMax);
	}
	
	/**
	 * The result is G * R * S, so vertices are scaled in model axes first, then rotated, then
	 * placed by the render projection's global frame at mapPos.
	 */
	static double[] computeModelMatrix(RenderProjection renderProjection, MapPos mapPos, Vector3D scale, Vector3D rotationAxis, float rotationAngle, boolean mapScale) {
		// Compute model scale/rotation matrix
		double[] scaleRotMat = new double[16];
		Matrix.setScaleM(scaleRotMat, scale.x, scale.y, scale.z);
		// A zero angle skips the rotation, and the scale matrix is used alone.
		if (rotationAngle != 0) {
			double[] rotationMat = new double[16];
			Matrix.setRotationM(rotationMat, rotationAxis.x, rotationAxis.y, rotationAxis.z, rotationAngle);
			double[] newScaleRotMat = new double[16];
			// Rotation times scale, so the scale applies along the unrotated model axes.
			Matrix.multiplyMM(newScaleRotMat, 0, rotationMat, 0, scaleRotMat, 0);
			scaleRotMat = newScaleRotMat;
		}
		
		// Apply render projection matrix
		double[] globalFrameMatrix = renderProjection.getGlobalFrameMatrix(mapPos, mapScale);
		double[] globalTransformMatrix = new double[16];
		Matrix.multiplyMM(globalTransformMatrix, 0, globalFrameMatrix, 0, scaleRotMat, 0);
		return globalTransformMatrix;	
	}

    /**
     * Calculates nearest possible clicked position for click-related operations. Returns the projected model position.
     * @param clickPos requested click position or null if any position would suffice (e.g. for color- or id-based picking)
     * @return coordinates of the nearest position or null if internal state is not ready
     */

	@Override
	public Point3D calculateInternalClickPos(Point3D clickPos) {
		NMLModelInternalState internalState = getInternalState();
		
		// Null until calculateInternalState has run. clickPos is ignored, and the stored projected
		// position is always returned.
		if (internalState == null) {
 			return null;
		}
 	    return internalState.pos;
	}

	@Override
	public String toString() {
		return "NMLModel [id=" + id + "]";
	}
	
	/**
	 * Class for storing mesh data internally
	 */
	public static class Mesh {
		public final long id;
		public final GLMesh glMesh;
		
		public Mesh(long id, NMLPackage.Mesh nmlMesh) {
			this.id = id;
			
			this.glMesh = new GLMesh(nmlMesh);
		}
	}
	
	/**
	 * Class for storing texture data internally
	 */
	public static class Texture {
		public final long id;
		public final NMLPackage.Texture nmlTexture;
		
		public Texture(long id, NMLPackage.Texture nmlTexture) {
			this.id = id;
			
			this.nmlTexture = nmlTexture;
		}
	}

    /**
     * Proxy element of an NML model with its own map position and style set
     */
    public static class Proxy extends VectorElement
    {
		/**
		 * Helper class for communicating NMLModel.Proxy internal state between layer and renderer.
		 */
		public static class ProxyInternalState extends InternalState {
			public final Point3D pos;

			ProxyInternalState(Point3D pos, Envelope envelope) {
				super(envelope);
				this.pos = pos;
			}
		}

        private MapPos mapPos;

        public Proxy(MapPos mapPos, Label label, StyleSet<ModelStyle> styleSet, Object userData)
        {
            super(label, styleSet, userData);

            // The reference is stored as given, with no new MapPos built.
            this.mapPos = mapPos;
        }

        /**
         * Returns current map position of the proxy. NB! You must not modify this object.
         * @return current map position of the proxy.
         */
        public MapPos getMapPos() {
            return mapPos;
        }

        /**
         * Returns internal state of the proxy: contains projected position.
         */
        @Override
        public ProxyInternalState getInternalState() {
            return (ProxyInternalState)internalState;
        }

        /**
         * Calculate internal state, contains projected position
         */
        @Override
        public void calculateInternalState() {
            // Calculate projected position
            MapPos internalMapPos = layer.getProjection().toInternal(mapPos);
  			Point3D pos = layer.getRenderProjection().project(internalMapPos);
              
            setInternalState(new ProxyInternalState(pos, getInternalEnvelope()));
        }

        /**
         * Calculates the projected envelope.
         */
        @Override
        public Envelope getInternalEnvelope() {
            MapPos internalMapPos = layer.getProjection().toInternal(mapPos);
            // A single-point envelope at the internal position. The render projection is not
            // applied here.
            return new Envelope(internalMapPos.x, internalMapPos.y);
        }

        /**
         * Calculates nearest possible clicked position for click-related operations. Returns the projected proxy position.
         * @param clickPos requested click position or null if any position would suffice (e.g. for color- or id-based picking)
         * @return coordinates of the nearest position or null if internal state is not ready
         */

		@Override
		public Point3D calculateInternalClickPos(Point3D clickPos) {
			ProxyInternalState internalState = getInternalState();
			
			if (internalState == null) {
	 			return null;
			}
	 	    return internalState.pos;
		}

        @Override
        public String toString() {
            return "NMLModel.Proxy";
        }
    }
}
