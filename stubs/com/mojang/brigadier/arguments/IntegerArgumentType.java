// Stand-in for the host (Brigadier): a whole number within inclusive bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min;
    private final int max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String in, int[] pos) {
        // Takes everything up to the next space, where Brigadier reads only digits, dots and minus
        // signs.
        String t = ArgumentType.token(in, pos);
        int v;
        try {
            v = Integer.parseInt(t);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid integer '" + t + "'");
        }
        if (v < min) throw new IllegalArgumentException("Integer must not be less than " + min + ", found " + v);
        if (v > max) throw new IllegalArgumentException("Integer must not be more than " + max + ", found " + v);
        return v;
    }
}
