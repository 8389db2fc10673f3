/*
 * Serves as the shared base of the Sync facade on Forge. It wraps the text, style, resource,
 * player, pose, network and command factories so that their results come back as SyncResult
 * values, and it returns fixed fallback values for features that exist only on the client. A
 * single static INSTANCE, set by whichever SyncImpl subclass was constructed last, lets the static
 * fire* dispatchers reach the lifecycle objects on which mods register their handlers. Those
 * lifecycle objects exist only after lifecycle(), clientLifecycle(), commandLifecycle() or
 * playerLifecycle() has been called once, so an event fired earlier is dropped, not queued. The
 * factory and backend fields are never assigned in this class, and while they are null the methods
 * that need them fail soft. Environment queries go through Forge's FMLLoader, FMLPaths, ModList
 * and ServerLifecycleHooks, and all instances share one static cache of mod ids.
 */
package de.vallenix.purelog.internal.puresync.impl;

import de.vallenix.purelog.internal.puresync.Sync;
import de.vallenix.purelog.internal.puresync.SyncResult;
import de.vallenix.purelog.internal.puresync.command.PSCommandLifecycle;
import de.vallenix.purelog.internal.puresync.command.PSCommandRegistrar;
import de.vallenix.purelog.internal.puresync.env.PSEnv;
import de.vallenix.purelog.internal.puresync.gui.PSScreen;
import de.vallenix.purelog.internal.puresync.impl.command.PSCommandFactory;
import de.vallenix.purelog.internal.puresync.impl.input.PSIInputBackend;
import de.vallenix.purelog.internal.puresync.impl.input.PSIKeyBindingBackend;
import de.vallenix.purelog.internal.puresync.impl.network.PSNetworkFactory;
import de.vallenix.purelog.internal.puresync.impl.player.PSPlayerFactory;
import de.vallenix.purelog.internal.puresync.impl.pose.PSPoseFactory;
import de.vallenix.purelog.internal.puresync.impl.screen.PSIScreenBackend;
import de.vallenix.purelog.internal.puresync.impl.text.PSComponentFactory;
import de.vallenix.purelog.internal.puresync.impl.window.PSIWindowBackend;
import de.vallenix.purelog.internal.puresync.input.PSGuiInput;
import de.vallenix.purelog.internal.puresync.input.PSKeyBinding;
import de.vallenix.purelog.internal.puresync.input.PSKeyContext;
import de.vallenix.purelog.internal.puresync.lifecycle.PSClientLifecycle;
import de.vallenix.purelog.internal.puresync.lifecycle.PSLifecycle;
import de.vallenix.purelog.internal.puresync.lifecycle.PSPlayerLifecycle;
import de.vallenix.purelog.internal.puresync.log.PSLog;
import de.vallenix.purelog.internal.puresync.network.PSNetworkChannel;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.internal.puresync.render.PSFont;
import de.vallenix.purelog.internal.puresync.render.PSGuiRenderer;
import de.vallenix.purelog.internal.puresync.render.PSHudDraw;
import de.vallenix.purelog.internal.puresync.render.PSIFontBackend;
import de.vallenix.purelog.internal.puresync.render.PSIGuiRenderBackend;
import de.vallenix.purelog.internal.puresync.render.PSIHudBackend;
import de.vallenix.purelog.internal.puresync.render.PSPose;
import de.vallenix.purelog.internal.puresync.resource.PSResource;
import de.vallenix.purelog.internal.puresync.state.PSWorldState;
import de.vallenix.purelog.internal.puresync.text.PSChatFormatting;
import de.vallenix.purelog.internal.puresync.text.PSClickEvent;
import de.vallenix.purelog.internal.puresync.text.PSComponent;
import de.vallenix.purelog.internal.puresync.text.PSHoverEvent;
import de.vallenix.purelog.internal.puresync.text.PSStyle;
import de.vallenix.purelog.internal.puresync.text.PSStyleOperator;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.server.ServerLifecycleHooks;
import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply the client-side behavior. Most methods here either delegate to a factory or
 * catch Throwable and return a failed SyncResult holding a default value, so callers can read a
 * usable value even when ok() is false.
 */
public abstract class SyncImpl implements Sync {

    /**
     * Holds the most recently constructed implementation. It is volatile so that a thread other
     * than the one that ran the constructor sees the assignment.
     */
    private static volatile SyncImpl INSTANCE = null;

    /**
     * Interner Zugriff auf die aktuelle Implementierung.
     * <p> Kann null sein, solange noch keine Implementierung erzeugt wurde.
     */
    public static SyncImpl instance() {
        return INSTANCE;
    }

    // Log4j-Logger fuer PureSync
    private static final Logger LOG = LogManager.getLogger("PureSync");

    // Registriert diese Instanz als aktuelle Implementierung
    protected SyncImpl() {
        // This runs before the subclass constructor body, so INSTANCE already points at this
        // object while the subclass fields still have their default values. Constructing another
        // SyncImpl replaces it.
        INSTANCE = this;
    }

    // Render-Backends
    protected PSIGuiRenderBackend psiRenderBackend = null;
    public PSIGuiRenderBackend psiRenderBackend() {
        return psiRenderBackend;
    }

    protected PSIFontBackend psiFontBackend = null;
    public PSIFontBackend psiFontBackend() {
        return psiFontBackend;
    }

    protected PSIHudBackend psiHudBackend = null;
    public PSIHudBackend psiHudBackend() {
        return psiHudBackend;
    }

    protected PSIScreenBackend psiScreenBackend = null;
    public PSIScreenBackend psiScreenBackend() {
        return psiScreenBackend;
    }

    protected PSIKeyBindingBackend psiKeyBindingBackend = null;
    public PSIKeyBindingBackend psiKeyBindingBackend() {
        return psiKeyBindingBackend;
    }

