package de.vallenix.purelog.internal.puresync;

import de.vallenix.purelog.internal.puresync.command.PSCommandLifecycle;
import de.vallenix.purelog.internal.puresync.env.PSEnv;
import de.vallenix.purelog.internal.puresync.gui.PSScreen;
import de.vallenix.purelog.internal.puresync.input.PSGuiInput;
import de.vallenix.purelog.internal.puresync.input.PSKeyBinding;
import de.vallenix.purelog.internal.puresync.input.PSKeyContext;
import de.vallenix.purelog.internal.puresync.lifecycle.PSClientLifecycle;
import de.vallenix.purelog.internal.puresync.lifecycle.PSLifecycle;
import de.vallenix.purelog.internal.puresync.lifecycle.PSPlayerLifecycle;
import de.vallenix.purelog.internal.puresync.network.PSNetworkChannel;
import de.vallenix.purelog.internal.puresync.network.PSPlayer;
import de.vallenix.purelog.internal.puresync.render.PSFont;
import de.vallenix.purelog.internal.puresync.render.PSGuiRenderer;
import de.vallenix.purelog.internal.puresync.render.PSHudDraw;
import de.vallenix.purelog.internal.puresync.render.PSPose;
import de.vallenix.purelog.internal.puresync.resource.PSResource;
import de.vallenix.purelog.internal.puresync.state.PSWorldState;
import de.vallenix.purelog.internal.puresync.text.PSChatFormatting;
import de.vallenix.purelog.internal.puresync.text.PSClickEvent;
import de.vallenix.purelog.internal.puresync.text.PSComponent;
import de.vallenix.purelog.internal.puresync.text.PSHoverEvent;
import de.vallenix.purelog.internal.puresync.text.PSStyle;
import de.vallenix.purelog.internal.puresync.text.PSStyleOperator;

import java.util.List;

/**
 * Abstrakte Modlogik-Schnittstelle: public API. Mods erreichen die
 * loader-spezifischen Mechanismen ausschließlich über dieses Interface;
 * die meisten Aufrufe liefern ein {@link SyncResult}.
 */
public interface Sync {

    // ---------- Logging ----------

    void logTrace(String message);
    /**
     * Logging calls return void rather than a SyncResult, so a caller gets no result to check from
     * them.
     */
    void logDebug(String message);
    void logInfo(String message);
    void logWarn(String message);
    /**
     * Only the error level takes a Throwable; the other levels log the message alone.
     */
    void logError(String message, Throwable cause);

    // ---------- Server-side state ----------

    boolean isLocalServer();

    /** Does the local world exist? */
    boolean isInWorld();

    /** Online players as seen by the client; each entry is a string array. */
    List<String[]> getClientOnlinePlayers();

    /** Current keyboard locale. */
    String getKeyboardLocale();

    /** Has the matching server mod been detected? */
    boolean isServerModPresent();

    /** Sets whether the matching server mod is present. */
    void setServerModPresent(boolean present);

    /** Cancel the in-flight server-mod watchdog. */
    void cancelServerModWatchdog();

    // ---------- Text-Building ----------

    SyncResult<PSComponent> textEmpty();
    /**
     * A failed SyncResult still carries the implementation's fallback value, so check ok() before
     * trusting value() from any of these builders.
     */
    SyncResult<PSComponent> textLiteral(String text);
    SyncResult<PSComponent> textTranslatable(String key, Object... args);
    SyncResult<PSComponent> textAppend(PSComponent first, PSComponent second);
    SyncResult<PSComponent> textAppendString(PSComponent first, String suffix);
    SyncResult<PSComponent> textWithStyle(PSComponent t, PSStyle style);
    SyncResult<PSComponent> textWithFormatting(PSComponent t, PSChatFormatting fmt);
    SyncResult<PSComponent> textWithStyleOp(PSComponent t, PSStyleOperator op);

    // ---------- Resource ----------

    SyncResult<PSResource> resource(String namespace, String path);

    // ---------- Font / Pose ----------

    SyncResult<PSFont> font();
    /**
     * Font and pose are separate results that can fail independently; check ok() on each before
     * use.
     */
    SyncResult<PSPose> pose();

    // ---------- PSClickEvent / PSHoverEvent Builders ----------
    //
    // Returned object is the native click / hover event instance wrapped as
    // Object so the interface stays loader-free.

