package de.vallenix.purelog.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Repairs a JSON config (filters, log settings) that no longer parses. The syntax is fixed first:
 * trailing and doubled commas, missing commas between values, strings left open at the line end,
 * and missing or stray closing brackets. A line the parser still fails on is then dropped and the
 * whole is tried again, until the text parses as a JSON object. The result is written back pretty
 * printed, so it is strict JSON.
 */
public final class FilterConfigRepair {

    /** Outcome of {@link #repair}. removedLines is never null; repairedText is null unless ok. */
    public static final class Result {
        public final boolean ok;
        public final String repairedText;
        public final String detail;
        public final List<String> removedLines;

        Result(boolean ok, String repairedText, String detail, List<String> removedLines) {
            this.ok = ok;
            this.repairedText = repairedText;
            this.detail = detail;
            this.removedLines = removedLines;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Pattern ERROR_LINE = Pattern.compile(" at line (\\d+) ");
    /** A file that needs more lines dropped than this is taken as lost. */
    private static final int MAX_REMOVED_LINES = 20;

    private FilterConfigRepair() {
    }

    public static Result repair(String raw) {
        List<String> lines = new ArrayList<>(Arrays.asList(raw.replace("\r", "").split("\n", -1)));
        List<String> removed = new ArrayList<>();
        Object r = attempt(lines);
        while (r instanceof String && removed.size() < MAX_REMOVED_LINES) {
            int n = errorLine(r);
            if (n < 1 || n > lines.size()) break;
            // The parser often notices a broken line only at the next one. The line before is
            // dropped instead when that gets further (success or a later error).
            int drop = n - 1;
            Object next = attempt(without(lines, drop));
            int before = drop - 1;
            while (before >= 0 && lines.get(before).isBlank()) before--;
            if (next instanceof String && before >= 0) {
                Object alt = attempt(without(lines, before));
                if (!(alt instanceof String) || errorLine(alt) > errorLine(next)) {
                    drop = before;
                    next = alt;
                }
            }
            removed.add(lines.remove(drop));
            r = next;
        }
        if (r instanceof String) return new Result(false, null, "nicht reparierbar: " + r, removed);
        if (!((JsonElement) r).isJsonObject()) return new Result(false, null, "kein JSON-Objekt", removed);
        String detail = removed.isEmpty()
                ? "Syntax korrigiert"
                : "Syntax korrigiert, " + removed.size() + " defekte Zeile(n) entfernt";
        return new Result(true, GSON.toJson(r), detail, removed);
    }

    /** The parsed tree, or the parser's error message. */
    private static Object attempt(List<String> lines) {
        try {
            JsonReader reader = new JsonReader(new StringReader(fixSyntax(String.join("\n", lines))));
            reader.setLenient(true);
            JsonElement root = JsonParser.parseReader(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) return "Text nach dem Ende" + reader;
            return root;
        } catch (Exception ex) {
            Throwable t = ex;
            while (t.getCause() != null) t = t.getCause();
            return String.valueOf(t.getMessage());
        }
    }

    /** Line of a parser error; the syntax fixes never add or remove a line break, so it is ours. */
    private static int errorLine(Object error) {
        Matcher m = ERROR_LINE.matcher((String) error);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static List<String> without(List<String> lines, int index) {
        List<String> copy = new ArrayList<>(lines);
        copy.remove(index);
        return copy;
    }

    /** One pass over the text that fixes bracket, comma and string slips; line breaks stay where they are. */
    private static String fixSyntax(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        Deque<Character> open = new ArrayDeque<>();
        boolean inString = false;
        boolean gap = false;        // whitespace since the last significant character
        char prev = 0;              // last significant character outside strings
        int lastComma = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    // A backslash at the line end would escape the quote added below.
                    if (i + 1 < s.length() && s.charAt(i + 1) != '\n') out.append(c).append(s.charAt(++i));
                    continue;
                }
                if (c == '\n') out.append('"');
                out.append(c);
                if (c == '"' || c == '\n') {
                    inString = false;
                    prev = '"';
                    gap = c == '\n';
                }
                continue;
            }
            if (c == '#' || (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/')) {
                // A comment (the lenient parser reads them) is copied as it is, up to the line end.
                int eol = s.indexOf('\n', i);
                if (eol < 0) eol = s.length();
                out.append(s, i, eol);
                i = eol - 1;
                continue;
            }
            if (Character.isWhitespace(c)) {
                out.append(c);
                gap = true;
                continue;
            }
            boolean startsValue = c == '"' || c == '{' || c == '[' || isLiteral(c);
            boolean afterValue = prev == '"' || prev == '}' || prev == ']' || isLiteral(prev);
            // Two values in a row lack their comma; a literal continuing without a gap is one value.
            if (startsValue && afterValue && (gap || !isLiteral(prev) || !isLiteral(c))) {
                lastComma = out.length();
                out.append(',');
                prev = ',';
            }
            if (c == ',') {
                if (prev == ',' || prev == '{' || prev == '[' || prev == 0) continue;
                lastComma = out.length();
            } else if (c == '}' || c == ']') {
                char opener = c == '}' ? '{' : '[';
                if (!open.contains(opener)) continue;
                if (prev == ',') out.deleteCharAt(lastComma);
                while (open.peek() != opener) out.append(open.pop() == '{' ? '}' : ']');
                open.pop();
            } else if (c == '{' || c == '[') {
                open.push(c);
            } else if (c == '"') {
                inString = true;
            }
            out.append(c);
            if (!inString) prev = c;
            gap = false;
        }
        if (inString) {
            out.append('"');
            prev = '"';
        }
        if (prev == ',' && !open.isEmpty()) out.deleteCharAt(lastComma);
        while (!open.isEmpty()) out.append(open.pop() == '{' ? '}' : ']');
        return out.toString();
    }

    private static boolean isLiteral(char c) {
        return Character.isLetterOrDigit(c) || c == '-' || c == '+' || c == '.' || c == '_';
    }
}
