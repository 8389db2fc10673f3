/*
 * Runs PureLog's server features end to end. Each test starts a dedicated server through
 * NetScript, joins scripted clients over loopback, and steers their screens by clicking labels
 * found in the last read-out. It then checks the result in the server's output, in its config and
 * log files, or on the client's screens. A player's role comes either from the server's whitelist
 * file or from op. Expected client messages are built from the English lang file. Several steps
 * wait a fixed time because the server pushes data and reloads its config on timers.
 */
package de.vallenix.purelog.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static standin.LauncherScript.read;
import static standin.LauncherScript.write;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.NetScript;

/** The server jobs, each with a dedicated server and a client joined to it over loopback, as a player would run them. */
class RemoteServerJobsTest {
    /**
     * The English lang map, read once. Expected message texts are built from its keys with %s
     * filled in.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, String> LANG = new Gson().fromJson(new InputStreamReader(
            RemoteServerJobsTest.class.getResourceAsStream("/assets/purelog/lang/en_us.json"), StandardCharsets.UTF_8), Map.class);

    /**
     * Gives the id of an offline player: a name-based UUID of "OfflinePlayer:" plus the name. The
     * same name therefore always yields the same id on both the client and the server side.
     */
    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The server's whitelist with one entry: the player's id under the given name. */
    private static void whitelist(Path server, String player, String name, String role) throws Exception {
        // The uuid comes from player, while the name field is written exactly as given, so the two
        // can differ, as the rename test needs.
        write(server.resolve("config/purelog/server_whitelist.json"), "{\"version\":1,\"entries\":[{\"uuid\":\"" + uuid(player)
                + "\",\"name\":\"" + name + "\",\"role\":\"" + role + "\"}]}");
    }

