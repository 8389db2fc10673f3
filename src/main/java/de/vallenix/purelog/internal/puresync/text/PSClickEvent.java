/*
 * Immutable pairing of a click action with its string value, created only through the static
 * factories because the constructor is private. Every factory turns a null string into "", so
 * value() never returns null. changePage stores the page number as decimal text: changePage(3)
 * yields action CHANGE_PAGE with value "3".
 */
package de.vallenix.purelog.internal.puresync.text;

/**
 * Interaction payload for a click action on a text component.
 */
public final class PSClickEvent {

    public enum Action {
        OPEN_URL,
        OPEN_FILE,
        RUN_COMMAND,
        SUGGEST_COMMAND,
        CHANGE_PAGE,
        COPY_TO_CLIPBOARD,
        SHOW_DIALOG,
        CUSTOM
    }

    private final Action action;
    private final String value;

    /**
     * Private, so every instance passes through a factory that has already replaced null
     * arguments.
     */
    private PSClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public static PSClickEvent runCommand(String cmd) {
        return new PSClickEvent(Action.RUN_COMMAND, cmd == null ? "" : cmd);
    }

    public static PSClickEvent suggestCommand(String cmd) {
        return new PSClickEvent(Action.SUGGEST_COMMAND, cmd == null ? "" : cmd);
    }

    public static PSClickEvent openUrl(String url) {
        return new PSClickEvent(Action.OPEN_URL, url == null ? "" : url);
    }

    public static PSClickEvent copyToClipboard(String text) {
        return new PSClickEvent(Action.COPY_TO_CLIPBOARD, text == null ? "" : text);
    }

    public static PSClickEvent changePage(int page) {
        return new PSClickEvent(Action.CHANGE_PAGE, String.valueOf(page));
    }

    /**
     * Generic entry for actions without a dedicated factory, such as OPEN_FILE or SHOW_DIALOG; a
     * null action becomes CUSTOM.
     */
    public static PSClickEvent of(Action action, String value) {
        return new PSClickEvent(action == null ? Action.CUSTOM : action, value == null ? "" : value);
    }

    public Action action() {
        return action;
    }

    public String value() {
        return value;
    }
}
