/*
 * Declares what the map's GL renderer offers on top of the surface and frame callbacks of
 * GLSurfaceView.Renderer: conversions between screen, world, internal and tile coordinates, camera
 * control, background bitmaps, layer change notices, touch, click and selection handling, kinetic
 * motion and screen capture. Camera changes come in pairs: the set, rotate, tilt and zoom forms
 * take a duration, and the update forms do not.
 */
package com.renvinor.renderers;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.renvinor.components.CameraState;
import com.renvinor.components.MapPos;
import com.renvinor.components.MapTile;
import com.renvinor.components.MutableMapPos;
import com.renvinor.components.Point3D;
import com.renvinor.components.Vector3D;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.renderers.projection.ProjectionStrategy;

import java.util.Collection;

/**
 * GL renderer of the map camera and layers, driven by MapView and by the culling, gesture and
 * animation helpers.
 */
public interface MapRenderer extends GLSurfaceView.Renderer {

    /**
     * getView and setView tie the renderer to a GLSurfaceView.
     */
    GLSurfaceView getView();

    void setView(GLSurfaceView view);

    void requestRenderView();

    Point3D screenToWorld(double x, double y, boolean infinite);

    /**
     * This overload also takes the viewport width and height, and the same pairing holds for
     * worldToScreen below.
     */
    Point3D screenToWorld(double x, double y, int viewportWidth, int viewportHeight, boolean infinite);

    MapPos worldToScreen(double x, double y, double z);

    MapPos worldToScreen(double x, double y, double z, int viewportWidth, int viewportHeight);

    MapPos mapTileToInternal(MapTile tile, MapPos pos);

    /**
     * Writes a second result into outputTilePos besides the tile it returns.
     */
    MapTile internalToMapTile(double internalX, double internalY, int tileZoom, MutableMapPos outputTilePos);

    void click(float screenX, float screenY);

    void longClick(float screenX, float screenY);

    Point3D getCameraPos();

    Point3D getFocusPoint();

    Vector3D getUpVector();

    CameraState getCameraState();

    ProjectionStrategy getRenderSurface();

    void setRenderSurface(ProjectionStrategy renderSurface);

    /**
     * The modelview and modelview-projection matrices come as double arrays, and the projection
     * matrix comes as a float array.
     */
    double[] getModelviewMatrix();

    float[] getProjectionMatrix();

    double[] getModelviewProjectionMatrix();

    float getBestZoom0Distance();

    float getAspectRatio();

    float getNearPlane();

    float getFarPlane();

    /**
     * Takes the camera position, the focus point and the up vector as three x, y, z triples,
     * followed by flags named for rotation, tilt and zoom.
     */
    void setLookAtParams(double cameraPosX, double cameraPosY, double cameraPosZ, double focusPointX,
            double focusPointY, double focusPointZ, double upVectorX, double upVectorY, double upVectorZ,
            boolean updateRotation, boolean updateTilt, boolean updateZoom);

    /**
     * Takes the focus, the points to show, a screen rectangle and the view size, then flags that
     * can forbid zooming in, tilting and rotating, and finally an animation duration.
     */
    void fitToBoundingBox(Point3D focus, Collection<Point3D> points, Rect screenBounds, int width, int height, boolean noZoomIn, boolean allowTilt, boolean allowRotate, int animationDuration);

    void setFocusPoint(double focusPointX, double focusPointY, double focusPointZ, int duration, boolean resetNorthDirection);

    void updateFocusPoint(double focusPointX, double focusPointY, double focusPointZ, boolean keepRotation);

    float getRotation();

    void setRotation(float rotation, int duration);

    void updateRotation(float rotation);

    void rotate(float rotationDelta, int duration);

    float getTilt();

    void setTilt(float tilt, int duration);

    void updateTilt(float tilt);

    void tilt(float tiltDelta, int duration);

    float getZoom();

    void setZoom(float zoom, int duration);

    void updateZoom(float zoom);

    void zoom(float zoomDelta, int duration);

    void setViewDistance(float viewDistance);

    void setSkyBitmap(Bitmap bitmap);

    void setBackgroundPlaneBitmap(Bitmap bitmap);

    void setBackgroundImageBitmap(Bitmap bitmap);

    void setGeneralLock(boolean lock);

    void frustumChanged();

    void layerChanged(Layer layer);

    void layerVisibleElementsChanged(Layer layer);

    boolean onTouchEvent(MotionEvent event);

    VectorElement getSelectedVectorElement();

    void selectVectorElement(VectorElement vectorElement);

    void deselectVectorElement();

    void startKineticPanning();

    void stopKineticPanning();

    void startKineticRotation();

    void stopKineticRotation();

    void onStartMapping();

    void onStopMapping();

    /**
     * Capture is split into a request and a separate getScreenCapture call that returns a Bitmap.
     */
    void requestScreenCapture();

    Bitmap getScreenCapture();
}
