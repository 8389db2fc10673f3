package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.ScrollbarWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;

public final class SettingsTabView implements TabView {
        private final ScrollbarWidget scrollbar = new ScrollbarWidget();

        /**
         * Draft copies of the client and server settings. Edits go into
         * editClient / editServer; Save persists them, Discard reverts the
         * drafts to the real values.
         */
        private de.vallenix.purelog.core.LogSettings editClient = new de.vallenix.purelog.core.LogSettings();
        private de.vallenix.purelog.core.LogSettings editServer = new de.vallenix.purelog.core.LogSettings();
        /** Set while a preview of the client or server settings is active. */
        private boolean previewClientActive = false;
        private boolean previewServerActive = false;

          private int scrollOffsetPx = 0;
        private String pendingAnchor = null;
        /** One-shot flag: set to true when an anchor was just resolved.
         *  Read-and-clear via {@link #consumeAnchorConsumed()}. */
        private boolean anchorConsumed = false;
        /** Switch showing the not-aus state; kept in sync with the client filter. */
        private SwitchWidget notAusSwitch;
        private de.vallenix.purelog.core.ServerLogSettings serverSettingsSnapshot = null;
        private boolean profileEditMode = false;
        private String activeCategory = "general";

        /**
         * This starts at profile 1 and is only read by Discard, which restores it when the draft
         * ends up with no profile.
         */
        private int activeProfileIdAtEntry = 1;

        /**
         * Only a pending, unsaved not-aus edit blocks the sync. Otherwise the filter's blocked
         * state wins, so the draft never reports not-aus as off while the filter is actually
         * blocking. Missing mod, filter or real settings make this a no-op.
         */
        private void syncNotAusWithFilter() {
                de.vallenix.purelog.PureLog mod = de.vallenix.purelog.PureLog.getInstance();
                if (mod == null) return;
                de.vallenix.purelog.core.LogFilter f = mod.getClientFilter();
                if (f == null) return;
                de.vallenix.purelog.core.LogSettings real = realClient();
                if (real == null) return;
                boolean filterBlocked = f.isNotAusBlocked();
                boolean realActive = real.isNotAusActive();
                boolean editActive = editClient.isNotAusActive();

                // An unsaved not-aus edit is pending: leave the draft alone.
                if (editActive != realActive) return;
                // Mirror the filter's blocked state into the draft and the switch.
                if (editActive != filterBlocked) {
                        editClient.setNotAusActive(filterBlocked);
                        if (notAusSwitch != null) notAusSwitch.setValue(filterBlocked);
                }
        }

        // -- Profile matching ------------------------------------
        /** Returns true only when every option stored in the profile
         *  matches the given settings. */
        private static boolean matchesProfile(de.vallenix.purelog.core.ProfileRegistry.Profile p,
                                              de.vallenix.purelog.core.LogSettings s) {
                // A profile with an empty options map matches any settings.
                for (java.util.Map.Entry<String, Object> e : p.options().entrySet()) {
                        String key = e.getKey();
                        Object value = e.getValue();
                        if (!matchesOption(s, key, value)) return false;
                }
                return true;
        }

