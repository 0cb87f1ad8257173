package com.renletro.reader;

/**
 * Handed in by the app: decides whether a failed read is tried again.
 */
public interface RetryPolicy {
    /**
     * @param retry 1 for the first retry, then 2, 3, ...
     */
    boolean tryAgain(int retry);
}
