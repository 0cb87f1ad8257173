/*
 * Packs an int into four bytes and reads up to four bytes back into an int, in either byte order.
 */
package com.renletro.http;

/**
 * int与二进制的基础转换类<br>
 */
public class ByteConverter {

	/**
	 * 将int型数据转换为byte数组
	 * @param intdata 待转换的int值
	 * @param sign true=高位在前,低位在后 false=低位在前,高位在后
	 */
	public static byte[] intToBytes( int intdata, boolean sign ) {
		byte[] binData = new byte[4];
		for (int i = 0, offset = 0; i < 4; i++) {
			// The shift count is negative and Java uses only its low 5 bits, so -8, -16, -24 and
			// -32 shift by 24, 16, 8 and 0: 0x01020304 becomes {1,2,3,4} when sign is true and
			// {4,3,2,1} when false.
			offset -= 8;
			if( sign ){
				binData[i] = (byte) (intdata >>> offset);
			} else {
				binData[3 - i] = (byte) (intdata >>> offset);
			}
		}
		return binData;
	}
	
	/**
	 * 将byte数组取指定位数根据指定顺序合成为一个int型数据
	 * @param sign true=截取结果高位在前 false=截取结果低位在前
	 * @param begin 从0开始,越界时取0
	 * @param length 从begin开始,超终点=末位,超上限=4
	 */
	public static int bytesToInt( boolean sign, int begin, int length, byte... bytes ) {
		int value = 0;
		byte[] binData = new byte[4];
		if (begin < 0 || begin >= bytes.length) {
			begin = 0;
		}
		if (begin + length >= bytes.length) {
			length = bytes.length - begin;
		}
		if (length > binData.length) {
			length = binData.length;
		}
		// Bytes are placed from the low end: with bytes {1,2,3,4}, begin 1 and length 2, sign true
		// gives 0x0203 and false gives 0x0302, and the unused high bytes stay 0.
		for (int i = 0; i <= binData.length - 1; i++) {
			if( sign ){
				binData[binData.length - 1 - i] = (length > i) ? bytes[begin+length-1-i]:0;
			} else {
				binData[binData.length - 1 - i] = (length > i) ? bytes[begin+i]:0;
			}
		}
		for (int i = 0; i < binData.length; i++) {
			value = value << 8 | binData[i] & 0xFF;
		}
		return value;
	}
	
	
}
