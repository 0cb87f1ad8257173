/*
 * Checks how ReaderManagerService keeps the SAM server list it gets from the management server. A
 * priority of Integer.MAX_VALUE marks a server that cannot be reached; serverError sets it and
 * checkNetwork measures the server again. saveToCache and loadCache round-trip the list through
 * SharedPreferences named TAG under the key servers. The service is a process-wide singleton whose
 * background check waits on checkLock and is gated by lastServiceRefresh and lastNetworkCheck, so
 * a test sets those times to hold it off or to make it run.
 */
package com.renletro.reader;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.renletro.host.ManagementServerStandIn;
import com.renletro.host.SamServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderManagerServiceTest {
    @Test
    public void keepsTheServerListFresh() throws Exception {
        int closed = OtgReaderDriverTest.closedPort();
        try (SamServerStandIn sam = new SamServerStandIn();
                ManagementServerStandIn management = new ManagementServerStandIn("127.0.0.1:" + closed,
                        "127.0.0.1:" + sam.port())) {
            ReaderManagerService.context = RuntimeEnvironment.getApplication();
            OtgReaderDriverTest.connectNetwork(ReaderManagerService.context);
            ReaderManagerService service = ReaderManagerService.getManager()
                    .setManagerInfo(new ManagerInfo().serviceUrl(management.url()));
            // the background check, started by this or an earlier test, leaves this list alone
            service.lastServiceRefresh = service.lastNetworkCheck = System.currentTimeMillis();
            service.loadCache();
            assertTrue("nothing cached yet", service.servers().isEmpty());

            // The list was empty before this call and holds both listed servers after it, so
            // fastServer loaded it from the management server and picked the reachable one.
            ReaderServerInfo live = service.fastServer();
            assertEquals(sam.port(), live.port());
            List<ReaderServerInfo> servers = service.servers();
            assertEquals(2, servers.size());
            // Index 0 must be the closed-port server: the live one has a priority below MAX_VALUE,
            // so the MAX_VALUE entry is the other.
            assertEquals(Integer.MAX_VALUE, servers.get(0).priority());
            assertTrue(live.priority() < Integer.MAX_VALUE);

            // serverError marks the live server as unreachable. checkNetwork then contacts it
            // again and gives it a measured priority back, while the closed server keeps
            // MAX_VALUE.
            service.serverError(live, 0);
            assertEquals(Integer.MAX_VALUE, live.priority());
            service.checkNetwork(live);
            assertTrue(live.priority() < Integer.MAX_VALUE);
            assertEquals(Integer.MAX_VALUE, servers.get(0).priority());

            service.saveToCache();
            String saved = servers.toString();
            service.loadCache();
            // loadCache builds a new list whose text form matches the one saved.
            assertNotSame(servers, service.servers());
            assertEquals(saved, service.servers().toString());
        }
    }

    @Test
    public void theBackgroundCheckRefreshesAndCachesTheList() throws Exception {
        try (SamServerStandIn sam = new SamServerStandIn();
                ManagementServerStandIn management = new ManagementServerStandIn("127.0.0.1:" + sam.port())) {
            Context context = RuntimeEnvironment.getApplication();
            OtgReaderDriverTest.connectNetwork(context);
            // The driver is built only for its effect on the singleton service, which then reads
            // its list from this management server.
            new OtgReaderDriver(context, null, null, null,
                    new ManagerInfo().key(OtgReaderDriverTest.KEY).serviceUrl(management.url()));
            ReaderManagerService service = ReaderManagerService.getManager();
            // A refresh time of 0 makes a refresh due. notifyAll must hold checkLock's monitor, or
            // Java throws IllegalMonitorStateException, and it wakes the check thread waiting on
            // that lock.
            service.lastServiceRefresh = 0;
            synchronized (service.checkLock) {
                service.checkLock.notifyAll();
            }
            SharedPreferences cache = context.getSharedPreferences(ReaderManagerService.TAG, Context.MODE_PRIVATE);
            String live = "127.0.0.1:" + sam.port() + ":";
            // Polls up to 10 seconds for the background thread to write the cache. It passes once
            // the live server's host:port followed by a colon leads the saved text and no entry
            // carries MAX_VALUE.
            for (int i = 0; i < 100 && !cache.getString("servers", "").startsWith(live); i++)
                Thread.sleep(100);
            assertTrue(cache.getString("servers", "").startsWith(live));
            assertFalse(cache.getString("servers", "").contains(":" + Integer.MAX_VALUE));
        }
    }
}
