/*
 * Builds Brigadier command trees for the Fabric client from the platform-neutral PureSync builder
 * interfaces, then registers them on a client dispatcher. The factory wraps a dispatcher in a
 * registrar, and the registrar's literal() starts a root builder. Each then, thenLiteral or
 * thenXArgument call records a deferred attachment instead of changing the Brigadier tree at once.
 * Only register() runs those attachments, depth-first, then drops any existing root of the same
 * name and hands the finished root to the dispatcher. The command sources given to callers wrap
 * the Fabric client source and carry the parse context only while a command executes.
 */
package de.vallenix.purelog.internal.puresync.impl.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

import de.vallenix.purelog.internal.puresync.command.PSCommandBuilder;
import de.vallenix.purelog.internal.puresync.command.PSCommandRegistrar;
import de.vallenix.purelog.internal.puresync.command.PSCommandSource;
import de.vallenix.purelog.internal.puresync.impl.SyncImpl;
import de.vallenix.purelog.internal.puresync.log.PSLog;
import de.vallenix.purelog.internal.puresync.text.PSComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

/**
 * Client-Variante: Die Brigadier-Builder-Typen sind durchgehend über
 * {@link FabricClientCommandSource} typisiert.
 */
public final class PSCommandFactoryImplClient implements PSCommandFactory {

    /**
     * Returns null instead of throwing when the object is not a Brigadier dispatcher, so callers
     * must check the result for null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public PSCommandRegistrar createRegistrar(Object nativeDispatcher) {
        if (!(nativeDispatcher instanceof CommandDispatcher)) return null;
        try {
            // The generic cast is unchecked: the dispatcher's real source type is not verified
            // here, only assumed to be FabricClientCommandSource.
            CommandDispatcher<FabricClientCommandSource> dispatcher =
                    (CommandDispatcher<FabricClientCommandSource>) nativeDispatcher;
            return new PSCommandRegistrarImpl(dispatcher);
        } catch (Throwable t) { return null; }
    }

    // ---------------------------------------------------------------- Builder

    static final class PSCommandBuilderImpl implements PSCommandBuilder {
        /**
         * The Brigadier literal builder this wrapper configures; requires and executes act on it
         * immediately, while children are attached only on flush.
         */
        private final LiteralArgumentBuilder<FabricClientCommandSource> node;
        /**
         * Deferred node.then(...) calls, kept in the order the children were declared.
         */
        private final List<Runnable> pendingChildren = new ArrayList<>();
        /**
         * Child wrappers, kept so flushing can complete their subtrees before this node's own
         * attachments run.
         */
        private final List<PSCommandBuilderImpl> pendingChildBuilders = new ArrayList<>();
        /**
         * Argument child wrappers, kept for the same recursive flush.
         */
        private final List<PSArgumentBuilderImpl> pendingArgBuilders = new ArrayList<>();

        public PSCommandBuilderImpl(LiteralArgumentBuilder<FabricClientCommandSource> node) { this.node = node; }

        /**
         * Brigadier's then(builder) builds the child node at the moment it is called, so a child
         * whose own children were not yet attached would be built without them. Recursing into the
         * child wrappers first completes every subtree bottom-up, and only after that are this
         * node's deferred attachments run.
         */
        void flushPendingChildrenRecursive() {
            for (PSCommandBuilderImpl c : pendingChildBuilders) c.flushPendingChildrenRecursive();
            for (PSArgumentBuilderImpl c : pendingArgBuilders) c.flushPendingChildrenRecursive();
            for (Runnable r : pendingChildren) {
                // A failing attachment is logged and skipped, so one bad child does not stop its
                // siblings from being attached.
                try { r.run(); } catch (Throwable t) { PSLog.error("[PureSync] flushPendingChildren: " + t, t); }
            }
            // Clearing means a repeated flush attaches only children declared since the previous
            // flush, never the same children twice.
            pendingChildren.clear();
            pendingChildBuilders.clear();
            pendingArgBuilders.clear();
        }

