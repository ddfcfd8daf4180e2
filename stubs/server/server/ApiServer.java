// Stand-in for the app's server, which cannot be had: a small HTTP server on loopback that answers
// the app's requests (BASE_URL + script + query, `type` in the query or the body) from ServerState.
// Tests start it, point the setting `ricedonate.server` at address(), and read calls().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

public final class ApiServer {

    /** The server's areas, one line each. */
    static final Module[] MODULES = {
        new StartModule(),
        new AccountModule(),
        new TaskModule(),
        new MoveModule(),
        new MessageModule(),
        new SearchShareModule(),
        new ProgramModule(),
        new UserModule(),
        new MoreModule(),
    };

    /** Path of the app's BASE_URL below the server address. */
    public static final String BASE_PATH = "/app/htdocs/app/public/";
    /** Path of the generated images: IMG_PATH + any name + "?w=W&h=H&color=rrggbb" gives a PNG. */
    public static final String IMG_PATH = "/img/";

    /** One request and the reply it got. */
    public record Call(Req req, JSONObject reply) {
        public String route() { return req.route(); }
        public String param(String name) { return req.get(name); }
        public int error() { return reply.optInt("error", -1); }
    }

    private record Route(String param, String value, Handler handler) {}

    /** The bytes of a file served at a path, computed from state; null when there is no such file. */
    @FunctionalInterface
    public interface FileSource {
        byte[] bytes(String path, ServerState state) throws Exception;
    }

    private final Map<String, FileSource> files = new HashMap<>();

    private final Map<String, List<Route>> routes = new HashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private final java.util.concurrent.atomic.AtomicInteger inFlight = new java.util.concurrent.atomic.AtomicInteger();
    private final Map<String, Integer> failNext = new HashMap<>();
    private final Map<String, Integer> failNextHttp = new HashMap<>();
    private ServerState state;
    private final int port;
    private HttpServer http;

    private ApiServer(HttpServer http) throws IOException {
        this.http = http;
        this.port = http.getAddress().getPort();
        this.state = ServerState.load(address());
        for (Module m : MODULES) m.register(this);
        serve();
    }

