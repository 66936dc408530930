/*
 * Runs the JDK's built-in HttpServer on the loopback interface with a fixed response for each path
 * prefix. The prefixes cover an M3U list whose entries are relative paths on this server, the
 * given hit audio under /hits/, the status page, and a radio body of zero bytes. Tests open it in
 * try-with-resources so close() stops it. Port 0 picks a free port, which url() reports.
 */
package com.lanrimex.kpopmp3offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The demo server on this machine that the playlists' remote tracks point at: a remote M3U
 * playlist of two downloadable hits, and a live stream with its server's 7.html status page.
 */
final class LoopbackServer implements AutoCloseable {
    /**
     * The port that the shipped track arrays name.
     */
    static final int DEMO_PORT = 18087;
    static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Live Song, Part 2</body></html>";

    private final HttpServer server;

    LoopbackServer(int port, byte[] hitAudio) throws IOException {
        // A backlog of 0 leaves the connection queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve("/hits.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:2,Hit One\nhits/1.ogg\n#EXTINF:2,Hit Two\nhits/2.ogg\n".getBytes(StandardCharsets.UTF_8));
        // Contexts match by path prefix, so both hits/1.ogg and hits/2.ogg return the same bytes.
        serve("/hits/", "audio/ogg", hitAudio);
        serve("/7.html", "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
        // Lacking the Ogg signature, this body is measured by DeviceHost as a live stream.
        serve("/radio", "audio/mpeg", new byte[4096]);
        server.start();
    }

    void serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Sends a fixed Content-Length, and closing the body stream completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    /**
     * Serves audio a kilobyte every 50 ms, five seconds in all, so that a download of it can be
     * cancelled midway.
     */
    void serveSlowly(String path) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send a chunked body of unknown length, so the client
            // cannot know the end in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; ++i) {
                    out.write(new byte[1024]);
                    out.flush();
                    // A hundred 1 KB writes at 50 ms each, 100 KB in all. Write or sleep failures
                    // just end the handler.
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // The client hung up.
            }
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges to finish.
        server.stop(0);
    }
}
