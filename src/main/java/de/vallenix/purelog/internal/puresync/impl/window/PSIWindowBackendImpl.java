/*
 * Answers the window, input, locale, player-list and world-state queries of PSIWindowBackend by
 * reading the game instance returned by mc() on each call, and keeps no state of its own. Each
 * method null-checks the objects it dereferences and wraps its body in a catch of Throwable, so a
 * missing instance or any failure yields a fixed fallback value instead of an exception. The
 * window metrics, key check and mouse mapping all go through the object returned by
 * func_228018_at_(). isLocalServer, isInWorld and clientWorldState share the same field_71441_e
 * and func_71387_A tests.
 */
package de.vallenix.purelog.internal.puresync.impl.window;

import com.mojang.authlib.GameProfile;

import de.vallenix.purelog.internal.puresync.state.PSWorldState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.network.play.NetworkPlayerInfo;
import net.minecraft.client.resources.Language;
import net.minecraft.client.util.InputMappings;

/**
 * Internally used by the implementation.
 *
 * <p>Default backend. Each method reads the relevant window or input state through the game's classes and
 * returns a null-safe fallback on failure.
 */
public final class PSIWindowBackendImpl implements PSIWindowBackend {

    /**
     * Fetched fresh in every method rather than cached, so each call sees the current instance;
     * callers handle a null result.
     */
    private static Minecraft mc() {
        return Minecraft.func_71410_x();
    }

    @Override
    public int guiScale() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.func_228018_at_() == null) return 1;
            // The cast to int drops any fractional part, so a value of 2.5 would be reported as 2.
            return (int) mc.func_228018_at_().func_198100_s();
        } catch (Throwable t) {
            return 1;
        }
    }

    @Override
    public int guiWidth() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.func_228018_at_() == null) return 320;
            return mc.func_228018_at_().func_198107_o();
        } catch (Throwable t) {
            return 320;
        }
    }

    @Override
    public int guiHeight() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.func_228018_at_() == null) return 240;
            return mc.func_228018_at_().func_198087_p();
        } catch (Throwable t) {
            return 240;
        }
    }

    @Override
    public int screenWidth() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.func_228018_at_() == null) return 320;
            return mc.func_228018_at_().func_198105_m();
        } catch (Throwable t) {
            return 320;
        }
    }

    @Override
    public int screenHeight() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.func_228018_at_() == null) return 240;
            return mc.func_228018_at_().func_198083_n();
        } catch (Throwable t) {
            return 240;
        }
    }

    @Override
    public long windowHandle() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.func_228018_at_() == null) return 0L;
            return mc.func_228018_at_().func_198092_i();
        } catch (Throwable t) {
            return 0L;
        }
    }

    @Override
    public double mouseGuiX() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.field_71417_B == null || mc.func_228018_at_() == null) return 0d;
            int sw = mc.func_228018_at_().func_198105_m();
            // A zero or negative width would make the division below meaningless, so 0 is returned
            // instead.
            if (sw <= 0) return 0d;
            // Maps the raw X reading from field_71417_B into the range of guiWidth(): with raw
            // 640, guiWidth() 320 and screenWidth() 1280, the result is 640 * 320 / 1280 = 160.
            return mc.field_71417_B.func_198024_e() * mc.func_228018_at_().func_198107_o() / (double) sw;
        } catch (Throwable t) {
            return 0d;
        }
    }

    @Override
    public double mouseGuiY() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.field_71417_B == null || mc.func_228018_at_() == null) return 0d;
            int sh = mc.func_228018_at_().func_198083_n();
            if (sh <= 0) return 0d;
            // Same mapping as mouseGuiX, on the vertical axis, using the values of guiHeight() and
            // screenHeight().
            return mc.field_71417_B.func_198026_f() * mc.func_228018_at_().func_198087_p() / (double) sh;
        } catch (Throwable t) {
            return 0d;
        }
    }

    @Override
    public boolean isGlfwKeyDown(int glfwKey) {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.func_228018_at_() == null) return false;
            // Passes the same handle that windowHandle() returns, so both report on one window.
            return InputMappings.func_216506_a(mc.func_228018_at_().func_198092_i(), glfwKey);
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void setClipboard(String text) {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.field_195559_v == null) return;
            // A null text is written as an empty string rather than skipped.
            mc.field_195559_v.func_197960_a(text == null ? "" : text);
        } catch (Throwable t) { /* ignore */ }
    }

    @Override
    public boolean isLocalServer() {
        try {
            Minecraft mc = mc();
            // Without field_71441_e this answers false even when func_71387_A() would be true,
            // matching the NO_WORLD case of clientWorldState.
            if (mc == null || mc.field_71441_e == null) return false;
            return mc.func_71387_A();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean isInWorld() {
        try {
            Minecraft mc = mc();
            return mc != null && mc.field_71441_e != null;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String clientLocale() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.func_135016_M() == null) return "en_us";
            Language info = mc.func_135016_M().func_135041_c();
            if (info == null) return "en_us";
            String code   = info.getCode();
            String region = info.getRegion();
            // An empty language code falls back to "en_us" even when a region is set; a code that
            // already carries a region (e.g. "de_de") is returned as is; otherwise the region is
            // appended, e.g. code "de" and region "DE" give "de_DE".
            if (code == null || code.isEmpty()) return "en_us";
            return (region == null || region.isEmpty() || code.indexOf('_') >= 0) ? code : code + "_" + region;
        } catch (Throwable t) {
            return "en_us";
        }
    }

    @Override
    public String keyboardLocale() {
        // No separate keyboard source is read; the value and its en_us fallback are exactly those
        // of clientLocale.
        return clientLocale();
    }

    @Override
    public List<String[]> clientOnlinePlayers() {
        try {
            List<String[]> out = new ArrayList<>();
            Minecraft mc = mc();
            // Early exits return this fresh mutable list, while a thrown failure below returns the
            // immutable Collections.emptyList(), and any entries gathered before the failure are
            // dropped.
            if (mc == null) return out;
            ClientPlayNetHandler conn = mc.func_147114_u();
            if (conn == null) return out;
            for (NetworkPlayerInfo info : conn.func_175106_d()) {
                if (info == null) continue;
                GameProfile prof = info.func_178845_a();
                // Entries without a profile or name are skipped; a missing id still keeps the
                // player, with an empty uuid string.
                if (prof == null || prof.getName() == null) continue;
                String name = prof.getName();
                String uuid = prof.getId() == null ? "" : prof.getId().toString();
                out.add(new String[]{name, uuid});
            }
            return out;
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    @Override
    public void runOnClientThread(Runnable task) {
        try {
            // A null task is dropped silently; the task only runs if mc.execute accepts it, and
            // any failure there is swallowed.
            if (task == null) return;
            Minecraft mc = mc();
            if (mc == null) return;
            mc.execute(task);
        } catch (Throwable t) { /* ignore */ }
    }

    @Override
    public PSWorldState clientWorldState() {
        try {
            Minecraft mc = mc();
            if (mc == null || mc.field_71441_e == null) return PSWorldState.NO_WORLD;
            // Both field_71441_e and func_147114_u() must be present before a local or remote
            // answer is given; if either is missing, the result is NO_WORLD.
            if (mc.func_147114_u() == null) return PSWorldState.NO_WORLD;
            return mc.func_71387_A()
                    ? PSWorldState.LOCAL_WORLD
                    : PSWorldState.REMOTE_WORLD;
        } catch (Throwable t) {
            return PSWorldState.NO_WORLD;
        }
    }
}
