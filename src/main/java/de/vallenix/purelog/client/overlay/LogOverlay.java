/*
 * Draws a HUD line with per-level log counts for a rolling time window, plus a blinking warning
 * icon while Not-Aus is active. `render` calls `refreshIfDue`, which recounts at most once per
 * second into the shared static `cachedCounts`. `render`, `measureWidth` and `measureHeight` then
 * read that cache together with the client settings. `resetCounters` and `clearReset` move the
 * window start and zero `lastRefreshMs` so the next render recounts at once. `toggleVisibility`
 * flips the setting and saves it through the debounced saver.
 */
package de.vallenix.purelog.client.overlay;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.FilteredLogStore;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogOverlaySource;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.OverlayAnchor;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.SettingsSaver;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSHudDraw;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

import java.nio.file.Path;
import java.util.List;

/**
 * Client overlay HUD element. Shows ERR/WRN/INF/DBG counters colour-coded
 * next to a blinking warning icon for the Not-Aus indicator.
 *
 * <p>The multi-element draw is assembled with the segment helper
 * {@link PSHudDraw#drawShadow}: each segment is laid out left-to-right
 * with the running pixel width returned by the previous draw call.
 */
public final class LogOverlay {

    private static final int COLOR_ERROR = 0xFFFF5555;
    private static final int COLOR_WARN = 0xFFFFAA00;
    private static final int COLOR_INFO = 0xFFFFFFFF;
    private static final int COLOR_DEBUG = 0xFF55FFFF;
    private static final int COLOR_FILTER = 0xFFFFD060;
    private static final int BASE_ICON_SIZE = 16;
    private static final int BASE_PAD = 2;
    private static final int RAW_ICON_GAP = 4;
    private static final long REFRESH_INTERVAL_MS = 1000;
    private static final long BLINK_PERIOD_MS = 500;
    private static final float BLINK_ALPHA_HIGH = 1.0f;
    private static final float BLINK_ALPHA_LOW = 0.3f;
    private static final int ICON_WARN_ARGB = 0xFFFFFFFF;

    /**
     * Holds the time of the last recount; 0 means a recount is due, since now minus 0 always
     * exceeds the one-second interval.
     */
    private static long lastRefreshMs = 0;
    private static Counts cachedCounts = new Counts();
    private static LogOverlaySource cachedResolved = LogOverlaySource.PURELOG;
    /**
     * A value of 0 means no reset. Otherwise the counting window starts no earlier than this time.
     */
    private static long resetAtMs = 0;

    /** Reset the rolling window to now. */
    public static void resetCounters() {
        resetAtMs = System.currentTimeMillis();
        lastRefreshMs = 0;
    }

    /** Clear any active reset. */
    public static void clearReset() {
        resetAtMs = 0;
        lastRefreshMs = 0;
    }

    private LogOverlay() {}

    /**
     * Holds the counts for one refresh. A new instance is filled each time, then swapped into
     * `cachedCounts` whole.
     */
    private static final class Counts {
        long error;
        long warn;
        long info;
        long debug;
        long filterHits;

        /**
         * The DBG segment appears only when at least one DEBUG or TRACE entry falls in the window.
         */
        boolean hasDebug() {
            return debug > 0;
        }
    }

    /** Toggle overlay visibility. */
    public static void toggleVisibility() {
        LogSettings s = clientSettings();
        if (s == null) return;
        boolean newVisible = !s.isOverlayVisible();
        s.setOverlayVisible(newVisible);
        // Saving is debounced, so rapid toggles collapse into fewer writes.
        persist();
    }

    /** Current visibility state. */
    public static boolean isVisible() {
        LogSettings s = clientSettings();
        return s != null && s.isOverlayVisible();
    }

