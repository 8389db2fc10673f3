/*
 * Converts settings values to and from text so that a generic options screen can read and write
 * any setting by its field name. get and set choose the client LogSettings or the
 * ServerLogSettings by the entry's scope, then switch on the entry's field string to reach the
 * matching getter or setter. Values are passed as text: booleans as "true" or "false", ints in
 * decimal and enums by constant name, so any non-null result of get can be passed back to set.
 * Parsing goes through parseBoolean, setInt and setEnum, and the last two report bad input as
 * false instead of throwing. Four client fields also push the new value onto the LogSettings held
 * by the PureLog instance.
 */
package de.vallenix.purelog.core.options;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogDisplayLayout;
import de.vallenix.purelog.core.LogOverlaySource;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;

/** Shared field -> getter/setter wiring for OptionEntry. */
public final class OptionBinder {
    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private OptionBinder() {}

    /**
     * Returns the field's current value as text, or null when the entry, its field or the settings
     * object for its scope is missing, or when the scope is neither CLIENT nor SERVER. Example: a
     * CLIENT entry with field "purelogLogKeepDays" returns the int getter's value as decimal text.
     * A CLIENT entry with field "serverNotAusActive" returns null, because that name appears only
     * in the server switch.
     */
    public static String get(OptionEntry entry, LogSettings client, ServerLogSettings server) {
        // This null check on field matters because a switch on a null String throws
        // NullPointerException, and getClient and getServer depend on never receiving null.
        if (entry == null || entry.field() == null) {
            return null;
        }
        // Only the settings object that matches the scope must be non-null; the other may be null.
        // A null scope fails both comparisons and ends in the final return null.
        if (entry.scope() == OptionScope.CLIENT) {
            if (client == null) {
                return null;
            }
            return getClient(entry.field(), client);
        }
        if (entry.scope() == OptionScope.SERVER) {
            if (server == null) {
                return null;
            }
            return getServer(entry.field(), server);
        }
        return null;
    }

    /**
     * Returns true only when the field is known for the scope and the text was accepted. A false
     * result from a failed int or enum parse means the setter was never called. A null value is
     * rejected here, so every parser below can assume non-null text.
     */
    public static boolean set(OptionEntry entry, LogSettings client, ServerLogSettings server, String value) {
        if (entry == null || entry.field() == null || value == null) {
            return false;
        }
        // The routing is the same as in get: the scope picks the settings object, and a missing
        // object or an unknown scope gives false.
        if (entry.scope() == OptionScope.CLIENT) {
            if (client == null) {
                return false;
            }
            return setClient(entry.field(), client, value);
        }
        if (entry.scope() == OptionScope.SERVER) {
            if (server == null) {
                return false;
            }
            return setServer(entry.field(), server, value);
        }
        return false;
    }

