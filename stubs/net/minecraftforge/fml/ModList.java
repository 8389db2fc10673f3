// Stand-in for the host (Forge): the mods on the class path, read from their META-INF/mods.toml.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.forgespi.language.IModInfo;

public final class ModList {
    private static final Pattern KEY = Pattern.compile("(?m)^\\s*(modId|version)\\s*=\\s*\"([^\"]*)\"");
    private static ModList instance;
    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() {
        try {
            Enumeration<URL> tomls = ModList.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                try (InputStream in = tomls.nextElement().openStream()) {
                    read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("mods.toml not readable", e);
        }
    }

    /** Each [[mods]] table gives one mod: its modId and version. */
    private void read(String toml) {
        for (String table : toml.split("\\[\\[mods\\]\\]")) {
            String[] idVersion = new String[2];
            Matcher m = KEY.matcher(table);
            while (m.find()) idVersion[m.group(1).equals("modId") ? 0 : 1] = m.group(2);
            if (idVersion[0] == null) continue;
            mods.add(new ModContainer(new IModInfo() {
                @Override public String getModId() { return idVersion[0]; }
                // Forge parses the version into an ArtifactVersion, filling in ${file.jarVersion}
                // and using a default when none is given; this stub returns the string as written,
                // or null when the table has no version.
                @Override public Object getVersion() { return idVersion[1]; }
            }));
        }
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public List<IModInfo> getMods() {
        List<IModInfo> out = new ArrayList<>();
        for (ModContainer c : mods) out.add(c.getModInfo());
        return Collections.unmodifiableList(out);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(c -> c.getModInfo().getModId().equals(modId)).findFirst();
    }
}
