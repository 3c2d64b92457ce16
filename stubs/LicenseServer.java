/*
 * Stand-in for the licence server (not the real one): it answers every registration request with a
 * refusal, so no copy is ever registered through it. Run with: java stubs/LicenseServer.java [port]
 * (default 8765, the port the MIDlet descriptor's License-Server names on this machine).
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/register", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "Registration code not accepted".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("Licence server stand-in on port " + port);
    }
}
