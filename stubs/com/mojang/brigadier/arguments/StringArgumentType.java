// Stand-in for the host (Brigadier): a single word, a word or "quoted string", or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private enum Kind { WORD, STRING, GREEDY }

    private final Kind kind;

    private StringArgumentType(Kind kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(Kind.WORD);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(Kind.STRING);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(Kind.GREEDY);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String in, int[] pos) {
        if (kind == Kind.GREEDY) {
            String rest = in.substring(pos[0]);
            pos[0] = in.length();
            return rest;
        }
        char c = in.charAt(pos[0]);
        if (kind == Kind.STRING && (c == '"' || c == '\'')) return quoted(in, pos, c);
        int start = pos[0];
        while (pos[0] < in.length() && isWordChar(in.charAt(pos[0]))) pos[0]++;
        // An empty word throws here; Brigadier returns an empty string instead.
        if (pos[0] == start) throw new IllegalArgumentException("Expected a word");
        return in.substring(start, pos[0]);
    }

    private static boolean isWordChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || "_-.+".indexOf(c) >= 0;
    }

    private static String quoted(String in, int[] pos, char quote) {
        StringBuilder sb = new StringBuilder();
        for (int i = pos[0] + 1; i < in.length(); i++) {
            char c = in.charAt(i);
            // Any escaped character is kept; Brigadier accepts only an escaped backslash or the
            // closing quote and rejects others.
            if (c == '\\' && i + 1 < in.length()) {
                sb.append(in.charAt(++i));
            } else if (c == quote) {
                pos[0] = i + 1;
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw new IllegalArgumentException("Unclosed quoted string");
    }
}
