package de.vallenix.purelog.core.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vallenix.purelog.core.LangResolver;
import de.vallenix.purelog.core.LevelAliasResolver;
import de.vallenix.purelog.core.LogFilter;
import de.vallenix.purelog.core.LogLevel;
import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ProfileFilterLoader;
import de.vallenix.purelog.core.ProfileRegistry;
import de.vallenix.purelog.core.PseudoModDefaults;
import de.vallenix.purelog.core.PureLogConfig;
import de.vallenix.purelog.core.ServerLogSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The files under assets/purelog load through the readers the mod uses. */
class BundledResourcesTest {

    /** options.json: no broken entry, the "notaus" anchor exists, every value row and dropdown value binds to a setting. */
    @Test
    void optionsJsonBindsEveryRowToTheSettings() {
        OptionRegistry.reset();
        OptionRegistry.load();
        assertFalse(OptionRegistry.isFileBroken(), OptionRegistry.fileError());
        assertTrue(OptionRegistry.brokenEntries().isEmpty(), OptionRegistry.brokenEntries().toString());
        assertTrue(OptionRegistry.categories().contains("notaus"));

        LogSettings client = new LogSettings();
        ServerLogSettings server = new ServerLogSettings();
        int bound = 0;
        for (OptionEntry e : OptionRegistry.allEntries()) {
            if (e.kind() != OptionEntryKind.OPTION) continue;
            OptionWidget w = e.widget();
            if (w != OptionWidget.SWITCH && w != OptionWidget.SLIDER && w != OptionWidget.DROPDOWN) continue;
            String v = OptionBinder.get(e, client, server);
            assertNotNull(v, e.field());
            assertTrue(OptionBinder.set(e, client, server, v), e.field());
            if (w == OptionWidget.SLIDER) {
                int n = Integer.parseInt(v);
                assertTrue(n >= e.min() && n <= e.max(), e.field() + "=" + v);
            }
            if (w == OptionWidget.DROPDOWN) {
                for (String opt : e.optionValues()) assertTrue(OptionBinder.set(e, client, server, opt), e.field() + "=" + opt);
            }
            bound++;
        }
        // One row per field OptionBinder maps.
        assertEquals(60, bound);
    }

    /** en_us.json through LangTable: keys resolve, missing keys fall back to the key, aliases and placeholders work. */
    @Test
    void langFileResolvesKeysAliasesAndPlaceholders() {
        assertNotEquals("purelog.key.open_gui", LangResolver.translate("purelog.key.open_gui"));
        assertEquals("purelog.no_such_key", LangResolver.translate("purelog.no_such_key"));
        assertEquals(LogLevel.WARN, LevelAliasResolver.resolve("warning"));

        // NotAusGuard fills %s (lines), %m (minutes) and %t (threshold) with String.replace.
        String line = LangResolver.translate("purelog.log.notaus.client.triggered")
                .replace("%s", "6000").replace("%m", "2").replace("%t", "5000");
        assertTrue(line.contains("6000") && line.contains("2") && line.contains("5000") && !line.contains("%"), line);
    }

    /** profiles.json is copied on first start; profiles 1-4 exist, cannot be deleted and only set known client options; profile 1 is a fresh install's. */
    @Test
    void builtInProfilesAreCopiedAndProtected(@TempDir Path gameDir) {
        ProfileRegistry.reload(gameDir);
        assertTrue(Files.exists(PureLogConfig.profilesPath(gameDir)));
        OptionRegistry.reset();
        OptionRegistry.load();
        LogSettings client = new LogSettings();
        for (int id = 1; id <= 4; id++) {
            ProfileRegistry.Profile p = ProfileRegistry.byId(id).orElseThrow(AssertionError::new);
            assertFalse(p.isIncomplete(), "profile " + id);
            assertFalse(ProfileRegistry.deleteProfile(gameDir, id), "profile " + id);
            for (Map.Entry<String, Object> o : p.options().entrySet()) {
                OptionEntry e = OptionRegistry.allEntries().stream()
                        .filter(x -> o.getKey().equals(x.field()) && x.scope() == OptionScope.CLIENT)
                        .findFirst().orElseThrow(() -> new AssertionError(o.getKey()));
                // The default profile holds what a fresh install's settings hold, so it stays selected.
                if (id == LogSettings.DEFAULT_PROFILE_ID) {
                    assertTrue(String.valueOf(o.getValue()).equalsIgnoreCase(OptionBinder.get(e, new LogSettings(), null)), o.getKey());
                }
                assertTrue(OptionBinder.set(e, client, null, String.valueOf(o.getValue())), o.getKey());
            }
        }
        assertFalse(PseudoModDefaults.defaults().isEmpty());
    }

    /** A fresh install adds the templates with profile 1 active; saved to filters.json they load back the same. */
    @Test
    void profileTemplatesReachFiltersJsonOnFreshInstall(@TempDir Path gameDir) {
        LogFilter filter = PureLogConfig.loadClientFilter(gameDir, "en_us");
        int templates = ProfileFilterLoader.loadAll().size();
        assertTrue(templates > 0);
        assertEquals(templates, PureLogConfig.ensureProfileFiltersPresent(filter, true));
        PureLogConfig.saveClientFilter(gameDir, filter);

        LogFilter back = PureLogConfig.loadClientFilter(gameDir, "en_us");
        assertEquals(templates, back.patterns().size() + back.exceptions().size());
        boolean anyActive = false;
        for (LogFilter.FilterPattern p : back.patterns()) {
            assertEquals(p.profileIds().contains(1), p.active(), p.original());
            anyActive |= p.active();
        }
        assertTrue(anyActive);
        assertEquals(0, PureLogConfig.ensureProfileFiltersPresent(back, false));
    }
}
