// Stand-in for the app's backend, a server that can't be had here. It answers on a local port:
// GET /events with the JSON array of catalog events in the file that it is given, and POST
// /register (form field "token") by taking the device token and logging it. The app reaches it
// through the http.proxyHost and http.proxyPort settings, so the app keeps its backend address.
// Run: java stubs/backend/BackendServer.java PORT EVENTS_FILE
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {
    /** What the server was asked, one line each: "GET /events" or "token T". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path eventsFile;

    public BackendServer(int port, Path eventsFile) throws IOException {
        this.eventsFile = eventsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/events", this::events);
        server.createContext("/register", this::register);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void events(HttpExchange exchange) throws IOException {
        log("GET /events");
        try {
            answer(exchange, 200, Files.readAllBytes(eventsFile));
        } catch (IOException e) {
            answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = form.startsWith("token=") ? URLDecoder.decode(form.substring(6), StandardCharsets.UTF_8) : "";
        if (token.isEmpty()) {
            answer(exchange, 400, new byte[0]);
        } else {
            log("token " + token);
            answer(exchange, 200, new byte[0]);
        }
    }

    private void log(String line) {
        received.add(line);
        System.out.println("backend: " + line);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("backend: on 127.0.0.1:" + server.port() + ", events from " + args[1]);
    }
}
