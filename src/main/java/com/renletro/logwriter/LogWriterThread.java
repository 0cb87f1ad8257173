/*
 * Background loop that drains LogWriter's queue oldest first into logs/<tag>-yyyyMMdd.txt under
 * the working directory, pausing 50 ms after each entry and 200 ms when the queue is empty.
 */
package com.renletro.logwriter;

import com.renletro.log.Log2;

import java.io.File;

/**
 * 将待记录的集合内容取出，写入到本地文件
 */
class LogWriterThread extends Thread {
    @Override
    public void run() {
        Log2.info("日志文件记录线程已经启动");
        File directory = new File("logs");
        if (!directory.exists() || directory.isFile())
            directory.mkdirs();
        for (;;) {
            // Any exception, including one from message(), is ignored and the loop goes on; the
            // entry was already removed, so it is not retried.
            try {
                while (LogWriter.queue.size() > 0) {
                    // 取出队列第一条数据写入文件，并且移除该条数据
                    LogEntry logEntry = (LogEntry) LogWriter.queue.remove(0);
                    File logFile = LogWriter.dailyLogFile(directory, logEntry.tag());
                    LogWriter.appendLine(logFile, logEntry.message());
                    sleep(50L);
                }
                sleep(200L);
            } catch (Exception e) {
            }
        }
    }
}
