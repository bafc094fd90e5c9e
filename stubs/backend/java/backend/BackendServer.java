/*
 * Stand-in for the car-wash back end (the server that commands car-wash
 * machines and takes payments), which is not rebuilt here.
 *
 * An HTTPS server on 127.0.0.1:443 for every back-end host name (the JVM maps
 * them to this machine with -Djdk.net.hosts.file=stubs/backend/hosts). Each
 * ".../name.php" request gets the JSON the test set for "name" with answer(),
 * else the file data/name.json. Every request is recorded for the test to read.
 * It computes nothing.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String JSON = "application/json; charset=utf-8";

    private static final Map<String, Deque<String>> answers = new HashMap<>();
    private static final List<Request> requests = new ArrayList<>();
    private static HttpsServer server;
    private static Path data;

    private BackendServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(
                    Paths.get("target/backend/server.p12"))) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            data = Paths.get("stubs/backend/data").toAbsolutePath().normalize();
            HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", BackendServer::handle);
            // Started from a daemon thread so that its dispatcher thread is a daemon too
            // and never keeps the test JVM alive.
            Thread starter = new Thread(s::start, "backend-starter");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the back-end stand-in on port 443", e);
        }
    }

    /** Sets the answers for name; successive requests take them in turn, the last repeats. */
    public static void answer(String name, String... json) {
        synchronized (answers) {
            answers.put(name, new ArrayDeque<>(Arrays.asList(json)));
        }
    }

    /** Clears the test answers and the recorded requests. */
    public static void reset() {
        synchronized (answers) {
            answers.clear();
        }
        synchronized (requests) {
            requests.clear();
        }
    }

    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose path ends in "/name.php". */
    public static List<Request> requests(String name) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests()) {
            if (r.path.endsWith("/" + name + ".php")) {
                found.add(r);
            }
        }
        return found;
    }

    /** The last request for name, or null. */
    public static Request last(String name) {
        List<Request> found = requests(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static String takeAnswer(String name) {
        synchronized (answers) {
            Deque<String> queue = answers.get(name);
            if (queue == null || queue.isEmpty()) {
                return null;
            }
            return queue.size() > 1 ? queue.poll() : queue.peek();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
            String path = ex.getRequestURI().getPath();
            Request request = new Request(ex.getRequestMethod(), path,
                    ex.getRequestURI().getRawQuery(), new String(body, StandardCharsets.UTF_8), headers);
            synchronized (requests) {
                requests.add(request);
            }

            String segment = path.substring(path.lastIndexOf('/') + 1);
            String json = null;
            if (segment.endsWith(".php")) {
                String name = segment.substring(0, segment.length() - 4);
                json = takeAnswer(name);
                Path file = dataFile(name + ".json");
                if (json == null && file != null) {
                    json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                }
            }
            if (json == null) {
                send(ex, 404, "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** The data file of that name, or null if there is none. */
    private static Path dataFile(String name) {
        Path file = data.resolve(name).normalize();
        return data.equals(file.getParent()) && Files.isRegularFile(file) ? file : null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", JSON);
        ex.sendResponseHeaders(status, body.length);
        if (!"HEAD".equals(ex.getRequestMethod())) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** One request the server got. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        private final Map<String, String> headers;

        Request(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = Collections.unmodifiableMap(headers);
        }

        /** The value of key from the query string, else from a JSON object or form body; or null. */
        public String param(String key) {
            String value = formValue(query, key);
            if (value != null || body == null || body.isEmpty()) {
                return value;
            }
            if (body.trim().startsWith("{")) {
                try {
                    return new org.json.JSONObject(body).optString(key, null);
                } catch (Exception e) {
                    return null;
                }
            }
            return formValue(body, key);
        }

        /** The first value of the named request header (any case), or null. */
        public String header(String name) {
            return headers.get(name);
        }

        private static String formValue(String form, String key) {
            if (form == null) {
                return null;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (decode(eq < 0 ? pair : pair.substring(0, eq)).equals(key)) {
                    return eq < 0 ? "" : decode(pair.substring(eq + 1));
                }
            }
            return null;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body);
        }
    }
}
