/*
 * Checks IdCardParser on a record built by ReaderStandIn.cardText and CardTextDecoder on UTF-16LE
 * text. It also checks the hex helpers of both this package's HexUtil and the apdu one, including
 * empty, null, odd-length and over-long input.
 */
package com.renletro.log;

import static org.junit.Assert.*;

import com.renletro.host.ReaderStandIn;
import com.renletro.icardreader.apdu.CardTextDecoder;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class IdCardParserTest {
    @Test
    public void parsesTheCardRecord() {
        byte[] record = ReaderStandIn.cardText("王五", "2", "05", "20000229", "新疆乌鲁木齐市", "65010220000229002X",
                "乌鲁木齐市公安局", "20180101", "长期", "新地址");
        // The field widths in cardText add up to 128 characters, at two bytes each in UTF-16LE,
        // giving 256.
        assertEquals(256, record.length);
        Map given = new HashMap();
        // parseIdCard fills and returns the map it is given. With null, as below, it still returns
        // a map to read from.
        Map info = IdCardParser.parseIdCard(record, given);
        assertSame(given, info);
        assertEquals("王五", info.get("ID_NAME"));
        assertEquals("2", info.get("ID_GENDER_CODE"));
        assertEquals("女", info.get("ID_GENDER_NAME"));
        assertEquals("维吾尔族", info.get("ID_NATION_NAME"));
        assertEquals("20000229", info.get("ID_BIRTHDAY"));
        assertEquals("新疆乌鲁木齐市", info.get("ID_ADDRESS"));
        assertEquals("65010220000229002X", info.get("ID_NUMBER"));
        assertEquals("乌鲁木齐市公安局", info.get("ID_ASSIGN_ORG"));
        assertEquals("长期", info.get("ID_VALID_TO"));
        assertEquals("新地址", info.get("ID_ADDRESS_NEW"));

        // Only name, gender and nation are given; every other field is padded to blanks.
        record = ReaderStandIn.cardText("X", "7", "99");
        info = IdCardParser.parseIdCard(record, null);
        assertNull("unknown gender", info.get("ID_GENDER_NAME"));
        assertNull("unknown nation", info.get("ID_NATION_NAME"));
    }

    @Test
    public void cardTextDecoder() {
        assertEquals("读卡 ok", CardTextDecoder.decodeBytes("  读卡 ok  ".getBytes(StandardCharsets.UTF_16LE)));
    }

    @Test
    public void hexUtils() {
        // Case is ignored and the odd trailing nibble c is dropped, so "aBc" gives the single byte
        // AB.
        assertArrayEquals(new byte[] { (byte) 0xAB }, HexUtil.hexToBytes("aBc"));
        assertNull(HexUtil.hexToBytes(""));
        byte[] bytes = { (byte) 0xAB, 0x55, 0x01 };
        assertEquals("AB55 01", HexUtil.toHexString(bytes, 2, 0, 3));
        assertEquals("AB5501", HexUtil.toHexString(bytes, 0, 0, 3));
        // A length past the end is clamped: from offset 1 only two bytes remain. A group of -1
        // puts no spaces in, as 0 does.
        assertEquals("5501", HexUtil.toHexString(bytes, -1, 1, 9));
        assertNull(HexUtil.toHexString(new byte[0], 0, 0, 0));
        // A single-line dump is not padded: the offset, each byte as "XX ", four spaces, then the
        // bytes as text. 0xAB and 0x01 show as '.' and 0x55 as 'U'.
        assertEquals("0x000000 AB 55 01     .U.\n", HexUtil.dumpHex(bytes, 0, 0));
        // 18 bytes take two lines. The second, at offset 0x10, holds two bytes and is padded by 14
        // empty three-character columns, so its text column lines up with the first.
        assertTrue(HexUtil.dumpHex(new byte[18], 0, 0).endsWith("0x000010 00 00 " + "   ".repeat(14) + "    ..\n"));

        assertArrayEquals(new byte[] { (byte) 0x9F, 0x10 },
                com.renletro.icardreader.apdu.HexUtil.hexToBytes("9f10a"));
        assertNull(com.renletro.icardreader.apdu.HexUtil.hexToBytes(null));
        byte[] long17 = new byte[17];
        long17[16] = (byte) 0x9F;
        assertEquals("00".repeat(16) + "9F", com.renletro.icardreader.apdu.HexUtil.bytesToHex(long17, 17));
        assertEquals("AB55", com.renletro.icardreader.apdu.HexUtil.bytesToHex(bytes, 2));
    }
}
