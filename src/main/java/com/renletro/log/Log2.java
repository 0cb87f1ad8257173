/*
 * Logging front end: each call builds a LogEvent, wraps it in a ConsoleLogEntry at level 0 for
 * info or 3 for error, and queues it on LogWriter, whose thread formats and writes it later.
 */
package com.renletro.log;

import com.renletro.logwriter.LogWriter;

import java.text.SimpleDateFormat;

/**
 * 日志记录工具，日志条目交由日志队列处理
 * 
 */
public class Log2 {
    static String tag = "Service";
    static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public static LogEvent info(byte... bytes) {
        LogEvent event = new LogEvent().setLevel(0).setPayload(bytes);
        emit(event, 0);
        // The event is returned so a label can still be set; the label is read only when the
        // writer thread formats the entry.
        return event;
    }

    public static LogEvent info(String payload) {
        LogEvent event = new LogEvent().setLevel(0).setPayload(payload);
        emit(event, 0);
        return event;
    }

    public static LogEvent error(String message, Throwable errorDetail) {
        LogEvent event = new LogEvent().setLevel(3).setPayload(message)
                .setError(errorDetail);
        emit(event, 3);
        return event;
    }
    
    private static void emit(LogEvent event, int loggerLevel) {
        LogWriter.enqueue(new ConsoleLogEntry(event, loggerLevel));
    }
}
