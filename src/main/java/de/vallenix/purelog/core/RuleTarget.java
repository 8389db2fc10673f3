/*
 * A value object pairing a side flag with a Kind; the static factories cover all four
 * combinations. equals and hashCode compare both fields, so separately built instances with the
 * same side and kind are interchangeable as map keys or set members. clientVariant and
 * serverVariant change only the side.
 */
package de.vallenix.purelog.core;

import java.util.Objects;

/**
 * Routing tag for a rule: client or server side, filter or exception.
 */
public final class RuleTarget {

    public enum Kind { FILTER, EXCEPTION }

    private final boolean serverSide;
    private final Kind kind;

    public RuleTarget(boolean serverSide, Kind kind) {
        this.serverSide = serverSide;
        // Kind must not be null; the side flag needs no check.
        this.kind = Objects.requireNonNull(kind, "kind");
    }

    public static RuleTarget clientFilter()    { return new RuleTarget(false, Kind.FILTER); }
    public static RuleTarget clientException() { return new RuleTarget(false, Kind.EXCEPTION); }
    public static RuleTarget serverFilter()    { return new RuleTarget(true,  Kind.FILTER); }
    public static RuleTarget serverException() { return new RuleTarget(true,  Kind.EXCEPTION); }

    public boolean serverSide() { return serverSide; }
    public Kind kind() { return kind; }
    public boolean isFilter() { return kind == Kind.FILTER; }
    public boolean isException() { return kind == Kind.EXCEPTION; }

    /** Same kind, on the client or server side respectively. */
    public RuleTarget clientVariant() { return new RuleTarget(false, kind); }
    public RuleTarget serverVariant() { return new RuleTarget(true,  kind); }

    @Override
    public String toString() {
        // Gives strings such as "client/filter" or "server/exception".
        return (serverSide ? "server/" : "client/") + kind.name().toLowerCase();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RuleTarget)) return false;
        RuleTarget other = (RuleTarget) o;
        return serverSide == other.serverSide && kind == other.kind;
    }

    @Override
    public int hashCode() { return Objects.hash(serverSide, kind); }
}
