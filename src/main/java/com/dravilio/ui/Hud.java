package com.dravilio.ui;

import com.dravilio.math.Mat4;
import com.dravilio.render.Mesh;
import com.dravilio.render.MeshBuilder;
import com.dravilio.render.Renderer;

/**
 * Immediate-mode HUD drawing in a fixed 720-unit-tall pixel space whose width follows the aspect.
 *
 * <p>Text and flat rectangles go into one builder, translucent panel boxes into another; both are
 * rebuilt every frame and uploaded into reused dynamic meshes. {@link #drawBackdrop} draws the edge
 * vignette, the optional dim overlay and the panels; {@link #drawContent} draws everything else on
 * top through the same projection.
 */
public final class Hud {
    /** Logical pixel height; widths scale with aspect. */
    public static final float HEIGHT = 720f;

    /** Alpha of the panel boxes. */
    private static final float PANEL_ALPHA = 0.55f;

    private final MeshBuilder mb;

    // Panel boxes, kept apart from the text builder so they can be drawn translucent,
    // beneath the text, in the backdrop pass.
    private final MeshBuilder panels;
    private final Mesh dynamic;
    private final Mesh panelMesh;
    private final Mesh overlay;
    private final Mesh vignette;
    private final Mat4 model = new Mat4();
    /** Identity transform for the clip-space vignette and dim overlay. */
    private final Mat4 identity = new Mat4();
    /**
     * Holds this value only until the first begin.
     */
    private float width = 1280f;

    /** Alpha of the full-screen dark overlay; 0 for none. Reset every frame. */
    private float dimAlpha;

    public Hud() {
        mb = new MeshBuilder(65_536);
        panels = new MeshBuilder(1_024);
        dynamic = Mesh.dynamic();
        panelMesh = Mesh.dynamic();
        MeshBuilder o = new MeshBuilder(64);
        float[] c = {0.04f, 0.05f, 0.09f};
        // The quad covers all of clip space, so with the identity transform it fills the screen.
        o.quad(-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0, c[0], c[1], c[2]);
        overlay = o.build();
        MeshBuilder v = new MeshBuilder(256);
        // Edges are multiplied down to 78% brightness, blending to unchanged at the inner
        // rectangle.
        generateVignette(v, 0.78f);
        vignette = v.build();
    }

    /**
     * Build the edge vignette for the multiply pass: four trapezoids between the screen edge, coloured
     * {@code corner}, and an inner rectangle, coloured white. White leaves the world unchanged, so the
     * darkening grows towards the edges; the middle is left undrawn.
     */
    static void generateVignette(MeshBuilder mb, float corner) {
        float[] white = {1f, 1f, 1f};
        float[] grey = {corner, corner, corner};
        // Half-extents of the inner rectangle in clip space.
        float ix = 0.62f;
        float iy = 0.55f;
        // Left, right, top and bottom bands.
        ring(mb,
                -1, -1,   -ix, -iy,   -ix,  iy,   -1,  1,
                grey, white, white, grey);
        ring(mb,
                 ix, -iy,   1, -1,     1,  1,     ix,  iy,
                white, grey, grey, white);
        ring(mb,
                -ix,  iy,   ix,  iy,    1,  1,    -1,  1,
                white, white, grey, grey);
        ring(mb,
                -1, -1,    1, -1,    ix, -iy,   -ix, -iy,
                grey, grey, white, white);
    }

    private static void ring(MeshBuilder mb, float p0x, float p0y, float p1x, float p1y, float p2x, float p2y,
            float p3x, float p3y, float[] c0, float[] c1, float[] c2, float[] c3) {
        // Two triangles sharing the p0-p2 diagonal. The four corners must be given in order around
        // the quad.
        mb.triColored(p0x, p0y, 0, c0, p1x, p1y, 0, c1, p2x, p2y, 0, c2);
        mb.triColored(p0x, p0y, 0, c0, p2x, p2y, 0, c2, p3x, p3y, 0, c3);
    }

