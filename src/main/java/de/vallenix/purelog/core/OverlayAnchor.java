/*
 * Defines nine overlay anchor positions and the arithmetic for placing overlays on screen.
 * fromString reads a stored name back into an anchor. nearest snaps a point to the screen third it
 * falls in. anchorX and anchorY turn an anchor into the top-left position of a box, keeping
 * EDGE_PADDING from the edges it touches.
 */
package de.vallenix.purelog.core;

import java.util.Locale;

/**
 * Neun Anker-Positionen für Overlays: Ecken, Kantenmitten und Mitte des Bildschirms.
 */
public enum OverlayAnchor {
    TOP_LEFT,
    TOP_CENTER,
    TOP_RIGHT,
    CENTER_LEFT,
    CENTER,
    CENTER_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_CENTER,
    BOTTOM_RIGHT;

    /** Abstand zu den Bildschirmkanten, gilt für alle Anker-Kanten. */
    public static final int EDGE_PADDING = 4;

    /**
     * Trims the input, uppercases it with the root locale and compares it with each constant's
     * exact name, so " bottom_right " yields BOTTOM_RIGHT; null or unknown text falls back to
     * TOP_LEFT instead of throwing.
     */
    public static OverlayAnchor fromString(String s) {
        if (s == null) return TOP_LEFT;
        String t = s.trim().toUpperCase(Locale.ROOT);
        for (OverlayAnchor a : values()) {
            if (a.name().equals(t)) return a;
        }
        return TOP_LEFT;
    }

    /**
     * Snap zum nächstgelegenen Anker relativ zum Bildschirm.
     * Algorithmus: x/y werden nach links/mittig/rechts bzw. oben/mittig/unten gemappt.
     */
    public static OverlayAnchor nearest(int x, int y, int screenW, int screenH, int boxW, int boxH) {
        // Horizontal: linke 1/3, mittig 1/3, rechte 1/3
        int col;
        // Integer division sets the thresholds; with screenW 320 they are 106 and 213, so x 105 is
        // left, 106 through 213 are center and 214 is right, which means both boundary values
        // count as center.
        if (x < screenW / 3) {
            col = 0;
        } else if (x > screenW * 2 / 3) {
            col = 2;
        } else {
            col = 1;
        }

        // Vertikal: obere 1/3, mittig 1/3, untere 1/3
        int row;
        // Uses the same thirds rule as the columns; with screenH 240, y values 80 through 160 land
        // in the middle row.
        if (y < screenH / 3) {
            row = 0;
        } else if (y > screenH * 2 / 3) {
            row = 2;
        } else {
            row = 1;
        }

        // The row picks the inner switch and the column picks the constant; each default branch
        // stands for index 2, the bottom row or right column.
        switch (row) {
            case 0:
                switch (col) {
                    case 0:
                        return TOP_LEFT;
                    case 1:
                        return TOP_CENTER;
                    default:
                        return TOP_RIGHT;
                }
            case 1:
                switch (col) {
                    case 0:
                        return CENTER_LEFT;
                    case 1:
                        return CENTER;
                    default:
                        return CENTER_RIGHT;
                }
            default:
                switch (col) {
                    case 0:
                        return BOTTOM_LEFT;
                    case 1:
                        return BOTTOM_CENTER;
                    default:
                        return BOTTOM_RIGHT;
                }
        }
    }

    /** Berechne die *linke* Box-X-Position für eine Ankerkante am Bildschirm. */
    public static int anchorX(OverlayAnchor a, int screenW, int boxW) {
        // Switching on a null anchor throws NullPointerException; the default branch is reached by
        // none of the nine constants.
        switch (a) {
            case TOP_LEFT:
            case CENTER_LEFT:
            case BOTTOM_LEFT:
                return EDGE_PADDING;
            case TOP_CENTER:
            case CENTER:
            case BOTTOM_CENTER:
                // Centers the box horizontally, for example (320 - 100) / 2 = 110; the result is
                // negative when the box is wider than the screen.
                return (screenW - boxW) / 2;
            case TOP_RIGHT:
            case CENTER_RIGHT:
            case BOTTOM_RIGHT:
                // Keeps the box's right edge EDGE_PADDING pixels from the screen edge: 320 - 100 -
                // 4 = 216.
                return screenW - boxW - EDGE_PADDING;
            default:
                throw new IllegalStateException("Unexpected value");
        }
    }

    /** Berechne die *obere* Box-Y-Position für eine Ankerkante am Bildschirm. */
    public static int anchorY(OverlayAnchor a, int screenH, int boxH) {
        switch (a) {
            case TOP_LEFT:
            case TOP_CENTER:
            case TOP_RIGHT:
                return EDGE_PADDING;
            case CENTER_LEFT:
            case CENTER:
            case CENTER_RIGHT:
                // Centers vertically, for example (240 - 40) / 2 = 100.
                return (screenH - boxH) / 2;
            case BOTTOM_LEFT:
            case BOTTOM_CENTER:
            case BOTTOM_RIGHT:
                // Keeps the box's bottom edge EDGE_PADDING above the screen bottom: 240 - 40 - 4 =
                // 196.
                return screenH - boxH - EDGE_PADDING;
            default:
                throw new IllegalStateException("Unexpected value");
        }
    }
}
