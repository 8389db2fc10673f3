/*
 * Holds the server-wide log options as one mutable settings object, with getters and setters for
 * each. The three numeric setters clamp their input, and the pseudo-mod setter trims its entries
 * and drops blank ones. resetToDefaults puts back the same values the field initializers give.
 * copyFrom, copyForEdit and differsFrom all cover the same twenty fields, so an editor can copy
 * the settings, change the copy, and check whether anything changed before applying it. Any field
 * added later has to go into all three methods and into resetToDefaults.
 */
package de.vallenix.purelog.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Server-wide log options.
 */
public final class ServerLogSettings {
    /**
     * The initializer and resetToDefaults use this value, and ServerLogSettingsOp.fromJson falls
     * back to it when the key is missing; it lies inside the 1..60 range enforced by
     * setServerPurelogLogKeepDays.
     */
    public static final int KEEP_DAYS_DEFAULT = 14;

    private boolean serverLatestLogEnabled = false;
    private boolean serverDebugLogEnabled = false;
    private boolean serverApplyFiltersToLogs = true;

    private boolean serverPurelogLogEnabled = true;
    private boolean serverPurelogLogAppend = false;
    private boolean serverPurelogLogRotateDaily = false;
    private int serverPurelogLogKeepDays = KEEP_DAYS_DEFAULT;

    private boolean serverLatestLogBackfillEnabled = true;
    private boolean serverLogTimestampMillis = true;

    private boolean serverLogDetectionJarScanEnabled = true;
    private boolean serverLogDetectionBackfillModEnabled = true;
    private boolean serverLogDetectionPseudoModsEnabled = true;
    private boolean serverBackfillBlockify = true;
    /**
     * This list is final and is never replaced, only cleared and refilled, so an unmodifiable view
     * handed out by getServerPseudoMods stays bound to it and shows later changes.
     */
    private final List<String> serverPseudoMods = new ArrayList<String>(PseudoModDefaults.defaults());

    
    // --- Notaus defaults/en-dis ---
    public static final int NOTAUS_WINDOW_MIN_MIN = 1;   // min 1 minute
    /**
     * These bounds drive the clamp in setServerNotAusWindowMinutes, and the default of 2 lies
     * inside them.
     */
    public static final int NOTAUS_WINDOW_MAX_MIN = 10;  // max 10 minutes
    public static final int NOTAUS_WINDOW_DEFAULT_MIN = 2; // default 2 minutes
// --- NOTAUS ---
public static final int NOTAUS_THRESHOLD_MIN = 1000;
/**
 * These bounds drive the clamp in setServerNotAusThreshold, and the default of 20000 lies inside
 * them.
 */
public static final int NOTAUS_THRESHOLD_MAX = 100000;
public static final int NOTAUS_THRESHOLD_DEFAULT = 20000;

/**
 * Even though it is runtime state, this flag is still copied by copyFrom, compared by differsFrom,
 * carried by ServerLogSettingsOp, and cleared by resetToDefaults.
 */
private boolean serverNotAusActive = false;             // runtime state (not enabled)
private boolean serverNotAusEnabled = true;             // detection enable
private int serverNotAusWindowMinutes = NOTAUS_WINDOW_DEFAULT_MIN; // default 2 minutes
private int serverNotAusThreshold = NOTAUS_THRESHOLD_DEFAULT;
/**
 * Never null: both the initializer and setServerNotAusAppliesTo fall back to NONE.
 */
private ServerNotAusScope serverNotAusAppliesTo = ServerNotAusScope.NONE;

    // Internal PureLog diagnostics (server-side)
    private boolean serverPurelogDebugEnabled = false;

    public boolean isServerLatestLogEnabled() { return serverLatestLogEnabled; }
    public void setServerLatestLogEnabled(boolean v) { this.serverLatestLogEnabled = v; }

