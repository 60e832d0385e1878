// Stand-in for the licence server and the media servers: a small HTTP server on 127.0.0.1 (ephemeral
// port). Paths under /media/ serve the test media folder (src/test/resources/media, byte ranges
// honoured, cacheable for an hour); every other path answers with the status and body a test set. Each request is recorded.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer implements AutoCloseable {

    /** One request as the server received it; header names are matched without regard to case. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().toString();
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
            body = exchange.getRequestBody().readAllBytes();
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new ArrayList<>();
    private int status = 200;
    private byte[] answer = new byte[0];

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor); // the player's loaders fetch in parallel
        server.start();
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static LocalServer start() {
        try {
            return new LocalServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** http://127.0.0.1:port/media/name: a file of src/test/resources/media. */
    public String media(String name) {
        return url("/media/" + name);
    }

    /** http://127.0.0.1:port + path; paths outside /media/ get the answer set by {@link #answer}. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sets what every path outside /media/ answers from now on (the licence answer). */
    public synchronized void answer(int status, byte[] body) {
        this.status = status;
        this.answer = body;
    }

    public void answer(int status, String body) {
        answer(status, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The requests received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests received so far on one path (query left out), oldest first. */
    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.split("\\?")[0].equals(path)) found.add(request);
        }
        return found;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        int code;
        byte[] body;
        synchronized (this) {
            requests.add(request);
            code = status;
            body = answer;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/media/")) {
            InputStream file = LocalServer.class.getClassLoader().getResourceAsStream(path.substring(1));
            if (file == null) {
                code = 404;
                body = new byte[0];
            } else {
                try (InputStream in = file) {
                    body = in.readAllBytes();
                }
                code = 200;
                Matcher range = RANGE.matcher(String.valueOf(request.headers.get("Range")));
                if (range.matches()) {
                    int from = Integer.parseInt(range.group(1));
                    int to = range.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(range.group(2)), body.length - 1);
                    if (from >= body.length) {
                        exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                        code = 416;
                        body = new byte[0];
                    } else {
                        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                        code = 206;
                        body = java.util.Arrays.copyOfRange(body, from, to + 1);
                    }
                }
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
            }
        }
        boolean head = "HEAD".equals(request.method);
        exchange.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }
}
