/*
 * Runs a client in a child JVM through main, so the API calls share one fresh process with the
 * game. The test then reads the log files that process left in the temp dir. main starts the
 * launcher on a thread and waits for StartupGate to open. It calls the API with debug off, then
 * on, and ends the game by sending quit on the piped stdin. Lines sent while debug is off, or
 * through dev without dev mode, must be dropped. The default and LATEST_AND_PURELOG targets go to
 * purelog.log; NEW_FILE goes only to purelog-debug.log.
 */
package de.vallenix.purelog.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.LauncherScript.read;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.StartupGate;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Another mod's debug lines go where their target says, and only while debug is on. */
class PureLogApiTest {

    /** A client started by the launcher in this JVM; once it is set up, another mod calls the API. */
    public static void main(String[] args) throws Exception {
        // Stdin is swapped for a pipe before the launcher starts, so the quit written later
        // reaches the game.
        PipedOutputStream script = new PipedOutputStream();
        System.setIn(new PipedInputStream(script));
        Thread game = new Thread(() -> {
            try {
                Launcher.main(new String[] {"--dist", "client", "--gamedir", args[0]});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        game.start();
        while (!StartupGate.isOpen()) Thread.sleep(20);
        // Printed for the parent test, which checks that debug starts disabled.
        System.out.println("off: " + PureLogApi.isDebugEnabled());
        PureLogApi.debug("api off");
        // Turns debug on through the client settings, so only the calls after this line may be
        // written.
        PureLog.getInstance().getClientLogSettings().setDebugReportEnabled(true);
        PureLogApi.debug("api default");
        PureLogApi.debug(PureLogDebug.Target.NEW_FILE, "api new file");
        PureLogApi.debug(PureLogDebug.Target.LATEST_AND_PURELOG, "api latest");
        PureLogApi.dev("api dev without dev mode");
        // quit ends the launcher thread, so join returns and the child process can exit.
        script.write("quit\n".getBytes(StandardCharsets.UTF_8));
        script.flush();
        game.join();
    }

    @Test
    void debugLinesFollowTheirTargetAndAreDroppedWhileDebugIsOff(@TempDir Path dir) throws Exception {
        // Starts this class's main in a new java process with the same classpath; the temp dir is
        // args[0].
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PureLogApiTest.class.getName(), dir.toString())
                .redirectErrorStream(true).start();
        // readAllBytes blocks until the child closes its output; redirectErrorStream also puts its
        // stack traces into out.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        assertTrue(out.contains("off: false"), out);

        String purelog = read(dir.resolve("logs/purelog.log"));
        String debug = read(dir.resolve("logs/purelog-debug.log"));
        assertFalse((purelog + debug).contains("api off") || (purelog + debug).contains("api dev"), purelog + debug);
        assertTrue(purelog.contains("[level:DEBUG] [mod:purelog] api default")
                && purelog.contains("[level:DEBUG] [mod:purelog] api latest"), purelog);
        assertTrue(debug.contains("[level:DEBUG] [mod:purelog] api new file"), debug);
        assertFalse(purelog.contains("api new file"), purelog);
    }
}
