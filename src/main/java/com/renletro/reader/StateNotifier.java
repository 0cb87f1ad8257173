/*
 * Keeps one SAM server session for a read. serverAuthoriser closes any open connection and sets
 * the current server. connect opens a socket to that server and authorises through
 * AuthoriseCommand, exchangeSam relays one packet and waits for the reply, and finish closes the
 * connection. Calls must come in the order serverAuthoriser, connect, any number of exchangeSam,
 * then finish. Calling connect before serverAuthoriser throws NullPointerException because current
 * is still null.
 */
package com.renletro.reader;

import com.renletro.message.Packet;
import com.renletro.net.Connection;

import java.io.IOException;
import java.net.Socket;

/**
 * The SAM server session of one read: the current server, its connection, and the packets
 * relayed through it. The driver reports the read's states itself.
 */
class StateNotifier {
    private ReaderServerInfo current;
    private Connection connection;

    StateNotifier(CardStateListener listener) {
    }

    /**
     * Makes the server current; connect() then opens the session to it.
     */
    StateNotifier serverAuthoriser(ReaderServerInfo server) {
        // Finishing first means switching servers never leaves the previous socket open.
        finish();
        this.current = server;
        return this;
    }

    /**
     * Connects and authorises: the server's code, 0 when it accepts; 99 when it can't be reached.
     */
    int connect(ManagerInfo info) {
        try {
            // The socket is opened with no connect timeout, so an unreachable host waits as long
            // as the system allows.
            connection = Connection.create(new Socket(current.host(), current.port()), null, null);
        } catch (IOException e) {
            ReaderLog.writeLog("connect sam failed: " + e.getMessage());
            // 99 marks a socket failure as distinct from the codes the server returns.
            return 99;
        }
        // When the server refuses, the connection stays open until finish or the next
        // serverAuthoriser call.
        return new AuthoriseCommand(info, current).sendAuthorise(connection);
    }

    ReaderServerInfo currentServer() {
        return current;
    }

    /**
     * Sends the packet to the SAM server and returns its reply, null on failure.
     */
    Packet exchangeSam(Packet packet) {
        // Before connect, or after finish, this returns null without sending anything.
        if (connection == null)
            return null;
        try {
            connection.send(packet);
            return connection.receive();
        } catch (IOException e) {
            ReaderLog.writeLog("sam exchange: " + e.getMessage());
            return null;
        }
    }

    void finish() {
        if (connection != null) {
            connection.close(true);
            connection = null;
        }
    }
}
