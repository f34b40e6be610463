// Stand-in for the HA Bridge panel server, which can't be had here; written from the app's calls
// in PairingClient and MainActivity. It pairs a 6-digit code for real, gives each pairing a session
// cookie and serves the display page to that cookie alone, on 127.0.0.1.
// Start: java stubs/PanelServer.java [port, default 18080] [code, default 246810]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanelServer {
    private static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)session=([0-9a-f]+)");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Session token to the display id that it was issued for. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String code = args.length > 1 ? args[1] : "246810";
        if (!code.matches("[0-9]{6}")) throw new IllegalArgumentException("the code must be 6 digits");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/displays/pair", exchange -> pair(exchange, code));
        server.createContext("/display/", PanelServer::display);
        server.start();
        String origin = "http://127.0.0.1:" + port;
        System.out.println("Panel server stand-in on " + origin + ", pairing code " + code);
        System.out.println("Pairing QR link: " + origin + "/pair?scan=1#type=ha-bridge-pair&version=1&code=" + code);
        System.out.println("Pairing QR JSON: {\"type\":\"ha-bridge-pair\",\"version\":1,\"server\":\""
            + origin + "\",\"code\":\"" + code + "\"}");
    }

    private static void pair(HttpExchange exchange, String code) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "application/json", "{\"detail\":\"只接受 POST。\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = CODE.matcher(body);
        if (!matcher.find() || !matcher.group(1).equals(code)) {
            send(exchange, 403, "application/json", "{\"detail\":\"配对码不正确，请查看编辑器中的配对码。\"}");
            return;
        }
        String display = token(4);
        String session = token(16);
        SESSIONS.put(session, display);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly; SameSite=Lax");
        send(exchange, 200, "application/json", "{\"targetUrl\":\"/display/" + display + "\"}");
    }

    private static void display(HttpExchange exchange) throws IOException {
        String display = exchange.getRequestURI().getPath().substring("/display/".length());
        String cookies = String.join("; ", exchange.getRequestHeaders().getOrDefault("Cookie", List.of()));
        Matcher matcher = SESSION.matcher(cookies);
        boolean allowed = false;
        while (matcher.find()) allowed |= display.equals(SESSIONS.get(matcher.group(1)));
        if (!allowed) {
            send(exchange, 401, "text/plain; charset=utf-8", "unauthorized");
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=\"utf-8\">"
            + "<title>HA Bridge</title><body style=\"background:#10191D;color:#EDF5F4\"><h1>面板 " + display + "</h1></body>");
    }

    private static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
