/*
 * Drives a card reader attached through ReaderConnection and reads identity cards by relaying
 * between the reader and a remote SAM server. searchCard starts a helper thread that runs
 * connectWithRetry. Each attempt, in authenticate, reads the reader uid to register the device
 * with the manager service, then starts a TransactionThread and waits on threadLock until that
 * thread signals completion. The transaction hands decrypted card data to the callback through
 * parseIdentity. The remaining methods send single reader commands (uid, SIM power, APDU transmit)
 * and require the state set by open.
 */
package com.renletro.reader;

import android.content.Context;
import android.util.Log;

import com.renletro.icardreader.apdu.CardDevice;
import com.renletro.message.Packet;
import com.renletro.log.HexUtil;
import com.renletro.log.IdCardParser;
import com.renletro.reader.crypto.CardCrypto;

import java.io.IOException;
import java.util.Map;

public class OtgReaderDriver implements CardDevice {
    ReaderManagerService service;
    ReaderCallback callback;
    /**
     * Shared with TransactionThread, which notifies it when a transaction ends so that
     * authenticate can stop waiting.
     */
    Object threadLock = new Object();
    /**
     * Guards service: connectWithRetry waits on it while service is null, and authenticate
     * notifies it after setting service.
     */
    private Object serviceLock = new Object();
    private ReaderConnection connection = null;
    private RetryPolicy retryPolicy;
    CardStateListener stateListener;
    ManagerInfo managerInfo;

    private byte[] key;
    /**
     * Delay from the latest transaction, read by the search thread after connectWithRetry;
     * searchCard resets it to -1 before each search.
     */
    long netDelay;

    public OtgReaderDriver(Context context, ReaderCallback callback,
                           CardStateListener cardListener, RetryPolicy retryPolicy, ManagerInfo managerInfo) {
        this.callback = callback;
        this.stateListener = cardListener;
        this.retryPolicy = retryPolicy;
        this.managerInfo = managerInfo;
        this.connection = new ReaderConnection(context);
        ReaderManagerService.context = context;
        initService();
        // Key used by parseIdentity to decrypt card data.
        this.key = HexUtil.hexToBytes(managerInfo.key());
    }

    private void initService() {
        this.service = ReaderManagerService.getManager().setManagerInfo(this.managerInfo);
        if (this.stateListener != null) {
            // The listener sees state 0 and then state 4 once the service has been obtained.
            this.stateListener.stateChanged(0);
            this.stateListener.stateChanged(4);
        }
    }

    public void disconnect() {
        this.connection.close();
    }

    public String readUid() throws IOException {
        this.checkConnected();
        Packet req = new Packet().setCommand((byte) 0x28)
                .setSubCommand((byte) 0).setTail((byte) 0x28);
        Packet res = this.connection.exchange(req);
        if (res == null) {
            // A missing reply gives null, while a reply without a body gives an empty string;
            // authenticate treats both alike.
            return null;
        }
        String uid = "";
        byte[] body = res.getBody();
        if (body != null) {
            // Each body byte adds two uppercase hex digits. For example, 0x3A adds "3A", so a
            // 5-byte body gives 10 characters.
            for (byte b : body) {
                uid += String.format("%02X", b & 0xFF);
            }
        }
        return uid;
    }

    public int open() {
        if (this.connection.connect()) {
            // State 3 is the value checkConnected requires before any reader command.
            this.connection.setState(3);
            return 0;
        } else {
            this.connection.setState(0);
            return -1;
        }
    }

    private void checkConnected() throws IOException {
        if (this.connection == null || this.connection.getState() != 3) {
            if (connection != null)
                ReaderLog.writeLog("reader state: " + connection.getState());
            else
                ReaderLog.writeLog("reader null");
            throw new IOException("阅读器未连接");
        }
    }

