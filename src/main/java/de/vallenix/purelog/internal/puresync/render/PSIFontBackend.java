/*
 * Backend counterpart of PSFont, one method for each, except the pose is passed as a plain Object.
 */
package de.vallenix.purelog.internal.puresync.render;

public interface PSIFontBackend {
	void draw(Object pose, String text, int x, int y, int color);

	void drawShadow(Object pose, String text, int x, int y, int color);

	void drawScaled(Object pose, String text, int x, int y, float scale, int color);

	int width(String text);

	int lineHeight();
}
