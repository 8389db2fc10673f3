package de.vallenix.purelog.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one log file into entries. Understood line formats:
 * <ul>
 *   <li>PureLog block line: {@code [yyyy-MM-dd HH:mm:ss(.SSS)] [level:L] [mod:M] [source:S] [origin:O] [k:v]... message}</li>
 *   <li>latest.log: {@code [HH:mm:ss] [thread/LEVEL] ([logger/MARKER]): message}, dated by the file's
 *       modification day</li>
 *   <li>debug.log: {@code [ddMMMyyyy HH:mm:ss.SSS] [thread/LEVEL] [logger/MARKER]: message}</li>
 * </ul>
 * Every line is one entry, as it stands in the file. A line without such a header (stack trace,
 * wrapped text) becomes an INFO entry without time; LogBuffer.add joins it to the entry before.
 * The reader remembers how far it has read, so readNew returns only what was appended since.
 */
public final class LogFileReader {

    private static final DateTimeFormatter TIME = new DateTimeFormatterBuilder()
            .appendPattern("HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .toFormatter(Locale.ROOT);
    private static final DateTimeFormatter BLOCK_TS = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd ").append(TIME).toFormatter(Locale.ROOT);
    private static final DateTimeFormatter DEBUG_TS = new DateTimeFormatterBuilder()
            .parseCaseInsensitive().appendPattern("ddMMMyyyy ").append(TIME).toFormatter(Locale.ENGLISH);

    /** Leading timestamp in brackets, then the rest of the line. */
    private static final Pattern HEAD = Pattern.compile("\\[([^\\]]*\\d{2}:\\d{2}:\\d{2}(?:\\.\\d{1,9})?)\\] ?(.*)");
    /** {@code [thread/LEVEL]}, optional {@code [logger/MARKER]}, then ": message". */
    private static final Pattern THREAD_LEVEL = Pattern.compile("\\[([^\\]]*)/([A-Za-z]+)\\](?: \\[([^\\]]*)\\])?: ?(.*)");
    /** One {@code [key:value]} block of the PureLog format. */
    private static final Pattern BLOCK = Pattern.compile("\\[([A-Za-z][\\w-]*):([^\\]]*)\\] ?");

    private final Path file;
    private final String sourceName;
    /** Byte offset up to which the file has been read. */
    private long position;

    public LogFileReader(Path file) {
        this(file, file.getFileName().toString());
    }

    public LogFileReader(Path file, String sourceName) {
        this.file = file;
        this.sourceName = sourceName;
    }

    public boolean exists() {
        return Files.exists(file);
    }

    /** Every entry of the file in order; empty when the file is missing or unreadable. */
    public List<LogEntry> readAll() {
        position = 0;
        return read(true);
    }

    /**
     * Entries appended since the last read. A file that shrank (truncated or rotated) is read from
     * its start again. A last line still lacking its newline waits for the next call.
     */
    public List<LogEntry> readNew() {
        try {
            if (exists() && Files.size(file) < position) position = 0;
        } catch (IOException ignored) {
        }
        return read(false);
    }

    /** Parses one line streamed from elsewhere; never null. A bare time of day is dated today. */
    public static LogEntry parseRawLine(String rawLine, String sourceName) {
        return parseRawLine(rawLine, sourceName, LocalDate.now(), Instant.now());
    }

    private static LogEntry parseRawLine(String line, String sourceName, LocalDate day, Instant notAfter) {
        LogEntry e = parseLine(line, sourceName, day, notAfter);
        return e != null ? e : new LogEntry(null, LogLevel.INFO, null, line, null, null, line, sourceName);
    }

    private List<LogEntry> read(boolean withUnfinishedLine) {
        List<LogEntry> out = new ArrayList<>();
        if (!exists()) return out;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file), 1 << 16)) {
            // Bare times of day (latest.log) are dated by the day the file was last written.
            Instant modified = Files.getLastModifiedTime(file).toInstant();
            LocalDate day = LocalDate.ofInstant(modified, ZoneId.systemDefault());
            in.skipNBytes(position);
            ByteArrayOutputStream line = new ByteArrayOutputStream(256);
            long pos = position;
            while (true) {
                int b = in.read();
                if (b == '\n' || (b < 0 && withUnfinishedLine && line.size() > 0)) {
                    pos += line.size() + (b < 0 ? 0 : 1);
                    addLine(out, line.toString(StandardCharsets.UTF_8), day, modified);
                    line.reset();
                } else if (b >= 0) {
                    line.write(b);
                }
                if (b < 0) break;
            }
            position = pos;
        } catch (IOException ex) {
            System.err.println("[PureLog] LogFileReader: " + file + " nicht lesbar: " + ex);
        }
        return out;
    }

    private void addLine(List<LogEntry> out, String line, LocalDate day, Instant notAfter) {
        if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
        if (line.isEmpty()) return;
        out.add(parseRawLine(line, sourceName, day, notAfter));
    }

    /** The entry for a line with a leading timestamp, or null when the line has none. */
    private static LogEntry parseLine(String line, String sourceName, LocalDate day, Instant notAfter) {
        Matcher h = HEAD.matcher(line);
        if (!h.matches()) return null;
        Instant time = parseTime(h.group(1), day, notAfter);
        if (time == null) return null;
        String rest = h.group(2);

        Matcher tl = THREAD_LEVEL.matcher(rest);
        if (tl.matches()) {
            String logger = tl.group(3);
            // "[cpw.mods.modlauncher.Launcher/MODLAUNCHER]" names the logger before the marker.
            if (logger != null && logger.lastIndexOf('/') >= 0) logger = logger.substring(0, logger.lastIndexOf('/'));
            return new LogEntry(time, mapLevel(tl.group(2)), logger, tl.group(4), tl.group(1), null,
                    line, sourceName, null, null, null, null, null);
        }

        LogLevel level = LogLevel.INFO;
        String mod = null, blockSource = null, origin = null, severity = null;
        Map<String, String> custom = new LinkedHashMap<>();
        Matcher b = BLOCK.matcher(rest);
        int pos = 0;
        while (b.region(pos, rest.length()).lookingAt()) {
            String value = b.group(2);
            switch (b.group(1)) {
                case "level" -> level = mapLevel(value);
                case "mod" -> mod = value;
                case "source" -> blockSource = value;
                case "origin" -> origin = value;
                case "severity" -> severity = value;
                default -> custom.put(b.group(1), value);
            }
            pos = b.end();
        }
        // The block writer takes source from the thread and origin from the logger; read back the same way.
        return new LogEntry(time, level, origin, rest.substring(pos), blockSource, null,
                line, sourceName, mod, blockSource, origin, severity, custom);
    }

    private static Instant parseTime(String ts, LocalDate day, Instant notAfter) {
        ZoneId zone = ZoneId.systemDefault();
        try {
            if (ts.length() > 10 && ts.charAt(4) == '-') {
                return LocalDateTime.parse(ts, BLOCK_TS).atZone(zone).toInstant();
            }
            if (ts.length() > 10 && Character.isLetter(ts.charAt(2))) {
                return LocalDateTime.parse(ts, DEBUG_TS).atZone(zone).toInstant();
            }
            LocalDateTime dt = LocalDateTime.of(day, LocalTime.parse(ts, TIME));
            Instant t = dt.atZone(zone).toInstant();
            // A time later than the file's last write belongs to the day before (session past midnight).
            return t.isAfter(notAfter.plusSeconds(60)) ? dt.minusDays(1).atZone(zone).toInstant() : t;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** "DEBUG-DEV" counts as DEBUG, FATAL as ERROR; anything unknown as INFO. */
    private static LogLevel mapLevel(String s) {
        String t = s.trim().toUpperCase(Locale.ROOT);
        int dash = t.indexOf('-');
        if (dash > 0) t = t.substring(0, dash);
        return switch (t) {
            case "TRACE" -> LogLevel.TRACE;
            case "DEBUG" -> LogLevel.DEBUG;
            case "WARN", "WARNING" -> LogLevel.WARN;
            case "ERROR", "FATAL" -> LogLevel.ERROR;
            default -> LogLevel.INFO;
        };
    }
}
