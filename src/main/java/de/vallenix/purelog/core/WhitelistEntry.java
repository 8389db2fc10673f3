package de.vallenix.purelog.core;

/**
 * Immutable whitelist entry. Entries are built straight from JSON, where each field may be
 * missing, and are dropped unless isValid.
 */
public final class WhitelistEntry {
    private final String uuid;
    private final String name;
    private final WhitelistRole role;

    public WhitelistEntry(String uuid, String name, WhitelistRole role) {
        this.uuid = uuid;
        // An empty name is allowed (adds by UUID or offline name store ""); null is stored as "".
        this.name = name == null ? "" : name;
        this.role = role;
    }

    public String        uuid() { return uuid; }
    public String        name() { return name; }
    public WhitelistRole role() { return role; }

    /** Usable when it has a non-blank uuid and a role. */
    public boolean isValid() {
        return uuid != null && !uuid.isBlank() && role != null;
    }
}
