/*
 * Decodes a fixed-layout identity record made of 2-byte character units into named map entries,
 * and resolves the gender and nation codes through the static lookup tables. parseIdCard walks the
 * fields in order with a running offset and reads each one through readString. A code missing from
 * a table gets a null name.
 */
package com.renletro.log;

import com.renletro.http.ByteConverter;

import java.util.HashMap;
import java.util.Map;

public class IdCardParser {
	/**
	 * Nation code, two digits as text, to nation name; filled once by the static block.
	 */
	private static Map    nations   = new HashMap();
	/**
	 * Gender code, one digit as text, to gender name.
	 */
	private static Map    genders   = new HashMap();
	static {
		nations.put("01", "汉族");
		nations.put("02", "蒙古族");
		nations.put("03", "回族");
		nations.put("04", "藏族");
		nations.put("05", "维吾尔族");
		nations.put("06", "苗族");
		nations.put("07", "彝族");
		nations.put("08", "壮族");
		nations.put("09", "布依族");
		nations.put("10", "朝鲜族");
		nations.put("11", "满族");
		nations.put("12", "侗族");
		nations.put("13", "瑶族");
		nations.put("14", "白族");
		nations.put("15", "土家族");
		nations.put("16", "哈尼族");
		nations.put("17", "哈萨克族");
		nations.put("18", "傣族");
		nations.put("19", "黎族");
		nations.put("20", "傈僳族");
		nations.put("21", "佤族");
		nations.put("22", "畲族");
		nations.put("23", "高山族");
		nations.put("24", "拉祜族");
		nations.put("25", "水族");
		nations.put("26", "东乡族");
		nations.put("27", "纳西族");
		nations.put("28", "景颇族");
		nations.put("29", "柯尔克孜族");
		nations.put("30", "土族");
		nations.put("31", "达翰尔族");
		nations.put("32", "仫佬族");
		nations.put("33", "羌族");
		nations.put("34", "布朗族");
		nations.put("35", "撒拉族");
		nations.put("36", "毛南族");
		nations.put("37", "仡佬族");
		nations.put("38", "锡伯族");
		nations.put("39", "阿昌族");
		nations.put("40", "普米族");
		nations.put("41", "塔吉克族");
		nations.put("42", "怒族");
		nations.put("43", "乌孜别克族");
		nations.put("44", "俄罗斯族");
		nations.put("45", "鄂温克族");
		nations.put("46", "德昂族");
		nations.put("47", "保安族");
		nations.put("48", "裕固族");
		nations.put("49", "京族");
		nations.put("50", "塔塔尔族");
		nations.put("51", "独龙族");
		nations.put("52", "鄂伦春族");
		nations.put("53", "赫哲族");
		nations.put("54", "门巴族");
		nations.put("55", "珞巴族");
		nations.put("56", "基诺族");
		nations.put("57", "其它");
		nations.put("98", "外国人入籍");

		genders.put("0", "未知");
		genders.put("1", "男");
		genders.put("2", "女");
		genders.put("9", "未说明");
	}
	private static String readString(byte[] data, int startIndex, int len) {
		String s = "";
		int c;
		// Each 2-byte unit from ByteConverter becomes one char, so len 0x1e yields 15 characters
		// before the surrounding whitespace is trimmed.
		for (int i = startIndex; i < startIndex + len; i += 2) {
			c = ByteConverter.bytesToInt(false, i, 2, data);
			s += (char) c;
		}
		return s.trim();
	}
	/**
	 * Fills the given map, or a new one when json is null, and returns it. Byte offsets are name
	 * 0, gender 30, nation 32, birthday 36, address 52, number 122, issuing authority 158,
	 * validity 188 and 204, newest address 220, so the layout spans 256 bytes.
	 */
	public static Map parseIdCard(byte[] data, Map json){
		if(json==null){
			json = new HashMap();
		}
		// 姓名
		String s = "";
		int start = 0;
		s = readString(data, start, 0x1e);
		json.put("ID_NAME", s);
		// 性别
		start += 0x1e;
		// Gender is one character, so a code such as "1" matches a genders key directly.
		s = readString(data, start, 0x02);
		json.put("ID_GENDER_CODE", s);
		json.put("ID_GENDER_NAME", genders.get(s));
		// 民族
		start += 0x02;
		s = readString(data, start, 0x04);
		json.put("ID_NATION_CODE", s);
		json.put("ID_NATION_NAME", nations.get(s));
		// 出生日期
		start += 0x04;
		s = readString(data, start, 0x10).trim();
		json.put("ID_BIRTHDAY", s);
		// 地址
		start += 0x10;
		s = readString(data, start, 0x46).trim();
		json.put("ID_ADDRESS", s);
		// 身份证号码
		start += 0x46;
		s = readString(data, start, 0x24);
		json.put("ID_NUMBER", s);
		// 签发机关
		start += 0x24;
		s = readString(data, start, 0x1e);
		json.put("ID_ASSIGN_ORG", s);
		// 有效期起始时间
		start += 0x1e;
		s = readString(data, start, 0x10);
		json.put("ID_VALID_FROM", s);
		// 有效期截止时间
		start += 0x10;
		s = readString(data, start, 0x10);
		json.put("ID_VALID_TO", s);
		// 最新住址
		start += 0x10;
		s = readString(data, start, 0x24);
		json.put("ID_ADDRESS_NEW", s);
		return json;
	}
}
