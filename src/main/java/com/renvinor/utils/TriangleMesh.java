package com.renvinor.utils;

import java.util.Arrays;

/**
 * Indexed triangle mesh: xyz vertices and normals, uv texture coordinates and three vertex indices
 * per triangle.
 */
public class TriangleMesh {

    public static class Builder {
        private final double[] vertices;
        private final float[] normals;
        private final float[] texCoords;
        private final short[] triangleIndices;
        private int vertexCount;
        private int normalCount;
        private int texCoordCount;
        private int indexCount;

        private Builder(int vertexCount, int normalCount, int texCoordCount, int triangleCount) {
            this.vertices = new double[vertexCount * 3];
            this.normals = new float[normalCount * 3];
            this.texCoords = new float[texCoordCount * 2];
            this.triangleIndices = new short[triangleCount * 3];
        }

        public void addVertex(double x, double y, double z) {
            vertices[vertexCount++] = x;
            vertices[vertexCount++] = y;
            vertices[vertexCount++] = z;
        }

        public void addNormal(double x, double y, double z) {
            normals[normalCount++] = (float) x;
            normals[normalCount++] = (float) y;
            normals[normalCount++] = (float) z;
        }

        public void addTexCoord(float u, float v) {
            texCoords[texCoordCount++] = u;
            texCoords[texCoordCount++] = v;
        }

        public void addTriangle(int i0, int i1, int i2) {
            triangleIndices[indexCount++] = (short) i0;
            triangleIndices[indexCount++] = (short) i1;
            triangleIndices[indexCount++] = (short) i2;
        }

        /**
         * Arrays not filled up to the counts given to builder() are cut to what was added.
         */
        public TriangleMesh build() {
            return new TriangleMesh(Arrays.copyOf(vertices, vertexCount), Arrays.copyOf(normals, normalCount),
                    Arrays.copyOf(texCoords, texCoordCount), Arrays.copyOf(triangleIndices, indexCount));
        }
    }

    private final double[] vertices;
    private final float[] normals;
    private final float[] texCoords;
    private final short[] triangleIndices;

    private TriangleMesh(double[] vertices, float[] normals, float[] texCoords, short[] triangleIndices) {
        this.vertices = vertices;
        this.normals = normals;
        this.texCoords = texCoords;
        this.triangleIndices = triangleIndices;
    }

    /**
     * Counts are numbers of vertices, normals, texture coordinates and triangles, not of array
     * elements. Indices are stored as shorts, so a mesh holds at most 65536 vertices.
     */
    public static Builder builder(int vertexCount, int normalCount, int texCoordCount, int triangleCount) {
        return new Builder(vertexCount, normalCount, texCoordCount, triangleCount);
    }

    public double[] getVertices() {
        return vertices;
    }

    public float[] getNormals() {
        return normals;
    }

    public float[] getTexCoords() {
        return texCoords;
    }

    public short[] getTriangleIndices() {
        return triangleIndices;
    }
}