    /**
     * Each boolean or int case uses String.valueOf of its getter, and each enum case uses name(),
     * so the text parses back through parseBoolean, setInt or setEnum. An unknown name returns
     * null. A new field needs a case here and an identically spelled case in setClient, or get and
     * set stop matching.
     */
    private static String getClient(String field, LogSettings settings) {
        switch (field) {
            case "activeProfileId":
                return String.valueOf(settings.getActiveProfileId());
            case "latestLogFileEnabled":
                return String.valueOf(settings.isLatestLogFileEnabled());
            case "latestLogMemoryEnabled":
                return String.valueOf(settings.isLatestLogMemoryEnabled());
            case "applyFiltersToLatestLog":
                return String.valueOf(settings.isApplyFiltersToLatestLog());
            case "purelogLogEnabled":
                return String.valueOf(settings.isPurelogLogEnabled());
            case "latestLogBackfillEnabled":
                return String.valueOf(settings.isLatestLogBackfillEnabled());
            case "backfillBlockify":
                return String.valueOf(settings.isBackfillBlockify());
            case "purelogLogAppend":
                return String.valueOf(settings.isPurelogLogAppend());
            case "purelogLogRotateDaily":
                return String.valueOf(settings.isPurelogLogRotateDaily());
            case "purelogLogKeepDays":
                return String.valueOf(settings.getPurelogLogKeepDays());
            case "logViewFontScalePct":
                return String.valueOf(settings.getLogViewFontScalePct());
            case "logTimestampMillis":
                return String.valueOf(settings.isLogTimestampMillis());
            case "breakModCombos":
                return String.valueOf(settings.isBreakModCombos());
            case "logDisplayMode":
                return settings.getLogDisplayMode().name();
            case "logDisplayLayout":
                return settings.getLogDisplayLayout().name();
            case "logTableMessageChars":
                return String.valueOf(settings.getLogTableMessageChars());
            case "logDetectionJarScanEnabled":
                return String.valueOf(settings.isLogDetectionJarScanEnabled());
            case "logDetectionBackfillModEnabled":
                return String.valueOf(settings.isLogDetectionBackfillModEnabled());
            case "logDetectionPseudoModsEnabled":
                return String.valueOf(settings.isLogDetectionPseudoModsEnabled());
            case "latestLogReductionEnabled":
                return String.valueOf(settings.isLatestLogReductionEnabled());
            case "purelogLogReductionEnabled":
                return String.valueOf(settings.isPurelogLogReductionEnabled());
            case "filterStoreReductionEnabled":
                return String.valueOf(settings.isFilterStoreReductionEnabled());
            case "serverLogsReduced":
                return String.valueOf(settings.isServerLogsReduced());
            case "filterListProfileStatusFilter":
                return settings.getFilterListProfileStatusFilter().name();
            case "filterListUserStatusFilter":
                return settings.getFilterListUserStatusFilter().name();
            case "rememberColumnSort":
                return String.valueOf(settings.isRememberColumnSort());
            case "persistDropdownSelections":
                return String.valueOf(settings.isPersistDropdownSelections());
            case "debugReportEnabled":
                return String.valueOf(settings.isDebugReportEnabled());
            case "debugReportTarget":
                return settings.getDebugReportTarget().name();
            case "overlayVisible":
                return String.valueOf(settings.isOverlayVisible());
            case "overlayFontScalePct":
                return String.valueOf(settings.getOverlayFontScalePct());
            case "overlayTransparency":
                return String.valueOf(settings.getOverlayTransparency());
            case "overlayWindowMinutes":
                return String.valueOf(settings.getOverlayWindowMinutes());
            case "overlaySource":
                return settings.getOverlaySource().name();
            case "overlayClientShowFilterHits":
                return String.valueOf(settings.isOverlayClientShowFilterHits());
            case "notAusActive":
                return String.valueOf(settings.isNotAusActive());
            case "notAusWindowMinutes":
                return String.valueOf(settings.getNotAusWindowMinutes());
            case "notAusThreshold":
                return String.valueOf(settings.getNotAusThreshold());
            case "overlayServerVisible":
                return String.valueOf(settings.isOverlayServerVisible());
            case "overlayServerFontScalePct":
                return String.valueOf(settings.getOverlayServerFontScalePct());
            case "overlayServerTransparency":
                return String.valueOf(settings.getOverlayServerTransparency());
            case "overlayServerWindowMinutes":
                return String.valueOf(settings.getOverlayServerWindowMinutes());
            case "overlayServerSource":
                return settings.getOverlayServerSource().name();
            default:
                return null;
        }
    }

