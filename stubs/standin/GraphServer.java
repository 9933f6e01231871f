// Stand-in for the Microsoft Graph sendMail endpoint, on this machine: accepts the sendMail
// requests (POST /v1.0/users/{mailbox}/sendMail) that carry a bearer token and a message, keeps
// each (its JSON) and answers 202. Run: java -cp target/classes:<org.json jar> standin.GraphServer
// [port, default 8092].
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class GraphServer {
    /** The messages received, as the JSON of their requests. */
    public static final List<JSONObject> MESSAGES = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1.0/users/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            int status = 401;
            if (authorization != null && authorization.startsWith("Bearer ") && authorization.length() > 7) {
                status = 400;
                try {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    if (exchange.getRequestURI().getPath().endsWith("/sendMail") && request.has("message")) {
                        MESSAGES.add(request);
                        System.out.println("Graph message received: " + request.getJSONObject("message").optString("subject"));
                        status = 202;
                    }
                } catch (RuntimeException e) {
                    status = 400;
                }
            }
            exchange.getResponseHeaders().set("request-id", UUID.randomUUID().toString());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
    }
}
