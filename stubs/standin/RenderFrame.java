// Stand-in for the host: draws one frame in software into an image (fills, blits, glyphs) with the GL state the project sets.
package standin;

import static org.lwjgl.system.APIUtil.apiClosureRet;
import static org.lwjgl.system.APIUtil.apiClosureRetP;
import static org.lwjgl.system.APIUtil.apiCreateCIF;
import static org.lwjgl.system.MemoryUtil.memASCII;
import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memGetAddress;
import static org.lwjgl.system.MemoryUtil.memGetInt;
import static org.lwjgl.system.MemoryUtil.memPutInt;
import static org.lwjgl.system.Pointer.POINTER_SIZE;
import static org.lwjgl.system.libffi.LibFFI.FFI_DEFAULT_ABI;
import static org.lwjgl.system.libffi.LibFFI.ffi_type_pointer;
import static org.lwjgl.system.libffi.LibFFI.ffi_type_sint32;
import static org.lwjgl.system.libffi.LibFFI.ffi_type_uint32;
import static org.lwjgl.system.libffi.LibFFI.ffi_type_void;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.CallbackI;
import org.lwjgl.system.Configuration;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.libffi.FFICIF;
import org.lwjgl.system.libffi.FFIType;

public final class RenderFrame {
    private static BufferedImage image;
    private static Graphics2D g;
    private static int scale = 1;
    private static boolean blend;
    private static float[] color = {1f, 1f, 1f, 1f};
    private static BufferedImage texture;
    private static boolean scissor;
    private static final int[] box = new int[4];
    private static GLCapabilities caps;
    private static boolean glTried;
    private static final List<Object> keep = new ArrayList<>();
    private static List<String> texts;

    private RenderFrame() {}

    /** Draws one frame of w x h framebuffer pixels at the GUI scale: the background, then what body draws; texts (if not null) gets the strings drawn. */
    public static BufferedImage draw(int w, int h, int guiScale, int background, List<String> texts, Runnable body) {
        bindGl();
        RenderFrame.texts = texts;
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g = image.createGraphics();
        scale = guiScale;
        blend = false;
        scissor = false;
        color = new float[]{1f, 1f, 1f, 1f};
        texture = null;
        g.setColor(new Color(background));
        g.fillRect(0, 0, w, h);
        try {
            body.run();
        } finally {
            g.dispose();
            g = null;
            RenderFrame.texts = null;
        }
        return image;
    }

    public static void setBlend(boolean on) {
        blend = on;
    }

    public static void setColor(float r, float gr, float b, float a) {
        color = new float[]{r, gr, b, a};
    }

    public static void bindTexture(BufferedImage tex) {
        texture = tex;
    }

    /** Fills the GUI rectangle (x0,y0)-(x1,y1) through the pose with argb, always blended. */
    public static void fill(AffineTransform pose, double x0, double y0, double x1, double y1, int argb) {
        Rectangle r = device(pose, x0, y0, x1, y1);
        if (r == null) return;
        g.setComposite(AlphaComposite.SrcOver);
        g.setColor(new Color(argb, true));
        g.fill(r);
    }

    /** Notes a string drawn at (x, y) through the pose as "[text] X Y STRING" (GUI coordinates), unless it starts outside the window or the scissor. */
    public static void text(AffineTransform pose, float x, float y, String text) {
        if (texts == null || g == null || text.isEmpty()) return;
        Point2D p = pose.transform(new Point2D.Double(x, y), null);
        int dx = (int) Math.round(p.getX() * scale), dy = (int) Math.round(p.getY() * scale);
        Rectangle visible = new Rectangle(image.getWidth(), image.getHeight());
        if (scissor) visible = visible.intersection(scissorBox());
        if (visible.contains(dx, dy)) texts.add("[text] " + Math.round(p.getX()) + " " + Math.round(p.getY()) + " " + text);
    }

    /** Draws the part u0..u1, v0..v1 (0..1) of the bound texture into the GUI rectangle, tinted by the colour, blended while blend is on. */
    public static void blit(AffineTransform pose, double x, double y, double w, double h, float u0, float v0, float u1, float v1) {
        Rectangle r = device(pose, x, y, x + w, y + h);
        if (r == null || texture == null) return;
        int tw = texture.getWidth(), th = texture.getHeight();
        g.setComposite(blend ? AlphaComposite.SrcOver : AlphaComposite.Src);
        g.drawImage(tinted(), r.x, r.y, r.x + r.width, r.y + r.height,
                Math.round(u0 * tw), Math.round(v0 * th), Math.round(u1 * tw), Math.round(v1 * th), null);
    }

