/*
 * Client-side implementation of the sync layer. The constructor creates concrete factories and
 * backends, and most methods forward to one of those backends. When a backend accessor returns
 * null or a call throws, a method answers with a default value or a failed SyncResult carrying a
 * fallback object. Two pieces of state link the methods. The static FORGE_KEYS list is filled by
 * registerKeyBinding and read by fireRegisterKeyMappings. The instance field currentHudPose is set
 * and then cleared around each HUD overlay pass in renderHudOverlays. The static Forge glue
 * methods look up the singleton through SyncImpl.instance() and act only when it is a
 * SyncImplClient.
 */
package de.vallenix.purelog.internal.puresync.impl.client;

import com.mojang.blaze3d.matrix.MatrixStack;

import de.vallenix.purelog.internal.puresync.SyncResult;
import de.vallenix.purelog.internal.puresync.env.PSEnv;
import de.vallenix.purelog.internal.puresync.gui.PSScreen;
import de.vallenix.purelog.internal.puresync.impl.SyncImpl;
import de.vallenix.purelog.internal.puresync.impl.command.PSCommandFactoryImpl;
import de.vallenix.purelog.internal.puresync.impl.input.PSIInputBackendImpl;
import de.vallenix.purelog.internal.puresync.impl.input.PSIKeyBindingAdapter;
import de.vallenix.purelog.internal.puresync.impl.input.PSIKeyBindingBackendImpl;
import de.vallenix.purelog.internal.puresync.impl.network.PSNetworkFactoryImpl;
import de.vallenix.purelog.internal.puresync.impl.player.PSPlayerFactoryImpl;
import de.vallenix.purelog.internal.puresync.impl.pose.PSPoseFactoryImpl;
import de.vallenix.purelog.internal.puresync.impl.render.PSIFontAdapter;
import de.vallenix.purelog.internal.puresync.impl.render.PSIFontBackendImpl;
import de.vallenix.purelog.internal.puresync.impl.render.PSIGuiRenderBackendImpl;
import de.vallenix.purelog.internal.puresync.impl.render.PSIGuiRendererAdapter;
import de.vallenix.purelog.internal.puresync.impl.render.PSIHudBackendImpl;
import de.vallenix.purelog.internal.puresync.impl.render.PSIHudDrawAdapter;
import de.vallenix.purelog.internal.puresync.impl.screen.PSIScreenBackendImpl;
import de.vallenix.purelog.internal.puresync.impl.text.PSComponentFactoryImpl;
import de.vallenix.purelog.internal.puresync.impl.window.PSIWindowBackendImpl;
import de.vallenix.purelog.internal.puresync.input.PSGuiInput;
import de.vallenix.purelog.internal.puresync.input.PSKeyBinding;
import de.vallenix.purelog.internal.puresync.input.PSKeyContext;
import de.vallenix.purelog.internal.puresync.lifecycle.PSClientLifecycle;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.internal.puresync.render.PSFont;
import de.vallenix.purelog.internal.puresync.render.PSGuiRenderer;
import de.vallenix.purelog.internal.puresync.render.PSHudDraw;
import de.vallenix.purelog.internal.puresync.render.PSPose;
import de.vallenix.purelog.internal.puresync.state.PSWorldState;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;

public final class SyncImplClient extends SyncImpl {

    /**
     * Native key binding objects collected across all instances. The copy-on-write list lets
     * fireRegisterKeyMappings iterate over a snapshot while registerKeyBinding may still be
     * appending.
     */
    private static final List<Object> FORGE_KEYS = new CopyOnWriteArrayList<>();

    /**
     * Pose stack for the HUD pass in progress, held as Object. hudDraw fails while it is null, so
     * it is only usable between setCurrentHudPose and clearCurrentHudPose.
     */
    private Object currentHudPose = null;

    /**
     * The HUD backend is built from the render and font backend fields, so those two must be
     * assigned before it; reordering these lines would hand it whatever those fields held earlier.
     */
    public SyncImplClient() {
        componentFactory = new PSComponentFactoryImpl();
        playerFactory = new PSPlayerFactoryImpl();
        poseFactory = new PSPoseFactoryImpl();
        networkFactory = new PSNetworkFactoryImpl();
        commandFactory = new PSCommandFactoryImpl();
        psiRenderBackend = new PSIGuiRenderBackendImpl();
        psiFontBackend = new PSIFontBackendImpl();
        psiHudBackend = new PSIHudBackendImpl(psiRenderBackend, psiFontBackend);
        psiScreenBackend = new PSIScreenBackendImpl();
        psiKeyBindingBackend = new PSIKeyBindingBackendImpl();
        psiInputBackend = new PSIInputBackendImpl();
        psiWindowBackend = new PSIWindowBackendImpl();
    }

    // ===== Window Flags =====

