/*
 * Queued log line: tag() picks its file, message() its text.
 */
package com.renletro.logwriter;

public interface LogEntry {
    /**
     * 获取日志分类
     */
    public String tag();
    /**
     * 日志主体内容
     */
    public String message();
}
