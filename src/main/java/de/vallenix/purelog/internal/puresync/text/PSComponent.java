package de.vallenix.purelog.internal.puresync.text;

/**
 * Platform-neutral rich text component: plain text (via {@link #getString()}),
 * style and a fluent {@link #append(PSComponent)} API.
 */
public interface PSComponent {

    /**
     * Full plain-text representation of this component (and all appended siblings).
     */
    String getString();

    /**
     * The style of this component.
     */
    PSStyle getStyle();

    /** A copy of this component. */
    PSComponent copy();

    /** Appends a sibling component (fluent). */
    PSComponent append(PSComponent other);

    /** Appends plain text as sibling. */
    PSComponent append(String text);

    /** Sets the style of the root component (fluent). */
    PSComponent withStyle(PSStyle style);

    /** Applies a single {@link PSChatFormatting} to the root component (fluent). */
    PSComponent withStyle(PSChatFormatting formatting);

    /** Applies a {@link PSStyleOperator} to the root component (fluent). */
    PSComponent withStyle(PSStyleOperator operator);

    /**
     * Fallback factory that creates a minimal component rendering a bracketed placeholder.
     * All modifiers are ignored.
     */
    static PSComponent fallback(String hint) {
        // A null hint becomes an empty string, so the placeholder never shows the text "null".
        final String safe = hint == null ? "" : hint;
        // Every modifier, including copy() and append(), returns this same instance, so nothing
        // can be added to or changed on the placeholder.
        return new PSComponent() {
            // Example: hint "abc" renders as "[Text nicht verfuegbar: abc]".
            @Override public String getString() { return "[Text nicht verfuegbar: " + safe + "]"; }
            @Override public PSStyle getStyle() { return PSStyle.fallback(); }
            @Override public PSComponent copy() { return this; }
            @Override public PSComponent append(PSComponent other) { return this; }
            @Override public PSComponent append(String text) { return this; }
            @Override public PSComponent withStyle(PSStyle style) { return this; }
            @Override public PSComponent withStyle(PSChatFormatting formatting) { return this; }
            @Override public PSComponent withStyle(PSStyleOperator operator) { return this; }
        };
    }

    /** Empty component; {@link #getString()} returns empty string. */
    static PSComponent empty() {
        // Each call builds a new instance with no text of its own.
        return new PSComponent() {
            @Override public String getString() { return ""; }
            @Override public PSStyle getStyle() { return PSStyle.fallback(); }
            @Override public PSComponent copy() { return this; }
            // Appending a component returns that component itself rather than a combination, so a
            // chain continues on the argument. A null argument keeps the empty instance.
            @Override public PSComponent append(PSComponent other) { return other == null ? this : other; }
            // Plain text is discarded, and the result is still this empty component.
            @Override public PSComponent append(String text) { return this; }
            @Override public PSComponent withStyle(PSStyle style) { return this; }
            @Override public PSComponent withStyle(PSChatFormatting formatting) { return this; }
            @Override public PSComponent withStyle(PSStyleOperator operator) { return this; }
        };
    }
}
