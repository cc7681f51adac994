// Stand-in licence server that ALWAYS REFUSES: every activation or check gets {"status":"REFUSED"}.
// It holds no key and signs nothing, so no licence can ever be granted through it.
// Run: java stubs/licence/LicenceServer.java <port>   (the API reads its URL from easycapture.licence.serverUrl)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    public static void main(String[] pArgs) throws Exception {
        int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 9101;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"status\":\"REFUSED\",\"message\":\"This stand-in licence server refuses every key\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Refusing licence server on 127.0.0.1:" + port);
    }
}
