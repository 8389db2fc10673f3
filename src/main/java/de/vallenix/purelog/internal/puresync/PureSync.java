/*
 * Acts as a static facade that forwards every platform-dependent operation to one installed Sync
 * implementation and shields callers from its failures. Most public methods run the delegate call
 * inside try/catch, write a warning prefixed with "[internal]", and return a fallback instead of
 * throwing: false, null, an empty list, "en_us", a default size, a fallback object or a
 * SyncResult.fail. setImpl must run before any delegating call; until then impl() throws
 * IllegalStateException, which those wrappers catch and turn into their fallback. The logging
 * helpers fill SLF4J-style "{}" placeholders and pass the text to PureSyncDebug. Key bindings that
 * register successfully are kept in a shared copy-on-write list.
 */
package de.vallenix.purelog.internal.puresync;

import de.vallenix.purelog.internal.puresync.command.PSCommandLifecycle;
import de.vallenix.purelog.internal.puresync.env.PSEnv;
import de.vallenix.purelog.internal.puresync.gui.PSScreen;
import de.vallenix.purelog.internal.puresync.impl.input.PSIKeyBindingAdapter;
import de.vallenix.purelog.internal.puresync.input.PSKeyBinding;
import de.vallenix.purelog.internal.puresync.input.PSKeyContext;
import de.vallenix.purelog.internal.puresync.lifecycle.PSClientLifecycle;
import de.vallenix.purelog.internal.puresync.lifecycle.PSLifecycle;
import de.vallenix.purelog.internal.puresync.lifecycle.PSPlayerLifecycle;
import de.vallenix.purelog.internal.puresync.log.PureSyncDebug;
import de.vallenix.purelog.internal.puresync.network.PSNetworkChannel;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.internal.puresync.render.PSFont;
import de.vallenix.purelog.internal.puresync.render.PSPose;
import de.vallenix.purelog.internal.puresync.resource.PSResource;
import de.vallenix.purelog.internal.puresync.state.PSWorldState;
import de.vallenix.purelog.internal.puresync.text.PSChatFormatting;
import de.vallenix.purelog.internal.puresync.text.PSClickEvent;
import de.vallenix.purelog.internal.puresync.text.PSComponent;
import de.vallenix.purelog.internal.puresync.text.PSHoverEvent;
import de.vallenix.purelog.internal.puresync.text.PSStyle;
import de.vallenix.purelog.internal.puresync.text.PSStyleOperator;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds only static state and methods, so all callers in the process share the same installed
 * implementation and key-binding list.
 */
public final class PureSync {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private PureSync() {
    }

    /**
     * Declared volatile so an implementation installed by one thread is visible to calls on other
     * threads without locking; it stays null until the first non-null setImpl.
     */
    private static volatile Sync impl = null;

    /**
     * Null is ignored, so the implementation can be replaced but never cleared again; once set,
     * isInitialized stays true.
     */
    public static void setImpl(Sync newImpl) {
        if (newImpl == null)
            return;
        impl = newImpl;
    }

    public static boolean isInitialized() {
        return impl != null;
    }

    /**
     * Reads the volatile field once into a local so the null check and the returned reference are
     * the same object even if setImpl runs concurrently. The public wrappers catch the exception
     * thrown here and fall back, so an early call logs a warning rather than failing.
     */
    private static Sync impl() {
        Sync sync = impl;
        if (sync == null) {
            throw new IllegalStateException(
                    "PureSync.setImpl(...) muss vor dem ersten Aufruf aufgerufen werden.");
        }
        return sync;
    }

    /**
     * Schreibt eine Trace-Nachricht in PureLog.
     */
    public static void logTrace(String message) {
        PureSyncDebug.trace(message);
    }

    /**
     * Schreibt eine Debug-Nachricht in PureLog.
     */
    public static void logDebug(String message) {
        PureSyncDebug.debug(message);
    }

    /**
     * Schreibt eine Warn-Nachricht in PureLog.
     */
    public static void logWarn(String message) {
        PureSyncDebug.warn(message);
    }

    /**
     * Schreibt eine Info-Nachricht in PureLog.
     */
    public static void logInfo(String message) {
        PureSyncDebug.info(message);
    }

