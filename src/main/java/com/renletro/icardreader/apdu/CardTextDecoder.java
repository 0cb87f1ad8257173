/*
 * Builds a string by turning each two-byte pair of the buffer into one char, then trims
 * surrounding whitespace.
 */
package com.renletro.icardreader.apdu;

import com.renletro.http.ByteConverter;

public class CardTextDecoder {

	public static String decodeBytes(byte[] dataBuffer) {
		String text = "";
		int len = dataBuffer.length;

		for (int j = 0; j < len; j += 2) {
			text += (char) ByteConverter.bytesToInt(false, j, 2, dataBuffer);
		}
		return text.trim();
	}

}
