/*
 * Builds the render mesh of an extruded polygon. The outline is converted to internal coordinates,
 * the roof is tessellated and lifted to the given height, and every outline edge becomes a wall of
 * two triangles. Each vertex gets a gray shade: 1 on the roof, and 0.6 to 1 on a wall depending on
 * how squarely the wall faces a fixed light direction. Vertices are stored as floats relative to a
 * center point of the mesh, and the new state, with the outline's internal envelope, replaces the
 * element's state.
 */
package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableEnvelope;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.projections.Projection;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.style.PolygonStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Polygon extruded from the surface to a height, such as a building: a flat roof and one wall per
 * edge. Walls are shaded by their direction so the shape reads in one color.
 */
public class Polygon3D extends VectorElement {
    /**
     * Horizontal unit vector, since 0.6² + 0.8² = 1. Only the absolute cosine between it and a
     * wall normal is used, so walls facing toward it or away from it get the same shade.
     */
    private static final Vector3D LIGHT_DIRECTION = new Vector3D(0.6, 0.8, 0);

    /**
     * Triangles relative to the origin, 3 floats per vertex, and the shade of each vertex as RGB
     * factors for the style color.
     */
    public static class Polygon3DInternalState extends InternalState {
        public final Point3D origin;
        public final float[] vertices;
        public final float[] colors;

        public Polygon3DInternalState(Point3D origin, float[] vertices, float[] colors, Envelope envelope) {
            super(envelope);
            this.origin = origin;
            this.vertices = vertices;
            this.colors = colors;
        }
    }

    /**
     * A copy of the caller's list, so later edits to that list don't change the shape.
     */
    private final List<MapPos> vertices;
    private final float height;

    /**
     * @param vertices
     *            outline in the layer projection, at least 3 vertices
     * @param height
     *            height above the surface in meters
     */
    public Polygon3D(List<MapPos> vertices, float height, Label label, StyleSet<PolygonStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        if (vertices.size() < 3) {
            throw new RuntimeException("Polygon3D requires at least 3 vertices!");
        }
        this.vertices = new ArrayList<MapPos>(vertices);
        this.height = height;
    }

    @Override
    @SuppressWarnings("unchecked")
    public StyleSet<PolygonStyle> getStyleSet() {
        return (StyleSet<PolygonStyle>) styleSet;
    }

    @Override
    public Polygon3DInternalState getInternalState() {
        return (Polygon3DInternalState) internalState;
    }

    @Override
    public void calculateInternalState() {
        // Precondition: the element is attached to a layer that has a render projection, since
        // both are used without checks.
        Projection projection = layer.getProjection();
        RenderProjection renderProjection = layer.getRenderProjection();

        ArrayList<MapPos> internalPoses = new ArrayList<MapPos>(vertices.size());
        Line.toInternalPositions(projection, vertices, internalPoses);

        List<Point3D> points = new ArrayList<Point3D>();
        List<Float> shades = new ArrayList<Float>();

        List<Point3D> floor = new ArrayList<Point3D>();
        // The outline is tessellated with an empty hole list. The resulting surface points are
        // unprojected and projected again with z set to height to form the roof.
        Polygon.tesselate(renderProjection, internalPoses, Collections.<ArrayList<MapPos>>emptyList(), floor);
        for (Point3D point : floor) {
            MapPos pos = renderProjection.unproject(point);
            points.add(renderProjection.project(new MapPos(pos.x, pos.y, height)));
            // Roof vertices keep full brightness.
            shades.add(1.0f);
        }

        // Starting with the last vertex as the previous one makes the loop also emit the closing
        // wall from the last vertex back to the first, so n vertices give n walls.
        MapPos pos0 = internalPoses.get(internalPoses.size() - 1);
        for (MapPos pos1 : internalPoses) {
            Point3D bottom0 = renderProjection.project(new MapPos(pos0.x, pos0.y, 0));
            Point3D bottom1 = renderProjection.project(new MapPos(pos1.x, pos1.y, 0));
            Point3D top0 = renderProjection.project(new MapPos(pos0.x, pos0.y, height));
            Point3D top1 = renderProjection.project(new MapPos(pos1.x, pos1.y, height));

            // Crossing the edge vector with the surface normal at its start gives a vector
            // perpendicular to both, which is the wall's outward or inward normal. A zero-length
            // edge from a repeated vertex gives a zero normal, and normalizing that would produce
            // NaN, hence the length check.
            Vector3D wallNormal = Vector3D.crossProduct(new Vector3D(bottom0, bottom1), renderProjection.getNormal(bottom0));
            float shade = 0.6f;
            if (wallNormal.getLength() > 0) {
                // Example: a wall whose normal matches the light direction gets 0.6 + 0.4 * 1 =
                // 1.0; one whose normal is perpendicular to it stays at 0.6.
                shade += 0.4f * (float) Math.abs(Vector3D.dotProduct(wallNormal.getNormalized(), LIGHT_DIRECTION));
            }

            // Two triangles cover the wall quad, (bottom0, bottom1, top1) and (bottom0, top1,
            // top0), sharing the diagonal bottom0-top1.
            Point3D[] wall = { bottom0, bottom1, top1, bottom0, top1, top0 };
            for (Point3D point : wall) {
                points.add(point);
                shades.add(shade);
            }
            pos0 = pos1;
        }

        // Coordinates are made relative to this origin before narrowing to float, so the floats
        // hold small offsets rather than large absolute values.
        Point3D origin = Polygon.centroid(points);
        float[] renderVertices = new float[points.size() * 3];
        float[] colors = new float[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            Point3D point = points.get(i);
            renderVertices[i * 3 + 0] = (float) (point.x - origin.x);
            renderVertices[i * 3 + 1] = (float) (point.y - origin.y);
            renderVertices[i * 3 + 2] = (float) (point.z - origin.z);
            float shade = shades.get(i);
            // The same factor in R, G and B gives a gray shade that scales the style color.
            colors[i * 3 + 0] = shade;
            colors[i * 3 + 1] = shade;
            colors[i * 3 + 2] = shade;
        }

        // The envelope covers only the outline's x and y in internal coordinates; the height
        // doesn't widen it.
        setInternalState(new Polygon3DInternalState(origin, renderVertices, colors, getInternalEnvelope()));
    }

    @Override
    public Envelope getInternalEnvelope() {
        MutableEnvelope envelope = new MutableEnvelope();
        for (MapPos pos : vertices) {
            // Recomputed from the stored outline on every call, with no caching.
            MapPos internalPos = layer.getProjection().toInternal(pos.x, pos.y);
            envelope.add(internalPos.x, internalPos.y);
        }
        return new Envelope(envelope);
    }

    /**
     * A polygon has no single height under a click, so the clicked position is returned as is, or
     * the origin when any position will do.
     */
    @Override
    public Point3D calculateInternalClickPos(Point3D clickPos) {
        Polygon3DInternalState state = getInternalState();
        if (state == null) {
            return null;
        }
        return clickPos != null ? clickPos : state.origin;
    }

    @Override
    public String toString() {
        return "Polygon3D [mapPoses=" + vertices + ", height=" + height + "]";
    }
}