    /**
     * Schreibt eine Error-Nachricht in PureLog.
     */
    public static void logError(String message, Throwable cause) {
        PureSyncDebug.error(message, cause);
    }

    /**
     * SLF4J-aehnliche Trace-Log-Methode. Parameter werden in {@code {}}-Platzhalter eingesetzt.
     */
    public static void logTrace(String pattern, Object... args) {
        // A call with only a pattern, such as logTrace("x"), binds to the single-String overload
        // because an exact match wins over varargs; both paths reach PureSyncDebug.trace.
        logTrace(format(pattern, args));
    }

    /**
     * SLF4J-aehnliche Debug-Log-Methode. Parameter werden in {@code {}}-Platzhalter eingesetzt.
     */
    public static void logDebug(String pattern, Object... args) {
        logDebug(format(pattern, args));
    }

    /**
     * SLF4J-aehnliche Info-Log-Methode. Parameter werden in {@code {}}-Platzhalter eingesetzt.
     */
    public static void logInfo(String pattern, Object... args) {
        logInfo(format(pattern, args));
    }

    /**
     * SLF4J-aehnliche Warn-Log-Methode. Parameter werden in {@code {}}-Platzhalter eingesetzt.
     */
    public static void logWarn(String pattern, Object... args) {
        logWarn(format(pattern, args));
    }

    /**
     * SLF4J-aehnliche Error-Log-Methode. Parameter werden in {@code {}}-Platzhalter eingesetzt.
     */
    public static void logError(String pattern, Throwable cause, Object... args) {
        // The cause comes before the varargs, so a Throwable passed as the last extra argument is
        // used as a placeholder value and is not attached as the cause.
        logError(format(pattern, args), cause);
    }

    /**
     * Replaces each "{}" from left to right with the next argument rendered by String.valueOf, so
     * a null argument becomes "null". Example: pattern "a {} b {}" with args [1] gives "a 1 b {}",
     * because placeholders left over after the arguments run out stay literal. Extra arguments are
     * dropped, a null pattern gives "", and there is no escape for a literal "{}".
     */
    private static String format(String pattern, Object[] args) {
        if (pattern == null)
            return "";
        if (args == null || args.length == 0)
            return pattern;
        StringBuilder sb = new StringBuilder(pattern.length() + 32);
        int argIdx = 0;
        for (int i = 0; i < pattern.length(); i++) {
            // The i + 1 bound check lets a lone "{" at the end of the pattern be copied as an
            // ordinary character without reading past the end.
            if (i + 1 < pattern.length() && pattern.charAt(i) == '{' && pattern.charAt(i + 1) == '}') {
                Object arg = argIdx < args.length ? args[argIdx++] : "{}";
                sb.append(String.valueOf(arg));
                // Skips the closing brace so it is not copied after the substituted argument.
                i++;
                continue;
            }
            sb.append(pattern.charAt(i));
        }
        return sb.toString();
    }

    public static boolean isLocalServer() {
        try {
            return impl().isLocalServer();
        } catch (Throwable t) {
            internalWarn("isLocalServer(): " + t.getMessage());
            return false;
        }
    }

    public static boolean isInWorld() {
        try {
            return impl().isInWorld();
        } catch (Throwable t) {
            internalWarn("isInWorld(): " + t.getMessage());
            return false;
        }
    }

