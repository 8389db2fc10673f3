package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.FilterPersistence;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ProfileRegistry;
import de.vallenix.purelog.gui.view.TabView;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Einstellungen Tab.
 */
public final class SettingsTabView implements TabView {

	private LogSettings editClient = new LogSettings();
	private int lastContentHeight = 0;

	private int parentX;
	private int parentY;
	private int parentW;
	private int parentH;
	private DropdownWidget profileDropdown;

	/** Wert vor der Edit-Session — wird beim Discard zurueck-geschrieben. */
	private LogSettings profileEditSnapshot = null;
	private boolean profileEditMode = false;
	private final ProfileEditDialog profileEditDialog =
			new ProfileEditDialog();
	private final ProfileSwitchDialog profileSwitchDialog =
			new ProfileSwitchDialog();

	/**
	 * Letzte Auswahl, die der User verlassen hatte ("Ursprungs-Index").
	 * Wird genutzt, um den Dropdown bei einem unvollstaendigen Profil
	 * wieder auf den vorherigen Wert zurueckzustellen.
	 */
	private int lastProfileDropdownIndex = 0;

	/** Wurde ein echtes Profil gewaehlt (nicht der Eintrag an Index 0)? */
	private boolean lastProfileSelectionWasReal = true;

	/**
	 * Index 0 is the "use active" entry and sets the active profile id to 0. Index n ≥ 1 maps to
	 * the profile at position n-1 in id order, so idx 3 picks the third-lowest id. The dropdown
	 * entries must be built in that same order.
	 */
	private void onProfileDropdownSelected(int idx) {
		// Sonderwert "Aktive nutzen" — ActiveProfileId wird auf 0 gesetzt
		if (idx == 0) {
			lastProfileSelectionWasReal = false;
			lastProfileDropdownIndex = idx;
			editClient.setActiveProfileId(0);
			return;
		}
		// Sonst das Profil mit Index idx-1 ansehen.
		List<ProfileRegistry.Profile> profiles = new ArrayList<>(ProfileRegistry.profiles());
		// Sorts a copy, so the list returned by the registry is never reordered.
		profiles.sort(Comparator.comparingInt(ProfileRegistry.Profile::id));
		int realIdx = idx - 1;
		// An out-of-range index changes no state.
		if (realIdx < 0 || realIdx >= profiles.size()) return;
		ProfileRegistry.Profile chosen = profiles.get(realIdx);
		// An incomplete profile cannot be chosen. The dropdown is put back and
		// lastProfileDropdownIndex keeps its old value.
		if (chosen.isIncomplete()) {
			// Profil unvollstaendig — zurueck auf vorherige Auswahl.
			profileDropdown.setSelected(lastProfileDropdownIndex);
			return;
		}
		// Keine Aktion, wenn dasselbe Profil schon aktiv ist.
		if (chosen.id() == editClient.getActiveProfileId()) return;
		// Selection state is only updated inside this callback. Profile values are copied
		// whichever way apply goes; only the filter reset depends on it.
		profileSwitchDialog.open(parentX, parentY, parentW, parentH, apply -> {
			// Werte vom Profil in editClient uebertragen.
			applyProfileToEditClient(chosen);
			editClient.setActiveProfileId(chosen.id());
			lastProfileSelectionWasReal = true;
			lastProfileDropdownIndex = idx;
			lastContentHeight = 0;
			rebuildWidgetValues();
			if (apply) {
				// Aktive Filter auf Profil-Default zuruecksetzen.
				switchProfileFilters(chosen.id());
			}
		});
	}

