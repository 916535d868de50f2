// Stand-in for the list-share server that export and import talk to (its maker's, not to be had
// here), a small working server: a POST of the form field "list" is kept under a new id and
// answered with the link http://playlists.example/playlistv/<id>; GET /playlistv/<id> serves the
// kept text, and an unknown id answers 404. Run: java shareserver.ShareServer [port] (default 80).
package shareserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShareServer {
    private final Map<String, String> lists = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final HttpServer server;

    public ShareServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/playlistv/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new ShareServer(args.length > 0 ? Integer.parseInt(args[0]) : 80).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String list = formField(read(exchange.getRequestBody()), "list");
            if (list == null) {
                answer(exchange, 400, "missing list");
                return;
            }
            String id = String.valueOf(nextId.getAndIncrement());
            lists.put(id, list);
            answer(exchange, 200, "http://playlists.example/playlistv/" + id);
        } else {
            String path = exchange.getRequestURI().getPath();
            String list = lists.get(path.substring(path.lastIndexOf('/') + 1));
            answer(exchange, list == null ? 404 : 200, list == null ? "not found" : list);
        }
    }

    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
