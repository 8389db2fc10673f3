package de.vallenix.purelog.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.LauncherScript.read;
import static standin.LauncherScript.run;
import static standin.LauncherScript.write;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GUI jobs, played by the client launcher (window 1280x720 at GUI scale 2: clicks in GUI units of 640x360). */
class GuiJobsTest {
    private static final String SIMPLE = "{\"uiModeAsked\": true, \"uiMode\": \"SIMPLE\"";
    private static final String LOG_FILES = "click 143 16", SEARCH = "click 200 95", FIRST_ROW = "click 200 149";

    /** Index of the first "[text] X Y s" line (a string the `text` frame drew) at or after from; -1 if none. */
    private static int shown(String out, String s, int from) {
        Matcher m = Pattern.compile("^\\[text\\] \\d+ \\d+ " + Pattern.quote(s) + "$", Pattern.MULTILINE).matcher(out);
        return m.find(from) ? m.start() : -1;
    }

    private static String settings(Path dir) throws Exception {
        return read(dir.resolve("config/purelog/settings.json")).replaceAll("\\s", "");
    }

    @Test
    void periodOpensTheMainScreenAndEscapeClosesIt(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), SIMPLE + "}");
        String out = run(dir, "client", "join", "key 46", "screenshot " + dir.resolve("open.png"),
                "key 256", "screenshot " + dir.resolve("closed.png"));
        assertTrue(out.indexOf("[screen] open PureLog") < out.indexOf("[screen] closed"), out);
        int sky = ImageIO.read(dir.resolve("closed.png").toFile()).getRGB(640, 600);
        assertEquals(0x78A7FF, sky & 0xFFFFFF);
        assertNotEquals(sky, ImageIO.read(dir.resolve("open.png").toFile()).getRGB(640, 600));
    }

    @Test
    void firstOpenAsksForTheModeOnceAndSavesTheChoice(@TempDir Path dir) throws Exception {
        String out = run(dir, "client", "join", "key 46", "text", "click 345 250", "click 315 280", "key 256", "key 46", "text");
        int asked = shown(out, "Choose a view mode", 0);
        assertTrue(asked >= 0 && asked < out.indexOf("[screen] closed") && shown(out, "Choose a view mode", asked + 1) < 0, out);
        assertTrue(settings(dir).contains("\"uiMode\":\"ADVANCED\"") && settings(dir).contains("\"uiModeAsked\":true"));
    }

    @Test
    void dashboardCountJumpsToTheLogfileSearch(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), SIMPLE + "}");
        String out = run(dir, "client", "join", "log WARN com.example.Foo jump-marker", "key 46", "click 463 89", "wait 300", "text");
        assertTrue(shown(out, "Log file: latest.log", 0) >= 0 && shown(out, "level:WARN", 0) >= 0, out);
        assertTrue(shown(out, "jump-marker", 0) >= 0, out);
    }

    @Test
    void logfileTabSearchesCopiesPicksARangeAndListsLines(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), SIMPLE + "}");
        String out = run(dir, "client", "join", "log ERROR com.example.Bar bar-failure", "log WARN com.example.Foo foo-warning",
                "key 46", LOG_FILES, "click 95 53", SEARCH, "type level:ERROR", "wait 700", "text", "move 200 149", "key 67 2",
                "click 312 115", "text", "click 287 279", "wait 300", "text");
        int found = shown(out, "bar-failure", shown(out, "Log file: purelog.log", 0));
        assertTrue(found >= 0 && shown(out, "foo-warning", 0) < 0, out);
        Matcher clip = Pattern.compile("^\\[clipboard\\] .*bar-failure$", Pattern.MULTILINE).matcher(out);
        assertTrue(clip.find(found), out);
        int calendar = shown(out, "Calendar", clip.end());
        assertTrue(calendar >= 0 && Pattern.compile("^\\[text\\] \\d+ \\d+ \\d{4}-\\d\\d-\\d\\d 23:59:59$", Pattern.MULTILINE)
                .matcher(out.substring(out.lastIndexOf("Log file: purelog.log"))).find(), out);

        write(dir.resolve("config/purelog/settings.json"), SIMPLE + ", \"logDisplayLayout\": \"SINGLE_COLUMN\"}");
        out = run(dir, "client", "join", "log WARN com.example.Foo list-marker", "key 46", LOG_FILES, SEARCH, "type list-marker",
                "wait 700", "click 200 145", "text");
        assertTrue(shown(out, "Create rule from this line", 0) >= 0, out);
    }

    @Test
    void ruleFromALogLineIsSavedOnceAndNeedsAText(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), SIMPLE + "}");
        List<String> pick = List.of(FIRST_ROW, "click 170 224", "click 462 300", "text");
        List<String> script = new ArrayList<>(List.of("join", "log WARN com.example.Foo rule-marker second",
                "log WARN com.example.Foo rule-marker first", "key 46", LOG_FILES, SEARCH, "type rule-marker", "wait 700"));
        script.addAll(pick);
        script.addAll(pick);
        script.addAll(List.of("key 65 2", "key 259", "click 462 300", "text"));
        String out = run(dir, "client", script.toArray(new String[0]));
        int saved = shown(out, "Rule saved.", 0);
        int duplicate = shown(out, "This rule already exists.", saved);
        assertTrue(saved >= 0 && duplicate >= 0 && shown(out, "Please enter a rule text.", duplicate) >= 0, out);
        String filters = read(dir.resolve("config/purelog/filters.json"));
        assertTrue(filters.contains("rule-marker first") && !filters.contains("rule-marker second"), filters);
    }

    @Test
    void ruleListShowsFilteredLinesTogglesEditsAndDeletesWithConfirm(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), SIMPLE + "}");
        write(dir.resolve("config/purelog/filters.json"), "{\"version\":1,\"mode\":\"BLACKLIST\",\"patterns\":"
                + "[{\"value\":\"noisy-marker\",\"regex\":false,\"active\":true}],\"exceptions\":[]}");
        String out = run(dir, "client", "join", "log WARN com.example.Foo noisy-marker line", "key 46", "click 190 16",
                "click 581 226", "text", "click 374 202", "click 595 226", "text", "click 505 300", "click 34 226", "wait 300");
        assertTrue(shown(out, "Entries filtered by this rule", 0) >= 0, out);
        assertTrue(Pattern.compile("^\\[text\\] \\d+ \\d+ noisy-marker line", Pattern.MULTILINE).matcher(out).find(), out);
        assertTrue(read(dir.resolve("config/purelog/filters.json")).replaceAll("\\s", "").contains("\"active\":false"));

        out = run(dir, "client", "join", "key 46", "click 190 16", "click 608 226", "text", "click 194 166", "wait 300",
                "click 243 16", "text");
        assertTrue(shown(out, "Delete filter?", 0) >= 0 && shown(out, "Your exceptions", 0) >= 0, out);
        assertTrue(!read(dir.resolve("config/purelog/filters.json")).contains("noisy-marker"));
    }

    @Test
    void reportRowJumpsToTheModsLines(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), SIMPLE + "}");
        String out = run(dir, "client", "join", "log ERROR com.example.Bar report-marker", "key 46", "click 300 16", "wait 500",
                "text", "click 100 96", "wait 500", "text");
        int report = shown(out, "Group by:", 0);
        assertTrue(report >= 0 && shown(out, "Log file: purelog.log", report) >= 0, out);
        assertTrue(Pattern.compile("^\\[text\\] \\d+ \\d+ mod:\"", Pattern.MULTILINE).matcher(out).find(report), out);
    }

    @Test
    void settingsSaveDiscardAndProfilesWithProtectedBuiltIns(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), SIMPLE + "}");
        String out = run(dir, "client", "join", "key 46", "click 606 12", "click 300 179", "click 530 51", "wait 300",
                "click 300 179", "click 575 51", "click 290 104", "click 260 122", "click 370 106", "click 293 297", "text",
                "type My Profile", "click 293 297", "wait 300", "click 395 106", "text");
        assertTrue(settings(dir).contains("\"purelogLogEnabled\":true"), settings(dir));
        assertTrue(shown(out, "Please enter a name.", 0) >= 0 && shown(out, "[5] My Profile", 0) >= 0, out);
        assertTrue(read(dir.resolve("config/purelog/profiles.json")).contains("My Profile"));
        out = run(dir, "client", "join", "key 46", "click 606 12", "click 395 106", "text", "click 290 104", "click 260 138",
                "click 395 106", "text");
        String profiles = read(dir.resolve("config/purelog/profiles.json"));
        assertTrue(!profiles.contains("My Profile") && profiles.contains("\"Standard\""), out);
    }

    @Test
    void periodAndMinusToggleTheClientAndServerOverlays(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), SIMPLE + ", \"simulateAccessLevel\": \"VIEWER\"}");
        String out = run(dir, "client", "join", "key 44", "wait 1200", "text", "key 45", "wait 1200", "text",
                "key 44", "key 45", "wait 1200", "text", "log INFO x end");
        int client = shown(out, "ERR(", 0), server = shown(out, "Server: ", 0);
        assertTrue(client >= 0 && server > client && shown(out, "ERR(", server) > server, out);
        assertTrue(shown(out, "ERR(", out.lastIndexOf("Server: ") + 20) > 0 == false, out);
        assertTrue(settings(dir).contains("\"overlayVisible\":false") && settings(dir).contains("\"overlayServerVisible\":false"));
    }

    @Test
    void notAusBlocksTheClientFilterWhenTheLogGrowsPastItsThreshold(@TempDir Path dir) throws Exception {
        write(dir.resolve("config/purelog/settings.json"), SIMPLE + ", \"notAusThreshold\": 1000}");
        List<String> script = new ArrayList<>(List.of("join", "wait 3000"));
        script.addAll(Collections.nCopies(1050, "log INFO s s"));
        script.addAll(List.of("wait 3000", "log WARN com.example.Foo after-notaus", "key 46", LOG_FILES, "click 95 53", SEARCH,
                "type after-notaus", "wait 700", "text"));
        String out = run(dir, "client", script.toArray(new String[0]));
        assertTrue(settings(dir).contains("\"notAusActive\":true"), out);
        assertTrue(shown(out, "Log file: purelog.log", 0) >= 0 && shown(out, "after-notaus", shown(out, "Log file: purelog.log", 0) + 1) < 0, out);
    }
}
