package de.vallenix.purelog.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Spiegelt die serverseitige Rolle dieses Clients wider. Solange der Server
 * keine Rolle gemeldet hat, bleibt der Wert {@code UNKNOWN}.
 */
public final class ClientServerAccess {

    public static final String UNKNOWN = "UNKNOWN";

    /**
     * setRole is not synchronized. Two concurrent calls can read the same old role, so listeners
     * may see overlapping changes.
     */
    private static volatile String role = UNKNOWN;

    /** Beobachter fuer Rollenwechsel. */
    public interface RoleChangeListener {
        void onRoleChanged(String oldRole, String newRole);
    }

    private static final List<RoleChangeListener> listeners =
            new CopyOnWriteArrayList<>();

    public static void addListener(RoleChangeListener l) {
        if (l != null) listeners.add(l);
    }

    public static void removeListener(RoleChangeListener l) {
        if (l != null) listeners.remove(l);
    }

    private ClientServerAccess() { /* nur statisch */ }

    /** Liefert die letzte vom Server gemeldete Rolle dieses Clients. */
    public static String role() { return role; }

    /** Setzt die Rolle (leer/null wird zu UNKNOWN) und benachrichtigt bei Aenderung die Beobachter. */
    public static void setRole(String newRole) {
        String old = role;
        // Normalizing happens before the comparison. Setting null or "" while already UNKNOWN
        // therefore fires no listener.
        String normalized = (newRole == null || newRole.isEmpty()) ? UNKNOWN : newRole;
        role = normalized;
        if (!old.equals(normalized)) {
            for (RoleChangeListener l : listeners) {
                // A throwing listener is swallowed so the others still run. The copy-on-write list
                // lets a listener remove itself during this loop.
                try { l.onRoleChanged(old, normalized); } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * Setzt den Spiegel wieder auf {@link #UNKNOWN}, ohne die Beobachter zu
     * benachrichtigen.
     */
    public static void reset() { role = UNKNOWN; }

    /** True, wenn die Rolle ungleich UNKNOWN ist. */
    public static boolean isKnown() { return !UNKNOWN.equals(role); }

    /** Berechtigungen pro Rolle. */
    public static boolean hasServerAccess() {
        // Roles form a ladder: VIEWER < EDITOR < ADMIN. Matching is exact and case-sensitive, so
        // any other string grants nothing.
        return "VIEWER".equals(role) || "EDITOR".equals(role) || "ADMIN".equals(role);
    }

    public static boolean canEditServerFilters() {
        return "EDITOR".equals(role) || "ADMIN".equals(role);
    }

    public static boolean canManageWhitelist() {
        return "ADMIN".equals(role);
    }
}
