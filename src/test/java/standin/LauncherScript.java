package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Runs the launcher with a script in a JVM of its own: the mod's state is static, one JVM per side as in the game. */
public final class LauncherScript {
    private static final Map<String, String> LANG = new Gson().fromJson(
            new InputStreamReader(LauncherScript.class.getResourceAsStream("/assets/purelog/lang/en_us.json"), StandardCharsets.UTF_8),
            new TypeToken<Map<String, String>>() { }.getType());

    private LauncherScript() {}

    /** Standard output of {@code Launcher --dist DIST --gamedir DIR} playing the lines, then quit. */
    public static String run(Path gameDir, String dist, String... lines) throws Exception {
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Launcher", "--dist", dist, "--gamedir", gameDir.toString())
                .redirectErrorStream(true).start();
        try (Writer w = new java.io.OutputStreamWriter(p.getOutputStream(), StandardCharsets.UTF_8)) {
            w.write(String.join("\n", lines) + "\nquit\n");
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        return out;
    }

    /** The first chat line showing the lang key after index from; its %s values are the groups. */
    public static Matcher chat(String out, String key, int from) {
        String format = LANG.getOrDefault(key, key);
        Matcher m = Pattern.compile("^\\[chat\\] " + Arrays.stream(format.split("%s", -1)).map(Pattern::quote)
                .collect(Collectors.joining("(.*?)")) + "$", Pattern.MULTILINE).matcher(out);
        assertTrue(m.find(from), "no chat line for " + key + " in:\n" + out);
        return m;
    }

    public static Matcher chat(String out, String key) {
        return chat(out, key, 0);
    }

    public static String read(Path file) throws Exception {
        return Files.exists(file) ? Files.readString(file) : "";
    }

    public static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
