/*
 * Gives the app what one ID card read yields: the network delay, the raw text, the parsed fields
 * and the photo bytes.
 */
package com.renletro.reader;

import java.util.Map;

/**
 * Handed in by the app: receives what a read of an ID card gives.
 */
public interface ReaderCallback {
    /**
     * Milliseconds of the last read's SAM round trip, -1 when unknown.
     */
    void onNetDelayChange(long delay);

    /**
     * The card's 256 bytes of text.
     */
    void idInfoText(byte[] text);

    /**
     * The text's fields as IdCardParser maps them.
     */
    void idInfo(Map info);

    void idImage(byte[] image);
}
