// Stand-in for the host: the client's window, input and frames, driven by the launcher's script.
package standin;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.client.util.InputMappings;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

public final class ClientHost {
    private static final int SKY = 0x78A7FF;
    private static final int MENU = 0x202020;
    private static volatile long ticks;

    private ClientHost() {}

    /** Handles key/type/click/drag/scroll/move/text/screenshot on the client thread; false if not its verb. */
    public static boolean command(String verb, String rest) {
        String[] a = rest.trim().isEmpty() ? new String[0] : rest.trim().split("\\s+");
        Runnable action;
        try {
            switch (verb) {
                case "key":
                    int code = Integer.parseInt(a[0]), mods = a.length > 1 ? Integer.parseInt(a[1]) : 0;
                    action = () -> key(code, mods);
                    break;
                case "type":
                    action = () -> rest.chars().forEach(c -> screen(s -> s.func_231042_a_((char) c, 0)));
                    break;
                case "click":
                    double cx = Double.parseDouble(a[0]), cy = Double.parseDouble(a[1]);
                    int button = a.length > 2 ? Integer.parseInt(a[2]) : 0;
                    action = () -> {
                        move(cx, cy);
                        screen(s -> s.func_231044_a_(cx, cy, button));
                        screen(s -> s.func_231048_c_(cx, cy, button));
                    };
                    break;
                case "drag":
                    double x1 = Double.parseDouble(a[0]), y1 = Double.parseDouble(a[1]);
                    double x2 = Double.parseDouble(a[2]), y2 = Double.parseDouble(a[3]);
                    action = () -> drag(x1, y1, x2, y2);
                    break;
                case "scroll":
                    double sx = Double.parseDouble(a[0]), sy = Double.parseDouble(a[1]), amount = Double.parseDouble(a[2]);
                    action = () -> {
                        move(sx, sy);
                        screen(s -> s.func_231043_a_(sx, sy, amount));
                    };
                    break;
                case "move":
                    double mx = Double.parseDouble(a[0]), my = Double.parseDouble(a[1]);
                    action = () -> move(mx, my);
                    break;
                case "text":
                    action = () -> {
                        List<String> texts = new ArrayList<>();
                        frame(texts);
                        texts.forEach(System.out::println);
                    };
                    break;
                case "screenshot":
                    File file = new File(rest.trim());
                    if (rest.trim().isEmpty()) throw new IllegalArgumentException();
                    action = () -> screenshot(file);
                    break;
                default:
                    return false;
            }
        } catch (RuntimeException e) {
            System.out.println("[client] usage: " + usage(verb));
            return true;
        }
        onClient(action);
        return true;
    }

    /** Each client tick: runs the queued client tasks and draws a frame, as the game loop does. */
    public static void tick() {
        Minecraft mc = Minecraft.func_71410_x();
        mc.standinRunTasks();
        try {
            if (mc.field_71441_e != null || mc.field_71462_r != null) frame(null);
        } catch (RuntimeException e) {
            System.out.println("[client] frame failed: " + e);
        }
        ticks++;
    }

    private static String usage(String verb) {
        switch (verb) {
            case "key": return "key CODE [MODS]";
            case "click": return "click X Y [BUTTON]";
            case "drag": return "drag X1 Y1 X2 Y2";
            case "scroll": return "scroll X Y AMOUNT";
            case "move": return "move X Y";
            default: return "screenshot FILE.png";
        }
    }

    /** Runs the action on the client thread and returns after it and one whole tick after it. */
    private static void onClient(Runnable action) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.standinOnClientThread()) {
            action.run();
            return;
        }
        CompletableFuture<Long> done = new CompletableFuture<>();
        mc.execute(() -> {
            try {
                action.run();
            } finally {
                done.complete(ticks);
            }
        });
        try {
            long at = done.get(10, TimeUnit.SECONDS);
            long deadline = System.currentTimeMillis() + 10_000;
            while (ticks < at + 2 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        } catch (Exception e) {
            System.out.println("[client] no client thread is running");
        }
    }

    /** A key with the modifier keys of MODS held: to the screen if one is open, else to the key bindings. */
    private static void key(int code, int mods) {
        int[] modKeys = {(mods & 1) != 0 ? 340 : -1, (mods & 2) != 0 ? 341 : -1, (mods & 4) != 0 ? 342 : -1, code};
        for (int k : modKeys) InputMappings.standinSetDown(k, true);
        try {
            Screen screen = Minecraft.func_71410_x().field_71462_r;
            if (screen != null) screen.func_231046_a_(code, 0, mods);
            else KeyBinding.standinPress(code);
        } finally {
            for (int k : modKeys) InputMappings.standinSetDown(k, false);
        }
    }

    private static void drag(double x1, double y1, double x2, double y2) {
        move(x1, y1);
        screen(s -> s.func_231044_a_(x1, y1, 0));
        double px = x1, py = y1;
        // A real pointer gives one drag for each cursor movement; here every drag is always cut
        // into eight equal steps, so a drag from x 0 to x 80 moves by 10 each step.
        for (int i = 1; i <= 8; i++) {
            double x = x1 + (x2 - x1) * i / 8, y = y1 + (y2 - y1) * i / 8, dx = x - px, dy = y - py;
            move(x, y);
            screen(s -> s.func_231045_a_(x, y, 0, dx, dy));
            px = x;
            py = y;
        }
        screen(s -> s.func_231048_c_(x2, y2, 0));
    }

    private static void move(double guiX, double guiY) {
        MainWindow w = Minecraft.func_71410_x().func_228018_at_();
        Minecraft.func_71410_x().field_71417_B.standinMoveTo(guiX * w.func_198105_m() / w.func_198107_o(),
                guiY * w.func_198083_n() / w.func_198087_p());
    }

    private static void screen(Consumer<Screen> input) {
        Screen screen = Minecraft.func_71410_x().field_71462_r;
        if (screen != null) input.accept(screen);
    }

    private static void screenshot(File file) {
        try {
            BufferedImage image = frame(null);
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            ImageIO.write(image, "png", file);
            System.out.println("[client] screenshot " + file + " (" + image.getWidth() + "x" + image.getHeight() + ")");
        } catch (Exception e) {
            System.out.println("[client] screenshot failed: " + e);
        }
    }

    /** One frame: the world backdrop, the HUD overlays (in a world), then the open screen; texts (if not null) gets the strings drawn. */
    private static BufferedImage frame(List<String> texts) {
        Minecraft mc = Minecraft.func_71410_x();
        MainWindow w = mc.func_228018_at_();
        return RenderFrame.draw(w.func_198105_m(), w.func_198083_n(), (int) w.func_198100_s(), mc.field_71441_e != null ? SKY : MENU, texts, () -> {
            if (mc.field_71441_e != null) {
                MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(new MatrixStack(), RenderGameOverlayEvent.ElementType.HOTBAR));
            }
            Screen screen = mc.field_71462_r;
            if (screen != null) {
                int mx = (int) (mc.field_71417_B.func_198024_e() * w.func_198107_o() / w.func_198105_m());
                int my = (int) (mc.field_71417_B.func_198026_f() * w.func_198087_p() / w.func_198083_n());
                screen.func_230430_a_(new MatrixStack(), mx, my, 0f);
            }
        });
    }
}
