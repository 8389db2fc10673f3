package de.vallenix.purelog.internal.puresync.render;

import de.vallenix.purelog.internal.puresync.resource.PSResource;

/**
 * Loader-neutral HUD/overlay drawing: fills, text, pose stack and blend state.
 */
public interface PSHudDraw {
	void enableBlend();

	void disableBlend();

	/** Fills the rectangle {@code (x1, y1)-(x2, y2)} with an ARGB colour. */
	void fill(int x1, int y1, int x2, int y2, int argb);

	/** Draws text with a drop shadow at {@code (x, y)}. */
	void drawShadow(String text, int x, int y, int color);

	/** Width of {@code text} in backend pixels. */
	int textWidth(String text);

	/** Line height in backend pixels. */
	int lineHeight();

	/**
	 * Each pushPose needs a matching popPose; translate and scale apply to the draws made before
	 * that pop.
	 */
	void pushPose();

	void popPose();

	void translate(float x, float y, float z);

	void scale(float sx, float sy, float sz);

	/**
	 * Blits a full texture into {@code (x, y, width, height)} (unscaled GUI px) with the
	 * given alpha.
	 */
	void drawTexture(PSResource texture, int x, int y, int width, int height, int alpha);

	/** No-op fallback used before a backend is registered. */
	static PSHudDraw fallback() {
		// Everything is a no-op except text metrics, which use the same 5 px per character and 9
		// px line estimate as the other fallbacks.
		return new PSHudDraw() {
			@Override
			public void enableBlend() {
			}

			@Override
			public void disableBlend() {
			}

			@Override
			public void fill(int x1, int y1, int x2, int y2, int argb) {
			}

			@Override
			public void drawShadow(String t, int x, int y, int a) {
			}

			@Override
			public int textWidth(String t) {
				// e.g. "HP 20" is 5 characters, so 25 px; null gives 0.
				return t == null ? 0 : t.length() * 5;
			}

			@Override
			public int lineHeight() {
				return 9;
			}

			@Override
			public void pushPose() {
			}

			@Override
			public void popPose() {
			}

			@Override
			public void translate(float x, float y, float z) {
			}

			@Override
			public void scale(float sx, float sy, float sz) {
			}

			@Override
			public void drawTexture(PSResource t, int x, int y, int w, int h, int a) {
			}
		};
	}
}
