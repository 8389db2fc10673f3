/*
 * Draws a one-line HUD box that counts error, warning, info and debug/trace entries from the
 * mirrored server log, with a blinking warning icon added while server NotAus is active.
 * refreshIfDue rebuilds the shared static cachedCounts at most once per interval, and render,
 * measureWidth and the plain-text builder all read that cache. resetCounters stores a timestamp
 * that raises the counting cutoff until clearReset removes it. measureWidth, measureHeight and
 * absolutePositionFor repeat render's size and anchor arithmetic, so callers can size and place
 * the box without drawing it.
 */
package de.vallenix.purelog.client.overlay;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogOverlaySource;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.OverlayAnchor;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.core.ServerVisibility;
import de.vallenix.purelog.core.SettingsSaver;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSHudDraw;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

import java.nio.file.Path;
import java.util.List;

/**
 * Live counters overlay for the server log (PureSync primitives, separate settings,
 * own visibility flag).
 *
 * <p>Data source: {@link ClientServerLogMirror#snapshot(String)} for the
 * source file chosen in {@link LogSettings#getOverlayServerSource()}.
 *
 * <p>Counts are rescanned at most once per {@code REFRESH_INTERVAL_MS}.
 */
public final class LogOverlayServer {

    // --- Colors ---
    private static final int COLOR_ERROR     = 0xFFFF5555;
    private static final int COLOR_WARN      = 0xFFFFAA00;
    private static final int COLOR_INFO      = 0xFFFFFFFF;
    private static final int COLOR_DEBUG     = 0xFF55FFFF;

    private static final int BASE_ICON_SIZE = 16;
    private static final int BASE_PAD       = 2;
    private static final int RAW_ICON_GAP   = 4;

    private static final long REFRESH_INTERVAL_MS = 1000L;
    private static final long BLINK_PERIOD_MS     = 500L;
    private static final float BLINK_ALPHA_HIGH   = 1.0f;

    private static final float BLINK_ALPHA_LOW    = 0.3f;

    /**
     * Zero forces a rescan on the next render, because now minus 0 always exceeds the interval.
     */
    private static long lastRefreshMs = 0L;
    private static Counts cachedCounts = new Counts();
    /**
     * Zero means no reset is in force; any positive value is the epoch-millisecond start of
     * counting.
     */
    private static long resetAtMs = 0L;

    /**
     * The cleared refresh timestamp makes the very next render rescan, so the counts drop at once
     * instead of up to a second later.
     */
    public static void resetCounters() {
        resetAtMs = System.currentTimeMillis();
        lastRefreshMs = 0L;
    }

    /** Restores normal counting after a reset. */
    public static void clearReset() {
        resetAtMs = 0L;
        lastRefreshMs = 0L;
    }

    private LogOverlayServer() {}

    /**
     * Mutable tally filled by countFromList; a fresh instance replaces cachedCounts on each
     * refresh, so readers never see a half-filled object.
     */
    private static final class Counts {
        long error, warn, info, debug;
        boolean hasDebug() { return debug > 0; }
    }

    // --- Visibility ---

    public static void toggleVisibility() {
        LogSettings s = serverSettings();
        if (s == null) return;
        // Flips the stored flag and saves it; returns early without saving when no settings object
        // exists.
        boolean neu = !s.isOverlayServerVisible();
        s.setOverlayServerVisible(neu);
        persistServer();
    }

    /**
     * Both the stored flag and ServerVisibility.canSeeServerData() must hold; turning the flag on
     * alone does not show the box.
     */
    public static boolean isVisible() {
        LogSettings s = serverSettings();
        if (s == null || !s.isOverlayServerVisible()) return false;
        return ServerVisibility.canSeeServerData();
    }