	/**
	 * Uebertraegt alle bekannten Werte aus dem ausgewaehlten Profil ins editClient.
	 */
	private void applyProfileToEditClient(ProfileRegistry.Profile profile) {
		// Keys missing from the map, null values and unknown keys leave the current editClient
		// value as it is. Some keys read here are never written by snapshotProfileOptions: the
		// status filters, dashboardWindowMinutes, the top-5 sources, overlayServerVisible and
		// logSyncDebugEnabled. Profiles saved from this tab therefore leave those settings
		// untouched.
		for (Map.Entry<String, Object> e : profile.options().entrySet()) {
			String key = e.getKey();
			Object value = e.getValue();
			if (value == null) continue;
			switch (key) {
				// The casts require exact types. For example, a Long stored under an Integer key
				// throws ClassCastException and stops the remaining keys.
				case "latestLogFileEnabled"       -> editClient.setLatestLogFileEnabled((Boolean) value);
				case "latestLogMemoryEnabled"     -> editClient.setLatestLogMemoryEnabled((Boolean) value);
				case "purelogLogEnabled"          -> editClient.setPurelogLogEnabled((Boolean) value);
				case "applyFiltersToLatestLog"    -> editClient.setApplyFiltersToLatestLog((Boolean) value);
				case "latestLogBackfillEnabled"   -> editClient.setLatestLogBackfillEnabled((Boolean) value);
				case "backfillBlockify"           -> editClient.setBackfillBlockify((Boolean) value);
				case "logDetectionJarScanEnabled"     -> editClient.setLogDetectionJarScanEnabled((Boolean) value);
				case "logDetectionBackfillModEnabled" -> editClient.setLogDetectionBackfillModEnabled((Boolean) value);
				case "logDetectionPseudoModsEnabled"  -> editClient.setLogDetectionPseudoModsEnabled((Boolean) value);
				case "latestLogReductionEnabled"  -> editClient.setLatestLogReductionEnabled((Boolean) value);
				case "filterListProfileStatusFilter" -> editClient.setFilterListProfileStatusFilter(parseStatusFilter((String) value));
				case "filterListUserStatusFilter" -> editClient.setFilterListUserStatusFilter(parseStatusFilter((String) value));
				case "dashboardWindowMinutes"     -> editClient.setDashboardWindowMinutes((Integer) value);
				case "top5ClientSource"           -> editClient.setTop5ClientSource(parseTop5ClientSource((String) value));
				case "top5ServerSource"           -> editClient.setTop5ServerSource(parseTop5ServerSource((String) value));
				case "purelogLogReductionEnabled" -> editClient.setPurelogLogReductionEnabled((Boolean) value);
				case "filterStoreReductionEnabled"-> editClient.setFilterStoreReductionEnabled((Boolean) value);
				case "purelogLogAppend"           -> editClient.setPurelogLogAppend((Boolean) value);
				case "purelogLogRotateDaily"      -> editClient.setPurelogLogRotateDaily((Boolean) value);
				case "purelogLogKeepDays"         -> editClient.setPurelogLogKeepDays((Integer) value);
				case "logViewFontScalePct"        -> editClient.setLogViewFontScalePct((Integer) value);
				case "logSyncDebugEnabled"        -> editClient.setLogSyncDebugEnabled((Boolean) value);
				case "debugReportEnabled"         -> editClient.setDebugReportEnabled((Boolean) value);
				case "overlayVisible"             -> editClient.setOverlayVisible((Boolean) value);
				case "overlayServerVisible"       -> editClient.setOverlayServerVisible((Boolean) value);
				case "rememberColumnSort"         -> editClient.setRememberColumnSort((Boolean) value);
				case "uiMode"                     -> editClient.setUiMode(parseUiMode((String) value));
				case "logTimestampMillis"         -> editClient.setLogTimestampMillis((Boolean) value);
				case "notAusActive"               -> editClient.setNotAusActive((Boolean) value);
				case "notAusWindowMinutes"        -> editClient.setNotAusWindowMinutes((Integer) value);
				case "notAusThreshold"            -> editClient.setNotAusThreshold((Integer) value);
				default -> {} // unbekannter Key — ignorieren
			}
		}
	}