    @Override
    public boolean isLocalServer() {
        // Reports false when no window backend is available, as do the other boolean window and
        // screen queries.
        return psiWindowBackend() != null && psiWindowBackend().isLocalServer();
    }

    @Override
    public boolean isInWorld() {
        return psiWindowBackend() != null && psiWindowBackend().isInWorld();
    }

    @Override
    public List<String[]> getClientOnlinePlayers() {
        // With no window backend this returns an empty list rather than null, so callers can
        // iterate without a check.
        return psiWindowBackend() == null
                ? Collections.emptyList()
                : psiWindowBackend().clientOnlinePlayers();
    }

    @Override
    public String getKeyboardLocale() {
        // Falls back to the "en_us" locale when no window backend exists; getClientLocale does the
        // same.
        return psiWindowBackend() == null ? "en_us" : psiWindowBackend().keyboardLocale();
    }

    @Override
    public String getClientLocale() {
        return psiWindowBackend() == null ? "en_us" : psiWindowBackend().clientLocale();
    }

    // ===== Font =====

    @Override
    public SyncResult<PSFont> font() {
        // Any Throwable from the backend or pose lookup becomes a failed result carrying
        // PSFont.fallback() and the exception message.
        try {
            if (psiFontBackend() == null) {
                return SyncResult.fail(PSFont.fallback(), "fontBackend null");
            }
            SyncResult<PSPose> pr = pose();
            // A failed pose lookup does not fail the font: the adapter is built with
            // PSPose.fallback() and the result is still ok.
            PSPose p = pr.ok() ? pr.value() : PSPose.fallback();
            return SyncResult.ok(new PSIFontAdapter(psiFontBackend(), p));
        } catch (Throwable t) {
            return SyncResult.fail(PSFont.fallback(), "font(): " + t.getMessage());
        }
    }

    // ===== Window =====

    @Override
    public SyncResult<Integer> windowGuiScale() {
        // Size queries report ok even without a backend, using defaults. For example, with no
        // window backend, windowGuiScale gives ok(1) and windowGuiWidth gives ok(320).
        return SyncResult.ok(psiWindowBackend() == null ? 1 : psiWindowBackend().guiScale());
    }

    @Override
    public SyncResult<Integer> windowGuiWidth() {
        return SyncResult.ok(psiWindowBackend() == null ? 320 : psiWindowBackend().guiWidth());
    }

    @Override
    public SyncResult<Integer> windowGuiHeight() {
        return SyncResult.ok(psiWindowBackend() == null ? 240 : psiWindowBackend().guiHeight());
    }

    @Override
    public SyncResult<Integer> windowScreenWidth() {
        return SyncResult.ok(psiWindowBackend() == null ? 320 : psiWindowBackend().screenWidth());
    }

    @Override
    public SyncResult<Integer> windowScreenHeight() {
        return SyncResult.ok(psiWindowBackend() == null ? 240 : psiWindowBackend().screenHeight());
    }

    @Override
    public SyncResult<Long> windowHandle() {
        // A handle of 0L stands in for the native window handle when there is no backend.
        return SyncResult.ok(psiWindowBackend() == null ? 0L : psiWindowBackend().windowHandle());
    }

    @Override
    public SyncResult<Double> mouseGuiX() {
        return SyncResult.ok(psiWindowBackend() == null ? 0d : psiWindowBackend().mouseGuiX());
    }

    @Override
    public SyncResult<Double> mouseGuiY() {
        return SyncResult.ok(psiWindowBackend() == null ? 0d : psiWindowBackend().mouseGuiY());
    }

    @Override
    public SyncResult<Boolean> runOnClientThread(Runnable task) {
        // Unlike the size queries, this fails with false when there is no backend. A true result
        // only means the task was handed to the backend.
        if (psiWindowBackend() == null)
            return SyncResult.fail(false, "windowBackend null");
        psiWindowBackend().runOnClientThread(task);
        return SyncResult.ok(true);
    }

    @Override
    public SyncResult<PSWorldState> clientWorldState() {
        // NO_WORLD is reported when no window backend can describe the client world.
        return SyncResult
                .ok(psiWindowBackend() == null ? PSWorldState.NO_WORLD : psiWindowBackend().clientWorldState());
    }

    @Override
    public SyncResult<Boolean> setClipboard(String text) {
        // Same contract as runOnClientThread: it fails with false when there is no backend and
        // returns ok(true) after delegating.
        if (psiWindowBackend() == null)
            return SyncResult.fail(false, "windowBackend null");
        psiWindowBackend().setClipboard(text);
        return SyncResult.ok(true);
    }

    @Override
    public boolean isGlfwKeyDown(int glfwKey) {
        return psiWindowBackend() != null && psiWindowBackend().isGlfwKeyDown(glfwKey);
    }

    // ===== HUD =====

