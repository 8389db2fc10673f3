/*
 * Wires PureSync into Forge's lifecycle. startInit installs PureSync, adds mod-bus setup
 * listeners, and registers this class's static handlers on the Forge event bus. bootstrap also
 * creates an instance of a bootstrap class chosen by name through reflection. The setup handlers
 * run PSMod hooks: common ones are queued with enqueueWork, and client ones run together with
 * key-mapping registration. The tick and server start/stop handlers forward to SyncImpl; tick
 * handlers forward only at their END phase.
 */
package de.vallenix.purelog.internal.puresync.impl;

import de.vallenix.purelog.internal.puresync.PSMod;
import de.vallenix.purelog.internal.puresync.impl.client.SyncImplClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStartingEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Mod-Hooks für Forge.
 *
 * <p>Eventbus-Registrierung erfolgt über:
 * - {@link #startInit()} : installiert PureSync und registriert Mod-Bus Setup-Listener (Common/Client)
 * - {@link #bootstrap()} : ruft startInit() auf und lädt die Bootstrap-Klasse
 *
 * <p>Mehrfache Aufrufe sind unschädlich; Installation und Registrierung erfolgen nur einmal.
 */
public final class PureSyncMod {

    /**
     * Kept apart from PureSyncInit's flag, because registerForgeEvents is public and can be called
     * without startInit.
     */
    private static volatile boolean forgeEventsRegistered = false;

    private PureSyncMod() {
    }

    /** Hooks/Bindings installieren. Idempotent. */
    public static synchronized void startInit() {
        // 1) bindings and implementations (Network, etc.)
        PureSyncInit.install();

        // 2) Forge mod-bus listeners (common + client) once
        registerForgeEvents();
    }

    /** Initialisiert PureSync und instanziiert die beim Build eingesetzte Bootstrap-Klasse. */
    public static void bootstrap() {
        // bootstrap itself is not synchronized. Repeated calls cost nothing in startInit, but each
        // one that gets past the name check creates a new bootstrap instance.
        startInit();

        try {
            final String bootstrapClassName = "de.vallenix.purelog." + "@MODBOOTSTRAPCLASS@";
            // An '@' cannot appear in a Java class name, so the method prints an error and returns
            // before any class lookup.
            if (bootstrapClassName.contains("@")) {
                System.err.println("[PureSync] FEHLER: Platzhalter nicht ersetzt: '" + bootstrapClassName + "'.");
                return;
            }
            Class<?> cls = Class.forName("de.vallenix.purelog." + "@MODBOOTSTRAPCLASS@");
            // Needs a no-argument constructor it can access. Any exception from it, or from
            // looking it up, reaches the Throwable branch and is printed to stderr, not rethrown.
            cls.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            System.err.println("[PureSync] Bootstrap-Klasse nicht gefunden: " + "de.vallenix.purelog." + "@MODBOOTSTRAPCLASS@");
        } catch (Throwable t) {
            System.err.println("[PureSync] Bootstrap-Klasse warf Exception: " + t);
            t.printStackTrace();
        }
    }

    /** Forge-Eventbus-Listener registrieren (idempotent). */
    public static synchronized void registerForgeEvents() {
        if (forgeEventsRegistered) {
            return;
        }
        forgeEventsRegistered = true;

        // FMLJavaModLoadingContext.get() gives the context of the mod Forge is loading at that
        // moment, so this must run while Forge constructs the mod.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(PureSyncMod::onCommonSetup);

        // The client setup listener is added only on a client, so PSMod's client hooks and
        // SyncImplClient are never touched on a dedicated server.
        DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> modBus.addListener(PureSyncMod::onClientSetup)
        );

        // Forge EVENT_BUS registrieren
        MinecraftForge.EVENT_BUS.register(PureSyncMod.class);
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the hook on the main thread after the setup event, because setup
        // handlers can run in parallel off that thread.
        event.enqueueWork(PSMod::installCommonSetupHooks);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // Each step has its own try block, so a failure in the client hooks still lets key
        // mappings register; errors go to stderr, not to PSLog.
        try {
            PSMod.installClientHooks();
        } catch (Throwable t) {
            System.err.println("[PureSync] installClientHooks warf Exception: " + t);
        }

        // Tastenbelegung registrieren (KeyMapping)
        try {
            SyncImplClient.fireRegisterKeyMappings(null);
        } catch (Throwable t) {
            System.err.println("[PureSync] fireRegisterKeyMappings warf Exception: " + t);
        }
    }

    @SubscribeEvent
    public static void onClientTickEvent(TickEvent.ClientTickEvent event) {
        // Forge fires START and END each client tick; returning on START makes fireClientTick run
        // once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        SyncImpl.fireClientTick();
    }

    @SubscribeEvent
    public static void onServerTickEvent(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            // Nur am Tick-Ende
            return;
        }

        // As on the client, the server tick hook runs once per tick.
        SyncImpl.fireServerTick();
    }

    @SubscribeEvent
    public static void onServerStartingEvent(FMLServerStartingEvent event) {

        // Forwards the server-starting phase so SyncImpl can react before the server begins
        // ticking.
        SyncImpl.fireServerStarting();
    }

    @SubscribeEvent
    public static void onServerStartedEvent(FMLServerStartedEvent event) {
    }

    @SubscribeEvent
    public static void onServerStoppingEvent(FMLServerStoppingEvent event) {

        // Forwards the start of server shutdown to SyncImpl.
        SyncImpl.fireServerStopping();
    }

}
