/*
 * Shares one instance for all reads. begin() stores a new 32-hex-digit ID, which stays null until
 * the first call; volatile makes each new ID visible to other threads.
 */
package com.renletro.reader;

import com.renletro.http.IdGenerator;

/**
 * The read in progress: each read gets a new sequence, sent to the SAM server.
 */
public class ReaderSession {
    private static final ReaderSession instance = new ReaderSession();
    private volatile String sequence;

    public static ReaderSession getInstance() {
        return instance;
    }

    public void begin() {
        sequence = IdGenerator.nextId();
    }

    public String sequence() {
        return sequence;
    }
}
