package com.renvinor.utils;

import com.renvinor.components.MapPos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Triangulates a polygon with holes by ear clipping. The rings may be given in either orientation
 * and need not repeat their first point. Each hole is first joined to the outer ring through a
 * two-way bridge edge, which turns the polygon into a single ring.
 */
public class PolygonTriangulation {

    private static class Node {
        final MapPos pos;
        final double x;
        final double y;
        Node prev;
        Node next;

        Node(MapPos pos) {
            this.pos = pos;
            this.x = pos.x;
            this.y = pos.y;
        }
    }

    /**
     * Returns the triangles as a flat list, three positions per triangle, each counterclockwise.
     * The positions are the given objects; the z coordinate is ignored for the triangulation.
     */
    public static ArrayList<MapPos> triangulate(List<MapPos> outer, List<? extends List<MapPos>> holes) {
        ArrayList<MapPos> triangles = new ArrayList<MapPos>();
        Node outerNode = buildRing(outer, true);
        if (outerNode == null) {
            return triangles;
        }
        if (holes != null) {
            outerNode = eliminateHoles(outerNode, holes);
        }
        clipEars(outerNode, triangles);
        return triangles;
    }

    /**
     * Builds a circular list in the requested orientation, without repeated consecutive points.
     * Returns null for fewer than three points.
     */
    private static Node buildRing(List<MapPos> points, boolean counterClockwise) {
        double area = 0;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            area += points.get(j).x * points.get(i).y - points.get(i).x * points.get(j).y;
        }
        boolean reverse = (area > 0) != counterClockwise;

