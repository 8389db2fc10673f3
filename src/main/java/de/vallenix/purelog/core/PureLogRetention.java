/*
 * Applies a retention window of whole days to the PureLog log output. pruneAll turns keepDays into
 * a cutoff date and the local midnight that starts it. It removes timestamped lines older than
 * that instant from the live log and deletes dated session files whose date is before the cutoff
 * date. It then trims the in-memory buffer with the same instant. Each step reports or ignores its
 * own failures, so one failing step does not stop the next.
 */
package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Loesch-Logik fuer die Aufbewahrung.
 * <p>
 * - Alte Zeilen werden aus <gameDir>/logs/purelog.log entfernt (bare-metal rewrite), wenn Zeilen mit Zeitstempel aelter als N Tage sind.
 * - Alte Session-Dateien <gameDir>/logs/purelog-YYYY-MM-DD.log werden geloescht, wenn das Datum aelter als N Tage ist.
 * - Zusaetzlich werden In-Memory UI/Command Puffer (Stack-Buffer) entsprechend bereinigt.
 */
public final class PureLogRetention {

    private PureLogRetention() {
    }

    // Erwartete Zeilenformate im Live-File:
    // [YYYY-MM-DD HH:MM:SS.mmm] [LEVEL] [Thread/THREAD] logger-name : message
    // [DDMmmYYYY HH:MM:SS.mmm] [thread/LEVEL] [logger/MARKER] : ...
    private static final Pattern TS_BLOCK_MILLIS =
            Pattern.compile("^\\[(\\d{4}-\\d{2}-\\d{2}) (\\d{2}:\\d{2}:\\d{2})\\.(\\d{1,3})\\]");

    /**
     * Matches only when the closing bracket follows the seconds directly, so a line with
     * milliseconds never matches here.
     */
    private static final Pattern TS_BLOCK_SECONDS =
            Pattern.compile("^\\[(\\d{4}-\\d{2}-\\d{2}) (\\d{2}:\\d{2}:\\d{2})\\]");

    /**
     * Fraction digits are accepted but not captured, so this format is read only to whole seconds.
     */
    private static final Pattern TS_MC =
            Pattern.compile("^\\[(\\d{2})([A-Za-z]{3})(\\d{4}) (\\d{2}:\\d{2}:\\d{2})(?:\\.\\d+)?\\]");

    /**
     * Anchored at both ends, so names with extra suffixes such as .log.gz are left alone.
     */
    private static final Pattern ROTATED_FILE =
            Pattern.compile("^purelog-(\\d{4}-\\d{2}-\\d{2})\\.log$");

