package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Floating-Tooltip an der Mausposition. Auto-Flip wenn rechts / unten kein Platz.
 */
final class LogEntryTooltip {

    private static final int COLOR_BG     = 0xF0101010;
    private static final int COLOR_BORDER = 0xFFFFFFFF;
    private static final int COLOR_TEXT   = 0xFFFFFFFF;

    private static final int MARGIN    = 8;
    private static final int LINE_GAP  = 2;
    /**
     * Zeichen-Limit fuer den Tooltip-Inhalt. Inhalte darueber werden
     * abgeschnitten und mit "..." als Hinweis markiert.
     */
    private static final int MAX_TEXT_CHARS = 500;

    /**
     * Wrap-Cache (LRU): gleicher Tooltip-Text wird in aufeinanderfolgenden Frames
     * gleich umgebrochen. Vermeidet wiederholte {@link String#split}-
     * Aufrufe pro Frame.
     *
     * Cache-Key: {@code clipped + "|" + textMaxW + "|" + lineH}, damit der
     * Cache nach Groessenaenderungen neu umbricht.
     */
    private static final int WRAP_CACHE_MAX = 64;
    /**
     * The access-order flag (true) makes iteration order least-recently-used first.
     * removeEldestEntry then evicts one entry once a put pushes the size past 64. The map is
     * static and shared, so every access goes through synchronized (WRAP_CACHE).
     */
    private static final LinkedHashMap<String, List<String>> WRAP_CACHE =
            new LinkedHashMap<String, List<String>>(WRAP_CACHE_MAX, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<String>> e) {
                    return size() > WRAP_CACHE_MAX;
                }
            };

    private LogEntryTooltip() {}

    /**
     * Returns null for null or empty text and draws nothing. Otherwise returns the drawn box as
     * {x, y, width, height}.
     */
    static int[] draw(GuiRenderer r, GuiInput in,
                      String text,
                      int parentX, int parentY, int parentW, int parentH,
                      String callerTag) {
        if (text == null || text.isEmpty()) return null;

        // Hartes Zeichen-Limit: Stack-Traces koennen mehrere Tausend Zeichen
        // ausmachen. Ohne Kappung verlangsamt das zuerst das Neu-Umbrechen
        // pro Frame und dann das Zeichnen jedes Wrap-Lines.
        String clipped = text;
        if (clipped.length() > MAX_TEXT_CHARS) {
            clipped = clipped.substring(0, MAX_TEXT_CHARS) + "...";
        }

        // Tooltip-Box auf Bildschirm-Grenzen begrenzen, sonst gibt's bei
        // langem Text eine Box die ueber den Bildrand hinausragt.
        int mcW = parentW;
        int mcH = parentH;
        // If the window size cannot be read, the parent's size is used as the screen bounds.
        try {
            mcW = PureSync.windowGuiWidth();
            mcH = PureSync.windowGuiHeight();
        } catch (Throwable ignored) {}

        // Maximale Tooltip-Dimensionen — kleine Margin zum Bildschirm
        int maxBoxW = Math.max(120, mcW - 2 * MARGIN);
        int maxBoxH = Math.max(40,  mcH - 2 * MARGIN);
        int textMaxW = maxBoxW - 6 - 6; // Padding left + right

        int lineH = r.textHeight() + LINE_GAP;

        // Cache: gleicher Text in aufeinanderfolgenden Frames — Wrap wiederverwenden.
        // Der Key beinhaltet die Size-Parameter weil Tooltip-Box bei Resize
        // andere Breite/Hoehe bekommt und neues textMaxW erwartet.
        String wrapKey = clipped + "|" + textMaxW + "|" + lineH;
        List<String> lines;
        synchronized (WRAP_CACHE) {
            List<String> cached = WRAP_CACHE.get(wrapKey);
            if (cached != null) {
                lines = cached;
            } else {
                lines = wrap(r, clipped, textMaxW);
                WRAP_CACHE.put(wrapKey, lines);
            }
        }
        // Vertikal begrenzen, sonst quetscht z.B. mehrzeilige Stacktrace-Box
        // den Bildschirm.
        int maxLines = Math.max(1, (maxBoxH - MARGIN) / lineH);
        boolean truncated = false;
        if (lines.size() > maxLines) {
            // Copied before lines.set below, because the list may be the instance held in
            // WRAP_CACHE and must not be altered there.
            lines = new ArrayList<>(lines.subList(0, maxLines));
            // Letzte Zeile mit "..." abschliessen damit der User versteht dass
            // der Text abgeschnitten wurde.
            String last = lines.get(lines.size() - 1);
            String candidate = last + "...";
            // Falls die "..."-Variante zu breit ist, Zeichen am Ende kuerzen — mit
            // einem sicheren Floor (4 Zeichen) damit es nicht in einen
            // entarteten Substring-Underflow laeuft.
            while (candidate.length() > 4 && r.textWidth(candidate) > textMaxW) {
                // Each pass drops the last five chars, including the previous "...", and appends
                // "..." again. That is a net loss of two chars per pass. It stops at four chars
                // even if still too wide.
                candidate = candidate.substring(0, candidate.length() - 5) + "...";
            }
            lines.set(lines.size() - 1, candidate);
            truncated = true;
        }

        int boxW = 0;
        for (String line : lines) boxW = Math.max(boxW, r.textWidth(line));
        boxW += 6 + 6;
        int boxH = lines.size() * lineH + MARGIN;

        int mx = in.mouseX();
        int my = in.mouseY();

        // Standard: rechts unten ab Mausposition
        int bx = mx + MARGIN + 4;
        int by = my + MARGIN + 4;

        // Right and bottom overflow are corrected first. The MARGIN clamps run last and win, so a
        // box larger than the screen spills past the right or bottom edge, never past left or top.
        if (bx + boxW > mcW - MARGIN) bx = mcW - MARGIN - boxW;
        if (bx < MARGIN) bx = MARGIN;
        // Prefer flipping above the cursor. If that does not fit either, pin to the bottom edge.
        if (by + boxH > mcH - MARGIN) {
            int above = my - boxH - MARGIN - 4;
            if (above >= MARGIN) by = above;
            else                 by = mcH - MARGIN - boxH;
        }
        if (by < MARGIN) by = MARGIN;

        r.drawRect(bx, by, boxW, boxH, COLOR_BG);
        r.drawBorder(bx, by, boxW, boxH, 1, COLOR_BORDER);

        int ty = by + 4;
        for (String line : lines) {
            r.drawText(line, bx + 6, ty, COLOR_TEXT);
            ty += lineH;
        }
        return new int[] { bx, by, boxW, boxH };
    }

    /**
     * Wort-fuer-Wort-Umbruch an Leerzeichen. Der Input ist bereits
     * auf {@link #MAX_TEXT_CHARS} gekappt.
     */
    private static List<String> wrap(GuiRenderer r, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // Splits on single spaces only. Double spaces yield empty words, and newlines are not
        // break points. A word wider than maxWidth ends up alone on its own line at full width.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String candidate = line.length() == 0 ? w : line + " " + w;
            if (r.textWidth(candidate) <= maxWidth) {
                line.setLength(0);
                line.append(candidate);
            } else {
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                line.append(w);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
}