    private static BufferedImage tinted() {
        if (color[0] == 1f && color[1] == 1f && color[2] == 1f && color[3] == 1f) return texture;
        BufferedImage out = new BufferedImage(texture.getWidth(), texture.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < out.getHeight(); y++) {
            for (int x = 0; x < out.getWidth(); x++) {
                int p = texture.getRGB(x, y), q = 0;
                for (int c = 0; c < 4; c++) {
                    int shift = c == 3 ? 24 : 16 - 8 * c;
                    q |= Math.round(((p >>> shift) & 0xFF) * Math.max(0f, Math.min(1f, color[c]))) << shift;
                }
                out.setRGB(x, y, q);
            }
        }
        return out;
    }

    /** The GUI rectangle in framebuffer pixels, with the scissor set as the clip; null outside a frame. */
    private static Rectangle device(AffineTransform pose, double x0, double y0, double x1, double y1) {
        if (g == null) return null;
        Point2D a = pose.transform(new Point2D.Double(x0, y0), null);
        Point2D b = pose.transform(new Point2D.Double(x1, y1), null);
        int dx0 = (int) Math.round(Math.min(a.getX(), b.getX()) * scale), dx1 = (int) Math.round(Math.max(a.getX(), b.getX()) * scale);
        int dy0 = (int) Math.round(Math.min(a.getY(), b.getY()) * scale), dy1 = (int) Math.round(Math.max(a.getY(), b.getY()) * scale);
        g.setClip(scissor ? scissorBox() : null);
        return new Rectangle(dx0, dy0, dx1 - dx0, dy1 - dy0);
    }

    /** The scissor box (framebuffer pixels from the bottom left) as an image rectangle. */
    private static Rectangle scissorBox() {
        return new Rectangle(box[0], image.getHeight() - box[1] - box[3], box[2], box[3]);
    }

    /**
     * The project sets the scissor through the real LWJGL GL11, which calls the GL functions of the current thread's context.
     * There is no GL here: the stand-in hands LWJGL (through its FunctionProvider) its own entry points for the few GL
     * functions that LWJGL's start-up and the project call, so glEnable/glScissor/glDisable set the scissor of this frame.
     */
    private static void bindGl() {
        if (!glTried) {
            glTried = true;
            try {
                Map<String, Long> fns = new HashMap<>();
                ByteBuffer version = MemoryUtil.memUTF8("1.1"), none = MemoryUtil.memUTF8("");
                keep.add(version);
                keep.add(none);
                gl(fns, "glGetError", ffi_type_uint32, new FFIType[0], (ret, args) -> apiClosureRet(ret, 0));
                gl(fns, "glGetString", ffi_type_pointer, new FFIType[]{ffi_type_uint32},
                        (ret, args) -> apiClosureRetP(ret, memAddress(arg(args, 0) == GL11.GL_VERSION ? version : none)));
                gl(fns, "glGetIntegerv", ffi_type_void, new FFIType[]{ffi_type_uint32, ffi_type_pointer},
                        (ret, args) -> memPutInt(memGetAddress(memGetAddress(args + POINTER_SIZE)), 0));
                gl(fns, "glEnable", ffi_type_void, new FFIType[]{ffi_type_uint32},
                        (ret, args) -> scissor |= arg(args, 0) == GL11.GL_SCISSOR_TEST);
                gl(fns, "glDisable", ffi_type_void, new FFIType[]{ffi_type_uint32},
                        (ret, args) -> scissor &= arg(args, 0) != GL11.GL_SCISSOR_TEST);
                gl(fns, "glScissor", ffi_type_void, new FFIType[]{ffi_type_sint32, ffi_type_sint32, ffi_type_sint32, ffi_type_sint32},
                        (ret, args) -> { for (int i = 0; i < 4; i++) box[i] = arg(args, i); });
                Configuration.OPENGL_EXPLICIT_INIT.set(true);
                GL.create(name -> fns.getOrDefault(memASCII(memAddress(name)), 0L));
                caps = GL.createCapabilities(true);
            } catch (Throwable t) {
                System.out.println("[client] warning: no scissor, LWJGL could not be started: " + t);
            }
        }
        if (caps != null) GL.setCapabilities(caps);
    }

    private static void gl(Map<String, Long> fns, String name, FFIType ret, FFIType[] params, BiConsumer<Long, Long> body) {
        FFICIF cif = apiCreateCIF(FFI_DEFAULT_ABI, ret, params);
        CallbackI cb = new CallbackI() {
            @Override public FFICIF getCallInterface() { return cif; }
            @Override public void callback(long r, long args) { body.accept(r, args); }
        };
        keep.add(cb);
        fns.put(name, cb.address());
    }

    private static int arg(long args, int i) {
        return memGetInt(memGetAddress(args + (long) i * POINTER_SIZE));
    }
}
