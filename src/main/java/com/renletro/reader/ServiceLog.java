/*
 * Prefixes each line with its tag and a colon before passing it to ReaderLog.writeLog.
 */
package com.renletro.reader;

/**
 * The service's own lines, written through ReaderLog.
 */
class ServiceLog {
    static void write(String tag, String text) {
        ReaderLog.writeLog(tag + ": " + text);
    }
}