    /** HUD render hook. */
    public static void render(PSHudDraw h) {
        if (h == null) return;
        LogSettings s = clientSettings();
        if (s == null || !s.isOverlayVisible()) return;

        refreshIfDue(s);

        int textColor = s.getOverlayTextColor();
        boolean showDebug = cachedCounts.hasDebug();

        // The percentage is turned into a factor clamped at 0.1. For example, 150 gives 1.5 and an
        // icon size of round(16 × 1.5) = 24, while 0 gives 0.1 and an icon size of 2.
        float scale = Math.max(0.1f, s.getOverlayFontScalePct() / 100f);
        int iconSize = Math.round(BASE_ICON_SIZE * scale);
        int textH = Math.round(h.lineHeight() * scale);
        boolean notAusActive = s.isNotAusActive();
        // The icon can raise the box height only while Not-Aus is active. Otherwise the height is
        // the text height alone.
        int contentH = notAusActive ? Math.max(textH, iconSize) : textH;
        int bgH = contentH + BASE_PAD * 2;

        String plain = buildPlainText(s, cachedCounts, showDebug);
        int rawTextW = h.textWidth(plain);
        int textW = Math.round(rawTextW * scale);
        int iconW = iconSize + RAW_ICON_GAP;
        // The icon slot is counted in the width whether or not the icon is drawn.
        int bgW = textW + iconW + BASE_PAD * 2;

        int screenW = PureSync.windowGuiWidth();
        int screenH = PureSync.windowGuiHeight();
        int anchorBaseX = OverlayAnchor.anchorX(s.getOverlayAnchor(), screenW, bgW);
        int anchorBaseY = OverlayAnchor.anchorY(s.getOverlayAnchor(), screenH, bgH);
        // The position is clamped at 0 on the left and top only. A large offset can push the box
        // past the right or bottom edge.
        int x = Math.max(0, anchorBaseX + s.getOverlayPosX());
        int y = Math.max(0, anchorBaseY + s.getOverlayPosY());

        // Transparency is a percentage turned into an inverse alpha. For example, 40 gives 255 −
        // 102 = 153, so the fill is `0x99000000`, a semi-transparent black. At 100 the alpha is 0
        // and the fill is skipped.
        int alphaBg = 255 - (s.getOverlayTransparency() * 255 / 100);
        int bgArgb = (alphaBg << 24);

        h.enableBlend();
        if (alphaBg > 0) {
            h.fill(x, y, x + bgW, y + bgH, bgArgb);
        }

        // Text segments — one drawShadow per coloured chunk; one scale
        // for the whole text group keeps the segments aligned with each other.
        int textOffsetY = y + BASE_PAD + (contentH - textH) / 2;
        h.pushPose();
        h.translate(x + BASE_PAD, textOffsetY, 0);
        h.scale(scale, scale, 1f);

        // `cx` runs in unscaled text units inside the pushed pose. The scale transform maps it to
        // screen pixels, so segment widths add up without rescaling.
        int cx = 0;
        cx = drawSegment(h, "ERR(", cx, 0, textColor);
        cx = drawSegment(h, String.valueOf(cachedCounts.error), cx, 0, COLOR_ERROR);
        cx = drawSegment(h, ") ", cx, 0, textColor);
        cx = drawSegment(h, "WRN(", cx, 0, textColor);
        cx = drawSegment(h, String.valueOf(cachedCounts.warn), cx, 0, COLOR_WARN);
        cx = drawSegment(h, ") ", cx, 0, textColor);
        cx = drawSegment(h, "INF(", cx, 0, textColor);
        cx = drawSegment(h, String.valueOf(cachedCounts.info), cx, 0, COLOR_INFO);
        cx = drawSegment(h, ")", cx, 0, textColor);
        if (showDebug) {
            cx = drawSegment(h, " DBG(", cx, 0, textColor);
            cx = drawSegment(h, String.valueOf(cachedCounts.debug), cx, 0, COLOR_DEBUG);
            cx = drawSegment(h, ")", cx, 0, textColor);
        }
        if (s.isOverlayClientShowFilterHits()) {
            cx = drawSegment(h, " FLT(", cx, 0, textColor);
            cx = drawSegment(h, String.valueOf(cachedCounts.filterHits), cx, 0, COLOR_FILTER);
            cx = drawSegment(h, ")", cx, 0, textColor);
        }
        // The pose must be popped before the icon is drawn, so the icon is placed in raw screen
        // pixels rather than scaled ones.
        h.popPose();

        // Not-Aus warning icon — 500 ms blink, raw pixel position right of text.
        if (notAusActive) {
            // The icon sits right of the scaled text width (`textW`), not the raw width, matching
            // where the scaled text actually ends.
            int iconX = x + BASE_PAD + textW + RAW_ICON_GAP;
            int iconY = y + BASE_PAD + (contentH - iconSize) / 2;
            drawBlinkingIcon(h, iconX, iconY, iconSize);
        }

        h.disableBlend();
    }

