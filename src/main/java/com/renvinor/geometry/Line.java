package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Line geometry object.
 * Vertices are added to the line in the same order as they are in the vertex list.
 */
public class Line extends Geometry {
	private List<MapPos> vertices;

	/**
	 * Line element constructor. A line element requires vertices (at least 2) and a LineStyle.
	 * @param vertexList list of vertices
	 * @param label optional text label
	 * @param style line style
	 * @param elementId optional element identifier
	 */
	public Line(List<MapPos> vertexList, Label label, LineStyle style, Object elementId) {
		this(vertexList, label, new StyleSet<LineStyle>(style), elementId);
	}
	
	/**
	 * Line element constructor with style set. A line element requires vertices (at least 2) and a LineStyle.
	 * @param vertexList list of vertices
	 * @param label optional text label
	 * @param styleSet active line style set
	 * @param elementId optional element identifier
	 */
	public Line(List<MapPos> vertexList, Label label, StyleSet<LineStyle> styleSet, Object elementId) {
		super(label, styleSet, elementId);
		
		// Fewer than 2 vertices cannot form a segment.
		if (vertexList.size() < 2) {
			throw new RuntimeException("Line requires at least 2 vertices!");
		}
		
		// The list is copied, so later changes to the caller's list do not reach this line.
		vertices = new ArrayList<MapPos>(vertexList);
	}

	/**
	 * Returns the line style set.
	 * @return style set that is used for the current line.
	 */
	@Override
	public StyleSet<LineStyle> getStyleSet() {
		return (StyleSet<LineStyle>) styleSet;
	}
	
	/**
	 * Sets the style of the line to be displayed on the map. 
	 * @param style line style, style set will be overwritten by this style object
	 */
	public void setStyle(LineStyle style) {
		setStyleSet(new StyleSet<LineStyle>(style));
	}

	/**
	 * Sets the style set of the line to be displayed on the map. 
	 * @param styleSet active line style
	 */
	public void setStyleSet(StyleSet<LineStyle> styleSet) {
		if (!styleSet.equals(this.styleSet)) {
			this.styleSet = styleSet;
			notifyElementChanged();
		}
	}

	/**
	 * Return the list of vertices that define the line. Vertices are defined in the active projection of the map.
	 * @return list of vertices of the line.
	 */
	public List<MapPos> getVertexList() {
		// The view is read-only, so every change goes through setVertexList and raises
		// notifyElementChanged.
		return Collections.unmodifiableList(vertices);
	}
	
	/**
	 * Changes the list of vertices of the line. Vertices are defined in the active projection of the map.
	 * @param vertexList new list of vertices.
	 */
	public void setVertexList(List<MapPos> vertexList) {
		if (vertexList.size() < 2) {
			throw new RuntimeException("Line requires at least 2 vertices!");
		}

		// An equal list is ignored, so no change notification is raised.
		if (!vertexList.equals(vertices)) {
			vertices = new ArrayList<MapPos>(vertexList);
			notifyElementChanged();
		}
	}
	
	@Override
	public LineInternalState getInternalState() {
		return (LineInternalState) internalState;
	}
	
	@Override
	public void calculateInternalState() {
		// This requires an attached layer with a render projection; getInternalEnvelope instead
		// returns null when the projection is missing.
		RenderProjection renderProjection = layer.getRenderProjection();
		
		ArrayList<MapPos> internalPoses = new ArrayList<MapPos>(vertices.size() + 1);
		toInternalPositions(layer.getProjection(), vertices, internalPoses);
		
		ArrayList<EdgeInfo> edges = new ArrayList<EdgeInfo>(vertices.size());
		// With polygon false the first vertex has no predecessor, so n vertices give n-1 segments
		// and no closing edge. Each segment may add several edges after tessellation.
		buildEdges(renderProjection, internalPoses, edges, false);
		
		Point3D midpoint = calculateMidpoint(edges);

		setInternalState(new LineInternalState(midpoint, edges, getInternalEnvelope()));
	}

	@Override
	public Envelope getInternalEnvelope() {
		RenderProjection renderProjection = layer.getRenderProjection();
		if (renderProjection == null) {
			return null;
		}
		
		ArrayList<MapPos> internalPoses = new ArrayList<MapPos>(vertices.size() + 1);
		toInternalPositions(layer.getProjection(), vertices, internalPoses);
		
		return calculateEnvelope(renderProjection, internalPoses, false);
	}

