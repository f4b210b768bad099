package com.dravilio.render;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A growable list of flat-shaded triangles in the {@link Mesh} vertex layout (x, y, z, nx, ny, nz,
 * r, g, b). Pure Java until {@link #build()}, so worlds and props can be generated without a GL
 * context, on the dedicated server too.
 */
public final class MeshBuilder {

    private static final int F = Mesh.FLOATS_PER_VERTEX;

    private float[] data;
    private int floats;

    /** @param capacity the vertices to make room for; more are taken as a mesh needs them */
    public MeshBuilder(int capacity) {
        data = new float[Math.max(1, capacity) * F];
    }

    /**
     * One triangle with the flat normal of its corners: counter-clockwise corners face the viewer.
     */
    public void tri(float x0, float y0, float z0, float x1, float y1, float z1,
                    float x2, float y2, float z2, float r, float g, float b) {
        triColored(x0, y0, z0, r, g, b, x1, y1, z1, r, g, b, x2, y2, z2, r, g, b);
    }

    /** Two triangles, (0, 1, 2) and (0, 2, 3). */
    public void quad(float x0, float y0, float z0, float x1, float y1, float z1,
                     float x2, float y2, float z2, float x3, float y3, float z3,
                     float r, float g, float b) {
        tri(x0, y0, z0, x1, y1, z1, x2, y2, z2, r, g, b);
        tri(x0, y0, z0, x2, y2, z2, x3, y3, z3, r, g, b);
    }

    /** A triangle with a colour per corner. */
    public void triColored(float x0, float y0, float z0, float[] c0, float x1, float y1, float z1,
                           float[] c1, float x2, float y2, float z2, float[] c2) {
        triColored(x0, y0, z0, c0[0], c0[1], c0[2], x1, y1, z1, c1[0], c1[1], c1[2],
                x2, y2, z2, c2[0], c2[1], c2[2]);
    }

    private void triColored(float x0, float y0, float z0, float r0, float g0, float b0,
                            float x1, float y1, float z1, float r1, float g1, float b1,
                            float x2, float y2, float z2, float r2, float g2, float b2) {
        float ax = x1 - x0, ay = y1 - y0, az = z1 - z0;
        float bx = x2 - x0, by = y2 - y0, bz = z2 - z0;
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-area triangle (a pole, the sky's top ring) keeps a zero normal rather than NaN.
        if (len > 0f) {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        if (floats + 3 * F > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, floats + 3 * F));
        }
        put(x0, y0, z0, nx, ny, nz, r0, g0, b0);
        put(x1, y1, z1, nx, ny, nz, r1, g1, b1);
        put(x2, y2, z2, nx, ny, nz, r2, g2, b2);
    }

    private void put(float x, float y, float z, float nx, float ny, float nz, float r, float g, float b) {
        float[] d = data;
        int o = floats;
        d[o] = x;
        d[o + 1] = y;
        d[o + 2] = z;
        d[o + 3] = nx;
        d[o + 4] = ny;
        d[o + 5] = nz;
        d[o + 6] = r;
        d[o + 7] = g;
        d[o + 8] = b;
        floats += F;
    }

    /**
     * Gives every vertex in {@code [fromVertex, toVertex)} the normalised sum of the normals of all
     * vertices in that range at exactly its position, so the facets shade as one smooth surface.
     */
    public void smoothNormals(int fromVertex, int toVertex) {
        Map<Position, float[]> sums = new HashMap<>();
        for (int v = fromVertex; v < toVertex; v++) {
            float[] sum = sums.computeIfAbsent(position(v), k -> new float[3]);
            sum[0] += data[v * F + 3];
            sum[1] += data[v * F + 4];
            sum[2] += data[v * F + 5];
        }
        for (int v = fromVertex; v < toVertex; v++) {
            float[] sum = sums.get(position(v));
            float len = (float) Math.sqrt(sum[0] * sum[0] + sum[1] * sum[1] + sum[2] * sum[2]);
            float k = len > 0f ? 1f / len : 0f;
            data[v * F + 3] = sum[0] * k;
            data[v * F + 4] = sum[1] * k;
            data[v * F + 5] = sum[2] * k;
        }
    }

    /** Adding 0 turns -0 into 0, so the two count as one position. */
    private Position position(int v) {
        return new Position(data[v * F] + 0f, data[v * F + 1] + 0f, data[v * F + 2] + 0f);
    }

    private record Position(float x, float y, float z) {
    }

    public int vertexCount() {
        return floats / F;
    }

    public int floatCount() {
        return floats;
    }

    public int triangleCount() {
        return floats / F / 3;
    }

    /** The backing array, valid up to {@link #floatCount()}. */
    public float[] data() {
        return data;
    }

    public void clear() {
        floats = 0;
    }

    /** Uploads the contents as a static mesh; the contents stay, for counting or reuse. */
    public Mesh build() {
        return Mesh.upload(data, floats);
    }
}
