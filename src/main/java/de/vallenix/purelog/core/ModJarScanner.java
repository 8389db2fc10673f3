package de.vallenix.purelog.core;

import de.vallenix.purelog.internal.puresync.util.IoUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Scans the mods directory for visible mod-ids.
 *
 * Approach: read {@code META-INF/mods.toml} from each {@code *.jar} and extract {@code modId="..."}
 * occurrences. Jars without any found modId fall back to a name derived from the file name.
 */
public final class ModJarScanner {

    /** modId="..." or modId='...'. */
    private static final Pattern MOD_ID_PATTERN = Pattern.compile("(?i)modId\\s*=\\s*[\"']([^\"']+)[\"']");

    // Maps jar file name tokens to modIds.
    // Keys are the extracted token (i.e. file base name without version).
    private static final Map<String, String> JAR_ALIASES;

    static {
        Map<String, String> aliases = new HashMap<String, String>();
        aliases.put("Xaeros_Minimap", "xaerominimap");
        aliases.put("XaerosWorldMap", "xaeroworldmap");
        aliases.put("Xaeros_World_Map", "xaeroworldmap");
        aliases.put("OptiFine", "OptiFine");
        JAR_ALIASES = Collections.unmodifiableMap(aliases);
    }

    /**
     * Volatile so the unsynchronized read in scanOnce sees a fully built list once it has been
     * published.
     */
    private static volatile List<String> CACHE = null;

    private ModJarScanner() {
    }

    /**
     * Returns the modIds found in the jars of the mods directory, with a fallback from jar file
     * names for jars without a found modId. A non-empty result is cached.
     */
    public static List<String> scanOnce(Path modsDir) {
        // Double-checked read: the lock is only taken while no result is cached; the second check
        // inside the lock keeps two threads from both scanning.
        List<String> cached = CACHE;
        if (cached != null) return cached;

        synchronized (ModJarScanner.class) {
            cached = CACHE;
            if (cached != null) return cached;

            // Empty results are never cached, so a later call scans again, for example once the
            // directory exists or holds jars.
            if (modsDir == null || !Files.isDirectory(modsDir)) {
                return Collections.emptyList();
            }

            Set<String> ids = new HashSet<String>();
            try (Stream<Path> stream = Files.list(modsDir)) {
                stream
                        .filter(p -> p != null)
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                        .forEach(jar -> collectIds(jar, ids));
            } catch (Throwable ignored) {
                // Best-effort.
                return Collections.emptyList();
            }

            if (ids.isEmpty()) {
                return Collections.emptyList();
            }

            // Longer ids first, then alphabetical.
            ArrayList<String> out = new ArrayList<String>(ids);
            // Sorting makes the order independent of HashSet iteration: longest first, ties
            // alphabetical, e.g. "xaeroworldmap", "jei", "abc" stays that order.
            out.sort((a, b) -> {
                int byLen = Integer.compare(b.length(), a.length());
                if (byLen != 0) return byLen;
                return a.compareTo(b);
            });

            List<String> result = Collections.unmodifiableList(out);
            CACHE = result;
            return result;
        }
    }

    /**
     * Adds into a shared set, so the same modId from several jars appears once.
     */
    private static void collectIds(Path jar, Set<String> out) {
        boolean any = false;
        try (ZipFile zf = new ZipFile(jar.toFile())) {
            ZipEntry entry = zf.getEntry("META-INF/mods.toml");
            if (entry != null) {
                try (InputStream in = zf.getInputStream(entry)) {
                    String text = new String(IoUtil.readAllBytes(in), StandardCharsets.UTF_8);
                    Matcher m = MOD_ID_PATTERN.matcher(text);
                    while (m.find()) {
                        String id = m.group(1);
                        if (id != null && !id.trim().isEmpty()) {
                            out.add(id.trim());
                            any = true;
                        }
                    }
                    // Return only when at least one non-blank id was found; a missing or
                    // non-matching mods.toml, or any read error, falls through to the file-name
                    // fallback.
                    if (any) {
                        return;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Ignore and use fallback below.
        }

        String fallback = fallbackFromFileName(jar.getFileName().toString());
        if (fallback != null && !fallback.isEmpty()) {
            out.add(fallback);
        }
    }

    /**
     * Best-effort fallback: token before the first '-' or '_' followed by a digit, or before the first
     * space (e.g. "jei-1.12.5-xyz.jar" -> "jei").
     */
    private static String fallbackFromFileName(String fileName) {
        if (fileName == null || fileName.isEmpty()) return null;
        String base = fileName;
        if (base.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            base = base.substring(0, base.length() - 4);
        }
        // cut at first release token or space
        int cut = base.length();
        // Stops one short of the end because the next character is inspected:
        // "Xaeros_Minimap_24.0" cuts at the "_2" to "Xaeros_Minimap", "Some Mod 1.0" cuts at the
        // space to "Some".
        for (int i = 0; i < base.length() - 1; i++) {
            char c = base.charAt(i);
            char n = base.charAt(i + 1);
            if ((c == '-' || c == '_') && (n >= '0' && n <= '9')) {
                cut = i;
                break;
            }
            if (c == ' ') {
                cut = i;
                break;
            }
        }
        base = base.substring(0, cut).trim();
        // Strip any remaining spaces.
        base = base.replace(" ", "");

        if (base.isEmpty()) return null;
        // Alias lookup is exact and case-sensitive on the cut token; unmatched tokens are returned
        // as they are.
        String alias = JAR_ALIASES.get(base);
        return alias != null ? alias : base;
    }

    /** Drops the cached scan result. */
    public static synchronized void clearCache() {
        CACHE = null;
    }
}
