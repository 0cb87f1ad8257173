/*
 * Mutable record of one log call, filled through chained setters that each return the same
 * instance.
 */
package com.renletro.log;

public class LogEvent {
    private int level;
    /**
     * Empty by default, so an entry without a label prints no "null" text.
     */
    private String label = "";
    private Object payload;
    private Throwable error;
    /**
     * Taken at construction; ConsoleLogEntry prints its digits from the tenth on.
     */
    private long timestamp = System.currentTimeMillis();

    LogEvent() {
    }

    public LogEvent setLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEvent setPayload(Object content) {
        this.payload = content;
        return this;
    }

    public LogEvent setLabel(String label) {
        this.label = label;
        return this;
    }

    public LogEvent setError(Throwable errorDetail) {
        this.error = errorDetail;
        return this;
    }

    public Object getPayload() {
        return payload;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Throwable getError() {
        return error;
    }
}