	/**
	 * Setzt die aktiven Filter auf den Profil-Default zurueck:
	 *  1. Profil-Override-Eintraege loeschen.
	 *  2. Template-Aktivierung fuer newProfileId anwenden.
	 *  3. Filter persistieren.
	 */
	private void switchProfileFilters(int newProfileId) {
		PureLog mod = PureLog.getInstance();
		// Without a mod instance or client filter, nothing is cleared and nothing is persisted.
		if (mod == null) return;
		LogFilter clientFilter = mod.getClientFilter();
		if (clientFilter == null) return;

		int removedOverrides = clientFilter.clearProfileOverrides();
		clientFilter.applyTemplateActivationForProfile(newProfileId, false);
		clientFilter.applyTemplateActivationForProfile(newProfileId, true);

		// The filter is written first and the hash refreshed after it. Keep this order.
		FilterPersistence.persistFilter(mod, false, clientFilter);
		FilterPersistence.refreshHashAfterSave(mod, false);

		// A log line is written only when overrides were actually removed.
		if (removedOverrides > 0) {
			PureLog.LOGGER.info(
					"[PureLog/Profil] {} Override-Eintraege entfernt.", removedOverrides);
		}
	}

	/**
	 * "Bearbeiten"-Klick — wechselt in den Edit-Modus und
	 * snapshotted das aktuelle editClient.
	 */
	private void onProfileEditClicked() {
		// Editing needs dev mode and a real profile; id 0 is the "use active" entry.
		if (!isDevModeActive()) return;
		int activeId = editClient.getActiveProfileId();
		if (activeId == 0) return;
		// This copy is what discardProfileEditMode restores.
		profileEditSnapshot = editClient.copyForEdit();
		profileEditMode = true;
		lastContentHeight = 0;
	}

	/**
	 * Oeffnet den ProfileEditDialog fuer das aktive Profil. Beim Speichern
	 * wird der aktuelle editClient-Zustand (Name, Beschreibung, Werte) in
	 * das Profil geschrieben und der Edit-Modus verlassen.
	 */
	private void openProfileSaveDialog() {
		if (!profileEditMode) return;
		int activeId = editClient.getActiveProfileId();
		if (activeId == 0) return;
		Optional<ProfileRegistry.Profile> existing = ProfileRegistry.byId(activeId);
		// A missing profile opens the dialog with an empty name and description.
		String initialName = existing.isPresent() ? ProfileRegistry.displayName(existing.get()) : "";
		String initialDesc = existing.isPresent() ? ProfileRegistry.displayDescription(existing.get()) : "";
		// activeId is captured here, so saving writes to this profile even if the selection
		// changes while the dialog is open.
		profileEditDialog.openForEdit(parentX, parentY, parentW, parentH,
				initialName, initialDesc, new ProfileEditDialog.CloseHandler() {
					@Override public void onSaved(String name, String desc) {
						PureLog mod = PureLog.getInstance();
						if (mod == null) return;
						Path gd = mod.getGameDir();
						// These early returns leave edit mode active and keep the snapshot.
						if (gd == null) return;
						// Edit-Modus verlassen — editClient-Werte sind die neuen.
						profileEditMode = false;
						profileEditSnapshot = null;
						// Werte aus editClient snapshoten + Profil schreiben.
						Map<String, Object> currentOpts = snapshotProfileOptions(editClient);
						// Reload after writing so the registry and the rebuilt widgets show the
						// saved values.
						ProfileRegistry.updateProfile(gd, activeId, name, desc, currentOpts);
						ProfileRegistry.reload(gd);
						onSaveClicked();
						rebuildWidgetValues();
						lastContentHeight = 0;
					}
					@Override public void onCancelled() { /* keine Aktion */ }
				});
	}

	/**
	 * Verwirft alle ungespeicherten Profil-Aenderungen und kehrt in den
	 * Read-Only-Modus zurueck.
	 */
	private void discardProfileEditMode() {
		if (!profileEditMode) return;
		// With no snapshot, the edited values stay, but edit mode is still left.
		if (profileEditSnapshot != null) {
			editClient.copyFrom(profileEditSnapshot);
		}
		profileEditSnapshot = null;
		profileEditMode = false;
		rebuildWidgetValues();
		lastContentHeight = 0;
	}