    /** Waits (at most 15 s) until the file holds the text, or no longer holds it. */
    private static String awaitFile(Path file, String text, boolean present) throws Exception {
        // Polls every 200 ms. A missing file reads as empty, so waiting for text to be absent
        // succeeds when the file does not exist at all.
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (read(file).contains(text) == present) return read(file);
        }
        // fail throws rather than returning, and its generic return type lets the call stand as
        // the method's return value.
        return fail(file + (present ? " lacks " : " still holds ") + text + ":\n" + read(file));
    }

    @Test
    void roleHandshakeGivesOpAdminWhitelistRoleOthersNoneAndWatchdogStopsWithoutPureLog(@TempDir Path dir) throws Exception {
        // Bob is VIEWER through the whitelist and Alice becomes admin through op. Carol has no
        // entry, and Dave joins a server started with --vanilla.
        whitelist(dir.resolve("server"), "Bob", "Bob", "VIEWER");
        try (NetScript server = NetScript.server(dir.resolve("server")).send("op Alice");
             NetScript vanilla = NetScript.server(dir.resolve("vanilla"), "--vanilla")) {
            server.await("Made Alice a server operator");
            try (NetScript alice = NetScript.client(dir.resolve("alice"), server, "Alice");
                 NetScript bob = NetScript.client(dir.resolve("bob"), server, "Bob");
                 NetScript carol = NetScript.client(dir.resolve("carol"), server, "Carol");
                 NetScript dave = NetScript.client(dir.resolve("dave"), vanilla, "Dave")) {
                // The same wait, key, wait script that the other tests run before they read the
                // dashboard.
                for (NetScript c : new NetScript[]{alice, bob, carol}) c.send("wait 1500", "key 46", "wait 300");
                String admin = alice.screen("alice"), viewer = bob.screen("bob"), none = carol.screen("carol");
                // The admin sees both the Whitelist entry and the server log file marked (S). The
                // viewer sees only the file, and the player without a role sees neither.
                assertTrue(admin.contains(" Whitelist\n") && admin.contains(" (S) purelog.log\n"), admin);
                assertTrue(viewer.contains(" (S) purelog.log\n") && !viewer.contains(" Whitelist\n"), viewer);
                assertFalse(none.contains("(S) purelog") || none.contains(" Whitelist\n"), none);
                // The server logs its refusal of the player without a role, in its own wording.
                server.await("ServerFilterRequest von Carol abgelehnt: keine Rolle");
                // Against the server without PureLog, the client reports the missing channel and
                // turns sending off.
                dave.await("\\[net\\] channel purelog:main missing on the server");
                dave.await("PureLog ist dort nicht installiert\\. Senden deaktiviert\\.");
            }
        }
    }

    @Test
    void whitelistedPlayersNameIsUpdatedOnLogin(@TempDir Path dir) throws Exception {
        // Bob's entry is stored under the name Bobby, which the login must correct.
        whitelist(dir.resolve("server"), "Bob", "Bobby", "EDITOR");
        try (NetScript server = NetScript.server(dir.resolve("server"));
             NetScript bob = NetScript.client(dir.resolve("bob"), server, "Bob")) {
            server.await("\\[net\\] Bob joined");
            String json = awaitFile(dir.resolve("server/config/purelog/server_whitelist.json"), "\"Bob\"", true);
            // The uuid and role stay the same, and the stored name is replaced by the login name.
            assertTrue(json.contains(uuid("Bob")) && json.contains("EDITOR") && !json.contains("Bobby"), json);
        }
    }

    @Test
    void serverLogsStreamIntoTheClientsViewsLiveAndOnRefresh(@TempDir Path dir) throws Exception {
        // This line is logged before Alice joins, so it can only reach her through the initial
        // sync.
        try (NetScript server = NetScript.server(dir.resolve("server")).send("op Alice", "log INFO othermod Before the join");
             NetScript alice = NetScript.client(dir.resolve("alice"), server, "Alice")) {
            alice.send("wait 1500", "key 46", "wait 300");
            alice.screen("dashboard");
            alice.click("Log files").screen("files");
            assertTrue(alice.click("(S) purelog.log").screen("server-purelog").contains(" Before the join\n"));
            // The non-ASCII text checks that characters survive the stream. The DEBUG line goes to
            // the debug file that is checked further down.
            server.send("log INFO othermod Live after the sync: Grüße", "log DEBUG othermod Debug after the sync");
            alice.send("wait 1500");
            assertTrue(alice.screen("server-purelog-live").contains(" Live after the sync: Grüße\n"));
            // A dated file for the new day takes over; its lines stream from its start.
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
            // The first ten characters of now are the yyyy-MM-dd date, so the file is named
            // purelog- plus today's date. The line is written in the server log's own line format.
            write(dir.resolve("server/logs/purelog-" + now.substring(0, 10) + ".log"),
                    "[" + now + "] [level:INFO] [mod:othermod] [source:Server thread] [origin:othermod] First line of the day\n");
            // The server pushes once a second and the view refreshes once a second.
            alice.send("wait 3000");
            assertTrue(alice.screen("server-purelog-next-day").contains(" First line of the day\n"));
            assertTrue(alice.click("(S) purelog-debug.log").screen("server-debug").contains(" Debug after the sync\n"));
            // Reloading asks for confirmation first. After OK, the reloaded view must still hold
            // the debug line.
            assertTrue(alice.click("↻").screen("refresh").contains(" Reload server logs?\n"));
            alice.click("OK").send("wait 1500");
            assertTrue(alice.screen("refreshed").contains(" Debug after the sync\n"));
        }
    }

    @Test
    void editorChangesServerFiltersAndAViewersChangeIsRefused(@TempDir Path dir) throws Exception {
        Path filters = dir.resolve("server/config/purelog/server_filters.json");
        // Bob starts as EDITOR, so his new rule should be saved into the server's filter file.
        whitelist(dir.resolve("server"), "Bob", "Bob", "EDITOR");
        try (NetScript server = NetScript.server(dir.resolve("server"));
             NetScript bob = NetScript.client(dir.resolve("bob"), server, "Bob")) {
            bob.send("wait 1500", "key 46", "wait 300");
            bob.screen("dashboard");
            bob.click("Filter").screen("filter");
            bob.click("Server").screen("server-filters");
            bob.click("Add").send("type Noisy spam").screen("new-rule");
            assertTrue(bob.click("Save").send("wait 1000").screen("saved").contains(" Noisy spam\n"));
            awaitFile(filters, "Noisy spam", true);
            server.send("log INFO othermod Noisy spam here", "log INFO othermod Kept line", "wait 1500");
            // Waiting for the later kept line ensures the spam line has had its chance to be
            // written before its absence is checked.
            awaitFile(dir.resolve("server/logs/purelog.log"), "Kept line", true);
            assertFalse(read(dir.resolve("server/logs/purelog.log")).contains("Noisy spam here"));

            // Bob is demoted on disk while he stays connected.
            whitelist(dir.resolve("server"), "Bob", "Bob", "VIEWER");
            Thread.sleep(7_000); // the server's config watcher reloads the whitelist 5 s after the change
            bob.click("Add").send("type Second rule").screen("second-rule");
            bob.click("Save");
            // The server now refuses Bob's save and logs the refusal.
            server.await("ServerFilterChange von Bob abgelehnt: keine Rolle");
            bob.send("wait 1000", "key 256", "key 256", "key 46", "wait 300").screen("dashboard-viewer");
            bob.click("Filter").screen("filter-viewer");
            // Reopened under the viewer role, the server filter screen offers no Add button. The
            // refused rule never reached the file.
            assertFalse(bob.click("Server").screen("server-filters-viewer").contains(" Add\n"));
            assertFalse(read(filters).contains("Second rule"));
        }
    }

    @Test
    void editorChangesServerLogSettingsKeepingTheServersOthers(@TempDir Path dir) throws Exception {
        Path settings = dir.resolve("server/config/purelog/server_settings.json");
        // A setting the client does not touch; it checks that saving keeps the server's other
        // values.
        write(settings, "{\"serverNotAusThreshold\": 1500}");
        try (NetScript server = NetScript.server(dir.resolve("server")).send("op Alice");
             NetScript alice = NetScript.client(dir.resolve("alice"), server, "Alice")) {
            alice.send("wait 1500", "key 46", "wait 300");
            alice.screen("dashboard");
            alice.send("click 606 12", "wait 300", "scroll 400 250 -6", "wait 300"); // the gear, left of the X
            // The toggle's state text, AUS, is the [text] line right after the label, and its
            // coordinates are captured here.
            Matcher toggle = Pattern.compile("Write latest\\.log\\n\\[text\\] (\\d+) (\\d+) AUS\\n").matcher(alice.screen("settings"));
            assertTrue(toggle.find());
            // Clicks 20 px left of the state text's start and 3 px down. For a state text at 300
            // 120, the click lands at 280 123.
            alice.send("click " + (Integer.parseInt(toggle.group(1)) - 20) + " " + (Integer.parseInt(toggle.group(2)) + 3), "wait 300");
            alice.screen("changed");
            alice.click("Save");
            String json = awaitFile(settings, "\"serverLatestLogEnabled\": true", true);
            // The threshold is still present, so the client's change was merged into the server's
            // settings rather than replacing them.
            assertTrue(json.contains("\"serverNotAusThreshold\": 1500"), json);
            server.send("log INFO othermod Now in latest.log");
            // With the toggle on, server lines now reach latest.log.
            awaitFile(dir.resolve("server/logs/latest.log"), "Now in latest.log", true);
        }
    }

    @Test
    void adminListsAddsSetsRoleAndRemovesWhitelistEntriesWithTheServersErrors(@TempDir Path dir) throws Exception {
        Path wl = dir.resolve("server/config/purelog/server_whitelist.json");
        try (NetScript server = NetScript.server(dir.resolve("server")).send("op Alice");
             NetScript alice = NetScript.client(dir.resolve("alice"), server, "Alice")) {
            alice.send("wait 1500", "key 46", "wait 300");
            alice.screen("dashboard");
            assertTrue(alice.click("Whitelist").screen("whitelist").contains(" The whitelist is empty.\n"));
            // Adding by name fails because Carol is not online. The expected text is the lang
            // entry with %s set to her name.
            alice.click("Name or UUID").send("type Carol").click("Add").send("wait 1500");
            assertTrue(alice.screen("by-name").contains(" " + LANG.get("purelog.whitelist.err.add_name_requires_online").replace("%s", "Carol") + "\n"));
            // Clicks 60 px right of the Player: label and enters Alice's uuid. She is refused
            // because she is an operator.
            alice.click("Player:", 60).send("key 65 2", "key 259", "type " + uuid("Alice")).click("Add").send("wait 1500");
            assertTrue(alice.screen("op").contains(" " + LANG.get("purelog.whitelist.err.add_op").replace("%s", "Alice") + "\n"));
            alice.click("Player:", 60).send("key 65 2", "key 259", "type " + uuid("Carol")).click("Add").send("wait 1500");
            // Adding by uuid works while Carol is offline, and her new entry is stored as EDITOR.
            assertTrue(alice.screen("added").contains(" " + uuid("Carol") + "\n"));
            assertTrue(awaitFile(wl, uuid("Carol"), true).contains("EDITOR"));
            alice.click("[EDITOR]").screen("roles");
            alice.click("VIEWER");
            awaitFile(wl, "VIEWER", true);
            alice.send("wait 1000").screen("viewer");
            alice.click("[DEL]").screen("confirm");
            alice.click("Yes");
            // After confirmation, the delete removes Carol's uuid from the file.
            awaitFile(wl, uuid("Carol"), false);
        }
    }

    @Test
    void serverConfigChangedOnDiskReachesTheClient(@TempDir Path dir) throws Exception {
        try (NetScript server = NetScript.server(dir.resolve("server")).send("op Alice");
             NetScript alice = NetScript.client(dir.resolve("alice"), server, "Alice")) {
            alice.send("wait 1500", "key 46", "wait 300");
            alice.screen("dashboard");
            alice.click("Filter").screen("filter");
            assertFalse(alice.click("Server").screen("server-filters").contains("Rule from disk"));
            // The rule is written straight to disk, bypassing the client.
            write(dir.resolve("server/config/purelog/server_filters.json"),
                    "{\"version\":1,\"mode\":\"BLACKLIST\",\"patterns\":[{\"value\":\"Rule from disk\",\"regex\":false,\"active\":true}],\"exceptions\":[]}");
            // The wait outlasts the watcher's 5 s reload delay. After it, the rule shows on the
            // server filter screen that is still open.
            alice.send("wait 7000");
            assertTrue(alice.screen("reloaded").contains(" Rule from disk\n"));
        }
    }

    @Test
    void serverEmergencyStopBlocksItsLogAndShowsOnTheClient(@TempDir Path dir) throws Exception {
        Path settings = dir.resolve("server/config/purelog/server_settings.json");
        // A low threshold, so that 1100 lines are enough to trip the stop.
        write(settings, "{\"serverNotAusThreshold\": 1000}");
        try (NetScript server = NetScript.server(dir.resolve("server")).send("op Alice");
             NetScript alice = NetScript.client(dir.resolve("alice"), server, "Alice")) {
            Thread.sleep(62_000); // the server's guard starts counting 60 s after the server started
            StringBuilder spam = new StringBuilder();
            for (int i = 0; i < 1100; i++) spam.append("log INFO spammod Spam line ").append(i).append('\n');
            // 1100 spam lines exceed the threshold of 1000. The last line is sent after a 2.5 s
            // wait, once the stop has taken hold.
            server.send(spam + "wait 2500", "log INFO othermod After the stop");
            server.await("Emergency stop: \\d+ log lines in 2 minutes \\(threshold 1000\\)");
            // The stop is also recorded in the server's settings file.
            awaitFile(settings, "\"serverNotAusActive\": true", true);
            alice.send("key 46", "wait 300");
            alice.screen("dashboard");
            alice.send("click 606 12", "wait 300").screen("settings");
            Matcher active = Pattern.compile("Emergency stop active\\n\\[text\\] \\d+ \\d+ (\\w+)\\n").matcher(alice.click("Emergency stop").screen("emergency"));
            // The pattern matches twice, and the second match's state must read AN.
            assertTrue(active.find() && active.find() && active.group(1).equals("AN"), alice.screen("emergency"));
            // The line logged after the stop never reaches purelog.log.
            assertFalse(read(dir.resolve("server/logs/purelog.log")).contains("After the stop"));
        }
    }
}
