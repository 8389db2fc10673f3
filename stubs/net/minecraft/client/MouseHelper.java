// Stand-in for the host: the cursor position in window pixels.
package net.minecraft.client;

public class MouseHelper {
    private volatile double x;
    private volatile double y;

    public double func_198024_e() {
        return x;
    }

    public double func_198026_f() {
        return y;
    }

    /** Host: the cursor moved to (x, y) window pixels. */
    public void standinMoveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