    /** Start a frame at the current backbuffer aspect. */
    public void begin(float aspect) {
        // A 16:9 aspect gives 1280 pixels across.
        this.width = HEIGHT * aspect;
        mb.clear();
        panels.clear();
        // dim must be called again each frame for the overlay to stay.
        dimAlpha = 0f;
    }

    /**
     * A translucent box in HUD pixels, drawn in the backdrop pass so the content pass's text lands
     * on top of it.
     */
    public void panel(float x0, float y0, float x1, float y1, float r, float g, float b) {
        panels.quad(x0, y0, 0, x1, y0, 0, x1, y1, 0, x0, y1, 0, r, g, b);
    }

    /** HUD width in pixels, for centring and right-aligning. */
    public float width() {
        return width;
    }

    /** Darken the screen with the overlay at the given alpha for this frame. */
    public void dim(float alpha) { dimAlpha = alpha; }

    /** A flat rectangle in HUD pixels. */
    public void rect(float x0, float y0, float x1, float y1, float r, float g, float b) {
        mb.quad(x0, y0, 0, x1, y0, 0, x1, y1, 0, x0, y1, 0, r, g, b);
    }

    /** Text at pixel {@code (x, y)} with the given pixel size. */
    public void text(CharSequence s, float x, float y, float px, float r, float g, float b) {
        // Drop shadow first, offset by one font pixel, so the text stays legible without a panel.
        Font.draw(mb, s, x + px, y - px, px, 0.05f, 0.05f, 0.08f);
        Font.draw(mb, s, x, y, px, r, g, b);
    }

    /** Text centred on {@code cx}. */
    public void textCentered(CharSequence s, float cx, float y, float px, float r, float g, float b) {
        // For text 100 wide centred on 640, drawing starts at x = 590.
        text(s, cx - Font.width(s, px) / 2f, y, px, r, g, b);
    }

    /** Right-aligned; for the slot stack counts, which live in the slot's corner. */
    public void textRight(CharSequence s, float rightX, float y, float px, float r, float g, float b) {
        text(s, rightX - Font.width(s, px), y, px, r, g, b);
    }

    /** A plus-shaped crosshair at the viewport centre. */
    public void crosshair() {
        float cx = width / 2f;
        float cy = HEIGHT / 2f;
        float len = 11f;
        float t = 1.5f;
        float r = 0.95f, g = 0.95f, b = 0.95f;
        rect(cx - len, cy - t, cx + len, cy + t, r, g, b);
        rect(cx - t, cy - len, cx + t, cy + len, r, g, b);
    }

    public void end(Renderer renderer) {
        drawBackdrop(renderer);
        drawContent(renderer);
    }

    /**
     * The vignette, the dim overlay if any, then the panel boxes. Also sets up the HUD projection
     * that {@link #drawContent} draws through.
     */
    public void drawBackdrop(Renderer renderer) {
        // The vignette darkens the world before any overlay or panel goes over it.
        renderer.drawMultiply(vignette, identity);
        if (dimAlpha > 0f) {
            renderer.setHudAlpha(dimAlpha);
            renderer.draw(overlay, identity);
            // Alpha is restored so later draws in the frame are opaque.
            renderer.setHudAlpha(1f);
        }
        // HUD pixels to clip space.
        model.identity();
        // x_clip = x * 2 / width - 1 and y_clip = y * 2 / 720 - 1. Pixel (0, 0) is the bottom-left
        // corner.
        model.m[0] = 2f / width;
        model.m[5] = 2f / HEIGHT;
        model.m[12] = -1f;
        model.m[13] = -1f;
        // Skips the upload and draw when no panel was added this frame.
        if (panels.floatCount() > 0) {
            panelMesh.update(panels.data(), panels.floatCount());
            renderer.setHudAlpha(PANEL_ALPHA);
            renderer.draw(panelMesh, model);
            renderer.setHudAlpha(1f);
        }
    }

    /**
     * Draws through the projection set in drawBackdrop, which must run first each frame.
     */
    public void drawContent(Renderer renderer) {
        dynamic.update(mb.data(), mb.floatCount());
        renderer.draw(dynamic, model);
    }

    public void dispose() {
        dynamic.dispose();
        panelMesh.dispose();
        overlay.dispose();
        vignette.dispose();
    }
}
