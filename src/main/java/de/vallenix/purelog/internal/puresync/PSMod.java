package de.vallenix.purelog.internal.puresync;

import de.vallenix.purelog.internal.puresync.impl.input.PSIKeyBindingAdapter;
import de.vallenix.purelog.internal.puresync.lifecycle.PSClientLifecycle;
import de.vallenix.purelog.internal.puresync.lifecycle.PSLifecycle;
import de.vallenix.purelog.internal.puresync.log.PSLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loader-agnostic mod entry point. PSMod never refers to the concrete mod
 * class at compile time; it invokes the lifecycle methods of
 * {@code de.vallenix.purelog.internal.puresync.impl.PureSyncMod} reflectively by
 * class name.
 *
 * <h2>Pre-init keybindings</h2>
 * <p>{@link #enqueueKeyBinding(PSIKeyBindingAdapter)} buffers keybindings
 * until {@link #installClientHooks()} runs, which installs them. Keybindings
 * arriving after the client hooks are installed are rejected.
 *
 * <h2>Idempotency</h2>
 * <p>All lifecycle methods are idempotent — calling them twice does not
 * double-init or double-register.
 */
public final class PSMod {

    private static final Logger LOGGER = LogManager.getLogger("PureSync");

    private static volatile boolean initialized = false;
    private static volatile boolean clientHooksInstalled = false;

    /**
     * Wird waehrend {@link #installClientHooks()} gesetzt und blockt
     * rekursive Aufrufe; {@link #clientHooksInstalled} wird erst ganz am
     * Ende der Installation gesetzt.
     */
    private static volatile boolean clientHooksInstalling = false;

    private static volatile boolean serverHooksInstalled = false;
    private static volatile boolean commonSetupHooksInstalled = false;

    /**
     * Keybindings, die registriert wurden, BEVOR {@link #installClientHooks()}
     * lief. Dort werden sie via {@code PureSync.installKeyBinding} installiert.
     */
    private static final List<PSIKeyBindingAdapter> PENDING_KEYBINDINGS = new CopyOnWriteArrayList<>();

    /**
     * Rejection-Handler, die PSMod beim Ablehnen eines Keybindings mit der
     * Rejection-Message fuettert.
     */
    private static final List<Consumer<String>> REJECTION_HANDLERS = new CopyOnWriteArrayList<>();

    private PSMod() {
        // Nur statische Methoden.
    }

    // ─────────────────── Init / client / common-setup ───────────────────

    /**
     * Initialisiert einmalig: schaltet die PSLog-Diagnostik ab und ruft
     * {@code PureSyncMod.startInit()} per Reflection auf. Idempotent.
     */
    public static void startInit() {
        if (initialized) {
            return;
        }
        // Set before the reflective call, so a failing PureSyncMod.startInit is logged once and
        // never retried by later calls.
        initialized = true;

        try {
            // Diagnostics are switched off before PureSyncMod.startInit runs. A throw here must
            // not stop the reflective call below.
            PSLog.setDiagnosticsEnabled(false);
        } catch (Throwable _t) {
            // diagnostics flag setter ist hier unkritisch
        }

        // Reflection auf PureSyncMod — PSMod ist ausschliesslich Bindeglied.
        try {
            Class<?> cls = Class.forName("de.vallenix.purelog.internal.puresync.impl.PureSyncMod");
            java.lang.reflect.Method m = cls.getMethod("startInit");
            // The null receiver means startInit must be static. Exceptions thrown inside it arrive
            // wrapped in InvocationTargetException, whose cause holds the original error.
            m.invoke(null);
        } catch (ClassNotFoundException e) {
            LOGGER.error("[PureSync] PSMod.startInit(): PureSyncMod-Klasse nicht gefunden: " + e);
            logError("[PureSync] PSMod.startInit(): PureSyncMod-Klasse nicht gefunden. Layer falsch zusammengebaut?", e);
        } catch (Throwable t) {
            LOGGER.error("[PureSync] PSMod.startInit(): PureSyncMod.startInit() warf Exception: " + t, t);
            logError("[PureSync] PSMod.startInit(): PureSyncMod.startInit() warf Exception", t);
        }
    }

    /**
     * Client-Init: installiert zuerst die Client-Hooks (inklusive der
     * gepufferten Keybindings) und ruft dann
     * {@code PureSyncMod.startInitClient()} per Reflection auf.
     */
    public static void startInitClient() {
        // Runs first so buffered keybindings are installed before PureSyncMod.startInitClient;
        // once the hooks are installed, keybindings enqueued from there are rejected. If startInit
        // has not run, nothing is installed but the reflective call below still happens.
        installClientHooks();

        try {
            Class<?> cls = Class.forName("de.vallenix.purelog.internal.puresync.impl.PureSyncMod");
            java.lang.reflect.Method m = cls.getMethod("startInitClient");
            m.invoke(null);
        } catch (ClassNotFoundException e) {
            LOGGER.error("[PureSync] PSMod.startInitClient(): PureSyncMod-Klasse nicht gefunden: " + e);
            logError("[PureSync] PSMod.startInitClient(): PureSyncMod-Klasse nicht gefunden. Layer falsch zusammengebaut?", e);
        } catch (Throwable t) {
            LOGGER.error("[PureSync] PSMod.startInitClient(): PureSyncMod.startInitClient() warf Exception: " + t, t);
            logError("[PureSync] PSMod.startInitClient(): PureSyncMod.startInitClient() warf Exception", t);
        }
    }

    /**
     * Mod-facing API: Keybindings registrieren. Sammelt Aufrufe, bis
     * {@link #installClientHooks()} läuft; danach werden neue Aufrufe
     * abgelehnt.
     *
     * @param adapter ein vom Mod-Code konstruierter {@link PSIKeyBindingAdapter}
     * @return {@code true}, wenn das Binding in die Queue gestellt wurde;
     *         {@code false}, wenn {@code adapter} {@code null} ist oder das
     *         Binding abgelehnt wurde
     */
    public static boolean enqueueKeyBinding(PSIKeyBindingAdapter adapter) {
        if (adapter == null) {
            return false;
        }
        // While installation is in progress, enqueuing is still accepted; clientHooksInstalled
        // only turns true after the pending queue has been processed.
        if (clientHooksInstalled && !clientHooksInstalling) {
            // Nach der Installation: nicht still verwerfen, sondern ablehnen
            // und klar loggen.
            String msg = "[PureSync] PSKeyBinding.register nach installClientHooks() — "
                    + "abgelehnt (KeyBinding kann nicht mehr registriert werden): "
                    + adapter.translationKey();
            logWarn(msg);
            // The adapter and every rejection handler receive the same message.
            adapter.reject(msg);
            notifyRejection(msg);
            return false;
        }
        // There is no duplicate check, so the same adapter enqueued twice is passed to
        // installKeyBinding twice.
        PENDING_KEYBINDINGS.add(adapter);
        return true;
    }

    /**
     * Mod-facing API: registriert einen Rejection-Handler. Wird aufgerufen,
     * wenn ein Keybinding abgelehnt wird oder seine Installation fehlschlaegt.
     *
     * @param handler wird mit dem Rejection-Reason-String gefeuert;
     *                {@code null} wird ignoriert.
     */
    public static void onRejection(Consumer<String> handler) {
        if (handler != null) {
            // Handlers are never removed, and one added twice is called twice per rejection. The
            // copy-on-write list lets registration run while notifyRejection iterates.
            REJECTION_HANDLERS.add(handler);
        }
    }

    /**
     * Feuert alle registrierten Rejection-Handler mit der gegebenen Message.
     * Isolation pro Handler: ein gebrochener Handler stoppt andere nicht.
     */
    private static void notifyRejection(String message) {
        // Iterates a snapshot, so a handler added during notification is first called on the next
        // rejection.
        for (Consumer<String> handler : REJECTION_HANDLERS) {
            try {
                handler.accept(message);
            } catch (Throwable _t) {
                // Geschluckt, damit ein gebrochener Handler andere nicht stoppt.
            }
        }
    }

    /**
     * Feuert Common-Setup einmalig auf dem {@code lifecycle()}-Objekt von
     * PureSync. Das Flag wird auch gesetzt, wenn der Aufruf vor
     * {@link #startInit()} erfolgt; Mehrfach-Aufrufe bleiben no-ops.
     */
    public static void installCommonSetupHooks() {
        if (commonSetupHooksInstalled) return;
        // Set before the initialized check, so a call before startInit still marks common setup as
        // done and it does not fire later.
        commonSetupHooksInstalled = true;

        if (!initialized) {
            logError("[PureSync] installCommonSetupHooks vor startInit", null);
            return;
        }

        try {
            PSLifecycle lc = PureSync.lifecycle();
            if (lc != null) {
                lc.fireCommonSetup();
            }
        } catch (Throwable t) {
            logError("[PureSync] installCommonSetupHooks warf Exception", t);
        }
    }

    /**
     * Installiert die Client-Hooks einmalig. Arbeitsschritte in dieser
     * Reihenfolge:
     * <ol>
     *   <li>Common-Setup via {@link #installCommonSetupHooks()}.</li>
     *   <li>{@code fireKeyMappings()} auf dem {@code clientLifecycle()}.</li>
     *   <li>Installiert alle Eintraege aus {@link #PENDING_KEYBINDINGS} via
     *       {@code PureSync.installKeyBinding}; fehlgeschlagene werden
     *       abgelehnt. Die Queue wird danach geleert.</li>
     *   <li>Setzt {@link #clientHooksInstalled}.</li>
     * </ol>
     */
    public static void installClientHooks() {
        if (clientHooksInstalled) return;
        if (clientHooksInstalling) {
            // Blockt rekursive Aufrufe waehrend der laufenden Installation.
            return;
        }
        clientHooksInstalling = true;

        if (!initialized) {
            // Reset before returning so that installClientHooks can run again once startInit has
            // been called.
            clientHooksInstalling = false;
            logError("[PureSync] installClientHooks vor startInit", null);
            return;
        }

        // Client-setup implies common-setup being out of the way first.
        installCommonSetupHooks();

        try {
            PSClientLifecycle clc = PureSync.clientLifecycle();
            if (clc != null) {
                // Fires before the pending loop, so keybindings enqueued by key-mapping listeners
                // are still in the queue and get installed.
                clc.fireKeyMappings();
            }
        } catch (Throwable t) {
            logError("[PureSync] installClientHooks: fireKeyMappings warf Exception", t);
        }

        // Jede Exception ist pro Keybinding isoliert.
        for (PSIKeyBindingAdapter pending : PENDING_KEYBINDINGS) {
            try {
                PureSync.installKeyBinding(pending);
            } catch (Throwable t) {
                String msg = "[PureSync] installClientHooks: installKeyBinding warf Exception: "
                        + pending.translationKey() + " — " + t.getMessage();
                logError(msg, t);
                pending.reject(msg);
                notifyRejection(msg);
            }
        }
        // Cleared after the loop, so installed and rejected bindings alike are dropped and the
        // queue is empty once installation ends.
        PENDING_KEYBINDINGS.clear();

        clientHooksInstalling = false;
        clientHooksInstalled = true;
    }

    // ─────────────────── Server hooks ───────────────────

    /**
     * Markiert die Server-Hooks als installiert; derzeit werden keine
     * Server-Hooks installiert.
     */
    public static void installServerHooks() {
        if (serverHooksInstalled) return;
        // As with common setup, the flag is set even when startInit has not run, so the error is
        // logged only once.
        serverHooksInstalled = true;
        if (!initialized) {
            logError("[PureSync] installServerHooks vor startInit", null);
            return;
        }
    }

    /**
     * Public helper, der den Common-Setup-Pfad ausloest; delegiert an
     * {@link #installCommonSetupHooks()}.
     */
    public static void fireCommonSetup() {
        installCommonSetupHooks();
    }

    // ─────────────────── Status-Accessoren ───────────────────

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean areClientHooksInstalled() {
        return clientHooksInstalled;
    }

    public static boolean areServerHooksInstalled() {
        return serverHooksInstalled;
    }

    public static boolean areCommonSetupHooksInstalled() {
        return commonSetupHooksInstalled;
    }

    // ─────────────────── PSLog-Bridge-Helfer ───────────────────
    //
    // Warn/Error fliessen direkt durch PSLog.
    // Wenn PSLog warf, faellt auf System.err zurueck.

    private static void logWarn(String message) {
        try {
            PSLog.warn(message);
        } catch (Throwable _t) {
            System.err.println(message);
        }
    }

    private static void logError(String message, Throwable cause) {
        try {
            // cause may be null, as in the calls logged before startInit. If PSLog itself throws,
            // the message and stack trace go to System.err instead.
            PSLog.error(message, cause);
        } catch (Throwable _t) {
            System.err.println(message);
            if (cause != null) {
                cause.printStackTrace();
            }
        }
    }

}
