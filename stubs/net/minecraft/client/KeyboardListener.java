// Stand-in for the host: the clipboard (a string kept by the stand-in; what is copied is printed).
package net.minecraft.client;

public class KeyboardListener {
    private volatile String clipboard = "";

    public void func_197960_a(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }

    public String func_197965_a() {
        return clipboard;
    }
}
