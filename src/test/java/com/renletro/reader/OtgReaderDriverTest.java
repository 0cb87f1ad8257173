package com.renletro.reader;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renletro.host.ManagementServerStandIn;
import com.renletro.host.ReaderStandIn;
import com.renletro.host.SamServerStandIn;
import com.renletro.host.SimCardStandIn;
import com.renletro.icardreader.apdu.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OtgReaderDriverTest {
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    static final byte[] UID = { 0x01, 0x02, 0x3A, 0x0B, 0x0C };
    /**
     * The static block fills these 1500 bytes with i cast to byte, so the pattern repeats every
     * 256 bytes and a shifted or cut photo fails the comparison.
     */
    static final byte[] PHOTO = new byte[1500];
    static final byte[] TEXT = ReaderStandIn.cardText("张三", "1", "01", "19900101", "北京市海淀区",
            "110101199001011234", "北京市公安局", "20200101", "20400101", "");

    static {
        for (int i = 0; i < PHOTO.length; i++)
            PHOTO[i] = (byte) i;
    }

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * states collects listener values in order. received collects, in call order, the card text,
     * the parsed map and the photo, and delays collects each reported network delay. All three
     * span every driver a test builds.
     */
    final List<Integer> states = new ArrayList<Integer>();
    final List<Object> received = new ArrayList<Object>();
    final List<Long> delays = new ArrayList<Long>();
    ReaderCallback callback = new ReaderCallback() {
        public void onNetDelayChange(long delay) {
            delays.add(delay);
        }

        public void idInfoText(byte[] text) {
            received.add(text);
        }

        public void idInfo(Map info) {
            received.add(info);
        }

        public void idImage(byte[] image) {
            received.add(image);
        }
    };
    SamServerStandIn sam;
    ManagementServerStandIn management;
    ManagerInfo info;

    /** Connected network, so the server list service runs. */
    public static void connectNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Binds an ephemeral port and closes it on return, leaving a port number with nothing
     * listening, so a connection to it is refused.
     */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws IOException {
        connectNetwork(context);
        sam = new SamServerStandIn().account("acc", "secret", KEY);
        info = new ManagerInfo().accessAccount("acc").accessPassword("secret").key(KEY);
    }

    @After
    public void tearDown() throws IOException {
        sam.close();
        // management is always set by now, since every test builds its driver through driver().
        management.close();
    }

    /** A reader with an ID card (or none) and a SIM card (or none), and a driver over it. */
    OtgReaderDriver driver(boolean withCard, SimCardStandIn sim, RetryPolicy retry, String... servers)
            throws IOException {
        new ReaderStandIn(UID, withCard ? TEXT : null, PHOTO, sim).attach(context);
        if (management != null)
            management.close();
        management = new ManagementServerStandIn(servers.length > 0 ? servers : new String[] { "127.0.0.1:" + sam.port() });
        OtgReaderDriver driver = new OtgReaderDriver(context, callback, states::add, retry,
                info.serviceUrl(management.url()));
        ReaderManagerService.getManager().getService(true);
        return driver;
    }

    @Test
    public void searchCardReadsTheIdCardThroughTheSamServer() throws IOException {
        OtgReaderDriver driver = driver(true, null, null);
        assertEquals(0, driver.open());
        assertEquals(0, driver.searchCard(20000));
        assertEquals(3, received.size());
        assertArrayEquals(TEXT, (byte[]) received.get(0));
        Map info = (Map) received.get(1);
        assertEquals("张三", info.get("ID_NAME"));
        assertEquals("110101199001011234", info.get("ID_NUMBER"));
        assertEquals("北京市海淀区", info.get("ID_ADDRESS"));
        assertArrayEquals(PHOTO, (byte[]) received.get(2));
        assertEquals(List.of(0, 4, 10, 11, 12, 13, 11, 14, 15, 11, 16), states);
        assertEquals("01023A0B0C", driver.readUid());
    }

    @Test
    public void searchCardFailures() throws IOException {
        OtgReaderDriver driver = driver(false, null, null);
        driver.open();
        assertEquals("no card", -8, driver.searchCard(20000));

        driver = driver(true, null, null);
        driver.open();
        // The password is changed after the driver is built, and the search is still expected to
        // use it and fail with -11.
        info.accessPassword("wrong");
        assertEquals("wrong password", -11, driver.searchCard(20000));

        // The only listed SAM server is on a closed port, so none can be reached and no result
        // reaches the callback.
        driver = driver(true, null, null, "127.0.0.1:" + closedPort());
        driver.open();
        assertEquals("no reachable SAM server", -10, driver.searchCard(20000));
        assertTrue(received.isEmpty());
        // no server was tried: no delay; refused by one: its delay plus 150 ms
        assertEquals(-1L, (long) delays.get(0));
        assertTrue(delays.get(1) >= 150);
        assertEquals(-1L, (long) delays.get(2));
    }

    @Test
    public void searchCardWithNoCallbackAndNoTimeLimitReturns() throws Exception {
        callback = null;
        OtgReaderDriver driver = driver(true, null, null);
        driver.open();
        // Runs on its own thread with a 20-second get, so a searchCard(0) that never returns fails
        // the test instead of hanging it. callback was set to null before driver(), so the driver
        // gets no callback.
        FutureTask<Integer> search = new FutureTask<Integer>(() -> driver.searchCard(0));
        new Thread(search).start();
        assertEquals(0, (int) search.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void aRetryableFailureAsksTheRetryPolicyUntilItSaysNo() throws IOException {
        List<Integer> asked = new ArrayList<Integer>();
        // an unauthorised session is closed by the SAM server: a network error, which is retried
        info.authorise(false);
        // ArrayList.add always returns true, so the policy records each retry number and says yes
        // while it is under 3. The driver is expected to ask with 1, 2 and 3 and give up with -3
        // after the third no.
        OtgReaderDriver driver = driver(true, null, retry -> asked.add(retry) && retry < 3);
        driver.open();
        assertEquals(-3, driver.searchCard(30000));
        assertEquals(List.of(1, 2, 3), asked);
    }

    @Test
    public void simCardAccess() throws IOException {
        byte[] atr = HexUtil.hexToBytes("3B9F95801FC78031E073FE211B63");
        OtgReaderDriver driver = driver(false, new SimCardStandIn(atr, "89860012345678901234"), null);
        try {
            driver.readSimCard();
            fail("a command before open()");
        } catch (IOException expected) {
        }
        driver.open();
        assertArrayEquals(atr, driver.readSimCard());
        // Only the first two bytes of the answer, the status word, are compared.
        assertEquals("9F16", HexUtil.bytesToHex(driver.transmitCard(HexUtil.hexToBytes("A0A40000023F00")), 2));
        driver.powerOffCard();
        driver.disconnect();

        // A reader with no SIM: readSimCard is expected to throw even after open().
        driver = driver(false, null, null);
        driver.open();
        try {
            driver.readSimCard();
            fail("no SIM card");
        } catch (IOException expected) {
        }
    }
}