    public static void render(PSHudDraw h) {
        if (h == null) return;
        if (!isVisible()) return;
        LogSettings s = serverSettings();
        if (s == null) return;

        refreshIfDue(s);
        int textColor = s.getOverlayServerTextColor();
        boolean showDebug = cachedCounts.hasDebug();

        // The percentage becomes a multiplier clamped at 0.1, e.g. 150 gives 1.5 and an icon of
        // round(16 * 1.5) = 24 px; 0 gives 0.1.
        float scale   = Math.max(0.1f, s.getOverlayServerFontScalePct() / 100f);
        int iconSize  = Math.round(BASE_ICON_SIZE * scale);
        int textH     = Math.round(h.lineHeight() * scale);
        int padding   = BASE_PAD;

        // NotAus warning icon: only while server NotAus is currently active.
        boolean notAusActive = serverNotAusActive();
        // The icon is only drawn while NotAus is active, so only then can it make the box taller
        // than the text.
        int contentH  = notAusActive ? Math.max(textH, iconSize) : textH;
        int bgH       = contentH + padding * 2;

        String prefix = "Server: ";
        String rest   = buildPlainText(s, cachedCounts, showDebug);
        String plain  = prefix + rest;
        int textW     = Math.round(h.textWidth(plain) * scale);
        int iconW     = iconSize + RAW_ICON_GAP;
        // The icon slot is always included in the width, so the box width does not change when the
        // icon appears or disappears.
        int bgW       = textW + iconW + padding * 2;

        int screenW = PureSync.windowGuiWidth();
        int screenH = PureSync.windowGuiHeight();
        int anchorBaseX = OverlayAnchor.anchorX(s.getOverlayServerAnchor(), screenW, bgW);
        int anchorBaseY = OverlayAnchor.anchorY(s.getOverlayServerAnchor(), screenH, bgH);

        // Negative offsets that would push the box off the top or left edge are clamped to 0.
        int x = Math.max(0, anchorBaseX + s.getOverlayServerPosX());
        int y = Math.max(0, anchorBaseY + s.getOverlayServerPosY());

        // Transparency percent maps to descending background alpha.
        int alphaBg = 255 - (s.getOverlayServerTransparency() * 255 / 100);
        int bgArgb  = (alphaBg << 24);

        h.enableBlend();
        if (alphaBg > 0) h.fill(x, y, x + bgW, y + bgH, bgArgb);

        // Centers the text in the content height, e.g. contentH 24 and textH 14 give an offset of
        // 2 + 5 = 7.
        int textBaseOffset = padding + (contentH - textH) / 2;
        int drawY = y + textBaseOffset;

        h.pushPose();
        h.translate(x + padding, drawY, 0f);
        // After this scale, segment x positions are in unscaled text units; cx therefore adds raw
        // textWidth values, and the pose applies the scale.
        h.scale(scale, scale, 1.0f);
        int cx = 0;
        cx = drawSegment(h, "Server: ", cx, 0, textColor);
        cx = drawSegment(h, "ERR(", cx, 0, textColor);
        cx = drawSegment(h, String.valueOf(cachedCounts.error), cx, 0, COLOR_ERROR);
        cx = drawSegment(h, ") ", cx, 0, textColor);
        cx = drawSegment(h, "WRN(", cx, 0, textColor);
        cx = drawSegment(h, String.valueOf(cachedCounts.warn), cx, 0, COLOR_WARN);
        cx = drawSegment(h, ") ", cx, 0, textColor);
        cx = drawSegment(h, "INF(", cx, 0, textColor);
        cx = drawSegment(h, String.valueOf(cachedCounts.info), cx, 0, COLOR_INFO);
        cx = drawSegment(h, ")", cx, 0, textColor);
        // The debug group appears only when at least one debug or trace entry was counted, which
        // keeps the drawn segments matching buildPlainText.
        if (showDebug) {
            cx = drawSegment(h, " DBG(", cx, 0, textColor);
            cx = drawSegment(h, String.valueOf(cachedCounts.debug), cx, 0, COLOR_DEBUG);
            cx = drawSegment(h, ")", cx, 0, textColor);
        }
        h.popPose();

        if (notAusActive) {
            // Placed after the scaled text width, which was measured once from the full plain
            // string, not from the drawn segments.
            int iconX = x + padding + textW + RAW_ICON_GAP;
            int iconY = y + padding + (contentH - iconSize) / 2;
            drawBlinkingIcon(h, iconX, iconY, iconSize);
        }

        h.disableBlend();
    }

    /**
     * Returns {x, y} using the same anchor-plus-offset arithmetic and zero clamp as render; null
     * settings yield the origin.
     */
    public static int[] absolutePositionFor(LogSettings s, int boxW, int boxH, int screenW, int screenH) {
        if (s == null) return new int[]{0, 0};
        int ax = OverlayAnchor.anchorX(s.getOverlayServerAnchor(), screenW, boxW);
        int ay = OverlayAnchor.anchorY(s.getOverlayServerAnchor(), screenH, boxH);
        return new int[]{Math.max(0, ax + s.getOverlayServerPosX()),
                Math.max(0, ay + s.getOverlayServerPosY())};
    }

    /**
     * Mirrors render's width formula, including the always-reserved icon slot. It returns 0 when
     * no draw helper is available.
     */
    public static int measureWidth(LogSettings s) {
        if (s == null) return 0;
        PSHudDraw h = PureSync.hudDraw();
        if (h == null) return 0;
        boolean showDebug = cachedCounts.hasDebug();
        float scale = Math.max(0.1f, s.getOverlayServerFontScalePct() / 100f);
        int iconSize = Math.round(BASE_ICON_SIZE * scale);
        String prefix = "Server: ";
        String plain = prefix + buildPlainText(s, cachedCounts, showDebug);
        int textW = Math.round(h.textWidth(plain) * scale);
        int iconW = iconSize + RAW_ICON_GAP;
        return textW + iconW + BASE_PAD * 2;
    }

