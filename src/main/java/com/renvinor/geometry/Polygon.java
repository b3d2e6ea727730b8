package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.PolygonTriangulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Polygon extends Geometry {
	/**
	 * Helper class for communicating Polygon internal state between layer and renderer.
	 */
	public static class PolygonInternalState extends InternalState {
		public final Point3D origin;
		public final float[] vertices;
		public final ArrayList<Line.EdgeInfo> edges;
		
		public PolygonInternalState(Point3D origin, float[] vertices, ArrayList<Line.EdgeInfo> edges, Envelope envelope) {
			super(envelope);
			this.origin = origin;
			this.vertices = vertices;
			this.edges = edges;
		}
	}

	private List<MapPos> vertices;
	private List<List<MapPos>> holePolygons;
	

	public Polygon(List<MapPos> vertices, Label label, PolygonStyle style, Object userData) {
		this(vertices, null, label, new StyleSet<PolygonStyle>(style), userData);
	}

	public Polygon(List<MapPos> vertices, Label label, StyleSet<PolygonStyle> styleSet, Object userData) {
		this(vertices, null, label, styleSet, userData);
	}

	public Polygon(List<MapPos> vertices, List<List<MapPos>> holePolygons, Label label, PolygonStyle style, Object userData) {
		this(vertices, holePolygons, label, new StyleSet<PolygonStyle>(style), userData);
	}

	public Polygon(List<MapPos> vertices, List<List<MapPos>> holePolygons, Label label, StyleSet<PolygonStyle> styleSet, Object userData) {
		super(label, styleSet, userData);

		// Fewer than three vertices always throws. The list is then copied, so later changes to
		// the caller's list do not alter this polygon.
		if (vertices.size() < 3) {
			throw new RuntimeException("Polygon requires at least 3 vertices!");
		}
		this.vertices = new ArrayList<MapPos>(vertices);
		if (holePolygons != null) {
			// Each hole's list is copied as well. A null hole list stays null rather than becoming
			// empty.
			List<List<MapPos>> holePolygonsClone = new LinkedList<List<MapPos>>();
			for (List<MapPos> holeVertices : holePolygons) {
				holePolygonsClone.add(new ArrayList<MapPos>(holeVertices));
			}
			this.holePolygons = holePolygonsClone;
		}
	}

	/**
	 * Returns current style set. NB! You must not modify this object.
	 * @return current style set or null.
	 */
	@Override
	public StyleSet<PolygonStyle> getStyleSet() {
		return (StyleSet<PolygonStyle>) styleSet;
	}

	public void setStyle(PolygonStyle style) {
		setStyleSet(new StyleSet<PolygonStyle>(style));
	}

	public void setStyleSet(StyleSet<PolygonStyle> styleSet) {
		if (!styleSet.equals(this.styleSet)) {
			this.styleSet = styleSet;
			notifyElementChanged();
		}
	}

	/**
	 * Returns current vertex list.
	 * @return current vertex list.
	 */
	public List<MapPos> getVertexList() {
		return Collections.unmodifiableList(vertices);
	}

	/**
	 * Sets the new vertex list.
	 * @param vertices the new vertex list.
	 */
	public void setVertexList(List<MapPos> vertices) {
		if (vertices.size() < 3) {
			throw new RuntimeException("Polygon requires at least 3 vertices!");
		}
		if (!vertices.equals(this.vertices)) {
			this.vertices = new ArrayList<MapPos>(vertices);
			
			notifyElementChanged();
		}
	}

	/**
	 * Returns current hole polygon list.
	 * @return current hole polygon list.
	 */
	public List<List<MapPos>> getHolePolygonList() {
		if (holePolygons == null) {
			return null;
		}
		// A new outer list holding read-only views of each stored hole list, wrapped read-only
		// itself.
		List<List<MapPos>> holePolygonsClone = new ArrayList<List<MapPos>>();
		for (List<MapPos> holeVertices : holePolygons) {
			holePolygonsClone.add(Collections.unmodifiableList(holeVertices));
		}
		return Collections.unmodifiableList(holePolygonsClone);
	}

	/**
	 * Sets the new hole polygon list.
	 * @param holePolygons the new hole polygon list.
	 */
	public void setHolePolygonList(List<List<MapPos>> holePolygons) {
		// Two nulls count as equal and one null counts as unequal. Only when both are non-null are
		// the lists compared element by element.
		boolean holeSetsEqual = (holePolygons == this.holePolygons);
		if (holePolygons != null && this.holePolygons != null) {
			holeSetsEqual = holePolygons.equals(this.holePolygons);
		}
		if (!holeSetsEqual) {
			if (holePolygons != null) {
				List<List<MapPos>> holePolygonsClone = new LinkedList<List<MapPos>>();
				for (List<MapPos> holeVertices : holePolygons) {
					holePolygonsClone.add(new ArrayList<MapPos>(holeVertices));
				}
				this.holePolygons = holePolygonsClone;
			}
			else {
				this.holePolygons = null;
			}
			notifyElementChanged();
		}
	}

    /**
     * Returns internal state of the object: contains coordinates, click results, etc needed for rendering.
	 * This method is intended for renderers, you should normally do not care about this.
	 * @return internal state or null if object is not ready for rendering
     */
	@Override
	public PolygonInternalState getInternalState() {
		return (PolygonInternalState) internalState;
	}

	/**
	 * (Re)calculates internal state of the object: common coordinates in projected units, etc.
	 */
	@Override
	public void calculateInternalState() {
		// Calculate projected coordinates of vertices and hole vertices
		Projection proj = layer.getProjection();
		RenderProjection renderProjection = layer.getRenderProjection();
		
		ArrayList<MapPos> vertices2D = new ArrayList<MapPos>();
    	Line.toInternalPositions(proj, vertices, vertices2D);
		
		// Generate all polygon edges
        ArrayList<Line.EdgeInfo> edges = new ArrayList<Line.EdgeInfo>();
        Line.buildEdges(renderProjection, vertices2D, edges, true);

        // Process holes if any
        List<ArrayList<MapPos>> holeVertices2D = new ArrayList<ArrayList<MapPos>>();
        if (holePolygons != null) {
			for (List<MapPos> holeVertices : holePolygons) {
				ArrayList<MapPos> holePoly = new ArrayList<MapPos>();
		        Line.toInternalPositions(proj, holeVertices, holePoly);
				// Hole edges are appended to the same list, so edges holds the outer ring first
				// and then each hole in order.
				Line.buildEdges(renderProjection, holePoly, edges, true);
				holeVertices2D.add(holePoly);
			}
		}

		// Generate triangles
		ArrayList<Point3D> tesselatedPositions = new ArrayList<Point3D>();
		tesselate(renderProjection, vertices2D, holeVertices2D, tesselatedPositions);

        // Calculate centroid of triangles to be used as the origin
        Point3D origin = centroid(tesselatedPositions);

        // Calculate vertices relative to the origin
        float[] renderVertices = new float[tesselatedPositions.size() * 3];
        for (int i = 0; i < tesselatedPositions.size(); i++) {
            Point3D posInfo = tesselatedPositions.get(i);
            renderVertices[i * 3 + 0] = (float)(posInfo.x - origin.x);
            renderVertices[i * 3 + 1] = (float)(posInfo.y - origin.y);
            renderVertices[i * 3 + 2] = (float)(posInfo.z - origin.z);
        }
		setInternalState(new PolygonInternalState(origin, renderVertices, edges, getInternalEnvelope()));
	}

	/**
	 * Calculates the projected envelope.
	 */
	@Override
	public Envelope getInternalEnvelope() {
		RenderProjection renderProjection = layer.getRenderProjection();
		if (renderProjection == null) {
			return null;
		}
		ArrayList<MapPos> vertices2D = new ArrayList<MapPos>(vertices.size() + 1);
		Line.toInternalPositions(layer.getProjection(), vertices, vertices2D);

		return Line.calculateEnvelope(renderProjection, vertices2D, true);
	}

	static void tesselate(RenderProjection renderProjection, ArrayList<MapPos> vertices, List<ArrayList<MapPos>> holes, List<Point3D> triangleVertices) {
		// The result is flat: every three consecutive positions form one triangle.
		ArrayList<MapPos> tesselatedPositions = PolygonTriangulation.triangulate(vertices, holes);

		// Store results, make sure that each triangle faces the same way as the surface normal at its second vertex
		for (int i = 0; i < tesselatedPositions.size(); i += 3) {
			MapPos p0 = tesselatedPositions.get(i + 0);
			MapPos p1 = tesselatedPositions.get(i + 1);
			MapPos p2 = tesselatedPositions.get(i + 2);

			Point3D v0 = renderProjection.project(p0);
			Point3D v1 = renderProjection.project(p1);
			Point3D v2 = renderProjection.project(p2);

			Vector3D a = new Vector3D(v0, v1);
			Vector3D b = new Vector3D(v1, v2);
			// The normal is the cross product of two consecutive triangle edges, so its sign
			// follows the triangle's winding.
			Vector3D normal = Vector3D.crossProduct(a, b);

			// When the winding points against the surface normal at v1, swapping v1 and v2 flips
			// it, so all triangles face the same way.
			if (Vector3D.dotProduct(renderProjection.getNormal(v1), normal) < 0) {
				Point3D tmp = v1;
				v1 = v2;
				v2 = tmp;
			}
			// The projection appends the output vertices for this triangle to triangleVertices.
			renderProjection.tesselateTriangle(v0, v1, v2, triangleVertices);
		}
		
	}

    static Point3D centroid(List<Point3D> points) {
        double xSum = 0;
        double ySum = 0;
        double zSum = 0;
        for (Point3D point : points) {
            xSum += point.x;
            ySum += point.y;
            zSum += point.z;
        }
        return new Point3D(xSum / points.size(), ySum / points.size(), zSum / points.size());
    }

    /**
     * Calculates nearest possible clicked position for click-related operations.
     * @param clickPos requested click position or null if any position would suffice (e.g. for color- or id-based picking)
     * @return coordinates of the nearest position
     */

	@Override
	public Point3D calculateInternalClickPos(Point3D clickPos) {
		PolygonInternalState internalState = getInternalState();
		if (internalState == null) {
			return null;
		}
		
		// We can not determine the 'correct' click position for polygon (no unique 'z' value), just return expected click pos
		if (clickPos != null) {
			return clickPos;
		}

		// If no click position is given, just use origin of the polygon
		return internalState.origin;
	}

	@Override
	public String toString() {
		return "Polygon [mapPoses=" + vertices + ", mapPosesHoles=" + holePolygons + "]";
	}
}
