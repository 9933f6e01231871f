// Stand-in for an Exchange server's Web Services endpoint (EWS), on this machine: accepts the
// CreateItem requests of logged-in callers, keeps each message (the request's XML) and answers
// success. Run: java -cp target/classes standin.ExchangeServer [port, default 8091].
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExchangeServer {
    /** The messages received, as the XML of their requests. */
    public static final List<String> MESSAGES = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/EWS/Exchange.asmx", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Any Authorization header counts as logged in, and its credentials are never checked.
            // A real EWS endpoint refuses bad or missing credentials with 401, while a request
            // without the header gets a 500 error response here.
            boolean accepted = exchange.getRequestHeaders().getFirst("Authorization") != null && request.contains("<m:CreateItem");
            if (accepted) {
                MESSAGES.add(request);
                System.out.println("EWS message received: " + request.length() + " characters");
            }
            byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<m:CreateItemResponse xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><m:ResponseMessages>"
                    + "<m:CreateItemResponseMessage ResponseClass=\"" + (accepted ? "Success" : "Error") + "\"><m:ResponseCode>"
                    + (accepted ? "NoError" : "ErrorInvalidRequest") + "</m:ResponseCode></m:CreateItemResponseMessage></m:ResponseMessages>"
                    + "</m:CreateItemResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(accepted ? 200 : 500, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
    }
}
