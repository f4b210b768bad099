/*
 * Compiles a vertex and a fragment stage, links them into one program and caches uniform locations
 * by name. The constructor deletes whatever GL objects it has made and throws
 * IllegalStateException with the GL info log if either stage fails to compile or the link fails.
 * The setters all resolve names through one lookup, and they write to whichever program is
 * current, so use() must come first.
 */
package com.dravilio.render;

import com.dravilio.math.Mat4;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL33;

/** One vertex + fragment shader pair plus a cache of uniform locations. */
public final class Shader {

    private final int program;
    private final Map<String, Integer> locations = new HashMap<>();

    public Shader(String vertexSource, String fragmentSource) {
        int vs = compile(GL33.GL_VERTEX_SHADER, vertexSource);
        int fs;
        try {
            fs = compile(GL33.GL_FRAGMENT_SHADER, fragmentSource);
        } catch (IllegalStateException e) {
            // The vertex stage already exists at this point, so it is deleted before rethrowing.
            GL33.glDeleteShader(vs);
            throw e;
        }

        program = GL33.glCreateProgram();
        GL33.glAttachShader(program, vs);
        GL33.glAttachShader(program, fs);
        GL33.glLinkProgram(program);
        if (GL33.glGetProgrami(program, GL33.GL_LINK_STATUS) == 0) {
            String log = GL33.glGetProgramInfoLog(program);
            GL33.glDeleteProgram(program);
            GL33.glDeleteShader(vs);
            GL33.glDeleteShader(fs);
            throw new IllegalStateException("Shader link failed:\n" + log);
        }

        // Linking copies the code in, so the individual stages are no longer needed.
        GL33.glDetachShader(program, vs);
        GL33.glDetachShader(program, fs);
        GL33.glDeleteShader(vs);
        GL33.glDeleteShader(fs);
    }

    private static int compile(int type, String source) {
        int id = GL33.glCreateShader(type);
        GL33.glShaderSource(id, source);
        GL33.glCompileShader(id);
        if (GL33.glGetShaderi(id, GL33.GL_COMPILE_STATUS) == 0) {
            String log = GL33.glGetShaderInfoLog(id);
            GL33.glDeleteShader(id);
            // Any type other than vertex is labelled fragment.
            String kind = type == GL33.GL_VERTEX_SHADER ? "vertex" : "fragment";
            throw new IllegalStateException("Shader compile failed (" + kind + "):\n" + log);
        }
        return id;
    }

    public void use() {
        GL33.glUseProgram(program);
    }

    private int location(String name) {
        Integer loc = locations.get(name);
        // Unknown names return -1 and are cached too, so each name queries GL only once; GL
        // ignores uniform writes to location -1.
        if (loc == null) {
            loc = GL33.glGetUniformLocation(program, name);
            locations.put(name, loc);
        }
        return loc;
    }

    public void setMat4(String name, Mat4 value) {
        // Transpose is false, so m is read column-major, with translation in m[12..14] as
        // Renderer's bias matrix sets it.
        GL33.glUniformMatrix4fv(location(name), false, value.m);
    }

    public void setVec3(String name, float x, float y, float z) {
        GL33.glUniform3f(location(name), x, y, z);
    }

    public void setFloat(String name, float value) {
        GL33.glUniform1f(location(name), value);
    }

    public void setInt(String name, int value) {
        GL33.glUniform1i(location(name), value);
    }

    public void dispose() {
        GL33.glDeleteProgram(program);
    }
}
