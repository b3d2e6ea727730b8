/*
 * Decides which billboards fit on screen without overlapping by keeping the screen-space outlines
 * of accepted billboards in a quadtree. Each call projects a billboard's four corners through the
 * camera and queries the quadtree with their bounding envelope. The billboard is inserted only if
 * nothing returned blocks it, so billboards offered earlier win over later ones. place tests the
 * billboard where it is and also requires it to touch the screen. placeAlternative tries up to 16
 * candidate positions taken from the billboard's base point or line and writes the first free one
 * back into the billboard.
 */
package com.renvinor.renderers.tiletree;

import com.renvinor.components.CameraState;
import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Point3D;
import com.renvinor.geometry.BillBoard;
import com.renvinor.geometry.BillBoard.BaseElement;
import com.renvinor.geometry.BillBoard.BaseLine;
import com.renvinor.geometry.BillBoard.BasePoint;
import com.renvinor.geometry.Line.EdgeInfo;
import com.renvinor.geometry.Point.PointInfo;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.renderers.billboard.BillBoardRenderer;
import com.renvinor.style.BillBoardStyle;
import com.renvinor.utils.GeomUtils;
import com.renvinor.utils.Matrix;
import com.renvinor.utils.Quadtree;
import com.renvinor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BillBoardPlacer {
    
    /**
     * Screen bounds in normalized device coordinates, from -1 to 1 on both axes, listed as a quad
     * for the polygon test.
     */
    private static MapPos[] unitSquare = new MapPos[] { new MapPos(-1, -1), new MapPos(-1, 1), new MapPos(1, 1), new MapPos(1, -1) };


    private final RenderProjection projection;
    private final CameraState camera;
    /**
     * Entries are never removed here, so every later call competes with all billboards accepted
     * earlier.
     */
    private final Quadtree<BillBoardItem> occupied = new Quadtree<BillBoardItem>();


    public BillBoardPlacer(RenderProjection projection, CameraState camera) {
        this.projection = projection;
        this.camera = camera;
    }

    public boolean place(BillBoard newBillBoard) {
        // Check if there is any collision
        BillBoardItem newBillBoardItem = new BillBoardItem(newBillBoard);
        if (newBillBoardItem.style != null) {
            Placement newPlacement = new Placement(newBillBoard.getInternalState().pos, newBillBoard.getInternalState().rotationDeg);
            MapPos[] newScreenCorners = computeCorners(newPlacement, newBillBoardItem);
            if (newScreenCorners != null) {
                // A billboard whose projected quad misses the screen square is rejected instead of
                // taking space.
                if (GeomUtils.polygonsIntersect(unitSquare, newScreenCorners)) {
                    newBillBoardItem.corners = newScreenCorners;

                    Envelope newEnvelope = new Envelope(newBillBoardItem.corners);
                    boolean collision = false;
                    // Any item the envelope query returns blocks the new one unless both styles
                    // allow overlap. Only envelopes are used here, with no polygon test, so
                    // rotated quads are compared by their bounding boxes.
                    for (BillBoardItem oldBillBoardItem : occupied.query(newEnvelope)) {
                        if (!newBillBoardItem.style.allowOverlap || !oldBillBoardItem.style.allowOverlap) {
                            collision = true;
                            break;
                        }
                    }
        
                    if (!collision) {
                        occupied.insert(newEnvelope, newBillBoardItem);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Unlike place, there is no screen-square test; line candidates come from edges already
     * clipped to the view frustum.
     */
    public boolean placeAlternative(BillBoard newBillBoard) {
        BillBoardItem newBillBoardItem = new BillBoardItem(newBillBoard);
        if (newBillBoardItem.style != null) {
            int maxPlacementCount = 16;
            for (int i = 0; i < maxPlacementCount; i++) {
                // Candidates are tried in order and the first without a collision wins; null means
                // none are left.
                Placement newPlacement = candidateAt(newBillBoardItem, i);
                if (newPlacement == null) {
                    break;
                }

                MapPos[] newScreenCorners = computeCorners(newPlacement, newBillBoardItem);
                if (newScreenCorners != null) {
                    // Corners are overwritten on each attempt, but the item is inserted only on
                    // success.
                    newBillBoardItem.corners = newScreenCorners;

                    Envelope newEnvelope = new Envelope(newBillBoardItem.corners);
                    boolean collision = false;
                    for (BillBoardItem oldBillBoardItem : occupied.query(newEnvelope)) {
                        if (!newBillBoardItem.style.allowOverlap || !oldBillBoardItem.style.allowOverlap) {
                            collision = true;
                            break;
                        }
                    }

                    if (!collision) {
                        MutableMapPos newPos = new MutableMapPos();
                        // Candidate positions are in the projection's 3D space, so they are
                        // unprojected to a map position before the billboard's placement is
                        // updated.
                        projection.unproject(newPlacement.position.x, newPlacement.position.y, newPlacement.position.z, newPos);

                        newBillBoard.updateInternalPlacement(new MapPos(newPos), newPlacement.rotation);
                        occupied.insert(newEnvelope, newBillBoardItem);
                        return true;
                    }
                }
            }
        }
        return false;        
    }
    
    /**
     * Returns the index-th candidate, or null past the end. A billboard with no base element or
     * with a base point has one candidate, and a base line has its sampled label points. Any other
     * base element has none. For lines the candidate list is rebuilt on every call.
     */
    private Placement candidateAt(BillBoardItem newBillBoardItem, int index) {        
        BaseElement baseElement = newBillBoardItem.board.getBaseElement();
        if (baseElement == null) {
            if (index > 0) {
                return null;
            }
            // Simple point
            return new Placement(newBillBoardItem.board.getInternalState().pos, newBillBoardItem.board.getInternalState().rotationDeg);
        } else if (baseElement instanceof BasePoint) {
            // Internal point
            BasePoint basePoint = (BasePoint) baseElement;
            if (index > 0) {
                return null;
            }
            return new Placement(new Point3D(basePoint.point.x, basePoint.point.y, basePoint.point.z), newBillBoardItem.board.getInternalState().rotationDeg);
        } else if (baseElement instanceof BaseLine) {
            // Internal line
            BaseLine baseLine = (BaseLine) baseElement;
            List<Placement> candidates = sampleLabelPoints(splitVisibleChains(baseLine.edges), newBillBoardItem);
            if (index >= candidates.size()) {
                return null;
            }
            return candidates.get(index);
        }
        return null;
    }

    /**
     * Returns the four corners in normalized device coordinates, or null when
     * prepareBillBoardMatrices returns false.
     */
    private MapPos[] computeCorners(Placement placement, BillBoardItem newBillBoardItem) {
        // Compute position & orientation
        float[] eyeMatrix = new float[16];
        double[] localMatrix = projection.getLocalFrameMatrix(placement.position);
        if (!BillBoardRenderer.prepareBillBoardMatrices(newBillBoardItem.board, newBillBoardItem.style, camera, placement.position, localMatrix, placement.rotation, false, eyeMatrix)) {
            return null;
        }

        // Project corners
        float[] eyePoint = new float[] { 0, 0, 0, 1 };
        float[] projectedPoint = new float[4];
        float[] mvpMatrix = new float[16];
        Matrix.multiplyMM(mvpMatrix, 0, camera.projectionMatrix, 0, eyeMatrix, 0);
        MapPos[] screenCorners = new MapPos[4];
        for (int i = 0; i < 4; i++) {
            // Unit quad around the billboard origin in eye space, corners in order (-0.5,-0.5),
            // (0.5,-0.5), (0.5,0.5), (-0.5,0.5).
            eyePoint[0] = (i == 1 || i == 2 ? 0.5f : -0.5f);
            eyePoint[1] = (i == 2 || i == 3 ? 0.5f : -0.5f);
            Matrix.multiplyMV(projectedPoint, 0, mvpMatrix, 0, eyePoint, 0);
            // Clamping w to at least 0.25 keeps the perspective divide finite and positive for
            // points near or behind the camera.
            if (projectedPoint[3] < 0.25f) {
                projectedPoint[3] = 0.25f;
            }
            screenCorners[i] = new MapPos(projectedPoint[0] / projectedPoint[3], projectedPoint[1] / projectedPoint[3]);
        }
        return screenCorners;
    }

    /**
     * Clips each edge to the view frustum, drops edges lying wholly outside, and groups the rest
     * into chains whose edges join end to start.
     */
    private List<List<EdgeInfo>> splitVisibleChains(List<EdgeInfo> edges) {
        List<List<EdgeInfo>> chains = new ArrayList<List<EdgeInfo>>();
        List<EdgeInfo> chain = null;

        for (int i = 0; i < edges.size(); i++) {
            EdgeInfo edge = edges.get(i);

            // Clip edges against the view frustum
            double scrline0[] = new double[] { edge.point0.x, edge.point0.y, edge.point0.z };
            double scrline1[] = new double[] { edge.point1.x, edge.point1.y, edge.point1.z };
            if (camera.frustum.clipLine(scrline0, scrline1, 0.0f)) {
                EdgeInfo clippedEdge = new EdgeInfo(new PointInfo(scrline0[0], scrline0[1], scrline0[2], edge.point0), new PointInfo(scrline1[0], scrline1[1], scrline1[2], edge.point1), edge);

                // If we have a discontinuation, split to next chain.
                if (chain != null) {
                    EdgeInfo prevEdge = chain.get(chain.size() - 1);
                    // Coordinates must match exactly, so a dropped edge or a clipped end point
                    // starts a new chain.
                    if (prevEdge.point1.x != clippedEdge.point0.x || prevEdge.point1.y != clippedEdge.point0.y || prevEdge.point1.z != clippedEdge.point0.z) {
                        chains.add(chain);
                        chain = null;
                    }
                }

                if (chain == null) {
                    chain = new ArrayList<EdgeInfo>();
                }
                chain.add(clippedEdge);
            }
        }

        // Add the last chain
        if (chain != null) {
            chains.add(chain);
        }
        return chains;
    }

    private List<Placement> sampleLabelPoints(List<List<EdgeInfo>> chains, BillBoardItem boardItem) {
        // Minimum run length before a label is proposed: the texture width divided by
        // camera.zoomPow2.
        float step = boardItem.board.getInternalState().getTextureWidth() / camera.zoomPow2;
        List<Placement> result = new ArrayList<Placement>();

        int samples = 0;
        for (List<EdgeInfo> chain : chains) {
            // Ignore empty chains
            if (chain.size() <= 0) {
                continue;
            }
            // samples counts chains and edges together; past 100, sampling stops and the
            // candidates found so far are returned.
            if (++samples > 100) {
                break; // limit the number of samples
            }

            // Place a label at the center of the middle edge if it is long enough
            EdgeInfo centerEdge = chain.get(chain.size() / 2); 
            // centerEdge is the middle edge by index, e.g. index 2 for a chain of 4 or 5 edges.
            double centerDX = centerEdge.point1.x - centerEdge.point0.x;
            double centerDY = centerEdge.point1.y - centerEdge.point0.y;
            double centerDZ = centerEdge.point1.z - centerEdge.point0.z;
            if (Math.sqrt(centerDX * centerDX + centerDY * centerDY + centerDZ * centerDZ) >= step) {
                Point3D position = new Point3D(centerEdge.point0.x + 0.5 * (centerEdge.point1.x - centerEdge.point0.x),
                                               centerEdge.point0.y + 0.5 * (centerEdge.point1.y - centerEdge.point0.y),
                                               centerEdge.point0.z + 0.5 * (centerEdge.point1.z - centerEdge.point0.z));
                
                double[] localFrame = projection.getLocalFrameMatrix(position);
                // The edge direction is multiplied by elements 0-2 and 4-6 of the local frame
                // matrix, and atan2 turns the two results into degrees; results of 1 and 1 give 45
                // degrees.
                double horizontalX = localFrame[0] * centerDX + localFrame[1] * centerDY + localFrame[2] * centerDZ;
                double horizontalY = localFrame[4] * centerDX + localFrame[5] * centerDY + localFrame[6] * centerDZ;
                float placementRotation = (float) Math.atan2(horizontalY, horizontalX) * (180.0f / (float) Math.PI);

                result.add(new Placement(position, placementRotation));
            }
            
            // For chains of several edges, add labels along straight runs
            if (chain.size() > 1) {
                EdgeInfo lastEdge = chain.get(0);
                // MIN_VALUE is the smallest positive double, so the run length starts effectively
                // at zero.
                double distance = Double.MIN_VALUE;
                for (EdgeInfo edge : chain) {
                    if (++samples > 100) {
                        break; // limit the number of samples
                    }
                    
                    // Restart the run when the direction changes by more than 5 degrees
                    if ((float) Math.acos(Utils.toRange(lastEdge.dx_dv * edge.dx_dv + lastEdge.dy_dv * edge.dy_dv + lastEdge.dz_dv * edge.dz_dv, -1.0f, 1.0f)) * (180.0f / (float) Math.PI) > 5.0f) {
                        // The dot product above is clamped to [-1, 1] so rounding can't make acos
                        // return NaN; on a turn over 5 degrees the run restarts at this edge.
                        lastEdge = edge;
                        distance = Double.MIN_VALUE;
                    }

                    // Add points if needed
                    double edgeDX = edge.point1.x - edge.point0.x;
                    double edgeDY = edge.point1.y - edge.point0.y;
                    double edgeDZ = edge.point1.z - edge.point0.z;
                    distance += Math.sqrt(edgeDX * edgeDX + edgeDY * edgeDY + edgeDZ * edgeDZ);
                    // The length isn't reset after a hit, so each further edge of the run adds
                    // another candidate. Example with step 10 and edges of length 4: the totals
                    // are 4, 8 and 12, so the third edge adds a candidate midway between the run's
                    // first start point and its own end.
                    if (distance >= step) {
                        Point3D position = new Point3D(lastEdge.point0.x * 0.5 + edge.point1.x * 0.5,
                                                       lastEdge.point0.y * 0.5 + edge.point1.y * 0.5,
                                                       lastEdge.point0.z * 0.5 + edge.point1.z * 0.5);

                        double[] localFrame = projection.getLocalFrameMatrix(position);
                        // Rotation follows the current edge's direction, not the whole run's.
                        double horizontalX = localFrame[0] * edgeDX + localFrame[1] * edgeDY + localFrame[2] * edgeDZ;
                        double horizontalY = localFrame[4] * edgeDX + localFrame[5] * edgeDY + localFrame[6] * edgeDZ;
                        float placementRotation = (float) Math.atan2(horizontalY, horizontalX) * (180.0f / (float) Math.PI);

                        result.add(new Placement(position, placementRotation));
                    }
                }
                
                // Also ends the chain loop when the inner loop reached the sample cap.
                if (samples > 100) {
                    break; // limit the number of samples
                }
            }
        }
        return result;
    }


    private static class Placement {
        final Point3D position;
        final float rotation;

        public Placement(Point3D position, float rotation) {
            this.position = position;
            this.rotation = rotation;
        }
    }
    
    /**
     * style is the active style cast to BillBoardStyle; if it is null, both placement methods
     * return false at once.
     */
    private static class BillBoardItem {
        BillBoard board;
        MapPos[] corners;
        BillBoardStyle style;
        
        BillBoardItem(BillBoard board) {
            this.board = board;
            this.style = (BillBoardStyle) board.getInternalState().activeStyle;
        }
    }

}
