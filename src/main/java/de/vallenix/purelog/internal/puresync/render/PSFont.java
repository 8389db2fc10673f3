package de.vallenix.purelog.internal.puresync.render;

/**
 * Loader-neutral text renderer.
 */
public interface PSFont {
	/** Draws plain text without shadow. */
	void draw(PSPose pose, String text, int x, int y, int color);

	/** Draws text with a dark drop shadow. */
	void drawShadow(PSPose pose, String text, int x, int y, int color);

	/** Draws text at the given uniform scale, positioned in unscaled coordinates. */
	void drawScaled(PSPose pose, String text, int x, int y, float scale, int color);

	/** Width of {@code text} in unscaled pixels. */
	int width(String text);

	/** Line height in unscaled pixels. */
	int lineHeight();

	/** No-op fallback used before a backend is registered (keeps screens safe at init). */
	static PSFont fallback() {
		// Drawing does nothing; only the metrics return values, so layout code still gets sizes.
		return new PSFont() {
			@Override
			public void draw(PSPose p, String t, int x, int y, int c) {
			}

			@Override
			public void drawShadow(PSPose p, String t, int x, int y, int c) {
			}

			@Override
			public void drawScaled(PSPose p, String t, int x, int y, float s, int c) {
			}

			@Override
			public int width(String text) {
				// Five pixels per character, e.g. "Hello" measures 25; null measures 0.
				return text == null ? 0 : text.length() * 5;
			}

			@Override
			public int lineHeight() {
				// Fixed 9 px line height until a backend exists.
				return 9;
			}
		};
	}
}
