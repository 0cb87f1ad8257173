/*
 * Holds a single per-process service, made by getManager. The first call to setManagerInfo loads
 * the cached list from SharedPreferences and starts a daemon NetworkCheckThread; later calls only
 * replace the settings. getService fetches host:port lines from the management server and times a
 * TCP connect to each server, then swaps the new list in. fastServer picks the lowest delay,
 * serverError marks a server unreachable, and saveToCache writes host:port:delay lines that
 * loadCache reads back. The static context must be set before setManagerInfo or saveToCache,
 * because both reach SharedPreferences through it.
 */
package com.renletro.reader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renletro.http.HttpExecutor;
import com.renletro.http.HttpResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of SAM servers: fetched from the management server, their delays measured, the
 * fastest picked, failed ones marked, the list cached. One per process; NetworkCheckThread keeps
 * it fresh in the background.
 */
public class ReaderManagerService {
    public static final String TAG = "ReaderManagerService";
    private static final String CACHE_KEY = "servers";
    private static final int CONNECT_TIMEOUT = 3000;
    /**
     * Set by OtgReaderDriver; read by NetworkCheckThread and the cache.
     */
    static Context context;
    private static ReaderManagerService manager;

    volatile boolean stopped = false;
    long lastServiceRefresh = 0;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
     */
    long serviceRefreshInterval = 30 * 60 * 1000L;
    long lastNetworkCheck = 0;
    /**
     * 5 × 60 × 1000 = 300,000 ms, which is five minutes.
     */
    long networkCheckInterval = 5 * 60 * 1000L;
    final Object checkLock = new Object();

    private ManagerInfo managerInfo;
    private NetworkCheckThread checkThread;
    // replaced whole, never changed in place, so readers need no lock
    private volatile List<ReaderServerInfo> servers = new ArrayList<ReaderServerInfo>();

    public static synchronized ReaderManagerService getManager() {
        if (manager == null) {
            manager = new ReaderManagerService();
        }
        return manager;
    }

    /**
     * The first call loads the cached list and starts the background check.
     */
    public synchronized ReaderManagerService setManagerInfo(ManagerInfo info) {
        // The settings are replaced on every call, but the cache is loaded and the thread started
        // only once, because checkThread stays non-null afterwards.
        this.managerInfo = info;
        if (checkThread == null) {
            loadCache();
            checkThread = new NetworkCheckThread(this);
            // As a daemon thread, it does not keep the process alive on its own.
            checkThread.setDaemon(true);
            checkThread.start();
        }
        return this;
    }

    public List<ReaderServerInfo> servers() {
        return servers;
    }

    /**
     * Fetches the list, one host:port a line, when forced or when none is known, then measures it.
     */
    public synchronized void getService(boolean force) {
        // Without force, any non-empty list stops the fetch, including one loaded from the cache.
        if (!force && !servers.isEmpty())
            return;
        try {
            HttpResponse response = HttpExecutor.execute(HttpExecutor.newRequest()
                    .url(managerInfo.serviceUrl())
                    .addParam("ACCESS_ACCOUNT", values(managerInfo.accessAccount()))
                    .addParam("DEVICE_SN", values(managerInfo.deviceSn())));
            // Every entry is measured before the list is published, so readers never see the new
            // list unmeasured. The method lock is held throughout, and each unreachable server can
            // take up to 3000 ms.
            List<ReaderServerInfo> list = parseServers(response.getText());
            for (ReaderServerInfo server : list) {
                measure(server);
            }
            servers = list;
        } catch (Exception e) {
            // Any failure is logged here, including a bad port number in the reply, and because
            // the assignment above was never reached, the old list stays in place.
            ServiceLog.write(TAG, "获取服务器列表失败: " + e);
        }
    }

    /**
     * Measures the connect time of every server, or of that one alone when it is not null.
     */
    public void checkNetwork(ReaderServerInfo only) {
        // This takes no lock. It walks whichever list is current and updates the priorities in
        // place on those shared objects, matching `only` by host and port.
        for (ReaderServerInfo server : servers) {
            if (only == null || only.equals(server)) {
                measure(server);
            }
        }
    }

    /**
     * The server with the lowest delay, fetching the list first when none is known.
     */
    public ReaderServerInfo fastServer() {
        // This may block on the network while it fetches and measures the list, but only when the
        // list is empty.
        getService(false);
        ReaderServerInfo fastest = null;
        for (ReaderServerInfo server : servers) {
            // The comparison is strict, so among servers with equal delays the first one in the
            // list wins. If every server is at Integer.MAX_VALUE the first one is still returned,
            // and an empty list gives null.
            if (fastest == null || server.priority() < fastest.priority()) {
                fastest = server;
            }
        }
        return fastest;
    }

    public void serverError(ReaderServerInfo server, int code) {
        ServiceLog.write(TAG, "服务器错误 " + server + ": " + code);
        for (ReaderServerInfo known : servers) {
            if (known.equals(server)) {
                // Every entry equal to the server by host and port is set to Integer.MAX_VALUE, so
                // fastServer passes over it until a later measurement sets a real delay.
                known.priority(Integer.MAX_VALUE);
            }
        }
    }

    public void saveToCache() {
        StringBuilder text = new StringBuilder();
        for (ReaderServerInfo server : servers) {
            // Each entry is written as its toString, host:port:priority, one to a line, so the
            // cache keeps the measured delays.
            text.append(server).append('\n');
        }
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                .putString(CACHE_KEY, text.toString()).apply();
    }

    void loadCache() {
        // With no cached value, "" splits into a single empty piece that has no colon, so the list
        // comes out empty.
        servers = parseServers(context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getString(CACHE_KEY, ""));
    }

    public boolean isNetWorkEnable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The priority becomes the milliseconds a TCP connect took, and the socket is closed straight
     * away by try-with-resources. A connect that takes 42 ms sets priority 42, while a failure or
     * the 3000 ms timeout sets Integer.MAX_VALUE.
     */
    private static void measure(ReaderServerInfo server) {
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.host(), server.port()), CONNECT_TIMEOUT);
            server.priority((int) (System.currentTimeMillis() - start));
        } catch (IOException e) {
            server.priority(Integer.MAX_VALUE);
        }
    }

    /**
     * Lines of host:port, with the delay as a third part where the cache kept one.
     */
    private static List<ReaderServerInfo> parseServers(String text) {
        List<ReaderServerInfo> list = new ArrayList<ReaderServerInfo>();
        // Splitting on any whitespace lets both newlines and spaces separate entries. A piece with
        // fewer than two colon parts is skipped, and a port that is not a number throws
        // NumberFormatException to the caller.
        for (String line : text.split("\\s+")) {
            String[] parts = line.split(":");
            if (parts.length < 2)
                continue;
            ReaderServerInfo server = new ReaderServerInfo(parts[0], Integer.parseInt(parts[1]));
            // Only cached lines have a third part; a fetched line keeps Integer.MAX_VALUE until it
            // is measured.
            if (parts.length > 2)
                server.priority(Integer.parseInt(parts[2]));
            list.add(server);
        }
        return list;
    }

    private static String[] values(String value) {
        // A null setting becomes an empty array rather than a one-element array holding null.
        return value == null ? new String[0] : new String[] { value };
    }
}
