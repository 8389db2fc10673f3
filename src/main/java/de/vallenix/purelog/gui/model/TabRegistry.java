/*
 * Keeps tabs in registration order, one per id, and tracks which one is active. The active id can
 * go stale when a tab stops reporting itself available, so getActive repairs it to the first
 * available tab. Because of this, activeIndex and moveActive read it through getActive. Both of
 * those work on positions within available().
 */
package de.vallenix.purelog.gui.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Holds the ordered list of known tabs and tracks runtime availability.
 */
public final class TabRegistry {
    private final List<TabModel> all = new ArrayList<TabModel>();
    private TabId active;

    /**
     * A second tab with an already registered id is silently ignored, so the first registration
     * wins. The first registered tab becomes active even if it is unavailable; getActive corrects
     * that later.
     */
    public void register(TabModel tab) {
        Objects.requireNonNull(tab, "tab");
        for (TabModel t : all) {
            if (t.id() == tab.id()) {
                return;
            }
        }
        all.add(tab);
        if (active == null) {
            active = tab.id();
        }
    }

    public List<TabModel> available() {
        List<TabModel> out = new ArrayList<TabModel>(all.size());
        for (TabModel t : all) {
            if (t.isAvailable()) {
                out.add(t);
            }
        }
        return Collections.unmodifiableList(out);
    }

    public Optional<TabModel> byId(TabId id) {
        for (TabModel t : all) {
            if (t.id() == id) {
                return Optional.of(t);
            }
        }
        return Optional.empty();
    }

    /**
     * This is not a pure getter, because it overwrites the active field when repairing it. It
     * returns null only when no tab is available.
     */
    public TabId getActive() {
        if (active == null) {
            List<TabModel> av = available();
            active = av.isEmpty() ? null : av.get(0).id();
            return active;
        }
        for (TabModel t : all) {
            if (t.id() == active && t.isAvailable()) {
                return active;
            }
        }
        List<TabModel> av = available();
        active = av.isEmpty() ? null : av.get(0).id();
        return active;
    }

    /**
     * A null, unregistered or unavailable id leaves the active tab unchanged.
     */
    public void setActive(TabId id) {
        if (id == null) {
            return;
        }
        for (TabModel t : all) {
            if (t.id() == id && t.isAvailable()) {
                this.active = id;
                return;
            }
        }
    }

    /** Index of the active tab inside {@link #available()}, or -1 if none. */
    public int activeIndex() {
        TabId activeId = getActive();
        if (activeId == null) {
            return -1;
        }
        List<TabModel> av = available();
        for (int i = 0; i < av.size(); i++) {
            if (av.get(i).id() == activeId) {
                return i;
            }
        }
        return -1;
    }

    public void moveActive(int delta) {
        List<TabModel> av = available();
        if (av.isEmpty()) {
            return;
        }
        int idx = activeIndex();
        if (idx < 0) {
            idx = 0;
        }
        // Java's % keeps the sign of idx + delta. For example, idx 0 with delta -1 over 3 tabs
        // gives -1, which the next step turns into 2, the last tab.
        int next = (idx + delta) % av.size();
        if (next < 0) {
            next += av.size();
        }
        active = av.get(next).id();
    }
}
