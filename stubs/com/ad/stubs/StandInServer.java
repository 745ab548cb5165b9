/*
 * STAND-IN, not part of the SDK: a small local ad server on 127.0.0.1, for the README example,
 * the tests and trying the SDK by hand. It stands in for the servers that can't be had here (ad
 * server, remote config server, analytics and data-collection endpoints).
 * A GET or HEAD for a file of its folder gets that file (VAST documents, media, config JSON; byte
 * ranges are served). Every other request (tracking and error pings, analytics and
 * data-collection posts) gets 204 No Content. Each request is recorded: method, path and query,
 * headers and body.
 * Run: java stubs/com/ad/stubs/StandInServer.java <folder> <port>   (prints each request)
 * In a test: new StandInServer(folder, 0).start(); getBaseUrl(); getRequests(); stop().
 */
package com.ad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String pathAndQuery;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String pathAndQuery, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.pathAndQuery = pathAndQuery;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + pathAndQuery + " (" + body.length + " bytes)";
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private Consumer<Request> onRequest = r -> { };

    /** A null folder serves no files. Port 0 takes a free port. */
    public StandInServer(File folder, int port) throws IOException {
        this.folder = folder == null ? null : folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()),
                Map.copyOf(exchange.getRequestHeaders()), exchange.getRequestBody().readAllBytes());
        requests.add(request);
        onRequest.accept(request);
        File file = folder == null ? null : new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean read = request.method.equals("GET") || request.method.equals("HEAD");
        if (!read || file == null || !file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int status = m != null && m.matches() ? 206 : 200;
        if (request.method.equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: StandInServer <folder> <port>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]), Integer.parseInt(args[1]));
        server.onRequest = r -> System.out.println(r + " " + r.headers + (r.body.length > 0 ? "\n" + r.bodyText() : ""));
        server.start();
        System.out.println("Serving " + server.folder + " at " + server.getBaseUrl());
    }
}
