/*
 * Adapts the PureSync command API to Brigadier on a Forge server. createRegistrar wraps a
 * CommandDispatcher of CommandSource in a registrar, and the registrar's literal() starts a tree
 * of builder wrappers. The two builder wrappers, one around a literal and one around a required
 * argument, apply requires and executes to their Brigadier builder at once but only queue child
 * attachments. register() runs those queues depth-first and then hands the root to the dispatcher.
 * Predicates and executors receive a PSCommandSourceImpl around the native source, which also
 * reads typed arguments from the command context.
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

import net.minecraft.command.CommandSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.fml.common.thread.SidedThreadGroups;

public final class PSCommandFactoryImpl implements PSCommandFactory {

	@SuppressWarnings("unchecked")
	@Override
	public PSCommandRegistrar createRegistrar(Object nativeDispatcher) {
		// Any non-Brigadier dispatcher, including null, yields null rather than an exception, so
		// callers must check the result.
		if (!(nativeDispatcher instanceof CommandDispatcher)) return null;
		try {
			// The generic parameter is erased, so this cast succeeds for any CommandDispatcher;
			// the CommandSource type is only assumed.
			CommandDispatcher<CommandSource> d = (CommandDispatcher<CommandSource>) nativeDispatcher;
			return new PSCommandRegistrarImpl(d);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Wraps a literal node builder; the root returned by literal() and every child from
	 * thenLiteral are of this type.
	 */
	static final class PSCommandBuilderImpl implements PSCommandBuilder {
		private final LiteralArgumentBuilder<CommandSource> node;

		public PSCommandBuilderImpl(LiteralArgumentBuilder<CommandSource> node) {
			this.node = node;
		}

		/**
		 * Child attachments are deferred because Brigadier builds a child node at the moment it is
		 * passed to then(), so a child must already hold all of its own children when it is
		 * attached.
		 */
		private final List<Runnable> pendingChildren = new ArrayList<Runnable>();
		/**
		 * Builders whose queues must be flushed before this one's, kept in separate lists by
		 * wrapper type.
		 */
		private final List<PSCommandBuilderImpl> pendingChildBuilders = new ArrayList<PSCommandBuilderImpl>();
		private final List<PSArgumentBuilderImpl> pendingArgBuilders = new ArrayList<PSArgumentBuilderImpl>();

		/**
		 * Runs depth-first: every descendant queue is flushed before this builder's own
		 * attachments run, so each child is built only once its subtree is complete. A failing
		 * attachment is logged and the rest still run, and clearing afterwards makes a repeated
		 * flush attach nothing twice.
		 */
		void flushPendingChildrenRecursive() {
			for (PSCommandBuilderImpl c : pendingChildBuilders) c.flushPendingChildrenRecursive();
			for (PSArgumentBuilderImpl c : pendingArgBuilders) c.flushPendingChildrenRecursive();
			for (Runnable r : pendingChildren) {
				try { r.run(); } catch (Throwable t) {
					PSLog.error("[PureSync] flushPendingChildren: " + t, t);
				}
			}
			pendingChildren.clear();
			pendingChildBuilders.clear();
			pendingArgBuilders.clear();
		}

		/** Helper: PSComponent -> ITextComponent fuer sendFailure etc. */
		private static ITextComponent toNativeComponent(PSComponent c) {
			// A null message becomes empty text.
			if (c == null) return new StringTextComponent("");
			SyncImpl i = SyncImpl.instance();
			// Without a SyncImpl or a component factory, only the plain string of the component is
			// kept, with a null string treated as empty.
			if (i == null || i.componentFactory() == null)
				return new StringTextComponent(c.getString() == null ? "" : c.getString());
			Object n = i.componentFactory().toNative(c);
			// A factory result of any other type also falls back to plain text.
			if (n instanceof ITextComponent) return (ITextComponent) n;
			return new StringTextComponent(c.getString() == null ? "" : c.getString());
		}

		@Override
		public PSCommandBuilder requires(final Predicate<PSCommandSource> p) {
			if (p == null) return this;
			// The predicate sees a source without context, so the getXArg methods throw there; an
			// exception from the predicate counts as not permitted.
			node.requires(src -> {
				try {
					return p.test(new PSCommandSourceImpl(src, null));
				} catch (Throwable t) {
					return false;
				}
			});
			return this;
		}

		@Override
		public PSCommandBuilder executes(final Function<PSCommandSource, Integer> exec) {
			if (exec == null) return this;
			// A null result from the executor is reported to Brigadier as 0.
			node.executes((CommandContext<CommandSource> ctx) -> {
				try {
					Integer r = exec.apply(new PSCommandSourceImpl(ctx.getSource(), ctx));
					return r == null ? 0 : r.intValue();
				} catch (Throwable t) {
					// After logging, the error text is also sent to the caller through the same
					// source call that sendFailure uses. The message is built by the component
					// factory when one exists and by PSComponent.fallback otherwise; a source that
					// fails here is ignored and 0 is returned.
					PSLog.error(
							"[PureSync] PSCommandBuilder-Executor warf Exception", t);
					try {
						ctx.getSource().func_197021_a(toNativeComponent(
								SyncImpl.instance() != null && SyncImpl.instance().componentFactory() != null
								? SyncImpl.instance().componentFactory().createLiteral("[PureSync] Befehl fehlgeschlagen: " + t)
								: PSComponent.fallback(
									"[PureSync] Befehl fehlgeschlagen: " + t)
								));
					} catch (Throwable ignored) { /* Source nicht mehr nutzbar */ }
					return 0;
				}
			});
			return this;
		}

		@Override
		public PSCommandBuilder then(PSCommandBuilder child) {
			// Only literal wrappers are accepted as children here; an argument wrapper or null is
			// logged and dropped, so arguments must be added through the thenXArgument methods.
			if (child instanceof PSCommandBuilderImpl) {
				PSCommandBuilderImpl impl = (PSCommandBuilderImpl) child;
				final PSCommandBuilderImpl finalImpl = impl;
				// Queued rather than applied: the child is attached when register flushes this
				// builder.
				pendingChildren.add(() -> { LiteralArgumentBuilder<CommandSource> b = node.then(finalImpl.node); });
				pendingChildBuilders.add(impl);
			} else {
				PSLog.warn(
						"[PureSync] then() VERWARF Kind vom Typ " + (child == null ? "null" : child.getClass().getName()));
			}
			return this;
		}

		@Override
		public PSCommandBuilder thenLiteral(String name) {
			if (name == null) return this;
			LiteralArgumentBuilder<CommandSource> lit = LiteralArgumentBuilder.<CommandSource>literal(name);
			// The new child is returned, so chained calls configure the child while this builder
			// keeps a queued link to it.
			final PSCommandBuilderImpl child = new PSCommandBuilderImpl(lit);
			pendingChildren.add(() -> { LiteralArgumentBuilder<CommandSource> b = node.then(lit); });
			pendingChildBuilders.add(child);
			return child;
		}

		/**
		 * Each typed variant delegates to argument with the matching Brigadier type;
		 * thenIntArgument accepts values from min to max inclusive.
		 */
		@Override public PSCommandBuilder thenStringArgument(String argName) { return argument(argName, StringArgumentType.string()); }
		@Override public PSCommandBuilder thenGreedyStringArgument(String argName) { return argument(argName, StringArgumentType.greedyString()); }
		@Override public PSCommandBuilder thenWordArgument(String argName) { return argument(argName, StringArgumentType.word()); }
		@Override public PSCommandBuilder thenIntArgument(String argName, int min, int max) { return argument(argName, IntegerArgumentType.integer(min, max)); }
		@Override public PSCommandBuilder thenBoolArgument(String argName) { return argument(argName, BoolArgumentType.bool()); }

		/**
		 * A null name or type leaves the tree unchanged and returns this builder rather than a
		 * child, so further chained calls land on the parent.
		 */
		private <T> PSCommandBuilder argument(String argName, ArgumentType<T> type) {
			if (argName == null || type == null) return this;
			RequiredArgumentBuilder<CommandSource, T> arg =
					RequiredArgumentBuilder.<CommandSource, T>argument(argName, type);
			final PSArgumentBuilderImpl child = new PSArgumentBuilderImpl(arg);
			pendingChildren.add(() -> { LiteralArgumentBuilder<CommandSource> b = node.then(arg); });
			pendingArgBuilders.add(child);
			return child;
		}
	}

	/**
	 * Counterpart of PSCommandBuilderImpl for a required-argument node; unlike it, then() here
	 * accepts both wrapper kinds.
	 */
	static final class PSArgumentBuilderImpl implements PSCommandBuilder {
		private final RequiredArgumentBuilder<CommandSource, ?> node;

		public PSArgumentBuilderImpl(RequiredArgumentBuilder<CommandSource, ?> node) {
			this.node = node;
		}

		private final List<Runnable> pendingChildren = new ArrayList<Runnable>();
		private final List<PSCommandBuilderImpl> pendingChildBuilders = new ArrayList<PSCommandBuilderImpl>();
		private final List<PSArgumentBuilderImpl> pendingArgBuilders = new ArrayList<PSArgumentBuilderImpl>();

		/**
		 * Same depth-first flush as in the literal wrapper, with the same ordering reason.
		 */
		void flushPendingChildrenRecursive() {
			for (PSCommandBuilderImpl c : pendingChildBuilders) c.flushPendingChildrenRecursive();
			for (PSArgumentBuilderImpl c : pendingArgBuilders) c.flushPendingChildrenRecursive();
			for (Runnable r : pendingChildren) {
				try { r.run(); } catch (Throwable t) {
					PSLog.error("[PureSync] flushPendingChildren: " + t, t);
				}
			}
			pendingChildren.clear();
			pendingChildBuilders.clear();
			pendingArgBuilders.clear();
		}

		@Override
		public PSCommandBuilder requires(final Predicate<PSCommandSource> p) {
			if (p == null) return this;
			node.requires(src -> {
				try { return p.test(new PSCommandSourceImpl(src, null)); }
				catch (Throwable t) { return false; }
			});
			return this;
		}

		@Override
		public PSCommandBuilder executes(final Function<PSCommandSource, Integer> exec) {
			if (exec == null) return this;
			// Unlike in the literal wrapper, an executor exception here is only logged and 0 is
			// returned; nothing is sent to the source.
			node.executes((CommandContext<CommandSource> ctx) -> {
				try {
					Integer r = exec.apply(new PSCommandSourceImpl(ctx.getSource(), ctx));
					return r == null ? 0 : r.intValue();
				} catch (Throwable t) {
					PSLog.error(
							"[PureSync] PSArgumentBuilder-Executor warf Exception", t);
					return 0;
				}
			});
			return this;
		}

		@Override
		public PSCommandBuilder then(PSCommandBuilder child) {
			if (child instanceof PSCommandBuilderImpl) {
				PSCommandBuilderImpl impl = (PSCommandBuilderImpl) child;
				final PSCommandBuilderImpl finalImpl = impl;
				pendingChildren.add(() -> {
					RequiredArgumentBuilder<CommandSource, ?> b = node.then(finalImpl.node);
				});
				pendingChildBuilders.add(impl);
			} else if (child instanceof PSArgumentBuilderImpl) {
				PSArgumentBuilderImpl impl = (PSArgumentBuilderImpl) child;
				final PSArgumentBuilderImpl finalImpl = impl;
				pendingChildren.add(() -> {
					RequiredArgumentBuilder<CommandSource, ?> b = node.then(finalImpl.node);
				});
				pendingArgBuilders.add(impl);
			} else {
				PSLog.warn(
						"[PureSync] Arg.then() VERWARF Kind vom Typ " + (child == null ? "null" : child.getClass().getName()));
			}
			return this;
		}

		@Override
		public PSCommandBuilder thenLiteral(String name) {
			if (name == null) return this;
			LiteralArgumentBuilder<CommandSource> lit = LiteralArgumentBuilder.<CommandSource>literal(name);
			final PSCommandBuilderImpl child = new PSCommandBuilderImpl(lit);
			pendingChildren.add(() -> {
				RequiredArgumentBuilder<CommandSource, ?> b = node.then(lit);
			});
			pendingChildBuilders.add(child);
			return child;
		}

		@Override public PSCommandBuilder thenStringArgument(String argName) { return argument(argName, StringArgumentType.string()); }
		@Override public PSCommandBuilder thenGreedyStringArgument(String argName) { return argument(argName, StringArgumentType.greedyString()); }
		@Override public PSCommandBuilder thenWordArgument(String argName) { return argument(argName, StringArgumentType.word()); }
		@Override public PSCommandBuilder thenIntArgument(String argName, int min, int max) { return argument(argName, IntegerArgumentType.integer(min, max)); }
		@Override public PSCommandBuilder thenBoolArgument(String argName) { return argument(argName, BoolArgumentType.bool()); }

		private <T> PSCommandBuilder argument(String argName, ArgumentType<T> type) {
			// Same null handling as in the literal wrapper: the parent is returned and nothing is
			// queued.
			if (argName == null || type == null) return this;
			RequiredArgumentBuilder<CommandSource, T> arg =
					RequiredArgumentBuilder.<CommandSource, T>argument(argName, type);
			final PSArgumentBuilderImpl child = new PSArgumentBuilderImpl(arg);
			pendingChildren.add(() -> {
				RequiredArgumentBuilder<CommandSource, ?> b = node.then(arg);
			});
			pendingArgBuilders.add(child);
			return child;
		}
	}

	/**
	 * Exposes a native CommandSource to the API; ctx is null during permission checks and set
	 * during executions.
	 */
	static final class PSCommandSourceImpl implements PSCommandSource {
		private final CommandSource src;
		private final CommandContext<CommandSource> ctx;

		public PSCommandSourceImpl(CommandSource src, CommandContext<CommandSource> ctx) {
			this.src = src;
			this.ctx = ctx;
		}

		private static ITextComponent toNativeComponent(PSComponent c) {
			// Here a null message maps to the StringTextComponent.field_240750_d_ constant instead
			// of a new empty component.
			if (c == null) return StringTextComponent.field_240750_d_;
			SyncImpl i = SyncImpl.instance();
			if (i == null || i.componentFactory() == null)
				return new StringTextComponent(c.getString() == null ? "" : c.getString());
			Object nativeC = i.componentFactory().toNative(c);
			if (nativeC instanceof ITextComponent) return (ITextComponent) nativeC;
			return new StringTextComponent(c.getString() == null ? "" : c.getString());
		}

		@Override
		public boolean hasPermission(int level) {
			// Any exception from the permission call counts as denied.
			try { return src.func_197034_c(level); } catch (Throwable t) { return false; }
		}

		@Override
		public void sendSuccess(PSComponent message, boolean broadcastToOps) {
			// Send errors are swallowed, so a message to an unusable source is lost without
			// notice.
			try { src.func_197030_a(toNativeComponent(message), broadcastToOps); } catch (Throwable ignored) { }
		}

		@Override
		public void sendFailure(PSComponent message) {
			try { src.func_197021_a(toNativeComponent(message)); } catch (Throwable ignored) { }
		}

		@Override
		public boolean isServerThread() {
			// True only when func_197028_i on the source returns a server and the calling thread
			// belongs to the Forge server thread group; any exception gives false.
			try {
				MinecraftServer srv = src.func_197028_i();
				return srv != null && Thread.currentThread().getThreadGroup()
						== SidedThreadGroups.SERVER;
			} catch (Throwable t) { return false; }
		}

		@Override public boolean hasContext() { return ctx != null; }

		@Override
		public int getIntArg(String name) {
			// A null context or name throws IllegalStateException; a missing argument or one of
			// another type fails inside the Brigadier getter.
			if (ctx == null || name == null) throw new IllegalStateException("getIntArg ohne Kontext: " + name);
			return IntegerArgumentType.getInteger(ctx, name);
		}
		@Override
		public String getStringArg(String name) {
			if (ctx == null || name == null) throw new IllegalStateException("getStringArg ohne Kontext: " + name);
			// Reads any string argument type that was registered, including word and greedy
			// string.
			return StringArgumentType.getString(ctx, name);
		}
		@Override
		public boolean getBoolArg(String name) {
			if (ctx == null || name == null) throw new IllegalStateException("getBoolArg ohne Kontext: " + name);
			return BoolArgumentType.getBool(ctx, name);
		}
	}

	/**
	 * Holds the dispatcher given to createRegistrar and registers finished builder trees into it.
	 */
	public static final class PSCommandRegistrarImpl implements PSCommandRegistrar {
		private final CommandDispatcher<CommandSource> dispatcher;

		public PSCommandRegistrarImpl(CommandDispatcher<CommandSource> dispatcher) {
			this.dispatcher = dispatcher;
		}

		@Override
		public PSCommandBuilder literal(String name) {
			// Unlike the builder methods, a null name here throws instead of being ignored.
			if (name == null) throw new IllegalArgumentException("literal: name null");
			LiteralArgumentBuilder<CommandSource> lit = LiteralArgumentBuilder.<CommandSource>literal(name);
			return new PSCommandBuilderImpl(lit);
		}

		@Override
		public void register(PSCommandBuilder root) {
			// Only a literal wrapper can be a root; anything else, including null, is logged and
			// not registered.
			if (!(root instanceof PSCommandBuilderImpl)) {
				PSLog.error(
						"[PureSync] register() root ist KEIN PSCommandBuilderImpl!", null);
				return;
			}
			PSCommandBuilderImpl impl = (PSCommandBuilderImpl) root;
			// This must run before dispatcher.register, because that call builds the root and any
			// attachment queued afterwards would not reach the dispatcher's tree.
			impl.flushPendingChildrenRecursive();
			String rootName = impl.node.getLiteral();

			// Alten Knoten entfernen, damit der neue ihn ersetzt statt ergaenzt
			try {
				CommandNode<CommandSource> existing =
						dispatcher.getRoot().getChild(rootName);
				if (existing != null) {
					// Entfernt ueber die Werte-Ansicht der Kinder-Map
					Collection<CommandNode<CommandSource>> children =
							dispatcher.getRoot().getChildren();
					// Removing from the values view also removes the map entry, so the new node
					// replaces the old one.
					children.remove(existing);
					PSLog.debug("[PureSync] register: alten Knoten /" + rootName + " entfernt");
				}
			} catch (Throwable t) {
				// If removal fails, registration still goes ahead and Brigadier merges the new
				// root into the existing node of that name.
				PSLog.warn("[PureSync] register: Konnte alten Knoten nicht entfernen: " + t);
			}

			dispatcher.register(impl.node);
			// Verifikation: Knoten muss jetzt existieren
			CommandNode<CommandSource> builtRoot = dispatcher.getRoot().getChild(rootName);
			// A missing node after registering is only logged; the method returns normally either
			// way.
			if (builtRoot == null) {
				PSLog.error(
						"[PureSync] register() Node '" + rootName + "' nicht im Dispatcher gefunden!", null);
				return;
			}
			PSLog.debug("[PureSync] register: /" + builtRoot.getName()
					+ " eingetragen (kinder=" + builtRoot.getChildren().size() + ")");
		}
	}
}
