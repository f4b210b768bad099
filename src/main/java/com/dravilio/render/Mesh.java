package com.dravilio.render;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * A vertex/normal/colour mesh as a vertex array bound to one vertex buffer, each vertex being nine floats: x, y, z,
 * nx, ny, nz, r, g, b. Static meshes are uploaded once; dynamic ones re-upload their buffer on every update.
 */
public final class Mesh {

    public static final int FLOATS_PER_VERTEX = 9;

    private static final int STRIDE_BYTES = FLOATS_PER_VERTEX * 4;

    private final int vao;
    private final int vbo;
    private int vertexCount;

    /** Reused staging buffer for dynamic meshes; null for static ones. */
    private FloatBuffer dynamicBuffer;

    private Mesh(int vao, int vbo, int vertexCount) {
        this.vao = vao;
        this.vbo = vbo;
        this.vertexCount = vertexCount;
    }

    /**
     * Upload {@code floatCount} floats from {@code data} as a static mesh, staged through a temporary direct buffer.
     */
    public static Mesh upload(float[] data, int floatCount) {
        int vao = GL33.glGenVertexArrays();
        GL33.glBindVertexArray(vao);

        int vbo = GL33.glGenBuffers();
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);

        FloatBuffer buffer = MemoryUtil.memAllocFloat(Math.max(floatCount, 1));
        try {
            buffer.put(data, 0, floatCount).flip();
            GL33.glBufferData(GL33.GL_ARRAY_BUFFER, buffer, GL33.GL_STATIC_DRAW);
        } finally {
            MemoryUtil.memFree(buffer);
        }

        attributes();
        GL33.glBindVertexArray(0);
        return new Mesh(vao, vbo, floatCount / FLOATS_PER_VERTEX);
    }

    /**
     * An empty dynamic mesh, filled and replaced by {@link #update}. The staging buffer grows when an update outgrows
     * it and is reused otherwise.
     */
    public static Mesh dynamic() {
        int vao = GL33.glGenVertexArrays();
        GL33.glBindVertexArray(vao);

        int vbo = GL33.glGenBuffers();
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, 0L, GL33.GL_DYNAMIC_DRAW);

        attributes();
        GL33.glBindVertexArray(0);
        Mesh mesh = new Mesh(vao, vbo, 0);
        mesh.dynamicBuffer = MemoryUtil.memAllocFloat(4096);
        return mesh;
    }

    private static void attributes() {
        GL33.glEnableVertexAttribArray(0);
        GL33.glVertexAttribPointer(0, 3, GL33.GL_FLOAT, false, STRIDE_BYTES, 0L);
        GL33.glEnableVertexAttribArray(1);
        GL33.glVertexAttribPointer(1, 3, GL33.GL_FLOAT, false, STRIDE_BYTES, 3L * 4L);
        GL33.glEnableVertexAttribArray(2);
        GL33.glVertexAttribPointer(2, 3, GL33.GL_FLOAT, false, STRIDE_BYTES, 6L * 4L);
    }

    /** Replace the contents of a dynamic mesh with {@code floatCount} floats from {@code data}. */
    public void update(float[] data, int floatCount) {
        if (dynamicBuffer == null) {
            throw new IllegalStateException("update() is only valid for a dynamic mesh");
        }
        if (dynamicBuffer.capacity() < floatCount) {
            MemoryUtil.memFree(dynamicBuffer);
            dynamicBuffer = MemoryUtil.memAllocFloat(Integer.highestOneBit(floatCount) << 1);
        }
        dynamicBuffer.clear();
        dynamicBuffer.put(data, 0, floatCount).flip();
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, dynamicBuffer, GL33.GL_DYNAMIC_DRAW);
        vertexCount = floatCount / FLOATS_PER_VERTEX;
    }

    public int vertexCount() {
        return vertexCount;
    }

    /** Issue the draw call. The caller owns shader, uniforms, and blend state. */
    public void draw() {
        if (vertexCount == 0) {
            return;
        }
        GL33.glBindVertexArray(vao);
        GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, vertexCount);
    }

    public void dispose() {
        GL33.glDeleteBuffers(vbo);
        GL33.glDeleteVertexArrays(vao);
        if (dynamicBuffer != null) {
            MemoryUtil.memFree(dynamicBuffer);
            dynamicBuffer = null;
        }
    }
}