    public int searchCard(long maxWaitTime) throws IOException {
        // result[0] starts at -5, which is what the caller gets if the search thread has not
        // finished within maxWaitTime.
        final int[] result = new int[] { -5, 0 };
        final Object lock = new Object();
        synchronized (lock) {
            this.netDelay = -1L;
            // The thread is started while this method holds lock, so its notify cannot run until
            // the wait below has released the lock.
            new OtgDriverCardSearchThread(this, result, lock).start();

            try {
                // A maxWaitTime of 0 waits until the thread notifies, because Object.wait(0) has
                // no timeout.
                lock.wait(maxWaitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result[0];
    }

    final int connectWithRetry() {
        int retryCount = 0;

        ReaderSession.getInstance().begin();
        try {
            synchronized (this.serviceLock) {
                // If service is still null, this blocks until something notifies serviceLock.
                if (null == this.service) {
                    this.serviceLock.wait();
                }
            }

            if (this.service == null) {
                return -10;
            } else {
                int res = this.authenticate();
                // -8 (card open failed), -10 (no usable server) and -11 (server answered with code
                // 1) are returned without retrying; other failures go to the retry loop.
                if (res != -8 && res != -10 && res != -11) {
                    if (res == 0) {
                        return res;
                    } else {
                        do {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException ignored) {
                            }

                            // tryAgain receives the retry number, starting at 1. For example, a
                            // policy that accepts 1 and 2 allows three authenticate calls in
                            // total, 50 ms apart; a null policy allows none.
                            if (this.retryPolicy == null
                                    || !this.retryPolicy.tryAgain(retryCount + 1)) {
                                return res;
                            }

                            res = this.authenticate();
                            if (res == -8 || res == -10 || res == -11) {
                                return res;
                            }

                            if (res == 0) {
                                return res;
                            }

                            ++retryCount;
                        } while (true);
                    }
                } else {
                    return res;
                }
            }
        } catch (InterruptedException e) {
            Log.e("OTGReaderDrvier", "", e);
            ReaderLog.writeLog(e.getMessage());
            return -10;
        }
    }

    private int authenticate() {
        if (this.connection == null) {
            return -1;
        } else {
            StateNotifier notifier = new StateNotifier(this.stateListener);
            TransactionThread queryTask = new TransactionThread(this,
                    this.connection, notifier);

            try {
                // If the reader cannot be read, the exception is logged below and the transaction
                // still runs with the previous device serial.
                String uid = this.readUid();
                if (uid == null || uid.length() == 0) {
                    // An empty or missing uid is replaced by ten F characters so that deviceSn
                    // still receives a value.
                    uid = "FFFFFFFFFF";
                }

                if (this.managerInfo != null) {
                    this.service = ReaderManagerService.getManager()
                            .setManagerInfo(this.managerInfo.deviceSn(uid));
                    ReaderLog.setLogPrefix(this.managerInfo.deviceSn());
                }

                synchronized (this.serviceLock) {
                    // Wakes any connectWithRetry caller that is blocked on a null service.
                    this.serviceLock.notifyAll();
                }
            } catch (Exception e) {
                Log.e("OTGReaderDrvier", "", e);
                ReaderLog.writeLog(e.getMessage());
            }

            try {
                // Started under the lock: the thread's notify needs it, so it cannot fire before
                // wait() releases it.
                synchronized (this.threadLock) {
                    queryTask.start();
                    this.threadLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // connection.release and notifier.finish run whether or not the wait was
                // interrupted, so they run after every attempt.
                this.connection.release();
                notifier.finish();
            }

            // getElapsed falls back to the server delay when the relay did not time an A4 round
            // trip.
            this.netDelay = queryTask.getElapsed();
            return queryTask.getResult();
        }
    }

    void parseIdentity(Packet res) {
        // Decryption uses the key parsed in the constructor; a null result is rejected by the
        // length check below.
        byte[] data = new CardCrypto().decrypt(res.getBody(), this.key);
        // 256 bytes of card text start at offset 3
        if (data == null || data.length < 3 + 256) {
            throw new IllegalArgumentException("card data too short");
        }
        byte[] text = new byte[256];
        System.arraycopy(data, 3, text, 0, text.length);

        Map info = IdCardParser.parseIdCard(text, null);
        if (this.callback != null) {
            this.callback.idInfoText(text);
            this.callback.idInfo(info);
        }

        // photo length is stored little-endian at offset 260, photo data follows at 262
        if (data.length < 262) {
            throw new IllegalArgumentException("card data too short");
        }
        // Example: bytes 0x00 and 0x04 give 0 + (4 << 8) = 1024 bytes of photo.
        int length = (data[260] & 0xFF) + ((data[261] & 0xFF) << 8);
        // Rejects a length that would read past the decrypted data, which keeps the arraycopy
        // below in range.
        if (length > data.length - 262) {
            throw new IllegalArgumentException("photo length exceeds card data");
        }
        byte[] photo = new byte[length];
        System.arraycopy(data, 262, photo, 0, photo.length);
        if (this.callback != null) {
            this.callback.idImage(photo);
        }
    }

    public byte[] readSimCard() throws IOException {
        this.checkConnected();
        Packet req = new Packet().setCommand((byte) 0x11).setSubCommand((byte) 0)
                .setTail((byte) 0x11);
        Packet res = this.connection.exchange(req);
        // A reply whose sub-command is non-zero counts as a failure, the same as no reply at all.
        if (res != null && res.getSubCommand() == 0) {
            return res.getBody();
        } else {
            throw new IOException("SIM卡上电失败");
        }
    }

    /**
     * Powers the SIM on again through readSimCard; a failure is only logged.
     */
    @Override
    public void cardPowerOn() {
        try {
            readSimCard();
        } catch (IOException e) {
            ReaderLog.writeLog(e.getMessage());
        }
    }

    @Override
    public byte[] transmitCard(byte[] part) throws IOException {
        this.checkConnected();
        // The APDU bytes travel as the packet body, and unlike the other commands no tail is set.
        Packet req = new Packet().setCommand((byte) 0x12).setSubCommand((byte) 0)
                .setBody(part);
        Packet res = this.connection.exchange(req);
        if (res != null && res.getSubCommand() == 0) {
            return res.getBody();
        } else {
            throw new IOException("TransmitCard失败");
        }
    }

    public void powerOffCard() throws IOException {
        this.checkConnected();
        Packet req = new Packet().setCommand((byte) 0x13).setSubCommand((byte) 0)
                .setTail((byte) 0x13);
        // The reply is ignored.
        this.connection.exchange(req);
    }
}