        Node first = null;
        Node last = null;
        for (int k = 0; k < points.size(); k++) {
            MapPos pos = points.get(reverse ? points.size() - 1 - k : k);
            if (last != null && last.x == pos.x && last.y == pos.y) {
                continue;
            }
            Node node = new Node(pos);
            if (last == null) {
                first = node;
            } else {
                last.next = node;
                node.prev = last;
            }
            last = node;
        }
        if (first == null) {
            return null;
        }
        if (first != last && first.x == last.x && first.y == last.y) {
            last = last.prev;
        }
        last.next = first;
        first.prev = last;
        if (first.next == first || first.next.next == first) {
            return null;
        }
        return first;
    }

    private static Node eliminateHoles(Node outerNode, List<? extends List<MapPos>> holes) {
        List<Node> leftmostNodes = new ArrayList<Node>();
        for (List<MapPos> hole : holes) {
            Node ring = buildRing(hole, false);
            if (ring != null) {
                leftmostNodes.add(leftmost(ring));
            }
        }
        // Holes are joined from left to right, so a hole's bridge can also end on a hole that is
        // already part of the outer ring.
        Collections.sort(leftmostNodes, new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                return Double.compare(a.x, b.x);
            }
        });
        for (Node hole : leftmostNodes) {
            Node bridge = findHoleBridge(hole, outerNode);
            if (bridge != null) {
                splitPolygon(bridge, hole);
            }
        }
        return outerNode;
    }

    private static Node leftmost(Node start) {
        Node p = start;
        Node leftmost = start;
        do {
            if (p.x < leftmost.x || (p.x == leftmost.x && p.y < leftmost.y)) {
                leftmost = p;
            }
            p = p.next;
        } while (p != start);
        return leftmost;
    }

    /**
     * Finds an outer ring vertex visible from the hole's leftmost vertex: a ray cast to the left
     * hits an outer edge, and the edge's left end point is taken unless other outer vertices lie
     * in the triangle between the hole vertex, the hit point and that end point. In that case the
     * vertex of that triangle closest in angle to the ray is visible. Returns null if the ray
     * hits nothing, i.e. the hole is not inside the outer ring.
     */
    private static Node findHoleBridge(Node hole, Node outerNode) {
        double hx = hole.x;
        double hy = hole.y;
        double qx = Double.NEGATIVE_INFINITY;
        Node m = null;

        // With the outer ring counterclockwise, the edges that the leftward ray meets from inside
        // run downwards.
        Node p = outerNode;
        do {
            if (hy <= p.y && hy >= p.next.y && p.next.y != p.y) {
                double x = p.x + (hy - p.y) * (p.next.x - p.x) / (p.next.y - p.y);
                if (x <= hx && x > qx) {
                    qx = x;
                    m = p.x < p.next.x ? p : p.next;
                    if (x == hx) {
                        return m;
                    }
                }
            }
            p = p.next;
        } while (p != outerNode);

        if (m == null) {
            return null;
        }

        Node stop = m;
        double mx = m.x;
        double my = m.y;
        double tanMin = Double.POSITIVE_INFINITY;
        p = m;
        do {
            if (hx >= p.x && p.x >= mx && hx != p.x && pointInTriangle(hx, hy, qx, hy, mx, my, p.x, p.y)) {
                double tan = Math.abs(hy - p.y) / (hx - p.x);
                if (locallyInside(p, hole) && (tan < tanMin || (tan == tanMin && p.x > m.x))) {
                    m = p;
                    tanMin = tan;
                }
            }
            p = p.next;
        } while (p != stop);
        return m;
    }

    /**
     * Links a to b with a two-way bridge, duplicating both: a, b, ..., b's ring ..., b', a', then
     * the rest of a's ring.
     */
    private static void splitPolygon(Node a, Node b) {
        Node a2 = new Node(a.pos);
        Node b2 = new Node(b.pos);
        Node an = a.next;
        Node bp = b.prev;

        a.next = b;
        b.prev = a;
        a2.next = an;
        an.prev = a2;
        b2.next = a2;
        a2.prev = b2;
        bp.next = b2;
        b2.prev = bp;
    }

    private static void clipEars(Node ear, List<MapPos> triangles) {
        Node stop = ear;
        boolean filtered = false;
        while (ear.prev != ear.next) {
            Node prev = ear.prev;
            Node next = ear.next;
            if (isEar(ear)) {
                triangles.add(prev.pos);
                triangles.add(ear.pos);
                triangles.add(next.pos);
                remove(ear);
                // Skipping a vertex gives fewer sliver triangles.
                ear = next.next;
                stop = ear;
                filtered = false;
                continue;
            }
            ear = next;
            if (ear == stop) {
                if (!filtered) {
                    // A full pass found no ear: drop repeated and collinear points and retry.
                    ear = filterPoints(ear);
                    stop = ear;
                    filtered = true;
                } else {
                    // Still none, as with self-intersecting input: clip the most convex vertex
                    // anyway so that the loop ends.
                    Node best = ear;
                    Node p = ear;
                    do {
                        if (cross(p.prev, p, p.next) > cross(best.prev, best, best.next)) {
                            best = p;
                        }
                        p = p.next;
                    } while (p != ear);
                    triangles.add(best.prev.pos);
                    triangles.add(best.pos);
                    triangles.add(best.next.pos);
                    ear = best.next;
                    remove(best);
                    stop = ear;
                    filtered = false;
                }
            }
        }
    }

    /**
     * A convex vertex whose triangle with its neighbours contains no reflex vertex. Vertices at the
     * same place as a corner (bridge duplicates) do not count.
     */
    private static boolean isEar(Node ear) {
        Node a = ear.prev;
        Node b = ear;
        Node c = ear.next;
        if (cross(a, b, c) <= 0) {
            return false;
        }
        for (Node p = c.next; p != a; p = p.next) {
            if (samePos(p, a) || samePos(p, b) || samePos(p, c)) {
                continue;
            }
            if (pointInTriangle(a.x, a.y, b.x, b.y, c.x, c.y, p.x, p.y) && cross(p.prev, p, p.next) <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes repeated and collinear vertices. Returns a remaining vertex.
     */
    private static Node filterPoints(Node start) {
        Node p = start;
        Node end = start;
        while (true) {
            if (p.next == p || p.next.next == p) {
                return p;
            }
            if (samePos(p, p.next) || cross(p.prev, p, p.next) == 0) {
                Node prev = p.prev;
                remove(p);
                p = prev;
                end = prev;
                continue;
            }
            p = p.next;
            if (p == end) {
                return end;
            }
        }
    }

    /**
     * Whether b lies inside the polygon in the neighbourhood of vertex a.
     */
    private static boolean locallyInside(Node a, Node b) {
        if (cross(a.prev, a, a.next) > 0) {
            return cross(a, b, a.next) <= 0 && cross(a, a.prev, b) <= 0;
        }
        return cross(a, b, a.prev) > 0 || cross(a, a.next, b) > 0;
    }

    private static void remove(Node p) {
        p.next.prev = p.prev;
        p.prev.next = p.next;
    }

    private static boolean samePos(Node a, Node b) {
        return a.x == b.x && a.y == b.y;
    }

    /**
     * Positive when a, b, c turn counterclockwise.
     */
    private static double cross(Node a, Node b, Node c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    /**
     * Inside or on the border of the triangle a, b, c in either orientation.
     */
    private static boolean pointInTriangle(double ax, double ay, double bx, double by, double cx, double cy, double px, double py) {
        double d1 = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
        double d2 = (cx - bx) * (py - by) - (cy - by) * (px - bx);
        double d3 = (ax - cx) * (py - cy) - (ay - cy) * (px - cx);
        boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
        boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
        return !(negative && positive);
    }
}
