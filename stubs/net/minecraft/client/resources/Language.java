// Stand-in for the host: a language as its code and region (the locale is code_region).
package net.minecraft.client.resources;

public class Language {
    private final String code;
    private final String region;

    public Language(String code, String region) {
        this.code = code;
        this.region = region;
    }

    public String getCode() {
        return code;
    }

    public String getRegion() {
        return region;
    }
}
