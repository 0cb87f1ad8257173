/*
 * Carries out one identity-card read on its own daemon thread. It asks the reader to open the
 * card, authorises with the fastest SAM server, then relays packets between server and reader
 * until the server sends the final card data. The outcome stays in result as a code that
 * authenticate reads after this thread notifies the owner's threadLock, which happens in a finally
 * block however run ends. Progress is reported through the owner's state listener, and the time of
 * the A4 round trip is kept for getElapsed.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.message.Packet;

class TransactionThread extends Thread {

    /**
     * Stays -6 unless run sets another code; an exception inside run leaves the last value in
     * place.
     */
    int result = -6;
    private StateNotifier notifier;
    private ReaderConnection connection;
    private long elapsed = -1L;
    /**
     * Priority of the server chosen last, used only as the fallback in getElapsed.
     */
    private long netDelay = -1L;
    final OtgReaderDriver owner;

    final long getElapsed() {
        // without a measured value, fall back to the server delay plus a fixed margin
        if (this.elapsed == -1L) {
            if (this.netDelay == -1L) {
                this.elapsed = -1L;
            } else {
                // Example: a server priority of 80 gives 230. The result is stored, so later calls
                // return the same value.
                this.elapsed = this.netDelay + 150L;
            }
        }

        return this.elapsed;
    }

    private void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public TransactionThread(OtgReaderDriver owner,
                             ReaderConnection connection, StateNotifier notifier) {
        this.owner = owner;
        this.setName("Reader-Trans");
        this.setDaemon(true);
        this.connection = connection;
        this.notifier = notifier;
    }

    int getResult() {
        return this.result;
    }

    @Override
    public void run() {
        try {

            try {
                this.owner.stateListener.stateChanged(10);
                // Command 0x90 opens the card, and the body of a successful reply is the first
                // packet sent to the server.
                Packet readerPacket = this.connection.exchange(new Packet().setCommand((byte) 0x90).setSubCommand((byte) 0));
                if (readerPacket != null && readerPacket.getSubCommand() == 0
                        && readerPacket.getBody() != null && readerPacket.getBody().length != 0) {
                    ReaderLog.writeLog("打开身份证: 成功");

                    while (true) {
                        // Each pass picks the fastest server; a server that failed authorisation
                        // has been reported through serverError before the next pass.
                        ReaderServerInfo current = this.notifier.currentServer();
                        ReaderServerInfo fastest = this.owner.service.fastServer();
                        if (fastest == null) {
                            this.result = -10;
                            ReaderLog.writeLog("无可用服务器");
                            break;
                        }

                        // A priority of Integer.MAX_VALUE marks a server that timed out, so that
                        // server is not tried.
                        if (fastest.priority() == Integer.MAX_VALUE) {
                            this.result = -10;
                            ReaderLog.writeLog("无可用服务器，服务器超时");
                            break;
                        }

                        this.netDelay = fastest.priority();
                        ReaderLog.writeLog("connect to sam================>>" + fastest.host() + ":" + fastest.port());
                        // If the fastest server is the one already in use, the loop stops with -9
                        // instead of trying the same server again.
                        if (current != null && current.equals(fastest)) {
                            this.result = -9;
                            break;
                        }

                        int authcode = this.notifier.serverAuthoriser(fastest).connect(this.owner.managerInfo);
                        ReaderLog.writeLog("connect sam result: " + authcode);
                        // Authorisation code 1 ends the read with -11, which connectWithRetry does
                        // not retry.
                        if (authcode == 1) {
                            this.result = -11;
                            break;
                        }

                        if (authcode != 0) {
                            this.result = -9;
                            this.owner.service.serverError(this.notifier.currentServer(), 0);
                            continue;
                        }

                        // relay packets between the SAM server and the reader
                        int count = 0;
                        // count is incremented before each exchange, so at most 21 server round
                        // trips take place.
                        while (count <= 20) {
                            ++count;
                            this.owner.stateListener.stateChanged(11);
                            long startTime = System.currentTimeMillis();
                            Packet res = this.notifier.exchangeSam(readerPacket);
                            if (res != null) {
                                ReaderLog.writeLog("CMD:" + Integer.toHexString(res.getCommand() & 0xFF) + "," + "SAM resStatus:" + res.getSubCommand());
                                Log.i("OTGReaderDrvier", "CMD:" + Integer.toHexString(res.getCommand() & 0xFF) + "," + "SAM resStatus:" + res.getSubCommand());
                            }
                            if (res == null) {
                                this.result = -3;
                                ReaderLog.writeLog("服务器处理失败：ERR_NET_ERROR");
                                break;
                            }

                            if (res.getSubCommand() != 0) {
                                this.result = -5;
                                ReaderLog.writeLog("服务器处理失败：ERR_SAM_ERROR");
                                break;
                            }

                            // Server commands 0xA4 and 0xA5 map to states 12 and 14 here, and the
                            // reader's replies to the same commands map to 13 and 15 below.
                            if (res.getCommand() == (byte) 0xA4) {
                                this.owner.stateListener.stateChanged(12);
                                ReaderLog.writeLog("服务器处理：STATE_AUTH_ID");
                            }

                            if (res.getCommand() == (byte) 0xA5) {
                                this.owner.stateListener.stateChanged(14);
                                ReaderLog.writeLog("服务器处理：STATE_READ_INFO");
                            }

                            // 0xF2 carries the encrypted card data, which parseIdentity decrypts
                            // and passes to the callback before result becomes 0.
                            if (res.getCommand() == (byte) 0xF2) {
                                ReaderLog.writeLog("身份证识别成功");
                                this.owner.stateListener.stateChanged(16);
                                if (res.getSubCommand() == 0) {
                                    this.owner.parseIdentity(res);
                                    this.result = 0;
                                    break;
                                }

                                this.result = -5;
                                break;
                            }

                            // The server's packet goes to the reader, and the reader's reply
                            // becomes the next packet for the server.
                            readerPacket = this.connection.exchange(res);
                            if (readerPacket != null) {
                                ReaderLog.writeLog("CMD:" + Integer.toHexString(readerPacket.getCommand() & 0xFF) + "," + "Reader resStatus:" + readerPacket.getSubCommand());
                                Log.i("OTGReaderDrvier", "CMD:" + Integer.toHexString(readerPacket.getCommand() & 0xFF) + "," + "Reader resStatus:" + readerPacket.getSubCommand());
                            }
                            if (readerPacket != null && readerPacket.getSubCommand() == 0) {
                                if (readerPacket.getCommand() == (byte) 0xA4) {
                                    // Measures the A4 round trip through both server and reader,
                                    // from just before the server exchange to the reader's reply.
                                    this.setElapsed(System.currentTimeMillis() - startTime);
                                    ReaderLog.writeLog("服务器处理：STATE_AUTH_ID_SAM");
                                    this.owner.stateListener.stateChanged(13);
                                }

                                if (readerPacket.getCommand() == (byte) 0xA5) {
                                    ReaderLog.writeLog("服务器处理：STATE_READ_INFO_SAM");
                                    this.owner.stateListener.stateChanged(15);
                                }

                                continue;
                            }

                            this.result = -6;
                            ReaderLog.writeLog("其他阅读器错误");
                            break;
                        }
                        // Only one authorised server session runs: after the relay ends for any
                        // reason, including running out of rounds, the outer loop stops.
                        break;
                    }

                } else {
                    this.result = -8;
                    ReaderLog.writeLog("打开身份证: 失败");
                }
            } catch (Exception e) {
                // An exception, including a length error from parseIdentity, is printed and result
                // keeps its previous code.
                e.printStackTrace();
            }

        } finally {
            // Notified in finally so that authenticate's wait returns even when run ends with an
            // exception.
            synchronized (owner.threadLock) {
                this.owner.threadLock.notifyAll();
            }
        }
    }
}