        private static boolean matchesOption(de.vallenix.purelog.core.LogSettings s, String key, Object value) {
                // Null profile values and unknown keys (see the final return) never cause a
                // mismatch. A value of the wrong boxed type makes the cast throw instead of
                // returning false.
                if (value == null) return true; // profile doesn't constrain this field
                switch (key) {
                        case "latestLogFileEnabled":      return s.isLatestLogFileEnabled() == (Boolean) value;
                        case "latestLogMemoryEnabled":    return s.isLatestLogMemoryEnabled() == (Boolean) value;
                        case "purelogLogEnabled":         return s.isPurelogLogEnabled() == (Boolean) value;
                        case "applyFiltersToLatestLog":   return s.isApplyFiltersToLatestLog() == (Boolean) value;
                        case "latestLogBackfillEnabled":  return s.isLatestLogBackfillEnabled() == (Boolean) value;
                        case "backfillBlockify":          return s.isBackfillBlockify() == (value == null ? Boolean.TRUE : (Boolean) value);
                        case "logDetectionJarScanEnabled":          return s.isLogDetectionJarScanEnabled() == (value == null ? Boolean.TRUE : (Boolean) value);
                        case "logDetectionBackfillModEnabled":      return s.isLogDetectionBackfillModEnabled() == (value == null ? Boolean.TRUE : (Boolean) value);
                        case "logDetectionPseudoModsEnabled":       return s.isLogDetectionPseudoModsEnabled() == (value == null ? Boolean.TRUE : (Boolean) value);
                        case "latestLogReductionEnabled": return s.isLatestLogReductionEnabled() == (Boolean) value;
                        case "purelogLogReductionEnabled": return s.isPurelogLogReductionEnabled() == (Boolean) value;
                        case "filterStoreReductionEnabled": return s.isFilterStoreReductionEnabled() == (Boolean) value;
                        case "purelogLogAppend":           return s.isPurelogLogAppend() == (Boolean) value;
                        case "purelogLogRotateDaily":      return s.isPurelogLogRotateDaily() == (Boolean) value;
                        case "purelogLogKeepDays":         return s.getPurelogLogKeepDays() == (Integer) value;
                        case "logViewFontScalePct":       return s.getLogViewFontScalePct() == (Integer) value;
                        case "debugReportEnabled":        return s.isDebugReportEnabled() == (Boolean) value;
                        case "overlayVisible":            return s.isOverlayVisible() == (Boolean) value;
                        case "overlayServerVisible":      return s.isOverlayServerVisible() == (Boolean) value;
                        case "rememberColumnSort":        return s.isRememberColumnSort() == (Boolean) value;
                        case "uiMode": {
                                de.vallenix.purelog.core.LogSettings.UiMode expected = value == null
                                        ? de.vallenix.purelog.core.LogSettings.UiMode.SIMPLE : parseUiMode((String) value);
                                return s.getUiMode() == expected;
                        }
                        case "logTimestampMillis":        return s.isLogTimestampMillis() == (value == null ? Boolean.TRUE : (Boolean) value);
                        // Not-aus options are not compared.
                        case "notAusActive":
                        case "notAusWindowMinutes":
                        case "notAusThreshold":
                                return true;
                }
                return true;
        }

        // -- Edit / Discard / Save ------------------------------
        /** Replace the draft client + server settings with a copy of
         *  the real values. */
        private void refreshEditCopyFromReal() {
                de.vallenix.purelog.core.LogSettings cs = realClient();
                de.vallenix.purelog.core.LogSettings ss = realServer();
                if (cs != null) editClient.copyFrom(cs);
                if (ss != null) editServer.copyFrom(ss);
        }

        /**
         * This is not a pure query. It first writes pending pseudo-mod row text into editClient
         * and into the live server settings. Failures there are swallowed, so the comparison still
         * runs on whatever was applied.
         */
        @Override public boolean isDirty() {
                // Inside the profile editor Save is always enabled.
                if (profileEditMode) return true;

                // Flush pending pseudo-mod row text into the draft before
                // comparison so unsaved list edits count as dirty.
                try {
                        cleanupEmptyPseudoModRows();
                        applyPseudoModRowsToEditClient();
                } catch (Throwable ignored) {}
                try {
                        cleanupEmptyServerPseudoModRows();
                        applyServerPseudoModRowsToServerSettings();
                } catch (Throwable ignored) {}

                // Compare the drafts and the server snapshot against the real values.
                de.vallenix.purelog.core.LogSettings cs = realClient();
                // If a real settings object is null, its side counts as clean rather than dirty.
                de.vallenix.purelog.core.LogSettings ss = realServer();
                de.vallenix.purelog.core.ServerLogSettings srv = realServerNew();
                boolean cDirty = cs != null && editClient.differsFrom(cs);
                boolean sDirty = ss != null && editServer.differsFrom(ss);
                // Server edits go straight into the live object. serverSettingsSnapshot holds the
                // values from before the edits, so the comparison runs in reverse of the client
                // one. With no snapshot, the server side never counts as dirty.
                boolean srvDirty = srv != null && serverSettingsSnapshot != null
                        && serverSettingsSnapshot.differsFrom(srv);
                return cDirty || sDirty || srvDirty;
        }