	static void toInternalPositions(final Projection projection, final List<MapPos> poses, List<MapPos> internalPoses) {
		for (MapPos pos : poses) {
			internalPoses.add(projection.toInternal(pos.x, pos.y));
		}
	}

	/**
	 * For a polygon, the walk starts from the last vertex so that the closing segment (last to
	 * first) is built. A segment whose local frame fails the unit-length check from both ends adds
	 * no edges.
	 */
	static void buildEdges(final RenderProjection projection, final List<MapPos> poses, List<EdgeInfo> edges, boolean polygon) {
		ArrayList<Point3D> localPoints = new ArrayList<Point3D>();
		
		Point3D point0 = null;
		if (polygon && poses.size() > 0) {
			point0 = projection.project(poses.get(poses.size() - 1));
		}
		for (MapPos pos1 : poses) {
			Point3D point1 = projection.project(pos1);
			if (point0 != null) {
				localPoints.clear();
				projection.tesselateLine(point0, point1, localPoints);
				
				double[] matrix = projection.getLocalFrameMatrix(localPoints.get(0));
				// This requires the first three matrix entries to have a squared length within
				// 1e-6 of 1. If that fails, the segment is retried from its other end, which
				// reverses the direction of its edges.
				if (!(matrix[0] * matrix[0] + matrix[1] * matrix[1] + matrix[2] * matrix[2] >= 0.999999 && matrix[0] * matrix[0] + matrix[1] * matrix[1] + matrix[2] * matrix[2] <= 1.000001)) { // very inexact orthonormality
					Collections.reverse(localPoints);
					matrix = projection.getLocalFrameMatrix(localPoints.get(0));
					if (!(matrix[0] * matrix[0] + matrix[1] * matrix[1] + matrix[2] * matrix[2] >= 0.999999 && matrix[0] * matrix[0] + matrix[1] * matrix[1] + matrix[2] * matrix[2] <= 1.000001)) { // very inexact orthonormality again
						// The segment is dropped, but point0 still advances, so the next segment
						// starts at this vertex.
						point0 = point1;
						continue;
					}
				}
				
				Point3D prevPoint = null;
				Point.PointInfo prevInfo = null;
				for (Point3D point : localPoints) {
					// The info takes the frame as carried to this point; after a step it is taken
					// again below, once the frame has been translated.
					Point.PointInfo info = new Point.PointInfo(point, matrix);
					
					// Repeated consecutive points add no edge, which avoids normalizing a
					// zero-length cross product.
					if (prevPoint != null && !point.equals(prevPoint)) {
						double[] trans = projection.getTranslateMatrix(prevPoint, point, 1);
						double[] tmpMatrix = new double[16];
						// The frame is carried along the tessellated path by translation rather
						// than recomputed at each point.
						Matrix.multiplyMM(tmpMatrix, 0, trans, 0, matrix, 0);
						matrix = tmpMatrix;
						info = new Point.PointInfo(point, matrix);
						Vector3D dv = new Vector3D(prevPoint, point);
						Vector3D dh = new Vector3D(matrix[8], matrix[9], matrix[10]);
						// The normalized cross product of the edge vector and the frame's third
						// column is what the dx_dv..dz_dv fields of EdgeInfo store.
						Vector3D dn = Vector3D.crossProduct(dv, dh).getNormalized();
						edges.add(new EdgeInfo(prevInfo, info, dn, dh));
					}
					
					prevPoint = point;
					prevInfo = info;
				}
			}
			point0 = point1;
		}
	}

	/**
	 * Tessellated points are unprojected, so the envelope covers curved segments and not only the
	 * vertices. Unlike buildEdges, no segment is skipped here.
	 */
	static Envelope calculateEnvelope(final RenderProjection projection, final List<MapPos> poses, boolean polygon) {
		MutableEnvelope envelope = new MutableEnvelope();
		ArrayList<Point3D> localPoints = new ArrayList<Point3D>();

		Point3D point0 = null;
		if (polygon && poses.size() > 0) {
			point0 = projection.project(poses.get(poses.size() - 1));
		}
		for (MapPos pos1 : poses) {
			Point3D point1 = projection.project(pos1);
			if (point0 != null) {
				localPoints.clear();
				projection.tesselateLine(point0, point1, localPoints);
				
				for (Point3D point : localPoints) {
					MapPos unprojPos = projection.unproject(point);
					envelope.add(unprojPos.x, unprojPos.y);
				}
			}
			point0 = point1;
		}

		return new Envelope(envelope);
	}