    protected PSIInputBackend psiInputBackend = null;
    public PSIInputBackend psiInputBackend() {
        return psiInputBackend;
    }

    protected PSIWindowBackend psiWindowBackend = null;
    public PSIWindowBackend psiWindowBackend() {
        return psiWindowBackend;
    }

    // Component-Factory
    protected PSComponentFactory componentFactory = null;
    public PSComponentFactory componentFactory() {
        return componentFactory;
    }

    // Player-Factory
    protected PSPlayerFactory playerFactory = null;
    public PSPlayerFactory playerFactory() {
        return playerFactory;
    }

    // Pose-Factory
    protected PSPoseFactory poseFactory = null;
    public PSPoseFactory poseFactory() {
        return poseFactory;
    }

    // Netzwerk-Factory
    protected PSNetworkFactory networkFactory = null;
    public PSNetworkFactory networkFactory() {
        return networkFactory;
    }

    // Command-Factory
    protected PSCommandFactory commandFactory = null;
    public PSCommandFactory commandFactory() {
        return commandFactory;
    }

    // Lebenszyklus-Singletons, gesetzt durch die lazy-Getter
    protected PSLifecycleImpl lifecycleImpl = null;
    protected PSClientLifecycleImpl clientLifecycleImpl = null;
    protected PSCommandLifecycleImpl commandLifecycleImpl = null;
    protected PSPlayerLifecycleImpl playerLifecycleImpl = null;
    /**
     * Cached result of network(). It is set only after the channel has been registered
     * successfully.
     */
    protected PSNetworkChannel networkChannel = null;

    /* =========================================================================
     * Grunddaten - Log, Server-Mod-Praesenz
     * ========================================================================= */

    @Override
    public void logTrace(String message) {
        try {
            // A null message becomes an empty string, so Log4j always receives a text; the other
            // level methods apply the same rule.
            LOG.trace(message == null ? "" : message);
        } catch (Throwable ignored) {
            // Fehler beim Loggen werden verschluckt
        }
    }

    @Override
    public void logDebug(String message) {
        try {
            LOG.debug(message == null ? "" : message);
        } catch (Throwable ignored) {
            // analog logTrace
        }
    }

    @Override
    public void logInfo(String message) {
        try {
            LOG.info(message == null ? "" : message);
        } catch (Throwable ignored) {
            // analog logTrace
        }
    }

    @Override
    public void logWarn(String message) {
        try {
            LOG.warn(message == null ? "" : message);
        } catch (Throwable ignored) {
            // analog logTrace
        }
    }

    @Override
    public void logError(String message, Throwable cause) {
        try {
            // The cause is passed only when it is present, which picks error(String) over
            // error(String, Throwable) with a null cause.
            if (cause == null) LOG.error(message == null ? "" : message);
            else               LOG.error(message == null ? "" : message, cause);
        } catch (Throwable ignored) {
            // analog logTrace
        }
    }

    // Watchdog fuer "Server-Mod PureSync ist verbunden?". Startet per default auf false.
    protected volatile boolean serverModPresent = false;

    @Override
    public void setServerModPresent(boolean present) {
        serverModPresent = present;
    }

    @Override
    public boolean isServerModPresent() {
        return serverModPresent;
    }

    @Override
    public void cancelServerModWatchdog() {
        // Markiert die Server-Mod als vorhanden und beendet so das Warten.
        serverModPresent = true;
    }

    /* =========================================================================
     * Statische Dispatcher fuer die Lifecycle-Events
     * ========================================================================= */

    public static void fireCommonSetup() {
        // Each dispatcher copies INSTANCE and the lifecycle field into locals once, so the null
        // checks and the call use the same objects even if another thread replaces them. When
        // either one is null, the event is dropped without any log output.
        SyncImpl i = INSTANCE; if (i == null) return;
        PSLifecycleImpl lc = i.lifecycleImpl;
        if (lc != null) lc.fireCommonSetup();
    }

    public static void fireServerTick() {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSLifecycleImpl lc = i.lifecycleImpl;
        if (lc != null) lc.fireServerTick();
    }

    public static void fireServerStarting() {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSLifecycleImpl lc = i.lifecycleImpl;
        if (lc != null) lc.fireServerStarting();
    }

    public static void fireServerStopping() {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSLifecycleImpl lc = i.lifecycleImpl;
        if (lc != null) lc.fireServerStopping();
    }

    /**
     * The registrar is passed on unchanged, including null. PSCommandLifecycleImpl catches and
     * logs each handler's exception.
     */
    public static void fireRegisterClientCommands(PSCommandRegistrar registrar) {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSCommandLifecycleImpl lc = i.commandLifecycleImpl;
        if (lc != null) lc.fireRegisterClientCommands(registrar);
    }

    public static void fireRegisterServerCommands(PSCommandRegistrar registrar) {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSCommandLifecycleImpl lc = i.commandLifecycleImpl;
        if (lc != null) lc.fireRegisterServerCommands(registrar);
    }

    /**
     * All five client dispatchers read clientLifecycleImpl, which exists only after
     * clientLifecycle() has been called at least once.
     */
    public static void fireClientLogin() {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSClientLifecycleImpl lc = i.clientLifecycleImpl;
        if (lc != null) lc.fireLogin();
    }

    public static void fireClientLogout() {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSClientLifecycleImpl lc = i.clientLifecycleImpl;
        if (lc != null) lc.fireLogout();
    }

    public static void fireClientSetup() {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSClientLifecycleImpl lc = i.clientLifecycleImpl;
        if (lc != null) lc.fireClientSetup();
    }

    public static void fireClientTick() {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSClientLifecycleImpl lc = i.clientLifecycleImpl;
        if (lc != null) lc.fireClientTick();
    }

