/*
 * Serves HTTP on the loopback address at a port the system picks. Each POST's body and Cookie
 * header are kept, then answered with the current status and answer. When built to hold, every
 * POST waits until release is counted down once. Other requests, such as HEAD, get 200 with no
 * body.
 */
package com.dorviza.mfu.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server on localhost for the tests: HEAD answers 200, each POST is kept and
 * answered with status and answer, after release is counted down when the server holds.
 */
public class TestServer {
    public volatile int status = 200;
    public volatile String answer = "ok";
    public final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    public final List<String> cookies = new CopyOnWriteArrayList<>();
    public final CountDownLatch release;
    private final HttpServer server;

    public TestServer(boolean hold) throws IOException {
        // A count of 1 makes await block until the test counts down; a count of 0 lets await
        // return at once.
        release = new CountDownLatch(hold ? 1 : 0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply = new byte[0];
            int code = 200;
            if ("POST".equals(exchange.getRequestMethod())) {
                bodies.add(body);
                // String.valueOf turns a missing header into "null".
                cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                reply = answer.getBytes(StandardCharsets.UTF_8);
                code = status;
            }
            // A length of -1 tells HttpServer there is no body; an empty answer is sent that way.
            exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/upload";
    }
}