	/**
	 * The result is the point halfway along the total edge length. For edges of length 3 and 5,
	 * half is 4, giving 20% along the second edge. With no edges the result is new Point3D().
	 */
	static Point3D calculateMidpoint(final List<EdgeInfo> edges) {
		// Calculate total length
		double length = 0;
		for (EdgeInfo edge : edges) {
			double dx = edge.point1.x - edge.point0.x;
			double dy = edge.point1.y - edge.point0.y;
			double dz = edge.point1.z - edge.point0.z;
			length += Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
		
		// Find midpoint coordinates
		length *= 0.5;
		
		double l = 0;
		for (EdgeInfo edge : edges) {
			double dx = edge.point1.x - edge.point0.x;
			double dy = edge.point1.y - edge.point0.y;
			double dz = edge.point1.z - edge.point0.z;
			double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
			
			if (l + dl >= length) {
				double f = 0;
				// A zero-length edge gives f = 0 instead of dividing by zero.
				if (dl > 0) {
					f = (length - l) / dl;
				}
				double x = edge.point0.x + dx * f;
				double y = edge.point0.y + dy * f;
				double z = edge.point0.z + dz * f;
				
				return new Point3D(x, y, z);
			}
			
			l += dl;
		}
		
		return new Point3D();
	}

	@Override
	public Point3D calculateInternalClickPos(Point3D touchRay) {
		LineInternalState state = getInternalState();
		if (state == null) {
			return null;
		}
		
		// Without a touch ray, the midpoint is the click position.
		if (touchRay == null) {
			return state.midpoint;
		}
		
		Point3D clickPos = null;
		double bestDistance = Double.MAX_VALUE;
		// This keeps the nearest point over all edges; with no edges the result is null.
		for (EdgeInfo edge : state.edges) {
			Point3D point0 = new Point3D(edge.point0.x, edge.point0.y, edge.point0.z);
			Point3D point1 = new Point3D(edge.point1.x, edge.point1.y, edge.point1.z);
			Point3D rayClickPos = GeomUtils.nearestPointOnLine(point0, point1, touchRay);
			double distance = new Vector3D(rayClickPos, touchRay).getLength();
			if (distance < bestDistance) {
				bestDistance = distance;
				clickPos = rayClickPos;
			}
		}

		return clickPos;
	}

	@Override
	public String toString() {
		return "Line [mapPoses=" + vertices + "]";
	}


	/**
	 *  Internal representation of a line geometry. Do not use!
	 *  @internal
	 */
	public static class LineInternalState extends VectorElement.InternalState {
		public final Point3D midpoint;
		public final ArrayList<EdgeInfo> edges;
		
		public LineInternalState(Point3D midpoint, ArrayList<EdgeInfo> edges, Envelope envelope) {
			super(envelope);
			
			this.midpoint = midpoint;
			this.edges = edges;
		}
	}
	
	public static class EdgeInfo {
		public final Point.PointInfo point0;
		public final Point.PointInfo point1;
		public final float dx_dv;
		public final float dy_dv;
		public final float dz_dv;
		public final float dx_dh;
		public final float dy_dh;
		public final float dz_dh;
		
		public EdgeInfo(Point.PointInfo point0, Point.PointInfo point1, Vector3D dv, Vector3D dh) {
			this.point0 = point0;
			this.point1 = point1;
			// Components are narrowed to float.
			this.dx_dv = (float) dv.x;
			this.dy_dv = (float) dv.y;
			this.dz_dv = (float) dv.z;
			this.dx_dh = (float) dh.x;
			this.dy_dh = (float) dh.y;
			this.dz_dh = (float) dh.z;
		}
		
		/**
		 * This builds an edge with new endpoints that reuses another edge's direction vectors.
		 */
		public EdgeInfo(Point.PointInfo point0, Point.PointInfo point1, EdgeInfo edge) {
			this.point0 = point0;
			this.point1 = point1;
			this.dx_dv = edge.dx_dv;
			this.dy_dv = edge.dy_dv;
			this.dz_dv = edge.dz_dv;
			this.dx_dh = edge.dx_dh;
			this.dy_dh = edge.dy_dh;
			this.dz_dh = edge.dz_dh;
		}
	}
}
