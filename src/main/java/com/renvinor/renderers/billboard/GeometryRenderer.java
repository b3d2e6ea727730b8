/*
 * Draws a layer's visible points, lines and polygons with OpenGL ES 1.x, batching geometries that
 * share an equal active style into one set of vertex buffers. update() regroups the layer's
 * visible elements into per-style batches. draw() rebuilds camera-relative triangle lists for each
 * batch (polygon fill, textured line strips with joins, textured point quads) and draws them in
 * chunks no larger than the GL's vertex limit. drawPicking() builds a flat-colored copy of the
 * same shapes, coloring each geometry with its encoded pick index. update() must run before either
 * draw method so the batches match the current visible set; the private iterators turn a batch's
 * geometry list into the points, edge lists or polygons each builder reads.
 */
package com.renvinor.renderers.billboard;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.CameraState;
import com.renvinor.components.Color;
import com.renvinor.components.Point3D;
import com.renvinor.geometry.Geometry;
import com.renvinor.geometry.Line;
import com.renvinor.geometry.Point;
import com.renvinor.geometry.Polygon;
import com.renvinor.geometry.VectorElement;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.renderers.quadtree.PickBuffer;
import com.renvinor.style.LineStyle;
import com.renvinor.style.PointStyle;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.Style;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.utils.Utils;
import com.renvinor.vectorlayers.GeometryLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders geometries, grouped by their active style.
 */
public class GeometryRenderer implements ElementRenderer {


	/**
	 * Per-style batch: the geometries grouped under one style plus the arrays rebuilt from them on
	 * every draw. Vertex arrays hold 3 floats per vertex, texture coordinates 2 and picking colors
	 * 4 bytes, which the chunked draw loops rely on when they compute offsets.
	 */
	private static class RenderBuffers {
		ArrayList<Geometry> geometries = new ArrayList<Geometry>();
		FloatVertexBuffer pointVertices = new FloatVertexBuffer();
		FloatVertexBuffer pointTexCoords = new FloatVertexBuffer();
		FloatVertexBuffer lineVertices = new FloatVertexBuffer();
		FloatVertexBuffer lineTexCoords = new FloatVertexBuffer();
		FloatVertexBuffer polygonVertices = new FloatVertexBuffer();
		
		/**
		 * Picking arrays run in parallel: vertex k starts at float 3k and its color at byte 4k, so
		 * each geometry must add exactly as many colors as vertices.
		 */
		FloatVertexBuffer pickingVertices = new FloatVertexBuffer();
		ByteVertexBuffer pickingColors = new ByteVertexBuffer();
	}

	private final GeometryLayer layer;
	private final TextureInfoCache textureCache;

	/**
	 * HashMap keyed by Style, so geometries whose styles compare equal share a batch; entries
	 * persist across updates while their style still has geometry, which lets the batch's buffers
	 * be reused.
	 */
	private Map<Style, RenderBuffers> styleBuffers = new HashMap<Style, RenderBuffers>();
	/**
	 * Scratch space for one encoded pick color, overwritten for each geometry in
	 * buildPickingVertices.
	 */
	private byte[] colorBytes = new byte[4];
	/**
	 * Scratch endpoints handed to the frustum's clipLine, which may move them in place; the line
	 * builder reads the clipped values back from these arrays.
	 */
	private double[] point0Coords = new double[3];
	private double[] point1Coords = new double[3];
	
    /**
     * Only the layer and texture cache are kept; no batches exist until the first update().
     */
    public GeometryRenderer(GeometryLayer layer, RenderProjection renderProjection, TextureInfoCache textureCache) {
        this.layer = layer;
        this.textureCache = textureCache;
    }
    
	@Override
	public boolean usesDepthBuffer() {
		return false;
	}

	@Override
	public boolean isReady() {
		// Always reports ready, so callers never wait on this renderer.
		return true;
	}

	@Override
	public void update(GL10 gl) {
		// Stays null when the layer is hidden; a null result from the layer is also turned into an
		// empty list so the grouping below simply adds nothing.
		List<Geometry> elements = null;
		if (layer.isVisible()) {
			elements = layer.getVisibleElements();
		}
		if (elements == null) {
			elements = new ArrayList<Geometry>();
		}

		// With nothing visible every batch is dropped at once; the removal loop further down would
		// reach the same result one entry at a time.
		if (elements.isEmpty() && !styleBuffers.isEmpty()) {
			styleBuffers.clear();
		}
		// Existing batches are emptied rather than discarded, so a style still in use keeps its
		// allocated buffers.
		for (RenderBuffers renderBuffers : styleBuffers.values()) {
			renderBuffers.geometries.clear();
		}
		for (Geometry elem : elements) {
			Style activeStyle = elem.getInternalState().activeStyle;
			// Elements without an active style belong to no batch and are neither drawn nor
			// pickable.
			if (activeStyle == null) {
				continue;
			}
			RenderBuffers buffers = styleBuffers.get(activeStyle);
			if (buffers == null) {
				buffers = new RenderBuffers();
				styleBuffers.put(activeStyle, buffers);
			}
			buffers.geometries.add(elem);
		}
		
		// Clear empty buffers
		Iterator<Map.Entry<Style, RenderBuffers>> iter = styleBuffers.entrySet().iterator();
		while (iter.hasNext()) {
			// A style that received no geometry this update is removed through the iterator, the
			// only way to delete from the map while walking it without a
			// ConcurrentModificationException.
			if (iter.next().getValue().geometries.isEmpty()) {
				iter.remove();
			}
		}
	}

