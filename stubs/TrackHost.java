/*
 * Stand-in for the track host that the bundled playlist's URLs name (http://localhost:8089/): a
 * small HTTP server on the loopback address that serves the files in stubs/tracks/, short silent
 * audio placeholders, and answers 404 for any other path. It runs in-process with the tests and
 * the start.
 */
package com.cydevia.laguonedirection;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

final class TrackHost {
    // The port the bundled playlist's URLs name
    static final int PORT = 8089;

    private TrackHost() {
    }

    // Serves stubs/tracks/ at the given port, 0 for any free one; stop() the server when done
    static HttpServer start(final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final File track = new File("stubs/tracks", exchange.getRequestURI().getPath());
                if (!track.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                    exchange.sendResponseHeaders(200, track.length());
                    final OutputStream body = exchange.getResponseBody();
                    Files.copy(track.toPath(), body);
                    body.close();
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
