/*
 * Checks the jobs that run at start. On a client with purelog logging on: capture of other mods'
 * lines, backfill from latest.log, and removal of old dated purelog files. On a dedicated server:
 * INFO lines go to purelog.log and DEBUG lines to purelog-debug.log, kept out of latest.log.
 */
package de.vallenix.purelog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.LauncherScript.chat;
import static standin.LauncherScript.read;
import static standin.LauncherScript.run;
import static standin.LauncherScript.write;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartJobsTest {

    @Test
    void clientStartCapturesBackfillsLatestLogAndPrunesOldDays(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), "{\"purelogLogEnabled\": true}");
        // Dated 2000-01-01, so the start-up prune must delete it.
        write(dir.resolve("logs/purelog-2000-01-01.log"), "old\n");
        String out = run(dir, "client", "log WARN othermod Hello capture",
                "log WARN net.minecraft.world Found a missing id from the world: 12", "join", "/purelog status", "wait 1500");
        assertTrue(Integer.parseInt(chat(out, "purelog.status.line").group(4)) > 0, out);
        String purelog = read(dir.resolve("logs/purelog.log"));
        assertTrue(purelog.contains("[origin:LatestLogBackfill]"), purelog);
        assertTrue(purelog.contains("[origin:othermod] Hello capture"), purelog);
        // The net.minecraft.world logger is tagged mod:minecraft, with the client thread name as
        // source.
        assertTrue(purelog.contains("[mod:minecraft] [source:Render thread] [origin:net.minecraft.world] Found a missing id"), purelog);
        assertFalse(Files.exists(dir.resolve("logs/purelog-2000-01-01.log")));
    }

    @Test
    void dedicatedServerCapturesIntoPurelogAndDebugFiles(@TempDir Path dir) throws Exception {
        String out = run(dir, "server", "wait 500", "log INFO othermod Server hello",
                "log DEBUG othermod Server debug line", "wait 1500");
        assertTrue(read(dir.resolve("logs/purelog.log")).contains("[origin:othermod] Server hello"));
        assertTrue(read(dir.resolve("logs/purelog-debug.log")).contains("[origin:othermod] Server debug line"));
        // Captured server lines must not also be written to latest.log; out is the failure
        // message.
        assertFalse(read(dir.resolve("logs/latest.log")).contains("Server hello"), out);
    }
}
