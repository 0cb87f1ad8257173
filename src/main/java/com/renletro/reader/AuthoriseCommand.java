/*
 * Sends an authorise request over a Connection and reports the server's status code. sendAuthorise
 * returns 0 without any network traffic when the manager info says no authorisation is needed.
 * Otherwise it builds a JSON packet with command 0 holding the account, the encrypted password,
 * device details and the delay of each known server, sends it and reads one reply. A zero status
 * stores the reply's ACCESS_ID on the connection, and a non-JSON reply or any exception becomes
 * 99. dispatch runs the same flow for incoming requests and ignores their content.
 */
package com.renletro.reader;

import android.os.Build;
import android.util.Log;

import com.json.model.JsonItem;
import com.json.model.JsonItemList;
import com.renletro.message.JsonPacket;
import com.renletro.message.Packet;
import com.renletro.net.Connection;
import com.renletro.net.RequestHandler;
import com.renletro.log.HexUtil;
import com.renletro.reader.crypto.CardCrypto;

public class AuthoriseCommand implements RequestHandler {
    private ManagerInfo managerInfo = null;
    private ReaderServerInfo serverInfo;

    public AuthoriseCommand(ManagerInfo managerInfo, ReaderServerInfo serverInfo) {
        this.managerInfo = managerInfo;
        this.serverInfo = serverInfo;
    }

    public int sendAuthorise(Connection connection) {
        if (!this.managerInfo.authorise()) {
            return 0;
        }
        try {
            JsonPacket request = new JsonPacket();
            String sequence = ReaderSession.getInstance().sequence();
            JsonItemList delays = new JsonItemList();
            // Adds one entry per server known to the manager, pairing its host with its priority,
            // which is sent as that server's delay.
            for (ReaderServerInfo server : ReaderManagerService.getManager().servers()) {
                JsonItem item = new JsonItem();
                item.set("IP", server.host());
                item.set("DELAY", server.priority());
                delays.add(item);
            }

            String password = this.managerInfo.accessPassword();
            String key = this.managerInfo.key();
            // The password bytes are encrypted with the manager key, which is parsed from hex
            // after spaces are removed, and sent as a hex string rather than in plain text.
            byte[] encrypted = new CardCrypto().encrypt(password.getBytes(), HexUtil.hexToBytes(key.replaceAll(" ", "")));
            String pwd = HexUtil.toHexString(encrypted, 0, 0, encrypted.length);
            request.putValue("ACCESS_ACCOUNT", this.managerInfo.accessAccount())
                    .putValue("ACCESS_PASSWORD", pwd)
                    .putValue("DEVICE_SN", this.managerInfo.deviceSn())
                    .putValue("DEVICE_CONNECT_METHOD", this.managerInfo.connectMethod())
                    .putValue("BUSINESS_DATA", this.managerInfo.datas())
                    .putValue("SEQUENCE", sequence)
                    .putValue("SERVER_NET_DELAY", delays)
                    .putValue("NET_DELAY", this.serverInfo.priority())
                    .putValue("TERMINAL", Build.MANUFACTURER + " " + Build.MODEL)
                    .putValue("TERMINAL_VERSION", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE)
                    .putValue("DRIVER_VERSION", this.managerInfo.driverVersion())
                    .putValue("IDENTITY", this.managerInfo.identity())
                    .putValue("DECRYPT_PHOTO", this.managerInfo.isDecryptPhoto())
                    .setCommand((byte) 0);
            connection.send(request);
            Packet response = connection.receive();
            if (!(response instanceof JsonPacket)) {
                return 99;
            }
            JsonPacket result = (JsonPacket) response;
            // Any other status leaves the connection attributes untouched and is passed back to
            // the caller as is.
            if (0 == result.getStatusCode().intValue()) {
                connection.setAttribute("ACCESS_ID", result.getValue("ACCESS_ID"));
            }
            return result.getStatusCode();
        } catch (Exception e) {
            Log.e("", "", e);
            return 99;
        }
    }

    @Override
    public int dispatch(Connection connection, JsonPacket request) {
        return this.sendAuthorise(connection);
    }
}
