package com.dravilio.ui;

import com.dravilio.math.Mat4;
import com.dravilio.player.Inventory;
import com.dravilio.render.Mesh;
import com.dravilio.render.Renderer;
import com.dravilio.world.Item;

/**
 * The bottom-centre hotbar: one framed slot per inventory entry, the selected one gold-framed with
 * the held item's name above the strip, and a floating "+N" toast that lingers briefly after each
 * pickup.
 *
 * <p>{@link #slotX} is shared by the panel pass and the icon pass, so both place slots the same way.
 *
 * <p>Allocation-free after construction; slot text goes through a single reused builder.
 */
public final class Hotbar {
    /** Slot size in pixels at a 720-tall viewport. */
    static final float SLOT = 68f;

    static final float GAP = 10f;

    /** Distance of the slots above the bottom edge. */
    static final float BOTTOM = 18f;

    /** How long the pickup toast shows. */
    private static final float TOAST_TIME = 1.8f;

    /** Pitch applied to every icon so it shows some depth as it spins. */
    private static final float ICON_TILT = 0.2f;

    /** Scale of the outline pass drawn behind each icon. */
    static final float OUTLINE = 1.12f;

    /** How faint an empty slot's icon is. */
    private static final float GHOST_ALPHA = 0.28f;

    private final StringBuilder sb = new StringBuilder(32);
    /** Reused icon transform and its scratch matrix. */
    private final Mat4 model = new Mat4();
    private final Mat4 scratch = new Mat4();

    private Item toastItem;
    private int toastCount;
    private float toastTimer;

    /** A pickup landed: (re)start the toast, folding repeats of the same item into one number. */
    public void picked(Item item, int count) {
        // Counts are folded only while the toast is still showing and it is the same item.
        // Otherwise the count starts over.
        if (toastTimer > 0f && toastItem == item) {
            toastCount += count;
        } else {
            toastItem = item;
            toastCount = count;
        }
        // Every pickup restarts the full display time.
        toastTimer = TOAST_TIME;
    }

    public void update(float dt) {
        // Clamped at 0 so the timer never goes negative between pickups.
        toastTimer = Math.max(0f, toastTimer - dt);
    }

    /** The toast line, or null once its time has run out. */
    CharSequence toast() {
        // Also null before the first pickup.
        if (toastTimer <= 0f || toastItem == null) return null;
        sb.setLength(0);
        sb.append('+').append(toastCount).append(' ').append(toastItem.label());
        // This is the shared builder. The text is valid only until sb is next rewritten.
        return sb;
    }

    /** Left edge of slot {@code index} for a given inventory size and HUD width. */
    static float slotX(int index, int slots, float hudWidth) {
        float total = slots * SLOT + (slots - 1) * GAP;
        // With 9 slots the strip is 9*68 + 8*10 = 692 wide. At width 1280 slot 0 starts at 640 -
        // 346 = 294 and slot 1 at 372.
        return hudWidth / 2f - total / 2f + index * (SLOT + GAP);
    }