        /**
         * A null component yields method_43473(). Otherwise the active SyncImpl's component
         * factory converts it. When there is no instance, no factory, or the result is not a
         * class_2561, the component's string (empty if null) is passed to method_43470.
         */
        private static net.minecraft.class_2561 toNativeComponent(PSComponent c) {
            if (c == null) return net.minecraft.class_2561.method_43473();
            SyncImpl i = SyncImpl.instance();
            if (i == null || i.componentFactory() == null)
                return net.minecraft.class_2561.method_43470(c.getString() == null ? "" : c.getString());
            Object o = i.componentFactory().toNative(c);
            if (o instanceof net.minecraft.class_2561 comp) return comp;
            return net.minecraft.class_2561.method_43470(c.getString() == null ? "" : c.getString());
        }

        /**
         * A null predicate leaves the node unrestricted and returns this.
         */
        @Override public PSCommandBuilder requires(Predicate<PSCommandSource> predicate) {
            if (predicate == null) return this;
            // The predicate sees a source without parse context, so argument getters throw inside
            // it; any exception counts as not permitted.
            node.requires(src -> {
                try { return predicate.test(new PSCommandSourceImpl(src, null)); }
                catch (Throwable t) { return false; }
            });
            return this;
        }

        /**
         * A null executor leaves the node without a command.
         */
        @Override public PSCommandBuilder executes(Function<PSCommandSource, Integer> exec) {
            if (exec == null) return this;
            node.executes(ctx -> {
                try {
                    PSCommandSource psSrc = new PSCommandSourceImpl(ctx.getSource(), ctx);
                    Integer r = exec.apply(psSrc);
                    // A null result from the executor is reported to Brigadier as 0.
                    return r == null ? 0 : r;
                } catch (Throwable t) {
                    // On failure the exception is logged and an error message is sent back to the
                    // player. The message is built through the component factory when one exists,
                    // else through PSComponent.fallback, and any failure while sending is
                    // swallowed so the command still returns 0.
                    PSLog.error("[PureSync] PSCommandBuilder-Executor warf Exception", t);
                    try {
                        ctx.getSource().sendError(toNativeComponent(
                                SyncImpl.instance() != null
                                && SyncImpl.instance().componentFactory() != null
                                ? SyncImpl.instance().componentFactory()
                                    .createLiteral("[PureSync] Befehl fehlgeschlagen: " + t)
                                : de.vallenix.purelog.internal.puresync.text.PSComponent.fallback("[PureSync] Befehl fehlgeschlagen: " + t)));
                    } catch (Throwable ignore) {}
                    return 0;
                }
            });
            return this;
        }

        /**
         * Only literal-builder wrappers are accepted as children here. An argument-builder
         * wrapper, another implementation or null is logged and dropped, and this is returned
         * either way.
         */
        @Override public PSCommandBuilder then(PSCommandBuilder child) {
            if (child instanceof PSCommandBuilderImpl impl) {
                // The attachment is deferred, so the child may still be extended after this call;
                // its later children are included because flush completes it first.
                pendingChildren.add(() -> node.then(impl.node));
                pendingChildBuilders.add(impl);
            } else {
                PSLog.warn("[PureSync] then() VERWARF Kind vom Typ "
                        + (child == null ? "null" : child.getClass().getName()));
            }
            return this;
        }
        /**
         * Returns the new child, so further chained calls configure the child, not this node. A
         * null name returns this and adds nothing.
         */
        @Override public PSCommandBuilder thenLiteral(String name) {
            if (name == null) return this;
            LiteralArgumentBuilder<FabricClientCommandSource> lit = LiteralArgumentBuilder.literal(name);
            PSCommandBuilderImpl child = new PSCommandBuilderImpl(lit);
            pendingChildren.add(() -> node.then(lit));
            pendingChildBuilders.add(child);
            return child;
        }
        @Override public PSCommandBuilder thenStringArgument(String name) {
            return argument(name, StringArgumentType.string()); }
        @Override public PSCommandBuilder thenGreedyStringArgument(String name) {
            return argument(name, StringArgumentType.greedyString()); }
        @Override public PSCommandBuilder thenWordArgument(String name) {
            return argument(name, StringArgumentType.word()); }
        @Override public PSCommandBuilder thenIntArgument(String name, int min, int max) {
            return argument(name, IntegerArgumentType.integer(min, max)); }
        @Override public PSCommandBuilder thenBoolArgument(String name) {
            return argument(name, BoolArgumentType.bool()); }

