/*
 * Stand-in for two web hosts the connector posts to, served by one small HTTP program:
 * - the CRM web portal (the url of the license table): every request is recorded and answered 200;
 * - the licence server (the CONFURL setting, path /license/): search.php always refuses with an
 *   error JSON, ticket.php is recorded. It never grants a licence.
 * Start: java -cp target/test-classes standin.HttpStandIn [port, default 8090]
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpStandIn {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    public HttpStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("HTTP stand-in (portal and licence server) on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        synchronized (requests) {
            requests.add(line);
        }
        System.out.println("HTTP " + line);
        String body = exchange.getRequestURI().getPath().endsWith("/license/search.php")
                ? "{\"error\":\"1\",\"msg\":\"licence refused by the stand-in licence server\"}"
                : "OK";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The requests received so far, each as "METHOD path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new HttpStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }
}
