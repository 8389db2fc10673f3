/*
 * Provides log lines to consumers through two backends, files on disk and in-memory LogBuffers. A
 * consumer polls revision() to decide when to call readAll, and calls readNew to fetch increments.
 * Factory methods take their buffers from the PureLog singleton. When the instance or a buffer is
 * missing, they build a CacheSource with a null buffer, which returns empty lists and revision 0.
 * forRuleSuggestions chooses between file and cache backends depending on client settings and
 * which files exist.
 */
package de.vallenix.purelog.gui.view.tab;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.core.LogBuffer;
import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogFileReader;
import de.vallenix.purelog.core.LogSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Strategy-Baustein fuer das Logs-Tab (und andere Konsumenten).
 *
 * <p>Eine {@link LogSource} beantwortet zwei Fragen:
 *  - "Welche Zeilen sind jetzt da?" ({@link #readAll()})
 *  - "Welche sind neu seit dem letzten Aufruf?" ({@link #readNew()})
 *
 * <p>Zwei Backends: ein In-Memory-Buffer ({@link CacheSource}) und eine
 * Logfile-Auswahl ({@link FileSource}).
 */
public abstract class LogSource {

    public enum Kind { FILE, CACHE }

    public abstract Kind kind();

    /** Volle Reload. */
    public abstract List<LogEntry> readAll();

    /** Liefert NUR die seit dem letzten Call neu eingetroffenen Zeilen. */
    public abstract List<LogEntry> readNew();

    public abstract String displayName();

    /**
     * Aenderungsstempel — sobald er sich aendert sollte der Konsument
     * {@link #readAll()} aufrufen. Default 0 (nicht beobachtbar ohne Re-Read).
     * Beide Subklassen ueberschreiben passend.
     */
    public long revision() { return 0L; }

    /**
     * Holds one LogFileReader per non-null path, built once in the constructor. readAll and
     * readNew concatenate results in path order and skip readers whose exists() is false. Any
     * position that readNew tracks lives inside each reader.
     */
    public static final class FileSource extends LogSource {

        private final List<Path> files;
        private final List<LogFileReader> readers = new ArrayList<>();
        private final String label;

        public FileSource(List<Path> files, String label) {
            // Copies the list, so later changes to the caller's list do not affect this source.
            // Null becomes an empty list.
            this.files = files == null ? Collections.emptyList() : new ArrayList<>(files);
            this.label = (label == null || label.isEmpty()) ? "-" : label;
            rebuildReaders();
        }

        private void rebuildReaders() {
            readers.clear();
            for (Path p : files) if (p != null) readers.add(new LogFileReader(p));
        }

        @Override public Kind kind() { return Kind.FILE; }

        @Override public String displayName() { return label; }

        public List<Path> files() { return Collections.unmodifiableList(files); }

        @Override public List<LogEntry> readAll() {
            List<LogEntry> out = new ArrayList<>();
            for (LogFileReader r : readers) {
                if (!r.exists()) continue;
                out.addAll(r.readAll());
            }
            return out;
        }

        @Override public List<LogEntry> readNew() {
            List<LogEntry> out = new ArrayList<>();
            for (LogFileReader r : readers) {
                if (!r.exists()) continue;
                out.addAll(r.readNew());
            }
            return out;
        }

        public boolean anyExists() {
            for (Path p : files) if (p != null && Files.exists(p)) return true;
            return false;
        }

        /**
         * Folds modification times hash-style: for files with times a and b the result is a*31 +
         * b. Overflow wraps, but only a change in the value matters. Missing files and stat errors
         * are skipped, so a file appearing or vanishing also changes the stamp.
         */
        @Override
        public long revision() {
            long rev = 0L;
            for (Path p : files) {
                if (p == null) continue;
                try {
                    if (Files.exists(p)) rev = rev * 31L + Files.getLastModifiedTime(p).toMillis();
                } catch (Throwable ignored) {}
            }
            return rev;
        }
    }

    /**
     * lastSeenSize starts at the buffer's current size, so the first readNew returns only entries
     * added after construction, and readAll resets the baseline.
     */
    public static final class CacheSource extends LogSource {

        private final LogBuffer buffer;
        private final String label;
        private int lastSeenSize;

        public CacheSource(LogBuffer buffer) { this(buffer, "cache"); }

        public CacheSource(LogBuffer buffer, String label) {
            this.buffer = buffer;
            this.label = (label == null || label.isEmpty()) ? "cache" : label;
            this.lastSeenSize = buffer == null ? 0 : buffer.size();
        }

        @Override public Kind kind() { return Kind.CACHE; }

        @Override public String displayName() { return label; }

        @Override public List<LogEntry> readAll() {
            if (buffer == null) return Collections.emptyList();
            List<LogEntry> all = buffer.snapshot();
            this.lastSeenSize = all.size();
            return all;
        }

        @Override public List<LogEntry> readNew() {
            if (buffer == null) return Collections.emptyList();
            List<LogEntry> all = buffer.snapshot();
            // When the snapshot is the same size or smaller, the baseline drops to the current
            // size and nothing is returned.
            if (all.size() <= lastSeenSize) {
                this.lastSeenSize = all.size();
                return Collections.emptyList();
            }
            // With lastSeenSize 100 and a snapshot of 103, this returns indices 100 to 102 as a
            // copy independent of the snapshot.
            List<LogEntry> fresh = new ArrayList<>(all.subList(lastSeenSize, all.size()));
            lastSeenSize = all.size();
            return fresh;
        }

        @Override
        public long revision() {
            if (buffer == null) return 0L;
            // Returns the buffer's received counter, which keeps changing even when size() stays
            // the same.
            return buffer.totalReceived();
        }
    }

    /** Bequeme Factories. */
    public static LogSource forCache() {
        // A missing PureLog instance yields a CacheSource over null, which reads as empty.
        PureLog mod = PureLog.getInstance();
        LogBuffer buffer = mod == null ? null : mod.getLogBuffer();
        return new CacheSource(buffer);
    }

    /**
     * Cache-Quelle aus dem Latest-Buffer (in-memory latest.log-Mirror).
     */
    public static LogSource forLatestBuffer() {
        PureLog mod = PureLog.getInstance();
        LogBuffer buf = mod == null ? null : mod.getLatestBuffer();
        return new CacheSource(buf, "latest.log");
    }

    /** Cache-Quelle aus dem purelog.log-Mirror-Buffer. Analog zu
     *  {@link #forLatestBuffer()}. */
    public static LogSource forPurelogBuffer() {
        PureLog mod = PureLog.getInstance();
        LogBuffer buf = mod == null ? null : mod.getPurelogBuffer();
        return new CacheSource(buf, "purelog.log");
    }

    public static LogSource forFile(List<Path> files, String label) {
        return new FileSource(files, label);
    }

    /**
     * Default-Quelle fuer Rule-Pattern-Vorschlagssammlung.
     * <ul>
     *   <li>Latest-Log (Datei oder Memory) aktiv und Datei vorhanden → {@code <gameDir>/logs/latest.log}</li>
     *   <li>sonst Purelog-File aktiv → {@code <gameDir>/logs/purelog.log} bzw. {@code purelog-*.log} bei taeglicher Rotation</li>
     *   <li>sonst → In-Memory-Cache</li>
     * </ul>
     */
    public static LogSource forRuleSuggestions() {
        // The latest.log branch requires the file to exist. The non-rotating purelog branch adds
        // the path without checking, and its reader later skips the file if it is absent.
        PureLog mod = PureLog.getInstance();
        if (mod == null) return forCache();
        LogSettings s = mod.getClientLogSettings();
        Path gameDir = mod.getGameDir();
        if (s != null && (s.isLatestLogFileEnabled() || s.isLatestLogMemoryEnabled()) && gameDir != null) {
            Path latest = gameDir.resolve("logs").resolve("latest.log");
            if (java.nio.file.Files.exists(latest)) {
                List<Path> one = new ArrayList<>(1);
                one.add(latest);
                return new FileSource(one, "latest.log");
            }
        }
        if (s != null && s.isPurelogLogEnabled() && gameDir != null) {
            Path logsDir = gameDir.resolve("logs");
            boolean rotate = s.isPurelogLogRotateDaily();
            List<Path> files = new ArrayList<>();
            if (!rotate) {
                files.add(logsDir.resolve("purelog.log"));
            } else {
                try {
                    if (java.nio.file.Files.isDirectory(logsDir)) {
                        // try-with-resources closes the directory stream. Any listing error is
                        // swallowed, which can leave the list empty and fall through to the cache.
                        try (Stream<Path> listing = java.nio.file.Files.list(logsDir)) {
                            listing.forEach(p -> {
                                String name = p.getFileName().toString();
                                if (name.startsWith("purelog-") && name.endsWith(".log")) files.add(p);
                            });
                        }
                    }
                } catch (Throwable ignored) {}
                // Sorts by path, so the date-named files come out in lexicographic order.
                Collections.sort(files);
            }
            if (!files.isEmpty()) return new FileSource(files, "purelog");
        }
        return forCache();
    }
}
