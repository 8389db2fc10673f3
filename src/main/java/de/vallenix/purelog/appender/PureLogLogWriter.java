/*
 * Runs one background daemon thread that drains a shared queue of log entries into a primary file
 * and, optionally, a separate debug file. The start() and shutdown() methods are synchronized and
 * toggle the shared running flag. The loop keeps going until that flag is cleared and the queue is
 * empty, so entries queued before shutdown are still written. While entries arrive, flushing is
 * time-based; the writers are also flushed whenever the queue runs dry. Atomic counters let other
 * threads read how many entries were written or dropped.
 */
package de.vallenix.purelog.appender;

import de.vallenix.purelog.core.LogEntry;
import de.vallenix.purelog.core.LogLevel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class PureLogLogWriter {

    /**
     * Sleep between polls of an empty queue, so a newly queued entry waits roughly 20 ms at most
     * before it is picked up.
     */
    private static final long POLL_SLEEP_MS = 20;

    /**
     * Under a steady stream the writers are flushed about once per second instead of after every
     * entry; for example, entries at 0, 400 and 1000 ms trigger a flush only at 1000 ms.
     */
    private static final long FLUSH_INTERVAL_MS = 1000;

    /**
     * Shared with the producers; if it is null, start() refuses to launch the thread.
     */
    private final ConcurrentLinkedQueue<LogEntry> queue;

    private final Path primaryTarget;

    /**
     * Null means single-target mode, where every level goes to the primary file.
     */
    private final Path debugTarget;

    /**
     * False truncates each target every time runLoop opens it, which happens on each successful
     * start().
     */
    private final boolean append;

    /**
     * Cleared by shutdown() and also by runLoop itself when it exits, so isRunning() turns false
     * even if the thread dies on its own.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private final AtomicLong writtenCount = new AtomicLong(0);

    private final AtomicLong droppedCount = new AtomicLong(0);

    /**
     * Guarded by the synchronized start/shutdown; it is kept when a thread outlives shutdown's
     * join so that start() can detect it.
     */
    private Thread thread;

    public PureLogLogWriter(
            ConcurrentLinkedQueue<LogEntry> queue,
            Path targetFile) {
        // Defaults to appending with no debug file.
        this(queue, targetFile, true);
    }

    public PureLogLogWriter(
            ConcurrentLinkedQueue<LogEntry> queue,
            Path targetFile,
            boolean append) {
        this(queue, targetFile, null, append);
    }

    public PureLogLogWriter(
            ConcurrentLinkedQueue<LogEntry> queue,
            Path primaryTarget,
            Path debugTarget,
            boolean append) {
        this.queue = queue;
        this.primaryTarget = primaryTarget;
        this.debugTarget = debugTarget;
        this.append = append;
    }

    public synchronized void start() {
        if (running.get()) return;
        // A writer thread left over from a timed-out shutdown still uses the files, so no second
        // thread is started next to it.
        Thread old = thread;
        if (old != null && old.isAlive()) {
            try { de.vallenix.purelog.api.PureLogDebug.log( de.vallenix.purelog.api.PureLogDebug.Target.NEW_FILE, "WARN", "purelog", Thread.currentThread().getName(), "PureLog/LogWriter", "vorheriger Writer-Thread laeuft noch, Thread wird nicht gestartet.", true); } catch (Throwable ignored) {}
            return;
        }
        // Without a queue or a primary file there is nothing to read or write to.
        if (queue == null || primaryTarget == null) {
            try { de.vallenix.purelog.api.PureLogDebug.log( de.vallenix.purelog.api.PureLogDebug.Target.NEW_FILE, "WARN", "purelog", Thread.currentThread().getName(), "PureLog/LogWriter", "queue oder targetFile null, Thread wird nicht gestartet.", true); } catch (Throwable ignored) {}
            return;
        }
        // Set before the thread starts, so the loop condition sees true on its first check.
        running.set(true);
        thread = new Thread(this::runLoop, "PureLog-LogWriter");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void shutdown() {
        if (!running.get()) return;
        // Clearing the flag does not stop the loop at once; runLoop first drains what is still
        // queued.
        running.set(false);
        Thread t = thread;
        if (t != null) {
            try {
                // Waits at most 2 s for the drain, then interrupts. The thread is a daemon, so a
                // late one does not keep the JVM alive.
                t.join(2_000L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            // The interrupt makes the next Thread.sleep in runLoop throw, which breaks the loop;
            // that sleep is only reached once the queue is empty.
            if (t.isAlive()) t.interrupt();
        }
        // A thread that is still alive stays referenced, so a later start() refuses to run a
        // second writer on the same files.
        if (t == null || !t.isAlive()) thread = null;
    }

    public boolean isRunning() { return running.get(); }

    public long writtenCount() { return writtenCount.get(); }

    public long droppedCount() { return droppedCount.get(); }

    public Path targetFile() { return primaryTarget; }

    /**
     * Owns both writers for its whole lifetime; only this thread touches them, so they need no
     * locking.
     */
    private void runLoop() {
        BufferedWriter primaryWriter = null;
        BufferedWriter debugWriter = null;
        try {
            primaryWriter = openWriter(primaryTarget);
            // The primary file is required, so failing to open it ends the thread and clears
            // running.
            if (primaryWriter == null) {
                try { de.vallenix.purelog.api.PureLogDebug.log( de.vallenix.purelog.api.PureLogDebug.Target.NEW_FILE, "WARN", "purelog", Thread.currentThread().getName(), "PureLog/LogWriter", "konnte Zieldatei nicht oeffnen: " + primaryTarget, true); } catch (Throwable ignored) {}
                running.set(false);
                return;
            }
            if (debugTarget != null) {
                debugWriter = openWriter(debugTarget);
                // The debug file is optional: with debugWriter left null, writeEntry sends
                // DEBUG/TRACE to the primary file.
                if (debugWriter == null) {
                    try { de.vallenix.purelog.api.PureLogDebug.log( de.vallenix.purelog.api.PureLogDebug.Target.NEW_FILE, "WARN", "purelog", Thread.currentThread().getName(), "PureLog/LogWriter", "konnte Debug-Zieldatei nicht oeffnen: " + debugTarget + " -- laeuft im Ein-Ziel-Modus weiter.", true); } catch (Throwable ignored) {}
                }
            }

            long lastFlush = System.currentTimeMillis();
            // Continues after shutdown until it observes an empty queue, so entries already queued
            // are written before the loop exits.
            while (running.get() || !queue.isEmpty()) {
                LogEntry entry = queue.poll();
                if (entry != null) {
                    writeEntry(primaryWriter, debugWriter, entry);
                    long now = System.currentTimeMillis();
                    if (now - lastFlush >= FLUSH_INTERVAL_MS) {
                        flushWriter(primaryWriter);
                        flushWriter(debugWriter);
                        lastFlush = now;
                    }
                } else {
                    // An idle moment always flushes, so the end of a burst reaches disk without
                    // waiting for the one-second interval.
                    flushWriter(primaryWriter);
                    flushWriter(debugWriter);
                    lastFlush = System.currentTimeMillis();
                    try {
                        Thread.sleep(POLL_SLEEP_MS);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // Breaks without draining the queue; the flushes after the loop and the
                        // closes in finally still run.
                        break;
                    }
                }
            }
            flushWriter(primaryWriter);
            flushWriter(debugWriter);
        } catch (Throwable t) {
            try { de.vallenix.purelog.api.PureLogDebug.log( de.vallenix.purelog.api.PureLogDebug.Target.NEW_FILE, "WARN", "purelog", Thread.currentThread().getName(), "PureLog/LogWriter", "Writer-Fehler: " + t, true); } catch (Throwable ignored) {}
        } finally {
            if (primaryWriter != null) {
                try { primaryWriter.close(); } catch (IOException ignored) {}
            }
            if (debugWriter != null) {
                try { debugWriter.close(); } catch (IOException ignored) {}
            }
            // Ensures isRunning() reports false however the loop ended.
            running.set(false);
        }
    }

    /**
     * Formats and writes one entry; a failure drops only that entry and counts it, and the loop
     * continues. The written count means buffered, not yet flushed.
     */
    private void writeEntry(BufferedWriter primaryWriter, BufferedWriter debugWriter, LogEntry entry) {
        try {
            String line = PureLogBlockFormatter.formatBlockLine(entry);
            // DEBUG/TRACE go to the separate debug file when one is open, everything else to the primary file
            if (debugTarget != null
                    && debugWriter != null
                    && isDebugOrTrace(entry.level())) {
                debugWriter.write(line);
            } else {
                primaryWriter.write(line);
            }
            writtenCount.incrementAndGet();
        } catch (Throwable t) {
            droppedCount.incrementAndGet();
            try { de.vallenix.purelog.api.PureLogDebug.log( de.vallenix.purelog.api.PureLogDebug.Target.NEW_FILE, "WARN", "purelog", Thread.currentThread().getName(), "PureLog/LogWriter", "Eintrag verworfen: " + t, true); } catch (Throwable ignored) {}
        }
    }

    private static void flushWriter(BufferedWriter writer) {
        // The debug writer is null in single-target mode or after a failed open.
        if (writer == null) return;
        try {
            writer.flush();
        } catch (IOException ex) {
            try { de.vallenix.purelog.api.PureLogDebug.log( de.vallenix.purelog.api.PureLogDebug.Target.NEW_FILE, "WARN", "purelog", Thread.currentThread().getName(), "PureLog/LogWriter", "Flush fehlgeschlagen, gepufferte Zeilen verloren: " + ex, true); } catch (Throwable ignored) {}
        }
    }

    private static boolean isDebugOrTrace(LogLevel level) {
        return level == LogLevel.DEBUG || level == LogLevel.TRACE;
    }

    private BufferedWriter openWriter(Path target) {
        try {
            // A bare relative file name has no parent, so no directory is created for it.
            Path parent = target.getParent();
            if (parent != null) Files.createDirectories(parent);
            if (append) {
                return Files.newBufferedWriter(target, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
            } else {
                return Files.newBufferedWriter(target, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            }
        } catch (IOException ex) {
            try { de.vallenix.purelog.api.PureLogDebug.log( de.vallenix.purelog.api.PureLogDebug.Target.NEW_FILE, "WARN", "purelog", Thread.currentThread().getName(), "PureLog/LogWriter", "openWriter Fehler: " + ex, true); } catch (Throwable ignored) {}
            // Null tells runLoop that opening failed; the cause has already been reported.
            return null;
        }
    }

}
