/*
 * Stand-in for the app's backend, which can't be had here: the /fans endpoints that module_rtc
 * calls, on the JDK's HTTP server, with its users in users.csv beside this file. Every answer is
 * {"code":...,"msg":...,"data":...}, code "200" on success. Run from the project folder:
 *     java stubs/fans/FansServer.java PORT
 */
package fans;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FansServer {

    private static final Pattern USER_NUMBER = Pattern.compile("\"userNumber\"\\s*:\\s*\"([^\"]*)\"");

    /** userNumber to {username, sex}. */
    private final Map<String, String[]> mUsers = new HashMap<>();
    private final Set<String> mMatches = new HashSet<>();
    /** token to the user numbers its holder follows. */
    private final Map<String, Set<String>> mFollows = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("FansServer on port " + server.getAddress().getPort());
    }

    /**
     * Starts on the loopback address at the port, 0 for any free one.
     */
    public static HttpServer start(int port) throws IOException {
        FansServer fans = new FansServer();
        for (String line : Files.readAllLines(Path.of("stubs/fans/users.csv"))) {
            String[] fields = line.split(",");
            if (!line.startsWith("#") && fields.length == 3) {
                fans.mUsers.put(fields[0], new String[]{fields[1], fields[2]});
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fans", fans::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String answer;
        if (token == null || token.isEmpty()) {
            answer = answer("401", "no token", null);
        } else if (route.equals("GET /fans")) {
            String[] user = mUsers.get(query.get("userNumber"));
            answer = user == null ? answer("404", "unknown user", null) : answer("200", "ok",
                    "{\"username\":" + quote(user[0]) + ",\"sex\":" + quote(user[1]) + "}");
        } else if (route.equals("GET /fans/matchSuccess")) {
            String serialNumber = query.get("serialNumber");
            if (serialNumber == null || serialNumber.isEmpty()) {
                answer = answer("400", "no serial number", null);
            } else {
                mMatches.add(serialNumber);
                answer = answer("200", "ok", null);
            }
        } else if (route.equals("POST /fans/follow")) {
            Matcher userNumber = USER_NUMBER.matcher(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            if (!userNumber.find() || !mUsers.containsKey(userNumber.group(1))) {
                answer = answer("404", "unknown user", null);
            } else {
                mFollows.computeIfAbsent(token, key -> new HashSet<>()).add(userNumber.group(1));
                answer = answer("200", "ok", null);
            }
        } else {
            answer = answer("404", "no such path", null);
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return query;
    }

    private static String answer(String code, String msg, String data) {
        return "{\"code\":\"" + code + "\",\"msg\":" + quote(msg) + ",\"data\":" + data + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
