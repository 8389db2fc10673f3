// Stand-in for the host: a GUI screen; the host sizes it when shown and hands it frames and input (GUI coordinates).
package net.minecraft.client.gui.screen;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.util.text.ITextComponent;

public abstract class Screen {
    private final ITextComponent title;
    public int field_230708_k_;
    public int field_230709_l_;

    protected Screen(ITextComponent title) {
        this.title = title;
    }

    public ITextComponent func_231171_q_() {
        return title;
    }

    /** Host: sizes the screen to the scaled window and initialises it. */
    public void func_231158_b_(Minecraft mc, int width, int height) {
        field_230708_k_ = width;
        field_230709_l_ = height;
        func_231160_c_();
    }

    protected void func_231160_c_() {
    }

    public void func_230430_a_(MatrixStack pose, int mouseX, int mouseY, float partialTicks) {
    }

    public boolean func_231044_a_(double x, double y, int button) {
        return false;
    }

    public boolean func_231045_a_(double x, double y, int button, double dx, double dy) {
        return false;
    }

    public boolean func_231048_c_(double x, double y, int button) {
        return false;
    }

    public boolean func_231043_a_(double x, double y, double delta) {
        return false;
    }

    /** Escape closes the screen. */
    public boolean func_231046_a_(int key, int scan, int mods) {
        if (key != 256) return false;
        Minecraft.func_71410_x().func_147108_a(null);
        return true;
    }

    public boolean func_231042_a_(char c, int mods) {
        return false;
    }

    public boolean func_231177_au__() {
        return true;
    }
}
