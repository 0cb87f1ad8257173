package com.renletro.icardreader.apdu;

import static org.junit.Assert.*;

import com.renletro.host.ReaderStandIn;
import com.renletro.host.SimCardStandIn;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.OtgReaderDriver;
import com.renletro.reader.OtgReaderDriverTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CardWriterTest {
    static final String ICCID = "89860012345678901234";
    static final String IMSI = "460001234567890";
    static final String SMS_RECORD = "A0DC010428" + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"
            + "0891683108100005F0" + "FFFFFFFFFFFF";
    static final String SCRIPT = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!"
            + SMS_RECORD + ",S,,9000";
    OtgReaderDriver driver;
    CardWriter writer;

    @Before
    public void setUp() {
        OtgReaderDriverTest.connectNetwork(RuntimeEnvironment.getApplication());
        // The reader has UID 1, no ID card and no photo, and holds a SIM with a two-byte ATR.
        // Attaching it replaces any reader left by an earlier test.
        new ReaderStandIn(new byte[] { 1 }, null, null,
                new SimCardStandIn(new byte[] { 0x3B, 0x00 }, ICCID)).attach(RuntimeEnvironment.getApplication());
        driver = new OtgReaderDriver(RuntimeEnvironment.getApplication(), null, null, null,
                new ManagerInfo().key("00112233445566778899AABBCCDDEEFF"));
        assertEquals(0, driver.open());
        writer = new CardWriter(driver);
    }

    @Test
    public void writeCardOnABlankSimReadsBack() {
        assertEquals("0", writer.isBlankCard());
        assertEquals("0", writer.writeCard(SCRIPT, ICCID, IMSI, "13800138000"));
        assertEquals(ICCID, writer.getIccid());
        assertEquals("13800138000", writer.getPhoneNumber());
        assertEquals("-1", writer.isBlankCard());
    }

    @Test
    public void aStatusOnlyNumberRecordOrAFailingReaderIsAFailure() {
        // Passes every command on to the driver except A0B201041C, the read of the number record.
        // That one gets only the two status bytes 9402 and no data, and writeCard is expected to
        // report 9402 in its middle slot.
        writer = new CardWriter(new CardDevice() {
            public void cardPowerOn() {
                driver.cardPowerOn();
            }

            public byte[] transmitCard(byte[] apdu) throws IOException {
                boolean numberRead = HexUtil.bytesToHex(apdu, apdu.length).equals("A0B201041C");
                return numberRead ? HexUtil.hexToBytes("9402") : driver.transmitCard(apdu);
            }
        });
        assertEquals(ICCID + "||9402||电话号码校验失败", writer.writeCard(SCRIPT, ICCID, IMSI, "13800138000"));
        assertEquals("-1", writer.getPhoneNumber());

        // the reader throws on every command, as when the card is pulled out
        driver.disconnect();
        // Here the status slot is expected to be empty, since no command got an answer at all.
        writer = new CardWriter(driver);
        assertEquals(ICCID + "||||读卡失败", writer.writeCard(SCRIPT, ICCID, IMSI, "13800138000"));
        assertEquals("-1", writer.getPhoneNumber());
        assertEquals("-1", writer.isBlankCard());
    }

    @Test
    public void writeCardRefusals() {
        // A different ICCID gives -2 and a ten-digit number gives -3. A last step expecting 9001
        // fails and reports the 9000 the card really answered.
        assertTrue(writer.writeCard(SCRIPT, "89860000000000000000", IMSI, "13800138000").contains("||-2||"));
        assertTrue(writer.writeCard(SCRIPT, ICCID, IMSI, "1380013800").contains("||-3||"));
        assertTrue(writer.writeCard(SCRIPT.replace(",S,,9000", ",S,,9001"), ICCID, IMSI, "13800138000")
                .startsWith(ICCID + "||9000||"));
    }

    @Test
    public void writeImsiAndVerifyScript() throws Exception {
        assertEquals(1, writer.writeImsi(IMSI));
        assertEquals("-1", writer.isBlankCard());
        assertEquals(1, writer.verifyScript("13800100500", null));
        driver.transmitCard(HexUtil.hexToBytes("A0A40000027F10"));
        driver.transmitCard(HexUtil.hexToBytes("A0A40000026F42"));
        // 0x28 asks for 40 bytes; the first 42 bytes of the answer are those 40 plus the status
        // word, hence the 9000 at the end. The only change from SMS_RECORD is one byte, FF to FD,
        // left by verifyScript.
        String record = HexUtil.bytesToHex(driver.transmitCard(HexUtil.hexToBytes("A0B2010428")), 42);
        assertEquals("FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF" + "0891683108100005F0" + "FFFFFFFFFFFF9000",
                record);
    }
}
