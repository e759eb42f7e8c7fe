// Stand-in for the cloud login host and hub: the real hub commands embroidery machines, so this is a plain stand-in.
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, on one port of 127.0.0.1, the login paths (/Api/Account/...) and the hub paths
 * (/server/rest/...) that the app's request models call, from a data folder a tester edits:
 * accounts.json, machines.json and status/&lt;machineId&gt;.json, all re-read on every request.
 * Session tokens live in memory. Posted bodies are kept per kind (see {@link #received(String)}).
 * Run it as a program with {@code java CloudServer.java <port> <dataFolder>}, or in-process with
 * {@link #start(int, Path)}.
 */
public final class CloudServer {

    private static final String HUB = "/server/rest";
    private static final String STATUS = "/device/machineStatus/";
    private static final String MESSAGES = "/device/machineMessages/";
    private static final long DEFAULT_EXPIRY_SECONDS = 3600;

    /** One answer: HTTP status and JSON body (empty for 204). */
    private record Reply(int status, String body) { }

    /** One issued token: when it expires and the lifetime its renewals get. */
    private record Session(Instant expires, long seconds) { }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Path mData;
    private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> mReceived = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    private CloudServer(HttpServer server, Path data) {
        mServer = server;
        mData = data;
        mExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    /**
     * Starts a server on 127.0.0.1. Call {@link #stop()} when done: its listener thread keeps the JVM alive.
     *
     * @param port the port, or 0 for any free one (see {@link #baseUrl()})
     * @param dataFolder folder holding accounts.json, machines.json and status/
     * @return the running server
     * @throws UncheckedIOException when the port cannot be bound
     */
    public static CloudServer start(int port, Path dataFolder) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
            CloudServer server = new CloudServer(http, dataFolder);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return scheme, host and port, e.g. "http://127.0.0.1:8080" (no trailing slash) */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Stops listening at once and ends the worker threads. */
    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Returns a copy of the request bodies received so far, oldest first. Kinds: "register" and
     * "unregister" (push id bodies), "event" (usage event bodies) and "message" (accepted machine
     * messages, each stored as "&lt;machineId&gt; &lt;body&gt;", one space between).
     *
     * @param kind one of the kinds above; any other gives an empty list
     * @return a snapshot, safe to read while requests keep arriving
     */
    public List<String> received(String kind) {
        synchronized (mReceived) {
            return List.copyOf(mReceived.getOrDefault(kind, Collections.emptyList()));
        }
    }

    /** Forgets every received body (issued tokens stay valid). */
    public void clear() {
        synchronized (mReceived) {
            mReceived.clear();
        }
    }

    /**
     * Runs the server until the process is stopped.
     *
     * @param args the port and the data folder
     * @throws InterruptedException when the waiting main thread is interrupted
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length != 2) {
            System.err.println("usage: java CloudServer.java <port> <dataFolder>");
            System.exit(2);
        }
        CloudServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Cloud stand-in on " + server.baseUrl() + ", data " + Paths.get(args[1]).toAbsolutePath());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String body = "";
        Reply reply;
        try {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(method, exchange.getRequestURI().getPath(), exchange, body);
        } catch (Exception e) {
            reply = error(500, "Error.Server.Internal", String.valueOf(e));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (reply.body().isEmpty()) {
                exchange.sendResponseHeaders(reply.status(), -1);
            } else {
                byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(reply.status(), bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        } catch (IOException e) {
            System.out.println("  (reply failed: " + e + ")");
        } finally {
            exchange.close();
        }
        String shown = body.length() > 160 ? body.substring(0, 160) + "...(" + body.length() + " chars)" : body;
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + reply.status()
                + (shown.isEmpty() ? "" : " " + shown.replaceAll("\\s+", " ")));
    }

    private Reply route(String method, String path, HttpExchange exchange, String body) throws IOException {
        String key = method + " " + path;
        if (key.equals("POST /Api/Account/Login")) {
            return login(asMap(parseOrNull(body)));
        }
        if (key.equals("GET /Api/Account/RenewToken")) {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).trim();
            Session old = auth.regionMatches(true, 0, "bearer ", 0, 7) ? valid(auth.substring(7).trim()) : null;
            return old != null ? newToken(old.seconds())
                    : error(401, "IAM.Error.Token.Invalid", "Invalid or expired token.");
        }
        if (!path.startsWith(HUB + "/")) {
            return error(404, "Error.NotFound", "No such endpoint: " + key);
        }
        String rest = path.substring(HUB.length());
        String target = rest.startsWith(STATUS) ? STATUS : rest.startsWith(MESSAGES) ? MESSAGES : rest;
        String machineId = rest.substring(target.length());
        String call = method + " " + target;
        List<String> known = List.of("GET /clients", "GET " + STATUS, "POST /device/registerPushid",
                "POST /device/unregisterPushid", "POST " + MESSAGES, "POST /machine/event");
        if (!known.contains(call)) {
            return error(404, "Error.NotFound", "No such endpoint: " + key);
        }
        // Usage events are anonymous: they come with no session, from the first run on.
        if (!call.equals("POST /machine/event") && valid(exchange.getRequestHeaders().getFirst("Session-Token")) == null) {
            return error(401, "Error.Session.Invalid", "Missing, unknown or expired session token.");
        }
        switch (call) {
            case "GET /clients":
                String machines = read("machines.json");
                return new Reply(200, machines == null ? "[]" : machines);
            case "GET " + STATUS:
                // Plain ids only (no path separators, no leading dot), so the file stays inside status/.
                String status = machineId.matches("[\\w-][\\w.-]*") ? read("status/" + machineId + ".json") : null;
                return status == null ? error(404, "Error.Machine.StatusNotFound", "No status for machine " + machineId)
                        : new Reply(200, status);
            case "POST /device/registerPushid":
                return keep("register", body);
            case "POST /device/unregisterPushid":
                return keep("unregister", body);
            case "POST " + MESSAGES:
                return message(machineId, body);
            default:
                return keep("event", body);
        }
    }

    private Reply login(Map<?, ?> request) throws IOException {
        String email = text(request.get("Email"));
        String password = text(request.get("Password"));
        if (email.isEmpty()) {
            return error(400, "IAM.Error.Email.Missing", "E-mail is missing.");
        }
        if (password.isEmpty()) {
            return error(400, "IAM.Error.Password.Missing", "Password is missing.");
        }
        for (Object item : asList(parseOrNull(read("accounts.json")))) {
            Map<?, ?> account = asMap(item);
            if (email.equalsIgnoreCase(text(account.get("email"))) && password.equals(text(account.get("password")))) {
                Object seconds = account.get("expires_after_in_seconds");
                return newToken(seconds instanceof Number ? ((Number) seconds).longValue() : DEFAULT_EXPIRY_SECONDS);
            }
        }
        return error(401, "IAM.Error.Credentials.Invalid", "Invalid e-mail or password.");
    }

    private Reply message(String machineId, String body) throws IOException {
        String messageId = text(asMap(parseOrNull(body)).get("id"));
        for (Object item : asList(parseOrNull(read("machines.json")))) {
            Map<?, ?> machine = asMap(item);
            if (!machineId.equals(text(machine.get("clientId")))) {
                continue;
            }
            for (Object accepted : asList(machine.get("acceptedMessages"))) {
                if (!messageId.isEmpty() && messageId.equals(text(asMap(accepted).get("id")))) {
                    return keep("message", machineId + " " + body);
                }
            }
            return error(400, "Error.Message.NotAccepted", machineId + " does not accept '" + messageId + "'.");
        }
        return error(404, "Error.Machine.Unknown", "Unknown machine " + machineId);
    }

    private Reply newToken(long seconds) {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        mSessions.put(token, new Session(Instant.now().plusSeconds(seconds), seconds));
        return new Reply(200, "{\"session_token\": " + quote(token)
                + ", \"expires_after_in_seconds\": " + seconds + "}");
    }

    private Session valid(String token) {
        Session session = token == null ? null : mSessions.get(token);
        if (session != null && Instant.now().isAfter(session.expires())) {
            mSessions.remove(token);
            return null;
        }
        return session;
    }

    private Reply keep(String kind, String body) {
        synchronized (mReceived) {
            mReceived.computeIfAbsent(kind, k -> new ArrayList<>()).add(body);
        }
        return new Reply(204, "");
    }

    private String read(String name) throws IOException {
        Path file = mData.resolve(name);
        return Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
    }

    private static Reply error(int status, String key, String message) {
        return new Reply(status, "{\"key\": " + quote(key) + ", \"message\": " + quote(message) + "}");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ") + "\"";
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : "";
    }

    private static Map<?, ?> asMap(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
    }

    private static List<?> asList(Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    /** Parses JSON text; null text or bad JSON gives null. */
    private static Object parseOrNull(String json) {
        try {
            Json parser = new Json(json == null ? "" : json);
            Object value = parser.value();
            return parser.take('\0') ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Minimal recursive-descent JSON reader: objects to Map, arrays to List, numbers to Long or Double. */
    private static final class Json {
        private final String mText;
        private int mPos;

        Json(String text) {
            mText = text;
        }

        Object value() {
            if (take('{')) {
                Map<String, Object> map = new LinkedHashMap<>();
                while (!map.isEmpty() || !take('}')) {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    if (take('}')) {
                        return map;
                    }
                    expect(',');
                }
                return map;
            }
            if (take('[')) {
                List<Object> list = new ArrayList<>();
                while (!list.isEmpty() || !take(']')) {
                    list.add(value());
                    if (take(']')) {
                        return list;
                    }
                    expect(',');
                }
                return list;
            }
            if (mText.startsWith("\"", mPos)) {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (mText.startsWith(word, mPos)) {
                    mPos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            return number.matches("-?\\d{1,18}") ? (Object) Long.parseLong(number) : Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = mText.charAt(mPos++); c != '"'; c = mText.charAt(mPos++)) {
                if (c != '\\') {
                    b.append(c);
                } else if ((c = mText.charAt(mPos++)) == 'u') {
                    b.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                    mPos += 4;
                } else {
                    int simple = "bfnrt".indexOf(c);
                    b.append(simple >= 0 ? "\b\f\n\r\t".charAt(simple) : c);
                }
            }
            return b.toString();
        }

        /** Skips white space, then consumes c if it comes next; '\0' matches the end of the text. */
        boolean take(char c) {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
            boolean match = mPos < mText.length() ? mText.charAt(mPos) == c : c == '\0';
            mPos += match && c != '\0' ? 1 : 0;
            return match;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + mPos);
            }
        }
    }
}
