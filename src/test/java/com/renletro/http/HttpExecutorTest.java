/*
 * Tests the http helpers. A local HttpServer echoes the method, the raw query and the body to
 * check how GET and POST parameters are encoded and how the reply is decoded as UTF-8.
 * ByteConverter is checked in both byte orders and with out-of-range bounds.
 * ObjectFormatter.describe is checked on a small bean, and formatDate and formatNumber are checked
 * from four threads at once.
 */
package com.renletro.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HttpExecutorTest {
    @Test
    public void getAndPostWithParameters() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The echo is the method, the raw query and the body separated by spaces, plus a
            // non-ASCII suffix, so the assertions see exactly what was sent and whether the reply
            // text was decoded as UTF-8.
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body
                    + " 中文").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        try {
            HttpRequest get = HttpExecutor.newRequest().url(url + "?a=1").addParam("b", "x y").addParam("b", "z");
            // For GET, the parameters are appended to the existing query with '&', a space becomes
            // '+', and a repeated name is sent twice. The body is empty, which is why two spaces
            // come before the suffix.
            assertEquals("GET a=1&b=x+y&b=z  中文", HttpExecutor.execute(get).getText());

            HttpRequest post = HttpExecutor.newRequest().url(url).addParam("c", "1&2");
            // The method is a public field that is set directly; the first request shows that GET
            // is the default.
            post.method = HttpMethod.POST;
            // With no query string, getRawQuery returns null, which prints as "null". The form
            // body starts with '&', and the '&' inside the value is encoded as %26.
            assertEquals("POST null &c=1%262 中文", HttpExecutor.execute(post).getText());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void byteConverterInBothOrders() {
        // true gives big-endian order and false gives little-endian.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ByteConverter.intToBytes(0x01020304, true));
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, ByteConverter.intToBytes(0x01020304, false));
        assertEquals(0x0102, ByteConverter.bytesToInt(true, 0, 2, (byte) 1, (byte) 2));
        assertEquals(0x0201, ByteConverter.bytesToInt(false, 0, 2, (byte) 1, (byte) 2));
        // a begin past the end starts at 0, and a length past the end stops there
        assertEquals(0x0201, ByteConverter.bytesToInt(false, 5, 9, (byte) 1, (byte) 2));
        // 0xFF comes back as 255 rather than -1, so bytes are read as unsigned.
        assertEquals(0xFF, ByteConverter.bytesToInt(false, 0, 1, (byte) 0xFF));
    }

    /**
     * describe lists the bean through its getters, so getMap, getItems and getName appear as map,
     * items and name.
     */
    public static class Bean {
        public Map<String, Object> getMap() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("k", 1.23456);
            return map;
        }

        public List<String> getItems() {
            return List.of("a", "b");
        }

        public String getName() {
            return "n";
        }
    }

    @Test
    public void objectFormatterDescribesABean() throws Exception {
        String text = ObjectFormatter.describe(new Bean());
        // The order of properties is not fixed, so the test checks only the "(Class=" prefix, the
        // closing parenthesis and that each property appears.
        assertTrue(text, text.startsWith("(Class=" + Bean.class.getName() + ", ") && text.endsWith(")"));
        // The double 1.23456 appears as 1.235, rounded to three decimals.
        for (String property : new String[] { ", items=[a, b]", ", map={k=1.235}", ", name=n" })
            assertTrue(text, text.contains(property));
        // null gives an empty string, and a plain number gives its own text.
        assertEquals("", ObjectFormatter.describe(null));
        assertEquals("5", ObjectFormatter.describe(5));
    }

    @Test
    public void formattingFromSeveralThreadsAtOnce() throws Exception {
        Date date = new GregorianCalendar(2024, 0, 2, 13, 5).getTime();
        List<Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>();
        for (String pattern : new String[] { "yyyy-MM-dd", "HH:mm dd/MM/yyyy", "yyyyMMdd", "MM.dd" }) {
            // The expected text comes from a new SimpleDateFormat on the test thread; the tasks
            // then compare ObjectFormatter's output against it from several threads at once.
            String expected = new SimpleDateFormat(pattern).format(date);
            tasks.add(() -> {
                // 5000 rounds per task give the threads many chances to interleave, so shared
                // formatter state would show up as a wrong result.
                for (int i = 0; i < 5000; i++)
                    if (!expected.equals(ObjectFormatter.formatDate(date, pattern))
                            || !"1234.568".equals(ObjectFormatter.formatNumber(1234.56789)))
                        return false;
                return true;
            });
        }
        // Four threads for four tasks let them all run at once, and invokeAll waits until every
        // task has finished.
        for (Future<Boolean> result : Executors.newFixedThreadPool(4).invokeAll(tasks))
            assertTrue(result.get());
    }
}
