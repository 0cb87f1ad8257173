/*
 * Identifies a SAM server by its fixed host and port and carries a mutable delay. The delay is
 * volatile because the cached list is read without locks while measurements rewrite it. equals and
 * hashCode use only host and port, so a server keeps its identity as its priority changes, which
 * is what checkNetwork and serverError rely on to find it. A null host makes equals and hashCode
 * throw.
 */
package com.renletro.reader;

/**
 * One SAM server. Its priority is the measured delay in ms, Integer.MAX_VALUE while it is
 * unreachable or not measured. Servers are equal when host and port are.
 */
public class ReaderServerInfo {
    private final String host;
    private final int port;
    private volatile int priority = Integer.MAX_VALUE;

    public ReaderServerInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public int priority() {
        return priority;
    }

    public ReaderServerInfo priority(int priority) {
        this.priority = priority;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReaderServerInfo && ((ReaderServerInfo) o).host.equals(host)
                && ((ReaderServerInfo) o).port == port;
    }

    @Override
    public int hashCode() {
        return host.hashCode() * 31 + port;
    }

    /**
     * host:port:priority, the form the server list cache keeps.
     */
    @Override
    public String toString() {
        // An unmeasured server prints as hostA:9000:2147483647, and parseServers reads that back
        // as the same priority.
        return host + ":" + port + ":" + priority;
    }
}
