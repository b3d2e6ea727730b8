/*
 * Keeps GL-side records for the 3D models that a layer reports as visible, uploads their textures
 * over several frames and draws each model relative to the camera. update() rebuilds the visible
 * flags on every call. It registers the models and textures seen in the layer's visible list and
 * uploads pending textures until a per-frame byte budget is spent. A model counts as uploaded once
 * all of its textures are, and uploaded parents stand in for children that are not ready, while
 * uploaded children stay shown while a visible parent is still loading. Entries that were not
 * visited are then dropped and their textures released. draw() and drawPicking() render only
 * uploaded entries, so update() must run before them on the GL thread.
 */
package com.renvinor.renderers.billboard;

import com.renvinor.components.CameraState;
import com.renvinor.components.Point3D;
import com.renvinor.geometry.NMLModel;
import com.renvinor.geometry.NMLModel.NMLModelInternalState;
import com.renvinor.geometry.NMLModel.Proxy;
import com.renvinor.geometry.NMLModel.Texture;
import com.renvinor.geometry.VectorElement;
import com.renvinor.nmlpackage.GLMesh;
import com.renvinor.nmlpackage.GLModel;
import com.renvinor.nmlpackage.GLTexture;
import com.renvinor.renderprojections.RenderProjection;
import com.renvinor.renderers.quadtree.PickBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.LongHashMap;
import com.renvinor.utils.LongMap.Entry;
import com.renvinor.utils.Matrix;
import com.renvinor.vectorlayers.NMLModelLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class NMLModelRenderer implements ElementRenderer {
    /**
     * Pairs a GL texture with two flags: visible is cleared and recomputed on each update(), while
     * uploaded stays true once upload(gl) has run for this texture.
     */
    private static class TextureEntry {
        final GLTexture texture;
        boolean visible;
        boolean uploaded;

        TextureEntry(GLTexture texture) {
            this.texture = texture;
            visible = false;
            uploaded = false;
        }
    }

    /**
     * uploaded is true only when every texture in the model's texture map has been uploaded;
     * draw() and drawPicking() skip entries without it.
     */
    private static class ModelEntry {
        final NMLModel model;
        boolean visible;
        boolean uploaded;

        ModelEntry(NMLModel model) {
            this.model = model;
            visible = false;
            uploaded = false;
        }
    }

    private final NMLModelLayer layer;
    /**
     * Keyed by model id; entries last across frames and are removed in update() once nothing marks
     * them visible.
     */
    private final LongHashMap<ModelEntry> modelEntries;
    /**
     * Keyed by the texture's id, so a texture shared by several models gets a single GLTexture and
     * a single upload.
     */
    private final LongHashMap<TextureEntry> textureEntries;

    //OpenGL state
    private static final int TEXTURE_ESTIMATED_GPU_COST = 1 << 17; // 128kb cost for textures without size
    private static final int MAX_TEXTURE_BYTES_PER_UPDATE = 1 << 19; // 512kb cost for textures per frame
    /**
     * Alpha-test function and reference read before draw() changes them and written back at its
     * end.
     */
    private int[] savedAlphaFunc = new int[1];
    private float[] savedAlphaRef = new float[1];
    /**
     * Scratch matrices reused for every model in draw() and drawPicking() instead of being
     * allocated per model.
     */
    private double[] transformMatrix = new double[16];
    private float[] floatMatrix = new float[16];

    public NMLModelRenderer(NMLModelLayer layer, RenderProjection renderProjection) {
        this.layer = layer;
        this.modelEntries = new LongHashMap<NMLModelRenderer.ModelEntry>();
        this.textureEntries = new LongHashMap<NMLModelRenderer.TextureEntry>();
    }

    /**
     * Flags a model, and those of its textures that are already registered, as visible so the
     * cleanup at the end of update() keeps them; it creates no entries.
     */
    private void markModelVisible(ModelEntry modelEntry) {
        for (Texture texture : modelEntry.model.getInternalState().textureMap.values()) {
            TextureEntry textureEntry = textureEntries.get(texture.id);
            if (textureEntry != null) {
                textureEntry.visible = true;
            }
        }
        modelEntry.visible = true;
    }

    /*
     * GL thread
     */
    @Override
    public void update(GL10 gl) {

        // Clears every visible flag first; only what the passes below mark again survives the
        // cleanup.
        for (Iterator<Entry<ModelEntry>> iterator = modelEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<ModelEntry> entry = iterator.next();
            entry.getValue().visible = false;
        }
        for (Iterator<Entry<TextureEntry>> iterator = textureEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<TextureEntry> entry = iterator.next();
            entry.getValue().visible = false;
        }

        // A hidden layer is treated as an empty list, so every entry ends up unmarked and is
        // released at the end of this call.
        List<NMLModel> targetModels = layer.isVisible() ? layer.getVisibleElements() : null;

        if (targetModels == null) {
            targetModels = new ArrayList<NMLModel>();
        }

        for (NMLModel model : targetModels) {
            // Create GL state if needed
            ModelEntry modelEntry = modelEntries.get(model.getId());
            if (modelEntry == null) {
                modelEntry = new ModelEntry(model);
                modelEntries.put(model.getId(), modelEntry);
            }
            GLModel glmodel = modelEntry.model.getInternalState().glModel;

            for (Map.Entry<String, Texture> mapEntry : modelEntry.model.getInternalState().textureMap.entrySet()) {
                String path = mapEntry.getKey();
                Texture texture = mapEntry.getValue();

                TextureEntry textureEntry = textureEntries.get(texture.id);
                if (textureEntry == null) {
                    GLTexture gltex = new GLTexture(texture.nmlTexture);
                    textureEntry = new TextureEntry(gltex);
                    textureEntries.put(texture.id, textureEntry);
                }

                // Binds the shared GLTexture under the path the model uses, even before that
                // texture has been uploaded.
                glmodel.setTexture(path, textureEntry.texture);
                textureEntry.visible = true;

                // A texture that is still pending makes the model not ready again, even if the
                // model was uploaded earlier.
                if (!textureEntry.uploaded) {
                    modelEntry.uploaded = false;
                }
            }
            modelEntry.visible = true;
        }

        //upload textures 
        int byteLeft = MAX_TEXTURE_BYTES_PER_UPDATE;
        // Uploads visible pending textures in map order. The texture that crosses the budget is
        // still uploaded, and the remaining ones wait for later calls.
        for (Iterator<Entry<TextureEntry>> iterator = textureEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<TextureEntry> entry = iterator.next();
            TextureEntry textureEntry = entry.getValue();
            if (textureEntry.visible && !textureEntry.uploaded) {
                GLTexture gltex = textureEntry.texture;
                gltex.upload(gl);
                textureEntry.uploaded = true;
                // Each upload costs the fixed estimate plus the reported size. With textures of
                // size 0, four uploads bring 524288 down to 0, which is not below 0, so a fifth is
                // uploaded before the loop stops.
                byteLeft -= TEXTURE_ESTIMATED_GPU_COST + gltex.getTextureSize();
                if (byteLeft < 0) {
                    break;
                }
            }
        }

        //mark model ready when all textures ready
        for (Iterator<Entry<ModelEntry>> iterator = modelEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<ModelEntry> entry = iterator.next();
            ModelEntry modelEntry = entry.getValue();
            if (modelEntry.visible && !modelEntry.uploaded) {

                // A model with an empty texture map counts as ready at once.
                boolean allReady = true;
                for (Map.Entry<String, Texture> mapEntry : modelEntry.model.getInternalState().textureMap.entrySet()) {
                    TextureEntry textureEntry = textureEntries.get(mapEntry.getValue().id);
                    if (textureEntry == null || !textureEntry.uploaded) {
                        allReady = false;
                        break;
                    }
                }
                modelEntry.uploaded = allReady;
            }
        }

        // fall back to parents if not ready

        for (Iterator<Entry<ModelEntry>> iterator = modelEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<ModelEntry> entry = iterator.next();
            ModelEntry modelEntry = entry.getValue();
            // For each visible model that is not ready, the first parent in getParentIds() order
            // that is registered and uploaded is marked visible in its place. The child stays
            // visible as well, but drawing skips it until it is uploaded.
            if (modelEntry.visible && !modelEntry.uploaded) {
                long[] parentIds = modelEntry.model.getParentIds();
                for (int i = 0; i < parentIds.length; i++) {
                    ModelEntry parentModelEntry = modelEntries.get(parentIds[i]);
                    if (parentModelEntry != null && parentModelEntry.uploaded) {
                        markModelVisible(parentModelEntry);
                        break;
                    }
                }
            }
        }

        // keep model visible while a visible parent is not ready

        for (Iterator<Entry<ModelEntry>> iterator = modelEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<ModelEntry> entry = iterator.next();
            ModelEntry modelEntry = entry.getValue();
            // Keeps an uploaded model that is about to be dropped when a parent scanned before any
            // uploaded parent is visible but not yet ready. Unregistered parents are skipped, and
            // an uploaded parent ends the scan without marking anything.
            if (!modelEntry.visible && modelEntry.uploaded) {
                long[] parentIds = modelEntry.model.getParentIds();

                for (int i = 0; i < parentIds.length; i++) {
                    ModelEntry parentModelEntry = modelEntries.get(parentIds[i]);
                    if (parentModelEntry == null) {
                        continue;
                    }
                    if (parentModelEntry.uploaded) {
                        break;
                    }
                    if (parentModelEntry.visible) {
                        markModelVisible(modelEntry);
                        break;
                    }
                }
            }
        }

        //cleanup
        for (Iterator<Entry<ModelEntry>> iterator = modelEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<ModelEntry> entry = iterator.next();
            // Removes models left unmarked; their textures are released below only if no visible
            // model still uses the same texture id.
            if (!entry.getValue().visible) {
                iterator.remove();
            }
        }
        for (Iterator<Entry<TextureEntry>> iterator = textureEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<TextureEntry> entry = iterator.next();
            TextureEntry textureEntry = entry.getValue();
            if (!textureEntry.visible) {
                // Frees the GL texture before the entry is dropped, since afterwards nothing
                // refers to it.
                textureEntry.texture.release(gl);
                iterator.remove();
            }
        }

    }

    /*
     * GL thread
     */
    @Override
    public boolean isReady() {
        for (Iterator<Entry<ModelEntry>> iterator = modelEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<ModelEntry> entry = iterator.next();
            ModelEntry modelEntry = entry.getValue();
            // A parent shown as a fallback does not count: any visible child still waiting keeps
            // this false.
            if (modelEntry.visible && !modelEntry.uploaded) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void release(GL10 gl) {
        // Frees every GL texture, then forgets all models and textures, so the next update()
        // registers and uploads everything again.
        for (TextureEntry entry : textureEntries.values()) {
            entry.texture.release(gl);
        }
        modelEntries.clear();
        textureEntries.clear();
    }

    /*
     * GL thread
     */
    @Override
    public void draw(GL10 gl, CameraState cameraState) {
        // render models if not hidden
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // The alpha-test getters need GL11, so the alpha function is saved, changed and restored
        // only on such a context; on plain GL10 it is left as is.
        boolean isGL11 = gl instanceof GL11;
        if (isGL11) {
            GL11 gl11 = (GL11) gl;
            gl11.glGetIntegerv(GL11.GL_ALPHA_TEST_FUNC, savedAlphaFunc, 0);
            gl11.glGetFloatv(GL11.GL_ALPHA_TEST_REF, savedAlphaRef, 0);
            // Lets only fragments with alpha above 0.9 pass, for as long as the alpha test is
            // enabled in the current GL state.
            gl.glAlphaFunc(GL10.GL_GREATER, 0.9f);

        }

        Point3D cameraPos = cameraState.cameraPos;
        for (Iterator<Entry<ModelEntry>> iterator = modelEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<ModelEntry> entry = iterator.next();
            ModelEntry modelEntry = entry.getValue();
            if (!modelEntry.uploaded) {
                continue;
            }

            NMLModelInternalState modelState = modelEntry.model.getInternalState();

            for (int i = 0; i < 16; i++) {
                // Copies the matrix so the model's own global transform is never changed.
                this.transformMatrix[i] = modelState.globalTransformMatrix[i];
            }
            // Moves the translation to camera-relative space, keeping values small before the cast
            // to float. For example, x 1000.5 with camera x 1000 becomes 0.5.
            this.transformMatrix[12] -= cameraPos.x;
            this.transformMatrix[13] -= cameraPos.y;
            this.transformMatrix[14] -= cameraPos.z;

            // Back face culling
            if (transformMatrix[8] * (modelState.pos.x - cameraPos.x) + transformMatrix[9] * (modelState.pos.y - cameraPos.y)
                    + transformMatrix[10] * (modelState.pos.z - cameraPos.z) > 0.0) {
                // The condition is the dot product of the model's local z axis (matrix column 2)
                // with the vector from the camera to the model position. When it is positive the
                // whole model is skipped; for example, axis (0,0,1) with the model 10 units above
                // the camera gives 10.
                continue;
            }

            Matrix.doubleToFloatM(floatMatrix, 0, transformMatrix, 0);
            // The push and pop pair keeps each model's transform from leaking into the next model
            // or into later renderers.
            gl.glPushMatrix();
            gl.glMultMatrixf(floatMatrix, 0);

            modelState.glModel.draw(gl, GLMesh.DrawMode.DRAW_NORMAL);
            gl.glPopMatrix();
        }
        // Resets the color and turns face culling back on regardless of its earlier state, and
        // turns off the client arrays that model drawing may have left enabled.
        gl.glColor4f(1, 1, 1, 1f);
        gl.glEnable(GL10.GL_CULL_FACE);

        if (isGL11) {
            gl.glAlphaFunc(savedAlphaFunc[0], savedAlphaRef[0]);
        }
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    @Override
    public boolean usesDepthBuffer() {
        return true;
    }

    @Override
    public Point3D getPosition(VectorElement geometry, CameraState cameraState, Point3D posBuf) {
        // Returns the element's own internal position object rather than filling posBuf; any other
        // element type gets posBuf back unchanged.
        if (geometry instanceof Proxy) {
            Proxy proxy = (Proxy) geometry;
            return proxy.getInternalState().pos;
        }
        if (geometry instanceof NMLModel) {
            NMLModel model = (NMLModel) geometry;
            return model.getInternalState().pos;
        }
        return posBuf;
    }

    @Override
    public void drawPicking(GL10 gl, CameraState cameraState, PickBuffer pickIdBufBuilder) {

        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        Point3D cameraPos = cameraState.cameraPos;
        for (Iterator<Entry<ModelEntry>> iterator = this.modelEntries.entrySetIterator(); iterator.hasNext();) {
            Entry<ModelEntry> entry = iterator.next();
            ModelEntry modelEntry = entry.getValue();
            if (!modelEntry.uploaded) {
                continue;
            }
            NMLModelInternalState modelState = modelEntry.model.getInternalState();

            for (int i = 0; i < 16; i++) {
                this.transformMatrix[i] = modelState.globalTransformMatrix[i];
            }
            this.transformMatrix[12] -= cameraPos.x;
            this.transformMatrix[13] -= cameraPos.y;
            this.transformMatrix[14] -= cameraPos.z;

            // Back face culling
            if (transformMatrix[8] * (modelState.pos.x - cameraPos.x) 
                    + transformMatrix[9] * (modelState.pos.y - cameraPos.y)
                    + transformMatrix[10] * (modelState.pos.z - cameraPos.z) > 0.0) {
                continue;
            }

            Matrix.doubleToFloatM(floatMatrix, 0, transformMatrix, 0);
            gl.glPushMatrix();
            gl.glMultMatrixf(floatMatrix, 0);
                     
            final NMLModel model = modelEntry.model;
            
            if (pickIdBufBuilder != null) {
                pickIdBufBuilder.addHandler(gl, new PickBuffer.PickHandler() {
                    @Override
                    public void draw(GL10 gl) {
                        drawPicking(gl, cameraState, null);
                    }
    
                    @Override
                    public VectorElement decode(byte[] color) {
                        // Models without a proxy map resolve to themselves; otherwise the color is
                        // decoded to an int and used as the key into the proxy map.
                        if (model.getProxyMap() == null) {
                            return model;
                        }
                        int id = ColorUtils.decodeIntFromColor(color);
                        return (VectorElement) model.getProxyMap().get(id);
                    }
                });
            }

            // Draws in DRAW_CONST mode while handlers are being registered, and in DRAW_VERTEX_IDS
            // mode when called back from a handler.
            modelState.glModel.draw(gl, pickIdBufBuilder != null ? GLMesh.DrawMode.DRAW_CONST : GLMesh.DrawMode.DRAW_VERTEX_IDS);

            gl.glPopMatrix();
        }

        gl.glColor4f(1, 1, 1, 1f);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
