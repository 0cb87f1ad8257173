/*
 * Runs a full ID card read and SIM write under Robolectric, with every host on this machine. It
 * marks the network as connected and attaches a ReaderStandIn that holds card text and a
 * SimCardStandIn. It starts a SamServerStandIn with an account and key, and a
 * ManagementServerStandIn that points at that server's port. It then builds a ManagerInfo with the
 * same account, password and key and opens an OtgReaderDriver, whose callback prints what
 * searchCard reads. A CardWriter then runs a script on the SIM through the same driver. The hosts
 * are set up before the driver is made, open comes before searchCard, and the driver is
 * disconnected before the servers close.
 */
package com.renletro.example;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renletro.host.ManagementServerStandIn;
import com.renletro.host.ReaderStandIn;
import com.renletro.host.SamServerStandIn;
import com.renletro.host.SimCardStandIn;
import com.renletro.icardreader.apdu.CardWriter;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.OtgReaderDriver;
import com.renletro.reader.ReaderCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

/**
 * Reads an ID card and writes a blank SIM card as an app would, against the stand-ins:
 * mvn -B test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
    @Test
    public void readCardAndWriteSim() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager reports an active Wi-Fi network that is connected, so any
        // code that asks for the active network sees it as up.
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // the hosts: a reader holding an ID card and a blank SIM, a SAM server, a management server
        String key = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
        byte[] text = ReaderStandIn.cardText("李四", "2", "03", "19851230", "上海市浦东新区世纪大道100号",
                "310115198512301234", "上海市公安局浦东分局", "20150601", "20350601", "");
        new ReaderStandIn(new byte[] { 0x0A, 0x01, 0x09 }, text, new byte[1024],
                new SimCardStandIn(new byte[] { 0x3B, 0x16 }, "89860112233445566778")).attach(context);
        // These are the same account, password and key that the ManagerInfo below carries.
        SamServerStandIn sam = new SamServerStandIn().account("shop-01", "pa55word", key);
        // The management server is given the SAM server's address as host:port, the form
        // ReaderManagerService.parseServers splits on colons.
        ManagementServerStandIn management = new ManagementServerStandIn("127.0.0.1:" + sam.port());

        ManagerInfo info = new ManagerInfo().accessAccount("shop-01").accessPassword("pa55word").key(key)
                .serviceUrl(management.url());
        OtgReaderDriver driver = new OtgReaderDriver(context, new ReaderCallback() {
            public void onNetDelayChange(long delay) {
                System.out.println("net delay: " + delay + " ms");
            }

            public void idInfoText(byte[] text) {
            }

            public void idInfo(Map info) {
                System.out.println("name: " + info.get("ID_NAME") + ", gender: " + info.get("ID_GENDER_NAME")
                        + ", nation: " + info.get("ID_NATION_NAME") + ", born: " + info.get("ID_BIRTHDAY"));
                System.out.println("number: " + info.get("ID_NUMBER") + ", address: " + info.get("ID_ADDRESS"));
            }

            public void idImage(byte[] image) {
                System.out.println("photo: " + image.length + " bytes");
            }
        }, state -> System.out.println("state " + state), retry -> retry < 3, info);
        driver.open();
        System.out.println("searchCard: " + driver.searchCard(20000));

        // The writer sends its APDUs through the driver that is already open, so this must come
        // after open and searchCard.
        CardWriter writer = new CardWriter(driver);
        String script = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428"
                + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF0891683108100005F0FFFFFFFFFFFF,S,,9000";
        // getIccid is evaluated before writeCard runs, so the ICCID passed in is whatever the
        // writer holds at that point; the next line reads it again after the write.
        System.out.println("writeCard: " + writer.writeCard(script, writer.getIccid(), "460001122334455", "13912345678"));
        System.out.println("ICCID: " + writer.getIccid() + ", phone number: " + writer.getPhoneNumber());
        // The driver is disconnected before the SAM and management servers it talks to are closed.
        driver.disconnect();
        sam.close();
        management.close();
    }
}
