// Stand-in for the host (Brigadier): how an argument is read from the input.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /**
     * Reads the value at pos[0] and moves pos[0] past it.
     *
     * @throws IllegalArgumentException with a message for the player when the input does not fit
     */
    T parse(String in, int[] pos);

    /** The characters up to the next space. */
    static String token(String in, int[] pos) {
        int end = in.indexOf(' ', pos[0]);
        if (end < 0) end = in.length();
        String t = in.substring(pos[0], end);
        pos[0] = end;
        return t;
    }
}