    public static void fireKeyMappings() {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSClientLifecycleImpl lc = i.clientLifecycleImpl;
        if (lc != null) lc.fireKeyMappings();
    }

    public static void firePlayerLogin(PSPlayer player) {
        // Unlike the other dispatchers, this one logs a warning for each missing link, so a login
        // that reaches no handler shows up in the log. PSPlayerLifecycleImpl adds a further
        // warning when its handler list is empty.
        SyncImpl i = INSTANCE; if (i == null) {
            PSLog.warn("[PureSync] firePlayerLogin: INSTANCE ist null, Login-Handler kann nicht ausgefuehrt werden.");
            return;
        }
        PSPlayerLifecycleImpl lc = i.playerLifecycleImpl;
        if (lc == null) {
            PSLog.warn("[PureSync] firePlayerLogin: playerLifecycleImpl ist null, kein Handler registriert.");
            return;
        }
        lc.firePlayerLogin(player);
    }

    /**
     * Convenience-Dispatcher fuer Plattform-Hooks: nimmt native Player entgegen und
     * wrappt sie via wrapPlayer. Fehlschlaege werden per PSLog gemeldet und nicht geworfen.
     */
    public static void firePlayerLoginFromNative(Object nativePlayer) {
        // wrapPlayer already turns its own failures into a failed result, so the outer catch
        // covers anything thrown while building the warning or dispatching. A null result, a
        // failed result or a null value each abort with a warning that quotes the result's error;
        // with no playerFactory, for example, that error is wrapPlayer's "keine playerFactory
        // gesetzt" message.
        SyncImpl i = INSTANCE; if (i == null) {
            PSLog.warn("[PureSync] firePlayerLoginFromNative: INSTANCE ist null, Login-Handler kann nicht ausgefuehrt werden.");
            return;
        }
        try {
            SyncResult<PSPlayer> r = i.wrapPlayer(nativePlayer);
            if (r == null || !r.ok() || r.value() == null) {
                PSLog.warn("[PureSync] firePlayerLoginFromNative: wrapPlayer lieferte kein Ergebnis (" + (r == null ? "result=null" : ("error=" + r.error())) + ").");
                return;
            }
            firePlayerLogin(r.value());
        } catch (Throwable t) {
            PSLog.error("[PureSync] firePlayerLoginFromNative warf Exception", t);
        }
    }

    public static void firePlayerLogoutFromNative(Object nativePlayer) {
        // Mirrors the login path. firePlayerLogout itself, however, returns without a warning when
        // INSTANCE or playerLifecycleImpl is null, unlike firePlayerLogin.
        SyncImpl i = INSTANCE; if (i == null) {
            PSLog.warn("[PureSync] firePlayerLogoutFromNative: INSTANCE ist null, Logout-Handler kann nicht ausgefuehrt werden.");
            return;
        }
        try {
            SyncResult<PSPlayer> r = i.wrapPlayer(nativePlayer);
            if (r == null || !r.ok() || r.value() == null) {
                PSLog.warn("[PureSync] firePlayerLogoutFromNative: wrapPlayer lieferte kein Ergebnis (" + (r == null ? "result=null" : ("error=" + r.error())) + ").");
                return;
            }
            firePlayerLogout(r.value());
        } catch (Throwable t) {
            PSLog.error("[PureSync] firePlayerLogoutFromNative warf Exception", t);
        }
    }

    public static void firePlayerLogout(PSPlayer player) {
        SyncImpl i = INSTANCE; if (i == null) return;
        PSPlayerLifecycleImpl lc = i.playerLifecycleImpl;
        if (lc != null) lc.firePlayerLogout(player);
    }

    /* =========================================================================
     * SyncText
     * ========================================================================= */

    // Komponenten. Bei null-Argument oder Exception wird ein Fallback-Component zurueckgegeben.
    // Fehlermeldungen enthalten einen Hinweis auf den fehlerhaften Aufruf.
    @Override
    public SyncResult<PSComponent> textEmpty() {
        // On failure the value is PSComponent.empty(), so callers still get an empty component.
        // The error is "textEmpty(): " plus the exception message, which becomes the text null
        // when the exception carries no message.
        try { return SyncResult.ok(componentFactory.createEmpty()); }
        catch (Throwable t) { return SyncResult.fail(PSComponent.empty(), "textEmpty(): " + t.getMessage()); }
    }

    @Override
    public SyncResult<PSComponent> textLiteral(String text) {
        // The fallback carries the same text. For example, textLiteral("Hi") with componentFactory
        // null yields a failed result whose value is PSComponent.fallback("Hi") and whose error
        // starts with "textLiteral(Hi): ".
        try { return SyncResult.ok(componentFactory.createLiteral(text)); }
        catch (Throwable t) { String err = "textLiteral(" + text + "): " + t.getMessage(); return SyncResult.fail(PSComponent.fallback(text), err); }
    }

    @Override
    public SyncResult<PSComponent> textTranslatable(String key, Object... args) {
        // The fallback uses the key itself, not a translation, and the args are left out of the
        // error text.
        try { return SyncResult.ok(componentFactory.createTranslatable(key, args)); }
        catch (Throwable t) { String err = "textTranslatable(" + key + "): " + t.getMessage(); return SyncResult.fail(PSComponent.fallback(key), err); }
    }

    @Override
    public SyncResult<PSComponent> textAppend(PSComponent base, PSComponent other) {
        try {
            // Both parts are required. A null in either one yields a fallback built from the word
            // append rather than from either argument.
            if (base == null || other == null)
                return SyncResult.fail(PSComponent.fallback("append"), "append: null-Argument.");
            // If append throws, the failed result carries base unchanged, so the caller keeps its
            // original component.
            return SyncResult.ok(base.append(other));
        } catch (Throwable t) { return SyncResult.fail(base == null ? PSComponent.fallback("append") : base, "append: " + t.getMessage()); }
    }

