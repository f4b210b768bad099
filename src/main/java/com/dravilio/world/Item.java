package com.dravilio.world;

import com.dravilio.render.MeshBuilder;

/**
 * The things a prop gives back when it is felled. Each {@link Prop.Kind} has a
 * drop (a tree, log or stump gives wood, a bush gives grass, a rock gives a
 * rock, a crate gives a block), and each item knows how to build its handheld
 * mesh.
 */
public enum Item {
    /**
     * The label is what the inventory shows. For WOOD and BLOCK it differs from the constant's
     * name.
     */
    GRASS("GRASS"),
    WOOD("WOOD LOG"),
    ROCK("ROCK"),
    BLOCK("MOVING BLOCK");

    private final String label;

    Item(String label) {
        this.label = label;
    }

    /** Inventory label. */
    public String label() {
        return label;
    }

    /** Scale of its inventory icon, tuned per item because each mesh has its own size. */
    public float iconScale() {
        // These switch expressions have no default. A new constant will not compile until it gets
        // a case in each one.
        return switch (this) {
            case GRASS -> 98f;
            case WOOD -> 66f;
            case ROCK -> 88f;
            case BLOCK -> 76f;
        };
    }

    /** Where its model's centre sits, so its pivot lands in the middle of its icon. */
    public float iconCentreY() {
        return switch (this) {
            case GRASS -> 0.22f;
            case WOOD -> 0.11f;
            case ROCK -> 0.15f;
            case BLOCK -> 0.21f;
        };
    }

    /** Starting turn of its icon. */
    public float iconTurn() {
        return switch (this) {
            case GRASS -> 0.3f;
            case WOOD -> 0.22f;
            case ROCK -> 0.5f;
            case BLOCK -> 0.3f;
        };
    }

    /** The item {@code kind} gives back. A tree, log or stump all give wood. */
    public static Item dropOf(Prop.Kind kind) {
        // This switch is exhaustive over Prop.Kind, so adding a Kind forces a drop to be chosen
        // here.
        return switch (kind) {
            case TREE, LOG, STUMP -> WOOD;
            case BUSH -> GRASS;
            case ROCK -> ROCK;
            case CRATE -> BLOCK;
        };
    }

    /** Writes a fresh copy of this item's handheld mesh into {@code mb}. */
    public void generate(MeshBuilder mb, Props props) {
        switch (this) {
            case GRASS -> {
                // A sprig: three cones as blades.
                props.cone(mb, 0f, 0f, 0f, 0.15f, 0.46f, 6, 0.00f, 0.30f, 0.58f, 0.24f);
                props.cone(mb, 0.14f, 0f, 0.06f, 0.12f, 0.34f, 6, 0.60f, 0.26f, 0.52f, 0.22f);
                props.cone(mb, -0.12f, 0f, -0.08f, 0.12f, 0.30f, 6, 1.10f, 0.34f, 0.62f, 0.26f);
            }
            case WOOD -> props.log(mb, 0f, 0f, 0f, 0.72f, 0.13f, 0.40f, 0.44f, 0.31f, 0.20f);
            case ROCK -> props.sphere(mb, 0f, 0.15f, 0f, 0.27f, 0.20f, 0.27f, 8, 5, 0.30f, 0.40f, 0.16f, 0.54f, 0.52f, 0.50f);
            case BLOCK -> crate(mb, props);
        }
    }

    /** A crate in miniature, built from the same {@link Props} routines: a body with darker bands. */
    private static void crate(MeshBuilder mb, Props props) {
        float s = 0.42f;
        float h = s * 0.5f;
        // The bands are drawn 66% as bright as the body.
        float f = 0.055f; // band width
        float face = 0.014f; // band thickness, standing out from the body
        float r = 0.76f, g = 0.54f, b = 0.32f;
        float dr = r * 0.66f, dg = g * 0.66f, db = b * 0.66f;

        props.closedBox(mb, 0f, 0f, 0f, s, s, s, r, g, b);
        // sz takes only -1 and +1, picking the two opposite faces. The same loop places bands on
        // both z faces and both x faces.
        for (int sz = -1; sz <= 1; sz += 2) {
            // Each band's centre sits half its thickness beyond the half-width h, so the band
            // stands out from the face.
            float cz = sz * (h + face / 2f);
            // Bands along the edges and across the bottom and top of each side face.
            props.closedBox(mb, -h + f / 2f, 0f, cz, f, s, face, dr, dg, db);
            props.closedBox(mb, h - f / 2f, 0f, cz, f, s, face, dr, dg, db);
            props.closedBox(mb, 0f, 0f, cz, s, f, face, dr, dg, db);
            props.closedBox(mb, 0f, s - f, cz, s, f, face, dr, dg, db);
            float cx = sz * (h + face / 2f);
            props.closedBox(mb, cx, 0f, -h + f / 2f, face, s, f, dr, dg, db);
            props.closedBox(mb, cx, 0f, h - f / 2f, face, s, f, dr, dg, db);
            props.closedBox(mb, cx, 0f, 0f, face, f, s, dr, dg, db);
            props.closedBox(mb, cx, s - f, 0f, face, f, s, dr, dg, db);
        }
        // Bands around the edges of the lid.
        props.closedBox(mb, 0f, s, -h + f / 2f, s, face, f, dr, dg, db);
        props.closedBox(mb, 0f, s, h - f / 2f, s, face, f, dr, dg, db);
        props.closedBox(mb, -h + f / 2f, s, 0f, f, face, s, dr, dg, db);
        props.closedBox(mb, h - f / 2f, s, 0f, f, face, s, dr, dg, db);
    }
}
