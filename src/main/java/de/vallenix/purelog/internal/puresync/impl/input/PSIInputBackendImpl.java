/*
 * Builds immutable PSGuiInput snapshots from the values a caller passes in. The same mouse
 * position is stored as both the hover point and the click point. Ctrl state and the clipboard are
 * not part of the snapshot: they are read from or written to the Minecraft client on each call.
 * When the client or the object they need is null, or any Throwable is thrown, these calls give
 * false or an empty string, or do nothing.
 */
package de.vallenix.purelog.internal.puresync.impl.input;

import de.vallenix.purelog.internal.puresync.input.PSGuiInput;

import net.minecraft.client.Minecraft;
import net.minecraft.client.util.InputMappings;

public final class PSIInputBackendImpl implements PSIInputBackend
{
    @Override
    public PSGuiInput createInput(int mouseX, int mouseY, int mouseButton, boolean leftDown, double scrollDelta, int lastKey, char lastChar)
    {
        // The click point is always the current mouse point; mouseButton only decides whether
        // wasLeftClick can succeed.
        return new PSGuiInputImpl(mouseX, mouseY, mouseButton, mouseX, mouseY, leftDown, scrollDelta, lastKey, lastChar);
    }

    static final class PSGuiInputImpl implements PSGuiInput
    {
        private final int mouseX;
        private final int mouseY;
        private final int clickedButton;
        private final int clickedX;
        private final int clickedY;
        private final boolean leftDown;
        private final double scrollDelta;
        private final int lastKey;
        private final char lastChar;

        PSGuiInputImpl(int mx, int my, int cb, int cx, int cy, boolean ld, double sd, int lk, char lc)
        {
            this.mouseX = mx;
            this.mouseY = my;
            this.clickedButton = cb;
            this.clickedX = cx;
            this.clickedY = cy;
            this.leftDown = ld;
            this.scrollDelta = sd;
            this.lastKey = lk;
            this.lastChar = lc;
        }

        @Override
        public int mouseX()
        {
            return mouseX;
        }

        @Override
        public int mouseY()
        {
            return mouseY;
        }

        @Override
        public boolean isMouseOver(int x, int y, int w, int h)
        {
            // Both edges are inclusive, so a box at x=10 with w=20 matches mouseX 10 through 30,
            // which is w+1 pixels wide.
            return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        }

        @Override
        public boolean wasLeftClick(int x, int y, int w, int h)
        {
            // Only button 0 counts, the same value leftMouseButton() reports; a snapshot built
            // with button 1 fails here before any bounds test.
            if (clickedButton != 0)
            {
                return false;
            }
            return clickedX >= x && clickedX <= x + w && clickedY >= y && clickedY <= y + h;
        }

        @Override
        public boolean isLeftMouseDown()
        {
            return leftDown;
        }

        @Override
        public int leftMouseButton()
        {
            // Fixed at 0, the button number wasLeftClick compares against.
            return 0;
        }

        @Override
        public double scrollDelta()
        {
            return scrollDelta;
        }

        @Override
        public int lastKey()
        {
            return lastKey;
        }

        @Override
        public char lastChar()
        {
            return lastChar;
        }

        @Override
        public boolean isCtrlDown()
        {
            try
            {
                Minecraft mc = Minecraft.func_71410_x();
                // Without the client or the object from func_228018_at_() there is no handle to
                // poll, so Ctrl reads as not held.
                if (mc == null || mc.func_228018_at_() == null)
                {
                    return false;
                }
                long handle = mc.func_228018_at_().func_198092_i();
                // GLFW: GLFW_KEY_LEFT_CONTROL = 341, GLFW_KEY_RIGHT_CONTROL = 345
                return InputMappings.func_216506_a(handle, 341) || InputMappings.func_216506_a(handle, 345);
            }
            catch (Throwable t)
            {
                // Any failure while polling also reads as not held, so callers never see an
                // exception from this query.
                return false;
            }
        }

        @Override
        public String clipboard()
        {
            try
            {
                Minecraft mc = Minecraft.func_71410_x();
                if (mc == null || mc.field_195559_v == null)
                {
                    return "";
                }
                String s = mc.field_195559_v.func_197965_a();
                // A null clipboard result becomes an empty string, so callers need no null check.
                return s == null ? "" : s;
            }
            catch (Throwable t)
            {
                return "";
            }
        }

        @Override
        public void setClipboard(String text)
        {
            try
            {
                Minecraft mc = Minecraft.func_71410_x();
                if (mc == null || mc.field_195559_v == null)
                {
                    return;
                }
                // A null argument is written as an empty string.
                mc.field_195559_v.func_197960_a(text == null ? "" : text);
            }
            catch (Throwable ignored)
            {
            }
        }
    }
}