	@Override
	public void release(GL10 gl) {
		// Only the batches are dropped; textures live in the shared cache and are not touched
		// here.
		styleBuffers.clear();
	}


	@Override
	public void draw(GL10 gl, CameraState cameraState) {
		// Largest vertex count one glDrawArrays call may use; each draw loop below splits its
		// array into runs of at most this many vertices.
		int maxBufferSize = GLUtils.getMaxVertexBufferSize(gl);

		// Build buffers
		for (Map.Entry<Style, RenderBuffers> entry : styleBuffers.entrySet()) {
			Style style = entry.getKey();
			RenderBuffers buffers = entry.getValue();
			
			// Which arrays get filled depends on the batch style: a line style may add vertex
			// markers through its point style, and a polygon style may add an outline and markers
			// through its nested styles.
			if (style instanceof PointStyle) {
				PointStyle pointStyle = (PointStyle) style;
				buildPointVertices(buffers, new PointInfoIterator(buffers.geometries), pointStyle, cameraState);
			}
			else if (style instanceof LineStyle) {
				LineStyle lineStyle = (LineStyle) style;
				buildLineVertices(buffers, new LineEdgeIterator(buffers.geometries), lineStyle, cameraState);
				if (lineStyle.pointStyle != null) {
					buildPointVertices(buffers, new EdgePointIterator(buffers.geometries), lineStyle.pointStyle, cameraState);
				}
			}
			else if (style instanceof PolygonStyle) {
				PolygonStyle polygonStyle = (PolygonStyle) style;
				buildPolygonVertices(buffers, new PolygonIterator(buffers.geometries), polygonStyle, cameraState);

				if (polygonStyle.lineStyle != null) {
					buildLineVertices(buffers, new LineEdgeIterator(buffers.geometries), polygonStyle.lineStyle, cameraState);
					if (polygonStyle.lineStyle.pointStyle != null) {
						buildPointVertices(buffers, new EdgePointIterator(buffers.geometries), polygonStyle.lineStyle.pointStyle, cameraState);
					}
				}
			}
			
			// The draw stage cascades by reassigning style: a polygon batch draws its fill, then
			// its line style, then that line style's point style, so outlines and markers land on
			// top of the fill. A null nested style fails the next instanceof and ends the cascade.
			if (style instanceof PolygonStyle) {
				PolygonStyle polygonStyle = (PolygonStyle) style;
				
				Color color = polygonStyle.color;
				// Premultiplied color: red, green and blue are scaled by alpha, e.g. (1, 0.5, 0,
				// 0.5) becomes (0.5, 0.25, 0, 0.5).
				gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
				// Fill is untextured, so texturing and the texture-coordinate array are turned off
				// before drawing.
				gl.glDisable(GL10.GL_TEXTURE_2D);
				// i counts vertices; with a limit of 1000, 2500 vertices would be drawn as runs of
				// 1000, 1000 and 500 starting at vertices 0, 1000 and 2000.
				for (int i = 0; i < buffers.polygonVertices.size() / 3; i += maxBufferSize) {
					int drawNumVertices = Math.min(maxBufferSize, buffers.polygonVertices.size() / 3 - i);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffers.polygonVertices.build(i * 3, drawNumVertices * 3));
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, drawNumVertices);
				}
				
				// Hands the outline style to the line stage; for a polygon batch, lineVertices was
				// built from the polygons' edge lists.
				style = polygonStyle.lineStyle;
			}