    public boolean isServerDebugLogEnabled() { return serverDebugLogEnabled; }
    public void setServerDebugLogEnabled(boolean v) { this.serverDebugLogEnabled = v; }

    public boolean isServerApplyFiltersToLogs() { return serverApplyFiltersToLogs; }
    public void setServerApplyFiltersToLogs(boolean v) { this.serverApplyFiltersToLogs = v; }

    public boolean isServerPurelogLogEnabled() { return serverPurelogLogEnabled; }
    public void setServerPurelogLogEnabled(boolean v) { this.serverPurelogLogEnabled = v; }

    public boolean isServerPurelogLogAppend() { return serverPurelogLogAppend; }
    public void setServerPurelogLogAppend(boolean v) { this.serverPurelogLogAppend = v; }

    public boolean isServerPurelogLogRotateDaily() { return serverPurelogLogRotateDaily; }
    public void setServerPurelogLogRotateDaily(boolean v) { this.serverPurelogLogRotateDaily = v; }

    public int getServerPurelogLogKeepDays() { return serverPurelogLogKeepDays; }
    /**
     * Clamps to the range 1..60, so 0 or a negative value becomes 1 and 90 becomes 60, while 14 is
     * stored unchanged.
     */
    public void setServerPurelogLogKeepDays(int v) {
        int c = v;
        if (c < 1) c = 1;
        if (c > 60) c = 60;
        this.serverPurelogLogKeepDays = c;
    }

    public boolean isServerLatestLogBackfillEnabled() { return serverLatestLogBackfillEnabled; }
    public void setServerLatestLogBackfillEnabled(boolean v) { this.serverLatestLogBackfillEnabled = v; }

    public boolean isServerLogTimestampMillis() { return serverLogTimestampMillis; }
    public void setServerLogTimestampMillis(boolean v) { this.serverLogTimestampMillis = v; }

    public boolean isServerLogDetectionJarScanEnabled() { return serverLogDetectionJarScanEnabled; }
    public void setServerLogDetectionJarScanEnabled(boolean v) { this.serverLogDetectionJarScanEnabled = v; }

    public boolean isServerLogDetectionBackfillModEnabled() { return serverLogDetectionBackfillModEnabled; }
    public void setServerLogDetectionBackfillModEnabled(boolean v) { this.serverLogDetectionBackfillModEnabled = v; }

    public boolean isServerLogDetectionPseudoModsEnabled() { return serverLogDetectionPseudoModsEnabled; }
    public void setServerLogDetectionPseudoModsEnabled(boolean v) { this.serverLogDetectionPseudoModsEnabled = v; }

    public boolean isServerBackfillBlockify() { return serverBackfillBlockify; }
    public void setServerBackfillBlockify(boolean v) { this.serverBackfillBlockify = v; }

    /**
     * Returns a read-only view rather than a copy, so callers see later calls to
     * setServerPseudoMods or resetToDefaults, and any attempt to modify the view throws
     * UnsupportedOperationException.
     */
    public List<String> getServerPseudoMods() { return Collections.unmodifiableList(serverPseudoMods); }
    /**
     * Clears the list first, so null or an all-blank list leaves it empty; entries are trimmed,
     * null or blank ones are skipped, and duplicates and order are kept. Because the list is
     * cleared before the argument is read, the argument must not be this object's own view from
     * getServerPseudoMods.
     */
    public void setServerPseudoMods(List<String> list) {
        serverPseudoMods.clear();
        if (list == null) return;
        for (String s : list) {
            if (s == null) continue;
            String t = s.trim();
            if (t.isEmpty()) continue;
            serverPseudoMods.add(t);
        }
    }

    public boolean isServerNotAusActive() { return serverNotAusActive; }
    public void setServerNotAusActive(boolean v) { this.serverNotAusActive = v; }

    public boolean isServerNotAusEnabled() { return serverNotAusEnabled; }
    public void setServerNotAusEnabled(boolean v) { this.serverNotAusEnabled = v; }

