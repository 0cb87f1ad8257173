/*
 * transmit accepts only class A0 and dispatches on INS against two maps keyed by slash paths.
 * select keeps the current directory and file, so GET RESPONSE, READ and UPDATE act on whatever
 * was selected last.
 */
package com.renletro.host;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a blank SIM card: a GSM file system with the ICCID, two IMSI files and the
 * number (6F40) and SMS (6F42) record files, answering SELECT, GET RESPONSE, READ BINARY,
 * READ RECORD, UPDATE RECORD and the A0F4 IMSI write. What is written reads back.
 */
public class SimCardStandIn {
    private static final int RECORDS = 4;
    private final byte[] atr;
    /** Transparent files by path. */
    private final Map<String, byte[]> binaries = new HashMap<String, byte[]>();
    /** Record files by path. */
    private final Map<String, byte[][]> records = new HashMap<String, byte[][]>();
    private String directory = "3F00";
    private String selected = "3F00";

    /**
     * @param iccid 20 digits, stored with each pair swapped as a SIM keeps them
     */
    public SimCardStandIn(byte[] atr, String iccid) {
        this.atr = atr;
        byte[] stored = new byte[10];
        // For an ICCID starting "89", digits 1 and 0 form "98", stored as 0x98.
        for (int i = 0; i < 10; i++) {
            stored[i] = (byte) Integer.parseInt("" + iccid.charAt(2 * i + 1) + iccid.charAt(2 * i), 16);
        }
        binaries.put("3F00/2FE2", stored);
        binaries.put("3F00/7F20/6F07", blank(9));
        binaries.put("3F00/7FF0/6F07", blank(9));
        records.put("3F00/7F10/6F40", blankRecords(28));
        records.put("3F00/7F10/6F42", blankRecords(40));
    }

    private static byte[] blank(int size) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 0xFF);
        return data;
    }

    private static byte[][] blankRecords(int size) {
        byte[][] data = new byte[RECORDS][];
        for (int i = 0; i < RECORDS; i++)
            data[i] = blank(size);
        return data;
    }

    byte[] atr() {
        return atr;
    }

    /**
     * One APDU: CLA INS P1 P2 P3 [data]; the answer ends with its status word.
     */
    byte[] transmit(byte[] apdu) {
        if (apdu.length < 5 || apdu[0] != (byte) 0xA0)
            return status(0x6E00);
        int p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF, p3 = apdu[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
        switch (apdu[1] & 0xFF) {
        case 0xA4:
            return select(String.format("%02X%02X", data[0], data[1]));
        case 0xC0:
            return withStatus(fileResponse(p3), 0x9000);
        case 0xB0: {
            byte[] file = binaries.get(selected);
            if (file == null)
                return status(0x9400);
            int offset = p1 << 8 | p2;
            return withStatus(Arrays.copyOfRange(file, offset, offset + p3), 0x9000);
        }
        case 0xB2: {
            byte[][] file = records.get(selected);
            if (file == null || p2 != 4 || p1 < 1 || p1 > file.length)
                return status(0x9402);
            return withStatus(Arrays.copyOf(file[p1 - 1], p3), 0x9000);
        }
        case 0xDC: {
            byte[][] file = records.get(selected);
            if (file == null || p2 != 4 || p1 < 1 || p1 > file.length)
                return status(0x9402);
            if (data.length != file[p1 - 1].length)
                return status(0x6700);
            file[p1 - 1] = data;
            return status(0x9000);
        }
        case 0xF4:
            if (data.length != 18)
                return status(0x6700);
            binaries.put("3F00/7F20/6F07", Arrays.copyOfRange(data, 0, 9));
            binaries.put("3F00/7FF0/6F07", Arrays.copyOfRange(data, 9, 18));
            return status(0x9000);
        default:
            return status(0x6D00);
        }
    }

    private byte[] select(String id) {
        // After selecting 7F20, id 6F07 resolves to 3F00/7F20/6F07; a 7F id always hangs off the
        // MF.
        String path = id.equals("3F00") ? "3F00" : id.startsWith("7F") ? "3F00/" + id : directory + "/" + id;
        if (!exists(path))
            return status(0x9404);
        selected = path;
        if (!binaries.containsKey(path) && !records.containsKey(path))
            directory = path;
        return status(0x9F16);
    }

    private boolean exists(String path) {
        for (String file : binaries.keySet())
            if (file.startsWith(path))
                return true;
        for (String file : records.keySet())
            if (file.startsWith(path))
                return true;
        return false;
    }

    /**
     * GET RESPONSE data of the selected file: its size, its id and its type (1 MF, 2 DF, 4 EF).
     */
    private byte[] fileResponse(int length) {
        byte[] response = new byte[Math.max(length, 7)];
        byte[] file = binaries.get(selected);
        byte[][] recordFile = records.get(selected);
        int size = file != null ? file.length
                : recordFile != null ? recordFile.length * recordFile[0].length : 0;
        response[2] = (byte) (size >> 8);
        response[3] = (byte) size;
        int id = Integer.parseInt(selected.substring(selected.length() - 4), 16);
        response[4] = (byte) (id >> 8);
        response[5] = (byte) id;
        response[6] = (byte) (size > 0 ? 4 : selected.equals("3F00") ? 1 : 2);
        return Arrays.copyOf(response, length);
    }

    private static byte[] status(int word) {
        return new byte[] { (byte) (word >> 8), (byte) word };
    }

    private static byte[] withStatus(byte[] data, int word) {
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) (word >> 8);
        answer[data.length + 1] = (byte) word;
        return answer;
    }
}
