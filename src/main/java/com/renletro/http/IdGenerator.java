/*
 * Makes random IDs of 32 hex digits and tests strings for null or empty.
 */
package com.renletro.http;

import java.util.UUID;

/**
 * 生成唯一标识
 */
public class IdGenerator {

	/**
	 * 32 hex digits, unique in every call
	 */
	public static String nextId() {
		// UUID.toString gives 36 characters with four hyphens, and removing them leaves 32.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * null 或空字符串时返回 true
	 */
	public static boolean isEmpty( String s ) {
		return s == null || s.length() == 0;
	}
}
