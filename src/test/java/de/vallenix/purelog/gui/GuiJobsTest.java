/*
 * Plays scripted client sessions through LauncherScript.run and checks the PureLog screens by the
 * text they draw, screenshots, clipboard output and the JSON files left under config/purelog.
 * Script steps are commands such as join, key, click, type, wait, log, text and screenshot, with
 * clicks in GUI units. play writes settings.json first, so the view-mode question is skipped.
 * Tests that call run directly reuse what an earlier run saved in the same directory. frames
 * splits output on the NEXT marker so each text dump is checked on its own.
 */
package de.vallenix.purelog.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.LauncherScript.read;
import static standin.LauncherScript.run;
import static standin.LauncherScript.write;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI jobs, played by the client launcher: window 1280x720 at GUI scale 2, so clicks are in GUI units of 640x360.
 * Each `text` frame is followed by the line NEXT, so frames(out)[i] holds what the i-th frame drew.
 */
class GuiJobsTest {
    /**
     * uiModeAsked true skips the first-open mode question; the brace is left open so play or a
     * test can append more fields first.
     */
    private static final String SIMPLE = "{\"uiModeAsked\": true, \"uiMode\": \"SIMPLE\"";
    /**
     * Logged right after each text step; its printed line is what frames splits on.
     */
    private static final String NEXT = "log INFO x ---";
    /**
     * Clicks on the log files tab, the purelog.log entry and the search box, in GUI units.
     */
    private static final String LOG_FILES = "click 143 16", PURELOG_LOG = "click 95 53", SEARCH = "click 200 95";

    private static String[] frames(String out) {
        // The logged NEXT line prints as [x/]: --- for logger x and message ---, so text before
        // the first marker is frame 0.
        return out.split("\\[x/\\]: ---");
    }

    /** Whether the frame drew a string that starts with s. */
    private static boolean shows(String frame, String s) {
        // MULTILINE makes ^ match at each line, so only a text draw line with two coordinates
        // followed by s counts; quote keeps brackets and dots in s literal.
        return Pattern.compile("^\\[text\\] \\d+ \\d+ " + Pattern.quote(s), Pattern.MULTILINE).matcher(frame).find();
    }

    private static String json(Path dir, String file) throws Exception {
        // Whitespace is stripped so asserts can look for compact JSON however the file is
        // indented; names like My Profile are therefore searched as MyProfile.
        return read(dir.resolve("config/purelog/" + file)).replaceAll("\\s", "");
    }

    private static String play(Path dir, String settings, List<String> script) throws Exception {
        // The added brace closes the settings object left open by the caller.
        write(dir.resolve("config/purelog/settings.json"), settings + "}");
        return run(dir, "client", script.toArray(new String[0]));
    }

    @Test
    void periodOpensTheMainScreenAndEscapeClosesIt(@TempDir Path dir) throws Exception {
        // One screenshot is taken with the screen open and one after it closed.
        String out = play(dir, SIMPLE, List.of("join", "key 46", "screenshot " + dir.resolve("open.png"),
                "key 256", "screenshot " + dir.resolve("closed.png")));
        assertTrue(out.indexOf("[screen] open PureLog") < out.indexOf("[screen] closed"), out);
        // The pixel at 640,600 of the 1280x720 window must show the plain world color once closed,
        // and a different color while the screen covers it.
        int sky = ImageIO.read(dir.resolve("closed.png").toFile()).getRGB(640, 600);
        assertEquals(0x78A7FF, sky & 0xFFFFFF);
        assertNotEquals(sky, ImageIO.read(dir.resolve("open.png").toFile()).getRGB(640, 600));
    }

    @Test
    void firstOpenAsksForTheModeOnceAndSavesTheChoice(@TempDir Path dir) throws Exception {
        // No settings are written, so the mode question appears; two clicks pick and confirm a
        // mode, and reopening must not ask again.
        String[] f = frames(run(dir, "client", "join", "key 46", "text", NEXT, "click 345 250", "click 315 280",
                "key 256", "key 46", "text", NEXT));
        assertTrue(shows(f[0], "Choose a view mode") && !shows(f[1], "Choose a view mode") && shows(f[1], "Totals"), f[1]);
        String settings = json(dir, "settings.json");
        assertTrue(settings.contains("\"uiMode\":\"ADVANCED\"") && settings.contains("\"uiModeAsked\":true"), settings);
    }

    @Test
    void dashboardCountJumpsToTheLogfileSearch(@TempDir Path dir) throws Exception {
        // A WARN line is logged before opening, so the dashboard has a count to click through.
        String out = play(dir, SIMPLE, List.of("join", "log WARN com.example.Foo jump-marker", "key 46", "click 463 89",
                "wait 300", "text"));
        assertTrue(shows(out, "Log file: latest.log") && shows(out, "level:WARN") && shows(out, "jump-marker"), out);
    }

