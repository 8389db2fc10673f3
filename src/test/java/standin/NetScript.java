package standin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A launcher in a JVM of its own, fed its script while it runs: a dedicated server on a free port, or a client joined to it. */
public final class NetScript implements AutoCloseable {
    private final Process process;
    private final Writer in;
    private final StringBuffer out = new StringBuffer();
    private final Path dir;
    private int mark;
    private String screen = "";
    private String port;

    private NetScript(Path dir, String... args) throws IOException {
        this.dir = dir;
        List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Launcher", "--gamedir", dir.toString()));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        InputStream stdout = process.getInputStream();
        Thread reader = new Thread(() -> {
            try {
                byte[] b = new byte[8192];
                for (int n; (n = stdout.read(b)) > 0; ) out.append(new String(b, 0, n, StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** A dedicated server (with PureLog unless --vanilla is among the options) listening on a free loopback port. */
    public static NetScript server(Path dir, String... options) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList("--dist", "server", "--port", "0"));
        args.addAll(Arrays.asList(options));
        return new NetScript(dir, args.toArray(new String[0]));
    }

    /** A client that joins the server as the player NAME (the view mode dialog answered: Advanced). */
    public static NetScript client(Path dir, NetScript server, String name) throws Exception {
        if (server.port == null) server.port = server.find("\\[net\\] listening on port (\\d+)", 0).group(1);
        LauncherScript.write(dir.resolve("config/purelog/settings.json"), "{\"uiModeAsked\": true, \"uiMode\": \"ADVANCED\"}");
        return new NetScript(dir, "--dist", "client", "--connect", "127.0.0.1:" + server.port, "--name", name).send("join");
    }

    public NetScript send(String... lines) throws IOException {
        in.write(String.join("\n", lines) + "\n");
        in.flush();
        return this;
    }

    /** Waits (at most 30 s) for the pattern in the output after the last match, and moves past it. */
    public Matcher await(String regex) throws InterruptedException {
        Matcher m = find(regex, mark);
        mark = m.end();
        return m;
    }

    private Matcher find(String regex, int from) throws InterruptedException {
        Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Matcher m = p.matcher(out);
            if (m.find(from)) return m;
        }
        return fail("no " + regex + " in:\n" + out.substring(from));
    }

    /** The strings the client shows now (one frame read out by the `text` verb); also saved as NAME.png. */
    public String screen(String name) throws Exception {
        int from = mark;
        String png = dir.resolve(name + ".png").toString();
        send("text", "screenshot " + png);
        screen = out.substring(from, await("^\\[client\\] screenshot " + Pattern.quote(png)).start());
        return screen;
    }

    /** Clicks the string shown in the last screen read out, dx to the right of its start. */
    public NetScript click(String label, int dx) throws Exception {
        Matcher m = Pattern.compile("^\\[text\\] (\\d+) (\\d+) " + Pattern.quote(label) + "$", Pattern.MULTILINE).matcher(screen);
        if (!m.find()) fail("no " + label + " on the screen:\n" + screen);
        return send("click " + (Integer.parseInt(m.group(1)) + dx) + " " + (Integer.parseInt(m.group(2)) + 3), "wait 300");
    }

    public NetScript click(String label) throws Exception {
        return click(label, 3);
    }

    /** Quits, killing the JVM if it has not ended within 20 s. */
    @Override
    public void close() throws Exception {
        try {
            send("quit");
        } catch (IOException ignored) {
        }
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
    }
}