    @Override
    public SyncResult<PSComponent> textAppendString(PSComponent base, String text) {
        try {
            if (base == null) return SyncResult.fail(PSComponent.fallback("append"), "appendString: base null.");
            // A null text appends an empty string, so textAppendString(base, null) succeeds and
            // returns base.append("").
            return SyncResult.ok(base.append(text == null ? "" : text));
        } catch (Throwable t) { return SyncResult.fail(base == null ? PSComponent.fallback("append") : base, "appendString: " + t.getMessage()); }
    }

    @Override
    public SyncResult<PSComponent> textWithStyle(PSComponent base, PSStyle style) {
        try {
            if (base == null) return SyncResult.fail(PSComponent.fallback("withStyle"), "withStyle: base null.");
            // A null style is passed on to withStyle as is. Only textWithFormatting and
            // textWithStyleOp treat a null modifier as a no-op.
            return SyncResult.ok(base.withStyle(style));
        } catch (Throwable t) { return SyncResult.fail(base == null ? PSComponent.fallback("withStyle") : base, "withStyle: " + t.getMessage()); }
    }

    @Override
    public SyncResult<PSComponent> textWithFormatting(PSComponent base, PSChatFormatting formatting) {
        try {
            if (base == null) return SyncResult.fail(PSComponent.fallback("withFormatting"), "withFormatting: base null.");
            // A null formatting is a success that returns base itself, not a failure.
            if (formatting == null) return SyncResult.ok(base);
            return SyncResult.ok(base.withStyle(formatting));
        } catch (Throwable t) { return SyncResult.fail(base == null ? PSComponent.fallback("withFormatting") : base, "withFormatting: " + t.getMessage()); }
    }

    @Override
    public SyncResult<PSComponent> textWithStyleOp(PSComponent base, PSStyleOperator operator) {
        try {
            if (base == null) return SyncResult.fail(PSComponent.fallback("withStyleOp"), "withStyleOp: base null.");
            if (operator == null) return SyncResult.ok(base);
            return SyncResult.ok(base.withStyle(operator));
        } catch (Throwable t) { return SyncResult.fail(base == null ? PSComponent.fallback("withStyleOp") : base, "withStyleOp: " + t.getMessage()); }
    }

    // Styles
    @Override
    public SyncResult<PSStyle> styleEmpty() {
        try { return SyncResult.ok(componentFactory.emptyStyle()); }
        catch (Throwable t) { return SyncResult.fail(PSStyle.fallback(), "styleEmpty(): " + t.getMessage()); }
    }

    // Resources
    @Override
    public SyncResult<PSResource> resource(String namespace, String path) {
        // The fallback resource keeps the requested namespace and path, so a caller that ignores
        // the failure still holds an identifier with the same parts.
        try { return SyncResult.ok(componentFactory.resource(namespace, path)); }
        catch (Throwable t) { String err = "resource(" + namespace + "," + path + "): " + t.getMessage(); return SyncResult.fail(PSResource.fallback(namespace, path), err); }
    }

    // ClickEvent-Konverter - bei einer Exception ist der Wert des Ergebnisses null
    @Override
    public SyncResult<Object> clickEventToNative(PSClickEvent event) {
        // The factory's SyncResult is returned as is, so its ok flag and error come from the
        // factory. Only a thrown exception, including one caused by a null componentFactory,
        // produces the null-valued failure here.
        try { return componentFactory.clickEventToNative(event); }
        catch (Throwable t) { return SyncResult.fail(null, "clickEvent: " + t.getMessage()); }
    }

    // HoverEvent analog clickEvent
    @Override
    public SyncResult<Object> hoverEventToNative(PSHoverEvent event) {
        try { return componentFactory.hoverEventToNative(event); }
        catch (Throwable t) { return SyncResult.fail(null, "hoverEvent: " + t.getMessage()); }
    }

    /* =========================================================================
     * SyncNetwork - Channel wird pro Instanz lazy erzeugt und gecacht
     * ========================================================================= */

    @Override
    public SyncResult<PSNetworkChannel> network() {
        try {
            // After the first success the cached channel is returned without touching
            // networkFactory again, even if that field is later replaced or set to null.
            if (networkChannel == null) {
                if (networkFactory == null) return SyncResult.fail(null, "network(): keine networkFactory gesetzt.");
                // The channel is stored only after ensureRegistered succeeds. If registration
                // throws, the next call creates and registers a channel again.
                PSNetworkChannel channel = networkFactory.createChannel();
                networkFactory.ensureRegistered(channel);
                networkChannel = channel;
            }
            return SyncResult.ok(networkChannel);
        } catch (Throwable t) {
            // The value is null on failure, so callers must check ok() before using the channel.
            return SyncResult.fail(null, "network(): " + t.getMessage());
        }
    }