    SyncResult<Object> clickEventToNative(PSClickEvent clickEvent);
    /**
     * The Object value is loader-specific and only loader-side code can cast it, which keeps this
     * interface free of loader types.
     */
    SyncResult<Object> hoverEventToNative(PSHoverEvent hoverEvent);

    // ---------- Style factories ----------

    SyncResult<PSStyle> styleEmpty();

    // ---------- Window / Mouse / Screen ----------

    SyncResult<Integer> windowGuiScale();
    /**
     * Integer, Long and Double results are boxed, so unboxing value() throws NullPointerException
     * when an implementation passes null as the fail() fallback.
     */
    SyncResult<Integer> windowGuiWidth();
    SyncResult<Integer> windowGuiHeight();
    SyncResult<Integer> windowScreenWidth();
    SyncResult<Integer> windowScreenHeight();
    /**
     * Long because GLFW window handles are native pointers, the same library whose key codes
     * isGlfwKeyDown takes.
     */
    SyncResult<Long>    windowHandle();

    SyncResult<Double>  mouseGuiX();
    /**
     * Mouse position is in GUI coordinates, matching windowGuiWidth and windowGuiHeight rather
     * than the screen size.
     */
    SyncResult<Double>  mouseGuiY();

    /** Run a Runnable on the client main thread. */
    SyncResult<Boolean> runOnClientThread(Runnable step);

    /** Snapshot read of the loader-side client world state. */
    SyncResult<PSWorldState> clientWorldState();

    /** Set the clipboard text to {@code text}. */
    SyncResult<Boolean> setClipboard(String text);

    /** Whether the key with the given GLFW key code is currently held down. */
    boolean isGlfwKeyDown(int keyCode);

    // ---------- HUD Render ----------

    /** Returns a HUD render carrier. */
    SyncResult<PSHudDraw> hudDraw();

    /** Sets the current HUD pose object for nested render calls. */
    void setCurrentHudPose(Object pose);

    /** Counterpart of {@link #setCurrentHudPose(Object)}: clears the current HUD pose. */
    void clearCurrentHudPose();

    // ---------- Renderer / Input Builders ----------

    /** Builds a GUI renderer for the given loader-side render context. */
    SyncResult<PSGuiRenderer> guiRenderer(Object context);

    /** Builds a GUI input event from raw key / mouse values. */
    SyncResult<PSGuiInput> guiInput(
            int keyCode, int scanCode, int modifiers, boolean scrolldown,
            double mouseX, int scrollDelta, char codePoint);

    // ---------- Screen / Scissor ----------

    void openScreen(PSScreen screen);

    /**
     * Takes no argument, unlike openScreen, so it acts on the current screen rather than a given
     * one.
     */
    void closeScreen();

    /** Enables a scissor region; paired with {@link #disableScissor()}. */
    void enableScissor(int left, int top, int right, int bottom);

    /** Disables the scissor region enabled by {@link #enableScissor}. */
    void disableScissor();

    // ---------- Screen state ----------

    /** Is a screen currently open? */
    boolean isScreenOpen();

    // ---------- PSEnv-Familien-API ----------

    SyncResult<PSEnv> env();

    /** Drop the env() cache so the next read wraps the current instances. */
    void clearEnvCache();

    // ---------- PSKeyBinding builders ----------

    SyncResult<PSKeyBinding> registerKeyBinding(
            String name, int glfwKeyCode, String keyCategory, PSKeyContext ctx);

    // ---------- Network ----------

    SyncResult<PSNetworkChannel> network();

    /** All online players. */
    java.util.List<PSPlayer> allOnlinePlayers();

    /** Current client locale code. */
    String getClientLocale();

    /** Wrap a loader-side player object into a {@link PSPlayer}. */
    SyncResult<PSPlayer> wrapPlayer(Object handle);

    // ---------- Lifecycle ----------

    /** Common-Setup lifecycle. */
    SyncResult<PSLifecycle> lifecycle();

    /** Client lifecycle, including key mappings. */
    SyncResult<PSClientLifecycle> clientLifecycle();

    /** Command-Registration lifecycle. */
    SyncResult<PSCommandLifecycle> commandLifecycle();

    /** Player lifecycle. */
    SyncResult<PSPlayerLifecycle> playerLifecycle();
}
