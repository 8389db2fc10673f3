/*
 * Exercises LogFilter the way typed rules reach it: each expression goes through
 * RuleExpressionParser, whose value, level and mod feed addPattern or addException. The tests
 * cover how a rule's level and mod narrow it, how exceptions and the minimum level rank against
 * rules, and a round trip through the saved client filter. They also check that editing keeps a
 * rule's switch and profile list, that regex suggestions match the line they came from, and how
 * search text splits into clauses. accept is true for a kept line and false for one filtered out.
 */
package de.vallenix.purelog.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rule set typed as expressions (as the /log command adds them) filters lines. */
class LogFilterRulesTest {

    /**
     * Thread and time are fixed; the tests vary only level, logger and message.
     */
    private static LogEntry line(LogLevel level, String logger, String msg) {
        return new LogEntry(Instant.now(), level, logger, msg, "main", null);
    }

    /**
     * Fails the test on an invalid expression or on any result other than ADDED, such as a
     * duplicate, so later asserts never run against a filter missing a rule; the false argument
     * adds the value as plain text, not regex.
     */
    private static void add(LogFilter f, String expression, boolean exception) {
        RuleExpressionParser.Result r = RuleExpressionParser.parse(expression);
        assertTrue(r.valid, expression);
        LogFilter.AddResult a = exception
                ? f.addException(r.value, false, r.level, r.mod)
                : f.addPattern(r.value, false, r.level, r.mod);
        assertEquals(LogFilter.AddResult.ADDED, a, expression);
    }

    @Test
    void ruleSetFiltersLines() {
        LogFilter f = new LogFilter();
        // Parsed into level WARN, mod netty and the text Connection reset; the prefixes are not
        // part of the stored text, as the matched original below shows.
        add(f, "level:WARN mod:netty Connection reset", false);
        add(f, "Can't keep up!", false);
        add(f, "keep up! Running 5000ms", true);

        LogFilter.Decision d = f.classifyDetailed(line(LogLevel.WARN, "io.netty.Channel", "Connection reset by peer"));
        assertEquals(LogFilter.Classify.BY_RULE, d.kind);
        assertEquals("Connection reset", d.matched.original());
        // Level and mod are exact conditions of the rule.
        assertTrue(f.accept(line(LogLevel.ERROR, "io.netty.Channel", "Connection reset by peer")));
        // Kept because the logger holds no netty, so the mod condition fails; the line above fails
        // the level condition instead.
        assertTrue(f.accept(line(LogLevel.WARN, "net.minecraft.Server", "Connection reset by peer")));
        // Dropped by the second rule, which has no level or mod, so any line containing its text
        // matches.
        assertFalse(f.accept(line(LogLevel.WARN, "x", "Can't keep up! Running 2000ms")));
        // An exception wins over the matching rule.
        assertTrue(f.accept(line(LogLevel.WARN, "x", "Can't keep up! Running 5000ms behind")));

        // The minimum level drops everything below it, ahead of the rules.
        f.setPurelogMinimumLevel(LogLevel.INFO);
        assertEquals(LogFilter.Classify.BY_MIN_LEVEL, f.classify(line(LogLevel.DEBUG, "x", "anything")));
        // A line exactly at the minimum passes, and no rule matches its text, so it is kept.
        assertTrue(f.accept(line(LogLevel.INFO, "x", "anything")));
    }

    @Test
    void levelOrModOnlyRulesComeBackFromFiltersJson(@TempDir Path gameDir) {
        LogFilter f = new LogFilter();
        // These two rules have only a mod or only a level and no text; the save and load must keep
        // both.
        add(f, "mod:noisymod", false);
        add(f, "level:ERROR", false);
        PureLogConfig.saveClientFilter(gameDir, f);

        LogFilter loaded = PureLogConfig.loadClientFilter(gameDir);
        assertEquals(2, loaded.patternCount());
        // The mod-only rule matches the logger noisymod, and the level-only rule drops an ERROR
        // line from any logger.
        assertFalse(loaded.accept(line(LogLevel.INFO, "noisymod", "hello")));
        assertFalse(loaded.accept(line(LogLevel.ERROR, "x", "boom")));
        // WARN from another logger hits neither rule.
        assertTrue(loaded.accept(line(LogLevel.WARN, "x", "hello")));
    }

    @Test
    void editingARuleKeepsItsSwitchAndProfiles() {
        LogFilter f = new LogFilter();
        // The extra arguments give the profile list [2] and two flags; the calls below address the
        // rule by id 1.
        assertEquals(LogFilter.AddResult.ADDED,
                f.addPattern("Can't keep up!", false, null, null, java.util.List.of(2), true, false));
        assertEquals(LogFilter.MutationResult.OK, f.setPatternActive(1, false));
        // Only a new text is passed here; the checks below show the switched-off state and the
        // profile list survive the edit.
        assertEquals(LogFilter.MutationResult.OK,
                f.updatePatternById(1, null, null, false, "Can't keep up", null, null));
        LogFilter.FilterPattern edited = f.patterns().get(0);
        assertEquals("Can't keep up", edited.original());
        assertFalse(edited.active());
        assertEquals(java.util.List.of(2), edited.profileIds());
        // The line still contains the edited text, yet it is kept because the rule stays switched
        // off.
        assertTrue(f.accept(line(LogLevel.WARN, "x", "Can't keep up! Running 2000ms")));
    }

    @Test
    void suggestedRulesFilterTheLineTheyCameFrom() {
        LogEntry clicked = line(LogLevel.WARN, "x",
                "Loading... player 123e4567-e89b-12d3-a456-426614174000 (slot 3) took 15ms");
        // Only regex suggestions are counted, and each goes alone into a fresh filter so one
        // cannot hide a failure of another.
        int regexRules = 0;
        for (RuleSuggestion s : RuleSuggestionEngine.suggest(clicked, java.util.List.of(clicked))) {
            if (!s.isRegex()) continue;
            LogFilter f = new LogFilter();
            assertEquals(LogFilter.AddResult.ADDED, f.addPattern(s.value(), true, s.level(), s.mod()), s.value());
            // Each regex must match the very line it was built from, so the filter rejects that
            // line.
            assertFalse(f.accept(clicked), s.titleKey() + ": " + s.value());
            regexRules++;
        }
        // Numbers, the UUID and the first word each give a regex rule.
        assertEquals(3, regexRules);
    }

    @Test
    void searchWordsThatStartLikeOrAndStayInThePhrase() {
        LogFilterCriteria c = new LogFilterCriteria();
        // ORDER must not be read as the OR operator: both words stay one phrase, matched without
        // regard to case and only in this order, which is why the reversed sentence fails.
        c.setSearchText("disk ORDER");
        assertTrue(c.accept(line(LogLevel.WARN, "x", "Disk order placed")));
        assertFalse(c.accept(line(LogLevel.WARN, "x", "Order placed on disk")));
        // Two key:value terms are still two clauses.
        c.setSearchText("level:WARN origin:net.minecraft");
        // Both terms must hold: the level is WARN and the logger fits the origin term.
        assertTrue(c.accept(line(LogLevel.WARN, "net.minecraft.Server", "anything")));
    }
}
