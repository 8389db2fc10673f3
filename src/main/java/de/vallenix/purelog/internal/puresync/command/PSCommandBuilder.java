package de.vallenix.purelog.internal.puresync.command;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Fluent builder for command-tree nodes — both literal nodes and argument
 * nodes use this same interface so mods construct trees via method chains.
 *
 * <p>Arg accessors on {@link PSCommandSource} use the same names passed to
 * {@code thenXxxArgument(name)} to retrieve the parsed value at execution
 * time.
 */
public interface PSCommandBuilder {

    /** Add a predicate requirement to this node. */
    PSCommandBuilder requires(Predicate<PSCommandSource> predicate);

    /** Register the action that runs when this node is executed. */
    PSCommandBuilder executes(Function<PSCommandSource, Integer> action);

    /** Chain a sub-node. */
    PSCommandBuilder then(PSCommandBuilder child);

    // ---------- Convenience chainers ----------

    /** Add a literal child node. */
    PSCommandBuilder thenLiteral(String name);

    /** Add a string-argument child node. */
    PSCommandBuilder thenStringArgument(String name);

    /** Add a greedy-string (rest-of-line) argument child node. */
    PSCommandBuilder thenGreedyStringArgument(String name);

    /** Add a single-word-string argument child node. */
    PSCommandBuilder thenWordArgument(String name);

    /** Add an int-argument child node bounded by {@code [min, max]}. */
    PSCommandBuilder thenIntArgument(String name, int min, int max);

    /** Add a bool-argument child node. */
    PSCommandBuilder thenBoolArgument(String name);
}
