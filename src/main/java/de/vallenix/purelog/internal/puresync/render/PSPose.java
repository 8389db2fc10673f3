package de.vallenix.purelog.internal.puresync.render;

/**
 * Loader-neutral pose stack (translate/scale for the draws made until the matching popPose).
 */
public interface PSPose {
	/** Each pushPose needs a matching popPose on the same instance. */
	void pushPose();

	void popPose();

	void translate(float x, float y, float z);

	void scale(float sx, float sy, float sz);

	/**
	 * No-op pose used when no native pose is available. It wraps no native stack, so fonts given
	 * it draw nothing.
	 */
	static PSPose fallback() {
		return new PSPose() {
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
		};
	}
}
