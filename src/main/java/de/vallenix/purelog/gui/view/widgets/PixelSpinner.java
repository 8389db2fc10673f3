package de.vallenix.purelog.gui.view.widgets;

import de.vallenix.purelog.gui.view.GuiRenderer;

/**
 * Rotierender Pixel-Spinner aus 12 Strichen.
 *
 * Die Striche kreisen um (centerX, centerY) im Abstand radius; eine
 * Umdrehung pro Sekunde (abgeleitet aus System.currentTimeMillis). Alpha
 * wird je Strich abgestuft: der Strich an der aktuellen Lead-Position ist
 * voll hell, die folgenden werden schrittweise blasser.
 *
 * Aufruf:
 *
 *   PixelSpinner.draw(r, cx, cy, 8, 3, 5, 0xFF5EC4E0);
 */
public final class PixelSpinner {

	private static final int STROKE_COUNT = 12;
	private static final long ROTATION_PERIOD_MS = 1000L;

	private PixelSpinner() { }

	/**
	 * Zeichnet den Spinner.
	 * <ul>
	 *   <li>centerX/centerY — Mitte des Spinners</li>
	 *   <li>radius — Abstand vom Zentrum bis zum inneren Rand der Striche</li>
	 *   <li>strokeW/strokeH — Strich-Größe</li>
	 *   <li>baseColor — RGB-Anteil wird verwendet; Alpha wird pro Strich ersetzt</li>
	 * </ul>
	 */
	public static void draw(GuiRenderer r, int centerX, int centerY, int radius,
			int strokeW, int strokeH, int baseColor) {
		long now = System.currentTimeMillis();
		// Example: now % 1000 = 250 gives an angle of π/2.
		double rotation = (now % ROTATION_PERIOD_MS) / (double) ROTATION_PERIOD_MS * 2 * Math.PI;
		int baseRgb = baseColor & 0x00FFFFFF;
		// Lead-Position: Strich 0, der mit der Rotation kreist.
		double rotationIndex = 0.0;
		for (int i = 0; i < STROKE_COUNT; i++) {
			double angle = rotation + i * 2 * Math.PI / STROKE_COUNT;
			// Distanz von diesem Stroke zur aktuellen Lead-Position,
			// gewrappt in [0, STROKE_COUNT).
			double diff = (i - rotationIndex) % STROKE_COUNT;
			// Java's % keeps the sign, so STROKE_COUNT is added and the result is taken modulo
			// again.
			diff = (diff + STROKE_COUNT) % STROKE_COUNT;
			// Distanz 0 → voll-hell. Distanz STROKE_COUNT-1 → am blassesten.
			double rel = diff / STROKE_COUNT;
			// The factor falls from 1.0 at distance 0 to about 0.22 at distance 11 (alpha 56).
			double alphaFactor = 0.15 + (1.0 - rel) * 0.85;
			int alpha = (int) Math.max(20, Math.min(255, alphaFactor * 255.0));
			// The computed alpha replaces the alpha of baseColor.
			int argb = (alpha << 24) | baseRgb;
			// The stroke centre lies at radius + strokeH/2, so the inner edge sits at radius. The
			// rectangles stay axis-aligned.
			double cx = centerX + Math.cos(angle) * (radius + strokeH / 2.0);
			double cy = centerY + Math.sin(angle) * (radius + strokeH / 2.0);
			int sx = (int) Math.round(cx - strokeW / 2.0);
			int sy = (int) Math.round(cy - strokeH / 2.0);
			r.drawRect(sx, sy, strokeW, strokeH, argb);
		}
	}

	/** Bequemlichkeit: Default-Strichgröße 3×8 Pixel. */
	public static void draw(GuiRenderer r, int centerX, int centerY, int radius, int baseColor) {
		draw(r, centerX, centerY, radius, 3, 8, baseColor);
	}
}