    /** Starts a server on 127.0.0.1 on a free port, with state fresh from the seed file. */
    public static ApiServer start() {
        try {
            return new ApiServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the server alone until killed. */
    public static void main(String[] args) {
        System.out.println(start().address());
    }

    /** "http://127.0.0.1:PORT", the value for the setting ricedonate.server. */
    public String address() {
        return "http://127.0.0.1:" + port;
    }

    public ServerState state() {
        return state;
    }

    /**
     * Registers a handler for "script/type" (e.g. "user.php/reg"; "/type" for the base url), or for
     * "script/type?param=value" to take only requests where that param has that value. Qualified
     * handlers are tried first, then the plain one.
     */
    public synchronized void on(String route, Handler handler) {
        String param = null, value = null;
        int q = route.indexOf('?');
        if (q >= 0) {
            String[] kv = route.substring(q + 1).split("=", 2);
            param = kv[0];
            value = kv.length > 1 ? kv[1] : "";
            route = route.substring(0, q);
        }
        List<Route> list = routes.computeIfAbsent(route, k -> new ArrayList<>());
        for (Route r : list) {
            if (java.util.Objects.equals(r.param, param) && java.util.Objects.equals(r.value, value)) {
                throw new IllegalStateException("route registered twice: " + route + (param == null ? "" : "?" + param + "=" + value));
            }
        }
        if (param == null) list.add(new Route(null, null, handler));
        else list.add(0, new Route(param, value, handler));
    }

    /**
     * Serves files below a path prefix (e.g. "/apk/") to GET requests; each one served is
     * recorded as a call to route "PATH/" with reply {"error":0,"data":size}.
     */
    public synchronized void files(String prefix, FileSource source) {
        files.put(prefix, source);
    }

    // ---- replies ----

    /** {"error":0,"data":data} */
    public static JSONObject ok(Object data) {
        try {
            return new JSONObject().put("error", 0).put("data", data == null ? JSONObject.NULL : data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** {"error":code,"msg":msg}; the app maps the code to its text (framework/net/ErrorHandler). */
    public static JSONObject fail(int code, String msg) {
        try {
            return new JSONObject().put("error", code).put("msg", msg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- for tests ----

    /** Every request so far, oldest first. */
    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The latest request to route ("script/type"), or null. */
    public synchronized Call last(String route) {
        for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i).route().equals(route)) return calls.get(i);
        return null;
    }

    public synchronized int count(String route) {
        int n = 0;
        for (Call c : calls) if (c.route().equals(route)) n++;
        return n;
    }

    public synchronized void clearCalls() {
        calls.clear();
    }

    /** Fresh state from the seed file, no calls, no pending failures, listening. */
    public synchronized void reset() {
        try {
            state = ServerState.load(address());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        calls.clear();
        failNext.clear();
        failNextHttp.clear();
        restart();
    }

    /** The next request to route ("script/type", or "*" for any) gets {"error":code}, state untouched. */
    public synchronized void failNext(String route, int code) {
        failNext.put(route, code);
    }

    /** The next request to route ("*" for any) gets this HTTP status and no JSON. */
    public synchronized void failNextHttp(String route, int status) {
        failNextHttp.put(route, status);
    }

    /** Stops listening: requests then fail to connect. State and calls are kept for restart(). */
    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Listens again on the same port, with the same state. */
    public synchronized void restart() {
        if (http != null) return;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        serve();
    }

    public synchronized boolean isRunning() {
        return http != null;
    }

    // ---- serving ----

    private void serve() {
        http.createContext("/", this::exchange);
        http.start();
    }

    private void exchange(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(IMG_PATH)) {
                Map<String, String> q = new HashMap<>();
                Req.parseUrlEncoded(ex.getRequestURI().getRawQuery(), q);
                send(ex, 200, "image/png", image(q));
                return;
            }
            if (file(ex, path)) return;
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, Req.Upload> files = new LinkedHashMap<>();
            Req.parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
            byte[] body = Req.readAll(ex.getRequestBody());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            if (ct.startsWith("multipart/form-data")) {
                Req.parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body, params, files);
            } else if (body.length > 0) {
                Req.parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
            }
            String script = path.startsWith(BASE_PATH) ? path.substring(BASE_PATH.length()) : null;
            Req req = new Req(ex.getRequestMethod(), script == null ? path : script, params, files);
            Integer status, code;
            synchronized (this) {
                status = take(failNextHttp, req.route());
                code = status == null ? take(failNext, req.route()) : null;
            }
            JSONObject reply;
            if (status != null) reply = fail(status, "http " + status + " set by test");
            else if (code != null) reply = fail(code, "failure set by test");
            else reply = script == null ? fail(404, "unknown request") : dispatch(req);
            synchronized (this) {
                calls.add(new Call(req, reply));
            }
            if (status != null) send(ex, status, "text/plain", ("error " + status).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            inFlight.decrementAndGet();
        }
    }

    /** Requests received and not yet answered. */
    public int inFlight() {
        return inFlight.get();
    }

    /** Serves the file at path when a FileSource covers it; false when none does. */
    private boolean file(HttpExchange ex, String path) throws Exception {
        FileSource source = null;
        synchronized (this) {
            for (Map.Entry<String, FileSource> e : files.entrySet()) if (path.startsWith(e.getKey())) source = e.getValue();
        }
        if (source == null) return false;
        byte[] bytes;
        synchronized (state) {
            bytes = source.bytes(path, state);
        }
        Req req = new Req(ex.getRequestMethod(), path, new HashMap<>(), new HashMap<>());
        synchronized (this) {
            calls.add(new Call(req, bytes == null ? fail(404, "no such file") : ok(bytes.length)));
        }
        if (bytes == null) send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/vnd.android.package-archive", bytes);
        return true;
    }

    private static Integer take(Map<String, Integer> m, String route) {
        Integer v = m.remove(route);
        return v != null ? v : m.remove("*");
    }

    /** Runs the handler for the request; a handler that throws gives {"error":500} and a stack trace. */
    private JSONObject dispatch(Req req) {
        List<Route> list;
        synchronized (this) {
            list = routes.containsKey(req.route()) ? new ArrayList<>(routes.get(req.route())) : null;
        }
        if (list != null) {
            for (Route r : list) {
                if (r.param != null && !r.value.equals(req.get(r.param, ""))) continue;
                try {
                    synchronized (state) {
                        return r.handler.handle(req, state);
                    }
                } catch (Exception e) {
                    System.err.println("stand-in server: handler for " + req + " failed");
                    e.printStackTrace();
                    return fail(500, "handler failed: " + e);
                }
            }
        }
        System.err.println("stand-in server: no handler for " + req);
        return fail(404, "unknown request");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- images ----

    /** A PNG of query w, h (1..2000, default 100) filled with colour `color` (rrggbb, default grey). */
    static byte[] image(Map<String, String> q) throws IOException {
        int w = clamp(q.get("w")), h = clamp(q.get("h"));
        int rgb;
        try {
            rgb = Integer.parseInt(q.getOrDefault("color", "cccccc"), 16);
        } catch (NumberFormatException e) {
            rgb = 0xcccccc;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2);
        chunk(png, "IHDR", ihdr.put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static int clamp(String s) {
        try {
            return Math.max(1, Math.min(2000, Integer.parseInt(s)));
        } catch (RuntimeException e) {
            return 100;
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