    @Test
    void logfileTabSearchesCopiesPicksARangeAndListsLines(@TempDir Path dir) throws Exception {
        // Frame 1 follows hovering the first result, a key press that copies it and a click that
        // brings up a panel with an Apply button; frame 2 follows the click that closes that
        // panel.
        String[] f = frames(play(dir, SIMPLE, List.of("join", "log ERROR com.example.Bar bar-failure",
                "log WARN com.example.Foo foo-warning", "key 46", LOG_FILES, PURELOG_LOG, SEARCH, "type level:ERROR", "wait 700",
                "text", NEXT, "move 200 149", "key 67 2", "click 312 115", "text", NEXT, "click 287 279", "wait 300", "text", NEXT)));
        assertTrue(shows(f[0], "Log file: purelog.log") && shows(f[0], "bar-failure") && !shows(f[0], "foo-warning"), f[0]);
        assertTrue(Pattern.compile("^\\[clipboard\\] .*bar-failure$", Pattern.MULTILINE).matcher(f[1]).find(), f[1]);
        assertTrue(shows(f[1], "Apply") && !shows(f[2], "Apply"), f[2]);
        // The picked range shows its end as 23:59:59 of a dated day.
        assertTrue(Pattern.compile("^\\[text\\] \\d+ \\d+ \\d{4}-\\d\\d-\\d\\d 23:59:59$", Pattern.MULTILINE).matcher(f[2]).find(), f[2]);

        // With the single-column layout and two matching lines, clicking a row opens its menu
        // while the newest line stays listed.
        String out = play(dir, SIMPLE + ", \"logDisplayLayout\": \"SINGLE_COLUMN\"", List.of("join",
                "log WARN com.example.Foo list-marker old", "log WARN com.example.Foo list-marker new", "key 46", LOG_FILES,
                SEARCH, "type list-marker", "wait 700", "click 200 145", "text"));
        assertTrue(shows(out, "Create rule from this line") && shows(out, "list-marker new"), out);
    }

    @Test
    void ruleFromALogLineIsSavedOnceAndNeedsAText(@TempDir Path dir) throws Exception {
        // Two lines share the marker; the first result row is the newest, so that one becomes the
        // rule.
        List<String> script = new ArrayList<>(List.of("join", "log WARN com.example.Foo rule-marker older",
                "log WARN com.example.Foo rule-marker newest", "key 46", LOG_FILES, SEARCH, "type rule-marker", "wait 700"));
        // The same three clicks run twice, so the second save meets the rule saved by the first.
        for (int i = 0; i < 2; i++) script.addAll(List.of("click 200 149", "click 170 224", "click 462 300", "text", NEXT));
        // These key presses empty the rule text before a third save.
        script.addAll(List.of("key 65 2", "key 259", "click 462 300", "text", NEXT));
        String[] f = frames(play(dir, SIMPLE, script));
        assertTrue(shows(f[0], "Rule saved."), f[0]);
        assertTrue(shows(f[1], "This rule already exists."), f[1]);
        assertTrue(shows(f[2], "Please enter a rule text."), f[2]);
        String filters = json(dir, "filters.json");
        // Only the newest line's text reached filters.json.
        assertTrue(filters.contains("rule-markernewest") && !filters.contains("rule-markerolder"), filters);
    }

    @Test
    void ruleListShowsFilteredLinesEditsTogglesAndDeletesWithConfirm(@TempDir Path dir) throws Exception {
        // One active plain-text rule is seeded so the logged noisy-marker line is filtered from
        // the start.
        write(dir.resolve("config/purelog/filters.json"), "{\"version\":1,\"mode\":\"BLACKLIST\",\"patterns\":"
                + "[{\"value\":\"noisy-marker\",\"regex\":false,\"active\":true}],\"exceptions\":[]}");
        String[] f = frames(play(dir, SIMPLE, List.of("join", "log WARN com.example.Foo noisy-marker line", "key 46",
                "click 190 16", "click 581 226", "text", NEXT, "click 575 321", "click 595 226", "text", NEXT,
                "click 505 300", "click 34 226", "wait 300")));
        assertTrue(shows(f[0], "Entries filtered by this rule") && shows(f[0], "noisy-marker line"), f[0]);
        assertTrue(shows(f[1], "Matches: Text=noisy-marker"), f[1]);
        // The toggle was saved, leaving the rule inactive in filters.json.
        assertTrue(json(dir, "filters.json").contains("\"value\":\"noisy-marker\",\"regex\":false,\"active\":false"));

        // A new run on the same directory finds the saved rule; deleting asks for confirmation,
        // and confirming removes it from filters.json.
        f = frames(run(dir, "client", "join", "key 46", "click 190 16", "click 608 226", "text", NEXT, "click 298 224",
                "wait 300", "click 243 16", "text", NEXT));
        assertTrue(shows(f[0], "Delete filter?") && shows(f[1], "Your exceptions"), f[1]);
        assertFalse(json(dir, "filters.json").contains("noisy-marker"));
    }