    public int getServerNotAusWindowMinutes() { return serverNotAusWindowMinutes; }
    /**
     * Clamps to the range NOTAUS_WINDOW_MIN_MIN..NOTAUS_WINDOW_MAX_MIN, so 0 becomes 1, 15 becomes
     * 10, and 5 is kept.
     */
    public void setServerNotAusWindowMinutes(int v) {
        int c = v;
        if (c < NOTAUS_WINDOW_MIN_MIN) c = NOTAUS_WINDOW_MIN_MIN;
        if (c > NOTAUS_WINDOW_MAX_MIN) c = NOTAUS_WINDOW_MAX_MIN;
        this.serverNotAusWindowMinutes = c;
    }




    public int getServerNotAusThreshold() { return serverNotAusThreshold; }
    /**
     * Clamps to the range 1000..100000, so 500 becomes 1000, 250000 becomes 100000, and 20000 is
     * kept.
     */
    public void setServerNotAusThreshold(int v) {
        int c = v;
        if (c < NOTAUS_THRESHOLD_MIN) c = NOTAUS_THRESHOLD_MIN;
        if (c > NOTAUS_THRESHOLD_MAX) c = NOTAUS_THRESHOLD_MAX;
        this.serverNotAusThreshold = c;
    }

    public ServerNotAusScope getServerNotAusAppliesTo() { return serverNotAusAppliesTo; }
    /**
     * Null maps to NONE, which keeps the rule that this field is never null.
     */
    public void setServerNotAusAppliesTo(ServerNotAusScope s) { this.serverNotAusAppliesTo = (s == null ? ServerNotAusScope.NONE : s); }


    public boolean isServerPurelogDebugEnabled() { return serverPurelogDebugEnabled; }
    public void setServerPurelogDebugEnabled(boolean v) { this.serverPurelogDebugEnabled = v; }

    /**
     * Assigns the fields directly with the same values as the initializers; the pseudo-mod list is
     * refilled in place, so views already handed out stay valid.
     */
    public void resetToDefaults() {
        this.serverLatestLogEnabled = false;
        this.serverDebugLogEnabled = false;
        this.serverApplyFiltersToLogs = true;

        this.serverPurelogLogEnabled = true;
        this.serverPurelogLogAppend = false;
        this.serverPurelogLogRotateDaily = false;
        this.serverPurelogLogKeepDays = KEEP_DAYS_DEFAULT;

        this.serverLatestLogBackfillEnabled = true;
        this.serverLogTimestampMillis = true;

        this.serverLogDetectionJarScanEnabled = true;
        this.serverLogDetectionBackfillModEnabled = true;
        this.serverLogDetectionPseudoModsEnabled = true;
        this.serverBackfillBlockify = true;
        this.serverPseudoMods.clear();
        this.serverPseudoMods.addAll(PseudoModDefaults.defaults());

        this.serverPurelogDebugEnabled = false;

        this.serverNotAusActive = false;
        this.serverNotAusEnabled = true;
        this.serverNotAusWindowMinutes = NOTAUS_WINDOW_DEFAULT_MIN;
        this.serverNotAusThreshold = NOTAUS_THRESHOLD_DEFAULT;
        this.serverNotAusAppliesTo = ServerNotAusScope.NONE;
    }

