/*
 * Flattens a tag and its field array into one string when the record is made. LogWriter later
 * reads tag() to choose the file and message() as the line to write.
 */
package com.renletro.reader.log;

import com.renletro.logwriter.LogEntry;

/**
 * One line of the reader log. The text is taken from the fields when the record is made, since
 * the caller refills the same array for the next record; empty fields are left out.
 */
public class LogRecord implements LogEntry {
    private final String tag;
    private final String text;

    /**
     * A null fields array throws NullPointerException in the loop.
     */
    public LogRecord(String tag, String[] fields) {
        this.tag = tag;
        StringBuilder line = new StringBuilder();
        // Nulls and empty strings are dropped and the rest are joined by single spaces, so {"a",
        // null, "", "b"} gives "a b".
        for (String field : fields) {
            if (field == null || field.length() == 0)
                continue;
            if (line.length() > 0)
                line.append(' ');
            line.append(field);
        }
        this.text = line.toString();
    }

    @Override
    public String tag() {
        return tag;
    }

    @Override
    public String message() {
        return text;
    }
}
