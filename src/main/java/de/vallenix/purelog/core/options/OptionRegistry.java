/*
 * Reads the bundled options JSON resource once and turns each element of its "entries" array into
 * an OptionEntry, using parseEntry and then a parser for the entry's kind. The entries are sorted
 * by order and published through static volatile fields, which the query methods read. If the
 * whole file fails, fileBroken and fileError are set and the list stays empty. If a single entry
 * fails, its reason is stored in a map keyed by field name and a placeholder is added with order
 * Integer.MAX_VALUE, so it sorts to the end. reset clears the loaded state so the next load reads
 * the file again; the separate concurrent map of runtime dropdown suppliers is independent of both
 * load and reset.
 */
package de.vallenix.purelog.core.options;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.vallenix.purelog.api.PureLogDebug;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Zentrale Registry für alle Options-Einträge.
 *
 * <p>Liest die JSON-Build-Ressource <code>/assets/purelog/options.json</code>
 * einmalig und stellt fertig geparste {@link OptionEntry}-Objekte nach Kategorie
 * bereit.</p>
 *
 * <h2>Fehler-Handling</h2>
 * Fehlt die Datei oder ist sie nicht parsbar, loggt {@link OptionRegistry} den
 * Fehler über PureLogDebug. Defekte einzelne Einträge werden als Broken markiert
 * (siehe {@link #isBroken(OptionEntry)}) und durch einen Platzhalter ersetzt,
 * statt sie zu verstecken.
 *
 * <h2>Dynamische Optionen</h2>
 * Manche Optionen brauchen Zustand, der nicht statisch aus der JSON kommen
 * kann. Dafuer existiert eine globale Registry, in die pro Feld ein Supplier
 * registriert wird; abgefragt wird sie via {@link #dynamicOptionsFor(String)}.
 */
public final class OptionRegistry {

    /**
     * The leading slash makes Class.getResourceAsStream resolve the path from the classpath root
     * instead of relative to this class's package.
     */
    private static final String RESOURCE_PATH = "/assets/purelog/options.json";

    /**
     * These fields are volatile so callers of the unsynchronized query methods see the values
     * written inside the synchronized load and reset.
     */
    private static volatile boolean loaded = false;
    private static volatile boolean fileBroken = false;
    private static volatile String fileError = "";

    /**
     * The field is only ever replaced, never changed in place. On success it holds an unmodifiable
     * list; on every failure path it holds the empty list.
     */
    private static volatile List<OptionEntry> allEntries = Collections.emptyList();
    /** field-name -> Fehlergrund fuer broken eintraege. */
    private static volatile Map<String, String> brokenEntries = new LinkedHashMap<>();

    // ============================================================
    // Dynamische Optionen (Runtime-gespeiste Dropdowns).
    // ============================================================

    /** Ein Eintrag in einer dynamisch gespeisten Dropdown-Liste. */
    public static final class DynamicOption {
        /** Wert, der in der Config gespeichert wird. */
        public final String value;
        /** Label, das im Dropdown angezeigt wird. */
        public final String label;
        /** Optionaler Tooltip. */
        public final String tooltip;
        /**
         * Stores the three strings exactly as given, without checking for null; a null tooltip is
         * how a caller says there is none.
         */
        public DynamicOption(String value, String label, String tooltip) {
            this.value = value;
            this.label = label;
            this.tooltip = tooltip;
        }
    }

    /** Feld -> Supplier. Keys sind Feld-Namen. */
    private static final Map<String, Supplier<List<DynamicOption>>> DYNAMIC_OPTIONS =
            new ConcurrentHashMap<>();

    /**
     * Has no instances; all state and behaviour is static.
     */
    private OptionRegistry() { }

    /**
     * Laedt die JSON-Datei (idempotent). Fehler werden in {@link #isFileBroken()}
     * bzw. {@link #fileError()} hinterlegt.
     */
    public static synchronized void load() {
        // The flag is set before any work, so a load that fails still counts as done and is not
        // retried until reset clears it.
        if (loaded) return;
        loaded = true;

        // Results are collected in local structures and assigned to the fields only at the end, so
        // readers never see a half-built list.
        List<OptionEntry> entries = new ArrayList<>();
        Map<String, String> broken = new LinkedHashMap<>();
        fileBroken = false;
        fileError = "";

        JsonObject root;
        // try-with-resources closes the stream on every path, including the early returns inside
        // the block.
        try (InputStream in = OptionRegistry.class.getResourceAsStream(RESOURCE_PATH)) {
            if (in == null) {
                fileBroken = true;
                fileError = "Ressource fehlt: " + RESOURCE_PATH;
                logError(fileError);
                allEntries = Collections.emptyList();
                brokenEntries = broken;
                return;
            }
            // Malformed JSON throws here, and the exception is caught below as a file-level parse
            // error.
            JsonElement parsed = new JsonParser().parse(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                fileBroken = true;
                fileError = "Wurzel ist kein JSON-Objekt.";
                logError(fileError);
                allEntries = Collections.emptyList();
                brokenEntries = broken;
                return;
            }
            root = parsed.getAsJsonObject();
        } catch (Throwable t) {
            fileBroken = true;
            fileError = "Parse-Fehler: " + t.getMessage();
            logError(fileError);
            allEntries = Collections.emptyList();
            brokenEntries = broken;
            return;
        }
        // version
        if (root.has("version") && root.get("version").isJsonPrimitive()) {
            // Only version 1 is expected. Any other number is merely logged as a warning, and
            // parsing continues with the same rules.
            int v = root.get("version").getAsInt();
            if (v != 1) {
                logWarn("options.json Version " + v + " unbekannt, erwartet wird 1.");
            }
        }
        // A missing or non-array "entries" field is fatal for the whole file, unlike errors in
        // single entries.
        if (!root.has("entries") || !root.get("entries").isJsonArray()) {
            fileBroken = true;
            fileError = "Feld 'entries' fehlt oder ist kein Array.";
            logError(fileError);
            allEntries = Collections.emptyList();
            brokenEntries = broken;
            return;
        }
        JsonArray arr = root.getAsJsonArray("entries");
        // idx is 1-based because it is incremented before use, so the first element is reported as
        // "entry#1".
        int idx = 0;
        for (JsonElement el : arr) {
            idx++;
            if (!el.isJsonObject()) {
                // A non-object element still produces a placeholder row, keyed by its position
                // because no field name can be read.
                broken.put("entry#" + idx, "Kein JSON-Objekt.");
                // Platzhalter: markiere als broken-type, damit GUI mind. eine Zeile zeigen kann.
                entries.add(makeBrokenEntry("entry#" + idx));
                continue;
            }
            JsonObject obj = el.getAsJsonObject();
            OptionEntry entry = parseEntry(obj, idx, broken);
            if (entry != null) {
                entries.add(entry);
            } else {
                // Bei Entry-Fehlern einen Broken-Platzhalter einfuegen.
                String fieldGuess = obj.has("field") && obj.get("field").isJsonPrimitive()
                        ? obj.get("field").getAsString()
                        : "entry#" + idx;
                // getOrDefault keeps a reason that parseOption already stored under this field
                // name. Otherwise the reason is "Fehlerhaft.". For example, an entry with field
                // "x" but no category leaves "entry#3" with the category reason and "x" with
                // "Fehlerhaft.".
                broken.put(fieldGuess, broken.getOrDefault(fieldGuess, "Fehlerhaft."));
                entries.add(makeBrokenEntry(fieldGuess));
            }
        }
        // sort by order
        entries.sort((a, b) -> Integer.compare(a.order(), b.order()));
        // List.sort is stable, so entries with equal order keep their file order. Placeholders
        // with Integer.MAX_VALUE end up after every entry with a smaller order.
        allEntries = Collections.unmodifiableList(entries);
        brokenEntries = broken;

        int optCount = 0, ctrlCount = 0;
        for (OptionEntry e : entries) {
            if (e.kind() == OptionEntryKind.OPTION) optCount++; else ctrlCount++;
        }
    }

    /** Parst ein einzelnes Entry. Gibt null bei Fehler zurueck. */
    private static OptionEntry parseEntry(JsonObject obj, int idx, Map<String, String> broken) {
        // A missing kind defaults to OPTION. A kind that is present but makes
        // OptionEntryKind.parse return null rejects the entry.
        String kindStr = obj.has("kind") && obj.get("kind").isJsonPrimitive()
                ? obj.get("kind").getAsString() : null;
        OptionEntryKind kind = kindStr == null ? OptionEntryKind.OPTION : OptionEntryKind.parse(kindStr);
        if (kind == null) {
            broken.put("entry#" + idx, "Unbekannter kind: " + kindStr);
            return null;
        }
        // category and order are required for every kind and are checked before the kind-specific
        // parser runs.
        OptionEntry.Builder b = OptionEntry.builder(kind);
        // Pflichtfelder
        if (!obj.has("category") || !obj.get("category").isJsonPrimitive()) {
            broken.put("entry#" + idx, "Feld 'category' fehlt.");
            return null;
        }
        b.category(obj.get("category").getAsString());
        if (!obj.has("order") || !obj.get("order").isJsonPrimitive()) {
            broken.put("entry#" + idx, "Feld 'order' fehlt.");
            return null;
        }
        // getAsInt throws NumberFormatException for a non-numeric string primitive such as "abc",
        // which is reported as a bad order.
        try {
            b.order(obj.get("order").getAsInt());
        } catch (NumberFormatException e) {
            broken.put("entry#" + idx, "Feld 'order' ist keine Zahl.");
            return null;
        }

        // Dispatches on the kind; any kind not listed here yields null and therefore a
        // placeholder.
        switch (kind) {
            case OPTION: return parseOption(obj, b, idx, broken);
            case SECTION: return parseSection(obj, b, idx, broken);
            case DIVIDER: return parseDivider(obj, b, idx, broken);
            case SPACER: return parseSpacer(obj, b, idx, broken);
            default: return null;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Only a missing field name is
     * reported under "entry#idx"; every later reason is keyed by the field name.
     */
    private static OptionEntry parseOption(JsonObject obj, OptionEntry.Builder b, int idx, Map<String, String> broken) {
        if (!obj.has("field") || !obj.get("field").isJsonPrimitive()) {
            broken.put("entry#" + idx, "Feld 'field' fehlt.");
            return null;
        }
        String fieldName = obj.get("field").getAsString();
        b.field(fieldName);

        // type, widget, scope and mode are all required, and a value the enum parser does not
        // recognise counts the same as a missing one.
        OptionType type = optType(obj, "type");
        if (type == null) {
            broken.put(fieldName, "Feld 'type' fehlt oder unbekannt.");
            return null;
        }
        b.type(type);

        OptionWidget widget = optWidget(obj, "widget");
        if (widget == null) {
            broken.put(fieldName, "Feld 'widget' fehlt oder unbekannt.");
            return null;
        }
        b.widget(widget);

        OptionScope scope = optScope(obj, "scope");
        if (scope == null) {
            broken.put(fieldName, "Feld 'scope' fehlt oder unbekannt.");
            return null;
        }
        b.scope(scope);

        OptionMode mode = optMode(obj, "mode");
        if (mode == null) {
            broken.put(fieldName, "Feld 'mode' fehlt oder unbekannt.");
            return null;
        }
        b.mode(mode);

        if (!obj.has("labelKey") || !obj.get("labelKey").isJsonPrimitive()) {
            broken.put(fieldName, "Feld 'labelKey' fehlt.");
            return null;
        }
        b.labelKey(obj.get("labelKey").getAsString());
        if (obj.has("tooltipKey") && obj.get("tooltipKey").isJsonPrimitive()) {
            b.tooltipKey(obj.get("tooltipKey").getAsString());
        }
        // permissionCat and attachRightOfAbove are optional and are set only when present as
        // primitives.
        if (obj.has("permissionCat") && obj.get("permissionCat").isJsonPrimitive()) {
            b.permissionCat(obj.get("permissionCat").getAsInt());
        }
        if (obj.has("attachRightOfAbove") && obj.get("attachRightOfAbove").isJsonPrimitive()) {
            b.attachRightOfAbove(obj.get("attachRightOfAbove").getAsBoolean());
        }

        // A slider needs both min and max as primitives, while default is optional.
        if (widget == OptionWidget.SLIDER) {
            if (!obj.has("min") || !obj.get("min").isJsonPrimitive() || !obj.has("max") || !obj.get("max").isJsonPrimitive()) {
                broken.put(fieldName, "Slider ohne min/max.");
                return null;
            }
            b.min(obj.get("min").getAsInt());
            b.max(obj.get("max").getAsInt());
            if (obj.has("default") && obj.get("default").isJsonPrimitive()) {
                b.defaultValue(obj.get("default").getAsInt());
            }
        }
        if (widget == OptionWidget.DROPDOWN) {
            if (!obj.has("options") || !obj.get("options").isJsonArray()) {
                broken.put(fieldName, "Dropdown ohne 'options'.");
                return null;
            }
            List<String> values = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            // Elements that are not objects, or that lack value or labelKey, are skipped silently.
            // Both lists grow together so their indices stay aligned:
            // [{value:"a",labelKey:"k"},{value:"b"}] gives values [a] and labels [k].
            for (JsonElement oe : obj.getAsJsonArray("options")) {
                if (!oe.isJsonObject()) continue;
                JsonObject oo = oe.getAsJsonObject();
                String value = oo.has("value") && oo.get("value").isJsonPrimitive()
                        ? oo.get("value").getAsString() : null;
                String label = oo.has("labelKey") && oo.get("labelKey").isJsonPrimitive()
                        ? oo.get("labelKey").getAsString() : null;
                if (value == null || label == null) continue;
                values.add(value);
                labels.add(label);
            }
            // A dropdown whose option elements were all skipped is rejected rather than rendered
            // empty.
            if (values.isEmpty()) {
                broken.put(fieldName, "Dropdown ohne gueltige 'options'.");
                return null;
            }
            b.optionValues(values);
            b.optionLabelKeys(labels);
        }
        return b.build();
    }

    /**
     * Every section field is optional, so a section that passed the common checks in parseEntry is
     * always built.
     */
    private static OptionEntry parseSection(JsonObject obj, OptionEntry.Builder b, int idx, Map<String, String> broken) {
        if (obj.has("labelKey") && obj.get("labelKey").isJsonPrimitive()) {
            b.sectionLabelKey(obj.get("labelKey").getAsString());
        }
        if (obj.has("permissionCat") && obj.get("permissionCat").isJsonPrimitive()) {
            b.permissionCat(obj.get("permissionCat").getAsInt());
        }
        return b.build();
    }

    /**
     * The gaps are set only when present; otherwise the builder's own values apply.
     */
    private static OptionEntry parseDivider(JsonObject obj, OptionEntry.Builder b, int idx, Map<String, String> broken) {
        if (obj.has("gapAbove") && obj.get("gapAbove").isJsonPrimitive())
            b.gapAbove(obj.get("gapAbove").getAsInt());
        if (obj.has("gapBelow") && obj.get("gapBelow").isJsonPrimitive())
            b.gapBelow(obj.get("gapBelow").getAsInt());
        return b.build();
    }

    private static OptionEntry parseSpacer(JsonObject obj, OptionEntry.Builder b, int idx, Map<String, String> broken) {
        // The spacer height defaults to 8 when "height" is missing or not a primitive.
        int h = 8;
        if (obj.has("height") && obj.get("height").isJsonPrimitive())
            h = obj.get("height").getAsInt();
        b.height(h);
        return b.build();
    }

    /**
     * The four helpers share one pattern: a missing or non-primitive key gives null, otherwise the
     * string goes to the enum's parse method.
     */
    private static OptionType optType(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive()
                ? OptionType.parse(o.get(key).getAsString()) : null;
    }

    private static OptionWidget optWidget(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive()
                ? OptionWidget.parse(o.get(key).getAsString()) : null;
    }

    private static OptionScope optScope(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive()
                ? OptionScope.parse(o.get(key).getAsString()) : null;
    }

    private static OptionMode optMode(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive()
                ? OptionMode.parse(o.get(key).getAsString()) : null;
    }

    /** Platzhalter fuer einen fehlerhaften Eintrag. Wird vom Renderer als Broken-Zeile dargestellt. */
    private static OptionEntry makeBrokenEntry(String fieldGuess) {
        // Minimal-valide Optiongebilde, damit die Rendering-Pipeline nicht explodiert.
        return OptionEntry.builder(OptionEntryKind.OPTION)
                .category("__broken__")
                .order(Integer.MAX_VALUE)
                .field(fieldGuess)
                .type(OptionType.STRING)
                .widget(OptionWidget.BUTTON)
                .scope(OptionScope.CLIENT)
                .mode(OptionMode.ADVANCED)
                .labelKey("purelog.options.error.entry")         // fehler-i18n
                .build();
    }

    // ===================== Public Query API =====================

    public static boolean isFileBroken() { return fileBroken; }
    /**
     * Returns an empty string while no file-level error has been recorded.
     */
    public static String fileError() { return fileError; }

    /**
     * Returns the shared published list without copying it. Before load, or after reset, this is
     * the empty list.
     */
    public static List<OptionEntry> allEntries() { return allEntries; }

    /** Holt alle Eintraege einer Kategorie in der definierten Reihenfolge. */
    public static List<OptionEntry> forCategory(String category) {
        // A linear scan over the sorted list, so results keep the sort order; each call returns a
        // new mutable list. category must not be null, because equals is called on it.
        List<OptionEntry> out = new ArrayList<>();
        for (OptionEntry e : allEntries) {
            if (category.equals(e.category())) out.add(e);
        }
        return out;
    }

    /** Alle gefundenen Kategorie-Schluessel (in der Reihenfolge ihrer ersten Erscheinung). */
    public static List<String> categories() {
        // The order follows the first appearance in the sorted list, not in the file; contains
        // makes this quadratic in the number of categories.
        List<String> out = new ArrayList<>();
        for (OptionEntry e : allEntries) {
            if (!out.contains(e.category())) out.add(e.category());
        }
        return out;
    }

    /** Prueft, ob ein Eintrag beim Laden als broken markiert wurde. */
    public static boolean isBroken(OptionEntry entry) {
        // Placeholders are recognised by their category; other entries are looked up by field
        // name. So a valid entry that shares a field name with a broken one is also reported as
        // broken.
        if (entry == null) return false;
        if ("__broken__".equals(entry.category())) return true;
        return brokenEntries.containsKey(entry.field());
    }

    /** Gibt alle fehlerhaften Eintraege zurueck (field -> grund). */
    public static Map<String, String> brokenEntries() {
        // The view wraps the map that is current at call time. A later load or reset assigns a new
        // map, which the view does not follow.
        return Collections.unmodifiableMap(brokenEntries);
    }

    // ===================== Dynamic Options Registry =====================

    /**
     * Registriert einen Runtime-Supplier fuer eine Dropdown-Option. Er wird in
     * {@link #dynamicOptionsFor(String)} aufgerufen.
     *
     * @param field Feld-Name (case-sensitive, matcht <code>field</code> im
     *              JSON-Eintrag). null/leer -> ignoriert.
     * @param supplier der Supplier; null entfernt den Registrierungs-Eintrag.
     */
    public static void registerDynamicOptions(String field,
                                              Supplier<List<DynamicOption>> supplier) {
        // A null or empty field name is ignored, because no JSON entry could match it.
        if (field == null || field.isEmpty()) return;
        if (supplier == null) {
            // Passing a null supplier unregisters the field, which is why null is not stored.
            DYNAMIC_OPTIONS.remove(field);
        } else {
            DYNAMIC_OPTIONS.put(field, supplier);
        }
    }

    /**
     * Holt die aktuellen dynamischen Optionen fuer ein Feld. Ruft den
     * registrierten Supplier auf. Liefert null, wenn kein Supplier registriert
     * ist oder der Supplier eine Exception wirft.
     */
    public static List<DynamicOption> dynamicOptionsFor(String field) {
        // ConcurrentHashMap.get throws on a null key, so null is answered here first.
        if (field == null) return null;
        Supplier<List<DynamicOption>> s = DYNAMIC_OPTIONS.get(field);
        if (s == null) return null;
        try {
            // The supplier's result is returned as it is, so it may be null or empty even when a
            // supplier is registered.
            return s.get();
        } catch (Throwable t) {
            // Supplier duerfen nie krachen; im Fehlerfall null statt Crash.
            return null;
        }
    }

    /** Reset der Registry (dynamische Supplier bleiben erhalten). */
    public static synchronized void reset() {
        // Registered dynamic suppliers in DYNAMIC_OPTIONS are left untouched. Only the
        // file-derived state is cleared, so the next load reads the resource again.
        loaded = false;
        fileBroken = false;
        fileError = "";
        allEntries = Collections.emptyList();
        brokenEntries = new LinkedHashMap<>();
    }

    /**
     * All three log helpers pass a fixed source and tag plus the current thread name, and swallow
     * any Throwable, so a logging failure never interrupts loading.
     */
    private static void logInfo(String msg) {
        try { PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG, "INFO", "purelog",
                Thread.currentThread().getName(), "PureLog/Options", msg, true); } catch (Throwable ignored) { }
    }
    private static void logWarn(String msg) {
        try { PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG, "WARN", "purelog",
                Thread.currentThread().getName(), "PureLog/Options", msg, true); } catch (Throwable ignored) { }
    }
    private static void logError(String msg) {
        try { PureLogDebug.log(PureLogDebug.Target.PURELOG_LOG, "ERROR", "purelog",
                Thread.currentThread().getName(), "PureLog/Options", msg, true); } catch (Throwable ignored) { }
    }
}
