/*
 * Holds the shared queue of pending LogEntry objects and starts the single daemon writer thread on
 * first use. LogWriterThread drains the queue into daily files built by dailyLogFile and
 * appendLine.
 */
package com.renletro.logwriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * 日志记录器
 */
public class LogWriter {
    /**
     * Read and drained directly by LogWriterThread; Vector synchronizes each add and remove.
     */
    static Vector queue = new Vector(200);
    private static SimpleDateFormat dateFormat   = new SimpleDateFormat(
                                                         "yyyyMMdd");
    private static LogWriterThread writerThread = null;
    /**
     * 记录一条日志
     * 
     * @param logEntry
     */
    static public synchronized void enqueue(LogEntry logEntry) {
        queue.add(logEntry);
        // The method is synchronized, so concurrent first calls start only one thread; as a daemon
        // it lets the JVM exit with entries still queued.
        if (writerThread == null) {
            writerThread = new LogWriterThread();
            writerThread.setDaemon(true);
            writerThread.start();
        }
    }

    public static File dailyLogFile(File location, String tag) {
        return new File(location, tag + "-"
                + dateFormat.format(new Date(System.currentTimeMillis()))
                + ".txt");
    }

    public static void appendLine(File logFile, String content) throws IOException {
        if (!logFile.exists() || logFile.isDirectory())
            logFile.createNewFile();
        // 增补一条新消息
        PrintWriter writer = new PrintWriter(new FileOutputStream(logFile,
                true));
        writer.println(content);
        writer.flush();
        writer.close();
    }
}
