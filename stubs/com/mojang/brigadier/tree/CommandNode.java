// Stand-in for the host (Brigadier): a literal or argument node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** type is null for a literal, which matches its name. */
    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    public CommandNode<S> getChild(String childName) {
        return children.get(childName);
    }

    /** The map's live values view: a node removed from it is gone from the tree. */
    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    /** A child of the same name is merged: the newer command wins, the children are joined. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = getChild(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        for (CommandNode<S> c : node.children.values()) old.addChild(c);
    }

    public Command<S> getCommand() {
        return command;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public boolean isLiteral() {
        return type == null;
    }

    /** Reads this node's token at pos[0] and moves pos[0] past it. */
    public Object parse(String in, int[] pos) {
        if (type != null) return type.parse(in, pos);
        int end = pos[0] + name.length();
        if (!in.startsWith(name, pos[0]) || (end < in.length() && in.charAt(end) != ' ')) {
            throw new IllegalArgumentException("Unknown command");
        }
        pos[0] = end;
        return name;
    }
}
