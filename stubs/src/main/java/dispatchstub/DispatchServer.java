// Stands in for the app's dispatch server, which can't be had here: the HTTP side (POST /<Service>/<Action>
// with a JSON or multipart body and a Token header, one-line JSON replies), the operator's orders under
// /Operator/*, the APK download, and main.
package dispatchstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

public class DispatchServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final Path apk;

    /** Starts on 127.0.0.1:port (0 picks a free port) with stubs/settings.properties (or ./settings.properties). */
    public DispatchServer(int port) throws IOException { this(port, null, null); }

    /**
     * Starts on 127.0.0.1:port (0 picks a free port). settingsPath null means stubs/settings.properties, else
     * ./settings.properties; dataPath null means the settings' "data" entry, relative to the settings' folder.
     */
    public DispatchServer(int port, String settingsPath, String dataPath) throws IOException {
        Path settings = settingsPath != null ? Paths.get(settingsPath)
                : Files.exists(Paths.get("stubs", "settings.properties")) ? Paths.get("stubs", "settings.properties") : Paths.get("settings.properties");
        if (!Files.exists(settings)) throw new IOException("settings not found: " + settings.toAbsolutePath());
        Properties p = new Properties();
        try (java.io.Reader r = Files.newBufferedReader(settings, StandardCharsets.UTF_8)) { p.load(r); }
        Path base = settings.toAbsolutePath().getParent();
        Path data = dataPath != null ? Paths.get(dataPath) : base.resolve(p.getProperty("data", "data.json"));
        apk = base.resolve(p.getProperty("apk", "Apks/smobile.apk"));
        state = new State(settings, data);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "dispatch-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
    }

    public static DispatchServer start(int port) throws IOException { return new DispatchServer(port); }

    public static DispatchServer start(int port, String settingsPath, String dataPath) throws IOException {
        return new DispatchServer(port, settingsPath, dataPath);
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** The address to type in the app's configuration screen: http://127.0.0.1:PORT/ */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/"; }

    public State getState() { return state; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // The operator's orders, as a dispatcher would give them (also POST /Operator/<Order>).
    public JSONObject dispatch(String unitId, String eventId) { return state.dispatch(unitId, eventId); }
    public void cancelDispatch(String unitId) { state.cancelDispatch(unitId); }
    public void setStatus(String unitId, int status) { state.setStatus(unitId, status); }
    public long sendMessage(String unitId, String subject, String content) { return state.sendMessage(unitId, subject, content); }
    public JSONObject changeEvent(String eventId, JSONObject fields) { return state.changeEvent(eventId, fields); }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String[] segs = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
            String service = segs.length >= 2 ? segs[segs.length - 2] : "", action = segs[segs.length - 1];
            byte[] body = ex.getRequestBody().readAllBytes();
            if (service.equals("Apks") && action.equals("smobile.apk")) {
                if (Files.exists(apk)) send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                else send(ex, 404, "text/plain", "no APK here".getBytes(StandardCharsets.UTF_8));
                return;
            }
            State.Reply reply;
            try {
                if (!ex.getRequestMethod().equals("POST")) reply = State.err(State.INVALID_REQUEST, "Use POST.");
                else if (service.equals("Operator")) reply = operator(action, json(body));
                else {
                    String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
                    Map<String, State.Part> parts = type.toLowerCase().startsWith("multipart/") ? multipart(type, body) : null;
                    String token = ex.getRequestHeaders().getFirst("Token");
                    reply = state.handle(service, action, token == null || token.isBlank() ? null : token.trim(),
                            parts == null ? json(body) : new JSONObject(), parts);
                }
            } catch (IllegalArgumentException e) {
                reply = State.err(State.INVALID_REQUEST, "Requisição inválida: " + e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = State.err(State.INTERNAL, "Erro interno: " + e);
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private State.Reply operator(String order, JSONObject b) {
        try {
            switch (order) {
                case "Dispatch": return State.ok(dispatch(b.optString("UnitId"), b.optString("EventId")));
                case "CancelDispatch": cancelDispatch(b.optString("UnitId")); return State.ok(null);
                case "SetStatus":
                    if (!b.has("Status")) return State.err(State.INVALID_REQUEST, "Status ausente.");
                    setStatus(b.optString("UnitId"), b.optInt("Status", -99)); return State.ok(null);
                case "SendMessage": return State.ok(State.obj("Id", sendMessage(b.optString("UnitId"), b.optString("Subject"), b.optString("Content"))));
                case "ChangeEvent": return State.ok(changeEvent(b.optString("EventId"), b));
                default: return State.err(State.INVALID_REQUEST, "Ordem desconhecida: " + order);
            }
        } catch (IllegalArgumentException e) {
            return State.err(State.CUSTOM, e.getMessage());
        }
    }

    private static JSONObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JSONObject() : State.parse(s);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Splits a multipart/form-data body into its parts, by name. */
    static Map<String, State.Part> multipart(String contentType, byte[] body) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replaceAll("^\"|\"$", "");
        }
        if (boundary == null) throw new IllegalArgumentException("multipart sem boundary");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, State.Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) break;
            String name = null, fileName = null, type = null;
            for (String h : new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1).split("\r\n")) {
                String lower = h.toLowerCase();
                if (lower.startsWith("content-type:")) type = h.substring(13).trim();
                if (lower.startsWith("content-disposition:")) { name = param(h, "name"); fileName = param(h, "filename"); }
            }
            if (name != null) parts.put(name, new State.Part(name, fileName, type, Arrays.copyOfRange(body, headEnd + 4, next)));
            pos = next + 2;
        }
        return parts;
    }

    private static String param(String header, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Usage: DispatchServer [port] [settings.properties] [data.json] */
    public static void main(String[] args) throws Exception {
        String settings = args.length > 1 ? args[1] : null, data = args.length > 2 ? args[2] : null;
        int port = -1;
        if (args.length > 0 && !args[0].isBlank()) port = Integer.parseInt(args[0].trim());
        if (port < 0) {
            Properties p = new Properties();
            Path sp = settings != null ? Paths.get(settings) : Files.exists(Paths.get("stubs", "settings.properties")) ? Paths.get("stubs", "settings.properties") : Paths.get("settings.properties");
            try (InputStream in = Files.newInputStream(sp)) { p.load(in); }
            port = Integer.parseInt(p.getProperty("port", "8089").trim());
        }
        DispatchServer s = new DispatchServer(port, settings, data);
        System.out.println("Dispatch stand-in listening on " + s.getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new java.util.concurrent.CountDownLatch(1).await();
    }
}
