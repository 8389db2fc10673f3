/*
 * Tests the repair of broken filter JSON in two ways. Through PureLogConfig.loadClientFilter, a
 * damaged filters.json must load with its rules. The live file must be rewritten as valid JSON,
 * with the damaged text kept in a filters_broken_ file beside it. Directly on
 * FilterConfigRepair.repair, only unparseable lines may be dropped, and text that cannot become an
 * object is reported as failed.
 */
package de.vallenix.purelog.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A broken filters.json is repaired when it is loaded. */
class FilterConfigRepairTest {

    @Test
    void brokenFiltersJsonIsRepairedOnLoad(@TempDir Path gameDir) throws Exception {
        Path file = PureLogConfig.clientFiltersPath(gameDir);
        Files.createDirectories(file.getParent());
        // Missing comma between entries, a trailing comma, and the file cut off at the end.
        String broken = "{\n  \"version\": 1,\n  \"mode\": \"BLACKLIST\",\n  \"patterns\": [\n"
                + "    { \"value\": \"foo\", \"regex\": false }\n"
                + "    { \"value\": \"ba[rz]\", \"regex\": true, \"level\": \"WARN\" },\n"
                + "  ],\n  \"exceptions\": [ \"keep me\" ]\n";
        Files.writeString(file, broken);

        // Loading the damaged file is what triggers the repair and the rewrite.
        LogFilter f = PureLogConfig.loadClientFilter(gameDir);

        // Both patterns survive the missing comma and the trailing comma; the one exception
        // survives the cut-off end.
        assertEquals(2, f.patternCount());
        assertEquals(1, f.exceptionCount());
        // "a baz line" matches the regex ba[rz] at level WARN, so in BLACKLIST mode the entry is
        // rejected.
        assertFalse(f.accept(new LogEntry(null, LogLevel.WARN, "x", "a baz line", "t", null)));
        // The live file is valid JSON again; the original is kept beside it.
        assertTrue(JsonParser.parseString(Files.readString(file)).isJsonObject());
        try (Stream<Path> s = Files.list(file.getParent())) {
            assertTrue(s.anyMatch(p -> p.getFileName().toString().startsWith("filters_broken_")
                    && read(p).contains(broken)));
        }
    }

    private static String read(Path p) {
        try { return Files.readString(p); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test
    void dropsOnlyTheBrokenLine() {
        // Only "xyz" is removed. "[1 2,,]" still yields two elements, the unclosed "open is closed
        // at the line end, and the extra brace is ignored.
        FilterConfigRepair.Result r = FilterConfigRepair.repair("{\n  \"a\": 1,\n  xyz\n  \"b\": [1 2,,],\n  \"c\": \"open\n}\n}");
        assertTrue(r.ok, r.detail);
        assertEquals(List.of("  xyz"), r.removedLines);
        JsonObject o = JsonParser.parseString(r.repairedText).getAsJsonObject();
        assertEquals(1, o.get("a").getAsInt());
        assertEquals(2, o.getAsJsonArray("b").size());
        assertEquals("open", o.get("c").getAsString());
    }

    @Test
    void unrepairableTextIsReported() {
        // Empty text, plain text and an unclosed array all fail, yet removedLines and detail must
        // still be set.
        for (String raw : new String[] {"", "just text", "[1, 2"}) {
            FilterConfigRepair.Result r = FilterConfigRepair.repair(raw);
            assertFalse(r.ok, raw);
            assertTrue(r.removedLines != null && r.detail != null);
        }
    }
}
