package de.vallenix.purelog.core.options;

import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.TextBoxWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Transienter Zustand fuer einen pseudo_list-Editor: eine Liste von
 * {@link TextBoxWidget}-Zeilen plus einem "+"-Button.
 *
 * <ul>
 *   <li>{@link #rows} ist die Liste aktueller Zeilen-Widgets. Jede Zeile ist
 *       entweder <em>im Edit-Modus</em> oder <em>schreibgeschuetzt</em>.</li>
 *   <li>{@link #initialized} — false bis zum ersten Aufbau der Widgets.</li>
 * </ul>
 */
public final class PseudoListState {

    /** Eine editierbare Zeile. */
    public static final class Row {
        /** Das TextBoxWidget der Zeile. */
        public final TextBoxWidget box = new TextBoxWidget();
        /** true wenn diese Zeile gerade zum Editieren offen ist. */
        public boolean editing = false;
        /** Original-Wert beim Start der Edit-Session (fuer Abbruch). */
        public String editOriginal = "";
    }

    /** Die inneren Zeilen. */
    public final List<Row> rows = new ArrayList<>();
    /** Der "+"-Hinzufuegen-Button. */
    public ButtonWidget addButton = null;
    /** true nach dem ersten Aufbau. */
    public boolean initialized = false;
    /** Verknuepfter OptionEntry. */
    public OptionEntry entry = null;

    /** Snapshot des Ausgangszustands (Strings) fuer Dirty-Check. */
    private final List<String> initialSnapshot = new ArrayList<>();

    /**
     * Speichert einen Snapshot des aktuellen Werte-Zustands.
     */
    public void captureSnapshot() {
        // Null and empty text is skipped and other values are trimmed.
        initialSnapshot.clear();
        for (Row r : rows) {
            String t = r.box.text();
            if (t != null && !t.trim().isEmpty()) initialSnapshot.add(t.trim());
        }
    }

    /**
     * true wenn der aktuelle Wert von dem beim letzten Snapshot
     * abweicht. Leere Eintraege werden im aktuellen Zustand ignoriert.
     */
    public boolean isDirty() {
        // Compares trimmed, non-empty values in row order. For example, rows "a" and " b " match a
        // snapshot of "a" and "b", while reordered rows count as dirty.
        List<String> current = new ArrayList<>();
        for (Row r : rows) {
            String t = r.box.text();
            if (t == null) continue;
            String v = t.trim();
            if (v.isEmpty()) continue;
            current.add(v);
        }
        return !initialSnapshot.equals(current);
    }

    /** true wenn mindestens eine Zeile gerade im Edit-Modus ist. */
    public boolean isAnyEditing() {
        for (Row r : rows) if (r.editing) return true;
        return false;
    }

    /**
     * Beendet den Edit-Modus aller editierenden Zeilen. Die Werte bleiben in den
     * TextBoxWidgets.
     */
    public void commitAll() {
        // Only rows in edit mode are touched. Text stays as typed and editOriginal is not cleared.
        for (Row r : rows) {
            if (!r.editing) continue;
            r.editing = false;
            r.box.setEnabled(false);
            r.box.setFocused(false);
        }
    }

    /** Setzt alle laufenden Edits auf ihren Originalwert zurueck (fuer Abbruch). */
    public void revertAll() {
        for (Row r : rows) {
            if (!r.editing) continue;
            // A null original restores an empty string.
            r.box.setText(r.editOriginal == null ? "" : r.editOriginal);
            r.editing = false;
            r.box.setEnabled(false);
            r.box.setFocused(false);
        }
    }

    /** Verwirft alle Zeilen und setzt den Zustand zurueck. */
    public void clear() {
        rows.clear();
        addButton = null;
        initialized = false;
        entry = null;
        // Also drops the snapshot, so the next build must capture a new one before isDirty is
        // meaningful.
        initialSnapshot.clear();
    }
}