        /**
         * Shared by the typed thenXArgument methods, each passing a Brigadier ArgumentType. For
         * example, thenIntArgument("n", 1, 5) uses IntegerArgumentType.integer(1, 5), so Brigadier
         * rejects input outside 1..5 while parsing.
         */
        private <T> PSCommandBuilder argument(String name, ArgumentType<T> type) {
            // With a null name no child is created, and the caller keeps chaining on this node.
            if (name == null || type == null) return this;
            RequiredArgumentBuilder<FabricClientCommandSource, T> arg = RequiredArgumentBuilder.argument(name, type);
            PSArgumentBuilderImpl child = new PSArgumentBuilderImpl(arg);
            pendingChildren.add(() -> node.then(arg));
            pendingArgBuilders.add(child);
            return child;
        }
    }

    // ---------------------------------------------------------- Argument-Builder

    static final class PSArgumentBuilderImpl implements PSCommandBuilder {
        /**
         * Uses the same deferred-children scheme as the literal wrapper, but wraps a required
         * argument node of any argument type.
         */
        private final RequiredArgumentBuilder<FabricClientCommandSource, ?> node;
        private final List<Runnable> pendingChildren = new ArrayList<>();
        private final List<PSCommandBuilderImpl> pendingChildBuilders = new ArrayList<>();
        private final List<PSArgumentBuilderImpl> pendingArgBuilders = new ArrayList<>();

        public PSArgumentBuilderImpl(RequiredArgumentBuilder<FabricClientCommandSource, ?> node) { this.node = node; }

        void flushPendingChildrenRecursive() {
            for (PSCommandBuilderImpl c : pendingChildBuilders) c.flushPendingChildrenRecursive();
            for (PSArgumentBuilderImpl c : pendingArgBuilders) c.flushPendingChildrenRecursive();
            for (Runnable r : pendingChildren) {
                try { r.run(); } catch (Throwable t) { PSLog.error("[PureSync] flushPendingChildren: " + t, t); }
            }
            pendingChildren.clear();
            pendingChildBuilders.clear();
            pendingArgBuilders.clear();
        }

        @Override public PSCommandBuilder requires(Predicate<PSCommandSource> predicate) {
            if (predicate == null) return this;
            node.requires(src -> {
                try { return predicate.test(new PSCommandSourceImpl(src, null)); }
                catch (Throwable t) { return false; }
            });
            return this;
        }

        /**
         * Unlike the literal wrapper, a failing executor here is only logged; no error message
         * reaches the player, and 0 is returned.
         */
        @Override public PSCommandBuilder executes(Function<PSCommandSource, Integer> exec) {
            if (exec == null) return this;
            node.executes(ctx -> {
                try {
                    PSCommandSource psSrc = new PSCommandSourceImpl(ctx.getSource(), ctx);
                    Integer r = exec.apply(psSrc);
                    return r == null ? 0 : r;
                } catch (Throwable t) {
                    PSLog.error("[PureSync] PSArgumentBuilder-Executor warf Exception", t);
                    return 0;
                }
            });
            return this;
        }

        /**
         * Accepts both literal and argument wrappers as children; anything else, including null,
         * is logged and dropped.
         */
        @Override public PSCommandBuilder then(PSCommandBuilder child) {
            if (child instanceof PSCommandBuilderImpl impl) {
                pendingChildren.add(() -> node.then(impl.node));
                pendingChildBuilders.add(impl);
            } else if (child instanceof PSArgumentBuilderImpl argImpl) {
                pendingChildren.add(() -> node.then(argImpl.node));
                pendingArgBuilders.add(argImpl);
            } else {
                PSLog.warn("[PureSync] Arg.then() VERWARF Kind vom Typ "
                        + (child == null ? "null" : child.getClass().getName()));
            }
            return this;
        }
        @Override public PSCommandBuilder thenLiteral(String name) {
            if (name == null) return this;
            LiteralArgumentBuilder<FabricClientCommandSource> lit = LiteralArgumentBuilder.literal(name);
            PSCommandBuilderImpl child = new PSCommandBuilderImpl(lit);
            pendingChildren.add(() -> node.then(lit));
            pendingChildBuilders.add(child);
            return child;
        }
        @Override public PSCommandBuilder thenStringArgument(String name) {
            return argument(name, StringArgumentType.string()); }
        @Override public PSCommandBuilder thenGreedyStringArgument(String name) {
            return argument(name, StringArgumentType.greedyString()); }
        @Override public PSCommandBuilder thenWordArgument(String name) {
            return argument(name, StringArgumentType.word()); }
        @Override public PSCommandBuilder thenIntArgument(String name, int min, int max) {
            return argument(name, IntegerArgumentType.integer(min, max)); }
        @Override public PSCommandBuilder thenBoolArgument(String name) {
            return argument(name, BoolArgumentType.bool()); }

        private <T> PSCommandBuilder argument(String name, ArgumentType<T> type) {
            if (name == null || type == null) return this;
            RequiredArgumentBuilder<FabricClientCommandSource, T> arg = RequiredArgumentBuilder.argument(name, type);
            PSArgumentBuilderImpl child = new PSArgumentBuilderImpl(arg);
            pendingChildren.add(() -> node.then(arg));
            pendingArgBuilders.add(child);
            return child;
        }
    }

    // ------------------------------------------------------------- Command-Source

    static final class PSCommandSourceImpl implements PSCommandSource {
        /**
         * The Fabric client source that receives feedback and error messages.
         */
        private final FabricClientCommandSource src;
        /**
         * Null for sources built in requires(), and set for sources built while executing; the
         * argument getters depend on it.
         */
        private final CommandContext<FabricClientCommandSource> ctx;
        public PSCommandSourceImpl(FabricClientCommandSource src, CommandContext<FabricClientCommandSource> ctx) {
            this.src = src; this.ctx = ctx; }

        /** Auf dem Client wird keine Berechtigung geprüft; immer erlaubt. */
        @Override public boolean hasPermission(int level) { return true; }

        /**
         * Performs the same conversion as the builder's helper, including the fallbacks to
         * method_43473 and method_43470.
         */
        private static net.minecraft.class_2561 toNativeComponent(PSComponent c) {
            if (c == null) return net.minecraft.class_2561.method_43473();
            SyncImpl i = SyncImpl.instance();
            if (i == null || i.componentFactory() == null)
                return net.minecraft.class_2561.method_43470(c.getString() == null ? "" : c.getString());
            Object o = i.componentFactory().toNative(c);
            if (o instanceof net.minecraft.class_2561 comp) return comp;
            return net.minecraft.class_2561.method_43470(c.getString() == null ? "" : c.getString());
        }

        /**
         * broadcastToOps has no effect on the client. Failures while sending are swallowed, as in
         * sendFailure.
         */
        @Override public void sendSuccess(PSComponent message, boolean broadcastToOps) {
            try { src.sendFeedback(toNativeComponent(message)); } catch (Throwable ignore) {}
        }
        @Override public void sendFailure(PSComponent message) {
            try { src.sendError(toNativeComponent(message)); } catch (Throwable ignore) {}
        }
        /**
         * Client commands always report that they are not on the server thread.
         */
        @Override public boolean isServerThread() { return false; }

        @Override public boolean hasContext() { return ctx != null; }

        /**
         * Throws IllegalStateException when there is no context (inside requires) or the name is
         * null. Otherwise Brigadier reads the parsed value, and an unknown name or a value of
         * another type fails there. The string and bool getters below follow the same rule.
         */
        @Override public int getIntArg(String name) {
            if (ctx == null || name == null) throw new IllegalStateException("getIntArg ohne Kontext: " + name);
            return IntegerArgumentType.getInteger(ctx, name);
        }
        @Override public String getStringArg(String name) {
            if (ctx == null || name == null) throw new IllegalStateException("getStringArg ohne Kontext: " + name);
            return StringArgumentType.getString(ctx, name);
        }
        @Override public boolean getBoolArg(String name) {
            if (ctx == null || name == null) throw new IllegalStateException("getBoolArg ohne Kontext: " + name);
            return BoolArgumentType.getBool(ctx, name);
        }
    }

    // --------------------------------------------------------- Command-Registrar

    public static final class PSCommandRegistrarImpl implements PSCommandRegistrar {
        /**
         * The client dispatcher that register() adds roots to.
         */
        private final CommandDispatcher<FabricClientCommandSource> dispatcher;
        public PSCommandRegistrarImpl(CommandDispatcher<FabricClientCommandSource> dispatcher) { this.dispatcher = dispatcher; }

        /**
         * Returns an unattached root wrapper; nothing reaches the dispatcher until register() is
         * called with it. A null name is rejected with IllegalArgumentException.
         */
        @Override public PSCommandBuilder literal(String name) {
            if (name == null) throw new IllegalArgumentException("literal: name null");
            LiteralArgumentBuilder<FabricClientCommandSource> lit = LiteralArgumentBuilder.literal(name);
            return new PSCommandBuilderImpl(lit);
        }

        /**
         * Only root wrappers made by literal() are accepted. Argument wrappers or other
         * implementations are logged as errors, and nothing is registered.
         */
        @Override public void register(PSCommandBuilder root) {
            if (!(root instanceof PSCommandBuilderImpl impl)) {
                PSLog.error("[PureSync] register() root ist KEIN PSCommandBuilderImpl!", null);
                return;
            }
            // Must run before dispatcher.register, which builds the node tree from the builder;
            // any attachments still pending at that point would be missing from the registered
            // command.
            impl.flushPendingChildrenRecursive();

            // The root's literal is the key both for removing the old node and for the check after
            // registering.
            String rootName = impl.node.getLiteral();
            try {
                CommandNode<FabricClientCommandSource> existing =
                        dispatcher.getRoot().getChild(rootName);
                // Without this removal, Brigadier's addChild would merge the new node into the
                // existing one of the same name, keeping old subcommands beside the new ones.
                if (existing != null) {
                    Collection<CommandNode<FabricClientCommandSource>> children = dispatcher.getRoot().getChildren();
                    // The old root is removed through the children view. dispatcher.register then
                    // adds the new node and replaces the old literal entry by name.
                    children.remove(existing);
                    PSLog.debug("[PureSync] register: alten Knoten /" + rootName + " entfernt");
                }
            } catch (Throwable t) {
                // If removal fails, the new tree is still registered and may then merge with the
                // old node.
                PSLog.warn("[PureSync] register: Konnte alten Knoten nicht entfernen: " + t);
            }

            dispatcher.register(impl.node);

            // Looked up again only to confirm registration and to log how many direct children the
            // root ended up with.
            CommandNode<FabricClientCommandSource> builtRoot =
                    dispatcher.getRoot().getChild(rootName);
            if (builtRoot == null) {
                PSLog.error("[PureSync] register() Node '" + rootName + "' nicht im Dispatcher gefunden!", null);
                return;
            }
            PSLog.debug("[PureSync] register: /" + builtRoot.getName()
                    + " eingetragen (kinder=" + builtRoot.getChildren().size() + ")");
        }
    }
}