    public void draw(Hud hud, Inventory inv, String dropKey) {
        int slots = inv.slots();
        float w = hud.width();

        for (int i = 0; i < slots; i++) {
            float x = slotX(i, slots, w);
            float y = BOTTOM;
            boolean selected = i == inv.selectedIndex();
            int count = inv.count(inv.slot(i));

            hud.panel(x, y, x + SLOT, y + SLOT, 0.05f, 0.06f, 0.10f);

            if (selected) {
                // The selected frame grows 3 px outward and is thicker. The plain frame sits
                // inside the slot's own edge.
                frame(hud, x - 3f, y - 3f, x + SLOT + 3f, y + SLOT + 3f, 3f, 1.0f, 0.86f, 0.36f);
            } else {
                frame(hud, x, y, x + SLOT, y + SLOT, 2f, 0.55f, 0.57f, 0.62f);
            }

            // Number in the corner; a stack count only where there are items worth counting.
            sb.setLength(0);
            // Slot numbers are shown 1-based.
            sb.append(i + 1);
            // y grows upward, so this corner is the top left; the count below goes bottom right.
            hud.text(sb, x + 5f, y + SLOT - 19f, 2f, 0.75f, 0.75f, 0.80f);
            if (count > 0) {
                sb.setLength(0);
                sb.append(count);
                hud.textRight(sb, x + SLOT - 5f, y + 5f, 2f, 0.98f, 0.98f, 0.98f);
            }
        }

        // Selected item name and its use, centred above the strip.
        float cx = w / 2f;
        float above = BOTTOM + SLOT + 12f;
        sb.setLength(0);
        sb.append(inv.selected().label());
        hud.textCentered(sb, cx, above, 2f, 0.90f, 0.90f, 0.92f);

        if (inv.count(inv.selected()) > 0) {
            // Drop hint, only while the held stack has something to drop.
            sb.setLength(0);
            sb.append(dropKey).append("  DROP (HOLD FOR MORE)");
            hud.textCentered(sb, cx, above + 20f, 2f, 0.65f, 0.67f, 0.72f);
        }

        CharSequence toast = toast();
        if (toast != null) {
            hud.textCentered(toast, cx, above + 48f, 3f, 0.62f, 0.95f, 0.55f);
        }
    }

    /**
     * Draw every slot's icon in one batched pass: an enlarged outline behind each icon, then the
     * icon itself. Occupied slots draw at full alpha, empty slots faint.
     */
    public void drawIcons(Renderer renderer, float hudWidth, Inventory inv, Mesh[] meshes) {
        renderer.beginIcons();
        int slots = inv.slots();
        for (int i = 0; i < slots; i++) {
            Item item = inv.slot(i);
            float alpha = inv.count(item) > 0 ? 1f : GHOST_ALPHA;
            float cx = slotX(i, slots, hudWidth) + SLOT / 2f;
            float cy = 50f;
            Mesh mesh = meshes[item.ordinal()];
            // Both calls write into the same model and scratch. Each result must be consumed
            // before the next iconModel call. The outline is drawn first so the icon lands on top
            // of it.
            renderer.drawIconOutline(mesh, iconModel(item, cx, cy, hudWidth, OUTLINE, model, scratch), alpha);
            renderer.drawIcon(mesh, iconModel(item, cx, cy, hudWidth, 1f, model, scratch), alpha);
        }
        renderer.endIcons();
    }

    /** The icon transform for a slot: slot position, item scale (scaled by {@code grow} for the
     *  outline), a slight pitch, the current spin, and the silhouette's own centring. */
    static Mat4 iconModel(Item item, float cx, float cy, float hudWidth, float grow,
                          Mat4 out, Mat4 scratch) {
        float size = item.iconScale() * grow;
        // Pixels to clip space: cx = 640 at width 1280 gives 0.
        out.translation(cx * 2f / hudWidth - 1f, cy * 2f / Hud.HEIGHT - 1f, 0f);
        scratch.scaling(size * 2f / hudWidth, size * 2f / Hud.HEIGHT, size / Hud.HEIGHT);
        // Each step right-multiplies, so the mesh sees them in reverse order: centring, spin,
        // tilt, scale, then placement.
        Mat4.mul(out, scratch, out);
        Mat4.rotationX(ICON_TILT, scratch);
        Mat4.mul(out, scratch, out);
        Mat4.rotationY(item.iconTurn(), scratch);
        Mat4.mul(out, scratch, out);
        scratch.translation(0f, -item.iconCentreY(), 0f);   // centre the silhouette on the slot centre
        return Mat4.mul(out, scratch, out);
    }

    /** A {@code t}-thick frame drawn as four rects. */
    private static void frame(Hud hud, float x0, float y0, float x1, float y1, float t,
                              float r, float g, float b) {
        // Top and bottom bars span the full width and the side bars the full height, so the
        // corners overlap.
        hud.rect(x0, y0, x1, y0 + t, r, g, b);
        hud.rect(x0, y1 - t, x1, y1, r, g, b);
        hud.rect(x0, y0, x0 + t, y1, r, g, b);
        hud.rect(x1 - t, y0, x1, y1, r, g, b);
    }
}
