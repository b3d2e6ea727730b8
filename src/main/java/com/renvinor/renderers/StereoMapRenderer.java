package com.renvinor.renderers;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.Vector3D;
import com.renvinor.log.Log;
import com.renvinor.renderers.projection.ProjectionStrategy;
import com.renvinor.utils.Const;
import com.renvinor.utils.Matrix;

import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

/**
 * MapRenderer3DFlat adapted for stereo displays (HTC 3D and LG Real3D),
 * overrides some functions to draw left and right eye views side by side.
 */
public class StereoMapRenderer extends MapRenderer3DFlat {

    private final float[] leftEyeMatrix = new float[16];
    private final float[] rightEyeMatrix = new float[16];
    /**
     * Index 11 is preset to -1, the fixed entry of a column-major OpenGL perspective frustum
     * matrix.
     */
    private final float[] leftProjectionMatrix = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0};
    private final float[] rightProjectionMatrix = new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0};
    private int stereoPhase;
    private boolean stereoEnabled = false;

    public StereoMapRenderer(Components components, ProjectionStrategy renderSurface) {
        super(components, renderSurface);
    }

    /**
     * Check if we are using HTC or LG stereo and switch it according.
     * 
     * @param gl
     * @param width
     * @param height
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // HTC is tried first and LG only if HTC fails. Both request stereo only when width >
        // height, so a portrait surface runs in mono.
        stereoEnabled = switchToHtc3D(view.getHolder().getSurface(), width, height);
        if (!stereoEnabled) {
            stereoEnabled = switchToReal3D(view.getHolder(), width, height);
        }
        // super runs after the switch because it sets aspectRatio, which is then overridden below
        // for stereo.
        super.onSurfaceChanged(gl, width, height);

        if (stereoEnabled) {
            // When stereo is enabled, screen width is
            // double width, but resolution is still
            // same, so we don't want to half horizontal resolution.
            aspectRatio = screenWidth / screenHeight / 1;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!stereoEnabled) {
            super.onDrawFrame(gl);
        } else {
            renderRequested = false;
            frameStartTime = System.currentTimeMillis();
            frameSelectedElement = selectedElement;
            syncLayerRenderers(gl);
            updateTextures(gl);
            updateAnimations();
            updateKineticPanning();
            updateKineticRotation();
            handleClick(gl);

            // Eye matrices are rebuilt only when the camera changed. Phase 1 lets both calls below
            // run: left moves it to 2, right resets it to 0.
            if (matricesDirty) {
                stereoPhase = 1;
                updateEyeMatrices(gl, LEFT_EYE);
                updateEyeMatrices(gl, RIGHT_EYE);
            }

            applyCameraMatrices(gl);

            updateMarkerLabel(gl);

            final Color c = options.getClearColor();
            gl.glClearColor(c.r, c.g, c.b, c.a);
            // The whole screen is cleared once here, because drawEye only narrows the viewport and
            // never clears.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            // draw left image
            drawEye(gl, LEFT_EYE);

            // draw right image
            drawEye(gl, RIGHT_EYE);

            checkGLError(gl);

            // set the stopping point of the timer
            lastFrameTime = (int) (System.currentTimeMillis() - frameStartTime);
            if (lastFrameTime > 200)
                Log.debug("onDrawFrame: Last frame time " + lastFrameTime + "ms");
            captureScreenIfRequested(gl);

            Thread.yield();
        }
    }

    private final static int RIGHT_EYE = 1;
    private final static int LEFT_EYE = 0;
    
    /**
     * Each eye gets half the screen. With screenWidth 800, the left viewport is x 0..399 and the
     * right starts at x 400, both 400 wide.
     */
    private void drawEye(GL10 gl, int eye) {
        double skew;

        double ymax = nearPlane * Const.HALF_FOV_TAN_Y;

        // draw left eye view on first half of screen
        double eyeSeparation = ((nearPlane / 4.0) * 0.040f * options.getStereoModeStrength());
        if (eye == LEFT_EYE) {
            gl.glViewport(0, 0, (int) this.screenWidth / 2, (int) this.screenHeight);

            skew = (eyeSeparation * 0.5);
            Matrix.frustumReinitializeM(leftProjectionMatrix, -ymax * aspectRatio + skew, ymax * aspectRatio + skew, -ymax, ymax, nearPlane, farPlane);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(leftProjectionMatrix, 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadMatrixf(leftEyeMatrix, 0);
        } else {
            // draw right eye view on second half of screen
            gl.glViewport((int) this.screenWidth / 2, 0, (int) this.screenWidth / 2, (int) this.screenHeight);

            skew = (-eyeSeparation * 0.5);
            Matrix.frustumReinitializeM(rightProjectionMatrix, -ymax * aspectRatio + skew, ymax * aspectRatio + skew, -ymax, ymax, nearPlane, farPlane);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadMatrixf(rightProjectionMatrix, 0);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadMatrixf(rightEyeMatrix, 0);
        }

        setDefaultGLState(gl);
        drawSky(gl);
        drawOccluders(gl);
        drawLayers(gl);
        drawMarkerLabel(gl);
        drawOverlays(gl);

        // switch back
        gl.glViewport(0, 0, (int) this.screenWidth, (int) this.screenHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadMatrixf(this.projectionMatrix, 0);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadMatrixf(this.rotationMatrix, 0);
    }

    private void updateEyeMatrices(GL10 gl, int eye) {
        // A phase of 0 or less makes this a no-op until onDrawFrame sets it to 1 again.
        if (stereoPhase <= 0) {
            return; // stereo not yet initialized
        } else if (stereoPhase > 1) {
            stereoPhase = 0;
        } else {
            stereoPhase++;
        }

        // Camera fields are read under the lock. It is released in finally, so an exception cannot
        // leave it held.
        stateLock.lock();

        // displace the eye sideways along the normalized cross product of view direction and up vector
        double direction = eye == LEFT_EYE ? -1 : 1;
        try {
            double separation = options.getStereoModeStrength() * 0.020f;

            // The camera and the focus point move by the same offset, so both eyes look in
            // parallel directions. Convergence comes only from the frustum skew in drawEye. The
            // offset is strength * 0.02 along the normalized cross product of view direction and
            // up vector.
            Vector3D cd = Vector3D.crossProduct(new Vector3D(cameraPos, focusPoint), upVector).getNormalized();
            Vector3D d = new Vector3D(cd.x * separation, cd.y * separation, cd.z * separation);

            Matrix.setLookAtM(modelviewMatrix, cameraPos.x + d.x * direction, cameraPos.y + d.y * direction, cameraPos.z + d.z * direction,
                    focusPoint.x + d.x * direction, focusPoint.y + d.y * direction, focusPoint.z + direction * d.z,
                    upVector.x, upVector.y, upVector.z);

            Matrix.doubleToFloatM(viewMatrixFloat, 0, modelviewMatrix, 0);

            // This overwrites the shared rotationMatrix. After both calls it holds the right eye's
            // rotation.
            Matrix.copyM(rotationMatrix, 0, viewMatrixFloat, 0);
            rotationMatrix[12] = 0;
            rotationMatrix[13] = 0;
            rotationMatrix[14] = 0;

            Matrix.copyM(eye == LEFT_EYE ? leftEyeMatrix : rightEyeMatrix, 0, rotationMatrix, 0);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Do runtime check if stereo mode is available. Normally, this is done at
     * class loading. But since we are using reflection for arbitrary
     * (not-android or non-sdk) classes, we cannot load stereo class unless we
     * know it is there. Otherwise application fails to load.
     * 
     * @return true if HTC3D is available, false otherwise
     */
    public static boolean isHtc3DAvailable() {
        boolean available = false;

        // Vendor classes are looked up by name at runtime, so the app loads on devices without
        // them. The HTC check also requires the exact method signature.
        ClassLoader cl = ClassLoader.getSystemClassLoader();

        try {
            Class<?> displaySetting = cl.loadClass("com.htc.view.DisplaySetting");
            displaySetting.getMethod("setStereoscopic3DFormat", Surface.class, int.class);
            available = true;
        } catch (ClassNotFoundException e) {

        } catch (SecurityException e) {

        } catch (NoSuchMethodException e) {

        }

        return available;
    }

    /**
     * Do runtime check if LG Real3D is available.
     * 
     * @return true if Real3D is available, false otherwise
     */
    public static boolean isReal3DAvailable() {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        boolean available = false;
        try {
            // Only the presence of the class is checked here.
            @SuppressWarnings("unused")
            Class<?> lge3d = cl.loadClass("com.lge.real3d.Real3D");
            available = true;
        } catch (ClassNotFoundException e) {
        }

        return available;
    }

    /**
     * Switches to HTC 3D mode or back if we use HTC stereo screen. Stereo is
     * requested when the surface is wider than high.
     * 
     * @param surface
     *            surface to switch
     * @param width
     *            surface width
     * @param height
     *            surface height
     * 
     * @return true if stereo was requested and the display reports it is enabled
     * 
     */
    private static boolean switchToHtc3D(Surface surface, int width, int height) {
        final boolean stereo = width > height;

        try {
            Boolean displayEnabled = false;
            ClassLoader cl = ClassLoader.getSystemClassLoader();

            Class<?> htc3d = cl.loadClass("com.htc.view.DisplaySetting");
            final Method m = htc3d.getMethod("setStereoscopic3DFormat", Surface.class, int.class);
            // A null target calls the static method. Passing 0 switches the display back to mono
            // when the surface is not landscape.
            final Object result = m.invoke(null, surface, stereo ? 1 : 0);
            // A non-Boolean result throws ClassCastException and a null result throws on unboxing.
            // Both are caught below and give false.
            displayEnabled = (Boolean) result;

            Log.debug("switchToHTC3D: HTC 3D stereo enabled: " + stereo + ", result: " + displayEnabled);
            if (stereo && displayEnabled)
                return true;
            return false;
        } catch (Exception e) { // not a HTC phone or not 3D capable...catch
            // all, because exception could be any of
            // runtime, class not found, method not
            // found, security..

            Log.debug("switchToHTC3D: exception while switching to/from stereo mode: " + e);
        }
        return false;
    }

    private static boolean switchToReal3D(SurfaceHolder holder, int width, int height) {
        ClassLoader cl = ClassLoader.getSystemClassLoader();

        final boolean stereo = width > height;

        try {
            Class<?> lge3d = cl.loadClass("com.lge.real3d.Real3D");
            Object real3d = lge3d.getConstructor(SurfaceHolder.class).newInstance(holder);

            Class<?> lge3dinfo = cl.loadClass("com.lge.real3d.Real3DInfo");
            Object real3dinfo = lge3dinfo.getConstructor(boolean.class, int.class, int.class).newInstance(stereo, stereo ? 1 : 0, 0);

            Method m = lge3d.getMethod("setReal3DInfo", lge3dinfo);
            m.invoke(real3d, real3dinfo);

            Log.debug("switchToReal3D: Real 3D stereo enabled: " + stereo);
            // The result reports only the requested flag. Nothing returned by setReal3DInfo is
            // checked.
            if (stereo)
                return true;
            else
                return false;
        } catch (Exception e) { // not a LG phone or not 3D capable...catch
            // all, because exception could be any of
            // runtime, class not found, method not
            // found, security..

            Log.debug("switchToReal3D: exception while switching to/from stereo mode: " + e);
        }
        return false;
    }

}
