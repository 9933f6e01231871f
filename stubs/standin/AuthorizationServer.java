// Stand-in for an OAuth 2.0 authorization server (a mail provider's, the cloud edition's or the
// analytics accounts server), on this machine. Its clients are given as client_id:secret:account;
// the account is who consents to that client (there is no login page). GET /oauth/v2/auth sends
// the browser back to redirect_uri with a code and the state (a self-posting form with
// response_mode=form_post); POST /oauth/v2/token exchanges a code (once, within ten minutes, by
// its client, with its redirect_uri) or a refresh token (given when access_type=offline was
// asked) for an access token: a JWT naming the account, signed (HS256) with a key of this run;
// POST /oauth/v2/introspect (RFC 7662) tells whether an access token is active and whose it is.
// Run: java -cp target/classes:<org.json jar> standin.AuthorizationServer <port> <client_id:secret:account>...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

/**
 * Codes, refresh tokens and the signing key live only in memory, so a restart voids every code and
 * token it gave. Requests are dispatched by path, and parameters from the query and the form body
 * are merged into one map.
 */
public class AuthorizationServer {
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    /** Client id to {secret, account}. */
    private final Map<String, String[]> clients = new ConcurrentHashMap<>();
    /** Codes and refresh tokens to the grant they stand for: client_id, redirect_uri, scope, account, access_type, time. */
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> refreshTokens = new ConcurrentHashMap<>();
    private final byte[] key = new byte[32];

    /** An answer other than 200: the OAuth error and its description. */
    private static class Refusal extends Exception {
        final int status;
        final String error;

        Refusal(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    public static HttpServer start(int port, String... clients) throws IOException {
        AuthorizationServer state = new AuthorizationServer();
        new SecureRandom().nextBytes(state.key);
        for (String client : clients) {
            String[] parts = client.split(":", 3);
            state.clients.put(parts[0], new String[] {parts[1], parts[2]});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oauth/v2/", state::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        // Form fields replace query parameters of the same name, so either place may carry any
        // parameter.
        p.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if (path.equals("/oauth/v2/auth")) {
                body = authorize(p, exchange);
                status = body == null ? 302 : 200;
            } else if (path.equals("/oauth/v2/token") && exchange.getRequestMethod().equals("POST")) {
                body = token(p, exchange.getRequestHeaders().getFirst("Authorization")).toString();
            } else if (path.equals("/oauth/v2/introspect") && exchange.getRequestMethod().equals("POST")) {
                body = introspect(p.get("token")).toString();
            } else {
                throw new Refusal(404, "not_found", path);
            }
        } catch (Refusal r) {
            status = r.status;
            body = new JSONObject().put("error", r.error).put("error_description", r.getMessage()).toString();
        } catch (RuntimeException e) {
            status = 400;
            body = new JSONObject().put("error", "invalid_request").put("error_description", String.valueOf(e.getMessage())).toString();
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body != null && body.startsWith("<") ? "text/html" : "application/json") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Gives a code to a known client: a redirect (Location set, null returned) or the self-posting form. */
    private String authorize(Map<String, String> p, HttpExchange exchange) throws Refusal {
        String[] client = clients.get(p.getOrDefault("client_id", ""));
        String redirectUri = p.get("redirect_uri");
        if (client == null || redirectUri == null) {
            throw new Refusal(400, "invalid_client", "Unknown client or no redirect_uri");
        }
        Map<String, String> answer = new HashMap<>();
        if (!"code".equals(p.get("response_type"))) {
            answer.put("error", "unsupported_response_type");
        } else {
            String code = UUID.randomUUID().toString();
            Map<String, String> grant = new HashMap<>(p);
            grant.put("account", client[1]);
            grant.put("time", String.valueOf(System.currentTimeMillis()));
            codes.put(code, grant);
            answer.put("code", code);
        }
        if (p.containsKey("state")) {
            answer.put("state", p.get("state"));
        }
        if ("form_post".equals(p.get("response_mode"))) {
            return "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + html(redirectUri) + "\">"
                    + answer.entrySet().stream().map(e -> "<input type=\"hidden\" name=\"" + e.getKey() + "\" value=\"" + html(e.getValue()) + "\"/>")
                            .collect(Collectors.joining()) + "</form></body></html>";
        }
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + answer.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&")));
        return null;
    }

    /** The token endpoint: the client authenticates by HTTP Basic or in the form. */
    private JSONObject token(Map<String, String> p, String authorization) throws Refusal {
        String id = p.get("client_id");
        String secret = p.get("client_secret");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] basic = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            id = URLDecoder.decode(basic[0], StandardCharsets.UTF_8);
            secret = URLDecoder.decode(basic[1], StandardCharsets.UTF_8);
        }
        String[] client = id == null ? null : clients.get(id);
        if (client == null || !client[0].equals(secret)) {
            throw new Refusal(401, "invalid_client", "Unknown client or wrong secret");
        }
        Map<String, String> grant;
        if ("authorization_code".equals(p.get("grant_type"))) {
            // The code is removed before the checks, so an exchange refused for the wrong client,
            // a different redirect_uri or age still spends it.
            grant = codes.remove(p.getOrDefault("code", ""));
            if (grant == null || !id.equals(grant.get("client_id")) || !grant.get("redirect_uri").equals(p.get("redirect_uri"))
                    || System.currentTimeMillis() - Long.parseLong(grant.get("time")) > 600_000) {
                throw new Refusal(400, "invalid_grant", "The code is not valid");
            }
        } else if ("refresh_token".equals(p.get("grant_type"))) {
            // A refresh token never expires, and this grant gives no new one because only a code
            // exchange issues refresh tokens. The scope stays that of the first grant, whatever
            // the request asks.
            grant = refreshTokens.get(p.getOrDefault("refresh_token", ""));
            if (grant == null || !id.equals(grant.get("client_id"))) {
                throw new Refusal(400, "invalid_grant", "The refresh token is not valid");
            }
        } else {
            throw new Refusal(400, "unsupported_grant_type", "Only authorization_code and refresh_token");
        }
        long exp = System.currentTimeMillis() / 1000 + 3600;
        JSONObject claims = new JSONObject().put("sub", grant.get("account")).put("email", grant.get("account")).put("client_id", id)
                .put("scope", grant.getOrDefault("scope", "")).put("exp", exp).put("jti", UUID.randomUUID().toString());
        String unsigned = B64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + B64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject().put("access_token", unsigned + "." + B64.encodeToString(sign(unsigned))).put("token_type", "Bearer")
                .put("expires_in", 3600).put("scope", claims.getString("scope"));
        if (p.containsKey("code") && "offline".equals(grant.get("access_type"))) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, grant);
            answer.put("refresh_token", refreshToken);
        }
        return answer;
    }

    /** Active when the token carries this run's signature and has not expired. */
    private JSONObject introspect(String token) {
        // Any caller gets an answer and no client credentials are checked, unlike RFC 7662, which
        // requires the endpoint to authorize its callers.
        String[] parts = token == null ? new String[0] : token.split("\\.");
        try {
            if (parts.length == 3 && MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                if (claims.getLong("exp") > System.currentTimeMillis() / 1000) {
                    return claims.put("active", true).put("token_type", "Bearer");
                }
            }
        } catch (IllegalArgumentException e) {
            // not a token of this server
        }
        return new JSONObject().put("active", false);
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> p = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] nv = pair.split("=", 2);
            p.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }
}