    /**
     * Absolute screen-top-left for current overlay anchor + offset.
     * Caller computes the box dimensions themselves.
     *
     * @param s      client log settings
     * @param boxW   overlay bounding-box width (from {@link #measureWidth})
     * @param boxH   overlay bounding-box height
     * @param screenW window gui width
     * @param screenH window gui height
     * @return {x, y} absolute position
     */
    public static int[] absolutePositionFor(LogSettings s, int boxW, int boxH, int screenW, int screenH) {
        // Uses the same anchor-plus-offset math and zero clamping as `render`, so callers get the
        // position the overlay would be drawn at.
        if (s == null) return new int[] { 0, 0 };
        int ax = OverlayAnchor.anchorX(s.getOverlayAnchor(), screenW, boxW);
        int ay = OverlayAnchor.anchorY(s.getOverlayAnchor(), screenH, boxH);
        return new int[] {
            Math.max(0, ax + s.getOverlayPosX()),
            Math.max(0, ay + s.getOverlayPosY())
        };
    }

    /** Rendered width for the current settings. */
    public static int measureWidth(LogSettings s) {
        if (s == null) return 0;
        PSHudDraw h = PureSync.hudDraw();
        if (h == null) return 0;
        boolean showDebug = cachedCounts.hasDebug();
        float scale = Math.max(0.1f, s.getOverlayFontScalePct() / 100f);
        int iconSize = Math.round(BASE_ICON_SIZE * scale);
        String plain = buildPlainText(s, cachedCounts, showDebug);
        int rawTextW = h.textWidth(plain);
        int textW = Math.round(rawTextW * scale);
        int iconW = iconSize + RAW_ICON_GAP;
        return textW + iconW + BASE_PAD * 2;
    }

    /** Rendered content height without padding. */
    public static int measureHeight(LogSettings s) {
        if (s == null) return 0;
        PSHudDraw h = PureSync.hudDraw();
        if (h == null) return 0;
        float scale = Math.max(0.1f, s.getOverlayFontScalePct() / 100f);
        int textH = Math.round(h.lineHeight() * scale);
        boolean notAusActive = s.isNotAusActive();
        int contentH;
        if (notAusActive) {
            int iconSize = Math.round(BASE_ICON_SIZE * scale);
            contentH = Math.max(textH, iconSize);
        } else {
            contentH = textH;
        }
        // The result is at least 1, even when the scaled text height rounds to 0.
        return Math.max(1, contentH - BASE_PAD * 2 + BASE_PAD * 2);
    }

    /** Build the plain-text concatenation reused by width measurement. */
    private static String buildPlainText(LogSettings s, Counts c, boolean showDebug) {
        StringBuilder plain = new StringBuilder();
        plain.append("ERR(").append(c.error).append(") ");
        plain.append("WRN(").append(c.warn).append(") ");
        plain.append("INF(").append(c.info).append(")");
        if (showDebug) plain.append(" DBG(").append(c.debug).append(")");
        if (s != null && s.isOverlayClientShowFilterHits()) {
            plain.append(" FLT(").append(c.filterHits).append(")");
        }
        return plain.toString();
    }

    /** Draw one coloured text segment and return the new running x. */
    private static int drawSegment(PSHudDraw h, String text, int x, int y, int argb) {
        h.drawShadow(text, x, y, argb);
        // Returns the x just after the drawn text, which is where the next segment starts.
        return x + h.textWidth(text);
    }

