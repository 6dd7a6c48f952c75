package com.ixlerel.dev16586.app793254;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the web, podcast and streaming servers that the players' remote tracks are on:
 * serves the files of stubs/www at http://localhost:8642/, the address the track resources name.
 * Runs on this machine only (the start command and the tests start it); the app never calls it.
 */
public final class LocalMediaServer {
    public static final int PORT = 8642;
    private static HttpServer server;

    private LocalMediaServer() { }

    /** Starts serving root once; later calls do nothing. */
    public static synchronized void start(File root) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            exchange.getResponseHeaders().add("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                    : name.endsWith(".html") ? "text/html" : "audio/mpeg");
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
