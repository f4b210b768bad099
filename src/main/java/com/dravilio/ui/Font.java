package com.dravilio.ui;

import com.dravilio.render.MeshBuilder;

/**
 * The game's own bitmap font: capitals, digits and the punctuation the HUD uses, each glyph 5 cells
 * wide and 7 tall, drawn as one square quad per lit cell. Lower-case letters draw as capitals.
 */
public final class Font {

    /** Cells across and down one glyph; each character advances one cell more than it is wide. */
    private static final int COLS = 5;
    private static final int ROWS = 7;
    private static final int ADVANCE = COLS + 1;

    /** Top row first; '#' is a lit cell. */
    private static final String[] SOURCE = {
        " ", "..... ..... ..... ..... ..... ..... .....",
        "A", ".###. #...# #...# ##### #...# #...# #...#",
        "B", "####. #...# #...# ####. #...# #...# ####.",
        "C", ".###. #...# #.... #.... #.... #...# .###.",
        "D", "####. #...# #...# #...# #...# #...# ####.",
        "E", "##### #.... #.... ####. #.... #.... #####",
        "F", "##### #.... #.... ####. #.... #.... #....",
        "G", ".###. #...# #.... #.### #...# #...# .####",
        "H", "#...# #...# #...# ##### #...# #...# #...#",
        "I", ".###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
        "J", "..### ...#. ...#. ...#. ...#. #..#. .##..",
        "K", "#...# #..#. #.#.. ##... #.#.. #..#. #...#",
        "L", "#.... #.... #.... #.... #.... #.... #####",
        "M", "#...# ##.## #.#.# #.#.# #...# #...# #...#",
        "N", "#...# #...# ##..# #.#.# #..## #...# #...#",
        "O", ".###. #...# #...# #...# #...# #...# .###.",
        "P", "####. #...# #...# ####. #.... #.... #....",
        "Q", ".###. #...# #...# #...# #.#.# #..#. .##.#",
        "R", "####. #...# #...# ####. #.#.. #..#. #...#",
        "S", ".#### #.... #.... .###. ....# ....# ####.",
        "T", "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
        "U", "#...# #...# #...# #...# #...# #...# .###.",
        "V", "#...# #...# #...# #...# #...# .#.#. ..#..",
        "W", "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
        "X", "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
        "Y", "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
        "Z", "##### ....# ...#. ..#.. .#... #.... #####",
        "0", ".###. #...# #..## #.#.# ##..# #...# .###.",
        "1", "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
        "2", ".###. #...# ....# ...#. ..#.. .#... #####",
        "3", "##### ...#. ..#.. ...#. ....# #...# .###.",
        "4", "...#. ..##. .#.#. #..#. ##### ...#. ...#.",
        "5", "##### #.... ####. ....# ....# #...# .###.",
        "6", "..##. .#... #.... ####. #...# #...# .###.",
        "7", "##### ....# ...#. ..#.. .#... .#... .#...",
        "8", ".###. #...# #...# .###. #...# #...# .###.",
        "9", ".###. #...# #...# .#### ....# ...#. .##..",
        ".", "..... ..... ..... ..... ..... .##.. .##..",
        ",", "..... ..... ..... ..... .##.. ..#.. .#...",
        ":", "..... .##.. .##.. ..... .##.. .##.. .....",
        ";", "..... .##.. .##.. ..... .##.. ..#.. .#...",
        "!", "..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..",
        "?", ".###. #...# ....# ...#. ..#.. ..... ..#..",
        "'", "..#.. ..#.. .#... ..... ..... ..... .....",
        "\"", ".#.#. .#.#. ..... ..... ..... ..... .....",
        "-", "..... ..... ..... ##### ..... ..... .....",
        "+", "..... ..#.. ..#.. ##### ..#.. ..#.. .....",
        "_", "..... ..... ..... ..... ..... ..... #####",
        "=", "..... ..... ##### ..... ##### ..... .....",
        "/", "....# ....# ...#. ..#.. .#... #.... #....",
        "(", "...#. ..#.. .#... .#... .#... ..#.. ...#.",
        ")", ".#... ..#.. ...#. ...#. ...#. ..#.. .#...",
        "<", "...#. ..#.. .#... #.... .#... ..#.. ...#.",
        ">", ".#... ..#.. ...#. ....# ...#. ..#.. .#...",
        "%", "##... ##..# ...#. ..#.. .#... #..## ...##",
        "#", ".#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.",
    };

    /** Per ASCII character, its rows top first as bit masks (bit 4 is the left column); null when none. */
    private static final int[][] GLYPHS = new int[128][];

    static {
        for (int i = 0; i < SOURCE.length; i += 2) {
            String[] rows = SOURCE[i + 1].split(" ");
            int[] bits = new int[ROWS];
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    if (rows[r].charAt(c) == '#') bits[r] |= 1 << (COLS - 1 - c);
                }
            }
            GLYPHS[SOURCE[i].charAt(0)] = bits;
        }
    }

    private Font() {}

    /** Whether {@code c} has a glyph, lower-case letters included. */
    public static boolean canDraw(char c) {
        return glyph(c) != null;
    }

    private static int[] glyph(char c) {
        char u = Character.toUpperCase(c);
        return u < GLYPHS.length ? GLYPHS[u] : null;
    }

    /**
     * Draws {@code s} with the bottom-left of its first glyph at (x, y) in HUD pixels, y upwards,
     * each cell {@code px} square. A character without a glyph leaves a gap.
     */
    public static void draw(MeshBuilder mb, CharSequence s, float x, float y, float px,
                            float r, float g, float b) {
        for (int i = 0; i < s.length(); i++) {
            int[] rows = glyph(s.charAt(i));
            if (rows == null) continue;
            float left = x + i * ADVANCE * px;
            for (int row = 0; row < ROWS; row++) {
                float y0 = y + (ROWS - 1 - row) * px;
                for (int col = 0; col < COLS; col++) {
                    if ((rows[row] & (1 << (COLS - 1 - col))) == 0) continue;
                    float x0 = left + col * px;
                    // Counter-clockwise, as Hud.rect, since back faces stay culled.
                    mb.quad(x0, y0, 0, x0 + px, y0, 0, x0 + px, y0 + px, 0, x0, y0 + px, 0, r, g, b);
                }
            }
        }
    }

    /** The width {@link #draw} covers: from the first glyph's left edge to the last one's right. */
    public static float width(CharSequence s, float px) {
        return s.length() == 0 ? 0f : (s.length() * ADVANCE - 1) * px;
    }
}