    /**
     * Mirrors render's height, adding the icon height only while server NotAus is active; the
     * result is at least 1.
     */
    public static int measureHeight(LogSettings s) {
        if (s == null) return 0;
        PSHudDraw h = PureSync.hudDraw();
        if (h == null) return 0;
        float scale = Math.max(0.1f, s.getOverlayServerFontScalePct() / 100f);
        int textH = Math.round(h.lineHeight() * scale);
        boolean notAusActive = serverNotAusActive();
        int contentH;
        if (notAusActive) {
            int iconSize = Math.round(BASE_ICON_SIZE * scale);
            contentH = Math.max(textH, iconSize);
        } else {
            contentH = textH;
        }
        int raw = contentH + BASE_PAD * 2;
        return Math.max(1, raw);
    }

    /**
     * Must produce exactly the text render draws after the prefix, because its width sizes the
     * background.
     */
    private static String buildPlainText(LogSettings s, Counts c, boolean showDebug) {
        StringBuilder plain = new StringBuilder();
        plain.append("ERR(").append(c.error).append(") ");
        plain.append("WRN(").append(c.warn).append(") ");
        plain.append("INF(").append(c.info).append(")");
        if (showDebug) plain.append(" DBG(").append(c.debug).append(")");
        return plain.toString();
    }

    private static int drawSegment(PSHudDraw h, String text, int x, int y, int argb) {
        h.drawShadow(text, x, y, argb);
        // Returns the x where the next segment starts, so consecutive calls chain left to right.
        return x + h.textWidth(text);
    }

    private static void drawBlinkingIcon(PSHudDraw h, int x, int y, int size) {
        // Cycle of 1000 ms: 0–499 is full alpha, 500–999 is round(0.3 * 255) = 77.
        long t = System.currentTimeMillis() % (BLINK_PERIOD_MS * 2);
        boolean bright = t < BLINK_PERIOD_MS;
        float a = bright ? BLINK_ALPHA_HIGH : BLINK_ALPHA_LOW;
        int alpha = Math.round(a * 255);
        // Alpha goes in the top byte with white RGB, so the texture keeps its colors and only
        // fades.
        int tint = (alpha << 24) | 0xFFFFFF;
        h.enableBlend();
        PSResource icon = PureSync.resource("purelog", "textures/gui/warn_icon_32.png").value();
        h.drawTexture(icon, x, y, size, size, tint);
    }

    private static void refreshIfDue(LogSettings s) {
        long now = System.currentTimeMillis();
        if (now - lastRefreshMs < REFRESH_INTERVAL_MS) return;
        lastRefreshMs = now;
        Counts c = new Counts();
        PureLog.getInstance();
        long cutoff = now - ((long) s.getOverlayServerWindowMinutes() * 60_000L);
        // The later of the window start and the reset time wins. Example: with a 5-minute window
        // and a reset 2 minutes ago, only entries after the reset count; with a reset 10 minutes
        // ago the window start applies.
        if (resetAtMs > 0L && resetAtMs > cutoff) cutoff = resetAtMs;
        LogOverlaySource src = s.getOverlayServerSource();
        // A missing or non-server source falls back to SERVER_PURELOG.
        if (src == null || !src.isServerSource()) src = LogOverlaySource.SERVER_PURELOG;
        List<LogEntry> mirror = ClientServerLogMirror.snapshot(src.fileName());
        if (mirror != null && !mirror.isEmpty()) {
            countFromList(mirror, c, cutoff);
        }
        cachedCounts = c;
    }

    /**
     * Entries without a timestamp or older than the cutoff are skipped; DEBUG and TRACE share one
     * counter, and any other level is ignored.
     */
    private static void countFromList(List<LogEntry> all, Counts c, long cutoff) {
        if (all == null) return;
        for (LogEntry e : all) {
            if (e == null) continue;
            if (e.time() == null) continue;
            if (e.time().toEpochMilli() < cutoff) continue;
            switch (e.level()) {
                case ERROR: c.error++; break;
                case WARN:  c.warn++;  break;
                case INFO:  c.info++;  break;
                case DEBUG:
                case TRACE: c.debug++; break;
                default: break;
            }
        }
    }

    private static LogSettings serverSettings() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getClientLogSettings();
    }

    /**
     * False when the mod instance or its server settings are absent.
     */
    private static boolean serverNotAusActive() {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return false;
        ServerLogSettings s = mod.getServerLogSettingsNew();
        return s != null && s.isServerNotAusActive();
    }

    private static void persistServer() {
        PureLog mod = PureLog.getInstance();
        if (mod == null || mod.getGameDir() == null) return;
        // Debounced write of the shared client settings file.
        Path path = PureLogConfig.clientSettingsPath(mod.getGameDir());
        LogSettings settings = mod.getClientLogSettings();
        SettingsSaver.saveDebounced(path, settings);
    }
}
