// Stand-in for the app's backend: dispatches each HTTP request to the handler of its route.
package com.fennera.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Routes are a method and a path pattern. A pattern is relative to the app's base ("/Zero/"), unless it
 * starts with "/" (then it is absolute from the server root). Segments are literals, "{name}" (one
 * segment, read with {@link Request#param}) or a final "*" (the rest of the path, param "*"). When several
 * routes match, the one with more literal segments wins. Unknown paths answer 404, a known path with
 * another method 405, both with the failure envelope.
 */
public final class Router implements HttpHandler {

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;
        final int literals;

        Route(String method, String[] segments, Handler handler) {
            this.method = method;
            this.segments = segments;
            this.handler = handler;
            int n = 0;
            for (String s : segments) {
                if (!s.startsWith("{") && !s.equals("*")) n++;
            }
            this.literals = n;
        }

        Map<String, String> match(String[] path) {
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String seg = segments[i];
                if (seg.equals("*") && i == segments.length - 1) {
                    if (path.length <= i) return null;
                    params.put("*", join(path, i));
                    return params;
                }
                if (i >= path.length) return null;
                if (seg.startsWith("{") && seg.endsWith("}")) {
                    params.put(seg.substring(1, seg.length() - 1), path[i]);
                } else if (!seg.equals(path[i])) {
                    return null;
                }
            }
            return path.length == segments.length ? params : null;
        }
    }

    private final String context;
    private final Object lock;
    private final List<Route> routes = new ArrayList<>();
    private boolean logging;

    Router(String context, Object lock) {
        this.context = context;
        this.lock = lock;
    }

    void setLogging(boolean logging) {
        this.logging = logging;
    }

    public void get(String pattern, Handler handler) {
        route("GET", pattern, handler);
    }

    public void post(String pattern, Handler handler) {
        route("POST", pattern, handler);
    }

    /** GET and POST on the same handler (the app POSTs the calls that need a session token). */
    public void getOrPost(String pattern, Handler handler) {
        route("GET", pattern, handler);
        route("POST", pattern, handler);
    }

    public void route(String method, String pattern, Handler handler) {
        String full = pattern.startsWith("/") ? pattern : "/" + context + "/" + pattern;
        String[] segments = split(full);
        for (Route r : routes) {
            if (r.method.equals(method) && String.join("/", r.segments).equals(String.join("/", segments))) {
                throw new IllegalStateException("Route registered twice: " + method + " " + full);
            }
        }
        routes.add(new Route(method, segments, handler));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        try {
            String[] path = split(rawPath);
            for (int i = 0; i < path.length; i++) {
                path[i] = Request.decode(path[i]);
            }
            Route found = null;
            Map<String, String> params = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Map<String, String> p = r.match(path);
                if (p == null) continue;
                pathKnown = true;
                if (r.method.equals(method) && (found == null || r.literals > found.literals)) {
                    found = r;
                    params = p;
                }
            }
            if (found == null) {
                reply = pathKnown
                        ? Reply.failure(405, "METHOD_NOT_ALLOWED", method + " is not allowed on " + rawPath)
                        : Reply.failure(404, "NOT_FOUND", "No such call: " + rawPath);
            } else {
                Request request = new Request(method, "/" + String.join("/", path), params,
                        exchange.getRequestURI().getRawQuery(), readAll(exchange.getRequestBody()));
                synchronized (lock) {
                    reply = found.handler.handle(request);
                }
            }
        } catch (Refusal refusal) {
            reply = Reply.failure(refusal.status, refusal.code, refusal.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.failure(500, "SERVER_ERROR", String.valueOf(e));
        }
        if (logging) {
            System.out.println(method + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
        send(exchange, reply);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body;
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && reply.contentType.startsWith("application/json")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Path segments without empty ones: "/Zero/events/" gives [Zero, events]. */
    private static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) parts.add(s);
        }
        return parts.toArray(new String[0]);
    }

    private static String join(String[] parts, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < parts.length; i++) {
            if (sb.length() > 0) sb.append('/');
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
