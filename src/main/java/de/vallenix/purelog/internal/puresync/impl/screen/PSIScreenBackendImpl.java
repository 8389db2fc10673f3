/*
 * Opens, closes and queries client screens through the Minecraft client instance and toggles a GL
 * scissor box, with each call wrapped so that any Throwable is swallowed. openScreen wraps a
 * PSScreen in PSScreenWrapper, a native Screen subclass that forwards init, render, input and the
 * pause query to it. Each input override lets the delegate handle the event first and falls back
 * to the native Screen behaviour only when the delegate returns false.
 */
package de.vallenix.purelog.internal.puresync.impl.screen;

import com.mojang.blaze3d.matrix.MatrixStack;

import de.vallenix.purelog.internal.puresync.gui.PSScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.text.StringTextComponent;

import org.lwjgl.opengl.GL11;

/**
 * Impl-Backend fuer Client-Screens.
 */
public final class PSIScreenBackendImpl implements PSIScreenBackend {

    @Override public void openScreen(PSScreen screen) {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // A null client makes the call a silent no-op. A null screen throws inside the wrapper
            // constructor, the catch swallows that, and nothing opens.
            if (mc == null) return;
            mc.func_147108_a(new PSScreenWrapper(screen));
        } catch (Throwable ignored) {}
    }

    @Override public void closeScreen() {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc == null) return;
            // Closes by handing null to the same call openScreen uses.
            mc.func_147108_a(null);
        } catch (Throwable ignored) {}
    }

    @Override public boolean isScreenOpen() {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // Counts as open only when the client exists and field_71462_r is non-null; any
            // failure reads as not open.
            return mc != null && mc.field_71462_r != null;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override public void enableScissor(int x, int y, int w, int h) {
        try {
            // Enables capability 3089 before setting the box, and disableScissor turns the same
            // capability off, so the two calls belong together.
            GL11.glEnable(3089);
            GL11.glScissor(x, y, w, h);
        } catch (Throwable ignored) {}
    }

    @Override public void disableScissor() {
        try { GL11.glDisable(3089); } catch (Throwable ignored) {}
    }

    static final class PSScreenWrapper extends Screen {
        private final PSScreen delegate;

        PSScreenWrapper(PSScreen delegate) {
            // The title is read from the delegate here, so the delegate must be non-null; a null
            // title becomes an empty string.
            super(new StringTextComponent(delegate.screenTitle() == null ? "" : delegate.screenTitle()));
            this.delegate = delegate;
        }

        @Override protected void func_231160_c_() {
            super.func_231160_c_();
            // super runs first, and then the delegate receives field_230708_k_ and field_230709_l_
            // as read at that point.
            delegate.initScreen(this.field_230708_k_, this.field_230709_l_);
        }

        @Override public void func_230430_a_(MatrixStack pose, int mouseX, int mouseY, float pt) {
            delegate.renderScreen(pose, mouseX, mouseY, pt);
        }

        @Override public boolean func_231044_a_(double mx, double my, int btn) {
            // A true from the delegate consumes the click; the same delegate-first pattern repeats
            // for drag, release, scroll, key and char input below.
            if (delegate.mouseClickedScreen(mx, my, btn)) return true;
            return super.func_231044_a_(mx, my, btn);
        }

        @Override public boolean func_231045_a_(double mx, double my, int btn, double dx, double dy) {
            if (delegate.mouseDraggedScreen(mx, my, btn, dx, dy)) return true;
            return super.func_231045_a_(mx, my, btn, dx, dy);
        }

        @Override public boolean func_231048_c_(double mx, double my, int btn) {
            if (delegate.mouseReleasedScreen(mx, my, btn)) return true;
            return super.func_231048_c_(mx, my, btn);
        }

        @Override public boolean func_231043_a_(double mx, double my, double d) {
            if (delegate.mouseScrolledScreen(mx, my, d)) return true;
            return super.func_231043_a_(mx, my, d);
        }

        @Override public boolean func_231046_a_(int key, int scan, int mods) {
            if (delegate.keyPressedScreen(key, scan, mods)) return true;
            return super.func_231046_a_(key, scan, mods);
        }

        @Override public boolean func_231042_a_(char c, int mods) {
            if (delegate.charTypedScreen(c, mods)) return true;
            return super.func_231042_a_(c, mods);
        }

        @Override public boolean func_231177_au__() {
            return delegate.isPauseScreen();
        }
    }
}
