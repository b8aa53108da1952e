/*
 * Part of the replacement server (see ReplacementServer): stands in for the Pusher service. A WebSocket
 * (Java-WebSocket, as shipped with pusher-java-client 1.8.2) speaking the Pusher protocol that client
 * expects: pusher:connection_established with a socket id, pusher:subscribe (private channels need the
 * signature the server's auth_pusher endpoint made), pusher:unsubscribe, pusher:ping, and channel events.
 */
package com.solberix.tracker.server;

import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PusherSocket extends WebSocketServer {

    /** The key the app connects with (UserAccountEngine's production key). */
    static final String APP_KEY = "PRODUCTION_PUSHER_KEY_PLACEHOLDER";

    private final String secret;
    private final Map<WebSocket, String> socketIds = new HashMap<>();
    private final Map<WebSocket, Set<String>> channels = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    PusherSocket(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        secret = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** Starts listening and waits until the port is bound. */
    void begin() {
        start();
        for (int i = 0; i < 500 && getPort() <= 0; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void end() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The auth string for a socket and channel, as auth_pusher hands it to the app. */
    String sign(String socketId, String channel) throws Exception {
        return APP_KEY + ":" + Api.hmacSha256Hex(secret, socketId + ":" + channel);
    }

    /** Sends an event to every socket subscribed to the channel. */
    synchronized void trigger(String channel, String event, String data) throws Exception {
        String message = new JSONObject().put("event", event).put("channel", channel).put("data", data).toString();
        for (Map.Entry<WebSocket, Set<String>> entry : channels.entrySet()) {
            if (entry.getValue().contains(channel) && entry.getKey().isOpen()) {
                entry.getKey().send(message);
            }
        }
    }

    /** Whether a socket is subscribed to the channel. */
    synchronized boolean isSubscribed(String channel) {
        for (Set<String> subscribed : channels.values()) {
            if (subscribed.contains(channel)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void onOpen(WebSocket socket, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        try {
            if (resource == null || !resource.startsWith("/app/" + APP_KEY)) {
                socket.send(new JSONObject().put("event", "pusher:error").put("data", new JSONObject()
                        .put("code", 4001).put("message", "App key not in this app")).toString());
                socket.close(4001, "App key not in this app");
                return;
            }
            String socketId = (random.nextInt(900000) + 100000) + "." + (random.nextInt(900000) + 100000);
            socketIds.put(socket, socketId);
            channels.put(socket, new HashSet<String>());
            socket.send(new JSONObject().put("event", "pusher:connection_established").put("data", new JSONObject()
                    .put("socket_id", socketId).put("activity_timeout", 120).toString()).toString());
        } catch (Exception e) {
            socket.close(4200, e.toString());
        }
    }

    @Override
    public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        socketIds.remove(socket);
        channels.remove(socket);
    }

    @Override
    public synchronized void onMessage(WebSocket socket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String event = message.optString("event");
            Object rawData = message.opt("data");
            JSONObject data = rawData instanceof JSONObject ? (JSONObject) rawData
                    : rawData instanceof String && ((String) rawData).startsWith("{") ? new JSONObject((String) rawData)
                    : new JSONObject();
            String channel = data.optString("channel");
            if (event.equals("pusher:ping")) {
                socket.send(new JSONObject().put("event", "pusher:pong").put("data", "{}").toString());
            } else if (event.equals("pusher:subscribe")) {
                // Only private- channels are checked. A presence- channel is subscribed here
                // without auth or channel_data, unlike Pusher, which requires both.
                if (channel.startsWith("private-") && !data.optString("auth").equals(sign(socketIds.get(socket), channel))) {
                    socket.send(new JSONObject().put("event", "pusher:error").put("data", new JSONObject()
                            .put("code", JSONObject.NULL).put("message", "Invalid signature for channel " + channel)).toString());
                    return;
                }
                channels.get(socket).add(channel);
                socket.send(new JSONObject().put("event", "pusher_internal:subscription_succeeded")
                        .put("channel", channel).put("data", "{}").toString());
            } else if (event.equals("pusher:unsubscribe")) {
                // Any other event, client- events included, is dropped here, whereas Pusher relays
                // client events to the other subscribers when the app enables them.
                channels.get(socket).remove(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }
}
