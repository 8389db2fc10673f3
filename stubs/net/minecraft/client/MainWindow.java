// Stand-in for the host: a fixed game window (framebuffer size and integral GUI scale).
package net.minecraft.client;

public class MainWindow {
    private final int width;
    private final int height;
    private final int scale;

    public MainWindow(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public int func_198107_o() {
        return (width + scale - 1) / scale;
    }

    public int func_198087_p() {
        return (height + scale - 1) / scale;
    }

    public int func_198105_m() {
        return width;
    }

    public int func_198083_n() {
        return height;
    }

    public long func_198092_i() {
        // A fixed 1; the game's window returns its live native handle.
        return 1L;
    }

    public double func_198100_s() {
        return scale;
    }
}
