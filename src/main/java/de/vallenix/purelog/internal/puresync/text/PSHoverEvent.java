/*
 * Immutable hover payload holding an action plus either a component or a raw string, created only
 * through the static factories. Both showText variants set text and leave raw null, while of()
 * sets raw and leaves text null, so callers must check which one is filled. A String given to
 * showText is wrapped in PSComponent.fallback, so its getString() carries the fallback's
 * placeholder wording around the text.
 */
package de.vallenix.purelog.internal.puresync.text;

/**
 * Interaction payload for a hover action on a text component.
 */
public final class PSHoverEvent {

    public enum Action {
        SHOW_TEXT,
        SHOW_ITEM,
        SHOW_ENTITY
    }

    private final Action action;
    private final PSComponent text;
    private final String raw;

    private PSHoverEvent(Action action, PSComponent text, String raw) {
        this.action = action;
        this.text = text;
        this.raw = raw;
    }

    public static PSHoverEvent showText(PSComponent text) {
        return new PSHoverEvent(Action.SHOW_TEXT, text, null);
    }

    public static PSHoverEvent showText(String text) {
        return new PSHoverEvent(Action.SHOW_TEXT, PSComponent.fallback(text == null ? "" : text), null);
    }

    /**
     * A null action defaults to SHOW_TEXT, yet text() stays null here, unlike the showText
     * factories.
     */
    public static PSHoverEvent of(Action action, String raw) {
        return new PSHoverEvent(action == null ? Action.SHOW_TEXT : action, null, raw == null ? "" : raw);
    }

    public Action action() {
        return action;
    }

    public PSComponent text() {
        return text;
    }

    public String raw() {
        return raw;
    }
}
