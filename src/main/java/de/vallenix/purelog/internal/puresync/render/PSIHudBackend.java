/*
 * Backend counterpart of PSHudDraw. Every call that draws or changes the pose stack takes the pose
 * as an Object, while the blend toggles and text metrics take none.
 */
package de.vallenix.purelog.internal.puresync.render;

import de.vallenix.purelog.internal.puresync.resource.PSResource;

public interface PSIHudBackend {
	void enableBlend();

	void disableBlend();

	void fill(Object pose, int x1, int y1, int x2, int y2, int argb);

	void drawShadow(Object pose, String text, int x, int y, int color);

	int textWidth(String text);

	int lineHeight();

	void pushPose(Object pose);

	void popPose(Object pose);

	void translate(Object pose, float x, float y, float z);

	void scale(Object pose, float sx, float sy, float sz);

	void drawTexture(Object pose, PSResource texture, int x, int y, int width, int height, int alpha);
}