    /**
     * Boolean cases always return true. Int and enum cases return whatever setInt or setEnum
     * report, and they pass the parsed value to the setter unchanged. Example: field
     * "overlayTransparency" with "40" calls setOverlayTransparency(40) and returns true, while
     * "abc" returns false and leaves the setting as it was.
     */
    private static boolean setClient(String field, LogSettings settings, String value) {
        switch (field) {
            case "activeProfileId":
                return setInt(value, settings::setActiveProfileId);
            case "latestLogFileEnabled":
                // Boolean.parseBoolean maps anything other than "true" (in any letter case) to
                // false. So "yes" or "1" stores false and the call still returns true.
                settings.setLatestLogFileEnabled(parseBoolean(value));
                return true;
            case "latestLogMemoryEnabled":
                settings.setLatestLogMemoryEnabled(parseBoolean(value));
                return true;
            case "applyFiltersToLatestLog":
                settings.setApplyFiltersToLatestLog(parseBoolean(value));
                return true;
            case "purelogLogEnabled":
                settings.setPurelogLogEnabled(parseBoolean(value));
                return true;
            case "latestLogBackfillEnabled":
                settings.setLatestLogBackfillEnabled(parseBoolean(value));
                return true;
            case "backfillBlockify":
                settings.setBackfillBlockify(parseBoolean(value));
                return true;
            case "purelogLogAppend":
                settings.setPurelogLogAppend(parseBoolean(value));
                return true;
            case "purelogLogRotateDaily":
                settings.setPurelogLogRotateDaily(parseBoolean(value));
                return true;
            case "purelogLogKeepDays":
                return setInt(value, settings::setPurelogLogKeepDays);
            case "logViewFontScalePct":
                return setInt(value, settings::setLogViewFontScalePct);
            case "logTimestampMillis":
                settings.setLogTimestampMillis(parseBoolean(value));
                return true;
            case "breakModCombos":
                settings.setBreakModCombos(parseBoolean(value));
                // The value is written to the given settings first because applyLiveBreakModCombos
                // reads it back from there before passing it on to the PureLog instance's client
                // settings.
                applyLiveBreakModCombos(settings);
                return true;
            case "logDisplayMode":
                // The text must be an exact constant name, letter case included; a lowercase form
                // of a constant name makes setEnum return false.
                return setEnum(value, LogSettings.LogDisplayMode.class, settings::setLogDisplayMode);
            case "logDisplayLayout":
                return setEnum(value, LogDisplayLayout.class, settings::setLogDisplayLayout);
            case "logTableMessageChars":
                return setInt(value, settings::setLogTableMessageChars);
            case "logDetectionJarScanEnabled":
                settings.setLogDetectionJarScanEnabled(parseBoolean(value));
                return true;
            case "logDetectionBackfillModEnabled":
                settings.setLogDetectionBackfillModEnabled(parseBoolean(value));
                return true;
            case "logDetectionPseudoModsEnabled":
                settings.setLogDetectionPseudoModsEnabled(parseBoolean(value));
                return true;
            case "latestLogReductionEnabled":
                settings.setLatestLogReductionEnabled(parseBoolean(value));
                return true;
            case "purelogLogReductionEnabled":
                settings.setPurelogLogReductionEnabled(parseBoolean(value));
                return true;
            case "filterStoreReductionEnabled":
                settings.setFilterStoreReductionEnabled(parseBoolean(value));
                return true;
            case "serverLogsReduced":
                settings.setServerLogsReduced(parseBoolean(value));
                // Same order as breakModCombos: store the value first, then push it to the PureLog
                // instance.
                applyLiveServerLogsReduced(settings);
                return true;
            case "filterListProfileStatusFilter":
                // Both status filter fields use the same StatusFilter enum, but each writes
                // through its own setter.
                return setEnum(value, LogSettings.StatusFilter.class, settings::setFilterListProfileStatusFilter);
            case "filterListUserStatusFilter":
                return setEnum(value, LogSettings.StatusFilter.class, settings::setFilterListUserStatusFilter);
            case "rememberColumnSort":
                settings.setRememberColumnSort(parseBoolean(value));
                return true;
            case "persistDropdownSelections":
                settings.setPersistDropdownSelections(parseBoolean(value));
                return true;
            case "debugReportEnabled":
                settings.setDebugReportEnabled(parseBoolean(value));
                return true;
            case "debugReportTarget":
                return setEnum(value, LogSettings.DebugReportTarget.class, settings::setDebugReportTarget);
            case "overlayVisible":
                settings.setOverlayVisible(parseBoolean(value));
                // The write happens before the push so that applyLiveOverlayClientVisibility
                // copies the new value and not the old one.
                applyLiveOverlayClientVisibility(settings);
                return true;
            case "overlayFontScalePct":
                return setInt(value, settings::setOverlayFontScalePct);
            case "overlayTransparency":
                return setInt(value, settings::setOverlayTransparency);
            case "overlayWindowMinutes":
                return setInt(value, settings::setOverlayWindowMinutes);
            case "overlaySource":
                return setEnum(value, LogOverlaySource.class, settings::setOverlaySource);
            case "overlayClientShowFilterHits":
                settings.setOverlayClientShowFilterHits(parseBoolean(value));
                return true;
            case "notAusActive":
                settings.setNotAusActive(parseBoolean(value));
                return true;
            case "notAusWindowMinutes":
                return setInt(value, settings::setNotAusWindowMinutes);
            case "notAusThreshold":
                return setInt(value, settings::setNotAusThreshold);
            case "overlayServerVisible":
                settings.setOverlayServerVisible(parseBoolean(value));
                // Same write-then-push order as for overlayVisible.
                applyLiveOverlayServerVisibility(settings);
                return true;
            case "overlayServerFontScalePct":
                return setInt(value, settings::setOverlayServerFontScalePct);
            case "overlayServerTransparency":
                return setInt(value, settings::setOverlayServerTransparency);
            case "overlayServerWindowMinutes":
                return setInt(value, settings::setOverlayServerWindowMinutes);
            case "overlayServerSource":
                return setEnum(value, LogOverlaySource.class, settings::setOverlayServerSource);
            // An unknown name returns false without touching any setting. A server field name sent
            // with CLIENT scope also ends up here.
            default:
                return false;
        }
    }

