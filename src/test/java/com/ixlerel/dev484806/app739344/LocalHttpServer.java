/*
 * Serves in-memory responses over HTTP on the loopback interface. serve() registers a body and a
 * content type for a path and returns its URL, and a single handler answers every request from
 * those maps. slowDown() spreads a body out over time. takeAllRequests() installs a default
 * ProxySelector, so requests that consult it come here. close() puts the earlier selector back and
 * stops the server, so each test needs its own instance and must close it.
 */
package com.ixlerel.dev484806.app739344;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves fixed bodies on 127.0.0.1 for the tests; an unknown path answers 404. */
public class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * The maps are concurrent because the test thread writes them while the server's thread reads
     * them in the handler.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Milliseconds to sleep after each 1024-byte write, per path; a path with no entry is sent
     * without pauses.
     */
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    /**
     * The default selector from before takeAllRequests(); while it is null, close() leaves the
     * default alone.
     */
    private ProxySelector systemProxy;

    public LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context on "/" catches every path, and the path alone picks the body. A request that
        // comes through the proxy carries a full URL in its request line, yet it finds the same
        // entry.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 tells HttpServer that no body follows.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            // The full length is announced before the piecewise writes below.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                long delay = delays.getOrDefault(path, 0L);
                // Example: a 3000-byte body goes out as 1024, 1024 and 952 bytes, each flushed and
                // followed by the delay if one is set.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                }
            } catch (InterruptedException | IOException ignored) {
                // the client went away
            }
        });
        server.start();
    }

    public String serve(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        types.put(path, contentType);
        // Serving the same path again replaces its body, and the next request gets the new one.
        return url(path);
    }

    public String serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sleeps this long after each KiB of the body, so that a download can be caught running. */
    public void slowDown(String path, long millisPerKib) {
        // Takes effect from the next request of that path and stays in place when the path is
        // served again.
        delays.put(path, millisPerKib);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Makes this server the proxy of every request, so that the shipped URLs (on example.com) reach
     * it and it serves their paths; {@link #close()} undoes it.
     */
    public void takeAllRequests() {
        systemProxy = ProxySelector.getDefault();
        // The same single HTTP proxy at this server is returned for every URI, loopback ones
        // included, so the host and port of a shipped URL do not matter.
        final List<Proxy> local = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return local;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Override
    public void close() {
        // Restores only what takeAllRequests() replaced; stop(0) then closes the server without
        // waiting for open exchanges.
        if (systemProxy != null) {
            ProxySelector.setDefault(systemProxy);
        }
        server.stop(0);
    }
}