    @Override
    public List<PSPlayer> allOnlinePlayers() {
        try {
            // A missing factory and a thrown exception both give an immutable empty list, so an
            // empty result does not tell the caller which case occurred.
            if (playerFactory == null) return Collections.emptyList();
            return playerFactory.allOnlinePlayers();
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    @Override
    public SyncResult<PSPlayer> wrapPlayer(Object nativePlayer) {
        try {
            if (playerFactory == null) return SyncResult.fail(null, "wrapPlayer: keine playerFactory gesetzt.");
            // The factory's own result passes through unchanged. The native dispatchers above need
            // ok() to be true and a non-null value before they proceed.
            return playerFactory.wrapPlayer(nativePlayer);
        } catch (Throwable t) {
            return SyncResult.fail(null, "wrapPlayer(): " + t.getMessage());
        }
    }

    /* =========================================================================
     * SyncLifecycle - lazy erzeugte Singletons pro Instanz.
     * ========================================================================= */

    @Override
    public SyncResult<PSLifecycle> lifecycle() {
        try {
            // The lock makes concurrent first calls share one PSLifecycleImpl, so handlers
            // registered through either caller end up in the list that the static dispatchers
            // read.
            synchronized (this) { if (lifecycleImpl == null) lifecycleImpl = new PSLifecycleImpl(); }
            return SyncResult.ok(lifecycleImpl);
        } catch (Throwable t) { return SyncResult.fail(null, "lifecycle(): " + t.getMessage()); }
    }

    @Override
    public SyncResult<PSClientLifecycle> clientLifecycle() {
        try {
            // Same lazy, locked creation as lifecycle(). Until this is called, the client
            // dispatchers and registerHudOverlay have no object to reach.
            synchronized (this) { if (clientLifecycleImpl == null) clientLifecycleImpl = new PSClientLifecycleImpl(); }
            return SyncResult.ok(clientLifecycleImpl);
        } catch (Throwable t) { return SyncResult.fail(null, "clientLifecycle(): " + t.getMessage()); }
    }

    @Override
    public SyncResult<PSCommandLifecycle> commandLifecycle() {
        try {
            // Same pattern. Commands registered before this call cannot exist, because the handler
            // lists live in the object created here.
            synchronized (this) { if (commandLifecycleImpl == null) commandLifecycleImpl = new PSCommandLifecycleImpl(); }
            return SyncResult.ok(commandLifecycleImpl);
        } catch (Throwable t) { return SyncResult.fail(null, "commandLifecycle(): " + t.getMessage()); }
    }

    @Override
    public SyncResult<PSPlayerLifecycle> playerLifecycle() {
        try {
            // Same pattern. firePlayerLogin warns while this field is still null.
            synchronized (this) { if (playerLifecycleImpl == null) playerLifecycleImpl = new PSPlayerLifecycleImpl(); }
            return SyncResult.ok(playerLifecycleImpl);
        } catch (Throwable t) { return SyncResult.fail(null, "playerLifecycle(): " + t.getMessage()); }
    }

    /**
     * Keeps one handler list for each server-side event. CopyOnWriteArrayList lets a handler
     * register further handlers while a fire loop runs; those new handlers run only from the next
     * fire, because each loop iterates over a snapshot.
     */
    protected static final class PSLifecycleImpl implements PSLifecycle {
        private final List<Runnable> commonSetup    = new CopyOnWriteArrayList<Runnable>();
        private final List<Runnable> serverTick     = new CopyOnWriteArrayList<Runnable>();
        private final List<Runnable> serverStarting = new CopyOnWriteArrayList<Runnable>();
        private final List<Runnable> serverStopping = new CopyOnWriteArrayList<Runnable>();

        /**
         * Null handlers are ignored. Adding the same Runnable twice makes it run twice per event,
         * because nothing removes or deduplicates entries.
         */
        @Override public void onCommonSetup(Runnable h)    { if (h != null) commonSetup.add(h); }
        @Override public void onServerTick(Runnable h)     { if (h != null) serverTick.add(h); }
        @Override public void onServerStarting(Runnable h) { if (h != null) serverStarting.add(h); }
        @Override public void onServerStopping(Runnable h) { if (h != null) serverStopping.add(h); }

        /**
         * Each handler runs in its own try, so one failing handler does not stop the rest.
         * Common-setup failures are printed to System.err, while the other three events drop their
         * failures without any output.
         */
        @Override public void fireCommonSetup() {
            for (Runnable r : commonSetup) {
                try { r.run(); }
                catch (Throwable t) { System.err.println("[PureSync] commonSetup: " + t); }
            }
        }
        @Override public void fireServerTick() {
            for (Runnable r : serverTick) { try { r.run(); } catch (Throwable e) { /* swallow */ } }
        }
        @Override public void fireServerStarting() {
            for (Runnable r : serverStarting) { try { r.run(); } catch (Throwable e) { /* swallow */ } }
        }
        @Override public void fireServerStopping() {
            for (Runnable r : serverStopping) { try { r.run(); } catch (Throwable e) { /* swallow */ } }
        }
    }

    /**
     * Uses the same registration rules as PSLifecycleImpl, but reports handler failures through
     * PSLog.error with the stack trace, and each handler receives the same registrar.
     */
    protected static final class PSCommandLifecycleImpl implements PSCommandLifecycle {
        private final List<Consumer<PSCommandRegistrar>> registerClientCommands = new CopyOnWriteArrayList<Consumer<PSCommandRegistrar>>();
        private final List<Consumer<PSCommandRegistrar>> registerServerCommands = new CopyOnWriteArrayList<Consumer<PSCommandRegistrar>>();

        @Override public void onRegisterClientCommands(Consumer<PSCommandRegistrar> h) { if (h != null) registerClientCommands.add(h); }
        @Override public void onRegisterServerCommands(Consumer<PSCommandRegistrar> h) { if (h != null) registerServerCommands.add(h); }

        @Override public void fireRegisterClientCommands(PSCommandRegistrar registrar) {
            for (Consumer<PSCommandRegistrar> c : registerClientCommands) {
                try { c.accept(registrar); }
                catch (Throwable t) { PSLog.error("[PureSync] fireRegisterClientCommands warf Exception", t); }
            }
        }
        @Override public void fireRegisterServerCommands(PSCommandRegistrar registrar) {
            // Logs the handler count before the loop and a marker after it, so the log shows
            // whether server command registration ran and how many handlers it reached, for
            // example handler=0 when no mod registered.
            PSLog.info("[PureSync] fireRegisterServerCommands start, handler=" + registerServerCommands.size());
            for (Consumer<PSCommandRegistrar> c : registerServerCommands) {
                try { c.accept(registrar); }
                catch (Throwable t) { PSLog.error("[PureSync] fireRegisterServerCommands warf Exception", t); }
            }
            PSLog.info("[PureSync] fireRegisterServerCommands done");
        }
    }

    /**
     * Holds the client-side handler lists plus HUD overlays keyed by id. Nothing in this class
     * runs the overlays; they are only exposed through hudOverlays().
     */
    protected static class PSClientLifecycleImpl implements PSClientLifecycle {
        private final List<Runnable> clientSetup = new CopyOnWriteArrayList<Runnable>();
        private final List<Runnable> clientTick  = new CopyOnWriteArrayList<Runnable>();
        private final List<Runnable> keyMappings = new CopyOnWriteArrayList<Runnable>();
        private final List<Runnable> login       = new CopyOnWriteArrayList<Runnable>();
        private final List<Runnable> logout      = new CopyOnWriteArrayList<Runnable>();
        private final Map<String, Consumer<PSHudDraw>> hudOverlays = new ConcurrentHashMap<String, Consumer<PSHudDraw>>();

        @Override public void onClientSetup(Runnable h)  { if (h != null) clientSetup.add(h); }
        @Override public void onClientTick(Runnable h)   { if (h != null) clientTick.add(h); }
        @Override public void registerKeyMappings(Runnable h) { if (h != null) keyMappings.add(h); }
        @Override public void registerHudOverlay(String overlayId, Consumer<PSHudDraw> renderer) {
            // ConcurrentHashMap rejects null keys and values, so both are checked first.
            // Registering an id that already exists replaces the earlier renderer instead of
            // adding a second one.
            if (overlayId == null || renderer == null) return;
            hudOverlays.put(overlayId, renderer);
        }
        @Override public void onLogin(Runnable h)  { if (h != null) login.add(h); }
        @Override public void onLogout(Runnable h) { if (h != null) logout.add(h); }

        /**
         * All five fire methods drop handler exceptions without logging, and each iterates a
         * snapshot of its list.
         */
        @Override public void fireClientSetup() { for (Runnable r : clientSetup) { try { r.run(); } catch (Throwable e) { /* swallow */ } } }
        @Override public void fireClientTick()  { for (Runnable r : clientTick)  { try { r.run(); } catch (Throwable e) { /* swallow */ } } }
        @Override public void fireKeyMappings() { for (Runnable r : keyMappings) { try { r.run(); } catch (Throwable e) { /* swallow */ } } }
        @Override public void fireLogin()       { for (Runnable r : login)       { try { r.run(); } catch (Throwable e) { /* swallow */ } } }
        @Override public void fireLogout()      { for (Runnable r : logout)      { try { r.run(); } catch (Throwable e) { /* swallow */ } } }

        /**
         * Returns the live map rather than a copy, so callers see later registrations and can also
         * change the map.
         */
        public Map<String, Consumer<PSHudDraw>> hudOverlays() { return hudOverlays; }
    }

    /**
     * Login and logout handlers receive the wrapped player. Both fire methods log handler failures
     * instead of swallowing them silently.
     */
    protected static class PSPlayerLifecycleImpl implements PSPlayerLifecycle {
        private final List<Consumer<PSPlayer>> login  = new CopyOnWriteArrayList<Consumer<PSPlayer>>();
        private final List<Consumer<PSPlayer>> logout = new CopyOnWriteArrayList<Consumer<PSPlayer>>();

        @Override public void onPlayerLogin(Consumer<PSPlayer> h)  { if (h != null) login.add(h); }
        @Override public void onPlayerLogout(Consumer<PSPlayer> h) { if (h != null) logout.add(h); }

        @Override public void firePlayerLogin(PSPlayer player) {
            // Warns and returns when no handler is registered, so each login that reaches nobody
            // leaves one warning line.
            if (login.isEmpty()) {
                PSLog.warn("[PureSync] firePlayerLogin: kein Handler registriert. Die Kind-Mod hat sich nicht bei PSPlayerLifecycle angemeldet.");
                return;
            }
            for (Consumer<PSPlayer> c : login) {
                try { c.accept(player); }
                catch (Throwable t) { PSLog.error("[PureSync] firePlayerLogin: Handler warf Exception", t); }
            }
        }
        @Override public void firePlayerLogout(PSPlayer player) {
            if (logout.isEmpty()) {
                PSLog.warn("[PureSync] firePlayerLogout: kein Handler registriert. Die Kind-Mod hat sich nicht bei PSPlayerLifecycle angemeldet.");
                return;
            }
            for (Consumer<PSPlayer> c : logout) { try { c.accept(player); } catch (Throwable t) { PSLog.error("[PureSync] firePlayerLogout: Handler warf Exception", t); } }
        }
    }

    // Baut einen PSCommandRegistrar aus einem nativen Dispatcher ueber die Command-Factory.
    // Liefert null ohne Instanz, ohne Factory oder bei einer Exception.
    public static PSCommandRegistrar createCommandRegistrar(Object dispatcher) {
        // Reads INSTANCE once. A null result stands for a missing instance, a missing factory and
        // a thrown exception alike.
        SyncImpl i = INSTANCE; if (i == null || i.commandFactory == null) return null;
        try { return i.commandFactory.createRegistrar(dispatcher); }
        catch (Throwable t) { return null; }
    }

    /* =========================================================================
     * SyncEnv - Zugriff auf Umgebungsinformationen.
     * ========================================================================= */

    // Globaler Cache fuer getLoadedModIds, wird ueber clearEnvCache() geleert.
    protected static volatile List<String> cachedModIds = null;

    // Umgebungs-Helfer auf Basis von Forge/FML.
    @Override
    public SyncResult<PSEnv> env() {
        // Creates a new PSEnvImpl on each call. It has no fields, and its only shared state is the
        // static cachedModIds.
        try { return SyncResult.ok(new PSEnvImpl()); }
        catch (Throwable t) { return SyncResult.fail(null, "env(): " + t.getMessage()); }
    }

    /**
     * Each query catches Throwable and answers with a neutral value (false, null or an empty
     * list), so a failing Forge call never reaches the caller.
     */
    protected static class PSEnvImpl implements PSEnv {
        @Override
        public boolean isDedicatedServer() {
            // If getDist fails, both isDedicatedServer and isClient answer false.
            try { return FMLLoader.getDist() == Dist.DEDICATED_SERVER; }
            catch (Throwable t) { return false; }
        }

        @Override
        public boolean isClient() {
            try { return FMLLoader.getDist() == Dist.CLIENT; }
            catch (Throwable t) { return false; }
        }

        @Override
        public Path getGameDir() {
            try { return FMLPaths.GAMEDIR.get(); }
            catch (Throwable t) { return null; }
        }

        @Override
        public Path resolveServerGameDir(Object serverObject) {
            try {
                // A MinecraftServer argument is tried first through func_71238_n. Any other
                // argument, or a null File from it, falls through to the server from
                // ServerLifecycleHooks, and the method returns null when there is no current
                // server or its File is null.
                if (serverObject instanceof MinecraftServer) {
                    File serverDir = ((MinecraftServer) serverObject).func_71238_n();
                    if (serverDir != null) return serverDir.toPath();
                }
                // Fallback: MinecraftServer ueber Forge-Hook holen.
                MinecraftServer current = ServerLifecycleHooks.getCurrentServer();
                if (current == null) return null;
                File dir = current.func_71238_n();
                if (dir == null) return null;
                return dir.toPath();
            } catch (Throwable t) {
                return null;
            }
        }

        @Override
        public String getClientLocale() {
            // Fixed to en_us, independent of the game's settings; the outer getClientLocale and
            // getKeyboardLocale return the same value.
            return "en_us";
        }

        @Override
        public List<String> getLoadedModIds() {
            // Double-checked read: the volatile field is checked once without the lock and again
            // under the PSEnvImpl.class lock, so only one thread builds the list while the others
            // wait and reuse it.
            List<String> cached = SyncImpl.cachedModIds;
            if (cached != null) return cached;
            synchronized (PSEnvImpl.class) {
                cached = SyncImpl.cachedModIds;
                if (cached != null) return cached;
                // If ModList.get() or the iteration throws, the outer catch returns an empty list
                // and nothing is cached.
                try {
                    List<String> ids = new ArrayList<String>();
                    // Entries with a null or empty id are skipped, and a Throwable from one entry
                    // skips only that entry.
                    for (IModInfo info : ModList.get().getMods()) {
                        try {
                            String id = info.getModId();
                            if (id != null && !id.isEmpty()) ids.add(id);
                        } catch (Throwable ignore) { /* einzelner broken Eintrag darf den Rest nicht killen */ }
                    }
                    // Laengste modId zuerst, bei gleicher Laenge alphabetisch.
                    ids.sort(new java.util.Comparator<String>() {
                        @Override public int compare(String a, String b) {
                            // Longer ids compare first, so for example [ab, forge, aa, minecraft]
                            // sorts to [minecraft, forge, aa, ab].
                            int byLen = Integer.compare(b.length(), a.length());
                            if (byLen != 0) return byLen;
                            return a.compareTo(b);
                        }
                    });
                    // An empty list is returned but not cached, so the next call scans ModList
                    // again. A non-empty list is stored as an unmodifiable list and returned as
                    // the same object to every later caller until clearEnvCache.
                    if (ids.isEmpty()) return Collections.emptyList();
                    SyncImpl.cachedModIds = Collections.unmodifiableList(ids);
                    return SyncImpl.cachedModIds;

                } catch (Throwable t) { return Collections.emptyList(); }
            }
        }

        @Override
        public String getModVersion(String modId) {
            // A null or empty id, an unknown mod, a null version and a version whose text is empty
            // all give null, so callers need only one null check.
            if (modId == null || modId.isEmpty()) return null;
            try {
                IModInfo info = ModList.get()
                        .getModContainerById(modId)
                        .map(c -> c.getModInfo())
                        .orElse(null);
                if (info == null) return null;
                Object v = info.getVersion();
                if (v == null) return null;
                String s = v.toString();
                return (s == null || s.isEmpty()) ? null : s;
            } catch (Throwable t) { return null; }
        }
    }

    @Override
    public void clearEnvCache() {
        // Shares the PSEnvImpl.class lock with getLoadedModIds. A clear issued during a fill waits
        // for the fill to finish and then discards the newly built list, and the next call
        // rebuilds it.
        synchronized (PSEnvImpl.class) {
            cachedModIds = null;
        }
    }

    // Basis-Fallbacks ohne Client
    @Override public boolean isLocalServer()   { return false; }
    /**
     * These answer as if there were no client world: no local server, no world, no players, and
     * en_us for both locales.
     */
    @Override public boolean isInWorld()       { return false; }
    @Override public List<String[]> getClientOnlinePlayers() { return Collections.emptyList(); }
    @Override public String getKeyboardLocale() { return "en_us"; }
    @Override public String getClientLocale()   { return "en_us"; }

    /* =========================================================================
     * SyncFont - nur auf dem Client, hier nur Fallback.
     * ========================================================================= */

    @Override
    public SyncResult<PSFont> font() {
        // Always fails, but the value is PSFont.fallback(), so code that ignores ok() still gets
        // an object to call.
        return SyncResult.fail(PSFont.fallback(), "font(): nur auf dem Client verfuegbar.");
    }

    /* =========================================================================
     * SyncPose
     * ========================================================================= */

    @Override
    public SyncResult<PSPose> pose() {
        try {
            // Each successful call asks the factory for a fresh empty pose; with no factory, the
            // failed result carries PSPose.fallback().
            if (poseFactory == null) return SyncResult.fail(PSPose.fallback(), "pose(): keine poseFactory gesetzt.");
            return SyncResult.ok(poseFactory.createEmpty());
        } catch (Throwable t) {
            return SyncResult.fail(PSPose.fallback(), "pose(): " + t.getMessage());
        }
    }

    /* =========================================================================
     * SyncWindow / SyncInput / SyncClipboard - nur auf dem Client, hier sicherer Fallback.
     * ========================================================================= */

    @Override public SyncResult<Integer> windowGuiScale()    { return SyncResult.fail(1, "windowGuiScale(): nur auf dem Client verfuegbar."); }
    /**
     * The failures carry defaults so that callers which ignore ok() keep working: scale 1, a 320
     * by 240 GUI and screen, window handle 0, the mouse at 0.0, and FALSE for scheduling and the
     * clipboard. The task given to runOnClientThread is never run.
     */
    @Override public SyncResult<Integer> windowGuiWidth()    { return SyncResult.fail(320, "windowGuiWidth(): nur auf dem Client verfuegbar."); }
    @Override public SyncResult<Integer> windowGuiHeight()   { return SyncResult.fail(240, "windowGuiHeight(): nur auf dem Client verfuegbar."); }
    @Override public SyncResult<Integer> windowScreenWidth() { return SyncResult.fail(320, "windowScreenWidth(): nur auf dem Client verfuegbar."); }
    @Override public SyncResult<Integer> windowScreenHeight(){ return SyncResult.fail(240, "windowScreenHeight(): nur auf dem Client verfuegbar."); }
    @Override public SyncResult<Long>    windowHandle()      { return SyncResult.fail(0L, "windowHandle(): nur auf dem Client verfuegbar."); }
    @Override public SyncResult<Double>  mouseGuiX()         { return SyncResult.fail(0.0, "mouseGuiX(): nur auf dem Client verfuegbar."); }
    @Override public SyncResult<Double>  mouseGuiY()         { return SyncResult.fail(0.0, "mouseGuiY(): nur auf dem Client verfuegbar."); }
    @Override public SyncResult<Boolean> runOnClientThread(Runnable task) { return SyncResult.fail(Boolean.FALSE, "runOnClientThread(): nur auf dem Client verfuegbar."); }
    /**
     * Unlike its neighbours, this reports success, with PSWorldState.NO_WORLD as the value.
     */
    @Override public SyncResult<PSWorldState> clientWorldState() { return SyncResult.ok(PSWorldState.NO_WORLD); }
    @Override public SyncResult<Boolean> setClipboard(String text) { return SyncResult.fail(Boolean.FALSE, "setClipboard(): nur auf dem Client verfuegbar."); }
    /**
     * Reports every key code as not pressed.
     */
    @Override public boolean isGlfwKeyDown(int glfwKey)          { return false; }

    /* =========================================================================
     * SyncHud - nur auf dem Client.
     * ========================================================================= */

    @Override
    public SyncResult<PSHudDraw> hudDraw() {
        // Always fails, with PSHudDraw.fallback() as the value that drawing code can still call.
        return SyncResult.fail(PSHudDraw.fallback(), "hudDraw(): nur auf dem Client verfuegbar.");
    }

    // Pose-Handling fuer das HUD kommt nur auf dem Client zum Tragen.
    @Override public void setCurrentHudPose(Object poseStack)       { /* no-op */ }
    /**
     * Both HUD pose methods ignore their input, and setCurrentHudPose keeps no reference to
     * poseStack.
     */
    @Override public void clearCurrentHudPose()                     { /* no-op */ }

    /* =========================================================================
     * SyncGuiRenderer / SyncGuiInput / SyncScreen / SyncKeyBinding - nur Client
     * ========================================================================= */

    @Override
    public SyncResult<PSGuiRenderer> guiRenderer(Object pose) {
        // The pose argument is ignored, and the fallback renderer is returned inside a failed
        // result.
        return SyncResult.fail(PSGuiRenderer.fallback(), "guiRenderer(): nur auf dem Client verfuegbar.");
    }

    @Override
    public SyncResult<PSGuiInput> guiInput(int mouseX, int mouseY, int button, boolean leftDown, double scrollDelta, int lastKey, char lastChar) {
        // All mouse, button, scroll and key arguments are ignored; the failed result carries
        // PSGuiInput.fallback().
        return SyncResult.fail(PSGuiInput.fallback(), "guiInput(): nur auf dem Client verfuegbar.");
    }

    /**
     * Screen and scissor calls do nothing and isScreenOpen answers false, so opening and closing
     * screens leave no state behind.
     */
    @Override public void openScreen(PSScreen screen) { /* no-op */ }
    @Override public void closeScreen()               { /* no-op */ }
    @Override public void enableScissor(int x, int y, int w, int h) { /* no-op */ }
    @Override public void disableScissor()                          { /* no-op */ }
    @Override public boolean isScreenOpen()           { return false; }

    @Override
    public SyncResult<PSKeyBinding> registerKeyBinding(String translationKey, int glfwKey, String category, PSKeyContext context) {
        // Returns success with a fallback binding built from the given parameters, so registration
        // code proceeds, although nothing in this class attaches the binding to the game's input.
        return SyncResult.ok(PSKeyBinding.fallback(translationKey, glfwKey, category, context));
    }
}