    @Override
    public SyncResult<PSHudDraw> hudDraw() {
        // Succeeds only when a HUD backend exists and a pose has been set. Outside
        // renderHudOverlays the pose is normally null, so callers get a failed result with
        // PSHudDraw.fallback().
        try {
            if (psiHudBackend() == null) {
                return SyncResult.fail(PSHudDraw.fallback(), "hudBackend null");
            }
            if (currentHudPose == null) {
                return SyncResult.fail(PSHudDraw.fallback(), "Kein HUD-Pose gesetzt.");
            }
            return SyncResult.ok(new PSIHudDrawAdapter(psiHudBackend(), currentHudPose));
        } catch (Throwable t) {
            return SyncResult.fail(PSHudDraw.fallback(), "hudDraw(): " + t.getMessage());
        }
    }

    @Override
    public void setCurrentHudPose(Object poseStack) {
        // Only a MatrixStack is stored. Any other argument, including null, is ignored silently
        // and leaves the previous pose in place.
        if (poseStack instanceof MatrixStack) {
            this.currentHudPose = (MatrixStack) poseStack;
        }
    }

    @Override
    public void clearCurrentHudPose() {
        this.currentHudPose = null;
    }

    // ===== Client-only Lifecycle interne Fire-Methoden =====

    public void firePlayerLoginInternal(PSPlayer player) {
        // Instance wrappers around the static lifecycle fire methods of SyncImpl, used by the
        // static event glue below.
        SyncImpl.firePlayerLogin(player);
    }

    public void firePlayerLogoutInternal(PSPlayer player) {
        SyncImpl.firePlayerLogout(player);
    }

    // ===== GUI =====

    @Override
    public SyncResult<PSGuiRenderer> guiRenderer(Object pose) {
        // The pose is only null-checked here and not type-checked, unlike setCurrentHudPose. It is
        // passed as-is to the renderer adapter.
        try {
            if (pose == null) {
                return SyncResult.fail(PSGuiRenderer.fallback(), "pose null");
            }
            if (psiRenderBackend() == null) {
                return SyncResult.fail(PSGuiRenderer.fallback(), "renderBackend null");
            }
            return SyncResult.ok(new PSIGuiRendererAdapter(psiRenderBackend(), pose));
        } catch (Throwable t) {
            return SyncResult.fail(PSGuiRenderer.fallback(), "guiRenderer(): " + t.getMessage());
        }
    }

    @Override
    public SyncResult<PSGuiInput> guiInput(
            int mouseX,
            int mouseY,
            int button,
            boolean leftDown,
            double scrollDelta,
            int lastKey,
            char lastChar) {
        if (psiInputBackend() == null)
            return SyncResult.fail(PSGuiInput.fallback(), "inputBackend null");
        // All input values are forwarded unchanged to the backend, which builds the input object.
        return SyncResult.ok(psiInputBackend().createInput(mouseX, mouseY, button, leftDown, scrollDelta, lastKey, lastChar));
    }

    // ===== Screen =====

    @Override
    public void openScreen(PSScreen screen) {
        // Screen and scissor operations do nothing when no screen backend exists.
        if (psiScreenBackend() != null)
            psiScreenBackend().openScreen(screen);
    }

    @Override
    public void closeScreen() {
        if (psiScreenBackend() != null)
            psiScreenBackend().closeScreen();
    }

    @Override
    public void enableScissor(int x, int y, int w, int h) {
        if (psiScreenBackend() != null)
            psiScreenBackend().enableScissor(x, y, w, h);
    }

    @Override
    public void disableScissor() {
        if (psiScreenBackend() != null)
            psiScreenBackend().disableScissor();
    }

    @Override
    public boolean isScreenOpen() {
        return psiScreenBackend() != null && psiScreenBackend().isScreenOpen();
    }

    // ===== env (Client liefert die Locale) =====

    @Override
    public SyncResult<PSEnv> env() {
        // Unlike the other factory methods, a failure here carries null as its value, not a
        // fallback object.
        try {
            return SyncResult.ok(new ClientEnvImpl());
        } catch (Throwable t) {
            return SyncResult.fail(null, "env(): " + t.getMessage());
        }
    }

    /**
     * Environment whose client locale follows the outer instance's getClientLocale, so it follows
     * the window backend and falls back to "en_us" when there is none.
     */
    final class ClientEnvImpl extends PSEnvImpl {
        @Override
        public String getClientLocale() {
            return SyncImplClient.this.getClientLocale();
        }
    }

    // ===== KeyBindings =====

