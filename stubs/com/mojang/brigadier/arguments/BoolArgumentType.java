// Stand-in for the host (Brigadier): true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(String in, int[] pos) {
        // Takes the text up to the next space; Brigadier reads a possibly quoted string here.
        String t = ArgumentType.token(in, pos);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        throw new IllegalArgumentException("Invalid boolean '" + t + "', expected true or false");
    }
}