			if (style instanceof LineStyle) {
				LineStyle lineStyle = (LineStyle) style;
				
				Color color = lineStyle.color;
				gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				// The line texture is fetched from the cache for the style's texture info each
				// frame before the textured strips are drawn.
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, lineStyle.textureInfo));
				for (int i = 0; i < buffers.lineVertices.size() / 3; i += maxBufferSize) {
					int drawNumVertices = Math.min(maxBufferSize, buffers.lineVertices.size() / 3 - i);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffers.lineVertices.build(i * 3, drawNumVertices * 3));
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					// Texture coordinates are offset by 2 floats per vertex so they stay aligned
					// with the 3-float vertex run starting at the same i.
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buffers.lineTexCoords.build(i * 2, drawNumVertices * 2));
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, drawNumVertices);
				}
				
				// Passes the marker style on; pointVertices for line and polygon batches was built
				// from every vertex of the edges.
				style = lineStyle.pointStyle;
			}

			if (style instanceof PointStyle) {
				PointStyle pointStyle = (PointStyle) style;
				
				Color color = pointStyle.color;
				gl.glColor4f(color.r * color.a, color.g * color.a, color.b * color.a, color.a);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureCache.getTexture(gl, pointStyle.textureInfo));
				for (int i = 0; i < buffers.pointVertices.size() / 3; i += maxBufferSize) {
					int drawNumVertices = Math.min(maxBufferSize, buffers.pointVertices.size() / 3 - i);
					gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffers.pointVertices.build(i * 3, drawNumVertices * 3));
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buffers.pointTexCoords.build(i * 2, drawNumVertices * 2));
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glDrawArrays(GL10.GL_TRIANGLES, 0, drawNumVertices);
				}
			}
		}
		
		// Leaves color at opaque white and the texture-coordinate array off once all batches are
		// drawn.
		gl.glColor4f(1f, 1f, 1f, 1f);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	@Override
	public void drawPicking(GL10 gl, CameraState cameraState, PickBuffer pickBuffer) {
		// Texturing must be off during picking so each fragment carries exactly its encoded
		// per-vertex color.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		int maxBufferSize = GLUtils.getMaxVertexBufferSize(gl);

		// Build buffers
		for (Map.Entry<Style, RenderBuffers> entry : styleBuffers.entrySet()) {
			Style style = entry.getKey();
			RenderBuffers buffers = entry.getValue();

			// Rebuilt from the current camera on every picking pass; each geometry is registered
			// in pickBuffer as its shape is added.
			buildPickingVertices(buffers, buffers.geometries.iterator(), style, cameraState, pickBuffer);

			for (int i = 0; i < buffers.pickingVertices.size() / 3; i += maxBufferSize) {
				int drawNumVertices = Math.min(maxBufferSize, buffers.pickingVertices.size() / 3 - i);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffers.pickingVertices.build(i * 3, drawNumVertices * 3));
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				// Colors use 4 bytes per vertex, so offset i*4 matches the vertex run that starts
				// at i*3.
				gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, buffers.pickingColors.build(i * 4, drawNumVertices * 4));
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, drawNumVertices);
			}
		}
		
		// Turns the per-vertex color array off again so later draws use the glColor4f color.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	/**
	 * Turns each point into a quad of two triangles (6 vertices) centered on the point, spanned by
	 * the point's own u and v direction vectors scaled by half the texture size over zoomPow2.
	 * With a texture 32 wide and zoomPow2 16, the quad reaches 1 unit each way along u. Point
	 * quads carry no frustum test.
	 */
	private void buildPointVertices(RenderBuffers renderBuffers, Iterator<Point.PointInfo> points, PointStyle style, CameraState cameraState) {
		Point3D cameraPos = cameraState.cameraPos;
		// These locals are half extents, whereas point.dx_du and the like are components of the
		// point's direction vectors; the corner math multiplies the two.
		float dx_du = 0.5f * style.textureInfo.width / cameraState.zoomPow2;
		float dx_dv = 0.5f * style.textureInfo.height / cameraState.zoomPow2;

		// Four texture corners stored as u,v pairs in the order 00, 10, 01, 11, matching the four
		// quad corners built below.
		float[] tex = style.textureInfo.texCoords;
		float u00 = tex[0], v00 = tex[1];
		float u10 = tex[2], v10 = tex[3];
		float u01 = tex[4], v01 = tex[5];
		float u11 = tex[6], v11 = tex[7];

		// Cleared on every call, so the quads always reflect the current camera and zoom.
		renderBuffers.pointVertices.clear();
		renderBuffers.pointTexCoords.clear();
		while (points.hasNext()) {
			Point.PointInfo point = points.next();
			// Coordinates relative to the camera position
			float point_x = (float) (point.x - cameraPos.x);
			// Subtracting the camera in double before casting keeps float precision for large
			// world coordinates near the camera.
			float point_y = (float) (point.y - cameraPos.y);
			float point_z = (float) (point.z - cameraPos.z);

			float x00 = -dx_du * point.dx_du - dx_dv * point.dx_dv + point_x;
			float y00 = -dx_du * point.dy_du - dx_dv * point.dy_dv + point_y;
			float z00 = -dx_du * point.dz_du - dx_dv * point.dz_dv + point_z;

			float x10 =  dx_du * point.dx_du - dx_dv * point.dx_dv + point_x;
			float y10 =  dx_du * point.dy_du - dx_dv * point.dy_dv + point_y;
			float z10 =  dx_du * point.dz_du - dx_dv * point.dz_dv + point_z;

			float x01 = -dx_du * point.dx_du + dx_dv * point.dx_dv + point_x;
			float y01 = -dx_du * point.dy_du + dx_dv * point.dy_dv + point_y;
			float z01 = -dx_du * point.dz_du + dx_dv * point.dz_dv + point_z;

			float x11 =  dx_du * point.dx_du + dx_dv * point.dx_dv + point_x;
			float y11 =  dx_du * point.dy_du + dx_dv * point.dy_dv + point_y;
			float z11 =  dx_du * point.dz_du + dx_dv * point.dz_dv + point_z;
	
			// Triangles 00-10-01 and 10-11-01 share the 10 to 01 diagonal and together cover the
			// quad.
			renderBuffers.pointVertices.add(x00, y00, z00); renderBuffers.pointTexCoords.add(u00, v00); // Vertex 0
			renderBuffers.pointVertices.add(x10, y10, z10); renderBuffers.pointTexCoords.add(u10, v10); // Vertex 1
			renderBuffers.pointVertices.add(x01, y01, z01); renderBuffers.pointTexCoords.add(u01, v01); // Vertex 2
			renderBuffers.pointVertices.add(x10, y10, z10); renderBuffers.pointTexCoords.add(u10, v10); // Vertex 3
			renderBuffers.pointVertices.add(x11, y11, z11); renderBuffers.pointTexCoords.add(u11, v11); // Vertex 4
			renderBuffers.pointVertices.add(x01, y01, z01); renderBuffers.pointTexCoords.add(u01, v01); // Vertex 5
		}

 	}
	
	/**
	 * Float Euclidean length, used to measure edges and how far clipping moved an endpoint.
	 */
	private static float vectorLength(double x, double y, double z) {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Turns each edge into a quad 2*dx_dv wide along the edge's side vector, with u running across
	 * the width and, for textures more than one pixel tall, v running along the length so the
	 * pattern repeats down the line. When lineJoinMode is not 0, triangles are added at each
	 * vertex to fill the gap between consecutive quads.
	 */
	private void buildLineVertices(RenderBuffers renderBuffers, Iterator<ArrayList<Line.EdgeInfo>> polylines, LineStyle style, CameraState cameraState) {
		Point3D cameraPos = cameraState.cameraPos;
		float[] tex = style.textureInfo.texCoords;
		float dx_dv = 0.5f * style.textureInfo.width / cameraState.zoomPow2;
		// Span of v across the texture region, from corner 00 to corner 11.
		float v_factor = tex[7] - tex[1];
		// Only textures taller than one row get frustum clipping and length-based v; otherwise
		// every edge is emitted whole with v fixed to tex[1] and tex[7].
		boolean doClip = style.textureInfo.bitmap.getHeight() > 1;

		renderBuffers.lineVertices.clear();
		renderBuffers.lineTexCoords.clear();
		while (polylines.hasNext()) {
			ArrayList<Line.EdgeInfo> edges = polylines.next();
			// Reset per polyline, so each geometry starts its pattern at v offset 0.
			float totalLength = 0;
			
			// First edge of the current contour, used for closing joins
			Line.EdgeInfo contourFirstEdge = null;
			for (int edgeIdx = 0; edgeIdx < edges.size(); edgeIdx++) {
				Line.EdgeInfo edge = edges.get(edgeIdx);

				Point.PointInfo point0 = edge.point0;
				Point.PointInfo point1 = edge.point1;
				
				float point0_x = (float) (point0.x - cameraPos.x);
				float point0_y = (float) (point0.y - cameraPos.y);
				float point0_z = (float) (point0.z - cameraPos.z);
				float point1_x = (float) (point1.x - cameraPos.x);
				float point1_y = (float) (point1.y - cameraPos.y);
				float point1_z = (float) (point1.z - cameraPos.z);
				// The strip's left side uses u from corner 00 and its right side u from corner 11.
				float u00 = tex[0], v00 = tex[1];
				float u10 = tex[6], v10 = tex[7];

				if (doClip) {
					// Clip line against frustum
					point0Coords[0] = edge.point0.x;
					point0Coords[1] = edge.point0.y;
					point0Coords[2] = edge.point0.z;
					point1Coords[0] = edge.point1.x;
					point1Coords[1] = edge.point1.y;
					point1Coords[2] = edge.point1.z;
					// The length is added before the frustum test, so skipped edges still advance
					// the pattern position along the line. The v values below start from the
					// length before this edge.
					float edgeLength = vectorLength(point1Coords[0] - point0Coords[0], point1Coords[1] - point0Coords[1], point1Coords[2] - point0Coords[2]);
					totalLength += edgeLength;
					
					// Skip edges outside the frustum
					if (!cameraState.frustum.clipLine(point0Coords, point1Coords, dx_dv)) {
						continue;
					}
					
					// Positions are rebuilt from the clipped endpoints so the quad covers only the
					// visible part.
					point0_x = (float) (point0Coords[0] - cameraPos.x);
					point0_y = (float) (point0Coords[1] - cameraPos.y);
					point0_z = (float) (point0Coords[2] - cameraPos.z);
					point1_x = (float) (point1Coords[0] - cameraPos.x);
					point1_y = (float) (point1Coords[1] - cameraPos.y);
					point1_z = (float) (point1Coords[2] - cameraPos.z);

					// Texture v coordinates follow the distance along the line
					float startT = (vectorLength(point0Coords[0] - edge.point0.x, point0Coords[1] - edge.point0.y, point0Coords[2] - edge.point0.z) + totalLength - edgeLength) * v_factor / dx_dv / 2.0f;
					float endT = (vectorLength(point1Coords[0] - edge.point0.x, point1Coords[1] - edge.point0.y, point1Coords[2] - edge.point0.z) + totalLength - edgeLength) * v_factor / dx_dv / 2.0f;

					// Subtracting the same whole number from both ends keeps v close to zero while
					// leaving endT - startT unchanged; in the example v00 becomes 0 and v10
					// becomes 1.
					v10 = endT - (float) Math.floor(startT);
					v00 = startT - (float) Math.floor(startT);
				}
				
				// Vertex 0
				renderBuffers.lineVertices.add(point0_x - edge.dx_dv * dx_dv, point0_y - edge.dy_dv * dx_dv, point0_z - edge.dz_dv * dx_dv); renderBuffers.lineTexCoords.add(u00, v00);
				// Vertex 1
				renderBuffers.lineVertices.add(point0_x + edge.dx_dv * dx_dv, point0_y + edge.dy_dv * dx_dv, point0_z + edge.dz_dv * dx_dv); renderBuffers.lineTexCoords.add(u10, v00);
				// Vertex 2
				renderBuffers.lineVertices.add(point1_x - edge.dx_dv * dx_dv, point1_y - edge.dy_dv * dx_dv, point1_z - edge.dz_dv * dx_dv); renderBuffers.lineTexCoords.add(u00, v10);
				// Vertex 3
				renderBuffers.lineVertices.add(point0_x + edge.dx_dv * dx_dv, point0_y + edge.dy_dv * dx_dv, point0_z + edge.dz_dv * dx_dv); renderBuffers.lineTexCoords.add(u10, v00);
				// Vertex 4
				renderBuffers.lineVertices.add(point1_x + edge.dx_dv * dx_dv, point1_y + edge.dy_dv * dx_dv, point1_z + edge.dz_dv * dx_dv); renderBuffers.lineTexCoords.add(u10, v10);
				// Vertex 5
				renderBuffers.lineVertices.add(point1_x - edge.dx_dv * dx_dv, point1_y - edge.dy_dv * dx_dv, point1_z - edge.dz_dv * dx_dv); renderBuffers.lineTexCoords.add(u00, v10);
				
				// Join mode 0 means no joins
				if (style.lineJoinMode != 0) {
					// contourFirstEdge is null when this edge begins a new contour, which then
					// makes the edge its own first edge.
					Line.EdgeInfo firstEdge = (contourFirstEdge == null) ? edge : contourFirstEdge;
					Line.EdgeInfo nextEdge;
					// When the edge closes the contour, join it to the first edge, otherwise to the next one
					if (edge.point1.x == firstEdge.point0.x && edge.point1.y == firstEdge.point0.y && edge.point1.z == firstEdge.point0.z) {
						contourFirstEdge = null;
						nextEdge = firstEdge;
					}
					else {
						// The last edge of an open polyline has no following edge, so no join is
						// added.
						if (edgeIdx + 1 >= edges.size()) {
							contourFirstEdge = firstEdge;
							continue;
						}
						contourFirstEdge = firstEdge;
						nextEdge = edges.get(edgeIdx + 1);
					}
					
					// Check on which side to add vertices
					double cross_x = edge.dy_dv * nextEdge.dz_dv - edge.dz_dv * nextEdge.dy_dv;
					double cross_y = edge.dz_dv * nextEdge.dx_dv - edge.dx_dv * nextEdge.dz_dv;
					double cross_z = edge.dx_dv * nextEdge.dy_dv - edge.dy_dv * nextEdge.dx_dv;
					// The cross product of the two side vectors, dotted with the next edge's dx_dh
					// vector, has a sign that picks the strip side for the join wedge.
					double cross_norm = cross_x * nextEdge.dx_dh + cross_y * nextEdge.dy_dh + cross_z * nextEdge.dz_dh;
					
					Line.EdgeInfo sideEdge;
					float sideEdgeWidth;
					// On a negative turn the wedge sits on the -dx_dv side and sweeps from the
					// next edge's side vector to this edge's; otherwise the edges swap roles and
					// the wedge sits on the +dx_dv side.
					if (cross_norm < 0) {
						sideEdge = edge;
						sideEdgeWidth = -dx_dv;
					}
					else {
						sideEdge = nextEdge;
						nextEdge = edge;
						sideEdgeWidth = dx_dv;
					}
					
					// First outer point of the join
					point0_x = point1_x + nextEdge.dx_dv * sideEdgeWidth;
					// point0 is reused as the wedge's starting outer corner; this edge's quad has
					// already been emitted, so its old value is no longer needed.
					point0_y = point1_y + nextEdge.dy_dv * sideEdgeWidth;
					point0_z = point1_z + nextEdge.dz_dv * sideEdgeWidth;
			
					// A bevel adds one triangle from the first outer corner to the other edge's
					// outer corner and back to the shared vertex; the shared vertex takes the
					// middle u so it matches the strip's center.
					if (style.lineJoinMode == 1) {
						// Bevel join
						float bevel_x = point1_x + sideEdge.dx_dv * sideEdgeWidth;
						float bevel_y = point1_y + sideEdge.dy_dv * sideEdgeWidth;
						float bevel_z = point1_z + sideEdge.dz_dv * sideEdgeWidth;
						//Vertex 0
						renderBuffers.lineVertices.add(point0_x, point0_y, point0_z); renderBuffers.lineTexCoords.add(u10, v10);
						// Vertex 1
						renderBuffers.lineVertices.add(bevel_x, bevel_y, bevel_z); renderBuffers.lineTexCoords.add(u10, v10);
						// Vertex 2
						renderBuffers.lineVertices.add(point1_x, point1_y, point1_z); renderBuffers.lineTexCoords.add((u00 + u10) / 2.0f, v10);
					}
					else {
						// Round join: triangle fan between the two sides
						double cangle = edge.dx_dv * sideEdge.dx_dv + edge.dy_dv * sideEdge.dy_dv + edge.dz_dv * sideEdge.dz_dv;
						// Clamping keeps rounding from pushing the dot product outside [-1, 1],
						// where acos would return NaN.
						cangle = Utils.toRange(cangle, -1.0, 1.0);
						// Angle in degrees scaled by the line width
						int joinFanCount = (int) Math.ceil((float) Math.acos(cangle) * 57.29578f * style.textureInfo.width * 4e-07f);
						
						for (int i = 0; i < joinFanCount; i++) {
							// t runs from 1/n up to 1, blending from the starting side vector
							// toward sideEdge's; normalizing and scaling by the width keeps every
							// fan point dx_dv from the joint, and the last one lands on sideEdge's
							// outer corner.
							float t = (float) (i + 1) / joinFanCount;
							float rx = sideEdge.dx_dv * t + nextEdge.dx_dv * (1.0f - t);
							float ry = sideEdge.dy_dv * t + nextEdge.dy_dv * (1.0f - t);
							float rz = sideEdge.dz_dv * t + nextEdge.dz_dv * (1.0f - t);
							
							float rlength =(float) Math.sqrt(rx * rx + ry * ry + rz * rz);
							float join_x = rx * sideEdgeWidth / rlength + point1_x;
							float join_y = ry * sideEdgeWidth / rlength + point1_y;
							float join_z = rz * sideEdgeWidth / rlength + point1_z;
	
							//Vertex 0
							renderBuffers.lineVertices.add(point0_x, point0_y, point0_z); renderBuffers.lineTexCoords.add(u10, v10);
							// Vertex 1
							renderBuffers.lineVertices.add(join_x, join_y, join_z); renderBuffers.lineTexCoords.add(u10, v10);
							// Vertex 2
							renderBuffers.lineVertices.add(point1_x, point1_y, point1_z); renderBuffers.lineTexCoords.add((u00 + u10) / 2.0f, v10);
	
							// Next triangle.
							point0_x = join_x;
							point0_y = join_y;
							point0_z = join_z;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The polygon's internal state already holds a triangle list as flat x,y,z floats relative to
	 * its origin; each vertex is shifted by the origin-to-camera offset, so every three vertices
	 * drawn form one fill triangle.
	 */
	private void buildPolygonVertices(RenderBuffers renderBuffers, Iterator<Polygon> polygons, PolygonStyle style, CameraState cameraState) {
		Point3D cameraPos = cameraState.cameraPos;
		renderBuffers.polygonVertices.clear();
		while (polygons.hasNext()) {
			Polygon poly = polygons.next();
			Polygon.PolygonInternalState state = poly.getInternalState();
			// The origin-minus-camera offset is computed in double before the cast, so the stored
			// float vertices only need to be small offsets.
			float originX = (float) (state.origin.x - cameraPos.x);
			float originY = (float) (state.origin.y - cameraPos.y);
			float originZ = (float) (state.origin.z - cameraPos.z);
		
			float[] vertices = state.vertices;
			// A vertices array whose length is not a multiple of 3 drops its trailing floats.
			int numberOfVertices = vertices.length / 3;
			for (int i = 0; i < numberOfVertices; i++) {
				renderBuffers.polygonVertices.add(vertices[i * 3 + 0] + originX, vertices[i * 3 + 1] + originY, vertices[i * 3 + 2] + originZ);
			}
		}
	}

	/**
	 * Builds the same shapes as draw() but untextured, unclipped and without joins, sized by the
	 * style's picking size or width; every vertex of one geometry then gets that geometry's pick
	 * color.
	 */
	private void buildPickingVertices(RenderBuffers renderBuffers, Iterator<Geometry> geometries, Style style, CameraState cameraState, PickBuffer pickBuffer) {
		Point3D cameraPos = cameraState.cameraPos;
		renderBuffers.pickingVertices.clear();
		renderBuffers.pickingColors.clear();
		while (geometries.hasNext()) {
			Geometry geometry = geometries.next();
			int pickingVertexNum = 0;

			if (geometry instanceof Point) {
				Point point = (Point) geometry;
				PointStyle pointStyle = (PointStyle) style;
				Point.PointInternalState state = point.getInternalState();
				
				float dx_du = 0.5f * pointStyle.pickingSize / cameraState.zoomPow2;
				// Both half extents come from pickingSize, giving a square: pickingSize 40 at
				// zoomPow2 4 gives half extent 5, a square 10 units across.
				float dx_dv = 0.5f * pointStyle.pickingSize / cameraState.zoomPow2;
	
				Point.PointInfo pointInfo = state.point;
				float point_x = (float) (pointInfo.x - cameraPos.x);
				float point_y = (float) (pointInfo.y - cameraPos.y);
				float point_z = (float) (pointInfo.z - cameraPos.z);
	
				float x00 = -dx_du * pointInfo.dx_du - dx_dv * pointInfo.dx_dv + point_x;
				float y00 = -dx_du * pointInfo.dy_du - dx_dv * pointInfo.dy_dv + point_y;
				float z00 = -dx_du * pointInfo.dz_du - dx_dv * pointInfo.dz_dv + point_z;
	
				float x10 =  dx_du * pointInfo.dx_du - dx_dv * pointInfo.dx_dv + point_x;
				float y10 =  dx_du * pointInfo.dy_du - dx_dv * pointInfo.dy_dv + point_y;
				float z10 =  dx_du * pointInfo.dz_du - dx_dv * pointInfo.dz_dv + point_z;
	
				float x01 = -dx_du * pointInfo.dx_du + dx_dv * pointInfo.dx_dv + point_x;
				float y01 = -dx_du * pointInfo.dy_du + dx_dv * pointInfo.dy_dv + point_y;
				float z01 = -dx_du * pointInfo.dz_du + dx_dv * pointInfo.dz_dv + point_z;
	
				float x11 =  dx_du * pointInfo.dx_du + dx_dv * pointInfo.dx_dv + point_x;
				float y11 =  dx_du * pointInfo.dy_du + dx_dv * pointInfo.dy_dv + point_y;
				float z11 =  dx_du * pointInfo.dz_du + dx_dv * pointInfo.dz_dv + point_z;
		
				renderBuffers.pickingVertices.add(x00, y00, z00); // Vertex 0
				renderBuffers.pickingVertices.add(x10, y10, z10); // Vertex 1
				renderBuffers.pickingVertices.add(x01, y01, z01); // Vertex 2
				renderBuffers.pickingVertices.add(x10, y10, z10); // Vertex 3
				renderBuffers.pickingVertices.add(x11, y11, z11); // Vertex 4
				renderBuffers.pickingVertices.add(x01, y01, z01); // Vertex 5
				pickingVertexNum += 6;
			}
			else if (geometry instanceof Line) {
				Line line = (Line) geometry;
				LineStyle lineStyle = (LineStyle) style;
	
				// Half the picking width in world units at the current zoom, which can differ from
				// the visible line width.
				float dx_dv = 0.5f * lineStyle.pickingWidth / cameraState.zoomPow2;
				
				ArrayList<Line.EdgeInfo> edges = line.getInternalState().edges;
				for (int edgeIdx = 0; edgeIdx < edges.size(); edgeIdx++) {
					Line.EdgeInfo edge = edges.get(edgeIdx);
					
					Point.PointInfo point0 = edge.point0;
					Point.PointInfo point1 = edge.point1;
					
					float point0_x = (float) (point0.x - cameraPos.x);
					float point0_y = (float) (point0.y - cameraPos.y);
					float point0_z = (float) (point0.z - cameraPos.z);
					float point1_x = (float) (point1.x - cameraPos.x);
					float point1_y = (float) (point1.y - cameraPos.y);
					float point1_z = (float) (point1.z - cameraPos.z);

					// Vertex 0
					renderBuffers.pickingVertices.add(point0_x - edge.dx_dv * dx_dv, point0_y - edge.dy_dv * dx_dv, point0_z - edge.dz_dv * dx_dv);
					// Vertex 1
					renderBuffers.pickingVertices.add(point0_x + edge.dx_dv * dx_dv, point0_y + edge.dy_dv * dx_dv, point0_z + edge.dz_dv * dx_dv);
					// Vertex 2
					renderBuffers.pickingVertices.add(point1_x - edge.dx_dv * dx_dv, point1_y - edge.dy_dv * dx_dv, point1_z - edge.dz_dv * dx_dv);
					// Vertex 3
					renderBuffers.pickingVertices.add(point0_x + edge.dx_dv * dx_dv, point0_y + edge.dy_dv * dx_dv, point0_z + edge.dz_dv * dx_dv);
					// Vertex 4
					renderBuffers.pickingVertices.add(point1_x + edge.dx_dv * dx_dv, point1_y + edge.dy_dv * dx_dv, point1_z + edge.dz_dv * dx_dv);
					// Vertex 5
					renderBuffers.pickingVertices.add(point1_x - edge.dx_dv * dx_dv, point1_y - edge.dy_dv * dx_dv, point1_z - edge.dz_dv * dx_dv);
				}
				// Six vertices per edge, matching what the loop above added.
				pickingVertexNum += line.getInternalState().edges.size() * 6;
			}
			else if (geometry instanceof Polygon) {
				Polygon poly = (Polygon) geometry;
				Polygon.PolygonInternalState state = poly.getInternalState();
			
				float originX = (float) (state.origin.x - cameraPos.x);
				float originY = (float) (state.origin.y - cameraPos.y);
				float originZ = (float) (state.origin.z - cameraPos.z);
			
				float[] vertices = state.vertices;
				int numberOfVertices = vertices.length / 3;
				for (int i = 0; i < numberOfVertices; i++) {
					renderBuffers.pickingVertices.add(vertices[i * 3 + 0] + originX, vertices[i * 3 + 1] + originY, vertices[i * 3 + 2] + originZ);
				}
				// Polygon triangles are reused directly, one pick vertex per stored vertex.
				pickingVertexNum += numberOfVertices;
			}

			// Encode picking index and assign color value to buffer vertices			
			ColorUtils.encodeIntAsColor(pickBuffer.add(geometry), colorBytes);
			// One color per vertex added for this geometry, keeping colors in step with
			// pickingVertices.
			for (int i = 0; i < pickingVertexNum; i++) {
				renderBuffers.pickingColors.add(colorBytes[0], colorBytes[1], colorBytes[2], colorBytes[3]);
			}
		}
	}
	
	@Override
	public Point3D getPosition(VectorElement elem, CameraState cameraState, Point3D offset) {
		// No offsetting is done
		return offset;
	}

	/**
	 * Yields the PointInfo of each geometry in the batch, casting every one to Point; remove()
	 * does nothing.
	 */
	private static class PointInfoIterator implements Iterator<Point.PointInfo> {
		private Iterator<Geometry> geometryIterator;
	
		public PointInfoIterator(List<Geometry> points) {
			this.geometryIterator = points.iterator();
		}

		public Point.PointInfo nextPointInfo() {
			return ((Point) geometryIterator.next()).getInternalState().point;
		}

		@Override
		public boolean hasNext() {
			return geometryIterator.hasNext();
		}

		@Override
		public void remove() {
		}

		@Override
		public Point.PointInfo next() {
			return nextPointInfo();
		}
	}

	/**
	 * Yields each line's or polygon's edge list; any other geometry yields null.
	 */
	private static class LineEdgeIterator implements Iterator<ArrayList<Line.EdgeInfo>> {
		private Iterator<Geometry> geometryIterator;
	
		public LineEdgeIterator(List<Geometry> lines) {
			this.geometryIterator = lines.iterator();
		}

		public ArrayList<Line.EdgeInfo> nextEdges() {
			Geometry geometry = geometryIterator.next();
			if (geometry instanceof Line) {
				return ((Line) geometry).getInternalState().edges;
			}
			else if (geometry instanceof Polygon) {
				return ((Polygon) geometry).getInternalState().edges;
			}
			return null;
		}

		@Override
		public boolean hasNext() {
			return geometryIterator.hasNext();
		}

		@Override
		public void remove() {
		}

		@Override
		public ArrayList<Line.EdgeInfo> next() {
			return nextEdges();
		}
	}

	/**
	 * Yields every vertex of every line and polygon. A line with n edges gives point0 of its first
	 * edge then point1 of each edge, n+1 points; a polygon gives only each edge's point1, n
	 * points, since its ring ends where it starts. hasNext() must run before each next(), because
	 * only hasNext() moves on to the next geometry.
	 */
	private static class EdgePointIterator implements Iterator<Point.PointInfo> {
		private Iterator<Geometry> geometryIterator;
		private ArrayList<Line.EdgeInfo> currentLineEdges;
		private int edgeIndex;
	
		public EdgePointIterator(List<Geometry> points) {
			this.geometryIterator = points.iterator();
			this.currentLineEdges = null;
			this.edgeIndex = -1;
		}

		/**
		 * edgeIndex -2 means the line's start point is still pending: incrementing to -1 returns
		 * edge 0's point0, and the following calls return point1 of edges 0, 1 and so on.
		 */
		public Point.PointInfo nextPoint() {
			edgeIndex++;
			if (edgeIndex < 0) {
				return currentLineEdges.get(0).point0;
			}
			return currentLineEdges.get(edgeIndex).point1;
		}

		@Override
		public boolean hasNext() {
			// Skips exhausted or edgeless geometries; a line with two edges is loaded with
			// edgeIndex -2 and passes three times before the loop moves on.
			while (this.currentLineEdges == null || edgeIndex + 1 >= this.currentLineEdges.size()) {
				if (!geometryIterator.hasNext()) {
					return false;
				}
				Geometry geometry = geometryIterator.next();
				if (geometry instanceof Line) {
					// Lines also emit the start point of their first edge
					this.currentLineEdges = ((Line) geometry).getInternalState().edges;
					// Only lines with at least one edge get the -2 start marker; an empty line
					// gets -1, so the loop moves straight to the next geometry.
					edgeIndex = this.currentLineEdges.size() > 0 ? -2 : -1;
				}
				else if (geometry instanceof Polygon) {
					this.currentLineEdges = ((Polygon) geometry).getInternalState().edges;
					edgeIndex = -1;
				}
			}

			return true;
		}

		@Override
		public void remove() {
		}

		@Override
		public Point.PointInfo next() {
			return nextPoint();
		}
	}

	/**
	 * Yields each geometry in the batch cast to Polygon; remove() does nothing.
	 */
	private static class PolygonIterator implements Iterator<Polygon> {
		private Iterator<Geometry> geometryIterator;
	
		public PolygonIterator(List<Geometry> polygons) {
			this.geometryIterator = polygons.iterator();
		}

		public Polygon nextPolygon() {
			return (Polygon) geometryIterator.next();
		}

		@Override
		public boolean hasNext() {
			return geometryIterator.hasNext();
		}

		@Override
		public void remove() {
		}

		@Override
		public Polygon next() {
			return nextPolygon();
		}
	}
}
