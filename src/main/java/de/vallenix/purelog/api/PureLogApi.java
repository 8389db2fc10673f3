package de.vallenix.purelog.api;

/**
 * Zentrale Fassade für andere Mods.
 * <p>
 * Ermöglicht den Zugriff auf Funktionen von PureLog, wie z.B. das Senden von
 * Debug-Informationen. Diese werden nur angezeigt/gespeichert, wenn dies vom
 * Nutzer in der Konfiguration aktiviert wurde.
 * </p>
 */
public final class PureLogApi {

    /**
     * Static facade only; never instantiated.
     */
    private PureLogApi() {
    }

    /**
     * Schreibt eine Debug-Nachricht ins PureLog-Log (Standard-Ziel).
     * <p>
     * Nur sichtbar, wenn Debug-Info im PureLog aktiviert ist.
     *
     * @param message Die Nachricht.
     */
    public static void debug(String message) {
        // Goes to the configured default target and is dropped unless debug is enabled.
        PureLogDebug.log(message);
    }

    /**
     * Schreibt eine Debug-Nachricht an ein bestimmtes Ziel.
     *
     * @param target  Das gewünschte Ziel (z.B. PURELOG_LOG).
     * @param message Die Nachricht.
     */
    public static void debug(PureLogDebug.Target target, String message) {
        PureLogDebug.log(target, message);
    }

    /**
     * Prüft, ob Debug-Code ausgeführt werden soll.
     * <p>
     * Nutzen Sie dies, um rechenintensive Berechnungen für Debug-Zwecke zu
     * vermeiden, wenn nicht benötigt.
     * </p>
     *
     * @return true, wenn Debug-Informationen erwünscht sind.
     */
    public static boolean isDebugEnabled() {
        // Same switch the plain debug calls check, so skipping work when this is false loses no
        // output.
        return PureLogDebug.isEnabled();
    }

    /**
     * Schreibt eine Entwickler-Debug-Nachricht (Level "DEBUG-DEV").
     * <p>
     * Unterliegt zwei Bedingungen:
     * <ol>
     *   <li>Debug-Info muss aktiviert sein.</li>
     *   <li>Dev-Mode (Expert) muss aktiviert sein.</li>
     * </ol>
     * Erscheint im Log mit Level "DEBUG-DEV" und Mod "purelog".
     *
     * @param message Die Nachricht.
     */
    public static void dev(String message) {
        // Written at level DEBUG-DEV with origin "PureLog/Dev" to the configured default target.
        PureLogDebug.dev(message);
    }

    /**
     * Schreibt eine Entwickler-Debug-Nachricht an ein bestimmtes Ziel.
     *
     * @param target  Das gewünschte Ziel.
     * @param message Die Nachricht.
     */
    public static void dev(PureLogDebug.Target target, String message) {
        PureLogDebug.dev(target, message);
    }

    /**
     * Prüft, ob Dev-Debug-Code ausgeführt werden soll.
     *
     * @return true, wenn Debug + Dev-Mode aktiv sind.
     */
    public static boolean isDevEnabled() {
        // On a dedicated server only the server debug switch counts; dev mode is not consulted
        // there.
        return PureLogDebug.isDevEnabled();
    }
}