        /** Save = persist the drafts via SettingsSaver. Does nothing when
         *  nothing changed; in profile edit mode opens the profile save
         *  dialog instead. */
        private void onSaveClicked() {
                if (profileEditMode) { openProfileSaveDialog(); return; }
                if (!isDirty()) return;
                de.vallenix.purelog.PureLog mod = de.vallenix.purelog.PureLog.getInstance();
                if (mod == null) return;
                // The rows are flushed again right before saving, so text typed since the last
                // isDirty call is included.
                try { cleanupEmptyPseudoModRows(); applyPseudoModRowsToEditClient(); } catch (Throwable ignored) {}
                try { cleanupEmptyServerPseudoModRows(); applyServerPseudoModRowsToServerSettings(); } catch (Throwable ignored) {}
                    de.vallenix.purelog.core.SettingsSaver.save(
                        editClient, mod.getServerLogSettingsNew(), mod);
                // The snapshot is re-taken after saving, so the saved values become the new
                // baseline for isDirty and for Discard.
                if (mod.getServerLogSettingsNew() != null) {
                        serverSettingsSnapshot = mod.getServerLogSettingsNew().copyForEdit();
                }
                setStatus("purelog.settings.status.saved");
        }

        /** Discard = drop unsaved changes; the drafts roll back to the real
         *  values and the server settings to the snapshot. In profile edit
         *  mode leaves the edit mode instead. */
        private void onDiscardClicked() {
                if (profileEditMode) {
                        discardProfileEditMode();
                        setStatus("purelog.settings.status.discarded");
                        return;
                }
                if (!isDirty()) return;
                refreshEditCopyFromReal();
                de.vallenix.purelog.core.ServerLogSettings srvNow = realServerNew();
                if (srvNow != null && serverSettingsSnapshot != null) {
                        // This copies in the opposite direction from refreshEditCopyFromReal. The
                        // live server settings are overwritten with the snapshot because their
                        // edits were applied in place.
                        srvNow.copyFrom(serverSettingsSnapshot);
                }
                // Restore the profile active on entry if the draft has none.
                if (editClient.getActiveProfileId() == 0 && activeProfileIdAtEntry != 0
                        && de.vallenix.purelog.core.ProfileRegistry.exists(activeProfileIdAtEntry)) {
                        editClient.setActiveProfileId(activeProfileIdAtEntry);
                }
                rebuildWidgetValues();
                setStatus("purelog.settings.status.discarded");
        }

        // -- Public API -------------------------------------------
        /** Saves the pending changes, like the Save button. */
        public void saveAndApply() { onSaveClicked(); }

        /** Drops unsaved changes; a no-op when nothing is dirty,
         *  so callers can fire it blindly. */
        public void discardChanges() {
                // Only the client and server drafts are reset here. The server snapshot is not
                // copied back and the entry profile is not restored, unlike the Discard button.
                if (isDirty()) {
                        refreshEditCopyFromReal();
                        rebuildWidgetValues();
                }
        }

        /** True if the settings draft contains unsaved edits. */
        public boolean hasUnsavedChanges() { return isDirty(); }

        /** Switches back to the first category and resets the scroll position. */
        public void resetToFirstCategory() {
                activeCategory = "general";
                scrollOffsetPx = 0;
                if (scrollbar != null) scrollbar.setOffsetPx(0);
                pendingAnchor = null;
        }

        /** Sets the anchor to scroll to; "notaus" switches to the
         *  not-aus category instead. */
        public void setPendingAnchor(String anchor) {
                // Special pseudo-anchor: "notaus" switches the active category
                // (unlike regular anchors which only scroll inside one).
                if ("notaus".equalsIgnoreCase(anchor)) {
                        activeCategory = "notaus";
                        scrollOffsetPx = 0;
                        if (scrollbar != null) scrollbar.setOffsetPx(0);
                        pendingAnchor = null;
                        // There is nothing to scroll to here, so the anchor is reported as
                        // resolved at once for the next consumeAnchorConsumed call.
                        anchorConsumed = true;
                        return;
                }
                pendingAnchor = anchor;
        }

        /** True while the user is previewing settings (not yet committed). */
        public boolean isPreviewActive() { return previewClientActive || previewServerActive; }

        /** Returns whether an anchor was just resolved since last read. */
        public boolean consumeAnchorConsumed() {
                // This is a read-and-clear: a second call without a new resolution returns false.
                boolean v = anchorConsumed;
                anchorConsumed = false;
                return v;
        }

    }
