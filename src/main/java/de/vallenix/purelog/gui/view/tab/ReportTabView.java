package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.client.ClientServerLogMirror;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFileReader;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ModDetection;
import de.vallenix.purelog.core.ServerVisibility;
import de.vallenix.purelog.gui.model.TabId;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.LimitIconWidget;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;
import de.vallenix.purelog.internal.puresync.PureSync;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Report / Statistik-Übersicht.
 *
 * Liest Live-Daten aus den {@link de.vallenix.purelog.core.LogBuffer}-Instanzen
 * der Session (latest.log- und purelog.log-Buffer im Speicher) sowie aus
 * {@code ClientServerLogMirror} für die Server-Logs. Es werden
 * KEINE File-IOs gemacht - das ist "live", nicht "history".
 *
 * Datenquelle (Dropdown Quelle) - dynamisch, je nach verfügbaren Quellen:
 *
 * <ul>
 *   <li><b>CLIENT_PURELOG</b> - flüchtiger Memory-Buffer der aktuellen
 *       Session, immer verfügbar.</li>
 *   <li><b>CLIENT_LATEST</b> - flüchtiger Memory-Buffer der Vanilla-Logs.
 *       Nur sichtbar wenn "latest.log Memory-Log" in den Einstellungen
 *       aktiviert ist.</li>
 *   <li><b>SERVER_PURELOG</b> - Server-Spiegel {@code purelog.log}. Nur
 *       sichtbar wenn der Client Server-Daten sehen darf
 *       (siehe ServerVisibility).</li>
 *   <li><b>SERVER_DEBUG</b> - Server-Spiegel {@code purelog-debug.log}.
 *       Ebenfalls nur bei erlaubten Server-Daten.</li>
 * </ul>
 *
 * Modus (Dropdown vor dem Source-Dropdown):
 * <ul>
 *   <li><b>MOD</b> - Gruppierung nach Mod-Id.</li>
 *   <li><b>TEXT</b> - Gruppierung nach normalisierter Text-Identität
 *       (Zahlen und UUIDs werden zu Platzhaltern zusammengefasst).</li>
 * </ul>
 *
 * <b>Switch "Text kürzen"</b> (nur im Modus TEXT): Wenn aktiv, wird der Text
 * vor der Gruppierung auf eine konfigurierbare Anzahl von Zeichen
 * (<b>shortenLength</b>, Default {@value #SHORTEN_TEXT_LEN}) gekürzt und
 * in der Anzeige mit {@code ...} ergänzt.
 *
 * <b>Limit-Dropdown</b> rechts: 10, 20, 30, 40, 50, 100 - schneidet die
 * angezeigte Liste ab. Standard: 20.
 *
 * Tabelle: Name (mit {@code ...} bei Überlänge) | ERROR | WARN | INFO | DEBUG.
 * Sortierung pro Spalte via Klick auf den Header (Toggle aufsteigend / absteigend);
 * Default = ERROR absteigend.
 *
 * Klick auf eine Zeile (Name oder Zähler):
 * <ul>
 *   <li>Löst den Wechsel zum Tab {@code LOG FILE} aus und übergibt einen
 *       Suchtext. <b>Modus MOD</b> erzeugt PureLog-Syntax mit
 *       {@code mod:"<id>"}. <b>Modus TEXT</b> erzeugt einen plain-text
 *       Suchstring (gekürzt, falls "Text kürzen" aktiv ist). Ein Klick auf
 *       einen Zähler hängt zusätzlich {@code level:<LEVEL>} an.</li>
 *   <li>Die gewählte Quelle wird als Quellen-Schlüssel mitgegeben.</li>
 * </ul>
 *
 * Refresh: höchstens alle {@value #REFRESH_INTERVAL_MS} ms - die Liste wird
 * nur neu aufgebaut, wenn sich der Revisions-Stand der Quelle geändert hat.
 */
public final class ReportTabView implements TabView, PendingNavigationSource {

    private static final int PADDING = 8;
    private static final int ROW_H = 14;
    private static final int HEADER_H = 16;

    private static final int DROPDOWN_H = 16;
    private static final int DROPDOWN_GAP = 8;
    private static final int DROPDOWN_W = 140;
    private static final int LIMIT_DROPDOWN_W = 60;
    private static final int COL_NUM_W = 60;

    private static final int COLOR_BG = 0x80000000;
    private static final int COLOR_BORDER = 0xFF404040;
    private static final int COLOR_HEADER_BG = 0xFF1A1A1A;
    private static final int COLOR_HEADER_TEXT = 0xFFB0B0B0;
    private static final int COLOR_HEADER_HOVER = 0xFFFFD060;
    private static final int COLOR_ROW_BG_ALT = 0x30000000;
    private static final int COLOR_ROW_HOVER = 0x604080FF;
    private static final int COLOR_ROW_HOVER_BORDER = 0x8080C0FF;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xFF909090;
    private static final int COLOR_ERROR = 0xFFFF5555;
    private static final int COLOR_WARN = 0xFFFFAA00;
    private static final int COLOR_INFO = 0xFFFFFFFF;
    private static final int COLOR_DEBUG = 0xFF55FFFF;
    private static final int COLOR_TOOLTIP_BG = 0xF0101010;
    private static final int COLOR_TOOLTIP_BORDER = 0xFFFFFFFF;

    private static final int DEFAULT_LIMIT = 20;

    /**
     * The limit dropdown's index maps straight into this array. DEFAULT_LIMIT must be one of its
     * entries.
     */
    private static final int[] LIMITS = {10, 20, 30, 40, 50, 100};

    /** Matches Zahlen jeder Länge. */
    private static final java.util.regex.Pattern DIGITS = java.util.regex.Pattern.compile("\\d+");
    /** Matches UUID-Strukturen (zB. a1b2c3d4-e5f6-7890-abcd-ef0123456789). */
    private static final java.util.regex.Pattern UUID_LIKE = java.util.regex.Pattern.compile("[0-9a-fA-F-]{36}");

    private static final long REFRESH_INTERVAL_MS = 1000L;
    private static final long HOVER_TOOLTIP_DELAY_MS = 500L;

    /** Default-Anzahl sichtbarer Zeichen beim Text-Kürzen (Modus TEXT). */
    private static final int SHORTEN_TEXT_LEN = 60;

    /** Minimal und maximal erlaubte Kürzungslänge (in Zeichen). */
    private static final int SHORTEN_LEN_MIN = 1;
    /**
     * The literals 1 and 200 in shortenForDisplay and applyShortenLengthFromBox repeat these
     * bounds and must stay in step with them.
     */
    private static final int SHORTEN_LEN_MAX = 200;

    /** Quelle (Dropdown Quelle). */
    private enum Source {
        CLIENT_PURELOG("purelog.log", true, "purelog.log"),
        CLIENT_LATEST("latest.log", true, "latest.log"),
        SERVER_PURELOG("(S) purelog.log", false, "purelog.log"),
        SERVER_DEBUG("(S) purelog-debug.log", false, "purelog-debug.log");

        /** Anzeige-Label im Dropdown. */
        final String label;
        /** true -> aus dem lokalen Client-Buffer / Datei. */
        final boolean clientFile;
        /** Dateiname (für Pfad-Auflösung bzw. Mirror-Lookup). */
        final String fileName;

        Source(String label, boolean clientFile, String fileName) {
            this.label = label;
            this.clientFile = clientFile;
            this.fileName = fileName;
        }
    }

    /** Modus (Dropdown Modus). */
    private enum Mode {
        /**
         * The dropdown index is 0 for MOD and 1 for TEXT. The constructor and render both assume
         * this order.
         */
        MOD("purelog.report.mode.mod"),
        TEXT("purelog.report.mode.text");

        /** Lokalisierungs-Schlüssel für das Dropdown-Label. */
        final String key;

        Mode(String key) {
            this.key = key;
        }
    }

    /** Sortierbare Spalten der Tabelle. */
    private enum SortColumn {
        NAME,
        ERROR,
        WARN,
        INFO,
        DEBUG
    }

    /** Aktuell im Quellen-Dropdown ausgewählte Quelle - initialer Wert: Client / purelog.log. */
    private Source activeSource = Source.CLIENT_PURELOG;

    /** Aktuell im Modus-Dropdown ausgewählter Modus. */
    private Mode activeMode = Mode.MOD;

    /** Aktuelle Sortierspalte. */
    private SortColumn sortColumn = SortColumn.ERROR;

    /** true = aufsteigend, false = absteigend. */
    private boolean sortAscending = false;

    /** Aktuell im Limit-Dropdown ausgewählter Wert. */
    private int limit = DEFAULT_LIMIT;

    /** Wenn aktiv: Text wird auf {@link #shortenLength} Zeichen gekürzt. */
    private boolean shortenText = false;

    /** Anzahl sichtbarer Zeichen bei aktiver {@link #shortenText}. */
    private int shortenLength = SHORTEN_TEXT_LEN;

    /** Letzter Zeitpunkt einer Refresh-Prüfung. */
    private long lastRefreshMs = 0L;

    /** Letzter Revisions-Stand der aktiven Quelle. */
    private long lastMirrorRevision = -1L;

    /** Letzte Auflösung des "Mod-Kombination trennen"-Schalters. */
    private boolean lastBreakModCombos = false;

    /** Wurde der Initialwert von {@link #lastBreakModCombos} schon gesetzt? */
    private boolean breakModCombosInitialized = false;

    /** Voll befüllte Liste nach Sortierung & vor limit-Anwendung. */
    private final List<Row> allRows = new ArrayList<>();

    /** Tatsächlich gerenderte Liste (allRows limitiert). */
    private final List<Row> visibleRows = new ArrayList<>();

    /** true, falls in irgendeiner Zeile mindestens ein DEBUG-Eintrag vorkommt - sonst wird die DEBUG-Spalte ausgeblendet. */
    private boolean showDebugColumn = false;

    /** Vertikale Scroll-Position in der Liste. */
    private int scrollOffsetPx = 0;

    /** Letzte zur Renderzeit beobachtete Listenhöhe (für Klick-Auswertung). */
    private int lastListH = 100;

    /** Bounds aus letztem render() - begrenzen die Position des einfachen Tooltips. */
    private int lastX, lastY, lastW, lastH;

    private final DropdownWidget sourceDropdown;
    private final DropdownWidget modeDropdown;
    private final DropdownWidget limitDropdown;
    /**
     * Limit-Info-Icon neben dem Source-Dropdown. Wird angezeigt, sobald
     * Buffer bzw. Spiegel der aktuell gewählten Quelle das konfigurierte
     * Limit erreicht haben.
     */
    private final LimitIconWidget limitIcon = new LimitIconWidget();
    /** Cache für die aktuelle Limit-Tooltip-Anzeige. */
    private boolean limitIconVisible = false;
    private int limitIconLimit = 0;
    private java.time.Instant limitIconOldest = null;
    private final SwitchWidget shortenSwitch;
    private final TextBoxWidget shortenLenBox = new TextBoxWidget();
    private final ScrollbarWidget scrollbar = new ScrollbarWidget();

    /** Datei-Leser je Quelle. */
    private final Map<Source, LogFileReader> readers = new HashMap<>();

    /** Klickbare Bounds der einzelnen Header-Zellen (für mouseClicked). */
    private int headerNameX, headerNameY, headerNameW;
    private int headerErrX, headerErrY, headerErrW;
    private int headerWarnX, headerWarnY, headerWarnW;
    private int headerInfoX, headerInfoY, headerInfoW;
    private int headerDbgX, headerDbgY, headerDbgW;

    /** Listen-Bounds für die Klick-Auswertung. */
    private int listX, listY, listW;

    /** Hover-Tracking für Listen-Zeile. */
    private int hoverRowIndex = -1;
    private long hoverStartMs = 0L;

    /** Bounds des aktuell sichtbaren Hover-Tooltip-Box (für Hit-Test). */
    private int lastHoverBoxX = 0;
    private int lastHoverBoxY = 0;
    private int lastHoverBoxW = 0;
    private int lastHoverBoxH = 0;
    private boolean hoverBoxVisible = false;

    /** Pending-Navigation: gesetzt bei Klick auf eine Zeile. */
    private boolean clickPending = false;
    private TabId clickTargetTab = null;
    private String clickSearchText = "";
    private String clickFromText = "";
    private String clickToText = "";
    private String clickSourceKey = "";
    /** Ob die PureLog-Mini-Syntax im Ziel-Tab aktiv sein soll
     *  (Modus Mod: ja, Modus Text/Fehlertext: nein). */
    private boolean clickSyntaxEnabled = true;

    /**
     * Repräsentiert eine Zeile der Mod-/Log-Text-Tabelle. */
    private static final class Row {
        /** Gruppenschlüssel / Mod-Id (für Such-Operationen und Sortierung). */
        final String fullName;
        /** Darstellungstext. */
        final String shownName;
        /** Liste der ursprünglichen (nicht-gekürzten) Originalnachrichten
         *  (für Hover-Tooltip und Kopieren). */
        final List<String> originalMessages = new ArrayList<>();
        /**
         * These are counts per level. debug also counts TRACE entries.
         */
        int error, warn, info, debug;

        Row(String fullName, String shownName) {
            this.fullName = fullName;
            this.shownName = shownName;
        }
    }

    public ReportTabView() {
        this.sourceDropdown = new DropdownWidget(idx -> {
            // Bei Quellenwechsel Mirror-Spiegel-Revision invalidieren
            List<Source> all = availableSources();
            // idx refers to the list from availableSources(), the same list render() uses to build
            // the labels, so both must keep the same order.
            if (idx < 0 || idx >= all.size()) return;
            activeSource = all.get(idx);
            scrollOffsetPx = 0;
            lastRefreshMs = 0L;
            // The revision is reset so the next refresh does not compare the new source against
            // the previous source's revision.
            lastMirrorRevision = -1L;
            rebuild();
        });
        this.modeDropdown = new DropdownWidget(idx -> {
            // Index 1 means TEXT and any other index means MOD. This matches the label order set
            // in render.
            activeMode = (idx == 1) ? Mode.TEXT : Mode.MOD;
            scrollOffsetPx = 0;
            lastRefreshMs = 0L;
            rebuild();
        });
        this.limitDropdown = new DropdownWidget(idx -> {
            if (idx < 0 || idx >= LIMITS.length) return;
            limit = LIMITS[idx];
            scrollOffsetPx = 0;
            // Only the cut of the sorted list changes, so no rebuild is needed.
            applyLimit();
        });
        this.shortenSwitch = new SwitchWidget(false, newValue -> {
            shortenText = newValue;
            // Grouping keys depend on shortening, so the rows must be rebuilt.
            rebuild();
        });
        shortenLenBox.setText(String.valueOf(shortenLength));
    }

    @Override
    public TabId id() {
        return TabId.REPORT;
    }

    @Override
    public String titleKey() {
        return "purelog.gui.tab.report";
    }

    @Override
    public String tooltipKey() {
        return "purelog.gui.tab.report.tooltip";
    }

    /**
     * Liefert true, wenn der Nutzer im Client-Settings-Screen {@code latest.log Memory-Log} aktiviert hat.
     * Nur dann ist die Quelle im Report wählbar, andernfalls ausgeblendet.
     */
    private static boolean latestEnabled() {
        PureLog mod = PureLog.getInstance();
        LogSettings s = (mod == null) ? null : mod.getClientLogSettings();
        return s != null && s.isLatestLogMemoryEnabled();
    }

    /** Darf der Client Server-Daten sehen? */
    private static boolean serverAllowed() {
        return de.vallenix.purelog.core.ServerVisibility.canSeeServerData();
    }

    /** Liste der aktuell anwählbaren Quellen, geordnet nach Wichtigkeit. */
    private List<Source> availableSources() {
        List<Source> out = new ArrayList<>();
        // CLIENT_PURELOG is always at index 0. render() relies on this to fall back to it when the
        // active source disappears.
        out.add(Source.CLIENT_PURELOG);
        if (latestEnabled()) {
            out.add(Source.CLIENT_LATEST);
        }
        if (serverAllowed()) {
            out.add(Source.SERVER_PURELOG);
            out.add(Source.SERVER_DEBUG);
        }
        return out;
    }

    /**
     * Pfad einer Quelle im Game-Dir. Liefert null bei ungültiger Konfiguration.
     * Der Pfad ist {@code logs/<filename>}.
     */
    private Path pathFor(Source s) {
        PureLog mod = PureLog.getInstance();
        if (mod == null) return null;
        Path gameDir = mod.getGameDir();
        if (gameDir == null) return null;
        return gameDir.resolve("logs").resolve(s.fileName);
    }

    /** Liefert die aktuelle Liste der Quellen-Buffer (unabhängig von Datei). */
    private List<LogEntry> snapshotFor(Source s) {
        if (s == null) {
            return Collections.emptyList();
        }

        PureLog mod = PureLog.getInstance();
        if (mod == null) {
            return Collections.emptyList();
        }
        switch (s) {
            case CLIENT_PURELOG: {
                LogBuffer b = mod.getPurelogBuffer();
                return b == null ? Collections.emptyList() : b.snapshot();
            }
            case CLIENT_LATEST: {
                LogBuffer b = mod.getLatestBuffer();
                return b == null ? Collections.emptyList() : b.snapshot();
            }
            case SERVER_PURELOG:
                // These mirror keys must match those in mirrorRevisionFor and sourceMirrorKey.
                return ClientServerLogMirror.snapshot("purelog.log");
            case SERVER_DEBUG:
                return ClientServerLogMirror.snapshot("purelog-debug.log");
            default:
                return Collections.emptyList();
        }
    }

    /**
     * liefert den Änderungs-Stand des für die aktuelle Quelle
     * zuständigen Buffers. Für Client-Quellen ist das der Total-
     * Received-Zähler des lokalen {@code LogBuffer}, für Server-Quellen
     * die Revision des Spiegels in {@code ClientServerLogMirror}.
     */
    private long mirrorRevisionFor(Source s) {
        if (s == null) return -1L;
        if (s == Source.SERVER_PURELOG) {
            return de.vallenix.purelog.client.ClientServerLogMirror.revision("purelog.log");
        }
        if (s == Source.SERVER_DEBUG) {
            return de.vallenix.purelog.client.ClientServerLogMirror.revision("purelog-debug.log");
        }
        PureLog mod = PureLog.getInstance();
        if (mod == null) return -1L;
        // For client sources, the revision is the buffer's totalReceived value, and -1 when the
        // buffer is absent.
        if (s == Source.CLIENT_PURELOG) {
            de.vallenix.purelog.core.LogBuffer b = mod.getPurelogBuffer();
            return b == null ? -1L : b.totalReceived();
        }
        if (s == Source.CLIENT_LATEST) {
            de.vallenix.purelog.core.LogBuffer b = mod.getLatestBuffer();
            return b == null ? -1L : b.totalReceived();
        }
        return -1L;
    }

    /** Trigger Refresh wenn fällig. */
    private void refreshIfDue() {
        // Änderung des "Mod-Kombination trennen"-Schalters erzwingt sofortigen Rebuild.
        LogSettings cs = PureLog.getInstance() == null ? null : PureLog.getInstance().getClientLogSettings();
        boolean currentSplit = cs != null && cs.isBreakModCombos();
        if (!breakModCombosInitialized || currentSplit != lastBreakModCombos) {
            lastBreakModCombos = currentSplit;
            breakModCombosInitialized = true;
            // Resetting both the revision and the timestamp makes the checks below pass on this
            // same call.
            lastMirrorRevision = -1L; // Revisions-Sperre lösen, sofortiger Rebuild
            lastRefreshMs = 0L;
        }
        long now = System.currentTimeMillis();
        // This limits the revision check to at most one per REFRESH_INTERVAL_MS. A reset to 0
        // always passes, because the current time minus 0 exceeds the interval.
        if (now - lastRefreshMs < REFRESH_INTERVAL_MS) return;
        lastRefreshMs = now;

        // zusätzlich prüfen, ob die Quelle sich überhaupt geändert
        // hat. Nur dann die Liste rebuilden.
        long rev = mirrorRevisionFor(activeSource);
        // Change detection relies on this value differing between refreshes. -1 stands both for
        // "not yet read" and for "no buffer", so a source with no buffer does not trigger a
        // rebuild after a reset.
        if (rev == lastMirrorRevision) return;
        lastMirrorRevision = rev;
        rebuild();
    }

    /** Baut {@code allRows} neu auf (Aggregation + Sortierung). */
    private void rebuild() {
        List<LogEntry> entries = snapshotFor(activeSource);

        int dbgErrors = 0, dbgWarns = 0, dbgInfos = 0, dbgDebugs = 0;
        for (LogEntry e : entries) {
            if (e == null) {
                continue;
            }
            switch (e.level()) {
                case ERROR:
                    dbgErrors++;
                    break;
                case WARN:
                    dbgWarns++;
                    break;
                case INFO:
                    dbgInfos++;
                    break;
                case DEBUG:
                case TRACE:
                    dbgDebugs++;
                    break;
                default:
                    break;
            }
        }

        // — Aggregation -
        Map<String, Row> byName = new HashMap<>();
        boolean anyDebug = false;
        for (LogEntry e : entries) {
            if (e == null) continue;
            String groupKey;
            String displaySource;
            if (activeMode == Mode.MOD) {
                String mod = deriveModForEntry(e);
                // mod-kombination trennen splittet zusammengesetzte Schlüssel
                PureLog pureLog = PureLog.getInstance();
                LogSettings settings = (pureLog == null) ? null : pureLog.getClientLogSettings();
                boolean split = (settings != null) && settings.isBreakModCombos();
                // This splits combined mod keys. An entry whose key is "a/b" is counted once in
                // row "a" and once in row "b", so the column totals can exceed the number of
                // entries. Empty parts, as in "a//b", are skipped. Split rows get the raw message
                // of every entry they count, while unsplit MOD rows only hold their own name.
                if (split && mod != null && mod.indexOf('/') >= 0) {
                    String[] parts = mod.split("/");
                    String orig = (e.message() == null) ? "" : e.message();
                    for (String part : parts) {
                        if (part == null || part.isEmpty()) continue;
                        Row row = byName.get(part);
                        if (row == null) {
                            row = new Row(part, part);
                            byName.put(part, row);
                        }
                        // Jeder Teil bekommt die Original-Zeile im Tooltip
                        // (sonst ist unklar, warum die Zeile hier auftaucht).
                        if (!orig.isEmpty()) row.originalMessages.add(orig);
                        switch (e.level()) {
                            case ERROR:
                                row.error++;
                                break;
                            case WARN:
                                row.warn++;
                                break;
                            case INFO:
                                row.info++;
                                break;
                            case DEBUG:
                            case TRACE:
                                row.debug++;
                                anyDebug = true;
                                break;
                            default:
                                break;
                        }
                    }
                    // Split entries are fully counted above. Skip the shared aggregation so they
                    // are not counted a second time under the combined key.
                    continue;
                }
                // Entries without a detected mod are grouped under "(unbekannt)". pendingClick
                // checks for this exact text.
                groupKey = mod != null ? mod : "(unbekannt)";
                displaySource = groupKey;
            } else {
                String normalized = normalizeText(e.message());
                // Entries whose message is empty or only whitespace are skipped, and no row is
                // created for them in mode TEXT.
                if (normalized == null) continue;
                groupKey = normalized;
                displaySource = e.message() == null ? normalized : e.message();
            }

            // Im Modus TEXT mit aktivem Kürzungs-Zeichenlimit wird der
            // Gruppenschlüssel über {@link #shortenForDisplay} gebildet. Damit
            // stimmt das Gruppieren mit der Anzeige überein und keine
            // identischen Kürzungen erscheinen als zwei Zeilen.
            String effectiveGroupKey;
            if (activeMode == Mode.TEXT && shortenText) {
                // Example with shortenLength 10: "Connection reset by peer" and "Connection
                // refused" both become the key "Connection" and land in one row. Because trailing
                // spaces and punctuation are stripped, lengths 10 and 11 also give the same key
                // here.
                effectiveGroupKey = shortenForDisplay(groupKey);
            } else {
                effectiveGroupKey = groupKey;
            }

            Row row = byName.get(effectiveGroupKey);
            if (row == null) {
                // shownName is the first entry's display text. In mode TEXT that is the raw
                // message with its real numbers, not the normalized key, so the row shows
                // whichever message arrived first.
                row = new Row(effectiveGroupKey, displaySource);
                byName.put(effectiveGroupKey, row);
            }
            if (activeMode == Mode.TEXT) {
                String orig = (e.message() == null) ? "" : e.message();
                if (!orig.isEmpty()) {
                    // Der Tooltip zeigt alle Originaltexte, die zu dieser
                    // Zeile zusammengefasst wurden.
                    row.originalMessages.add(orig);
                }
            } else {
                // Modus MOD: Tooltip zeigt nur den Gruppennamen.
                if (row.originalMessages.isEmpty()) {
                    // In mode MOD the tooltip gets the group name once, not one line per entry.
                    row.originalMessages.add(row.shownName);
                }
            }
            switch (e.level()) {
                case ERROR:
                    row.error++;
                    break;
                case WARN:
                    row.warn++;
                    break;
                case INFO:
                    row.info++;
                    break;
                case DEBUG:
                case TRACE:
                    row.debug++;
                    anyDebug = true;
                    break;
                default:
                    break;
            }
        }

        // TRACE entries also count as debug, so a buffer holding only TRACE entries still shows
        // the DEBUG column.
        showDebugColumn = anyDebug;


        // allRows is rebuilt from scratch on each call, so counts never carry over between
        // rebuilds.
        allRows.clear();
        allRows.addAll(byName.values());
        int sumErr = 0, sumWarn = 0, sumInfo = 0, sumDbg = 0;
        for (Row rr : allRows) {
            sumErr += rr.error;
            sumWarn += rr.warn;
            sumInfo += rr.info;
            sumDbg += rr.debug;
        }

        // — Sortierung -
        sortRows();

        applyLimit();
    }

    private void sortRows() {
        final SortColumn col = sortColumn;
        final boolean asc = sortAscending;
        Comparator<Row> primary = (a, b) -> {
            int cmp = 0;
            if (col == SortColumn.NAME) {
                cmp = a.fullName.compareToIgnoreCase(b.fullName);
            } else {
                int av = valueOf(a, col);
                int bv = valueOf(b, col);
                cmp = Integer.compare(av, bv);
            }
            return asc ? cmp : -cmp;
        };
        // The tie-break is fixed and does not depend on asc. With ERROR ascending, rows that tie
        // on ERROR are still ordered by WARN, INFO and DEBUG descending, then by name ascending.
        Comparator<Row> tiebreak = (a, b) -> {
            // ERROR,WARN,INFO,DEBUG absteigend, NAME aufsteigend
            int cmp = Integer.compare(b.error, a.error);
            if (cmp != 0) return cmp;
            cmp = Integer.compare(b.warn, a.warn);
            if (cmp != 0) return cmp;
            cmp = Integer.compare(b.info, a.info);
            if (cmp != 0) return cmp;
            cmp = Integer.compare(b.debug, a.debug);
            if (cmp != 0) return cmp;
            return a.fullName.compareToIgnoreCase(b.fullName);
        };
        // List.sort is stable. Rows that tie on every key, for example TEXT keys that differ only
        // in case, keep the iteration order of the HashMap.
        allRows.sort(primary.thenComparing(tiebreak));
    }

    /**
     * NAME is handled by text comparison in sortRows. The 0 returned here is never compared.
     */
    private static int valueOf(Row r, SortColumn col) {
        switch (col) {
            case ERROR:
                return r.error;
            case WARN:
                return r.warn;
            case INFO:
                return r.info;
            case DEBUG:
                return r.debug;
            case NAME:
                return 0;
            default:
                throw new IllegalStateException("Unexpected value");
        }
    }

    private void applyLimit() {
        visibleRows.clear();
        // visibleRows is always a prefix of the sorted allRows and is never longer than limit.
        int n = Math.min(limit, allRows.size());
        for (int i = 0; i < n; i++) visibleRows.add(allRows.get(i));
    }

    /**
     * ermittelt die Mod-Zuordnung eines Eintrags über die zentrale
     * Erkennung in {@link de.vallenix.purelog.core.ModDetection}. Liefert
     * diese nichts, wird {@code (unbekannt)} zurückgegeben.
     */
    public static String deriveModForEntry(de.vallenix.purelog.core.LogEntry entry) {
        if (entry == null) return "(unbekannt)";
        String viaDetection = de.vallenix.purelog.core.ModDetection.deriveForEntry(entry);
        // Keys are lower-cased so that detection results that differ only in case form one group.
        if (viaDetection != null && !viaDetection.isEmpty()) {
            // Report nutzt lowercase fuer Group-Keys.
            return viaDetection.toLowerCase(java.util.Locale.ROOT);
        }
        return "(unbekannt)";
    }

    public static String deriveMod(String logger) {
        if (logger == null || logger.isEmpty()) return "(unbekannt)";
        final List<String> mods;
        try {
            mods = new ArrayList<>(PureSync.getLoadedModIds());
        } catch (Throwable t) {
            // Any failure to read the loaded mod ids shows the logger tag instead.
            return logger;
        }
        if (mods.isEmpty()) return logger;
        // Längste Mod ID zuerst, damit kürzere IDs nicht vorher matchen.
        mods.sort(Comparator.comparingInt(id -> id == null ? 0 : -id.length()));
        String lower = logger.toLowerCase(Locale.ROOT);
        for (String id : mods) {
            if (id == null || id.isEmpty()) continue;
            // Matching is a case-insensitive substring test, and the id is returned in lower case.
            if (lower.contains(id.toLowerCase(Locale.ROOT))) {
                return id.toLowerCase(Locale.ROOT);
            }
        }
        return logger; // Fallback: zeige den Logger-Tag selbst.
    }

    private static String normalizeText(String message) {
        if (message == null || message.isEmpty()) return null;
        // UUIDs must be replaced before digits. Once digits become "[N]", a UUID contains '[' and
        // 'N', which are outside the hex class, so it would no longer match as a UUID. Any
        // 36-character run of hex digits and '-' counts as a UUID, including 36 plain digits.
        String s = UUID_LIKE.matcher(message).replaceAll("[UUID]");
        // Example: "Took 1520 ms for chunk 3" becomes "Took [N] ms for chunk [N]". This lets
        // messages that differ only in numbers share one group.
        s = DIGITS.matcher(s).replaceAll("[N]");
        s = s.trim();
        // A message made only of whitespace yields null, and rebuild then skips that entry in mode
        // TEXT.
        return s.isEmpty() ? null : s;
    }

    /**
     * Schneidet den Text auf {@link #shortenLength} Zeichen (von vorn, 1..200) und
     * entfernt anschließend abschließende Satzzeichen und Whitespace, damit das
     * in der Anzeige angehängte {@code ...} sauber folgt.
     */
    private String shortenForDisplay(String text) {
        if (text == null) return "";
        // The same bounds as the clamp in applyShortenLengthFromBox.
        int len = Math.max(SHORTEN_LEN_MIN, Math.min(SHORTEN_LEN_MAX, shortenLength));
        // Short texts are stripped as well, so keys and display agree whether or not a cut
        // happened.
        if (text.length() <= len) {
            return stripTrailing(text);
        }
        String cut = text.substring(0, len);
        return stripTrailing(cut);
    }

    /**
     * Entfernt abschließende Whitespace- und Satzzeichen, damit das
     * {@code ...} direkt nach dem letzten Zeichen hängt.
     */
    private static String stripTrailing(String s) {
        if (s == null) return "";
        int end = s.length();
        // Example: "Failed: retry... " becomes "Failed: retry". A text made only of these
        // characters becomes "", and all such entries share one group.
        while (end > 0) {
            char c = s.charAt(end - 1);
            if (c == ' ' || c == '\t' || c == '.' || c == ',' || c == ';' ||
                    c == ':' || c == '-' || c == '!' || c == '?') {
                end--;
            } else {
                break;
            }
        }
        return s.substring(0, end);
    }

    @Override
    public void render(GuiRenderer r, GuiInput in, int x, int y, int w, int h, float partialTicks) {
        // These bounds are kept for drawSimpleTooltip, which clamps against the panel of the last
        // render.
        lastX = x;
        lastY = y;
        lastW = w;
        lastH = h;

        // The refresh runs before drawing, so rows changed this frame are shown right away.
        refreshIfDue();

        // Limit-Info-Icon-Zustand wird pro Frame zurückgesetzt; die
        // Sichtbarkeit wird beim Zeichnen der Toolbar neu gesetzt.
        limitIcon.resetFrame();
        limitIconVisible = false;
        limitIconLimit = 0;
        limitIconOldest = null;

        // Quellen-Liste neu durchsuchen (Settings könnten sich ändern, OP-Status
        // auch). Wird die aktuelle Quelle ausgeblendet, fallen wir auf die
        // erste verfügbare zurück.
        List<Source> sources = availableSources();
        if (!sources.contains(activeSource)) {
            // The list is never empty, because CLIENT_PURELOG is always present.
            activeSource = sources.get(0);
            rebuild();
        }

        // Panel-Hintergrund / Rahmen
        r.drawRect(x, y, w, h, COLOR_BG);
        r.drawBorder(x, y, w, h, 1, COLOR_BORDER);

        int innerX = x + PADDING;
        int innerY = y + PADDING;
        int innerW = w - PADDING * 2;
        int cursorY = innerY;

        // — Toolbar (Modus-Dropdown + Quellen-Dropdown + Limit-Dropdown) -
        int cursorX = innerX;
        String modeLabel = PureSync.textTranslatable("purelog.report.dropdown.mode").value().getString();
        r.drawText(modeLabel, cursorX, cursorY + 4, COLOR_TEXT_DIM);
        cursorX += r.textWidth(modeLabel) + 4;

        List<String> modeLabels = new ArrayList<>();
        modeLabels.add(PureSync.textTranslatable(Mode.MOD.key).value().getString());
        modeLabels.add(PureSync.textTranslatable(Mode.TEXT.key).value().getString());
        modeDropdown.setLabels(modeLabels);
        modeDropdown.setSelected(activeMode == Mode.TEXT ? 1 : 0);
        modeDropdown.setBounds(cursorX, cursorY, DROPDOWN_W);
        cursorX += DROPDOWN_W + DROPDOWN_GAP;

        String sourceLabel = PureSync.textTranslatable("purelog.report.dropdown.source").value()
                .getString();
        r.drawText(sourceLabel, cursorX, cursorY + 4, COLOR_TEXT_DIM);
        cursorX += r.textWidth(sourceLabel) + 4;

        // Wenn mehr als eine Quelle auswählbar ist, zeigen wir ein
        // Dropdown, rechts daneben ggf. das Limit-Icon, sobald Buffer bzw.
        // Spiegel der Quelle das konfigurierte Limit erreicht haben.
        // Bei nur einer Quelle wird nur der feste Quellenname gerendert.
        if (sources.size() > 1) {
            List<String> srcLabels = new ArrayList<>();
            for (Source s : sources) srcLabels.add(s.label);
            sourceDropdown.setLabels(srcLabels);
            sourceDropdown.setSelected(sources.indexOf(activeSource));
            // This reserves room on the right for the limit label, the limit dropdown and a gap,
            // so the source dropdown cannot run under them.
            int limitReserveForDD = LIMIT_DROPDOWN_W
                    + r.textWidth(PureSync.textTranslatable("purelog.report.dropdown.limit").value()
                    .getString())
                    + DROPDOWN_GAP;
            int maxDDW = innerX + innerW - limitReserveForDD - cursorX;
            sourceDropdown.setBoundsAutoWidth(r, cursorX, cursorY, maxDDW);
            int actualDDW = sourceDropdown.width();
            // limit-Icon direkt rechts vom Source-Dropdown.
            String srcName = sourceMirrorKey(activeSource);
            int iconX = cursorX + actualDDW + 4;
            int iconY = cursorY + 4;
            if (srcName != null && renderReportLimitIcon(r, srcName, iconX, iconY)) {
                // Extra space is added for the 8-pixel icon and its 4-pixel gap.
                cursorX += actualDDW + 4 + 8 + DROPDOWN_GAP;
            } else {
                cursorX += actualDDW + DROPDOWN_GAP;
            }
        } else {
            // feste Quelle als Text - kein Dropdown nötig. Position
            // ergibt sich aus dem vorherigen Cursor.
            String srcText = activeSource.label;
            r.drawText(srcText, cursorX, cursorY + 4, COLOR_TEXT);
            cursorX += r.textWidth(srcText) + DROPDOWN_GAP;
        }

        int limitX = innerX + innerW - LIMIT_DROPDOWN_W;
        String limitLabel = PureSync.textTranslatable("purelog.report.dropdown.limit").value()
                .getString();
        int limitLabelX = limitX - r.textWidth(limitLabel) - 4;
        // The limit label is drawn only when it would not overlap the controls to its left. The
        // dropdown itself is always drawn.
        if (limitLabelX > cursorX) {
            r.drawText(limitLabel, limitLabelX, cursorY + 4, COLOR_TEXT_DIM);
        }
        List<String> limitLabels = new ArrayList<>();
        for (int v : LIMITS) limitLabels.add(String.valueOf(v));
        limitDropdown.setLabels(limitLabels);
        int limitIdx = 0;
        // The limit is only ever set from LIMITS, so a match is found. If not, index 0 is shown.
        for (int i = 0; i < LIMITS.length; i++) {
            if (LIMITS[i] == limit) {
                limitIdx = i;
            }
        }
        limitDropdown.setSelected(limitIdx);
        limitDropdown.setBounds(limitX, cursorY, LIMIT_DROPDOWN_W);
        // The toolbar row is HEADER_H high, which equals DROPDOWN_H.
        cursorY += HEADER_H + DROPDOWN_GAP;

        // — Tabellen-Header -
        int headerY = cursorY;
        r.drawRect(innerX, headerY, innerW, HEADER_H, COLOR_HEADER_BG);

        // Example: with innerW 400, three columns leave 220 pixels for the name and four leave
        // 160. mouseClicked repeats this calculation with listW.
        int numCols = showDebugColumn ? 4 : 3;
        int numW = numCols * COL_NUM_W;
        int nameW = innerW - numW;
        int nameX = innerX;
        int numX = innerX + nameW;

        String nameHeaderKey = (activeMode == Mode.TEXT) ? "purelog.report.column.logtext" : "purelog.report.column.mod";
        String nameHeader = PureSync.textTranslatable(nameHeaderKey).value().getString();
        headerNameX = nameX;
        headerNameY = headerY;
        headerNameW = nameW;
        // Im Modus TEXT folgen hinter dem Name-Header der Switch
        // "Text kürzen" und das zugehörige Eingabefeld für die Länge.
        if (activeMode == Mode.TEXT) {
            // Aktive Sortierung: Akzentfarbe und Sort-Pfeil.
            boolean active = (sortColumn == SortColumn.NAME);
            boolean hover = in.isMouseOver(nameX, headerY, nameW, HEADER_H);
            int hdrColor = active ? COLOR_HEADER_HOVER : (hover ? COLOR_TEXT : COLOR_HEADER_TEXT);
            String arrow = active ? (sortAscending ? " ▲" : " ▼") : "";
            r.drawText(nameHeader + arrow, nameX + 4, headerY + 4, hdrColor);
            // The shorten controls start 12 pixels after the header text and its sort arrow.
            int innerCursorX = nameX + 4 + r.textWidth(nameHeader + arrow) + 12;

            String shortenLabel = PureSync.textTranslatable("purelog.report.shorten").value()
                    .getString();
            r.drawText(shortenLabel, innerCursorX, headerY + 4, COLOR_HEADER_TEXT);
            innerCursorX += r.textWidth(shortenLabel) + 4;
            shortenSwitch.setPosition(innerCursorX, headerY);
            shortenSwitch.setValue(shortenText);
            shortenSwitch.render(r, in);
            innerCursorX += shortenSwitch.width() + 10;

            String lenLabel = PureSync.textTranslatable("purelog.report.shorten.length").value()
                    .getString();
            r.drawText(lenLabel, innerCursorX, headerY + 4, COLOR_HEADER_TEXT);
            innerCursorX += r.textWidth(lenLabel) + 4;
            // 32 pixels is enough for the three-digit field.
            int boxW = 32;
            shortenLenBox.setBounds(innerCursorX, headerY, boxW, HEADER_H);
            shortenLenBox.render(r, in);
        } else {
            // Modus MOD: nur das Label mit Sort-Pfeil. Das Klicken wird
            // separat in mouseClicked ausgewertet.
            boolean active = (sortColumn == SortColumn.NAME);
            boolean hover = in.isMouseOver(nameX, headerY, nameW, HEADER_H);
            int hdrColor = active ? COLOR_HEADER_HOVER : (hover ? COLOR_TEXT : COLOR_HEADER_TEXT);
            String arrow = active ? (sortAscending ? " ▲" : " ▼") : "";
            r.drawText(nameHeader + arrow, nameX + 4, headerY + 4, hdrColor);
        }

        int cx = numX;
        headerErrX = cx;
        headerErrY = headerY;
        headerErrW = COL_NUM_W;
        drawHeaderCell(r, in, cx, headerY, COL_NUM_W,
                PureSync.textTranslatable("purelog.report.column.error").value().getString(),
                SortColumn.ERROR);
        cx += COL_NUM_W;

        headerWarnX = cx;
        headerWarnY = headerY;
        headerWarnW = COL_NUM_W;
        drawHeaderCell(r, in, cx, headerY, COL_NUM_W,
                PureSync.textTranslatable("purelog.report.column.warn").value().getString(),
                SortColumn.WARN);
        cx += COL_NUM_W;

        headerInfoX = cx;
        headerInfoY = headerY;
        headerInfoW = COL_NUM_W;
        drawHeaderCell(r, in, cx, headerY, COL_NUM_W,
                PureSync.textTranslatable("purelog.report.column.info").value().getString(),
                SortColumn.INFO);
        cx += COL_NUM_W;

        if (showDebugColumn) {
            headerDbgX = cx;
            headerDbgY = headerY;
            headerDbgW = COL_NUM_W;
            drawHeaderCell(r, in, cx, headerY, COL_NUM_W,
                    PureSync.textTranslatable("purelog.report.column.debug").value().getString(),
                    SortColumn.DEBUG, "purelog.report.tooltip.debug");
        } else {
            // A zero width keeps any DEBUG bounds left over from an earlier frame from being
            // clicked.
            headerDbgW = 0;
        }

        // — Liste / Daten -
        int listY = headerY + HEADER_H + 1;
        // The list is always at least one row high, even in a panel that is too short.
        int listH = Math.max(ROW_H, y + h - PADDING - listY);
        listX = innerX;
        this.listY = listY;
        listW = innerW;
        lastListH = listH;

        r.drawRect(innerX, listY, innerW, listH, COLOR_ROW_BG_ALT);

        if (visibleRows.isEmpty()) {
            r.drawCenteredText(PureSync.textTranslatable("purelog.report.empty").value().getString(),
                    innerX + innerW / 2, listY + listH / 2, COLOR_TEXT_DIM);
        }

        // Scroll-Position auf gültigen Bereich klammern.
        int totalContentH = visibleRows.size() * ROW_H;
        // Example: 25 rows times 14 is 350 pixels of content. With listH 200 the offset may go up
        // to 150. Content that fits gives 0.
        int maxScroll = Math.max(0, totalContentH - listH);
        if (scrollOffsetPx > maxScroll) scrollOffsetPx = maxScroll;
        if (scrollOffsetPx < 0) scrollOffsetPx = 0;

        int firstVisible = scrollOffsetPx / ROW_H;
        // The extra row covers a partly visible row. Example: listH 200 fits 14 full rows (196
        // pixels), so 15 are drawn.
        int visibleCount = (listH / ROW_H) + 1;
        int newHover = -1;
        for (int i = 0; i < visibleCount; i++) {
            int idx = firstVisible + i;
            if (idx >= visibleRows.size()) break;
            Row row = visibleRows.get(idx);
            // ly is computed from the absolute index. With a scroll of 20, row 1 starts 6 pixels
            // above listY.
            int ly = listY + idx * ROW_H - scrollOffsetPx;

            boolean hover = in.isMouseOver(innerX, ly, innerW, ROW_H);
            if (hover) newHover = idx;

            // Stripes follow the absolute index, so a row keeps its shade while scrolling.
            if ((idx % 2) == 1) r.drawRect(innerX, ly, innerW, ROW_H, COLOR_ROW_BG_ALT);
            if (hover) {
                r.drawRect(innerX, ly, innerW, ROW_H, COLOR_ROW_HOVER);
                r.drawBorder(innerX, ly, innerW, ROW_H, 1, COLOR_ROW_HOVER_BORDER);
            }

            // Modus TEXT mit aktivem Kürzen: gekürzter Text plus "...".
            // Die vollständigen Originale zeigt der Hover-Tooltip.
            String baseName = row.shownName;
            // The shortened key is rebuilt from the raw first message. "..." is always appended,
            // even when the text was shorter than the limit.
            if (activeMode == Mode.TEXT && shortenText) {
                baseName = shortenForDisplay(row.shownName) + "...";
            }
            // After shortening by characters, the name is also cut to the pixel width of the
            // column, minus 4 pixels of inset on each side.
            String shownName = shorten(r, baseName, nameW - 8);
            r.drawText(shownName, nameX + 4, ly + 2, COLOR_TEXT);
            r.drawCenteredText(String.valueOf(row.error), numX + COL_NUM_W / 2, ly + 2,
                    row.error > 0 ? COLOR_ERROR : COLOR_TEXT_DIM);
            r.drawCenteredText(String.valueOf(row.warn), numX + COL_NUM_W + COL_NUM_W / 2, ly + 2,
                    row.warn > 0 ? COLOR_WARN : COLOR_TEXT_DIM);
            r.drawCenteredText(String.valueOf(row.info), numX + 2 * COL_NUM_W + COL_NUM_W / 2, ly + 2,
                    row.info > 0 ? COLOR_INFO : COLOR_TEXT_DIM);
            if (showDebugColumn) {
                r.drawCenteredText(String.valueOf(row.debug), numX + 3 * COL_NUM_W + COL_NUM_W / 2, ly + 2,
                        row.debug > 0 ? COLOR_DEBUG : COLOR_TEXT_DIM);
            }
        }

        // hover-tracking + tooltip-rendering
        // Steht der Mauszeiger über der Tooltip-Box statt über einer Zeile,
        // bleibt der Hover-Index erhalten - sonst würde der Tooltip beim
        // Überfahren sofort wieder verschwinden.
        boolean mouseInHoverBox = hoverBoxVisible
                && in.mouseX() >= lastHoverBoxX && in.mouseX() <= lastHoverBoxX + lastHoverBoxW
                && in.mouseY() >= lastHoverBoxY && in.mouseY() <= lastHoverBoxY + lastHoverBoxH;
        // A row under the mouse restarts the delay timer only when it differs from the current
        // hover row. If no row is under the mouse, hover is cleared unless the mouse is over last
        // frame's tooltip box. This keeps the tooltip, and Ctrl+C on that row, working while the
        // pointer sits on the box.
        if (newHover >= 0) {
            if (newHover != hoverRowIndex) {
                hoverRowIndex = newHover;
                hoverStartMs = System.currentTimeMillis();
            }
        } else if (!mouseInHoverBox) {
            hoverRowIndex = -1;
            hoverStartMs = 0L;
        }
        // sonst bleiben hoverRowIndex/hoverStartMs unverändert.

        // — Scrollbar -
        scrollbar.setBounds(innerX + innerW - 8, listY, 8, listH);
        // The content height counts only the rows left after the limit.
        scrollbar.setContentSize(totalContentH, listH);
        scrollbar.setOffsetPx(scrollOffsetPx);
        scrollbar.render(r, in);
        // The offset is read back because the scrollbar may change it during render.
        scrollOffsetPx = scrollbar.offsetPx();

        // Dropdowns are drawn after the rows so that an open list covers them.
        modeDropdown.render(r, in);
        if (sources.size() > 1) sourceDropdown.render(r, in);
        limitDropdown.render(r, in);

        // Nach 500ms Hover die Tooltip-Box darstellen.
        hoverBoxVisible = false;
        // hoverBoxVisible is reset first and set again only by drawMultiLineTooltip. The box hit
        // test on the next frame therefore only counts a box that was actually drawn on this
        // frame.
        if (hoverRowIndex >= 0 && hoverRowIndex < visibleRows.size()
                && System.currentTimeMillis() - hoverStartMs >= HOVER_TOOLTIP_DELAY_MS) {
            Row row = visibleRows.get(hoverRowIndex);
            drawMultiLineTooltip(r, in, x, y, w, h, row.originalMessages,
                    activeMode == Mode.MOD
                            ? PureSync.textTranslatable("purelog.report.column.mod").value().getString()
                            : PureSync.textTranslatable("purelog.report.column.logtext").value()
                            .getString());
        }

        // Tooltip des Limit-Icons zuletzt, damit er über allem liegt.
        if (limitIconVisible) {
            limitIcon.renderTooltip(r, in,
                    limitIconLimit, limitIconOldest,
                    r.screenWidthHint(), r.screenHeightHint());
        }
    }

    /**
     * Zeichnet eine mehrzeilige Tooltip-Box mit der vollständigen
     * Originalnachricht(en). Passt nicht alles in den Bereich, werden die
     * überzähligen Zeilen abgeschnitten und ein Hinweis angezeigt.
     */
    private void drawMultiLineTooltip(GuiRenderer r, GuiInput in,
                                      int clipX, int clipY, int clipW, int clipH,
                                      List<String> messages, String header) {
        if (messages == null || messages.isEmpty()) return;

        // Tooltip-Schrift auf 75 %: Breiten und Höhen werden mit dem
        // Faktor umgerechnet, gezeichnet wird per drawTextScaled.
        final float fontScale = 0.75F;
        final int screenW = r.screenWidthHint();
        final int screenH = r.screenHeightHint();
        int maxMargin = Math.max(8, screenH / 10);
        int marginX = Math.max(8, screenW / 20);
        // Maximale Text-Breite: ca. 60 % der Bildschirm-Breite (unskaliert).
        // Ist das zu schmal, die volle Breite abzüglich Seitenrand.
        int maxTextW = (int) ((screenW * 6 / 10) / fontScale);
        // Example for the width: screenW 1000 gives 600 / 0.75 = 800 unscaled units, which is 600
        // pixels once drawn at 0.75. screenW 200 gives 160, which is below 200. marginX is then
        // 10, so the width becomes (200 - 20) / 0.75 = 240.
        if (maxTextW < 200) maxTextW = (int) (Math.max(120, screenW - marginX * 2) / fontScale);

        // Zeilen aufbauen: Header, Leerzeile, dann jede Nachricht umbrochen.
        List<String> lines = new ArrayList<>();
        if (header != null && !header.isEmpty()) {
            lines.add(header);
            lines.add("");
        }
        int shown = 0;
        for (String msg : messages) {
            if (msg == null || msg.isEmpty()) continue;
            // Widths are measured unscaled against maxTextW, which is also unscaled, so wrapping
            // matches the 0.75 drawing scale.
            List<String> wrapped = wrapText(r, "• " + msg, maxTextW);
            lines.addAll(wrapped);
            shown++;
        }
        // Zeilenhöhe verkleinern, damit mehr Zeilen passen.
        int lineH = Math.round((r.textHeight() + 2) * fontScale);
        // Example for the line height: textHeight 9 gives round(11 * 0.75) = 8 pixels per line.
        final int topMargin = 4;
        final int bottomMargin = 4;
        int minY = clipY + topMargin;
        int maxY = clipY + clipH - bottomMargin;
        int availH = maxY - minY;
        // Example: clipH 300 gives availH 292 and (292 - 8) / 8 = 35 lines, header included. The
        // result is at least 1.
        int maxLines = Math.max(1, (availH - 8) / lineH);

        boolean truncated = false;
        // Extra lines are dropped from the end, so later messages disappear first. The box then
        // gets one more line for the hint.
        if (lines.size() > maxLines) {
            while (lines.size() > maxLines) lines.remove(lines.size() - 1);
            truncated = true;
        }

        int boxW = 0;
        for (String line : lines) boxW = Math.max(boxW, Math.round(r.textWidth(line) * fontScale));
        // The width gets 6 pixels of padding on each side, matching the text drawn at tx + 6.
        boxW = boxW + 12;
        if (boxW > screenW - marginX * 2) boxW = screenW - marginX * 2;
        // The height gets 4 pixels above and below, matching cy starting at ty + 4.
        int boxH = lines.size() * lineH + 8;
        if (truncated) boxH += lineH; // Zusatzzeile für den Kürzungs-Hinweis

        // The box opens 12 pixels below and right of the mouse. It flips to the left if it would
        // cross the right screen margin, and above the mouse if it would cross the bottom of the
        // panel, then is clamped. Horizontal limits come from the screen, vertical ones from the
        // panel.
        int tx = in.mouseX() + 12;
        int ty = in.mouseY() + 12;
        if (tx + boxW > screenW - marginX) tx = in.mouseX() - 12 - boxW;
        if (tx < marginX) tx = marginX;
        if (ty + boxH > maxY) ty = in.mouseY() - 12 - boxH;
        if (ty < minY) ty = minY;
        // Letzte Absicherung: ragt die Box noch über den unteren Rand, nach oben
        // verschieben, aber nie über minY hinaus.
        if (ty + boxH > maxY) ty = Math.max(minY, maxY - boxH);

        r.drawRect(tx, ty, boxW, boxH, COLOR_TOOLTIP_BG);
        r.drawBorder(tx, ty, boxW, boxH, 1, COLOR_TOOLTIP_BORDER);
        int cy = ty + 4;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int color = (i == 0 && header != null) ? COLOR_HEADER_HOVER : COLOR_TEXT;
            r.drawTextScaled(line, tx + 6, cy, fontScale, color);
            cy += lineH;
        }
        if (truncated) {
            // Hinweis auf abgeschnittene Zeilen.
            String more = "(... STRG+C kopiert alle)";
            r.drawTextScaled(more, tx + 6, cy, fontScale, COLOR_TEXT_DIM);
        }
        // These values are kept for next frame's check of whether the mouse is over the box.
        lastHoverBoxX = tx;
        lastHoverBoxY = ty;
        lastHoverBoxW = boxW;
        lastHoverBoxH = boxH;
        hoverBoxVisible = true;
    }

    /** Word-wrap für Tooltip-Zeilen. */
    private static List<String> wrapText(GuiRenderer r, String text, int maxWidth) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        // Text is split on single spaces. A word wider than maxWidth stays whole on its own,
        // over-wide line. The "• " bullet stays attached to the first word.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String cand = line.length() == 0 ? w : line + " " + w;
            if (r.textWidth(cand) <= maxWidth) {
                line.setLength(0);
                line.append(cand);
            } else {
                if (line.length() > 0) out.add(line.toString());
                line.setLength(0);
                line.append(w);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    private void drawHeaderCell(GuiRenderer r, GuiInput in, int cx, int cy, int cw,
                                String label, SortColumn col) {
        drawHeaderCell(r, in, cx, cy, cw, label, col, null);
    }

    /**
     * Zeichnet eine klickbare Header-Spalte. Wenn ein {@code tooltipKey} gesetzt ist,
     * wird bei Hover ein einzeiliger Tooltip eingeblendet (z.B. um die DEBUG-
     * Spalte zu erklaeren).
     */
    private void drawHeaderCell(GuiRenderer r, GuiInput in, int cx, int cy, int cw,
                                String label, SortColumn col, String tooltipKey) {
        boolean active = (col == sortColumn);
        boolean hover = in.isMouseOver(cx, cy, cw, HEADER_H);
        int color = active ? COLOR_HEADER_HOVER : (hover ? COLOR_TEXT : COLOR_HEADER_TEXT);
        String arrow = active ? (sortAscending ? " ▲" : " ▼") : "";
        r.drawCenteredText(label + arrow, cx + cw / 2, cy + 4, color);

        // Tooltip - nur wenn ein Schluessel gesetzt ist und die Zelle ueberstrichen wird.
        if (tooltipKey != null && hover) {
            String text = PureSync.textTranslatable(tooltipKey).value().getString();
            if (text != null && !text.isEmpty()) {
                drawSimpleTooltip(r, in, text);
            }
        }
    }

    /** Zeichnet eine einzeilige Tooltip-Box nahe der Maus. */
    private void drawSimpleTooltip(GuiRenderer r, GuiInput in, String text) {
        int tw = r.textWidth(text) + 8;
        int th = r.textHeight() + 6;
        int tx = in.mouseX() + 8;
        int ty = in.mouseY() + 8;
        // Right and bottom are clamped first, then left and top. If the tooltip is larger than the
        // panel, its left and top edges stay inside.
        if (tx + tw > lastX + lastW) tx = lastX + lastW - tw;
        if (ty + th > lastY + lastH) ty = lastY + lastH - th;
        if (tx < lastX) tx = lastX;
        if (ty < lastY) ty = lastY;
        r.drawRect(tx, ty, tw, th, COLOR_TOOLTIP_BG);
        r.drawBorder(tx, ty, tw, th, 1, COLOR_TOOLTIP_BORDER);
        r.drawText(text, tx + 4, ty + 3, COLOR_TEXT);
    }

    private static String shorten(GuiRenderer r, String text, int maxW) {
        if (text == null) return "";
        if (r.textWidth(text) <= maxW) return text;
        String s = text;
        // Characters are removed one at a time, but at least 4 are always kept. For very narrow
        // columns the result can still be wider than maxW.
        while (s.length() > 4 && r.textWidth(s + "...") > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    @Override
    public boolean mouseClicked(GuiInput in, GuiRenderer r, int x, int y, int w, int h) {
        // Dropdowns zuerst
        if (modeDropdown.mouseClicked(in)) return true;
        // Dropdowns are tested before the table so that an open list lying over the rows receives
        // the click.
        if (limitDropdown.mouseClicked(in)) return true;
        // The source dropdown takes input only when it is drawn, which is when there is more than
        // one source.
        if (availableSources().size() > 1 && sourceDropdown.mouseClicked(in)) return true;
        // Klick auf das Limit-Icon nur schlucken.
        if (limitIconVisible && limitIcon.isMouseOver(in)) return true;

        // Switch + Zahlfeld (nur im Modus TEXT)
        if (activeMode == Mode.TEXT) {
            // The switch and the length box sit inside the bounds of the name header cell. They
            // must be tested before the header clicks below, or a click on them would also toggle
            // the NAME sort.
            if (shortenLenBox.mouseClicked(in, r)) return true;
            if (shortenSwitch.mouseClicked(in)) return true;
        }

        // Tabellen-Header
        if (in.wasLeftClick(headerNameX, headerNameY, headerNameW, HEADER_H)) {
            toggleSort(SortColumn.NAME);
            return true;
        }
        if (in.wasLeftClick(headerErrX, headerErrY, headerErrW, HEADER_H)) {
            toggleSort(SortColumn.ERROR);
            return true;
        }
        if (in.wasLeftClick(headerWarnX, headerWarnY, headerWarnW, HEADER_H)) {
            toggleSort(SortColumn.WARN);
            return true;
        }
        if (in.wasLeftClick(headerInfoX, headerInfoY, headerInfoW, HEADER_H)) {
            toggleSort(SortColumn.INFO);
            return true;
        }
        if (showDebugColumn && in.wasLeftClick(headerDbgX, headerDbgY, headerDbgW, HEADER_H)) {
            toggleSort(SortColumn.DEBUG);
            return true;
        }

        // Scrollbar-Klick, before the rows it is drawn over
        if (scrollbar.mouseClicked(in)) return true;

        // Klick auf eine Zeile (Name oder Zähler)
        if (in.wasLeftClick(listX, listY, listW, lastListH)) {
            // This maps the click to a row index in visibleRows, with the scroll offset included.
            // For example, listY 100, mouse 130 and scroll 28 give relY 58 and idx 4. Row 4 is
            // drawn at 100 + 56 - 28 = 128, so the mouse is inside it. A click below the last row
            // gives an idx of visibleRows.size() or more and falls through.
            int relY = in.mouseY() - listY + scrollOffsetPx;
            int idx = relY / ROW_H;
            if (idx >= 0 && idx < visibleRows.size()) {
                Row row = visibleRows.get(idx);
                // The column count must match the layout from the last render.
                int numCols = showDebugColumn ? 4 : 3;
                int numW = numCols * COL_NUM_W;
                int nameW = listW - numW;
                int relX = in.mouseX() - listX;
                // A click on the name cell means every level, so no level filter is added.
                if (relX < nameW) {
                    // Klick auf den Namen: alle Level
                    pendingClick(row, null);
                } else {
                    // Here relX is turned into a numeric column index. With listW 400 and four
                    // columns, nameW is 160, and relX 290 gives (290 - 160) / 60 = 2, which is
                    // INFO. With three columns the index can reach at most 2, so the default
                    // branch is only hit when the DEBUG column is shown.
                    int numIdx = (relX - nameW) / COL_NUM_W;
                    LogLevel lvl;
                    switch (numIdx) {
                        case 0:
                            lvl = LogLevel.ERROR;
                            break;
                        case 1:
                            lvl = LogLevel.WARN;
                            break;
                        case 2:
                            lvl = LogLevel.INFO;
                            break;
                        default:
                            // The DEBUG column also counts TRACE entries, but a click on it only
                            // filters for level DEBUG.
                            lvl = LogLevel.DEBUG;
                            break;
                    }
                    pendingClick(row, lvl);
                }
                return true;
            }
        }

        // Every click inside the panel is consumed, even when it hits no control.
        return true; // Klick innerhalb des Panels konsumieren
    }

    private void toggleSort(SortColumn col) {
        if (col == sortColumn) {
            sortAscending = !sortAscending;
        } else {
            sortColumn = col;
            // A new column starts descending, like the default ERROR sort.
            sortAscending = false;
        }
        // Only the existing rows are re-sorted. Counts are unchanged, so there is no rebuild, and
        // scrolling returns to the top.
        sortRows();
        applyLimit();
        scrollOffsetPx = 0;
    }

    private void pendingClick(Row row, de.vallenix.purelog.core.LogLevel onlyLevel) {
        if (row == null) return;
        StringBuilder search = new StringBuilder();
        if (activeMode == Mode.MOD) {
            // Modus Mod: PureLog-Mini-Syntax mit Anführungszeichen.
            clickSyntaxEnabled = true;
            // The "(unbekannt)" group has no mod id, so it turns into "!mod:". Example: row "x"
            // clicked in the ERROR column gives mod:"x" level:ERROR.
            if (row.fullName != null && !row.fullName.isEmpty() && !row.fullName.equals("(unbekannt)")) {
                search.append("mod:\"").append(row.fullName).append("\"");
            } else {
                search.append("!mod:");
            }
        } else {
            // Modus Fehlertext: Klartext ohne Syntax-Operatoren - der
            // erste Originaltext (gekürzt, falls "Text kürzen" aktiv).
            clickSyntaxEnabled = false;
            String first;
            if (shortenText) {
                // The search uses the first original message of the group, with its real numbers,
                // not the normalized key. When shortened, no "..." is added.
                String orig = row.originalMessages.isEmpty() ? row.fullName
                        : row.originalMessages.get(0);
                first = shortenForDisplay(orig);
            } else {
                first = row.originalMessages.isEmpty() ? row.fullName : row.originalMessages.get(0);
            }
            search.append(first);
        }
        if (onlyLevel != null) {
            // The level name comes from LogLevel.name(), for example " level:WARN".
            search.append(" level:").append(onlyLevel.name());
        }
        clickSearchText = search.toString();
        clickSourceKey = sourceKeyForLogsTab(activeSource);
        // Kein Zeitfilter übertragen
        clickFromText = "";
        clickToText = "";
        clickTargetTab = TabId.LOGFILE;
        // The flag is set last, after every value the caller reads has been filled in.
        clickPending = true;
    }

    // Hilfsfunktionen

    /** Ersetzt Anführungszeichen durch Apostroph, damit sie in
     *  MINI-Syntax-Stringliteralen nicht kollidieren. */
    private static String escapeQuotes(String s) {
        if (s == null) return "";
        return s.replace("\"", "'");
    }

    /**
     * Mapping {@link Source} -> Quellen-Schlüssel für den Tab LOG FILE.
     */
    private static String sourceKeyForLogsTab(Source s) {
        switch (s) {
            case CLIENT_PURELOG:
                return "purelog";
            case CLIENT_LATEST:
                return "latest";
            case SERVER_PURELOG:
                return "server_purelog";
            case SERVER_DEBUG:
                return "server_debug";
            default:
                throw new IllegalStateException("Unexpected value");
        }
    }

    /**
     * Mapping von {@code Source} auf den Datei-Namen, der für die
     * Limit-Prüfung in {@link #renderReportLimitIcon} verwendet wird.
     * Liefert null nur bei {@code s == null}.
     */
    private static String sourceMirrorKey(Source s) {
        // The Source itself is never null here, but the name is passed on and checked for null.
        if (s == null) return null;
        switch (s) {
            case CLIENT_PURELOG:
                return "purelog.log";
            case CLIENT_LATEST:
                return "latest.log";
            case SERVER_PURELOG:
                return "purelog.log";
            case SERVER_DEBUG:
                return "purelog-debug.log";
            default:
                throw new IllegalStateException("Unexpected value");
        }
    }

    /**
     * Zeichnet das Limit-Info-Icon, wenn die aktive Quelle ihr Limit erreicht hat.
     * Client-Quellen prüfen den lokalen {@code LogBuffer}, Server-Quellen den
     * Spiegel über {@link de.vallenix.purelog.client.ClientServerLogMirror#isAtLimit}.
     * Liefert true, wenn das Icon gezeichnet wurde.
     */
    private boolean renderReportLimitIcon(GuiRenderer r, String srcName, int iconX, int iconY) {
        // Pro Frame höchstens einmal zeichnen.
        if (limitIconVisible || srcName == null) return false;
        if ("latest.log".equals(srcName) || "purelog.log".equals(srcName)) {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return false;
            // Both CLIENT_PURELOG and SERVER_PURELOG map to "purelog.log", so activeSource decides
            // whether the mirror or the local buffer is checked.
            if (activeSource != Source.CLIENT_LATEST && activeSource != Source.CLIENT_PURELOG) {
                // Server-Spiegel purelog.log - nur wenn Limit erreicht.
                if (!de.vallenix.purelog.client.ClientServerLogMirror.isAtLimit(srcName)) return false;
                limitIconLimit = de.vallenix.purelog.client.ClientServerLogMirror.maxLinesFor(srcName);
                limitIconOldest = de.vallenix.purelog.client.ClientServerLogMirror.oldestTimestamp(srcName);
            } else {
                // Lokaler Client-Buffer der aktiven Quelle.
                LogBuffer b = (activeSource == Source.CLIENT_LATEST)
                        ? mod.getLatestBuffer() : mod.getPurelogBuffer();
                if (b == null) return false;
                // The local buffer counts as at its limit once size reaches capacity.
                if (b.size() < b.capacity()) return false;
                limitIconLimit = b.capacity();
                limitIconOldest = b.oldestTimestamp();
            }
        } else if ("purelog-debug.log".equals(srcName)) {
            // Server-Spiegel - nur wenn Limit erreicht.
            if (!de.vallenix.purelog.client.ClientServerLogMirror.isAtLimit(srcName)) return false;
            limitIconLimit = de.vallenix.purelog.client.ClientServerLogMirror.maxLinesFor(srcName);
            limitIconOldest = de.vallenix.purelog.client.ClientServerLogMirror.oldestTimestamp(srcName);
        } else {
            return false;
        }
        // The icon is placed only after the limit values are stored, so that render can draw its
        // tooltip last in the frame.
        limitIcon.setPosition(iconX, iconY);
        limitIcon.render(r, null);
        limitIconVisible = true;
        return true;
    }

    @Override
    public boolean mouseDragged(GuiInput in, GuiRenderer r) {

        // Dragging inside the field may change its text, so the value is applied again.
        if (activeMode == Mode.TEXT && shortenLenBox.mouseDragged(in, r)) {
            applyShortenLengthFromBox();
            return true;
        }
        if (scrollbar.mouseDragged(in)) {
            scrollOffsetPx = scrollbar.offsetPx();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(GuiInput in) {
        // The field's drag state is always released, whatever else was dragged.
        shortenLenBox.mouseReleased();
        if (scrollbar.isDragging()) {
            scrollbar.mouseReleased();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(GuiInput in, double delta) {
        // Pro Tick ROW_H * 3 nach unten / oben
        int step = (int) (-delta * ROW_H * 3);
        // One wheel step moves three rows: delta 1.0 gives -42 (up) and -1.0 gives +42. The
        // scrollbar clamps the result.
        scrollbar.scrollBy(step);
        scrollOffsetPx = scrollbar.offsetPx();
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (activeMode != Mode.TEXT) return false;
        if (shortenLenBox.isFocused()) {
            // Enter (257) oder Escape (256) übernimmt den Wert und gibt den Fokus frei.
            if (key == 257 || key == 256) {
                // Escape also applies the typed value; it does not restore the previous one.
                applyShortenLengthFromBox();
                shortenLenBox.setFocused(false);
                return true;
            }
            if (shortenLenBox.keyPressed(key, mods)) {
                applyShortenLengthFromBox();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressedWithCtrl(int key, de.vallenix.purelog.gui.view.GuiInput in) {
        // Strg+C (67) kopiert den voll-aufgeloesten Eintrag der aktuell
        // gehoverten Zeile in die System-Zwischenablage.
        if (key == 67) {
            // Ctrl+C works in both modes and does not need the length box to have focus. It copies
            // the hovered row, which stays hovered while the mouse is on its tooltip.
            Row hovered = hoveredRow();
            if (hovered != null) {
                String toCopy = buildCopyText(hovered);
                if (toCopy != null && !toCopy.isEmpty()) {
                    in.setClipboard(toCopy);
                    return true;
                }
            }
            return false;
        }
        // Strg+Z (90) / Strg+Y (89) im Kuerze-Laenge-Eingabefeld (Modus Text).
        if (activeMode == Mode.TEXT && shortenLenBox.isFocused() && (key == 90 || key == 89)) {
            // Undo and redo change the field text, so the value is applied again.
            if (shortenLenBox.keyPressedWithCtrl(key, in)) {
                applyShortenLengthFromBox();
                return true;
            }
        }
        // Übrige Strg-Kombinationen nur bei fokussiertem Feld im Modus Text.
        if (activeMode != Mode.TEXT) return false;
        if (shortenLenBox.isFocused()) {
            // Strg+V (86): nur Ziffern einfügen, höchstens drei.
            if (key == 86) {
                String raw = in.clipboard();
                if (raw != null && !raw.isEmpty()) {
                    StringBuilder digits = new StringBuilder();
                    // The whole clipboard is scanned and its first three digits kept. Example:
                    // "len=75px" becomes "75" and "1234" becomes "123".
                    for (int i = 0; i < raw.length() && digits.length() < 3; i++) {
                        char c = raw.charAt(i);
                        if (c >= '0' && c <= '9') digits.append(c);
                    }
                    // The pasted digits replace the whole field. If the clipboard has no digits,
                    // the field is emptied and the old length is kept.
                    shortenLenBox.setText(digits.toString());
                    applyShortenLengthFromBox();
                    return true;
                }
                // Ctrl+V is always consumed while the field has focus, even with an empty
                // clipboard.
                return true; // nur schlucken
            }
            if (shortenLenBox.keyPressedWithCtrl(key, in)) {
                applyShortenLengthFromBox();
                return true;
            }
        }
        return false;
    }

    /** liefert die aktuell gehoverte Row. */
    private Row hoveredRow() {
        if (hoverRowIndex >= 0 && hoverRowIndex < visibleRows.size()) {
            return visibleRows.get(hoverRowIndex);
        }
        return null;
    }

    /**
     * Baut den Kopier-Text aus einer Row. Im Modus MOD die Mod-Id, im Modus
     * TEXT alle originalMessages zeilenweise verbunden - so landet der
     * vollständige Originaltext in der Zwischenablage, auch wenn die Anzeige gekürzt ist.
     */
    private String buildCopyText(Row row) {
        if (row == null) return null;
        if (activeMode == Mode.MOD) {
            // In mode MOD only the group name is copied, even for split rows that hold raw
            // messages.
            return row.fullName;
        }
        if (row.originalMessages.isEmpty()) {
            // Fallback for a row with no stored message.
            return row.shownName;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String msg : row.originalMessages) {
            // Empty messages are skipped without leaving blank lines.
            if (msg == null || msg.isEmpty()) continue;
            if (!first) {
                sb.append('\n');
            }
            sb.append(msg);
            first = false;
        }
        return sb.toString();
    }

    @Override
    public boolean charTyped(char c, int mods) {
        if (activeMode != Mode.TEXT) return false;
        if (!shortenLenBox.isFocused()) return false;
        // Nur Ziffern erlaubt - keine negativen Werte oder Nachkommastellen.
        if (c >= '0' && c <= '9') {
            // Höchstens 3 Ziffern im Feld.
            if (shortenLenBox.text() != null && shortenLenBox.text().length() >= 3) {
                // Three digits are enough for the maximum of 200. A fourth digit is consumed but
                // ignored, and values above 200 are clamped when applied.
                return true;
            }
            if (shortenLenBox.charTyped(c)) {
                applyShortenLengthFromBox();
                return true;
            }
            // If the box rejects the digit, the event is passed on.
            return false;
        }
        // Andere Zeichen schlucken wir
        return true;
    }

    @Override
    public boolean isTextFieldFocused() {
        // While this returns true, key input belongs to the length field.
        return shortenLenBox.isFocused();
    }

    /** Liest den Wert aus {@link #shortenLenBox} und rebuildet ggf. die Liste.
     * Leere oder ungültige Eingaben behalten den alten Wert; der Text im
     * Eingabefeld wird nicht überschrieben.
     */
    private void applyShortenLengthFromBox() {
        String raw = shortenLenBox.text();
        if (raw == null || raw.isEmpty()) {
            // Leere Eingabe: Wert NICHT ändern, NICHT rebuilden.
            return;
        }
        int v;
        try {
            // Only digits reach the field, so this fails only in ways the field itself allows.
            v = Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            return; // ungültig -> Eingabe ignorieren
        }
        // Grenzen: 1..200 Zeichen
        if (v < SHORTEN_LEN_MIN) v = SHORTEN_LEN_MIN;
        // Example: "0" becomes 1 and "250" becomes 200. The field keeps showing what was typed.
        if (v > SHORTEN_LEN_MAX) v = SHORTEN_LEN_MAX;
        if (v != shortenLength) {
            shortenLength = v;
            // The length affects grouping only while shortening is on. Otherwise it is just
            // stored.
            if (shortenText) rebuild();
        }
    }

    // PendingNavigationSource

    @Override
    public boolean hasPendingClick() {
        return clickPending;
    }

    @Override
    public TabId consumePendingTargetTab() {
        return clickTargetTab;
    }

    @Override
    public String consumePendingSearchText() {
        // Only this method clears the pending flag. The other consume methods keep returning the
        // last values.
        if (!clickPending) return null;
        clickPending = false;
        return clickSearchText;
    }

    @Override
    public String consumePendingFromText() {
        // Always empty, because pendingClick sets no time filter.
        return clickFromText;
    }

    @Override
    public String consumePendingToText() {
        return clickToText;
    }

    @Override
    public String consumePendingSourceKey() {
        return clickSourceKey;
    }

    @Override
    public boolean consumePendingSyntaxEnabled() {
        return clickSyntaxEnabled;
    }
}
