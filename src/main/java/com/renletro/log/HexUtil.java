/*
 * Renders byte arrays as hex text and parses hex text back into bytes. dumpHex feeds
 * formatHexDump, which splits the range into rows and builds each one with formatHexRow;
 * toHexString and hexToBytes are standalone converters.
 */
package com.renletro.log;

public class HexUtil {
    /**
     * 格式化输出一行，内部调用
     */
    private static String formatHexRow(byte[] b, int start, int len, int align,
            boolean ascii) {
        // Builds one row of at most len bytes from start, each as two uppercase hex digits and a
        // space; when fewer than align bytes are left before the array ends, three spaces per
        // missing byte keep the ASCII column lined up.
        String frag = "", text = "", s = "";
        int count = 0, i, k = start + len;
        for (i = start; i < k && i < b.length; i++) {
            int c = b[i] & 0xff;// 转换为无符号值
            s = Integer.toHexString(c).toUpperCase();
            if (s.length() < 2) {
                s = "0" + s;
            } else if (s.length() > 2) {
                s = s.substring(s.length() - 2, s.length());
            }
            frag += s + " ";
            if (ascii) {
                // Bytes in this set print as a dot in the ASCII column; every other byte prints as
                // its character.
                if (c < 0x21 || (c > 0x2f && c < 0x3a) || c == 0x60
                        || c > 0x7e) {
                    text += ".";
                } else {
                    text += (char) c;
                }
            }
            count++;
        }
        if (count < align) {
            for (i = count; i < align; i++) {
                frag += "   ";
            }
        }
        return ascii ? frag + "    " + text : frag;
    }

    /**
     * 按行格式化输出，每行带偏移地址
     */
    public static String formatHexDump(byte[] b, int start, int len, int align,
            boolean ascii) {
        StringBuilder s = new StringBuilder();
        int i;
        // A non-positive len means up to the end of the array.
        if (len <= 0)
            len = b.length - start;
        // Row width is align when it fits in len, otherwise one row covers all of len; e.g. 20
        // bytes with align 16 give a 16-byte row at 0x000000 and a 4-byte row at 0x000010, padded
        // by 12 empty slots.
        int step = align > 0 && align <= len ? align : len;
        for (i = start; i < start + len && i < b.length; i += step) {
            // Offsets are zero-padded to six hex digits, and newlines follow rows only when align
            // is positive.
            String offset = Integer.toHexString(i);
            if (offset.length() < 6) {
                for (int j = offset.length(); j < 6; j++) {
                    offset = "0" + offset;
                }
            }
            s.append("0x").append(offset.toUpperCase()).append(" ").append(
                    formatHexRow(b, i, step, step, ascii)).append(
                    align > 0 ? "\n" : "");
        }
        return s.toString();
    }
    /**
     * 以 dump 格式输出，每行16字节
     * 
     * @param data
     * @param start
     * @param len
     * @return
     */
    public static String dumpHex(byte[] data, int start, int len) {
        return formatHexDump(data, start, len, 0x10, true);
    }

    

    /**
     * 转换为16进制字符串，例如传入 bytes={(byte)0xAB, (byte)0x55}，将输出字符串 "AB55"
     * 
     * @param b 待转换的字节数组
     * @param alignBytes 对齐字节数
     * @return 16进制字符串
     */
    public static String toHexString(byte[] b, int alignBytes, int start, int len) {
        StringBuilder hexString = new StringBuilder("");
        // Returns null, not an empty string, for a null or empty array; a negative alignBytes
        // becomes 4 and 0 turns grouping off, e.g. AB 55 CD 01 02 with alignBytes 4 gives
        // "AB55CD01 02".
        if (b == null || b.length <= 0)
            return null;
        if (alignBytes < 0)
            alignBytes = 4;
        for (int i = start; i < start + len && i < b.length; i++) {
            if (alignBytes > 0 && (i - start) % alignBytes == 0 && i > start) {
                hexString.append(" ");
            }
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() < 2) {
                hexString.append('0');
            }
            hexString.append(hex.toUpperCase());
        }
        return hexString.toString();
    }
    /**
     * 转换16进制字符串到字节数组，例如传入 "AB55"，将输出数组 {(byte)0xAB, (byte)0x55}
     * 
     * @param hexStr 待转换的16进制字符串，可以去除了空格
     * @return 字节数组
     */
    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals(""))
            return null;
        hexStr = hexStr.toUpperCase();
        // Reads two characters per byte after upper-casing, so an odd-length string drops its last
        // character.
        int len = hexStr.length() / 2;
        char[] c = hexStr.toCharArray();
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++) {
            int p = 2 * i;
            d[i] = (byte) (toByte(c[p]) << 4 | toByte(c[p + 1]));
        }
        return d;
    }
    private static byte toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    
}
