/*
 * Stands in for every outside host the app talks to: the API host (accounts, backups, partner sharing,
 * content, social API), the community web pages, S3, the Fitbit API, the TTC script host, the AWS token
 * vending machine and Pusher. All in memory, plain JDK (com.sun.net.httpserver) plus Java-WebSocket for
 * Pusher. One HTTP port: API at "/", web pages under "/web/", S3 under "/s3/<bucket>/<key>", Fitbit under
 * "/fitbit/", the TTC script host under "/files/", the TVM under "/tvm/"; Pusher on a second port.
 */
package com.solberix.tracker.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReplacementServer {

    public static final String BUCKET = "ptracker";

    private final HttpServer http;
    private final ExecutorService executor;
    private final PusherSocket pusher;
    private final Store store;
    private final Api api;
    private final Hosts hosts;
    private final WebPages web;

    private ReplacementServer(int httpPort, int pusherPort) throws IOException {
        // Binds to the loopback address only, so, unlike the public hosts it stands in for,
        // nothing outside this machine can reach it.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        pusher = new PusherSocket(pusherPort);
        try {
            store = new Store("http://127.0.0.1:" + http.getAddress().getPort(), pusher);
        } catch (JSONException e) {
            throw new IOException("server-data.json is not valid", e);
        }
        api = new Api(store);
        hosts = new Hosts(store);
        web = new WebPages(store);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts the server on the given ports (0 = a free port). */
    public static ReplacementServer start(int httpPort, int pusherPort) throws IOException {
        ReplacementServer server = new ReplacementServer(httpPort, pusherPort);
        server.pusher.begin();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        pusher.end();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getPusherPort() {
        return pusher.getPort();
    }

    public Store getStore() {
        return store;
    }

    /** Points every host setting of the app (the tracker.* system properties) at this server. */
    public void setSystemProperties() {
        String base = store.base;
        System.setProperty("tracker.host_server", base + "/");
        System.setProperty("tracker.web_social_url_host", base + "/web");
        System.setProperty("tracker.s3_host", base + "/s3");
        System.setProperty("tracker.bucket", BUCKET);
        System.setProperty("tracker.fitbit_api_host", base + "/fitbit");
        System.setProperty("tracker.ttc_script_host", base + "/files");
        System.setProperty("tracker.tvm_url", base + "/tvm");
        System.setProperty("tracker.pusher_host", "127.0.0.1");
        System.setProperty("tracker.pusher_port", Integer.toString(getPusherPort()));
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(8080, 8081);
        System.out.println("Replacement server on http://127.0.0.1:" + server.getHttpPort()
                + "/ , Pusher on ws://127.0.0.1:" + server.getPusherPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            String path = call.path;
            if (path.equals("/web") || path.startsWith("/web/")) {
                web.handle(call);
            } else if (path.startsWith("/s3/") || path.startsWith("/tvm/") || path.startsWith("/fitbit/")
                    || path.startsWith("/files/")) {
                hosts.handle(call);
            } else {
                api.handle(call);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, text.length);
                exchange.getResponseBody().write(text);
            } catch (IOException ignored) {
                // the response was already started
            }
        } finally {
            exchange.close();
        }
    }

    static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** One request: its method, path, query and body, and the ways to answer it. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        private Map<String, String> form;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.US);
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            body = exchange.getRequestBody().readAllBytes();
        }

        /** A query parameter, else a form field of the body. */
        String param(String name) {
            String value = query.get(name);
            return value != null ? value : form().get(name);
        }

        Map<String, String> form() {
            if (form == null) {
                String type = header("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    form = new HashMap<>();
                    for (Map.Entry<String, byte[]> part : multipart().entrySet()) {
                        form.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
                    }
                } else {
                    form = parseForm(new String(body, StandardCharsets.UTF_8));
                }
            }
            return form;
        }

        /** The parts of a multipart/form-data body by name. */
        Map<String, byte[]> multipart() {
            Map<String, byte[]> parts = new HashMap<>();
            String type = header("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (at < 0) {
                return parts;
            }
            byte[] boundary = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headersStart = start + boundary.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, boundary, headersStart);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    int dataStart = headersEnd + 4;
                    int dataEnd = Math.max(dataStart, next - 2);
                    byte[] data = new byte[dataEnd - dataStart];
                    System.arraycopy(body, dataStart, data, 0, data.length);
                    parts.put(name, data);
                }
                start = next;
            }
            return parts;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        void json(int status, Object json) throws IOException {
            send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void html(int status, String html) throws IOException {
            send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            send(302, "text/plain", null);
        }

        /** Every answer carries a Date header (the app reads server time from it). */
        void send(int status, String type, byte[] bytes) throws IOException {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Date", format.format(new Date()));
            exchange.getResponseHeaders().set("Content-Type", type);
            if (bytes == null || method.equals("HEAD")) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
            }
        }

        static Map<String, String> parseForm(String text) {
            Map<String, String> values = new HashMap<>();
            if (text == null || text.isEmpty()) {
                return values;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(decode(key), decode(value));
            }
            return values;
        }

        /** Some callers send values without encoding them: those are taken as they are. */
        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                return text;
            }
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