    /** Blinking warning icon toggling between 1.0 and 0.3 alpha. */
    private static void drawBlinkingIcon(PSHudDraw h, int x, int y, int size) {
        // Each full cycle lasts 1000 ms. The first 500 ms are bright (alpha 255) and the rest dim,
        // with round(0.3 × 255) = 77, giving a tint of `0x4DFFFFFF`.
        long t = System.currentTimeMillis() % (BLINK_PERIOD_MS * 2);
        boolean bright = t < BLINK_PERIOD_MS;
        float a = bright ? BLINK_ALPHA_HIGH : BLINK_ALPHA_LOW;
        int alpha = Math.round(a * 255f);
        int tint = (alpha << 24) | (ICON_WARN_ARGB & 0x00FFFFFF);
        h.enableBlend();
        PSResource icon = PureSync.resource("purelog", "textures/gui/warn_icon_32.png").value();
        h.drawTexture(icon, x, y, size, size, tint);
    }

    private static void refreshIfDue(LogSettings s) {
        long now = System.currentTimeMillis();
        // Throttles the recount to once per `REFRESH_INTERVAL_MS`. Renders in between reuse
        // `cachedCounts`.
        if (now - lastRefreshMs < REFRESH_INTERVAL_MS) return;
        lastRefreshMs = now;

        LogOverlaySource resolved = LogOverlaySource.resolveClient(
                s.getOverlaySource(), s.isLatestLogMemoryEnabled(), s.isPurelogLogEnabled());
        cachedResolved = resolved;

        Counts c = new Counts();
        // Turns the window into milliseconds; 5 minutes gives 300000 ms. A reset later than `now −
        // window` narrows the start to the reset time instead.
        long windowMs = s.getOverlayWindowMinutes() * 60_000L;
        long cutoff = now - windowMs;
        if (resetAtMs > 0 && resetAtMs > cutoff) cutoff = resetAtMs;

        PureLog mod = PureLog.getInstance();
        switch (resolved) {
            case LATEST -> {
                LogBuffer b = mod == null ? null : mod.getLatestBuffer();
                if (b != null) countFromList(b.snapshot(), c, cutoff);
            }
            case PURELOG -> {
                LogBuffer b = mod == null ? null : mod.getPurelogBuffer();
                if (b != null) countFromList(b.snapshot(), c, cutoff);
            }
            // Resolved sources other than `LATEST` and `PURELOG` leave the level counts at zero.
            default -> {
                // Nothing to count: leave at zero.
            }
        }

        // Filter hits come from the filtered store and do not depend on the resolved source, but
        // they use the same cutoff.
        if (mod != null && s.isOverlayClientShowFilterHits()) {
            c.filterHits = countFilteredInWindow(mod, cutoff);
        }
        cachedCounts = c;
    }

    private static long countFilteredInWindow(PureLog mod, long cutoff) {
        if (mod == null) return 0;
        FilteredLogStore store = mod.getFilteredStore();
        if (store == null) return 0;
        return store.countInWindow(cutoff);
    }

    private static void countFromList(List<LogEntry> all, Counts c, long cutoff) {
        if (all == null) return;
        for (LogEntry e : all) {
            // Entries with no timestamp are skipped. The cutoff is inclusive, so an entry stamped
            // exactly at the cutoff is counted.
            if (e == null || e.time() == null) continue;
            if (e.time().toEpochMilli() < cutoff) continue;
            switch (e.level()) {
                case ERROR -> c.error++;
                case WARN -> c.warn++;
                case INFO -> c.info++;
                // TRACE is folded into the debug count alongside DEBUG.
                case DEBUG, TRACE -> c.debug++;
                default -> {}
            }
        }
    }

    private static LogSettings clientSettings() {
        PureLog mod = PureLog.getInstance();
        return mod == null ? null : mod.getClientLogSettings();
    }

    private static void persist() {
        PureLog mod = PureLog.getInstance();
        // Saving needs a game directory to build the settings path; without one, nothing is saved.
        if (mod == null || mod.getGameDir() == null) return;
        Path path = PureLogConfig.clientSettingsPath(mod.getGameDir());
        LogSettings settings = mod.getClientLogSettings();
        SettingsSaver.saveDebounced(path, settings);
    }
}
