package com.dravilio.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Generates DraviLio.ico, the game icon. The artwork is drawn here in Java (a
 * supersampled render packed into a multi-size .ico with a PNG frame at 256 and
 * uncompressed 32-bit DIBs below), so the whole icon is reproducible from one script:
 *
 * <p><pre>
 *   java com.dravilio.tools.IconGenerator [icon.ico] [icon.png]
 * </pre>
 *
 * Re-run it after tweaking {@link #sample} — no image editor or native tooling involved.
 */
public final class IconGenerator {

    private IconGenerator() {
    }

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args.length > 0 ? args[0] : "DraviLio.ico");
        write(out, ico());
        // The optional second argument writes a separate 256 px render.
        if (args.length > 1) {
            // A standalone 256 px PNG.
            write(Path.of(args[1]), png(256, render(256)));
        }
    }

    private static void write(Path out, byte[] bytes) throws IOException {
        // The path is made absolute so a bare file name still has a parent directory to create.
        Path parent = out.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.write(out, bytes);
        System.out.println("icon written to " + out.toAbsolutePath());
    }

    // ---- the artwork --------------------------------------------------------

    static final int[] SIZES = {16, 24, 32, 48, 64, 128, 256};

    /**
     * The icon, in unit squares ({@code u, v} each in [0,1], origin top-left). Writes
     * RGBA into {@code out}; alpha is 0 outside the rounded square and 1 inside.
     */
    static void sample(float u, float v, float[] out) {
        // Background: a rounded square, soft sky gradient that brightens toward the bottom.
        if (!insideRoundedSquare(u, v, 0.03f, 0.21f)) {
            // Everything outside the square is fully transparent and black. render ignores its
            // colour because its alpha is 0.
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        float r = lerp(0.36f, 0.80f, v);
        float g = lerp(0.60f, 0.90f, v);
        float b = lerp(0.93f, 0.98f, v);

        // Sun with a soft glow, top right.
        float sd = dist(u, v, 0.74f, 0.26f);
        if (sd < 0.25f) {
            // Glow strength fades from 0.55 at the sun's centre to 0 at radius 0.25.
            float k = (1 - sd / 0.25f) * 0.55f;
            r = lerp(r, 1.0f, k);
            g = lerp(g, 0.93f, k);
            b = lerp(b, 0.62f, k);
        }
        // The solid disc overrides the glow inside half the glow radius.
        if (sd < 0.125f) {
            r = 1.0f;
            g = 0.85f;
            b = 0.32f;
        }

        // Two green hills on the horizon.
        if (insideEllipse(u, v, 0.16f, 1.02f, 0.64f, 0.38f)) {
            r = 0.52f;
            g = 0.76f;
            b = 0.46f;
        }
        if (insideEllipse(u, v, 0.72f, 1.09f, 0.80f, 0.37f)) {
            r = 0.38f;
            g = 0.65f;
            b = 0.33f;
        }

        // A wooden crate with a darker border and cross planks, bottom left.
        float cx0 = 0.13f, cx1 = 0.35f, cy0 = 0.64f, cy1 = 0.86f;
        if (u >= cx0 && u <= cx1 && v >= cy0 && v <= cy1) {
            // edge is the distance to the nearest crate side. The 0.03 border wins over the
            // planks.
            float edge = Math.min(Math.min(u - cx0, cx1 - u), Math.min(v - cy0, cy1 - v));
            boolean plank = Math.abs(v - (cy0 + cy1) / 2) < 0.014f
                    || Math.abs(u - (cx0 + cx1) / 2) < 0.014f;
            if (edge < 0.03f) {
                r = 0.47f;
                g = 0.31f;
                b = 0.17f;
            } else if (plank) {
                r = 0.62f;
                g = 0.43f;
                b = 0.24f;
            } else {
                r = 0.82f;
                g = 0.59f;
                b = 0.35f;
            }
        }

        // A tree: a trunk and three tiered foliage cones, lit from the left.
        float tx = 0.57f;
        if (Math.abs(u - tx) < 0.045f && v > 0.66f && v < 0.85f) {
            boolean lit = u < tx;
            r = lit ? 0.50f : 0.37f;
            g = lit ? 0.34f : 0.25f;
            b = lit ? 0.20f : 0.15f;
        }
        float[][] tiers = {{0.40f, 0.73f, 0.30f}, {0.25f, 0.58f, 0.24f}, {0.10f, 0.43f, 0.18f}};
        for (int k = 0; k < tiers.length; k++) {
            float apex = tiers[k][0];
            float base = tiers[k][1];
            if (v < apex || v > base) continue;
            // Each cone widens linearly from the apex. For tier 0 at v = 0.565 that is halfway
            // down, so half = 0.15.
            float half = tiers[k][2] * (v - apex) / (base - apex);
            if (Math.abs(u - tx) < half) {
                boolean lit = u < tx;
                // Higher tiers are lighter. Where tiers overlap, the later (higher) one is painted
                // on top.
                float lift = k * 0.035f;
                r = (lit ? 0.30f : 0.17f) + lift;
                g = (lit ? 0.66f : 0.46f) + lift;
                b = (lit ? 0.32f : 0.25f) + lift * 0.5f;
            }
        }

        out[0] = r;
        out[1] = g;
        out[2] = b;
        out[3] = 1f;
    }

    private static boolean insideRoundedSquare(float u, float v, float inset, float radius) {
        float lo = inset, hi = 1f - inset;
        if (u < lo || u > hi || v < lo || v > hi) return false;
        // This clamps the point onto the inner rectangle shrunk by radius. Along the straight
        // edges the distance is 0, so only the corners are rounded.
        float cx = Math.max(lo + radius, Math.min(hi - radius, u));
        float cy = Math.max(lo + radius, Math.min(hi - radius, v));
        return dist(u, v, cx, cy) <= radius;
    }

    private static boolean insideEllipse(
            float u, float v, float cx, float cy, float rx, float ry) {
        float dx = (u - cx) / rx, dy = (v - cy) / ry;
        return dx * dx + dy * dy < 1f;
    }

    private static float dist(float ax, float ay, float bx, float by) {
        return (float) Math.hypot(ax - bx, ay - by);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Renders {@code size} x {@code size} RGBA pixels, anti-aliased by supersampling. */
    public static byte[] render(int size) {
        // Large sizes use 3x3 samples per pixel, smaller ones 4x4.
        int samples = size >= 128 ? 3 : 4;
        byte[] rgba = new byte[size * size * 4];
        float[] c = new float[4];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float r = 0, g = 0, b = 0, a = 0;
                for (int sy = 0; sy < samples; sy++) {
                    for (int sx = 0; sx < samples; sx++) {
                        float u = (x + (sx + 0.5f) / samples) / size;
                        float v = (y + (sy + 0.5f) / samples) / size;
                        sample(u, v, c);
                        // Colour is summed premultiplied and divided by total alpha. Transparent
                        // samples therefore don't darken edge pixels, and a pixel with a == 0
                        // keeps RGB 0.
                        r += c[0] * c[3];
                        g += c[1] * c[3];
                        b += c[2] * c[3];
                        a += c[3];
                    }
                }
                int o = (y * size + x) * 4;
                if (a > 0) {
                    rgba[o] = toByte(r / a);
                    rgba[o + 1] = toByte(g / a);
                    rgba[o + 2] = toByte(b / a);
                }
                // Alpha is the covered fraction. For example, 6 of 16 samples inside gives 0.375,
                // stored as 96.
                rgba[o + 3] = toByte(a / (samples * samples));
            }
        }
        return rgba;
    }

    private static byte toByte(float v) {
        // Values are clamped to [0,1] before scaling, so the byte is always 0–255.
        return (byte) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    // ---- ICO container ------------------------------------------------------

    /** Packs {@link #SIZES} into a classic-format .ico (6-byte dir + 16-byte entries). */
    public static byte[] ico() throws IOException {
        byte[][] images = new byte[SIZES.length][];
        for (int i = 0; i < SIZES.length; i++) {
            byte[] rgba = render(SIZES[i]);
            // Only the 256 frame is stored as PNG.
            images[i] = SIZES[i] >= 256 ? png(SIZES[i], rgba) : dib(SIZES[i], rgba);
        }
        // The header is 6 + 16 * 7 = 118 bytes. Images follow in SIZES order, each at the offset
        // recorded in its entry.
        int headerSize = 6 + 16 * SIZES.length;
        int total = headerSize;
        for (byte[] image : images) total += image.length;
        ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);

        out.putShort((short) 0);            // reserved
        out.putShort((short) 1);            // type: icon
        out.putShort((short) SIZES.length); // image count
        int offset = headerSize;
        for (int i = 0; i < SIZES.length; i++) {
            int s = SIZES[i];
            out.put((byte) (s >= 256 ? 0 : s));   // width: 0 encodes 256
            out.put((byte) (s >= 256 ? 0 : s));   // height likewise
            out.put((byte) 0);                    // palette count
            out.put((byte) 0);                    // reserved
            out.putShort((short) 1);              // color planes
            out.putShort((short) 32);             // bits per pixel
            out.putInt(images[i].length);
            out.putInt(offset);
            offset += images[i].length;
        }
        for (byte[] image : images) out.put(image);
        return out.array();
    }

    /** An uncompressed 32-bit BITMAPINFOHEADER image: BGRA bottom-up + AND mask. */
    static byte[] dib(int size, byte[] rgba) {
        // One mask bit per pixel, padded to 4 bytes. For example, 24 px gives 4 bytes per row and
        // 48 px gives 8.
        int maskRow = (size + 31) / 32 * 4;          // mask rows are 32-bit aligned
        // The buffer starts zero-filled, so the mask bytes are never written explicitly.
        ByteBuffer out = ByteBuffer.allocate(40 + size * size * 4 + maskRow * size)
                .order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(40);      // biSize
        out.putInt(size);    // biWidth
        out.putInt(size * 2); // biHeight: doubled, counts the mask beneath the XOR image
        out.putShort((short) 1);   // planes
        out.putShort((short) 32);  // bpp
        out.putInt(0);       // BI_RGB
        out.putInt(size * size * 4); // image size
        out.putInt(0);       // x ppm
        out.putInt(0);       // y ppm
        out.putInt(0);       // palette
        out.putInt(0);       // important

        for (int y = size - 1; y >= 0; y--) { // bottom-up
            for (int x = 0; x < size; x++) {
                // Source rows are top-down, so this reads row y while the output runs from the
                // last row up.
                int o = (y * size + x) * 4;
                out.put(rgba[o + 2]);  // B
                out.put(rgba[o + 1]);  // G
                out.put(rgba[o]);      // R
                out.put(rgba[o + 3]);  // A
            }
        }
        // AND mask: all zero — transparency comes from the alpha channel above.
        return out.array();
    }

    // ---- PNG writer (RGBA, filter-0) ----------------------------------------

    static byte[] png(int size, byte[] rgba) throws IOException {
        int row = size * 4;
        byte[] raw = new byte[(row + 1) * size];
        for (int y = 0; y < size; y++) {
            // Every scanline carries a leading filter byte, which makes each row 4 * size + 1
            // bytes.
            raw[y * (row + 1)] = 0;               // filter type 0 (None)
            System.arraycopy(rgba, y * row, raw, y * (row + 1) + 1, row);
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(raw.length / 4);
        byte[] chunk = new byte[32 * 1024];
        while (!deflater.finished()) {
            // deflate returns how many bytes it produced into chunk.
            compressed.write(chunk, 0, deflater.deflate(chunk));
        }
        // This releases the deflater's native zlib memory.
        deflater.end();

        ByteArrayOutputStream header = new ByteArrayOutputStream(13);
        DataOutputStream h = new DataOutputStream(header);
        // The IHDR payload is 13 bytes: width, height and five one-byte fields.
        h.writeInt(size);
        h.writeInt(size);
        h.writeByte(8);  // bit depth
        h.writeByte(6);  // color type: RGBA
        h.writeByte(0);  // compression
        h.writeByte(0);  // filter method
        h.writeByte(0);  // no interlace

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(compressed.size() + 64);
        DataOutputStream out = new DataOutputStream(bytes);
        // This is the fixed 8-byte PNG signature.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
        writeChunk(out, "IHDR", header.toByteArray());
        writeChunk(out, "IDAT", compressed.toByteArray());
        writeChunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data)
            throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC covers the type and data but not the length. The cast keeps the low 32 bits of
        // the unsigned value.
        out.writeInt((int) crc.getValue());
    }
}
