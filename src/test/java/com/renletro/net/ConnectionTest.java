/*
 * Sends packets through Connection over a pipe and reads them back. It checks that dispatch hands
 * a packet to the connection's handler, and that frames whose length byte does not fit raise
 * IOException. A Packet carries a command, sub-command, tail and body; JsonPacket adds named
 * values, and a list comes back as an org.json JSONArray.
 */
package com.renletro.net;

import static org.junit.Assert.*;

import com.renletro.message.JsonPacket;
import com.renletro.message.Packet;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Map;

public class ConnectionTest {
    @Test
    public void packetsCrossAConnection() throws IOException {
        // Both packets are sent before either is read, on one thread. The 4096-byte pipe buffer
        // must hold them both, since a full pipe would block the sender forever.
        PipedInputStream in = new PipedInputStream(4096);
        Connection sender = Connection.wrap(null, new DataOutputStream(new PipedOutputStream(in)));
        Connection receiver = Connection.wrap(new DataInputStream(in), null);

        sender.send(new Packet().setCommand((byte) 0x90).setSubCommand((byte) 2).setTail((byte) 7)
                .setBody(new byte[] { 1, 2, 3 }));
        JsonPacket json = new JsonPacket();
        json.putValue("NAME", "读卡").putValue("COUNT", 3).putValue("LIST", List.of(Map.of("IP", "h")))
                .setCommand((byte) 0);
        sender.send(json);

        Packet packet = receiver.receive();
        assertEquals((byte) 0x90, packet.getCommand());
        assertEquals(2, packet.getSubCommand());
        assertArrayEquals(new byte[] { 1, 2, 3 }, packet.getBody());
        Packet received = receiver.receive();
        assertTrue(received instanceof JsonPacket);
        JsonPacket back = (JsonPacket) received;
        assertEquals("读卡", back.getValue("NAME"));
        assertEquals(3, back.getValue("COUNT"));
        assertEquals("h", ((org.json.JSONArray) back.getValue("LIST")).optJSONObject(0).optString("IP"));
        assertNull(back.getStatusCode());

        // After the sender closes, receive gives a packet with command -1 rather than throwing.
        // Once the receiver itself is closed, receive throws.
        sender.close(true);
        assertEquals(-1, receiver.receive().getCommand());
        receiver.close(false);
        try {
            receiver.receive();
            fail("closed");
        } catch (IOException expected) {
        }
    }

    @Test
    public void dispatchReachesTheHandler() {
        JsonPacket packet = new JsonPacket();
        // dispatch returns what the handler returns, 7 here because the handler gets this very
        // packet. A connection made by wrap has no handler and gives 0.
        assertEquals(7, Connection.create(null, null, (session, p) -> p == packet ? 7 : 0).dispatch(packet));
        assertEquals(0, Connection.wrap(null, null).dispatch(packet));
    }

    @Test
    public void framesThatDoNotFit() {
        // After 55 AA, the length byte 1 is below the minimum of 2.
        Connection connection = Connection.wrap(new DataInputStream(
                new ByteArrayInputStream(new byte[] { 0x55, (byte) 0xAA, 1, 0, 0x28, 0, 0 })), null);
        try {
            connection.receive();
            fail("a length under 2");
        } catch (IOException expected) {
        }
        try {
            // The length byte 9 claims more bytes than the seven-byte array holds.
            new Packet().parse(new byte[] { 0x55, (byte) 0xAA, 9, 0, 0x28, 0, 0 });
            fail("a length past the data");
        } catch (IOException expected) {
        }
    }
}
