/*
 * Serves fixed bodies over loopback for tests. A paused body sends its first half, flushes, and
 * then waits on one shared latch, so a test can observe a response cut midway. close opens the
 * latch before stopping, so no handler stays blocked; once it is open, later pauses do not wait.
 */
package com.ixlerel.dev16586.app793254;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** A loopback HTTP server for the tests: fixed bodies, and one that waits half way. */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    final CountDownLatch release = new CountDownLatch(1);

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body at path; with pause, the second half waits for release. */
    TestServer serve(String path, String type, byte[] body, boolean pause) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The full length is announced even when paused: a 7-byte body goes out as 3 bytes,
            // then 4 after release.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (pause) {
                    release.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        return this;
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
