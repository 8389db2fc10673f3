/*
 * Backend counterpart of PSGuiRenderer with the same methods. Each drawing method takes an extra
 * leading Object context, while textWidth, textHeight, the screen hints and textureExists take
 * none.
 */
package de.vallenix.purelog.internal.puresync.render;

import de.vallenix.purelog.internal.puresync.resource.PSResource;

public interface PSIGuiRenderBackend {
	/**
	 * The context is an untyped Object, so its concrete type and meaning are left to each
	 * implementation.
	 */
	void drawRect(Object context, int x, int y, int width, int height, int color);

	void drawBorder(Object context, int x, int y, int width, int height, int thickness, int color);

	void drawText(Object context, String text, int x, int y, int color);

	void drawCenteredText(Object context, String text, int centerX, int y, int color);

	void drawTextScaled(Object context, String text, int x, int y, float scale, int color);

	void drawCenteredTextScaled(Object context, String text, int centerX, int y, float scale, int color);

	void drawTextScaledShadow(Object context, String text, int x, int y, float scale, int color);

	/**
	 * Metrics take no context, so they can be asked for without a drawing context at hand.
	 */
	int textWidth(String text);

	int textHeight();

	int screenWidthHint();

	int screenHeightHint();

	void drawTexture(Object context, PSResource texture, int x, int y, int width, int height, int alpha);

	boolean textureExists(PSResource texture);
}
