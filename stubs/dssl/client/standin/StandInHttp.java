/*
 * Stand-in part: the HTTPS plumbing shared by the loopback stand-ins for the video server's HTTP
 * API (VideoServerStandIn) and the cloud REST API (CloudStandIn). It listens on 127.0.0.1 only,
 * reads the parameters the app sends (query string, form body, JSON body) and writes replies.
 */
package dssl.client.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class StandInHttp {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Serves plain HTTP instead of TLS, as a tube acceptor hands a cloud device on to the app. */
    public volatile boolean plain;
    private HttpServer server;
    private ExecutorService pool;

    /**
     * Starts listening on 127.0.0.1; port 0 takes a free one. Returns the port.
     */
    public synchronized int start(int port) throws IOException {
        if (server != null) return server.getAddress().getPort();
        InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (plain) {
            server = HttpServer.create(at, 0);
        } else {
            HttpsServer https = HttpsServer.create(at, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SelfSignedTls.get().context));
            server = https;
        }
        pool = daemonPool();
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            try {
                Call call = new Call(exchange);
                handle(call);
                if (!call.answered) call.error(404, "no such call: " + call.path);
            } catch (Exception e) {
                try {
                    exchange.sendResponseHeaders(500, -1);
                } catch (IOException ignored) {
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    public synchronized int port() {
        return server == null ? 0 : server.getAddress().getPort();
    }

    /**
     * The self-made certificate this stand-in presents, for a client that checks it.
     */
    public X509Certificate certificate() {
        return SelfSignedTls.get().certificate;
    }

    protected abstract void handle(Call call) throws IOException;

    static ExecutorService daemonPool() {
        return Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in");
            thread.setDaemon(true);
            return thread;
        });
    }

    static String newId(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder b = new StringBuilder();
        for (byte r : raw) b.append(String.format("%02x", r));
        return b.toString();
    }

    static JsonObject refused(String errorCode) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 0);
        reply.addProperty("error_code", errorCode);
        return reply;
    }

    /** A JSON object from name/value pairs; null values are left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object value = pairs[i + 1];
            if (value instanceof JsonElement) o.add(key, (JsonElement) value);
            else if (value instanceof Number) o.addProperty(key, (Number) value);
            else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
            else if (value != null) o.addProperty(key, value.toString());
        }
        return o;
    }

    /** A string member of a JSON object, "" when absent or not a plain value. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static long num(JsonObject o, String key) {
        try {
            return Long.parseLong(str(o, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static JsonObject done() {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 1);
        return reply;
    }

    /**
     * One request: its path, its parameters from the query and a form body, and its body.
     */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;
        private JsonElement json;
        boolean answered;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parse(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("x-www-form-urlencoded")) parse(new String(body, "UTF-8"));
        }

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String otherwise) {
            String value = params.get(name);
            return value == null ? otherwise : value;
        }

        /**
         * The JSON body as an object; an empty object when the body is not one.
         */
        JsonObject json() {
            JsonElement element = jsonBody();
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        JsonElement jsonBody() {
            if (json == null && body.length > 0) {
                try {
                    json = JsonParser.parseString(new String(body, "UTF-8"));
                } catch (Exception e) {
                    json = null;
                }
            }
            return json;
        }

        /**
         * The host name the client asked for (Host header, without the port).
         */
        String host() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) return "";
            int colon = host.lastIndexOf(':');
            return colon > 0 ? host.substring(0, colon) : host;
        }

        void json(JsonElement reply) throws IOException {
            json(200, reply);
        }

        void json(int status, JsonElement reply) throws IOException {
            bytes(status, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
        }

        void error(int status, String errorCode) throws IOException {
            json(status, refused(errorCode));
        }

        void bytes(int status, String type, byte[] data) throws IOException {
            answered = true;
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.flush();
            }
        }

        private void parse(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!params.containsKey(key)) params.put(key, value);
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                // The app sends some values unencoded; a stray '%' leaves them as they came.
                return s;
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
