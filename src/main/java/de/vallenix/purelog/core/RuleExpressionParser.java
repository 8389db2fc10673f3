/*
 * Turns a rule expression typed in the editor into a text value, an optional LogLevel and an
 * optional mod, and formats those three back into the same syntax. Input is split into
 * whitespace-separated words: level: and mod: words set the level and mod, a text: word takes the
 * rest of the input as the value, and all other words are joined into plain text. parse() reports
 * problems as a translation key instead of throwing, and format() calls parse() to decide when a
 * value needs the text: marker.
 */
package de.vallenix.purelog.core;

import java.util.Locale;

public final class RuleExpressionParser {

    /**
     * Outcome of parse(); when valid is false, errorKey names the message to show, while value,
     * level and mod still hold whatever was read.
     */
    public static final class Result {
        public final String  value;
        public final LogLevel level;
        public final String  mod;
        public final boolean valid;
        public final String  errorKey;

        Result(String value, LogLevel level, String mod, boolean valid, String errorKey) {
            this.value = value; this.level = level; this.mod = mod;
            this.valid = valid; this.errorKey = errorKey;
        }
    }

    private static final String ERR_EMPTY = "purelog.parser.err.empty";
    private static final String ERR_LEVEL = "purelog.parser.err.level";

    private RuleExpressionParser() {}

    public static Result parse(String input) {
        if (input == null) {
            return new Result("", null, null, false, ERR_EMPTY);
        }
        String s = input.trim();
        if (s.isEmpty()) {
            return new Result("", null, null, false, ERR_EMPTY);
        }

        LogLevel level = null;
        String   mod   = null;
        String   value = null;
        String   levelErr = null;

        int i = 0, n = s.length();
        StringBuilder plain = new StringBuilder();

        while (i < n) {
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            if (i >= n) break;
            int wordStart = i;
            while (i < n && !Character.isWhitespace(s.charAt(i))) i++;
            String word = s.substring(wordStart, i);
            String lower = word.toLowerCase(Locale.ROOT);

            // text: ends parsing and takes the rest of the raw input with its spacing, with
            // earlier plain words put in front; example: "level:warn text:mod:x y" gives level
            // WARN and value "mod:x y", the mod: not being read as a keyword.
            if (lower.startsWith("text:")) {
                int afterColon = wordStart + "text:".length();
                String rest = s.substring(afterColon);
                if (plain.length() > 0) rest = plain.toString().trim() + " " + rest;
                value = rest.trim();
                plain.setLength(0);
                i = n;
                break;
            }
            if (lower.startsWith("level:")) {
                String raw = word.substring("level:".length()).trim();
                // An empty or "-" level clears the level; an unknown name records ERR_LEVEL, which
                // stays even if a later level: word is valid, and parsing goes on so value and mod
                // are still filled.
                if (raw.isEmpty() || "-".equals(raw)) {
                    level = null;
                } else {
                    try {
                        level = LogLevel.valueOf(raw.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException ex) {
                        levelErr = ERR_LEVEL;
                        level = null;
                    }
                }
                continue;
            }
            if (lower.startsWith("mod:")) {
                String raw = word.substring("mod:".length()).trim();
                // The mod keeps the case in which it was typed.
                if (raw.isEmpty() || "-".equals(raw)) mod = null;
                else                                  mod = raw;
                continue;
            }

            // Plain words are joined by single spaces, so runs of whitespace between them
            // collapse.
            if (plain.length() > 0) plain.append(' ');
            plain.append(word);
        }

        if (value == null) {
            value = plain.toString().trim();
        }

        if (levelErr != null) {
            return new Result(value, level, mod, false, levelErr);
        }
        // Input that sets nothing, such as "level:-" alone, is rejected as empty.
        if (value.isEmpty() && level == null && mod == null) {
            return new Result("", level, mod, false, ERR_EMPTY);
        }
        return new Result(value, level, mod, true, null);
    }

    /**
     * Writes level, mod and value in that order, each followed by a space, then trims; example:
     * ("a b", WARN, "x") gives "level:WARN mod:x a b", while "a  b" parses back as "a b" and so
     * gets the text: marker.
     */
    public static String format(String value, LogLevel level, String mod) {
        StringBuilder sb = new StringBuilder();
        if (level != null) {
            sb.append("level:").append(level.name()).append(' ');
        }
        if (mod != null && !mod.isEmpty()) {
            sb.append("mod:").append(mod).append(' ');
        }
        if (value != null && !value.isEmpty()) {
            // A value that parse() would read differently, e.g. one with a "level:" word, is
            // marked with text: so it is read back verbatim.
            if (!value.equals(parse(value).value)) sb.append("text:");
            sb.append(value);
        }
        return sb.toString().trim();
    }
}
