// Stand-in for the host (Brigadier): holds the command tree, parses typed input against it and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** A literal already present is merged with the new one. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses the input (without its leading slash) down the nodes the source may use and runs the
     * last node's command.
     *
     * @throws IllegalArgumentException for unknown or incomplete input and bad arguments; the message
     *         shows the input up to the faulty word
     */
    public int execute(String input, S source) {
        Map<String, Object> args = new HashMap<>();
        Object[] err = {-1, "Unknown command", Boolean.TRUE}; // position, message, weak
        CommandNode<S> end = walk(root, input, 0, source, args, err);
        if (end == null) {
            int at = input.indexOf(' ', (Integer) err[0]);
            throw new IllegalArgumentException(err[1] + ": " + input.substring(0, at < 0 ? input.length() : at) + "<--[HERE]");
        }
        return end.getCommand().run(new CommandContext<>(source, args));
    }

    private CommandNode<S> walk(CommandNode<S> node, String in, int pos, S src, Map<String, Object> args, Object[] err) {
        if (pos == in.length()) {
            if (node.getCommand() != null) return node;
            fail(err, pos, "Incomplete command", false);
            return null;
        }
        if (node != root) {
            if (in.charAt(pos) != ' ') {
                fail(err, pos, "Expected a space after an argument", false);
                return null;
            }
            pos++;
        }
        // Literals are tried before arguments; a branch that fails further down gives way to the next.
        for (int literal = 1; literal >= 0; literal--) {
            for (CommandNode<S> child : node.getChildren()) {
                if (child.isLiteral() != (literal == 1) || !child.canUse(src)) continue;
                int[] p = {pos};
                try {
                    Object value = child.parse(in, p);
                    if (!child.isLiteral()) args.put(child.getName(), value);
                } catch (IllegalArgumentException e) {
                    fail(err, pos, e.getMessage(), child.isLiteral());
                    continue;
                }
                CommandNode<S> end = walk(child, in, p[0], src, args, err);
                if (end != null) return end;
                if (!child.isLiteral()) args.remove(child.getName());
            }
        }
        fail(err, pos, "Unknown command", true);
        return null;
    }

    /** Keeps the fault that got furthest; at the same place a bad argument beats an unknown word. */
    private static void fail(Object[] err, int pos, String message, boolean weak) {
        int at = (Integer) err[0];
        if (pos > at || (pos == at && (Boolean) err[2] && !weak)) {
            err[0] = pos;
            err[1] = message;
            err[2] = weak;
        }
    }
}
