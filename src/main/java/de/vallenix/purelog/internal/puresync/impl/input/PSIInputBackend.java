/*
 * Factory contract that packs one set of raw mouse and keyboard values into a PSGuiInput.
 */
package de.vallenix.purelog.internal.puresync.impl.input;

import de.vallenix.purelog.internal.puresync.input.PSGuiInput;

public interface PSIInputBackend
{
    PSGuiInput createInput(int mouseX, int mouseY, int mouseButton, boolean leftDown, double scrollDelta, int lastKey, char lastChar);
}