    @Test
    void reportRowJumpsToTheModsLines(@TempDir Path dir) throws Exception {
        // A logged ERROR gives the report a row grouped under purelog; clicking that row opens
        // purelog.log searched by that mod.
        String[] f = frames(play(dir, SIMPLE, List.of("join", "log ERROR com.example.Bar report-marker", "key 46",
                "click 300 16", "wait 500", "text", NEXT, "click 100 108", "wait 500", "text", NEXT)));
        assertTrue(shows(f[0], "Group by:") && shows(f[0], "purelog"), f[0]);
        assertTrue(shows(f[1], "Log file: purelog.log") && shows(f[1], "mod:\"purelog\""), f[1]);

        // Grouped by text, the rows overflow; a click on the scrollbar beside a row does not open that row.
        List<String> script = new ArrayList<>(List.of("join"));
        // Fifteen distinct texts give more rows than fit, so a scrollbar appears.
        for (String w : "alpha bravo charlie delta echo foxtrot golf hotel india juliet kilo lima mike november oscar".split(" ")) {
            script.add("log ERROR com.example.Bar report " + w);
        }
        // The clicks switch grouping to text, then click at x 623, on the scrollbar beside a row;
        // the view must stay on the report.
        script.addAll(List.of("key 46", "click 300 16", "wait 500", "click 80 54", "click 70 86", "wait 500",
                "click 623 200", "wait 500", "text"));
        // A subdirectory keeps this run from seeing files saved by the first.
        String out = play(dir.resolve("text"), SIMPLE, script);
        assertTrue(shows(out, "Group by:") && !shows(out, "Log file:"), out);
    }

    @Test
    void settingsSaveDiscardAndProfilesWithProtectedBuiltIns(@TempDir Path dir) throws Exception {
        // A first save without a name is refused; after typing a name, a second save adds the
        // profile as number 5, after the four built-in ones.
        String[] f = frames(play(dir, SIMPLE, List.of("join", "key 46", "click 606 12", "click 300 179", "click 530 51",
                "wait 300", "click 300 179", "click 575 51", "click 290 104", "click 260 122", "click 370 106", "click 293 297",
                "text", NEXT, "type My Profile", "click 293 297", "wait 300", "text", NEXT)));
        assertTrue(json(dir, "settings.json").contains("\"purelogLogEnabled\":true"), json(dir, "settings.json"));
        assertTrue(shows(f[0], "Please enter a name.") && shows(f[1], "[5] My Profile"), f[1]);
        assertTrue(json(dir, "profiles.json").contains("MyProfile"));

        // A second run deletes the saved profile through its confirmation, after which the list
        // shows profile 1.
        f = frames(run(dir, "client", "join", "key 46", "click 606 12", "click 383 108", "text", NEXT, "click 262 219",
                "click 290 104", "click 260 138", "click 383 108", "text", NEXT));
        assertTrue(shows(f[0], "Delete profile?") && !shows(f[1], "Delete profile?") && shows(f[1], "[1] Standard"), f[1]);
        assertFalse(json(dir, "profiles.json").contains("MyProfile"));
    }

    @Test
    void commaAndMinusToggleTheClientAndServerOverlays(@TempDir Path dir) throws Exception {
        // With VIEWER access, the first key shows the client overlay with error counts, the second
        // adds the server line, and pressing both again hides both; the waits give the overlays
        // time to draw.
        String[] f = frames(play(dir, SIMPLE + ", \"simulateAccessLevel\": \"VIEWER\"", List.of("join", "key 44", "wait 1200",
                "text", NEXT, "key 45", "wait 1200", "text", NEXT, "key 44", "key 45", "text", NEXT)));
        assertTrue(shows(f[0], "ERR(") && !shows(f[0], "Server: "), f[0]);
        assertTrue(shows(f[1], "Server: "), f[1]);
        assertFalse(shows(f[2], "ERR(") || shows(f[2], "Server: "), f[2]);
    }

    @Test
    void notAusBlocksTheClientFilterWhenTheLogGrowsPastItsThreshold(@TempDir Path dir) throws Exception {
        // An initial wait, then 1050 lines, above the threshold of 1000 set in the settings.
        List<String> script = new ArrayList<>(List.of("join", "wait 3000"));
        script.addAll(Collections.nCopies(1050, "log INFO s s"));
        // A line logged after the guard tripped is then searched for in the purelog.log view.
        script.addAll(List.of("wait 3000", "log WARN com.example.Foo after-notaus", "key 46", LOG_FILES, PURELOG_LOG, SEARCH,
                "type after-notaus", "wait 700", "text"));
        String out = play(dir, SIMPLE + ", \"notAusThreshold\": 1000", script);
        assertTrue(json(dir, "settings.json").contains("\"notAusActive\":true"), out);
        // The search box shows the text; no line of the purelog.log view does.
        assertTrue(shows(out, "Log file: purelog.log") && out.split("\\d after-notaus").length == 2, out);
    }
}
