// Stand-in for the host: the client's selected language.
package net.minecraft.client.resources;

public class LanguageManager {
    private final Language current = new Language("en", "us");

    public Language func_135041_c() {
        return current;
    }
}
