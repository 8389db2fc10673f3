/*
 * Copies logs/latest.log into PureLog's own log file, either byte for byte or parsed into entries
 * and rewritten as formatted block lines. The copy ends with a marker line saying PureLog is
 * active from that point onwards. buildBlockMarkerEntry builds the marker and writeBlockMarker
 * writes it to the file; the client paths also push it into the in-memory buffer, so the viewer
 * shows the same boundary. The append setting and whether the target already holds bytes decide
 * between appending and overwriting. The server path copies latest.log and debug.log, never
 * overwrites a target that has content, and touches no buffer.
 */
package de.vallenix.purelog.core;

import de.vallenix.purelog.PureLog;
import de.vallenix.purelog.appender.PureLogBlockFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

public final class LatestLogBackfill {

    /**
     * Date pattern for rotated file names, which take the form purelog-yyyy-MM-dd.log using the
     * local date.
     */
    private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private LatestLogBackfill() {
    }

    /**
     * Raw backfill: the bytes are copied unchanged, so the encoding and line endings of latest.log
     * carry over. The only thing added is a final newline when the file lacks one.
     */
    public static void runOnce(Path gameDir, boolean rotate, boolean append,
                               boolean backfillEnabled, LogBuffer buffer) {
        if (gameDir == null) return;
        if (!backfillEnabled) return;

        Path logsDir = gameDir.resolve("logs");
        Path latest = logsDir.resolve("latest.log");
        // A missing latest.log leaves nothing to copy, and the target is neither created nor
        // touched.
        if (!Files.exists(latest)) return;

        Path purelog = resolvePurelogFile(logsDir, rotate);

        try {
            byte[] latestBytes = Files.readAllBytes(latest);
            // An empty latest.log returns here before any file is opened, so no marker is written
            // either.
            if (latestBytes.length == 0) return;

            Files.createDirectories(purelog.getParent());

            boolean purelogExists = Files.exists(purelog);
            // Appending happens only when the target already has at least one byte. A missing or
            // empty file goes through the truncating branch, which gives the same result.
            boolean purelogHasContent = purelogExists && Files.size(purelog) > 0;

            if (append && purelogHasContent) {
                try (OutputStream out = Files.newOutputStream(purelog,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND)) {

                    // This runs before anything is written through out, so the size it reads is
                    // that of the earlier content. It adds a newline when that content lacks one,
                    // which keeps the first copied line from joining the old last line.
                    ensureTrailingNewline(out, purelog);
                    out.write(latestBytes);
                    // If latest.log ends in "...done" without '\n', a '\n' is added so the marker
                    // starts its own line. Reading index length-1 is fine because length 0
                    // returned earlier.
                    if (latestBytes[latestBytes.length - 1] != '\n') {
                        out.write('\n');
                    }
                    writeBlockMarker(out);
                    pushBlockMarkerToBuffer(buffer);
                }
            } else {
                // Overwrite path, taken when append is off or the target is missing or empty.
                // TRUNCATE_EXISTING discards any earlier purelog content.
                try (OutputStream out = Files.newOutputStream(purelog,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING)) {

                    out.write(latestBytes);
                    if (latestBytes[latestBytes.length - 1] != '\n') {
                        out.write('\n');
                    }
                    writeBlockMarker(out);
                    pushBlockMarkerToBuffer(buffer);
                }
            }

        } catch (IOException ex) {
            // Failures go to stderr first, which works even if the mod logger cannot be used. The
            // logger call has its own catch, so runOnce never throws.
            System.err.println("[PureLog] LatestLogBackfill fehlgeschlagen: " + ex);
            try {
                PureLog.LOGGER.warn("[PureLog] LatestLogBackfill fehlgeschlagen: {}", ex.toString());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Parses latest.log into entries and rewrites each one as a block line. When blockify is off
     * it falls back to the raw copy in runOnce, passing true for the enabled flag because this
     * method has already checked it.
     */
    public static void runOnceBlockify(Path gameDir, LogSettings settings, LogBuffer buffer) {
        if (gameDir == null || settings == null) return;
        if (!settings.isLatestLogBackfillEnabled()) return;

        if (!settings.isBackfillBlockify()) {
            runOnce(gameDir,
                    settings.isPurelogLogRotateDaily(),
                    settings.isPurelogLogAppend(),
                    true,
                    buffer);
            return;
        }

        Path logsDir = gameDir.resolve("logs");
        Path latest = logsDir.resolve("latest.log");
        if (!Files.exists(latest)) return;

        Path purelog = resolvePurelogFile(logsDir, settings.isPurelogLogRotateDaily());
        boolean append = settings.isPurelogLogAppend();

        try {
            Files.createDirectories(purelog.getParent());

            boolean purelogExists = Files.exists(purelog);
            boolean purelogHasContent = purelogExists && Files.size(purelog) > 0;
            // Unlike runOnce, this path has no check for an empty latest.log. The target is still
            // opened (and truncated when not appending) and the marker written even when no
            // entries are read.
            boolean doAppend = append && purelogHasContent;

            try (OutputStream out = Files.newOutputStream(purelog,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    doAppend
                            ? StandardOpenOption.APPEND
                            : StandardOpenOption.TRUNCATE_EXISTING)) {

                // As in runOnce, appending starts only after the previous content is made to end
                // in a newline.
                if (doAppend) {
                    ensureTrailingNewline(out, purelog);
                }

                // LogFileReader gets the path and the source name "latest.log". Null entries in
                // its result are skipped below.
                LogFileReader fileReader = new LogFileReader(latest, "latest.log");
                List<LogEntry> entries = fileReader.readAll();

                for (LogEntry rawEntry : entries) {
                    if (rawEntry == null) continue;
                    try {
                        LogEntry purelogEntry = PureLogBlockFormatter.enrich(rawEntry);
                        String blockLine = PureLogBlockFormatter.formatBlockLine(purelogEntry);
                        out.write(blockLine.getBytes(StandardCharsets.UTF_8));

                        // Each enriched entry goes to the passed buffer. Separately,
                        // enrichForLatest of the raw entry goes to the mod's latest buffer when
                        // the mod instance and that buffer exist. LogBuffer.add may fold an entry
                        // whose message looks like a continuation into the entry before it.
                        if (buffer != null) buffer.add(purelogEntry);

                        PureLog mod = PureLog.getInstance();
                        if (mod != null && mod.getLatestBuffer() != null) {
                            mod.getLatestBuffer().add(
                                    PureLogBlockFormatter.enrichForLatest(rawEntry));
                        }
                    } catch (Throwable t) {
                        // Any failure while enriching, formatting or writing one entry falls back
                        // to writing its plain message plus a newline, so one bad entry does not
                        // stop the rest. A failure of this fallback is dropped as well.
                        try {
                            out.write((rawEntry.message() == null ? "" : rawEntry.message())
                                    .getBytes(StandardCharsets.UTF_8));
                            out.write('\n');
                        } catch (Throwable ignored) {
                        }
                    }
                }

                // The marker follows the last entry, so in both the file and the buffer it
                // separates backfilled lines from lines PureLog writes later.
                writeBlockMarker(out);
                pushBlockMarkerToBuffer(buffer);
            }

        } catch (IOException ex) {
            System.err.println("[PureLog] LatestLogBackfill.runOnceBlockify fehlgeschlagen: " + ex);
            try {
                PureLog.LOGGER.warn("[PureLog] LatestLogBackfill.runOnceBlockify fehlgeschlagen: {}",
                        ex.toString());
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads the last byte of the file through a separate read-only handle and writes '\n' through
     * out only when that byte is not already a newline. An empty file or any IOException leads to
     * nothing being written.
     */
    private static void ensureTrailingNewline(OutputStream out, Path file) {
        try {
            long size = Files.size(file);
            if (size <= 0) return;

            try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
                raf.seek(size - 1);
                int last = raf.read();
                if (last != '\n') {
                    out.write('\n');
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Without rotation the target is always logs/purelog.log. With rotation the name carries the
     * current local date, so a run on a new day starts a new file.
     */
    private static Path resolvePurelogFile(Path logsDir, boolean rotate) {
        if (!rotate) return logsDir.resolve("purelog.log");
        return logsDir.resolve("purelog-" + LocalDate.now().format(DAY_FORMAT) + ".log");
    }

    /**
     * The text comes from LangFallback.tr for the key, with the English sentence given as the
     * default. Each call stamps Instant.now(), so the file marker and the buffer marker are
     * separate objects whose times can differ. rawLine is null, which LogBuffer.add treats as
     * timestamped, and the default message starts with "=====". As a result, the marker added
     * straight to a LogBuffer is not merged into the previous entry.
     */
    private static LogEntry buildBlockMarkerEntry() {
        String msg = LangFallback.tr(
                "purelog.log.backfill.enabled",
                "===== Backfill From this point onwards: PureLog is active =====");

        return new LogEntry(
                Instant.now(),
                LogLevel.INFO,
                "LatestLogBackfill",
                msg,
                "backfill",
                null,
                null,
                "backfill",
                "purelog",
                "backfill",
                "LatestLogBackfill",
                null,
                Collections.emptyMap());
    }

    private static void writeBlockMarker(OutputStream out) throws IOException {
        out.write(PureLogBlockFormatter
                .formatBlockLine(buildBlockMarkerEntry())
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null buffer skips the push entirely. With a mod instance, the marker goes through
     * routeToPurelogBufferWithEnrich and the passed buffer only decides whether anything is
     * pushed. Without an instance, the marker is added to the buffer directly.
     */
    private static void pushBlockMarkerToBuffer(LogBuffer buffer) {
        if (buffer == null) return;
        LogEntry entry = buildBlockMarkerEntry();
        PureLog mod = PureLog.getInstance();
        if (mod != null) {
            mod.routeToPurelogBufferWithEnrich(entry);
        } else {
            buffer.add(entry);
        }
    }

    /**
     * latest.log is copied to purelog.log only when the server PureLog log is enabled. debug.log
     * is copied to purelog-debug.log whenever server backfill is enabled.
     */
    public static void runOnceServer(Path gameDir, ServerLogSettings settings) {
        if (gameDir == null || settings == null) return;
        if (!settings.isServerLatestLogBackfillEnabled()) return;

        Path logsDir = gameDir.resolve("logs");

        if (settings.isServerPurelogLogEnabled()) {
            runServerFile(logsDir, "latest.log", "purelog.log",
                    settings.isServerBackfillBlockify(),
                    settings.isServerLogTimestampMillis());
        }

        runServerFile(logsDir, "debug.log", "purelog-debug.log",
                settings.isServerBackfillBlockify(),
                settings.isServerLogTimestampMillis());
    }

    /**
     * Copies one source to one target inside logsDir. The target is written only when it is
     * missing or empty, so a restart does not overwrite an existing file. If the target's size
     * cannot be read, the copy goes ahead.
     */
    private static void runServerFile(Path logsDir, String sourceName, String targetName,
                                      boolean blockify, boolean millis) {
        Path source = logsDir.resolve(sourceName);
        Path target = logsDir.resolve(targetName);

        if (!Files.exists(source)) return;
        try {
            if (Files.exists(target) && Files.size(target) > 0) return;
        } catch (IOException ignored) {
        }

        try {
            byte[] sourceBytes = Files.readAllBytes(source);
            if (sourceBytes.length == 0) return;

            Files.createDirectories(target.getParent());

            try (OutputStream out = Files.newOutputStream(target,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {

                // Blockify parses the source again through LogFileReader rather than using
                // sourceBytes. The bytes were still read above, so an empty source returns early
                // in this mode too.
                if (blockify) {
                    LogFileReader fileReader = new LogFileReader(source, sourceName);
                    List<LogEntry> entries = fileReader.readAll();

                    for (LogEntry rawEntry : entries) {
                        if (rawEntry == null) continue;
                        try {
                            LogEntry enriched = PureLogBlockFormatter.enrich(rawEntry);
                            String blockLine = PureLogBlockFormatter.formatBlockLine(enriched);
                            out.write(blockLine.getBytes(StandardCharsets.UTF_8));
                        } catch (Throwable t) {
                            try {
                                out.write((rawEntry.message() == null ? "" : rawEntry.message())
                                        .getBytes(StandardCharsets.UTF_8));
                                out.write('\n');
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    writeBlockMarker(out);

                } else {
                    // Raw copy with the same final-newline rule as runOnce. Unlike the client
                    // paths, neither branch pushes the marker into a buffer.
                    out.write(sourceBytes);
                    if (sourceBytes[sourceBytes.length - 1] != '\n') {
                        out.write('\n');
                    }
                    writeBlockMarker(out);
                }
            }
        } catch (IOException ex) {
            // Failures are reported on stderr only and are not rethrown.
            System.err.println("[PureLog] Server-Backfill fehlgeschlagen ("
                    + sourceName + " -> " + targetName + "): " + ex);
        }
    }
}
