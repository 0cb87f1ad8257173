/*
 * Queues records and writes them in order. write adds a record and flushes at once. flush appends
 * the oldest record first and removes it only after its line is written, so on an IOException the
 * failed record and everything after it stay queued in their original order. While ReaderLog has
 * no directory, everything stays in the buffer. Both methods lock the writer, so records from
 * different threads are not interleaved.
 */
package com.renletro.reader.log;

import com.renletro.reader.ReaderLog;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Appends records to a daily file named after their tag in the log directory. A record that can't
 * be written yet stays buffered until the next write or flush.
 */
public class LogWriter {
    private final LinkedList<LogRecord> buffer = new LinkedList<LogRecord>();

    public synchronized void write(LogRecord record) {
        buffer.add(record);
        flush();
    }

    public synchronized void flush() {
        String directory = ReaderLog.getLogDirectory();
        if (directory == null)
            return;
        File location = new File(directory);
        // The result of mkdirs is not checked; if the directory still doesn't exist, the append's
        // IOException keeps the records queued.
        location.mkdirs();
        try {
            while (!buffer.isEmpty()) {
                LogRecord record = buffer.getFirst();
                com.renletro.logwriter.LogWriter.appendLine(
                        com.renletro.logwriter.LogWriter.dailyLogFile(location, record.tag()),
                        record.message());
                buffer.removeFirst();
            }
        } catch (IOException e) {
            // kept for the next flush
        }
    }
}
