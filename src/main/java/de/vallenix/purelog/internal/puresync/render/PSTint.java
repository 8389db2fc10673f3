package de.vallenix.purelog.internal.puresync.render;

/**
 * Colour multiplied into a drawn texture, components in 0..1.
 */
public final class PSTint {
	/** No tint: the texture as it is. */
	public static final PSTint WHITE = new PSTint(1f, 1f, 1f, 1f);

	/** Disabled icons: rgb at 40 %, dimmed to grey, fully opaque. */
	public static final PSTint DIM_40 = new PSTint(0.4f, 0.4f, 0.4f, 1f);

	private final float r;
	private final float g;
	private final float b;
	private final float a;

	private PSTint(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	public float r() {
		return r;
	}

	public float g() {
		return g;
	}

	public float b() {
		return b;
	}

	public float a() {
		return a;
	}
}
