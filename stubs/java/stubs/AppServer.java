// Stand-in for the app's server (https://app.acme.example cannot be had here, and its sign-in is
// a sign-in service). It serves, on a loopback port, only what the app calls: the sign-in claim,
// logout, and 401 or 404 for any other API path. It begins a sign-in when it starts and again on
// each empty line of its input, printing what the browser would hand back to the app.
// Run: java stubs/java/stubs/AppServer.java [PORT]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {

    private static final String API = "/api/app/v1";
    private static final long SIGNIN_MS = 10 * 60 * 1000L;

    private record SignIn(String handle, String claimCode, long deadline) {}

    private final SecureRandom random = new SecureRandom();
    /** Sign-ins begun and not yet claimed, by poll token. */
    private final Map<String, SignIn> signIns = new ConcurrentHashMap<>();
    /** Working tokens, with their user. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private int users;

    public static void main(String[] args) throws IOException {
        AppServer app = new AppServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
            args.length > 0 ? Integer.parseInt(args[0]) : 8787), 0);
        server.createContext("/", app::handle);
        server.start();
        System.out.println("app server on http://127.0.0.1:" + server.getAddress().getPort()
            + " (an empty line begins another sign-in)");
        app.begin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) app.begin();
        }
    }

    private String secret(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    /** Begins a sign-in, as the web layer's start of sign-in would, and prints its parts. */
    synchronized void begin() {
        SignIn signIn = new SignIn(secret(6), secret(8), System.currentTimeMillis() + SIGNIN_MS);
        String pollToken = secret(16);
        signIns.put(pollToken, signIn);
        System.out.println("sign-in: handle " + signIn.handle() + ", poll token " + pollToken
            + ", deadline " + signIn.deadline());
        System.out.println("  pairArm {\"handle\":\"" + signIn.handle() + "\",\"pollToken\":\"" + pollToken
            + "\",\"expiresAt\":" + signIn.deadline() + "}");
        System.out.println("  link io.elrelix.companions://fenris-signin?p=" + signIn.handle()
            + "&code=" + signIn.claimCode());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        boolean signedIn = token != null && tokens.containsKey(token);
        if (method.equals("POST") && path.equals(API + "/auth/poll")) {
            send(exchange, 200, claim(field(body, "poll_token"), field(body, "claim_code")));
        } else if (!path.startsWith(API + "/")) {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        } else if (!signedIn) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (method.equals("POST") && path.equals(API + "/auth/logout")) {
            tokens.remove(token);
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    /** A sign-in is approved once, with its own claim code, before its deadline. */
    private synchronized String claim(String pollToken, String claimCode) {
        SignIn signIn = pollToken == null ? null : signIns.get(pollToken);
        if (signIn == null) return "{\"state\":\"unknown\"}";
        if (!signIn.claimCode().equals(claimCode)) return "{\"state\":\"denied\"}";
        signIns.remove(pollToken);
        if (System.currentTimeMillis() > signIn.deadline()) return "{\"state\":\"expired\"}";
        String token = secret(24);
        String user = "{\"id\":" + (++users) + ",\"name\":\"user " + signIn.handle() + "\"}";
        tokens.put(token, user);
        return "{\"state\":\"approved\",\"token\":\"" + token + "\",\"user\":" + user + "}";
    }

    /** A string field of a flat JSON object, as the app sends it. */
    private static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return match.find() ? match.group(1) : null;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
            + " " + json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
