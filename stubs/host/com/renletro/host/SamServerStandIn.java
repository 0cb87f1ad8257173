/*
 * Each accepted socket runs session on its own daemon thread. After a JSON authorise packet it
 * answers 0x90 with 0xA4 echoing the body, and 0xA4 with 0xA5. It answers 0xA5 with 0xF2 and the
 * encrypted cardData. Any other command ends the session without a reply.
 */
package com.renletro.host;

import com.renletro.http.IdGenerator;
import com.renletro.log.HexUtil;
import com.renletro.message.JsonPacket;
import com.renletro.message.Packet;
import com.renletro.net.Connection;
import com.renletro.reader.crypto.CardCrypto;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the SAM server, on 127.0.0.1 and an ephemeral port, speaking the library's own
 * packets. It authorises an account whose password, encrypted with the account's key, matches,
 * then leads the reader through opening the card (0xA4, 0xA5) and returns the card's text and
 * photo encrypted with that key (0xF2). A session that does not begin with authorising is closed.
 */
public class SamServerStandIn implements Closeable {
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    /** account to { password, hex key } */
    private final Map<String, String[]> accounts = new HashMap<String, String[]>();

    public SamServerStandIn() throws IOException {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> session(Connection.create(socket, null, null)));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "sam-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public SamServerStandIn account(String account, String password, String hexKey) {
        accounts.put(account, new String[] { password, hexKey });
        return this;
    }

    public int port() {
        return server.getLocalPort();
    }

    private void session(Connection connection) {
        try {
            Packet request = connection.receive();
            byte[] key = authorise(connection, request);
            while (key != null) {
                request = connection.receive();
                Packet reply = new Packet().setSubCommand((byte) 0);
                switch (request.getCommand() & 0xFF) {
                case 0x90:
                    reply.setCommand((byte) 0xA4).setBody(request.getBody());
                    break;
                case 0xA4:
                    reply.setCommand((byte) 0xA5);
                    break;
                case 0xA5:
                    reply.setCommand((byte) 0xF2).setBody(new CardCrypto().encrypt(cardData(request.getBody()), key));
                    break;
                default:
                    key = null;
                    continue;
                }
                connection.send(reply);
            }
        } catch (IOException e) {
            // the client went away
        }
        connection.close(false);
    }

    /**
     * Answers the authorise request; the account's key when it is accepted, else null.
     */
    private byte[] authorise(Connection connection, Packet request) throws IOException {
        if (!(request instanceof JsonPacket))
            return null;
        JsonPacket json = (JsonPacket) request;
        String[] account = accounts.get(json.getValue("ACCESS_ACCOUNT"));
        byte[] key = account == null ? null : HexUtil.hexToBytes(account[1].replaceAll(" ", ""));
        byte[] password = key == null ? null
                : new CardCrypto().decrypt(HexUtil.hexToBytes((String) json.getValue("ACCESS_PASSWORD")), key);
        boolean accepted = password != null && new String(password).equals(account[0]);
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("HEAD", Map.of("CODE", accepted ? 0 : 1));
        if (accepted)
            reply.put("BODY", Map.of("ACCESS_ID", IdGenerator.nextId()));
        connection.send(new JsonPacket().setBody(new JSONObject(reply).toString().getBytes("UTF-8")).setCommand((byte) 0));
        return accepted ? key : null;
    }

    /**
     * The reader's text (256 bytes) and photo as the driver reads them: 3 header bytes, the
     * text, 1 byte, the photo length (low byte first), the photo.
     */
    private static byte[] cardData(byte[] card) {
        int photo = card.length - 256;
        // A 1,000-byte photo makes card 1,256 bytes and data 1,262 bytes: text at 3..258, byte 259
        // zero, length E8 03 at 260..261, photo from 262.
        byte[] data = new byte[3 + 256 + 1 + 2 + photo];
        data[2] = (byte) 0x90;
        System.arraycopy(card, 0, data, 3, 256);
        data[260] = (byte) photo;
        data[261] = (byte) (photo >> 8);
        System.arraycopy(card, 256, data, 262, photo);
        return data;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
