package de.vallenix.purelog.core;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Immutable log line. Besides the log4j fields it carries the line as it stands in its file
 * (rawLine), where it came from (source: "cache", "backfill" or a file name) and the block fields
 * of the purelog.log format: mod chain, [source:], [origin:], severity and other [key:value] blocks.
 */
public final class LogEntry {

    private static final DateTimeFormatter TS_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter TS_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** A leading block timestamp with a fraction, e.g. "[2024-05-01 12:00:00.123]". */
    private static final Pattern LEADING_MILLIS =
            Pattern.compile("^(\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})\\.\\d{1,3}\\]");

    private final Instant time;
    private final LogLevel level;
    private final String logger;
    private final String message;
    private final String thread;
    private final String throwableClass;
    private final String rawLine;
    private final String source;
    private final String mod;
    private final String blockSource;
    private final String origin;
    private final String severity;
    private final Map<String, String> customBlocks;

    public LogEntry(Instant time, LogLevel level, String logger, String message,
                    String thread, String throwableClass) {
        this(time, level, logger, message, thread, throwableClass, null, null);
    }

    public LogEntry(Instant time, LogLevel level, String logger, String message,
                    String thread, String throwableClass, String rawLine, String source) {
        this(time, level, logger, message, thread, throwableClass, rawLine, source,
                null, null, null, null, null);
    }

    public LogEntry(Instant time, LogLevel level, String logger, String message,
                    String thread, String throwableClass, String rawLine, String source,
                    String mod, String blockSource, String origin, String severity,
                    Map<String, String> customBlocks) {
        this.time = time;
        this.level = level;
        this.logger = logger;
        this.message = message;
        this.thread = thread;
        this.throwableClass = throwableClass;
        this.rawLine = rawLine;
        this.source = source;
        this.mod = mod;
        this.blockSource = blockSource;
        this.origin = origin;
        this.severity = severity;
        // Never null, because the search reads it unchecked.
        this.customBlocks = customBlocks == null ? Map.of() : customBlocks;
    }

    public Instant  time()           { return time; }
    public LogLevel level()          { return level; }
    public String   logger()         { return logger; }
    public String   message()        { return message; }
    public String   thread()         { return thread; }
    public String   throwableClass() { return throwableClass; }
    public String   rawLine()        { return rawLine; }
    public String   source()         { return source; }
    public String   mod()            { return mod; }
    public String   blockSource()    { return blockSource; }
    public String   origin()         { return origin; }
    public String   severity()       { return severity; }
    public Map<String, String> customBlocks() { return customBlocks; }

    public boolean hasTime() { return time != null; }

    /**
     * Text of a list row: the raw line, with the milliseconds of a leading block timestamp dropped
     * when they are not allowed (latest.log views never show them). Without a raw line the row is
     * built from the time and the message; without a time it is the bare message, and the caller
     * draws its own time placeholder because the text does not start with '['.
     */
    public String toDisplayLineWithFallbackTime(boolean millisAllowed) {
        if (rawLine != null && !rawLine.isEmpty()) {
            return millisAllowed ? rawLine : LEADING_MILLIS.matcher(rawLine).replaceFirst("$1]");
        }
        String msg = message == null ? "" : message;
        if (time == null) return msg;
        LocalDateTime dt = LocalDateTime.ofInstant(time, ZoneId.systemDefault());
        return "[" + dt.format(millisAllowed ? TS_MILLIS : TS_SECONDS) + "] " + msg;
    }

    /** The line as it stands in the file; entries that never had one get their display line. */
    public String toOriginalLine() {
        if (rawLine != null && !rawLine.isEmpty()) return rawLine;
        return toDisplayLineWithFallbackTime(true);
    }
}
