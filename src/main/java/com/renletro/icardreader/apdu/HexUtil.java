/*
 * Converts between byte arrays and uppercase hex strings for the APDU exchange in CardWriter.
 */
package com.renletro.icardreader.apdu;

import android.annotation.SuppressLint;

public class HexUtil {
	/**
	 * to convert Byte to String in Hex
	 */
	@SuppressLint("DefaultLocale")
	public static String bytesToHex(byte[] b, int len) {
		String s = "";
		String sub = "";
		for (int i = 0; i < len; i++) {
			String sTemp = Integer.toHexString(0xFF & b[i]);
			if (sTemp.length() == 1)
				sTemp = "0" + sTemp;
			if (i % 16 == 0 && sub != "") {
				s += sub;
				sub = "";
			}
			sub = sub + sTemp.toUpperCase();
		}
		if (sub != "") {
			s += sub;
		}
		return s;
	}

	/**
	 * Converting a hex string to an array element
	 */
	@SuppressLint("DefaultLocale")
	public static byte[] hexToBytes(String s) {
		byte[] bytes;
		int len;
		char[] chars;
		if (s == null || s.equals(""))
			return null;
		s = s.toUpperCase();
		len = s.length() / 2;
		chars = s.toCharArray();
		bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) ((hexCharToNibble(chars[i * 2]) << 4) | hexCharToNibble(chars[i * 2 + 1]));
		}
		return bytes;
	}

	/**
	 * Lowercase input is uppercased before this is called.
	 */
	private static byte hexCharToNibble(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
}
