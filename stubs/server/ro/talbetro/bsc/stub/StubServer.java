package ro.talbetro.bsc.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the servers the app talks to and that can't be had here: the mall backend
 * (JSON POSTs to {@code <base><name>/}, multipart uploads, two GETs, web pages), the cinema
 * ticketing API behind the backend's {@code Vista/get} and {@code Vista/post} envelope, and the
 * Zen parking API under {@code <base>api/}. It listens on 127.0.0.1 only, keeps its state in
 * memory, seeded from {@code stubs/server/data.json}, and computes every answer from that state
 * and the request. Each area adds its calls in its own file (see {@link #start}).
 */
public class StubServer {

    /** The system property the app reads for the server's origin (see ApiClient.getBaseUrl). */
    public static final String SETTING = "bsc.server";

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** One request, its parameters merged from the query, a JSON body or multipart fields. */
    public static class Req {
        public String method;
        public String path;
        public Map<String, String> headers = new HashMap<>();
        public Map<String, String> query = new LinkedHashMap<>();
        public JSONObject json = new JSONObject();
        public Map<String, byte[]> files = new HashMap<>();
        public byte[] body = new byte[0];
        /** Set only by {@link #payForTest}: the card processor has paid what the page charges. */
        boolean paid;

        public String param(String key) {
            return json.has(key) && !json.isNull(key) ? json.optString(key) : query.get(key);
        }

        public String param(String key, String fallback) {
            String value = param(key);
            return value == null ? fallback : value;
        }
    }

    /** An answer with a status other than 200, or a body that is not JSON. */
    public static class Res {
        public final int status;
        public final String type;
        public final byte[] body;

        public Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Res html(String html) {
            return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Res status(int status, Object json) {
            return new Res(status, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }
    }

    public JSONObject data;
    /** Backend calls by name ("get_newsfeed", "e_vouchers/interrogate_card"), GET or POST. */
    public final Map<String, Handler> backend = new HashMap<>();
    /** Ticketing calls by path ("/RESTTicketing.svc/order/tickets"), reached through Vista/get|post. */
    public final Map<String, Handler> vista = new HashMap<>();
    /** Parking calls by path under api/, matched by prefix ("parkinglots/reserve/"). */
    public final Map<String, Handler> zen = new LinkedHashMap<>();
    /** Session token → user object (from data "users"). */
    public final Map<String, JSONObject> sessions = new HashMap<>();
    /** Every request the server got, newest last, as "METHOD path". */
    public final java.util.List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();

    private HttpServer http;

    public StubServer(JSONObject data) {
        this.data = data;
    }

    /**
     * Loads the seed data: stubs/server/data.json (relative to the project folder) with the keys
     * of each area's stubs/server/data-AREA.json added.
     */
    public static JSONObject loadData() throws IOException, JSONException {
        Path path = Paths.get(System.getProperty("bsc.stub.data", "stubs/server/data.json"));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        try (java.util.stream.Stream<Path> files = Files.list(path.getParent())) {
            for (Path area : (Iterable<Path>) files.sorted()::iterator) {
                String name = area.getFileName().toString();
                if (name.startsWith("data-") && name.endsWith(".json")) {
                    JSONObject more = new JSONObject(new String(Files.readAllBytes(area), StandardCharsets.UTF_8));
                    for (java.util.Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        data.put(key, more.get(key));
                    }
                }
            }
        }
        return data;
    }

    /** Starts a server on 127.0.0.1 with the seed data, on the given port or a free one (0). */
    public static StubServer start(int port) throws Exception {
        StubServer server = new StubServer(loadData());
        server.registerAll();
        server.listen(port);
        return server;
    }

    private void registerAll() throws Exception {
        Home.register(this);
        Lists.register(this);
        Account.register(this);
        Vouchers.register(this);
        Scans.register(this);
        Cinema.register(this);
        Zen.register(this);
    }

    /** Back to the seed data: no sessions, an empty log (each test starts on a new device). */
    public synchronized void reset() throws Exception {
        data = loadData();
        sessions.clear();
        synchronized (log) {
            log.clear();
        }
        registerAll();
    }

    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The origin the app is pointed at, e.g. http://127.0.0.1:PORT */
    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    // ---------------------------------------------------------------- state helpers

    /** The user the request's session token ("uuid") belongs to, or null. */
    public JSONObject user(Req req) {
        String uuid = req.param("uuid");
        return uuid == null || uuid.isEmpty() ? null : sessions.get(uuid);
    }

    public String newSession(JSONObject user) {
        String uuid = UUID.randomUUID().toString();
        sessions.put(uuid, user);
        return uuid;
    }

    public JSONArray array(String key) {
        JSONArray array = data.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
            try {
                data.put(key, array);
            } catch (JSONException ignored) {
            }
        }
        return array;
    }

    /** The first object of data[key] whose field equals value, or null. */
    public JSONObject find(String key, String field, Object value) {
        JSONArray array = array(key);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && String.valueOf(value).equals(item.optString(field))) {
                return item;
            }
        }
        return null;
    }

    /** The backend's business error: HTTP 200 with {"error":true,"errors":[{"k":message}]}. */
    public static JSONObject error(String key, String message) throws JSONException {
        return new JSONObject().put("error", true)
                .put("errors", new JSONArray().put(new JSONObject().put(key, message)));
    }

    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    /**
     * Test code only, as the card processor behind a payment page: marks what the page at the URL
     * charges (a cinema booking, a parking ticket, Zen dues) as paid. Nothing over HTTP does.
     */
    public synchronized void payForTest(String url) throws Exception {
        Req req = new Req();
        java.net.URI uri = java.net.URI.create(url);
        req.method = "GET";
        req.path = uri.getPath();
        parseQuery(uri.getRawQuery() == null ? "" : uri.getRawQuery(), req.query);
        req.paid = true;
        route(req);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        Object answer;
        Req req = new Req();
        try {
            read(ex, req);
            synchronized (log) {
                log.add(req.method + " " + req.path);
            }
            synchronized (this) {
                answer = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = Res.status(500, "{\"error\":true}");
        }
        Res res = answer instanceof Res ? (Res) answer
                : answer == null ? Res.status(404, "{}")
                : new Res(200, "application/json; charset=utf-8", String.valueOf(answer)
                        .replace("{base}", origin().replace("/", "\\/") + "\\/").getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        if (res.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        }
        ex.close();
    }

    private Object route(Req req) throws Exception {
        String path = req.path.startsWith("/") ? req.path.substring(1) : req.path;
        if (path.startsWith("Vista/")) {
            // envelope {"data": {...}, "url": "/RESTData.svc/...?..."}; "get" came as "/get" + url
            String url = req.json.optString("url");
            Req inner = new Req();
            inner.method = path.endsWith("get") ? "GET" : "POST";
            inner.headers = req.headers;
            int q = url.indexOf('?');
            inner.path = q < 0 ? url : url.substring(0, q);
            if (q >= 0) {
                parseQuery(url.substring(q + 1), inner.query);
            }
            Object data = req.json.opt("data");
            inner.json = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
            for (Map.Entry<String, Handler> e : vista.entrySet()) {
                if (inner.path.equals(e.getKey()) || (e.getKey().endsWith("*")
                        && inner.path.startsWith(e.getKey().substring(0, e.getKey().length() - 1)))) {
                    return e.getValue().handle(inner);
                }
            }
            return null;
        }
        if (path.startsWith("api/")) {
            String rest = path.substring(4);
            for (Map.Entry<String, Handler> e : zen.entrySet()) {
                if (rest.startsWith(e.getKey())) {
                    req.path = rest.substring(e.getKey().length());
                    return e.getValue().handle(req);
                }
            }
            return null;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Handler handler = backend.get(path);
        if (handler == null) {
            // pages such as "faq/en" or images such as "img/x.png": the longest registered prefix
            for (int cut = path.lastIndexOf('/'); cut > 0 && handler == null; cut = path.lastIndexOf('/', cut - 1)) {
                handler = backend.get(path.substring(0, cut) + "/*");
            }
        }
        return handler == null ? null : handler.handle(req);
    }

    private static void read(HttpExchange ex, Req req) throws IOException, JSONException {
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
        if (ex.getRequestURI().getRawQuery() != null) {
            parseQuery(ex.getRequestURI().getRawQuery(), req.query);
        }
        req.body = readAll(ex.getRequestBody());
        String type = req.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/")) {
            Multipart.parse(req.body, type, req.json, req.files);
        } else if (req.body.length > 0) {
            String text = new String(req.body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                req.json = new JSONObject(text);
            } else if (text.contains("=")) {
                Map<String, String> form = new LinkedHashMap<>();
                parseQuery(text, form);
                for (Map.Entry<String, String> e : form.entrySet()) {
                    req.json.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    static void parseQuery(String query, Map<String, String> into) {
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server alone: java ... ro.talbetro.bsc.stub.StubServer [port] */
    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in server on " + server.origin() + "  (-D" + SETTING + "=" + server.origin() + ")");
    }
}