    /**
     * A null source is ignored. Fields are assigned directly without going through the setters, so
     * values are not clamped again. The pseudo-mod entries are copied one by one, so the two
     * objects never share a list.
     */
    public void copyFrom(ServerLogSettings other) {
        if (other == null) return;
        this.serverLatestLogEnabled = other.serverLatestLogEnabled;
        this.serverDebugLogEnabled = other.serverDebugLogEnabled;
        this.serverApplyFiltersToLogs = other.serverApplyFiltersToLogs;

        this.serverPurelogLogEnabled = other.serverPurelogLogEnabled;
        this.serverPurelogLogAppend = other.serverPurelogLogAppend;
        this.serverPurelogLogRotateDaily = other.serverPurelogLogRotateDaily;
        this.serverPurelogLogKeepDays = other.serverPurelogLogKeepDays;

        this.serverLatestLogBackfillEnabled = other.serverLatestLogBackfillEnabled;
        this.serverLogTimestampMillis = other.serverLogTimestampMillis;

        this.serverLogDetectionJarScanEnabled = other.serverLogDetectionJarScanEnabled;
        this.serverLogDetectionBackfillModEnabled = other.serverLogDetectionBackfillModEnabled;
        this.serverLogDetectionPseudoModsEnabled = other.serverLogDetectionPseudoModsEnabled;
        this.serverBackfillBlockify = other.serverBackfillBlockify;
        this.serverPseudoMods.clear();
        this.serverPseudoMods.addAll(other.serverPseudoMods);

        this.serverPurelogDebugEnabled = other.serverPurelogDebugEnabled;

        this.serverNotAusActive = other.serverNotAusActive;
        this.serverNotAusEnabled = other.serverNotAusEnabled;
        this.serverNotAusWindowMinutes = other.serverNotAusWindowMinutes;
        this.serverNotAusThreshold = other.serverNotAusThreshold;
        this.serverNotAusAppliesTo = other.serverNotAusAppliesTo;
    }

    /**
     * The new instance starts from the initializer values, and copyFrom then overwrites every
     * field, so the result equals this object and can be edited without touching it.
     */
    public ServerLogSettings copyForEdit() {
        ServerLogSettings copy = new ServerLogSettings();
        copy.copyFrom(this);
        return copy;
    }

    /**
     * Returns true when any of the twenty fields differs, and always returns true for null; the
     * runtime NotAus active flag counts as a difference too.
     */
    public boolean differsFrom(ServerLogSettings other) {
        if (other == null) return true;
        if (this.serverLatestLogEnabled != other.serverLatestLogEnabled) return true;
        if (this.serverDebugLogEnabled != other.serverDebugLogEnabled) return true;
        if (this.serverApplyFiltersToLogs != other.serverApplyFiltersToLogs) return true;

        if (this.serverPurelogLogEnabled != other.serverPurelogLogEnabled) return true;
        if (this.serverPurelogLogAppend != other.serverPurelogLogAppend) return true;
        if (this.serverPurelogLogRotateDaily != other.serverPurelogLogRotateDaily) return true;
        if (this.serverPurelogLogKeepDays != other.serverPurelogLogKeepDays) return true;

        if (this.serverLatestLogBackfillEnabled != other.serverLatestLogBackfillEnabled) return true;
        if (this.serverLogTimestampMillis != other.serverLogTimestampMillis) return true;

        if (this.serverLogDetectionJarScanEnabled != other.serverLogDetectionJarScanEnabled) return true;
        if (this.serverLogDetectionBackfillModEnabled != other.serverLogDetectionBackfillModEnabled) return true;
        if (this.serverLogDetectionPseudoModsEnabled != other.serverLogDetectionPseudoModsEnabled) return true;
        if (this.serverBackfillBlockify != other.serverBackfillBlockify) return true;
        // List.equals compares by position, so the same names in a different order count as a
        // change.
        if (!this.serverPseudoMods.equals(other.serverPseudoMods)) return true;

        if (this.serverPurelogDebugEnabled != other.serverPurelogDebugEnabled) return true;

        if (this.serverNotAusActive != other.serverNotAusActive) return true;
        if (this.serverNotAusEnabled != other.serverNotAusEnabled) return true;
        if (this.serverNotAusWindowMinutes != other.serverNotAusWindowMinutes) return true;
        if (this.serverNotAusThreshold != other.serverNotAusThreshold) return true;
        if (this.serverNotAusAppliesTo != other.serverNotAusAppliesTo) return true;

        return false;
    }
}
