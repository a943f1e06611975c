package com.garlerix.stubserver;

/*
 * Stand-in for Pusher's hosted WebSocket service (protocol 7, as spoken by pusher-java-client
 * 1.8.2): connection_established on open, subscribe -> subscription_succeeded, ping -> pong, and
 * server events {"event","channel","data"} whose data is a JSON string. Any path and app key are
 * accepted; no private or presence channel auth.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.WebSocketImpl;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class PusherServer extends WebSocketServer {
    private static final ObjectMapper M = new ObjectMapper();
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    final AtomicInteger opened = new AtomicInteger();
    volatile Exception startError;
    /*
     * After writing to a connection, the library's selector thread sets it back to read-only
     * interest; a write demand made meanwhile from another thread (a reply from onMessage, a push)
     * is then lost and its frame stays queued. Every 100 ms, each connection with frames still
     * queued is demanded again; a demand for a queue about to be written anyway costs nothing.
     */
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pusher-stub-flush");
        t.setDaemon(true);
        return t;
    });

    PusherServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        flusher.scheduleWithFixedDelay(this::flushStuck, 100, 100, TimeUnit.MILLISECONDS);
    }

    private void flushStuck() {
        List<WebSocket> all;
        synchronized (connections()) {
            all = new ArrayList<>(connections());
        }
        for (WebSocket ws : all) {
            if (!((WebSocketImpl) ws).outQueue.isEmpty()) onWriteDemand(ws);
        }
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        flusher.shutdownNow();
        super.stop(timeout);
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        subscriptions.put(ws, ConcurrentHashMap.newKeySet());
        int n = opened.incrementAndGet();
        ObjectNode data = M.createObjectNode().put("socket_id", n + "." + (100000 + n)).put("activity_timeout", 120);
        send(ws, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        subscriptions.remove(ws);
    }

    @Override
    public void onMessage(WebSocket ws, String message) {
        try {
            JsonNode msg = M.readTree(message);
            JsonNode data = msg.path("data");
            if (data.isTextual()) data = M.readTree(data.asText());
            String channel = data.path("channel").asText(null);
            Set<String> subs = subscriptions.get(ws);
            switch (msg.path("event").asText()) {
                case "pusher:subscribe":
                    if (channel != null && subs != null) {
                        subs.add(channel);
                        send(ws, "pusher_internal:subscription_succeeded", channel, "{}");
                    }
                    break;
                case "pusher:unsubscribe":
                    if (subs != null) subs.remove(channel);
                    break;
                case "pusher:ping":
                    send(ws, "pusher:pong", null, "{}");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            send(ws, "pusher:error", null, M.createObjectNode().put("message", String.valueOf(e.getMessage())).put("code", 4200).toString());
        }
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        if (ws == null) startError = e;
    }

    /** Sends an event to every connection subscribed to the channel; data is a JSON text. */
    void push(String channel, String event, String data) {
        for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
            if (e.getValue().contains(channel) && e.getKey().isOpen()) send(e.getKey(), event, channel, data);
        }
    }

    private static void send(WebSocket ws, String event, String channel, String data) {
        ObjectNode o = M.createObjectNode().put("event", event);
        if (channel != null) o.put("channel", channel);
        ws.send(o.put("data", data).toString());
    }
}
