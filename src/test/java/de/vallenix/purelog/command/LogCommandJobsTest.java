/*
 * Drives /purelog subcommands through launcher scripts, in a client's own world and on a dedicated
 * server console. The tests check chat translation keys in the output and the JSON files under
 * config/purelog. The helper chat(out, key) returns a match; tests read its groups and its end
 * position. One test passes an earlier match's end as a third argument, so the next key is looked
 * up from that point on. The last test keeps a server console open to check that a chat edit keeps
 * a change made to filters.json on disk.
 */
package de.vallenix.purelog.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.LauncherScript.chat;
import static standin.LauncherScript.read;
import static standin.LauncherScript.run;
import static standin.LauncherScript.write;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.NetScript;

/** The /purelog jobs, typed in the client's own world and on a dedicated server's console. */
class LogCommandJobsTest {

    @Test
    void rootHintNeedsOp(@TempDir Path dir) throws Exception {
        // The first /purelog runs before "op Player" and must be denied; the second runs after and
        // must show the hint.
        String out = run(dir, "client", "join", "/purelog", "op Player", "/purelog");
        int denied = chat(out, "purelog.err.no_permission").end();
        chat(out, "purelog.cmd.root.hint", denied);
    }

    @Test
    void configChangesAndReloadKeepTheClientRules(@TempDir Path dir) throws Exception {
        // keepdays 0 is refused, so 7 is the value kept. The later "config reset confirm" has no
        // reset before it, so it must answer not_armed and leave the settings alone.
        String out = run(dir, "client", "join", "/purelog filter add keep me", "/purelog config keepdays 0",
                "/purelog config keepdays 7", "/purelog config purelog on", "/purelog reload", "/purelog config reset confirm",
                "/purelog filter list");
        // The command parser's own text for an integer argument below 1.
        assertTrue(out.contains("[chat] Integer must not be less than 1, found 0"), out);
        assertEquals("7", chat(out, "purelog.config.keepdays.set").group(1));
        chat(out, "purelog.config.purelog.on");
        chat(out, "purelog.reload.done.client");
        chat(out, "purelog.config.reset.not_armed");
        String settings = read(dir.resolve("config/purelog/settings.json"));
        // After reload the file still holds the values set in chat.
        assertTrue(settings.contains("\"purelogLogKeepDays\": 7") && settings.contains("\"purelogLogEnabled\": true"), settings);
        // Settings keys must land in settings.json only, never in filters.json.
        assertFalse(read(dir.resolve("config/purelog/filters.json")).contains("purelogLogKeepDays"));
        // "keep me" must come after the list header, so the filter added at the start survived
        // reload and the refused reset.
        assertTrue(out.indexOf("keep me", chat(out, "purelog.filter.list.header").end()) > 0, out);

        // A second run with reset and then confirm, in that order, performs the reset; keepdays
        // then reads 14.
        out = run(dir, "client", "join", "/purelog config reset", "/purelog config reset confirm");
        chat(out, "purelog.config.reset.done");
        assertTrue(read(dir.resolve("config/purelog/settings.json")).contains("\"purelogLogKeepDays\": 14"));
    }

    @Test
    void filterAndExceptionRulesAreEditedInChat(@TempDir Path dir) throws Exception {
        // level:FOO is an invalid level and 99999 a missing id. askdelete and update only act
        // after their confirm commands.
        String out = run(dir, "client", "join", "/purelog filter add level:FOO", "/purelog filter add text:hello world",
                "/purelog filter delete 99999", "/purelog filter askdelete 1", "/purelog confirm filterdelete",
                "/purelog exception addregex ^foo.*", "/purelog filter update 1 true bar.*", "/purelog confirm replace");
        chat(out, "purelog.parser.err.level");
        assertEquals("99999", chat(out, "purelog.list.delete.not_found").group(1));
        chat(out, "purelog.chat.coverage.stale");
        String filters = read(dir.resolve("config/purelog/filters.json"));
        // The refused level:FOO rule is not saved; the text, regex and exception rules are.
        assertTrue(filters.contains("hello world") && filters.contains("bar.*") && filters.contains("^foo.*"), filters);
    }

    @Test
    void testlogsAndHelp(@TempDir Path dir) throws Exception {
        String out = run(dir, "client", "join", "/purelog testlogs", "/purelog help", "/purelog help filter add",
                "/purelog sim server admin");
        chat(out, "purelog.cmd.testlogs.done");
        assertTrue(read(dir.resolve("logs/latest.log")).contains("[Testlog] PureLog WARN Testlog success"));
        chat(out, "purelog.help.header");
        chat(out, "purelog.help.topic.filter.add.header");
        // Without devmode the sim subcommand is not known, so chat reports an unknown command.
        assertTrue(out.contains("[chat] Unknown command: purelog sim"), out);
    }

    @Test
    void simulatedServerInDevMode(@TempDir Path dir) throws Exception {
        // devmode turns the sim subcommands on.
        write(dir.resolve("config/purelog/settings.json"), "{\"devmode\": true}");
        // One log line, so load.done reports a count of 1.
        write(dir.resolve("purelog-testserver/logs/purelog.log"),
                "[17Dec2026 10:00:00.000] [Server thread/INFO] [minecraft/]: Done\n");
        String out = run(dir, "client", "join", "/purelog sim server admin", "/purelog sim server off");
        assertEquals("1", chat(out, "purelog.sim.load.done").group(1));
        chat(out, "purelog.sim.server.admin");
        chat(out, "purelog.sim.server.off");
    }

    @Test
    void serverConsoleEditsTheServerFiles(@TempDir Path dir) throws Exception {
        // Console commands under "server" write the server_*.json files, not the client ones.
        String out = run(dir, "server", "/purelog", "/purelog server filter add text:Noisy spam",
                "/purelog server config purelog on", "/purelog server whitelist add Steve viewer");
        chat(out, "purelog.cmd.root.hint");
        assertTrue(read(dir.resolve("config/purelog/server_filters.json")).contains("Noisy spam"), out);
        assertTrue(read(dir.resolve("config/purelog/server_settings.json")).contains("\"serverPurelogLogEnabled\": true"), out);
        assertTrue(read(dir.resolve("config/purelog/server_whitelist.json")).contains("Steve"), out);

        // A rule added after filters.json was edited on disk keeps that edit.
        Path filters = dir.resolve("config/purelog/filters.json");
        // The server stays running, so the file is edited on disk while it has filters.json
        // loaded.
        try (NetScript console = NetScript.server(dir)) {
            console.await("listening on port");
            // Inserts one pattern object at the start of the patterns array.
            write(filters, read(filters).replace("\"patterns\": [", "\"patterns\": [{\"value\": \"Edited outside\"},"));
            // The first add only gets the changed-on-disk notice; the repeated add then succeeds.
            console.send("/purelog filter add text:Added in chat").await("^\\[chat\\] The file was changed on disk");
            console.send("/purelog filter add text:Added in chat").await("^\\[chat\\] Added ");
        }
        // Both the outside edit and the chat rule must be in the final file.
        assertTrue(read(filters).contains("Edited outside") && read(filters).contains("Added in chat"), read(filters));
    }
}
