package com.renletro.reader;

import static org.junit.Assert.*;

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
            service.loadCache();
            assertTrue("nothing cached yet", service.servers().isEmpty());

            ReaderServerInfo live = service.fastServer();
            assertEquals(sam.port(), live.port());
            List<ReaderServerInfo> servers = service.servers();
            assertEquals(2, servers.size());
            assertEquals(Integer.MAX_VALUE, servers.get(0).priority());
            assertTrue(live.priority() < Integer.MAX_VALUE);

            service.serverError(live, 0);
            assertEquals(Integer.MAX_VALUE, live.priority());
            service.checkNetwork(live);
            assertTrue(live.priority() < Integer.MAX_VALUE);
            assertEquals(Integer.MAX_VALUE, servers.get(0).priority());

            service.saveToCache();
            String saved = servers.toString();
            service.loadCache();
            assertNotSame(servers, service.servers());
            assertEquals(saved, service.servers().toString());
        }
    }
}
