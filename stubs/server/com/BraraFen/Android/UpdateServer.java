/*
 * Stand-in for the game's update servers (updates-hk.example and updates-cn.example), which
 * can't be had here. It serves a folder over HTTP on 127.0.0.1, both hosts alike: a Range of
 * "bytes=a-b" gets 206 and that slice, otherwise the whole file; a folder gets 403, and what it
 * lacks 404. The app's https URLs for those hosts are routed to it; other hosts keep the JDK's
 * handler.
 */
package com.BraraFen.Android;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {
    private static final String PORT = "updateserver.port";

    /** Each request as "host/path" and, when it asks for one, " bytes=a-b". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public UpdateServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path.substring(1) + (range == null ? "" : " " + range));
            File file = new File(root, path.substring(path.indexOf('/', 1)));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(file.isDirectory() ? 403 : 404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            int status = 200;
            if (range != null) {
                // Only a closed "bytes=a-b" is parsed, and the 206 carries no Content-Range, which
                // HTTP requires of a partial response.
                String[] ab = range.substring("bytes=".length()).split("-");
                int end = Math.min(Integer.parseInt(ab[1]) + 1, body.length);
                body = Arrays.copyOfRange(body, Integer.parseInt(ab[0]), end);
                status = 206;
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        routeUpdateHosts();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A JVM takes one URLStreamHandlerFactory, and each Robolectric sandbox loads its own copy
     * of this class: the guard is a system property and the port is read at each call.
     */
    private static void routeUpdateHosts() throws IOException {
        if (System.getProperty(PORT + ".routed") != null) {
            return;
        }
        System.setProperty(PORT + ".routed", "true");
        URL jdkHttps = new URL("https://localhost/");
        URLStreamHandler handler = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (url.getHost().matches("updates-(hk|cn)\\.example")) {
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT) + "/" + url.getHost() + url.getFile()).openConnection();
                }
                return new URL(jdkHttps, url.toExternalForm()).openConnection();
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
    }
}
