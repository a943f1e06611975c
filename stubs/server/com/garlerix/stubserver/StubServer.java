/*
 * Every HTTP request goes through handle, which logs "METHOD path", merges the query string and
 * the urlencoded or multipart body into one form map, collapses repeated slashes and passes the
 * request to Backend, turning any thrown exception into a 500 reply. The constructor starts the
 * WebSocket side first and waits until its port accepts connections before the HTTP server opens.
 * stop shuts both down and deletes the temporary upload directory.
 */
package com.garlerix.stubserver;

/*
 * Stand-in for the outside services the driver app talks to: the ride backend's REST API
 * (https://api.rideapp.example), Pusher's WebSocket service and Google's Directions API.
 * One small program on 127.0.0.1 with an in-memory store seeded from stubs/server/seed.json;
 * Backend.java holds the endpoints and the tariff, PusherServer.java the WebSocket side.
 * Run: java com.garlerix.stubserver.StubServer [httpPort [pusherPort [seedPath]]] (default 8089 8090).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private final HttpServer http;
    private final ExecutorService executor;
    private final PusherServer pusher;
    private final Backend backend;
    private final Path imageDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Starts on free ports with the default seed file. */
    public static StubServer start() throws Exception {
        return start(0, 0, DEFAULT_SEED);
    }

    /** Starts on the given ports (0 = any free port) with the given seed file. */
    public static StubServer start(int httpPort, int pusherPort, String seedPath) throws Exception {
        return new StubServer(httpPort, pusherPort, seedPath);
    }

    private StubServer(int httpPort, int pusherPort, String seedPath) throws Exception {
        byte[] seed = Files.readAllBytes(Paths.get(seedPath));
        if (pusherPort == 0) {
            try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
                pusherPort = s.getLocalPort();
            }
        }
        pusher = new PusherServer(pusherPort);
        pusher.start();
        awaitListening(pusherPort);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        imageDir = Files.createTempDirectory("stub-images");
        backend = new Backend(seed, pusher, imageDir, this::apiBase);
        http.start();
    }

    private void awaitListening(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Thread.sleep(20);
            if (pusher.startError != null) throw new IOException("Pusher stand-in failed to start", pusher.startError);
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return; // listening; the probe never completes a WebSocket handshake, so it is not counted
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) throw new IOException("Pusher stand-in did not start on " + port, e);
            }
        }
    }

    public String apiBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String pusherHost() {
        return "127.0.0.1:" + pusher.getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            pusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (java.util.stream.Stream<Path> files = Files.list(imageDir)) {
            for (Path f : (Iterable<Path>) files::iterator) Files.deleteIfExists(f);
            Files.deleteIfExists(imageDir);
        } catch (IOException e) {
            imageDir.toFile().deleteOnExit();
        }
    }

    /** Marks a bKash transaction id as paid with the given amount; it can be redeemed once. */
    public void registerPaidBkash(String transactionId, String amount) {
        backend.registerPaidBkash(transactionId, amount);
    }

    /** "METHOD /path" of every HTTP request so far, in order; the path as sent, without the query. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** WebSocket connections opened so far. */
    public int pusherConnections() {
        return pusher.opened.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        // toString keeps a leading "//" that getPath would read as an authority.
        String raw = ex.getRequestURI().toString();
        int q = raw.indexOf('?');
        String rawPath = q < 0 ? raw : raw.substring(0, q);
        String method = ex.getRequestMethod().toUpperCase();
        requests.add(method + " " + rawPath);
        Backend.Reply reply;
        try {
            Map<String, String> form = parseForm(q < 0 ? "" : raw.substring(q + 1));
            Map<String, Backend.Upload> files = new HashMap<>();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, form, files);
            } else if (body.length > 0) {
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String path = rawPath.replaceAll("/{2,}", "/");
            reply = backend.handle(method, path, form, files, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            reply = Backend.error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        ex.getResponseBody().write(reply.body);
        ex.close();
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static void parseMultipart(byte[] body, String type, Map<String, String> form, Map<String, Backend.Upload> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) throw new IllegalArgumentException("multipart body without boundary");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            start += 2;
            int next = indexOf(body, delim, start), headerEnd = indexOf(body, blank, start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = attribute(headers, "name"), filename = attribute(headers, "filename");
            String lower = headers.toLowerCase();
            if (filename != null || (lower.contains("content-type:") && !lower.contains("text/plain"))) {
                files.put(name, new Backend.Upload(filename, content));
            } else if (name != null) {
                form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("(?i)[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        int pusherPort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        StubServer server = start(httpPort, pusherPort, args.length > 2 ? args[2] : DEFAULT_SEED);
        System.out.println("Stand-in server running. Pass these to the app:");
        System.out.println("-Drideapp.api=" + server.apiBase() + " -Drideapp.pusher=" + server.pusherHost());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