    /**
     * Covers only booleans and ints; there is no enum field on the server side. An unknown name
     * returns null. The case list mirrors setServer one for one.
     */
    private static String getServer(String field, ServerLogSettings settings) {
        switch (field) {
            case "serverBackfillBlockify":
                return String.valueOf(settings.isServerBackfillBlockify());
            case "serverLogTimestampMillis":
                return String.valueOf(settings.isServerLogTimestampMillis());
            case "serverLogDetectionJarScanEnabled":
                return String.valueOf(settings.isServerLogDetectionJarScanEnabled());
            case "serverLogDetectionBackfillModEnabled":
                return String.valueOf(settings.isServerLogDetectionBackfillModEnabled());
            case "serverLogDetectionPseudoModsEnabled":
                return String.valueOf(settings.isServerLogDetectionPseudoModsEnabled());
            case "serverNotAusActive":
                return String.valueOf(settings.isServerNotAusActive());
            case "serverNotAusWindowMinutes":
                return String.valueOf(settings.getServerNotAusWindowMinutes());
            case "serverNotAusThreshold":
                return String.valueOf(settings.getServerNotAusThreshold());
            case "serverLatestLogEnabled":
                return String.valueOf(settings.isServerLatestLogEnabled());
            case "serverDebugLogEnabled":
                return String.valueOf(settings.isServerDebugLogEnabled());
            case "serverApplyFiltersToLogs":
                return String.valueOf(settings.isServerApplyFiltersToLogs());
            case "serverPurelogLogEnabled":
                return String.valueOf(settings.isServerPurelogLogEnabled());
            case "serverPurelogLogAppend":
                return String.valueOf(settings.isServerPurelogLogAppend());
            case "serverPurelogLogRotateDaily":
                return String.valueOf(settings.isServerPurelogLogRotateDaily());
            case "serverPurelogLogKeepDays":
                return String.valueOf(settings.getServerPurelogLogKeepDays());
            case "serverLatestLogBackfillEnabled":
                return String.valueOf(settings.isServerLatestLogBackfillEnabled());
            case "serverPurelogDebugEnabled":
                return String.valueOf(settings.isServerPurelogDebugEnabled());
            default:
                return null;
        }
    }

