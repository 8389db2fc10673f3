package de.vallenix.purelog.internal.puresync.render;

import de.vallenix.purelog.internal.puresync.resource.PSResource;

/**
 * Loader-neutral facade for the screen/field drawing helpers.
 */
public interface PSGuiRenderer {
	/** Filled rectangle {@code (x, y, w, h)} with the given ARGB color. */
	void drawRect(int x, int y, int width, int height, int color);

	/** Border rectangle of {@code thickness} around {@code (x, y, w, h)}. */
	void drawBorder(int x, int y, int width, int height, int thickness, int color);

	/** Left-aligned text. */
	void drawText(String text, int x, int y, int color);

	/** Horizontally centred text on {@code centerX}. */
	void drawCenteredText(String text, int centerX, int y, int color);

	/** Text at a uniform {@code scale}. */
	void drawTextScaled(String text, int x, int y, float scale, int color);

	/** Centred, scaled text. */
	void drawCenteredTextScaled(String text, int centerX, int y, float scale, int color);

	/** Scaled text with a dark drop shadow. */
	void drawTextScaledShadow(String text, int x, int y, float scale, int color);

	/** Unscaled width in pixels. */
	int textWidth(String text);

	/** Unscaled line height in pixels. */
	int textHeight();

	/** Logical screen width in unscaled GUI pixels. */
	int screenWidthHint();

	/** Logical screen height in unscaled GUI pixels. */
	int screenHeightHint();

	/**
	 * Blits a full texture into {@code (x, y, width, height)} (unscaled GUI px) with the
	 * given alpha.
	 */
	void drawTexture(PSResource texture, int x, int y, int width, int height, int alpha);

	/** Returns whether a texture is present and usable. */
	boolean textureExists(PSResource texture);

	/** No-op fallback used before a backend is registered (keeps screens safe at init). */
	static PSGuiRenderer fallback() {
		// Draw calls are no-ops; metrics and screen hints return fixed values so layout maths
		// still works before a backend is registered.
		return new PSGuiRenderer() {
			@Override
			public void drawRect(int x, int y, int w, int h, int c) {
			}

			@Override
			public void drawBorder(int x, int y, int w, int h, int t, int c) {
			}

			@Override
			public void drawText(String t, int x, int y, int c) {
			}

			@Override
			public void drawCenteredText(String t, int cx, int y, int c) {
			}

			@Override
			public void drawTextScaled(String t, int x, int y, float s, int c) {
			}

			@Override
			public void drawCenteredTextScaled(String t, int cx, int y, float s, int c) {
			}

			@Override
			public void drawTextScaledShadow(String t, int x, int y, float s, int c) {
			}

			@Override
			public int textWidth(String t) {
				// Five pixels per character, e.g. "Start" gives 25; null gives 0, the same
				// estimate as the PSFont fallback.
				return t == null ? 0 : t.length() * 5;
			}

			@Override
			public int textHeight() {
				// Same fixed 9 px as the other fallbacks.
				return 9;
			}

			@Override
			public int screenWidthHint() {
				// Fixed 320x240 logical size, so a centred layout lands on x 160 while no backend
				// is present.
				return 320;
			}

			@Override
			public int screenHeightHint() {
				return 240;
			}

			@Override
			public void drawTexture(PSResource t, int x, int y, int w, int h, int a) {
			}

			@Override
			public boolean textureExists(PSResource t) {
				// Every texture reports as absent, so callers that check before drawing skip
				// drawTexture.
				return false;
			}
		};
	}
}