	/**
	 * "+"-Klick — oeffnet den ProfileEditDialog im "new"-Modus.
	 */
	private void onProfileNewClicked() {
		if (!isDevModeActive()) return;
		// The new profile takes the current editClient values, not those of the active profile. It
		// starts with an empty name and description.
		profileEditDialog.openForNew(parentX, parentY, parentW, parentH, "", "",
				new ProfileEditDialog.CloseHandler() {
					@Override public void onSaved(String name, String desc) {
						PureLog mod = PureLog.getInstance();
						if (mod == null) return;
						Path gd = mod.getGameDir();
						if (gd == null) return;
						// Speichert die editClient-Werte direkt ins neue Profil
						// und macht es zum aktiven Profil.
						Map<String, Object> opts = snapshotProfileOptions(editClient);
						ProfileRegistry.Profile created = ProfileRegistry.createProfile(gd, name, desc, opts);
						// If creation returns null, the active id stays unchanged, but reload and
						// save still run.
						if (created != null) {
							editClient.setActiveProfileId(created.id());
						}
						ProfileRegistry.reload(gd);
						onSaveClicked();
						rebuildWidgetValues();
						lastContentHeight = 0;
					}
					@Override public void onCancelled() { /* keine Aktion */ }
				});
	}

	private void onProfileSaveClicked() {
		openProfileSaveDialog();
	}

	private void onProfileDiscardClicked() {
		discardProfileEditMode();
	}

	/**
	 * Snapshot-Map: die Profil-Optionen aus dem aktuellen
	 * editClient (also dem Stand der GUI).
	 *
	 * Wird beim Speichern und Anlegen eines Profils benutzt.
	 */
	private static Map<String, Object> snapshotProfileOptions(LogSettings s) {
		// LinkedHashMap keeps the insertion order, so saved options always come out in this order.
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("latestLogFileEnabled",           s.isLatestLogFileEnabled());
		m.put("latestLogMemoryEnabled",         s.isLatestLogMemoryEnabled());
		m.put("applyFiltersToLatestLog",        s.isApplyFiltersToLatestLog());
		m.put("purelogLogEnabled",              s.isPurelogLogEnabled());
		m.put("latestLogBackfillEnabled",        s.isLatestLogBackfillEnabled());
		m.put("backfillBlockify",                s.isBackfillBlockify());
		m.put("logDetectionJarScanEnabled",      s.isLogDetectionJarScanEnabled());
		m.put("logDetectionBackfillModEnabled",  s.isLogDetectionBackfillModEnabled());
		m.put("logDetectionPseudoModsEnabled",   s.isLogDetectionPseudoModsEnabled());
		m.put("latestLogReductionEnabled",       s.isLatestLogReductionEnabled());
		m.put("purelogLogReductionEnabled",       s.isPurelogLogReductionEnabled());
		m.put("filterStoreReductionEnabled",      s.isFilterStoreReductionEnabled());
		m.put("purelogLogAppend",                 s.isPurelogLogAppend());
		m.put("purelogLogRotateDaily",            s.isPurelogLogRotateDaily());
		m.put("purelogLogKeepDays",               s.getPurelogLogKeepDays());
		m.put("logViewFontScalePct",             s.getLogViewFontScalePct());
		m.put("debugReportEnabled",              s.isDebugReportEnabled());
		m.put("overlayVisible",                  s.isOverlayVisible());
		m.put("rememberColumnSort",              s.isRememberColumnSort());
		// uiMode is stored by enum name and read back through parseUiMode.
		m.put("uiMode",                          s.getUiMode().name());
		m.put("logTimestampMillis",              s.isLogTimestampMillis());
		m.put("notAusActive",                    s.isNotAusActive());
		m.put("notAusWindowMinutes",             s.getNotAusWindowMinutes());
		m.put("notAusThreshold",                 s.getNotAusThreshold());
		return m;
	}

}
