/*
 * Turns a LogEvent into one text line for the log writer queue and also prints that line to
 * standard output. The print happens inside message(), so it runs on the thread that formats the
 * entry when it is written, not when the event was logged.
 */
package com.renletro.log;

import com.renletro.http.ObjectFormatter;
import com.renletro.logwriter.LogEntry;

import java.util.Date;

/**
 * 生成日志文本，同时输出到控制台
 *
 */
class ConsoleLogEntry implements LogEntry {
    private LogEvent event;
    /**
     * Level that picks the I/D/W/E letter; the constructor always overwrites the default of 3.
     */
    private int level = 3;

    public ConsoleLogEntry(LogEvent event, int logLevel) {
        this.event = event;
        this.level = logLevel;
    }

    @Override
    public String tag() {
        return Log2.tag;
    }

    @Override
    public String message() {
        Object object = event.getPayload();
        Throwable errorDetail = event.getError();
        // A byte payload becomes its length plus a hex dump of at most its first 32 bytes, e.g. a
        // 100-byte array prints "(100)" then two 16-byte rows.
        if (object instanceof byte[]) {
            // 以 DUMP 格式输出
            object = "(" + ((byte[]) object).length + ")\r\n"
                    + HexUtil.dumpHex((byte[]) object, 0, 32);
        }
        String text;
        try {
            text = ObjectFormatter.describe(object);
        } catch (Exception e) {
            text = String.valueOf(object);
        }
        // substring(9) keeps the last 4 digits of a 13-digit millisecond timestamp; levels other
        // than 0 to 3 print N.
        // 级别：0=I 1=D 2=W 3=E
        String s = Log2.timeFormat.format(new Date()) + " "
                + (level == 0 ? "I" : level == 1 ? "D" : level == 2 ? "W" : level == 3 ? "E" : "N")
                + " [" + String.valueOf(event.getTimestamp()).substring(9) + "] "
                + event.getLabel() + "\t" + text
                + (errorDetail == null ? "" : "\r\n" + ObjectFormatter.stackTraceToString(errorDetail));
        System.out.println(s);
        return s;
    }
}