    /**
     * Follows the same contract as setClient: booleans always succeed, and ints go through setInt.
     * No server field pushes a value to the PureLog instance.
     */
    private static boolean setServer(String field, ServerLogSettings settings, String value) {
        switch (field) {
            case "serverBackfillBlockify":
                settings.setServerBackfillBlockify(parseBoolean(value));
                return true;
            case "serverLogTimestampMillis":
                settings.setServerLogTimestampMillis(parseBoolean(value));
                return true;
            case "serverLogDetectionJarScanEnabled":
                settings.setServerLogDetectionJarScanEnabled(parseBoolean(value));
                return true;
            case "serverLogDetectionBackfillModEnabled":
                settings.setServerLogDetectionBackfillModEnabled(parseBoolean(value));
                return true;
            case "serverLogDetectionPseudoModsEnabled":
                settings.setServerLogDetectionPseudoModsEnabled(parseBoolean(value));
                return true;
            case "serverNotAusActive":
                settings.setServerNotAusActive(parseBoolean(value));
                return true;
            case "serverNotAusWindowMinutes":
                return setInt(value, settings::setServerNotAusWindowMinutes);
            case "serverNotAusThreshold":
                return setInt(value, settings::setServerNotAusThreshold);
            case "serverLatestLogEnabled":
                settings.setServerLatestLogEnabled(parseBoolean(value));
                return true;
            case "serverDebugLogEnabled":
                settings.setServerDebugLogEnabled(parseBoolean(value));
                return true;
            case "serverApplyFiltersToLogs":
                settings.setServerApplyFiltersToLogs(parseBoolean(value));
                return true;
            case "serverPurelogLogEnabled":
                settings.setServerPurelogLogEnabled(parseBoolean(value));
                return true;
            case "serverPurelogLogAppend":
                settings.setServerPurelogLogAppend(parseBoolean(value));
                return true;
            case "serverPurelogLogRotateDaily":
                settings.setServerPurelogLogRotateDaily(parseBoolean(value));
                return true;
            case "serverPurelogLogKeepDays":
                return setInt(value, settings::setServerPurelogLogKeepDays);
            case "serverLatestLogBackfillEnabled":
                settings.setServerLatestLogBackfillEnabled(parseBoolean(value));
                return true;
            case "serverPurelogDebugEnabled":
                settings.setServerPurelogDebugEnabled(parseBoolean(value));
                return true;
            default:
                return false;
        }
    }

    /**
     * Copies overlayServerVisible from the given settings onto the LogSettings returned by
     * PureLog.getInstance().getClientLogSettings(). A null argument, a missing instance or missing
     * settings each end the call quietly. Any Throwable is swallowed, so this step never changes
     * the true that setClient has already decided to return.
     */
    private static void applyLiveOverlayServerVisibility(LogSettings editClient) {
        if (editClient == null) return;
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return;
            LogSettings real = mod.getClientLogSettings();
            if (real == null) return;
            real.setOverlayServerVisible(editClient.isOverlayServerVisible());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same guarded pattern as applyLiveOverlayServerVisibility, applied to overlayVisible.
     */
    private static void applyLiveOverlayClientVisibility(LogSettings editClient) {
        if (editClient == null) return;
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return;
            LogSettings real = mod.getClientLogSettings();
            if (real == null) return;
            real.setOverlayVisible(editClient.isOverlayVisible());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same guarded pattern, applied to breakModCombos.
     */
    private static void applyLiveBreakModCombos(LogSettings editClient) {
        if (editClient == null) return;
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return;
            LogSettings real = mod.getClientLogSettings();
            if (real == null) return;
            real.setBreakModCombos(editClient.isBreakModCombos());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same guarded pattern, applied to serverLogsReduced.
     */
    private static void applyLiveServerLogsReduced(LogSettings editClient) {
        if (editClient == null) return;
        try {
            PureLog mod = PureLog.getInstance();
            if (mod == null) return;
            LogSettings real = mod.getClientLogSettings();
            if (real == null) return;
            real.setServerLogsReduced(editClient.isServerLogsReduced());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Never throws. "TRUE" gives true, while "" and "on" give false.
     */
    private static boolean parseBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    /**
     * Takes a primitive int, so method references such as settings::setPurelogLogKeepDays bind
     * without boxing.
     */
    @FunctionalInterface
    private interface IntSetter {
        void set(int value);
    }

    /**
     * The type parameter ties the Class token in setEnum to the setter's parameter type, so a
     * mismatched enum class fails to compile.
     */
    @FunctionalInterface
    private interface EnumSetter<E extends Enum<E>> {
        void set(E value);
    }

    /**
     * Integer.parseInt accepts an optional sign followed by decimal digits only. " 5", "5.0" and
     * "3000000000" (outside int range) throw NumberFormatException, which returns false without
     * calling the setter. A NumberFormatException thrown by the setter itself would also be
     * reported as false.
     */
    private static boolean setInt(String value, IntSetter setter) {
        try {
            setter.set(Integer.parseInt(value));
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Enum.valueOf needs the exact constant name; unknown text or wrong letter case throws
     * IllegalArgumentException, which returns false. value is never null here because set has
     * already rejected null. An IllegalArgumentException thrown by the setter is reported the same
     * way.
     */
    private static <E extends Enum<E>> boolean setEnum(String value, Class<E> cls, EnumSetter<E> setter) {
        try {
            setter.set(Enum.valueOf(cls, value));
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