    /**
     * A null list from the implementation becomes the immutable empty list, so callers can always
     * iterate the result without a null check.
     */
    public static List<String[]> getClientOnlinePlayers() {
        try {
            List<String[]> l = impl().getClientOnlinePlayers();
            return l == null ? Collections.emptyList() : l;
        } catch (Throwable t) {
            internalWarn("getClientOnlinePlayers(): " + t.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Falls back to "en_us" on any failure, including an uninitialized facade.
     */
    public static String getKeyboardLocale() {
        try {
            return impl().getKeyboardLocale();
        } catch (Throwable t) {
            internalWarn("getKeyboardLocale(): " + t.getMessage());
            return "en_us";
        }
    }

    public static void setServerModPresent(boolean present) {
        try {
            impl().setServerModPresent(present);
        } catch (Throwable t) {
            internalWarn("setServerModPresent(): " + t.getMessage());
        }
    }

    public static boolean isServerModPresent() {
        try {
            return impl().isServerModPresent();
        } catch (Throwable t) {
            internalWarn("isServerModPresent(): " + t.getMessage());
            return false;
        }
    }

    public static void cancelServerModWatchdog() {
        try {
            impl().cancelServerModWatchdog();
        } catch (Throwable t) {
            internalWarn("cancelServerModWatchdog(): " + t.getMessage());
        }
    }

    /**
     * The text builders below share fallbackComponent, which returns a failed SyncResult carrying
     * a PSComponent.fallback built from a detail string, so a caller that ignores ok() still gets
     * a component to show.
     */
    public static SyncResult<PSComponent> empty() {
        try {
            return impl().textEmpty();
        } catch (Throwable t) {
            return fallbackComponent("empty", t, "");
        }
    }

    public static SyncResult<PSComponent> textLiteral(String text) {
        try {
            return impl().textLiteral(text);
        } catch (Throwable t) {
            return fallbackComponent("textLiteral", t, text);
        }
    }

    public static SyncResult<PSComponent> textTranslatable(String key, Object... args) {
        try {
            return impl().textTranslatable(key, args);
        } catch (Throwable t) {
            // On failure the translation key itself becomes the fallback text and the format args
            // are dropped.
            return fallbackComponent("textTranslatable", t, key);
        }
    }

    public static SyncResult<PSComponent> append(PSComponent base, PSComponent other) {
        try {
            return impl().textAppend(base, other);
        } catch (Throwable t) {
            // The fallback detail is the base component's string, via describe, so the fallback
            // shows the unmodified base text.
            return fallbackComponent("append", t, describe(base));
        }
    }

    public static SyncResult<PSComponent> append(PSComponent base, String text) {
        try {
            return impl().textAppendString(base, text);
        } catch (Throwable t) {
            return fallbackComponent("appendString", t, describe(base));
        }
    }

    public static SyncResult<PSComponent> withStyle(PSComponent base, PSStyle style) {
        try {
            return impl().textWithStyle(base, style);
        } catch (Throwable t) {
            return fallbackComponent("withStyle", t, describe(base));
        }
    }

    public static SyncResult<PSComponent> withStyle(PSComponent base, PSChatFormatting formatting) {
        try {
            return impl().textWithFormatting(base, formatting);
        } catch (Throwable t) {
            return fallbackComponent("withFormatting", t, describe(base));
        }
    }

    public static SyncResult<PSComponent> withStyle(PSComponent base, PSStyleOperator operator) {
        try {
            return impl().textWithStyleOp(base, operator);
        } catch (Throwable t) {
            return fallbackComponent("withStyleOp", t, describe(base));
        }
    }

    public static SyncResult<PSStyle> styleEmpty() {
        try {
            return impl().styleEmpty();
        } catch (Throwable t) {
            String err = "styleEmpty(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(PSStyle.fallback(), err);
        }
    }

    /**
     * The failed result still carries a resource built from the requested namespace and path, so
     * callers keep the identifiers they asked for.
     */
    public static SyncResult<PSResource> resource(String namespace, String path) {
        try {
            return impl().resource(namespace, path);
        } catch (Throwable t) {
            String err = "resource(" + namespace + ", " + path + "): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(PSResource.fallback(namespace, path), err);
        }
    }

    public static SyncResult<PSFont> font() {
        try {
            return impl().font();
        } catch (Throwable t) {
            String err = "font(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(PSFont.fallback(), err);
        }
    }

    public static SyncResult<PSPose> pose() {
        try {
            return impl().pose();
        } catch (Throwable t) {
            String err = "pose(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(PSPose.fallback(), err);
        }
    }

    /**
     * A failure yields SyncResult.fail with a null value, so callers must check ok() or null
     * before using the native event object.
     */
    public static SyncResult<Object> clickEvent(PSClickEvent event) {
        try {
            return impl().clickEventToNative(event);
        } catch (Throwable t) {
            String err = "clickEvent(" + describe(event) + "): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(null, err);
        }
    }

    public static SyncResult<Object> hoverEvent(PSHoverEvent event) {
        try {
            return impl().hoverEventToNative(event);
        } catch (Throwable t) {
            String err = "hoverEvent(" + describe(event) + "): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(null, err);
        }
    }

    /**
     * Collects only bindings registered successfully through registerKeyBinding; fallbacks and
     * bindings from installKeyBinding are not added, and duplicates are not checked. The
     * copy-on-write list lets readers iterate a snapshot while another thread adds.
     */
    private static final List<PSKeyBinding> REGISTERED_KEYS = new CopyOnWriteArrayList<>();

    /**
     * A null result, a non-ok result and a null value are all treated as failure; each failure
     * path returns a fallback binding built from the same four arguments, which is not added to
     * REGISTERED_KEYS.
     */
    public static PSKeyBinding registerKeyBinding(String translationKey,
                                                  int glfwKey,
                                                  String category,
                                                  PSKeyContext context) {
        try {
            SyncResult<PSKeyBinding> r = impl().registerKeyBinding(
                    translationKey, glfwKey, category, context);
            if (r == null || !r.ok() || r.value() == null) {
                internalWarn("registerKeyBinding(" + translationKey + "): "
                        + (r == null ? "null" : r.error()));
                return PSKeyBinding.fallback(translationKey, glfwKey, category, context);
            }
            PSKeyBinding kb = r.value();
            REGISTERED_KEYS.add(kb);
            return kb;
        } catch (Throwable t) {
            internalWarn("registerKeyBinding(" + translationKey + "): " + t.getMessage());
            return PSKeyBinding.fallback(translationKey, glfwKey, category, context);
        }
    }

    /**
     * Registers the pending adapter's settings through the implementation and then settles the
     * adapter: install on success, reject with an error text on any failure, so each non-null
     * pending adapter ends in exactly one of the two calls unless install or reject itself throws.
     * A null adapter is ignored.
     */
    public static void installKeyBinding(PSIKeyBindingAdapter pending) {
        if (pending == null) return;
        // Writes one warning entry for every install attempt, before any result is known.
        internalWarn("[DEBUG] installKeyBinding: " + pending.translationKey());
        try {
            SyncResult<PSKeyBinding> r = impl().registerKeyBinding(
                    pending.translationKey(), pending.glfwKey(),
                    pending.category(), pending.context());
            if (r == null || !r.ok() || r.value() == null) {
                String err = "installKeyBinding: " + (r == null ? "null" : r.error());
                internalWarn(err + " (" + pending.translationKey() + ")");
                pending.reject(err);
                return;
            }
            PSKeyBinding installed = r.value();
            // install needs a PSIKeyBindingAdapter, so a binding of any other PSKeyBinding type is
            // rejected and the message names its runtime class.
            if (installed instanceof PSIKeyBindingAdapter) {
                PSIKeyBindingAdapter instAdapter = (PSIKeyBindingAdapter) installed;
                pending.install(instAdapter);
            } else {
                pending.reject("installKeyBinding: unerwarteter Adapter-Typ: "
                        + installed.getClass().getName());
            }
        } catch (Throwable t) {
            String err = "installKeyBinding: " + t.getMessage();
            internalWarn(err + " (" + pending.translationKey() + ")");
            pending.reject(err);
        }
    }

    /**
     * The read-only wrapper shares the underlying list, so bindings registered later show up in a
     * view obtained earlier; attempts to modify it throw UnsupportedOperationException.
     */
    public static List<PSKeyBinding> registeredKeyBindings() {
        return Collections.unmodifiableList(REGISTERED_KEYS);
    }

    /**
     * Returns null when the channel is unavailable, so callers must null-check before sending.
     */
    public static PSNetworkChannel network() {
        try {
            SyncResult<PSNetworkChannel> r = impl().network();
            if (r == null || !r.ok() || r.value() == null) {
                internalWarn("network(): " + (r == null ? "null" : r.error()));
                return null;
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("network(): " + t.getMessage());
            return null;
        }
    }

    /**
     * Passes null to resolveServerGameDir and returns whatever path it gives; null comes back when
     * no environment is available or the lookup throws.
     */
    public static Path getServerGameDir() {
        try {
            PSEnv e = env();
            if (e == null) return null;
            return e.resolveServerGameDir(null);
        } catch (Throwable t) {
            internalWarn("getServerGameDir(): " + t.getMessage());
            return null;
        }
    }

    /**
     * True when any player is listed online or the environment reports a dedicated server; with a
     * non-empty player list the dedicated check is not evaluated. Example: a world with no listed
     * players whose environment reports no dedicated server gives false. Any exception here also
     * gives false, without a warning.
     */
    public static boolean hasServer() {
        try {
            return !allOnlinePlayers().isEmpty() || isDedicatedServer();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A null list from the implementation is normalized to the immutable empty list.
     */
    public static List<PSPlayer> allOnlinePlayers() {
        try {
            List<PSPlayer> list = impl().allOnlinePlayers();
            return list != null ? list : Collections.emptyList();
        } catch (Throwable t) {
            internalWarn("allOnlinePlayers(): " + t.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Unlike getKeyboardLocale, this reads the locale through PSEnv, and "en_us" is used when the
     * environment is missing or throws; a null from the environment is passed through unchanged.
     */
    public static String getClientLocale() {
        try {
            PSEnv e = env();
            if (e == null) return "en_us";
            return e.getClientLocale();
        } catch (Throwable t) {
            internalWarn("getClientLocale(): " + t.getMessage());
            return "en_us";
        }
    }

    /**
     * The empty list is returned only when the environment is missing or throws; otherwise the
     * environment's list is returned as is.
     */
    public static List<String> getLoadedModIds() {
        try {
            PSEnv e = env();
            if (e == null) return Collections.emptyList();
            return e.getLoadedModIds();
        } catch (Throwable t) {
            internalWarn("getLoadedModIds(): " + t.getMessage());
            return Collections.emptyList();
        }
    }

    public static String getModVersion(String modId) {
        try {
            PSEnv e = env();
            if (e == null) return null;
            return e.getModVersion(modId);
        } catch (Throwable t) {
            internalWarn("getModVersion(): " + t.getMessage());
            return null;
        }
    }

    /**
     * A failed or empty result gives null without a warning; only an exception is logged.
     */
    public static PSPlayer wrapPlayer(Object nativePlayer) {
        try {
            SyncResult<PSPlayer> r = impl().wrapPlayer(nativePlayer);
            if (r == null || !r.ok() || r.value() == null) return null;
            return r.value();
        } catch (Throwable t) {
            internalWarn("wrapPlayer(): " + t.getMessage());
            return null;
        }
    }

    /**
     * This and the three lifecycle accessors below return null on any failure, so listener
     * registration by callers needs a null check.
     */
    public static PSLifecycle lifecycle() {
        try {
            SyncResult<PSLifecycle> r = impl().lifecycle();
            if (r == null || !r.ok() || r.value() == null) {
                internalWarn("lifecycle(): " + (r == null ? "null" : r.error()));
                return null;
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("lifecycle(): " + t.getMessage());
            return null;
        }
    }

    public static PSClientLifecycle clientLifecycle() {
        try {
            SyncResult<PSClientLifecycle> r = impl().clientLifecycle();
            if (r == null || !r.ok() || r.value() == null) {
                internalWarn("clientLifecycle(): " + (r == null ? "null" : r.error()));
                return null;
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("clientLifecycle(): " + t.getMessage());
            return null;
        }
    }

    public static PSCommandLifecycle commandLifecycle() {
        try {
            SyncResult<PSCommandLifecycle> r = impl().commandLifecycle();
            if (r == null || !r.ok() || r.value() == null) {
                internalWarn("commandLifecycle(): " + (r == null ? "null" : r.error()));
                return null;
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("commandLifecycle(): " + t.getMessage());
            return null;
        }
    }

    public static PSPlayerLifecycle playerLifecycle() {
        try {
            SyncResult<PSPlayerLifecycle> r = impl().playerLifecycle();
            if (r == null || !r.ok() || r.value() == null) {
                internalWarn("playerLifecycle(): " + (r == null ? "null" : r.error()));
                return null;
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("playerLifecycle(): " + t.getMessage());
            return null;
        }
    }

    /**
     * Each window getter has two fallback layers: the private *Result method turns an exception
     * into SyncResult.fail carrying a default, and unwrapInt replaces any null, non-ok or
     * null-valued result with its fallback argument. Example: before setImpl, windowGuiWidthResult
     * catches the IllegalStateException and returns fail(320), and unwrapInt sees !ok and yields
     * 320. The two defaults must stay equal, because unwrap ignores the value inside a failed
     * result.
     */
    public static int windowGuiScale() {
        return unwrapInt(windowGuiScaleResult(), 1);
    }

    public static int windowGuiWidth() {
        return unwrapInt(windowGuiWidthResult(), 320);
    }

    public static int windowGuiHeight() {
        return unwrapInt(windowGuiHeightResult(), 240);
    }

    public static int windowScreenWidth() {
        return unwrapInt(windowScreenWidthResult(), 320);
    }

    public static int windowScreenHeight() {
        return unwrapInt(windowScreenHeightResult(), 240);
    }

    /**
     * Returns 0 when no window handle can be obtained, so callers should treat 0 as no window.
     */
    public static long windowHandle() {
        return unwrapLong(windowHandleResult(), 0L);
    }

    public static double mouseGuiX() {
        return unwrapDouble(mouseGuiXResult(), 0.0);
    }

    public static double mouseGuiY() {
        return unwrapDouble(mouseGuiYResult(), 0.0);
    }

    /**
     * When the implementation reports a non-ok or null result, or throws, the task runs
     * immediately on the calling thread and any exception it throws is discarded. Only when the
     * result is ok does the implementation decide when and where the task runs; a null task is
     * ignored.
     */
    public static void runOnClientThread(Runnable task) {
        if (task == null) return;
        try {
            SyncResult<Boolean> r = impl().runOnClientThread(task);
            if (r == null || !r.ok()) {
                try {
                    task.run();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            internalWarn("runOnClientThread(): " + t.getMessage());
            try {
                task.run();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Any failure maps to PSWorldState.NO_WORLD, so callers always get a non-null state; only
     * exceptions are logged.
     */
    public static PSWorldState clientWorldState() {
        try {
            SyncResult<PSWorldState> r = impl().clientWorldState();
            if (r == null || !r.ok() || r.value() == null) {
                return PSWorldState.NO_WORLD;
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("clientWorldState(): " + t.getMessage());
            return PSWorldState.NO_WORLD;
        }
    }

    /**
     * Null text is ignored before reaching the implementation.
     */
    public static void setClipboard(String text) {
        if (text == null) return;
        try {
            impl().setClipboard(text);
        } catch (Throwable t) {
            internalWarn("setClipboard(): " + t.getMessage());
        }
    }

    /**
     * Any failure reads as the key not being pressed.
     */
    public static boolean isGlfwKeyDown(int glfwKey) {
        try {
            return impl().isGlfwKeyDown(glfwKey);
        } catch (Throwable t) {
            internalWarn("isGlfwKeyDown(" + glfwKey + "): " + t.getMessage());
            return false;
        }
    }

    /**
     * The fallback values in these result helpers match those passed to the unwrap calls in the
     * public window and mouse getters above.
     */
    private static SyncResult<Integer> windowGuiScaleResult() {
        try {
            return impl().windowGuiScale();
        } catch (Throwable t) {
            String err = "windowGuiScale(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(1, err);
        }
    }

    private static SyncResult<Integer> windowGuiWidthResult() {
        try {
            return impl().windowGuiWidth();
        } catch (Throwable t) {
            String err = "windowGuiWidth(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(320, err);
        }
    }

    private static SyncResult<Integer> windowGuiHeightResult() {
        try {
            return impl().windowGuiHeight();
        } catch (Throwable t) {
            String err = "windowGuiHeight(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(240, err);
        }
    }

    private static SyncResult<Integer> windowScreenWidthResult() {
        try {
            return impl().windowScreenWidth();
        } catch (Throwable t) {
            String err = "windowScreenWidth(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(320, err);
        }
    }

    private static SyncResult<Integer> windowScreenHeightResult() {
        try {
            return impl().windowScreenHeight();
        } catch (Throwable t) {
            String err = "windowScreenHeight(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(240, err);
        }
    }

    private static SyncResult<Long> windowHandleResult() {
        try {
            return impl().windowHandle();
        } catch (Throwable t) {
            String err = "windowHandle(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(0L, err);
        }
    }

    private static SyncResult<Double> mouseGuiXResult() {
        try {
            return impl().mouseGuiX();
        } catch (Throwable t) {
            String err = "mouseGuiX(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(0.0, err);
        }
    }

    private static SyncResult<Double> mouseGuiYResult() {
        try {
            return impl().mouseGuiY();
        } catch (Throwable t) {
            String err = "mouseGuiY(): " + t.getMessage();
            internalWarn(err);
            return SyncResult.fail(0.0, err);
        }
    }

    /**
     * Auto-unboxing of r.value() happens only after the null check, so a null-valued result cannot
     * cause a NullPointerException here.
     */
    private static int unwrapInt(SyncResult<Integer> r, int fallback) {
        return r != null && r.ok() && r.value() != null ? r.value() : fallback;
    }

    private static long unwrapLong(SyncResult<Long> r, long fallback) {
        return r != null && r.ok() && r.value() != null ? r.value() : fallback;
    }

    private static double unwrapDouble(SyncResult<Double> r, double fallback) {
        return r != null && r.ok() && r.value() != null ? r.value() : fallback;
    }

    /**
     * A failed or empty result gives PSHudDraw.fallback() so callers can always draw; only
     * exceptions are logged.
     */
    public static de.vallenix.purelog.internal.puresync.render.PSHudDraw hudDraw() {
        try {
            SyncResult<de.vallenix.purelog.internal.puresync.render.PSHudDraw> r = impl().hudDraw();
            if (r == null || !r.ok() || r.value() == null) {
                return de.vallenix.purelog.internal.puresync.render.PSHudDraw.fallback();
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("hudDraw(): " + t.getMessage());
            return de.vallenix.purelog.internal.puresync.render.PSHudDraw.fallback();
        }
    }

    /**
     * The pose object is passed untyped and its meaning is left to the implementation;
     * clearCurrentHudPose below removes it.
     */
    public static void setCurrentHudPose(Object poseStack) {
        try {
            impl().setCurrentHudPose(poseStack);
        } catch (Throwable t) {
            internalWarn("setCurrentHudPose(): " + t.getMessage());
        }
    }

    public static void clearCurrentHudPose() {
        try {
            impl().clearCurrentHudPose();
        } catch (Throwable t) {
            internalWarn("clearCurrentHudPose(): " + t.getMessage());
        }
    }

    /**
     * Returns PSGuiRenderer.fallback() on failure, so render code never receives null.
     */
    public static de.vallenix.purelog.internal.puresync.render.PSGuiRenderer guiRenderer(Object pose) {
        try {
            SyncResult<de.vallenix.purelog.internal.puresync.render.PSGuiRenderer> r = impl().guiRenderer(pose);
            if (r == null || !r.ok() || r.value() == null) {
                return de.vallenix.purelog.internal.puresync.render.PSGuiRenderer.fallback();
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("guiRenderer(): " + t.getMessage());
            return de.vallenix.purelog.internal.puresync.render.PSGuiRenderer.fallback();
        }
    }

    /**
     * Equivalent to guiInput(mouseX, mouseY, -1, false, 0.0, -1, (char) 0); for example
     * guiInput(10, 20) carries only the mouse position.
     */
    public static de.vallenix.purelog.internal.puresync.input.PSGuiInput guiInput(int mouseX, int mouseY) {
        return guiInput(mouseX, mouseY, -1, false, 0.0, -1, (char) 0);
    }

    /**
     * A failed or empty result gives PSGuiInput.fallback(), so callers always get an input object;
     * only exceptions are logged.
     */
    public static de.vallenix.purelog.internal.puresync.input.PSGuiInput guiInput(int mouseX, int mouseY, int button,
                                          boolean leftDown, double scrollDelta,
                                          int lastKey, char lastChar) {
        try {
            SyncResult<de.vallenix.purelog.internal.puresync.input.PSGuiInput> r = impl().guiInput(mouseX, mouseY, button, leftDown, scrollDelta, lastKey, lastChar);
            if (r == null || !r.ok() || r.value() == null) {
                return de.vallenix.purelog.internal.puresync.input.PSGuiInput.fallback();
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("guiInput(): " + t.getMessage());
            return de.vallenix.purelog.internal.puresync.input.PSGuiInput.fallback();
        }
    }

    /**
     * A null screen is ignored before reaching the implementation.
     */
    public static void openScreen(PSScreen screen) {
        if (screen == null) return;
        try {
            impl().openScreen(screen);
        } catch (Throwable t) {
            internalWarn("openScreen(): " + t.getMessage());
        }
    }

    public static void closeScreen() {
        try {
            impl().closeScreen();
        } catch (Throwable t) {
            internalWarn("closeScreen(): " + t.getMessage());
        }
    }

    /**
     * The rectangle is passed unchanged; its coordinate space is defined by the implementation.
     */
    public static void enableScissor(int x, int y, int w, int h) {
        try {
            impl().enableScissor(x, y, w, h);
        } catch (Throwable t) {
            internalWarn("enableScissor(): " + t.getMessage());
        }
    }

    public static void disableScissor() {
        try {
            impl().disableScissor();
        } catch (Throwable t) {
            internalWarn("disableScissor(): " + t.getMessage());
        }
    }

    public static boolean isScreenOpen() {
        try {
            return impl().isScreenOpen();
        } catch (Throwable t) {
            internalWarn("isScreenOpen(): " + t.getMessage());
            return false;
        }
    }

    /**
     * Shared by getServerGameDir, getClientLocale, getLoadedModIds, getModVersion,
     * isDedicatedServer and isClient; it returns null for any failure, and only exceptions are
     * logged.
     */
    public static PSEnv env() {
        try {
            SyncResult<PSEnv> r = impl().env();
            if (r == null || !r.ok() || r.value() == null) {
                return null;
            }
            return r.value();
        } catch (Throwable t) {
            internalWarn("env(): " + t.getMessage());
            return null;
        }
    }

    /**
     * With no environment both isDedicatedServer and isClient return false, so neither is a strict
     * negation of the other.
     */
    public static boolean isDedicatedServer() {
        PSEnv e = env();
        return e != null && e.isDedicatedServer();
    }

    public static boolean isClient() {
        PSEnv e = env();
        return e != null && e.isClient();
    }

    public static void clearEnvCache() {
        try {
            impl().clearEnvCache();
        } catch (Throwable t) {
            internalWarn("clearEnvCache(): " + t.getMessage());
        }
    }

    /**
     * Builds the error text as method(detail): message, logs it and returns it inside the failed
     * result. Example: textLiteral("Hi") before setImpl yields "textLiteral(Hi): " followed by the
     * IllegalStateException message, and a fallback component for "Hi". A null exception message
     * is rendered as "null".
     */
    private static SyncResult<PSComponent> fallbackComponent(String method, Throwable t, String detail) {
        String err = method + "(" + detail + "): " + t.getMessage();
        internalWarn(err);
        return SyncResult.fail(PSComponent.fallback(detail), err);
    }

    /**
     * getString may throw, so "?" is returned instead, keeping the error path from failing while
     * it describes the base component.
     */
    private static String describe(PSComponent c) {
        if (c == null) return "null";
        try {
            return c.getString();
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * Formats the event as action:value for the error message.
     */
    private static String describe(PSClickEvent e) {
        if (e == null) return "null";
        return e.action() + ":" + e.value();
    }

    private static String describe(PSHoverEvent e) {
        if (e == null) return "null";
        return String.valueOf(e.action());
    }

    public static void flushPendingLogs() {
    }

    /**
     * The "[internal]" prefix separates failures inside the facade from messages that callers log
     * through logWarn.
     */
    private static void internalWarn(String message) {
        PureSyncDebug.warn("[internal] " + message);
    }
}
