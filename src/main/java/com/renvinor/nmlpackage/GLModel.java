/*
 * Builds a GLMesh for each mesh of a parsed model, keyed by mesh id in parse order, and merges
 * their bounds once in the constructor. Textures come in separately through setTexture, and draw
 * looks up each mesh's texture by its texture id. The mesh and texture maps are only touched under
 * the object's lock after construction.
 */
package com.renvinor.nmlpackage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL form of an NML model: its meshes by id, each drawn with the texture its texture id names.
 * The bounds are those of the model's own meshes.
 */
public class GLModel {
    private final Map<String, GLMesh> meshes = new LinkedHashMap<String, GLMesh>();
    private final Map<String, GLTexture> textures = new HashMap<String, GLTexture>();
    private final float[] boundsMin = new float[3];
    private final float[] boundsMax = new float[3];

    public GLModel(NMLPackage.Model model) {
        for (int i = 0; i < model.getMeshesCount(); i++) {
            NMLPackage.Mesh mesh = model.getMeshes(i);
            // A repeated mesh id replaces the earlier mesh but keeps its original drawing
            // position, and only the kept mesh counts toward the bounds.
            meshes.put(mesh.getId(), new GLMesh(mesh));
        }
        // The first mesh copies its bounds, and later ones widen them; a model with no meshes
        // keeps 0 on every axis.
        boolean first = true;
        for (GLMesh mesh : meshes.values()) {
            for (int axis = 0; axis < 3; axis++) {
                boundsMin[axis] = first ? mesh.getBoundsMin()[axis] : Math.min(boundsMin[axis], mesh.getBoundsMin()[axis]);
                boundsMax[axis] = first ? mesh.getBoundsMax()[axis] : Math.max(boundsMax[axis], mesh.getBoundsMax()[axis]);
            }
            first = false;
        }
    }

    /**
     * The bounds stay as computed in the constructor.
     */
    public synchronized void setMesh(String id, GLMesh mesh) {
        meshes.put(id, mesh);
    }

    public synchronized void setTexture(String id, GLTexture texture) {
        textures.put(id, texture);
    }

    public float[] getBoundsMin() {
        return boundsMin;
    }

    public float[] getBoundsMax() {
        return boundsMax;
    }

    public synchronized void draw(GL10 gl, GLMesh.DrawMode mode) {
        for (GLMesh mesh : meshes.values()) {
            // An unknown texture id yields null, which GLMesh draws untextured.
            mesh.draw(gl, mode, textures.get(mesh.getTextureId()));
        }
    }
}
