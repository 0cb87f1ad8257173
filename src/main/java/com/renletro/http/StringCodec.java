/*
 * Decodes Base64 text with Java's MIME decoder, which ignores characters outside the Base64
 * alphabet.
 */
package com.renletro.http;

import java.util.Base64;

/**
 * Base64 文本与字节的转换
 */
public class StringCodec {

	/**
	 * Line breaks in the text are skipped.
	 */
	public static byte[] decode( String text ) {
		return Base64.getMimeDecoder().decode(text);
	}
}
