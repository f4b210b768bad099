package com.dravilio.render;

import com.dravilio.math.Mat4;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL33;

/**
 * Owns the scene shader and the shadow depth shader, and the per-frame state: projection/view, light, fog. The scene
 * shader has a few modes - lit, flat, sky, icon.
 */
public final class Renderer {

    private final Shader shader;
    private final Mat4 identity = new Mat4();

    // Shadows: a depth framebuffer rendered from the light's point of view.
    private static final int SHADOW_SIZE = 4096;
    /** Horizontal half-extent of the fitted shadow volume. */
    private static final float SHADOW_XZ = 53f;
    /** Height of the fitted shadow volume above y = 0. */
    private static final float SHADOW_Y = 12f;
    /** Padding added around the fitted light-space box on every side. */
    private static final float SHADOW_MARGIN = 2f;
    private final Shader depthShader;
    private final int shadowFbo;
    private final int shadowTex;
    private final Mat4 lightView = new Mat4();
    private final Mat4 lightProj = new Mat4();
    private final Mat4 lightViewProj = new Mat4();
    private final Mat4 lightTexture = new Mat4();
    private final Mat4 bias = new Mat4();
    private final float[] corner = new float[4];

    private float fogStart = 200f;
    private float fogEnd = 400f;

    public Renderer() {
        shader = new Shader(Shaders.VERTEX, Shaders.FRAGMENT);
        depthShader = new Shader(Shaders.SHADOW_VERTEX, Shaders.SHADOW_FRAGMENT);

        GL33.glEnable(GL33.GL_DEPTH_TEST);
        GL33.glEnable(GL33.GL_CULL_FACE);
        GL33.glCullFace(GL33.GL_BACK);
        GL33.glFrontFace(GL33.GL_CCW);
        GL33.glEnable(GL33.GL_MULTISAMPLE);

        // Texture-space half of the light matrix: maps NDC [-1,1] into the [0,1] range of the shadow map.
        bias.scaling(0.5f, 0.5f, 0.5f);
        bias.m[12] = 0.5f;
        bias.m[13] = 0.5f;
        bias.m[14] = 0.5f;

        setLight(0.42f, 0.78f, 0.46f);

        // The shadow map: a depth texture, sampled with a hardware comparison.
        shadowTex = GL33.glGenTextures();
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, shadowTex);
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_DEPTH_COMPONENT24, SHADOW_SIZE, SHADOW_SIZE, 0,
                GL33.GL_DEPTH_COMPONENT, GL33.GL_FLOAT, (ByteBuffer) null);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_BORDER);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_BORDER);
        GL33.glTexParameterfv(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_BORDER_COLOR, new float[] {1f, 1f, 1f, 1f});
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_COMPARE_MODE, GL33.GL_COMPARE_REF_TO_TEXTURE);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_COMPARE_FUNC, GL33.GL_LEQUAL);

        shadowFbo = GL33.glGenFramebuffers();
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, shadowFbo);
        GL33.glFramebufferTexture2D(GL33.GL_FRAMEBUFFER, GL33.GL_DEPTH_ATTACHMENT, GL33.GL_TEXTURE_2D, shadowTex, 0);
        GL33.glDrawBuffer(GL33.GL_NONE);
        GL33.glReadBuffer(GL33.GL_NONE);
        int status = GL33.glCheckFramebufferStatus(GL33.GL_FRAMEBUFFER);
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
        if (status != GL33.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("shadow framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /** Set the fog distances; the end is kept at least one unit beyond the start. */
    public void setFog(float start, float end) {
        fogStart = start;
        fogEnd = Math.max(end, start + 1f);
    }

    /** Direction towards the light, used to fit the shadow volume. Normalise it beforehand. */
    public void setLight(float lx, float ly, float lz) {
        // An up vector nearly parallel to the light direction would make lookAt degenerate.
        float upX = 0f, upY = 1f, upZ = 0f;
        if (Math.abs(ly) > 0.98f) {
            upY = 0f;
            upZ = 1f;
        }

        // Eye the light a long way off, looking at the origin along its shine, and fit a box around the terrain.
        Mat4.lookAt(lx * 200f, ly * 200f, lz * 200f, 0f, 0f, 0f, upX, upY, upZ, lightView);

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            float cx = (i & 1) == 0 ? -SHADOW_XZ : SHADOW_XZ;
            float cy = (i & 2) == 0 ? 0f : SHADOW_Y;
            float cz = (i & 4) == 0 ? -SHADOW_XZ : SHADOW_XZ;
            lightView.transformPoint(cx, cy, cz, corner);
            minX = Math.min(minX, corner[0]);
            maxX = Math.max(maxX, corner[0]);
            minY = Math.min(minY, corner[1]);
            maxY = Math.max(maxY, corner[1]);
            minZ = Math.min(minZ, corner[2]);
            maxZ = Math.max(maxZ, corner[2]);
        }

        // Forward is -Z, so the depth range is (-maxZ, -minZ); a margin is added on every side.
        Mat4.ortho(minX - SHADOW_MARGIN, maxX + SHADOW_MARGIN, minY - SHADOW_MARGIN, maxY + SHADOW_MARGIN,
                -maxZ - SHADOW_MARGIN, -minZ + SHADOW_MARGIN, lightProj);
        Mat4.mul(lightProj, lightView, lightViewProj);
        Mat4.mul(bias, lightViewProj, lightTexture);
    }

    /**
     * Begin rendering the shadow casters into the depth map, from the light's point of view. The caller renders every
     * caster through {@link #drawShadow}, then calls {@link #endShadowPass}.
     */
    public void beginShadowPass() {
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, shadowFbo);
        GL33.glViewport(0, 0, SHADOW_SIZE, SHADOW_SIZE);
        GL33.glClear(GL33.GL_DEPTH_BUFFER_BIT);
        GL33.glEnable(GL33.GL_POLYGON_OFFSET_FILL);
        // A constant plus a slope-scaled depth bias against shadow acne.
        GL33.glPolygonOffset(2f, 4f);
        depthShader.use();
        depthShader.setMat4("uLightMat", lightViewProj);
    }

    /** Render one caster into the shadow map. The mesh's own geometry is all that is needed - no colour. */
    public void drawShadow(Mesh mesh, Mat4 model) {
        depthShader.setMat4("uModel", model);
        mesh.draw();
    }

    /** End the shadow pass and return to the screen framebuffer, whose size the next {@link #beginFrame} sets. */
    public void endShadowPass() {
        GL33.glDisable(GL33.GL_POLYGON_OFFSET_FILL);
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
    }

    /** Start a frame: clear, select the scene shader, and upload the frame-wide uniforms. */
    public void beginFrame(Camera camera, int width, int height, DayCycle day) {
        int h = Math.max(height, 1);
        int w = Math.max(width, 1);
        GL33.glViewport(0, 0, w, h);
        // Clear to the horizon colour so it blends with the sky.
        GL33.glClearColor(day.horizon[0], day.horizon[1], day.horizon[2], 1f);
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT | GL33.GL_DEPTH_BUFFER_BIT);

        shader.use();
        shader.setMat4("uProj", camera.projection((float) w / h));
        shader.setMat4("uView", camera.view());
        shader.setMat4("uLightMat", lightTexture);
        shader.setVec3("uLightDir", day.lightX, day.lightY, day.lightZ);
        shader.setVec3("uLightColor", day.lightColor[0], day.lightColor[1], day.lightColor[2]);
        shader.setVec3("uAmbientSky", day.ambientSky[0], day.ambientSky[1], day.ambientSky[2]);
        shader.setVec3("uAmbientGround", day.ambientGround[0], day.ambientGround[1], day.ambientGround[2]);
        shader.setVec3("uSunDir", day.sunX, day.sunY, day.sunZ);
        shader.setVec3("uSunDisc", day.sunDisc[0], day.sunDisc[1], day.sunDisc[2]);
        shader.setFloat("uSunGlow", day.sunGlow);
        shader.setFloat("uNight", day.night);
        shader.setFloat("uMoon", day.moon);
        shader.setVec3("uZenith", day.zenith[0], day.zenith[1], day.zenith[2]);
        shader.setVec3("uHorizon", day.horizon[0], day.horizon[1], day.horizon[2]);
        shader.setVec3("uHaze", day.haze[0], day.haze[1], day.haze[2]);
        shader.setVec3("uCameraPos", camera.x, camera.y, camera.z);
        shader.setFloat("uFogStart", fogStart);
        shader.setFloat("uFogEnd", fogEnd);
        shader.setFloat("uAlpha", 1f);
        shader.setFloat("uSpecular", 0f);
        shader.setInt("uMode", 0);

        // The shadow map is sampled from texture unit 0.
        GL33.glActiveTexture(GL33.GL_TEXTURE0);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, shadowTex);
        shader.setInt("uShadowMap", 0);
    }

    /** Draw the sky dome with depth writes and face culling off. */
    public void drawSky(Mesh dome, Mat4 model) {
        GL33.glDepthMask(false);
        GL33.glDisable(GL33.GL_CULL_FACE);
        shader.setInt("uMode", 2);
        shader.setMat4("uModel", model);
        dome.draw();
        shader.setInt("uMode", 0);
        GL33.glEnable(GL33.GL_CULL_FACE);
        GL33.glDepthMask(true);
    }

    /** Draw a mesh positioned by {@code model}. */
    public void draw(Mesh mesh, Mat4 model) {
        shader.setMat4("uModel", model);
        mesh.draw();
    }

    /** Draw water translucently with a sun glint. Depth writes off, blending on. */
    public void drawWater(Mesh mesh, Mat4 model) {
        GL33.glEnable(GL33.GL_BLEND);
        GL33.glBlendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA);
        GL33.glDepthMask(false);
        shader.setFloat("uAlpha", 0.72f);
        shader.setFloat("uSpecular", 0.9f);
        draw(mesh, model);
        shader.setFloat("uAlpha", 1f);
        shader.setFloat("uSpecular", 0f);
        GL33.glDepthMask(true);
        GL33.glDisable(GL33.GL_BLEND);
    }

    /**
     * Switch to screen-space rendering: identity projection and view, flat colour, no depth test, blending on.
     */
    public void beginHud() {
        GL33.glDisable(GL33.GL_DEPTH_TEST);
        GL33.glEnable(GL33.GL_BLEND);
        GL33.glBlendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA);
        shader.setMat4("uProj", identity);
        shader.setMat4("uView", identity);
        shader.setInt("uMode", 1);
        shader.setFloat("uAlpha", 1f);
    }

    public void setHudAlpha(float alpha) {
        shader.setFloat("uAlpha", alpha);
    }

    /**
     * Switch to drawing icons with flat sticker shading. Clears depth, enables depth testing and reverses the depth
     * range.
     */
    public void beginIcons() {
        GL33.glClear(GL33.GL_DEPTH_BUFFER_BIT);
        GL33.glEnable(GL33.GL_DEPTH_TEST);
        GL33.glDepthRange(1.0, 0.0);
        shader.setInt("uMode", 3);
        shader.setFloat("uIconSolid", 0f);
        shader.setVec3("uIconColor", 0.07f, 0.08f, 0.11f);
    }

    /** Draw one icon at the given alpha. */
    public void drawIcon(Mesh mesh, Mat4 model, float alpha) {
        shader.setFloat("uAlpha", alpha);
        draw(mesh, model);
    }

    /** Draw a mesh in the solid outline colour, with depth writes off. */
    public void drawIconOutline(Mesh mesh, Mat4 model, float alpha) {
        GL33.glDepthMask(false);
        shader.setFloat("uIconSolid", 1f);
        shader.setFloat("uAlpha", alpha);
        draw(mesh, model);
        shader.setFloat("uIconSolid", 0f);
        GL33.glDepthMask(true);
    }

    /** Leave icon drawing: restore the depth range, disable depth testing, and return to flat HUD colour. */
    public void endIcons() {
        GL33.glDepthRange(0.0, 1.0);
        GL33.glDisable(GL33.GL_DEPTH_TEST);
        shader.setInt("uMode", 1);
        shader.setFloat("uAlpha", 1f);
    }

    /** Draw {@code mesh} multiplying the framebuffer by its colour. */
    public void drawMultiply(Mesh mesh, Mat4 model) {
        GL33.glBlendFunc(GL33.GL_ZERO, GL33.GL_SRC_COLOR);
        draw(mesh, model);
        GL33.glBlendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** Leave screen-space rendering and restore depth testing. */
    public void endHud() {
        GL33.glDisable(GL33.GL_BLEND);
        GL33.glEnable(GL33.GL_DEPTH_TEST);
    }

    public void dispose() {
        GL33.glDeleteFramebuffers(shadowFbo);
        GL33.glDeleteTextures(shadowTex);
        depthShader.dispose();
        shader.dispose();
    }
}