    @Override
    public SyncResult<PSKeyBinding> registerKeyBinding(
            String translationKey,
            int glfwKey,
            String category,
            PSKeyContext context) {
        // The backend creates the native binding. A non-null result is remembered in FORGE_KEYS so
        // a later fireRegisterKeyMappings call registers it with Forge. The adapter is returned
        // even when the native object is null.
        try {
            if (psiKeyBindingBackend() == null) {
                return SyncResult.fail(
                        PSKeyBinding.fallback(translationKey, glfwKey, category, context),
                        "keyBindingBackend null");
            }
            Object nativeKb = psiKeyBindingBackend().register(translationKey, glfwKey, category, context);
            if (nativeKb != null) {
                FORGE_KEYS.add(nativeKb);
            }
            return SyncResult
                    .ok(new PSIKeyBindingAdapter(psiKeyBindingBackend(), nativeKb, translationKey, glfwKey, category, context));
        } catch (Throwable t) {
            // Any Throwable yields a fallback binding built from the same arguments, so callers
            // still receive a usable object.
            return SyncResult.fail(
                    PSKeyBinding.fallback(translationKey, glfwKey, category, context),
                    "registerKeyBinding(): " + t.getMessage());
        }
    }

    // ================================================================
    //  ===== Forge-Glue ===============================================
    // ================================================================

    public static void fireRegisterKeyMappings(Object event) {
        // Registers every collected KeyBinding with ClientRegistry and skips entries of other
        // types. Bindings added by registerKeyBinding after this call are not registered by it.
        for (Object kb : FORGE_KEYS) {
            if (kb instanceof KeyBinding) {
                ClientRegistry.registerKeyBinding((KeyBinding) kb);
            }
        }
    }

    /**
     * Draws every registered HUD overlay for one overlay event. It returns early for a null event,
     * a non-client singleton, a failed or null lifecycle, or a lifecycle that is not a
     * PSClientLifecycleImpl, because the overlay map is read from that type.
     */
    public static void renderHudOverlays(RenderGameOverlayEvent.Post event) {
        if (event == null)
            return;

        SyncImpl i = SyncImpl.instance();
        if (!(i instanceof SyncImplClient))
            return;
        SyncImplClient client = (SyncImplClient) i;

        SyncResult<PSClientLifecycle> r = client.clientLifecycle();
        if (!r.ok() || r.value() == null)
            return;
        if (!(r.value() instanceof PSClientLifecycleImpl))
            return;
        PSClientLifecycleImpl impl = (PSClientLifecycleImpl) r.value();

        // The pose must be set before hudDraw is called, otherwise hudDraw fails for lack of a
        // pose.
        client.setCurrentHudPose(event.getMatrixStack());

        try {
            // value() is taken even when the result failed, so overlays may receive the fallback
            // draw; only a null value ends the pass.
            PSHudDraw draw = client.hudDraw().value();
            if (draw == null)
                return;

            // Overlays run in the map's iteration order and null renderers are skipped. Each call
            // has its own catch so that one throwing overlay does not stop the rest.
            for (Map.Entry<String, Consumer<PSHudDraw>> e : impl.hudOverlays().entrySet()) {
                Consumer<PSHudDraw> renderer = e.getValue();
                if (renderer == null)
                    continue;
                try {
                    renderer.accept(draw);
                } catch (Throwable ignored) {
                }
            }
        } finally {
            // Clearing in finally resets the pose after every pass, including the early return and
            // any exception, so hudDraw fails again outside the event.
            client.clearCurrentHudPose();
        }
    }

    /**
     * Static entry points for event handlers that forward to the inherited client lifecycle fire
     * methods.
     */
    public static void fireClientLoginFromEvent() {
        fireClientLogin();
    }

    public static void fireClientLogoutFromEvent() {
        fireClientLogout();
    }

    /**
     * Konvertiert den nativen Spieler zu PSPlayer und feuert den Login-Lifecycle.
     */
    public static void firePlayerLoginFromEvent(Object nativePlayer) {
        // Ignored when the singleton is not the client implementation.
        SyncImpl i = SyncImpl.instance();
        if (!(i instanceof SyncImplClient))
            return;
        SyncImplClient c = (SyncImplClient) i;
        SyncResult<PSPlayer> w = c.wrapPlayer(nativePlayer);
        // Nothing is fired when the native player cannot be wrapped or wraps to null.
        if (!w.ok() || w.value() == null)
            return;
        c.firePlayerLoginInternal(w.value());
    }

    /**
     * Mirror of firePlayerLoginFromEvent for logout: it applies the same singleton check and
     * wrapping guard, then fires the logout lifecycle.
     */
    public static void firePlayerLogoutFromEvent(Object nativePlayer) {
        SyncImpl i = SyncImpl.instance();
        if (!(i instanceof SyncImplClient))
            return;
        SyncImplClient c = (SyncImplClient) i;
        SyncResult<PSPlayer> w = c.wrapPlayer(nativePlayer);
        if (!w.ok() || w.value() == null)
            return;
        c.firePlayerLogoutInternal(w.value());
    }
}
