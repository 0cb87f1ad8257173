package com.renletro.reader;

import static org.junit.Assert.*;

import com.renletro.host.SamServerStandIn;
import com.renletro.message.JsonPacket;
import com.renletro.net.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class AuthoriseCommandTest {
    @Test
    public void authorisesWithTheSamServer() throws Exception {
        try (SamServerStandIn sam = new SamServerStandIn().account("acc", "secret", OtgReaderDriverTest.KEY)) {
            ManagerInfo info = new ManagerInfo().accessAccount("acc").accessPassword("secret")
                    .key(OtgReaderDriverTest.KEY);
            ReaderServerInfo server = new ReaderServerInfo("127.0.0.1", sam.port());
            Connection connection = Connection.create(new Socket("127.0.0.1", sam.port()), null,
                    new AuthoriseCommand(info, server));
            assertEquals(0, connection.dispatch(new JsonPacket()));
            assertNotNull(connection.getAttribute("ACCESS_ID"));

            info.accessPassword("wrong");
            // A new connection, so the ACCESS_ID stored by the first session cannot satisfy the
            // null check.
            connection = Connection.create(new Socket("127.0.0.1", sam.port()), null, null);
            assertEquals(1, new AuthoriseCommand(info, server).sendAuthorise(connection));
            assertNull(connection.getAttribute("ACCESS_ID"));

            // no streams: contacting the server would fail with 99
            info.authorise(false);
            assertEquals(0, new AuthoriseCommand(info, server).sendAuthorise(Connection.wrap(null, null)));
            info.authorise(true);
            assertEquals(99, new AuthoriseCommand(info, server).sendAuthorise(Connection.wrap(null, null)));
        }
    }
}
