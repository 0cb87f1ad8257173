/*
 * One callback through which the app receives each new integer state.
 */
package com.renletro.reader;

/**
 * Handed in by the app: follows the states of the driver and of a read.
 */
public interface CardStateListener {
    void stateChanged(int state);
}