    /**
     * Fuehrt Prune aus.
     */
    public static void pruneAll(Path gameDir, int keepDays) {
        if (gameDir == null) return;
        // Zero or negative keepDays disables pruning instead of deleting everything.
        if (keepDays < 1) return;

        Path logsDir = gameDir.resolve("logs");
        if (!Files.isDirectory(logsDir)) return;

        LocalDate cutoffDate = LocalDate.now().minusDays(keepDays);
        // Example: keepDays 3 gives the local midnight that starts the day three days before
        // today; a line stamped one second before it is removed, and a line stamped exactly at it
        // is kept.
        Instant cutoffInstant = cutoffDate.atStartOfDay(ZoneId.systemDefault()).toInstant();

        // 1) Live file prune
        pruneSingleFile(logsDir.resolve("purelog.log"), cutoffInstant);

        // 2) Rotated session files prune
        pruneRotatedFiles(logsDir, cutoffDate);

        // 3) In-memory Stack-Buffer bereinigen (UI/Command)
        try {
            PureLog mod = PureLog.getInstance();
            if (mod != null) {
                LogBuffer pb = mod.getPurelogBuffer();
                // The buffer is trimmed with the same instant as the live file, so the buffer and
                // the file keep the same range.
                if (pb != null) pb.removeOlderThan(cutoffInstant);
            }
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    /**
     * Streams kept lines into a sibling temp file and copies it back into the original. Lines without a
     * leading timestamp are always kept, including continuation lines of entries that were
     * removed.
     */
    private static void pruneSingleFile(Path file, Instant cutoff) {
        if (file == null || !Files.exists(file)) return;

        Path temp = null;
        try {
            // The temp file always has the same name next to the log, so a leftover from an
            // aborted run is overwritten through TRUNCATE_EXISTING.
            temp = file.resolveSibling(file.getFileName().toString() + ".prune.tmp");

            int kept = 0;
            int removed = 0;

            try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8);
                 BufferedWriter out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8,
                         StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {

                String line;
                while ((line = in.readLine()) != null) {
                    Instant ts = extractTimestamp(line);
                    if (ts == null) {
                        // Continuation / nicht parsebar -> behalten
                        out.write(line);
                        out.newLine();
                        kept++;
                    } else if (ts.isBefore(cutoff)) {
                        removed++;
                    } else {
                        out.write(line);
                        out.newLine();
                        kept++;
                    }
                }
            }

            // Nur ersetzen, wenn wirklich gefiltert wurde.
            if (removed == 0) {
                try {
                    Files.deleteIfExists(temp);
                } catch (Throwable ignored) {
                }
                return;
            }

            // Copied back into the same file, not moved over it: the live writer keeps the file
            // open and goes on appending to it.
            // Ab dem Kuerzen ist die Temp-Datei die einzige Kopie und bleibt bei Fehlern erhalten.
            Path keptCopy = temp;
            // Cleared so the catch block below no longer deletes the copy once the original may
            // already be truncated.
            temp = null;
            // newOutputStream truncates the original to zero length before the kept lines are
            // copied in.
            try (OutputStream out = Files.newOutputStream(file)) {
                Files.copy(keptCopy, out);
            }
            Files.delete(keptCopy);

        } catch (IOException ex) {
            // best-effort: nur auf stderr melden
            System.err.println("[PureLog-Retention] pruneSingleFile Fehler: " + ex);
            // Set only while the original is still intact, when the temp file is a disposable
            // copy.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static void pruneRotatedFiles(Path logsDir, LocalDate cutoffDate) {
        try {
            // purelog-YYYY-MM-DD.log
            List<Path> toDelete = new ArrayList<>();

            // Matches are collected first and deleted only after the listing stream is closed.
            try (Stream<Path> stream = Files.list(logsDir)) {
                stream.forEach(p -> {
                    String name = p.getFileName().toString();
                    Matcher m = ROTATED_FILE.matcher(name);
                    if (!m.matches()) return;

                    try {
                        // A name that fits the pattern but is no real date, such as month 13,
                        // fails to parse, and the file is kept.
                        LocalDate date = LocalDate.parse(m.group(1));
                        // Compared by calendar date only: with cutoff date D, a file dated D is
                        // kept and one dated the day before is deleted.
                        if (date.isBefore(cutoffDate)) toDelete.add(p);
                    } catch (Throwable ignored) {
                    }
                });
            }

            for (Path p : toDelete) {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ex) {
                    System.err.println("[PureLog-Retention] Konnte nicht loeschen: " + p + " - " + ex);
                }
            }
        } catch (IOException ex) {
            System.err.println("[PureLog-Retention] pruneRotatedFiles Fehler: " + ex);
        }
    }

    /**
     * Tries the three formats in order and returns the first that parses; a match with an invalid
     * date or time falls through to the next format, and a line that gives no timestamp is kept by
     * the caller.
     */
    private static Instant extractTimestamp(String line) {
        if (line == null) return null;

        // 1) [YYYY-MM-DD HH:MM:SS.mmm]
        Matcher m = TS_BLOCK_MILLIS.matcher(line);
        if (m.find()) {
            try {
                LocalDate date = LocalDate.parse(m.group(1));
                LocalTime time = LocalTime.parse(m.group(2));
                // The fraction is read as written and then scaled by its digit count: ".5" becomes
                // 500 ms, ".05" becomes 50 and ".123" stays 123.
                long ms = Long.parseLong(m.group(3));
                // normalize to 3 digits
                if (m.group(3).length() == 1) ms *= 100;
                else if (m.group(3).length() == 2) ms *= 10;

                LocalDateTime dt = LocalDateTime.of(date, time);
                // Interpreted in the system zone, the same zone pruneAll uses to build the cutoff.
                return dt.atZone(ZoneId.systemDefault()).toInstant().plusMillis(ms);
            } catch (Throwable ignored) {
            }
        }

        // 2) [YYYY-MM-DD HH:MM:SS]
        m = TS_BLOCK_SECONDS.matcher(line);
        if (m.find()) {
            try {
                LocalDate date = LocalDate.parse(m.group(1));
                LocalTime time = LocalTime.parse(m.group(2));
                return LocalDateTime.of(date, time).atZone(ZoneId.systemDefault()).toInstant();
            } catch (Throwable ignored) {
            }
        }

        // 3) [DDMmmYYYY HH:MM:SS(.fff)]
        m = TS_MC.matcher(line);
        if (m.find()) {
            try {
                int day = Integer.parseInt(m.group(1));
                String monStr = m.group(2);
                int month = monthFromShort(monStr);
                int year = Integer.parseInt(m.group(3));
                LocalTime time = LocalTime.parse(m.group(4));

                // An unknown month abbreviation yields no timestamp, so the line is kept.
                if (month <= 0) return null;
                // The date is built from plain numbers, so an impossible day such as 31 in a
                // 30-day month throws and the method returns null.
                return LocalDateTime.of(year, month, day, time.getHour(), time.getMinute(), time.getSecond())
                        .atZone(ZoneId.systemDefault()).toInstant();
            } catch (Throwable ignored) {
                return null;
            }
        }

        return null;
    }

    private static int monthFromShort(String mmm) {
        // case-insensitive, locale-free mapping
        try {
            // Case is normalised first, e.g. "mAR" becomes "Mar" and maps to 3; the regex supplies
            // exactly three letters, and shorter input would throw and give -1.
            String key = mmm.substring(0, 1).toUpperCase(Locale.ROOT) + mmm.substring(1, 3).toLowerCase(Locale.ROOT);
            return switch (key) {
                case "Jan" -> 1;
                case "Feb" -> 2;
                case "Mar" -> 3;
                case "Apr" -> 4;
                case "May" -> 5;
                case "Jun" -> 6;
                case "Jul" -> 7;
                case "Aug" -> 8;
                case "Sep" -> 9;
                case "Oct" -> 10;
                case "Nov" -> 11;
                case "Dec" -> 12;
                default -> -1;
            };
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
