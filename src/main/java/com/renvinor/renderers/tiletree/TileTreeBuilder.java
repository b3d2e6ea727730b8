/*
 * Builds a quadtree of map tiles for the current camera and turns chosen tiles into triangle
 * meshes. Both public queries first call updateCameraState, which copies the matrices, the camera
 * position, the focus point in map and internal coordinates, the target zoom and two frustums into
 * fields that the rest of the code reads. A root grid taken from the projection bounds is then
 * subdivided while a tile's estimated screen size is under a threshold and the target zoom lies
 * above the tile's zoom. collectVisibleTiles sorts the final tiles into active or disabled lists
 * and gives them segment counts, which buildTileDrawData later uses as mesh resolution. With
 * seamless panning, copies of the grid shifted one projection width left and right are handled as
 * well, each with its own culling volume cache.
 */
package com.renvinor.renderers.tiletree;

import com.renvinor.components.Bounds;
import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.MutablePoint3D;
import com.renvinor.components.MutableVector3D;
import com.renvinor.components.Options;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.projections.Projection;
import com.renvinor.rasterlayers.RasterLayer;
import com.renvinor.renderers.projection.ProjectionStrategy;
import com.renvinor.renderers.quadtree.CullingVolume;
import com.renvinor.renderers.quadtree.QuadNode;
import com.renvinor.renderers.quadtree.QuadTile;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.utils.Const;
import com.renvinor.utils.Frustum;
import com.renvinor.utils.LongHashMap;
import com.renvinor.utils.TriangleMesh;
import com.renvinor.utils.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class TileTreeBuilder {

	private final Projection projection;
	private final ProjectionStrategy context;
	private final RenderProjection renderProjection;
	private final Options options;

	/**
	 * Set by updateCameraState at the start of findTile and collectVisibleTiles; buildTileDrawData
	 * reads none of them.
	 */
	private double[] mvpMatrix;
	private Point3D cameraPos, focusPoint;
	/**
	 * Target zoom, which is the camera zoom plus the bias, truncated. It is not the same as
	 * findTile's parameter of the same name.
	 */
	private int zoomLevel;
	/**
	 * When preloading is off, preloadFrustum is the same object as frustum. Tiles outside
	 * preloadFrustum are never visited.
	 */
	private Frustum frustum, preloadFrustum;

	/**
	 * Culling volume caches keyed by tile id. Ids from createTileGrid don't depend on the origin,
	 * so each shifted copy of the grid keeps its own pool.
	 */
	private LongHashMap<CullingVolume> centerTiles;
	private LongHashMap<CullingVolume> leftTiles, rightTiles;

	/**
	 * Scratch objects shared by findTile and processTile; each projection call overwrites them.
	 */
	private MutableMapPos tmpMapPos = new MutableMapPos();
	private MutablePoint3D tmpPoint = new MutablePoint3D();

	/**
	 * Focus point in internal and in map coordinates, derived in updateCameraState.
	 */
	private MutableMapPos focusInternal = new MutableMapPos();
	private MutableMapPos focusMapPos = new MutableMapPos();

    public TileTreeBuilder(Projection projection, ProjectionStrategy context,
            Options options) {
        centerTiles = new LongHashMap<CullingVolume>();
        leftTiles = new LongHashMap<CullingVolume>();
        rightTiles = new LongHashMap<CullingVolume>();

        this.projection = projection;
		this.context = context;
		this.renderProjection = context.getRenderProjection();
		this.options = options;
    }
    
    /**
     * Finds the tile containing the given location. The tile is subdivided until the given
     * zoom level is reached, or, if the zoom level is negative, until it is fine enough for
     * the current view.
     * @param cameraState camera state
     * @param loc the wanted location, in the projected space
     * @param zoomLevel the wanted zoom level, or negative to use the view-dependent level
     * @return found tile or null if none was found
     */
	public QuadTile findTile(CameraState cameraState, MapPos loc, int zoomLevel) {
		// Must run first, because the loop below reads focusMapPos, mvpMatrix and this.zoomLevel.
		updateCameraState(cameraState);
		
		List<QuadTile> tiles = createTileGrid(centerTiles, new MapPos(0.0, 0.0));
		
		if (context.isSeamlessPan()) {
			List<QuadTile> leftTiles = createTileGrid(this.leftTiles, new MapPos(-(projection.getBounds().getWidth()), 0.0));
			List<QuadTile> rightTiles = createTileGrid(this.rightTiles, new MapPos(projection.getBounds().getWidth(), 0.0));
			tiles.addAll(leftTiles);
			tiles.addAll(rightTiles);
		}
		
		// The first root tile whose closed bounds contain loc wins. On a shared edge, list order
		// decides.
		for (QuadTile tile : tiles) {
			if (loc.x >= tile.minX &&
					loc.x <= tile.maxX &&
					loc.y >= tile.minY &&
					loc.y <= tile.maxY) {
				// Descends into the child quadrant holding loc. Zoom 24 is the deepest tile
				// returned.
				for (; tile.zoom < 24; tile = new QuadTile(this, tile, tile.quadrantOf(loc))) {
					if (zoomLevel < 0) {
						// Clamping the focus into the tile gives the tile point nearest the focus.
						double x = Utils.toRange(focusMapPos.x, tile.minX, tile.maxX);
						double y = Utils.toRange(focusMapPos.y, tile.minY, tile.maxY);
						projection.toInternal(x, y, 0.0, tmpMapPos);
						renderProjection.project(tmpMapPos.x, tmpMapPos.y, 0.0, tmpPoint);
						double distFactor = Math.pow(2, tile.zoom - options.getTileZoomLevelBias());
						// Dot product with matrix elements 3, 7, 11 and 15, which is clip-space w
						// under column-major storage. It is scaled by 2^(zoom - bias), so zoom 3
						// with bias 0 multiplies it by 8.
						double screenSize = ((tmpPoint.x * mvpMatrix[0 * 4 + 3] +
								tmpPoint.y * mvpMatrix[1 * 4 + 3] +
								tmpPoint.z * mvpMatrix[2 * 4 + 3] +
								cameraState.modelviewProjectionMatrix[3 * 4 + 3]) * distFactor);
						// discard means the tile is still too coarse for the view.
						boolean discard = screenSize <
								context.getUnitScale() * 1E6f * Math.sqrt(2.0);

						// Stops when the tile is fine enough or the target zoom is reached;
						// otherwise the loop subdivides.
						if (!discard || this.zoomLevel <= tile.zoom) {
							return tile;
						}
					}
					else if (zoomLevel <= tile.zoom) {
						return tile;
					}
				}
				return tile;
			}
		}
		
		// Reached only when loc lies outside every root tile.
		return null;
	}

    /**
     * Collects active tiles from the tile hierarchy. Returns a list of the visible tiles
     * and a list of the tiles not in view frustum.
     * @param cameraState contains the camera and projection states for view frustum culling
     * @param activeTiles receives the tiles inside the view frustum
     * @param disabledTiles receives the tiles outside the view frustum
     */
    public void collectVisibleTiles(CameraState cameraState, 
                                  List<QuadTile> activeTiles, List<QuadTile> disabledTiles) {
        // The camera is set first. Sizes are unified among active tiles only, then pushed to
        // children and ancestors. Disabled tiles skip unification.
        updateCameraState(cameraState);
        collectTiles(activeTiles, disabledTiles);
        updateTileSizes(activeTiles);
        unifyTileSizes(activeTiles);
        propagateChildSizes(activeTiles);
        updateTileSizes(disabledTiles);
        propagateChildSizes(disabledTiles);
    }

    private void updateCameraState (CameraState cameraState) {
        this.mvpMatrix = cameraState.modelviewProjectionMatrix;
        this.cameraPos = cameraState.cameraPos;
        this.focusPoint = cameraState.focusPoint;
        // The +0.001 keeps float error from dropping a level: 2.9999 with bias 0 gives 3, while
        // 3.7 truncates to 3.
        this.zoomLevel = (int) (cameraState.zoom + options.getTileZoomLevelBias() + 0.001f);

        // focusPoint is in render space. Unprojecting to internal and converting to map
        // coordinates gives the point used for clamping.
        renderProjection.unproject(focusPoint.x, focusPoint.y, focusPoint.z, focusInternal);
        projection.fromInternal(focusInternal.x, focusInternal.y, 0.0, focusMapPos);

        this.frustum = new Frustum(cameraState.projectionMatrix, cameraState.modelviewMatrix);
        if (!options.isPreloading()) {
            this.preloadFrustum = this.frustum;
        } else {
            // Widen the field of view for preloading tiles around the visible area
            float[] projMat = cameraState.projectionMatrix.clone();
            // Kept at 1 or more so the preload frustum is never narrower. A ratio of 1.5 divides
            // elements 0 and 5 by 1.5, which widens the tangent of both half fields of view by
            // 1.5.
            float scaleFactor = Math.max(1.0f, options.getHalfPreloadFOVTan() / Const.HALF_FOV_TAN_Y);
            projMat[0] /= scaleFactor;
            projMat[5] /= scaleFactor;
            this.preloadFrustum = new Frustum(projMat, cameraState.modelviewMatrix);
        }
    }

	private void collectTiles(List<QuadTile> activeTiles, List<QuadTile> disabledTiles) {
		// Center tiles come first, then left and right, and the output lists follow that order.
		List<QuadTile> tiles = createTileGrid(centerTiles, new MapPos(0.0, 0.0));
		for (QuadTile tile : tiles) {
			processTile(centerTiles, tile, activeTiles, disabledTiles);
		}
		
		if (context.isSeamlessPan()) {
			List<QuadTile> leftTiles = createTileGrid(this.leftTiles, new MapPos(-(projection.getBounds().getWidth()), 0.0));
			List<QuadTile> rightTiles = createTileGrid(this.rightTiles, new MapPos(projection.getBounds().getWidth(), 0.0));
			
			for (QuadTile tile : leftTiles) {
				processTile(this.leftTiles, tile, activeTiles, disabledTiles);
			}
			
			for (QuadTile tile : rightTiles) {
				processTile(this.rightTiles, tile, activeTiles, disabledTiles);
			}
		}
	}
	
	private List<QuadTile> createTileGrid(LongHashMap<CullingVolume> tilePool, MapPos origin) {
		List<QuadTile> tiles = new ArrayList<QuadTile>();
		Bounds bounds = projection.getBounds();
		// Cells are roughly square: bounds twice as wide as tall give a 2 by 1 grid. The max keeps
		// at least one cell per axis.
		int xTiles = Math.max(1, (int) Math.round(bounds.getWidth() / bounds.getHeight()));
		int yTiles = Math.max(1, (int) Math.round(bounds.getHeight() / bounds.getWidth()));
		for (int yIndex = 0; yIndex < yTiles; yIndex++) {
			double minYRatio = (yIndex + 0) / (double) yTiles;
			double maxYRatio = (yIndex + 1) / (double) yTiles;
			for (int xIndex = 0; xIndex < xTiles; xIndex++) {
				double minXRatio = (xIndex + 0) / (double) xTiles;
				double maxXRatio = (xIndex + 1) / (double) xTiles;
				Bounds tileBounds = new Bounds(bounds.left + minXRatio * bounds.getWidth(),
											   bounds.bottom + maxYRatio * bounds.getHeight(),
											   bounds.left + maxXRatio * bounds.getWidth(),
											   bounds.bottom + minYRatio * bounds.getHeight());
				// Ids start after the count of cells minus one: a 1 by 1 grid has id 0, and a 2 by
				// 1 grid has ids 1 and 2.
				QuadTile tile = new QuadTile(this, origin, tileBounds, xIndex, yIndex, yIndex * xTiles + xIndex + xTiles * yTiles - 1);
				tile.cullingVolume = getOrCreateCullingVolume(tilePool, tile);
				tiles.add(tile);
			}
		}
		return tiles;
	}

	
	private void processTile(
			LongHashMap<CullingVolume> tilePool,
			QuadTile tile, List<QuadTile> activeTiles,
			List<QuadTile> disabledTiles) {

		// Tiles beyond zoom 24 are dropped without being listed.
		if (tile.zoom > 24) {
			return;
		}
		// Outside the preload frustum the tile goes into neither list.
		if (!tile.cullingVolume.isVisible(preloadFrustum, cameraPos)) {
			return;
		}

		double projX = Utils.toRange(focusMapPos.x, tile.minX, tile.maxX);
		double projY = Utils.toRange(focusMapPos.y, tile.minY, tile.maxY);
		projection.toInternal(projX, projY, 0.0, tmpMapPos);
		renderProjection.project(tmpMapPos.x, tmpMapPos.y, 0.0, tmpPoint);
		
		// The exact frustum decides between active and disabled, so tiles seen only by the preload
		// frustum end up disabled.
		boolean onscreen = tile.cullingVolume.isVisible(frustum, cameraPos);
		double distFactor = Math.pow(2, tile.zoom - options.getTileZoomLevelBias());
		double screenSize = (tmpPoint.x * mvpMatrix[0 * 4 +
				3] + tmpPoint.y * mvpMatrix[1 * 4 + 3] +
				tmpPoint.z * mvpMatrix[2 * 4 +
						3] +
						mvpMatrix[3 * 4 + 3]) * distFactor;
		if (!onscreen) {
			// If the tile is not in view frustum, its size is estimated from the
			// distance between the camera and the tile point closest to the focus.
			double dx = tmpPoint.x - cameraPos.x;
			double dy = tmpPoint.y - cameraPos.y;
			double dz = tmpPoint.z - cameraPos.z;
			screenSize = 2.0 * Math.sqrt(dx * dx + dy * dy + dz * dz) * distFactor;
		}
		boolean discard = screenSize < context.getUnitScale() * 1E6f * Math.sqrt(2.0);

		// All four children get culling volumes even when this tile becomes a leaf, because
		// propagateChildSizes writes to every child.
		tile.topLeftChild = new QuadTile(this, tile, 0);
		tile.topLeftChild.cullingVolume = getOrCreateCullingVolume(tilePool, tile.topLeftChild);
		tile.topRightChild = new QuadTile(this, tile, 1);
		tile.topRightChild.cullingVolume = getOrCreateCullingVolume(tilePool, tile.topRightChild);
		tile.bottomRightChild = new QuadTile(this, tile, 2);
		tile.bottomRightChild.cullingVolume = getOrCreateCullingVolume(tilePool, tile.bottomRightChild);
		tile.bottomLeftChild = new QuadTile(this, tile, 3);
		tile.bottomLeftChild.cullingVolume = getOrCreateCullingVolume(tilePool, tile.bottomLeftChild);

		if (discard && zoomLevel > tile.zoom) {
			processTile(tilePool, tile.topLeftChild, activeTiles, disabledTiles);
			processTile(tilePool, tile.topRightChild, activeTiles, disabledTiles);
			processTile(tilePool, tile.bottomRightChild, activeTiles, disabledTiles);
			processTile(tilePool, tile.bottomLeftChild, activeTiles, disabledTiles);
		}
		else if (!activeTiles.contains(tile)) {
			// createCullingVolume uses a local of the same name, so this field still holds the
			// clamped point's internal coordinates from above.
			double dx = tmpMapPos.x - focusInternal.x;
			double dy = tmpMapPos.y - focusInternal.y;
			// Distance from the focus point in internal coordinates
			double distSq;
			// Holds the plain Euclidean distance, not its square: dx 3 and dy 4 give 5.
			distSq = Math.sqrt((dx * dx + dy * dy));
			tile.lodDistance = (float) distSq;

			
			if (onscreen) {
			    activeTiles.add(tile);
			} else {
			    disabledTiles.add(tile);
			}
		}
	}

	private void updateTileSizes(List<QuadTile> tiles) {
	    for(QuadTile tile : tiles) {
            // xSegments is the segment count along x (axis 0) and ySegments the count along y
            // (axis 1).
            tile.xSegments = context.getZoomDivisor(projection, tile.zoom, tile.zoom);
            tile.ySegments = context.getZoomDivisor(projection, tile.zoom, tile.zoom);
	    }
	}

	private void unifyTileSizes(List<QuadTile> tiles) {
		// When tile1 spans tile2's x or y extent, its count must be at least tile2's count times
		// the extent ratio, so shared edges get matching vertices. If tile1 is twice as wide and
		// tile2.xSegments is 8, tile1.xSegments becomes at least 16. This compares every pair, so it
		// is quadratic.
		for (QuadTile tile1 : tiles) {
			for (QuadTile tile2: tiles) {
				if (tile1.minX <= tile2.minX && tile1.maxX >= tile2.maxX) {
					// The extent ratio is rounded to an integer. A tile compared with itself gets
					// factor 1 and keeps its count.
					int factor = (int) Math.round((tile1.maxX - tile1.minX) / (tile2.maxX - tile2.minX));
					tile1.xSegments = Math.max(tile1.xSegments, tile2.xSegments * factor);
				}
				if (tile1.minY <= tile2.minY && tile1.maxY >= tile2.maxY) {
					int factor = (int) Math.round((tile1.maxY - tile1.minY) / (tile2.maxY - tile2.minY));
					tile1.ySegments = Math.max(tile1.ySegments, tile2.ySegments * factor);
				}
			}
		}
		// The cap is applied after unification and limits a mesh to 129 by 129 vertices.
		for (QuadTile tile : tiles) {
			tile.xSegments = Math.min(tile.xSegments, 128);
			tile.ySegments = Math.min(tile.ySegments, 128);
		}
	}

	private void propagateChildSizes(List<QuadTile> tiles) {
		for (QuadTile tile : tiles) {
			// Each child gets half the parent's count and at least 1: 16 gives 8, and 1 gives 0,
			// raised to 1.
			tile.bottomLeftChild.xSegments = Math.max(1, tile.xSegments >> 1);
			tile.bottomLeftChild.ySegments = Math.max(1, tile.ySegments >> 1);
			tile.bottomRightChild.xSegments = Math.max(1, tile.xSegments >> 1);
			tile.bottomRightChild.ySegments = Math.max(1, tile.ySegments >> 1);
			tile.topLeftChild.xSegments = Math.max(1, tile.xSegments >> 1);
			tile.topLeftChild.ySegments = Math.max(1, tile.ySegments >> 1);
			tile.topRightChild.xSegments = Math.max(1, tile.xSegments >> 1);
			tile.topRightChild.ySegments = Math.max(1, tile.ySegments >> 1);
			QuadTile parent = tile.parent;
			// Every ancestor takes this leaf's counts. When several leaves share an ancestor, the
			// last one processed wins.
			while (parent != null) {
				parent.xSegments = tile.xSegments;
				parent.ySegments = tile.ySegments;
				tile = parent;
				parent = parent.parent;
			}
		}
	}
	
	public RasterLayer.TileDrawData buildTileDrawData(long id, QuadTile tile, QuadNode node) {
		// An x by y grid has (x+1)(y+1) vertices and 2xy triangles. For 4 by 2 that is 15 vertices
		// and 16 triangles.
		TriangleMesh.Builder meshBuilder = TriangleMesh.builder(
				(tile.xSegments + 1) * (tile.ySegments + 1),
				(tile.xSegments + 1) * (tile.ySegments + 1),
				(tile.xSegments + 1) * (tile.ySegments + 1),
				(tile.xSegments * 2) * (tile.ySegments));
		
		MutablePoint3D posVec = new MutablePoint3D();
		MutableVector3D normVec = new MutableVector3D();
		MutableMapPos mapPos = new MutableMapPos();
		
		// Vertices are written row by row, from minY upward and minX rightward within each row.
		for (int j = 0; j <= tile.ySegments; j++) {
			// Segment counts must be at least 1 here, since they are used as divisors.
			float dy = (float) j / tile.ySegments;
			
			// dy 0 gives minY and dy 1 gives maxY.
			double projY = (1.0f - dy) * tile.minY + dy * tile.maxY;
			
			// Texture coordinates run opposite to the map y axis
			float texY = node.originY + node.size * (1.0f - dy);
			
			for (int i = 0; i <= tile.xSegments; i++) {
				float dx = (float) i / tile.xSegments;
				
				double projX = (1.0f - dx) * tile.minX + dx * tile.maxX;
				
				float texX = node.originX + node.size * dx;
				
				projection.toInternal(projX, projY, 0.0, mapPos);
				renderProjection.project(mapPos.x, mapPos.y, 0.0, posVec);
				// The normal comes from the render-space position just computed.
				renderProjection.setNormal(posVec.x, posVec.y, posVec.z, normVec);
				
				meshBuilder.addVertex(posVec.x, posVec.y, posVec.z);
				meshBuilder.addNormal(normVec.x, normVec.y, normVec.z);
				meshBuilder.addTexCoord(texX, texY);
			}
		}
		

		for (int j = 0; j < tile.ySegments; j++) {
			for (int i = 0; i < tile.xSegments; i++) {
				// With xSegments 4, j 0 and i 0, i0 to i3 are 0, 1, 5 and 6, giving triangles
				// (0,1,5) and (1,6,5) with the same winding.
				int i0 = j * (tile.xSegments + 1) + i + 0;
				int i1 = j * (tile.xSegments + 1) + i + 1;
				int i2 = (j + 1) * (tile.xSegments + 1) + i + 0;
				int i3 = (j + 1) * (tile.xSegments + 1) + i + 1;
				meshBuilder.addTriangle(i0, i1, i2);
				meshBuilder.addTriangle(i1, i3, i2);
			}
		}
		
		TriangleMesh mesh = meshBuilder.build();
		
		// 32/8 is 4 bytes per float. Direct native-order buffers can be handed to the graphics
		// API.
		FloatBuffer texCoordBuffer = ByteBuffer.allocateDirect(
				mesh.getTexCoords().length * 32 / 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The position is reset so readers start at element 0. The cast binds the call to the base
		// Buffer method.
		texCoordBuffer.put(mesh.getTexCoords()); ((Buffer) texCoordBuffer).position(0);
		
		// 16/8 is 2 bytes per short. With counts capped at 128, indices reach at most 129·129 − 1
		// = 16640, which fits in a short.
		ShortBuffer indexBuffer = ByteBuffer.allocateDirect(
				mesh.getTriangleIndices().length * 16 / 8).order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(mesh.getTriangleIndices()); ((Buffer) indexBuffer).position(0);
		
		return new RasterLayer.TileDrawData(id, tile, node, mesh.getVertices(), mesh.getNormals(), texCoordBuffer, indexBuffer);
	}
	
    private CullingVolume getOrCreateCullingVolume(LongHashMap<CullingVolume> tilePool, QuadTile qtile) {
        // Only zooms 0 to 4 are pooled, which is at most 1+4+16+64+256 = 341 volumes per root
        // cell. Deeper tiles get a new volume on every call.
        if (qtile.zoom < 5) {
            // Get the tile for lower zoom levels from the tile cache
            CullingVolume cullingVolume = tilePool.get(qtile.id);
            if (cullingVolume == null) {
                cullingVolume = createCullingVolume(qtile);
                tilePool.put(qtile.id, cullingVolume);
            }
            return cullingVolume;
        }
        
        return createCullingVolume(qtile);
    }

    private CullingVolume createCullingVolume(QuadTile qtile) {
        // Sampling density follows getZoomDivisor for the tile's zoom.
        int xSegments = context.getZoomDivisor(projection, qtile.zoom, qtile.zoom);
        int ySegments = context.getZoomDivisor(projection, qtile.zoom, qtile.zoom);

        MutablePoint3D projPos = new MutablePoint3D();
        MutableVector3D norVec = new MutableVector3D();
        MutableMapPos qtilePos = new MutableMapPos();
        
        // The tile center's render position and normal serve as the volume's reference point and
        // axis.
        projection.toInternal(qtile.centerX, qtile.centerY, 0.0, qtilePos);
        renderProjection.project(qtilePos.x, qtilePos.y, 0.0, projPos);
        renderProjection.setNormal(projPos.x, projPos.y, projPos.z, norVec);
        
        MutablePoint3D tmpPosVec = new MutablePoint3D();
        MutableVector3D tmpNormVec = new MutableVector3D();
        MutableMapPos tmpMapPos = new MutableMapPos();
        float maxAngle = 0.0f;
        
        // An axis-aligned box in render space that grows over every sample point.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (int j = 0; j <= ySegments; j++) {
            double projY = qtile.minY + (double) j / ySegments * (qtile.maxY - qtile.minY);

            for (int i = 0; i <= xSegments; i++) {
                double projX = qtile.minX + (double) i / xSegments * (qtile.maxX - qtile.minX);
                
                projection.toInternal(projX, projY, 0.0, tmpMapPos);
                renderProjection.project(tmpMapPos.x, tmpMapPos.y, 0.0, tmpPosVec);
                minX = Math.min(tmpPosVec.x, minX);
                minY = Math.min(tmpPosVec.y, minY);
                minZ = Math.min(tmpPosVec.z, minZ);
                maxX = Math.max(tmpPosVec.x, maxX);
                maxY = Math.max(tmpPosVec.y, maxY);
                maxZ = Math.max(tmpPosVec.z, maxZ);
                
                // Largest angle between the center normal and the corner normals
                if ((i == 0 || i == xSegments)
                        && (j == 0 || j == ySegments)) {
                    renderProjection.setNormal(tmpPosVec.x, tmpPosVec.y, tmpPosVec.z, tmpNormVec);
                    double dot = norVec.x * tmpNormVec.x + norVec.y
                            * tmpNormVec.y + norVec.z * tmpNormVec.z;
                    // Clamping keeps acos from returning NaN when rounding pushes the dot product
                    // slightly past ±1.
                    float angle = (float) Math.acos(Utils.toRange(dot, -1.0, 1.0));
                    maxAngle = Math.max(maxAngle, angle);
                }
            }
        }
        // The largest corner angle is padded by 10%.
        return new CullingVolume(minX, minY, minZ, maxX, maxY, maxZ,
                new Point3D(projPos), new Vector3D(norVec), maxAngle * 1.1f);
    }

}
