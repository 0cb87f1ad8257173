package com.renletro.host;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the management server, on 127.0.0.1 and an ephemeral port: it lists the SAM
 * servers it is given, one host:port a line.
 */
public class ManagementServerStandIn implements Closeable {
    private final HttpServer server;

    public ManagementServerStandIn(String... samServers) throws IOException {
        byte[] list = String.join("\n", samServers).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/servers", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(list);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/servers";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
