/*
 * Stand-in for the cabinet website, a server that can't be had here. It listens on this machine's
 * loopback, and the test JVM's https requests for cabinet.example are pointed at it, so the app's
 * own address stays as it is. POST /login opens a session and sets its cookie, as the cabinet's
 * login does; GET /months/YYYY-MM/xlsx answers a known session with that month's report and
 * anyone else with a redirect to the login page.
 */
package ru.ixvera.finance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CabinetServer {
    /**
     * Test classes load once in each Robolectric sandbox, while the handler factory can be set
     * once a JVM: the port is kept in a System property, not a static field.
     */
    private static final String PORT = "cabinet.server.port";
    private static final Pattern REPORT = Pattern.compile("^/months/(\\d{4}-\\d{2})/xlsx$");

    private CabinetServer() { }

    /** Logs in to the cabinet, starting it once a JVM; returns the session cookie it sets. */
    public static synchronized String login() throws IOException {
        if (System.getProperty(PORT) == null) start();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://cabinet.example/login").openConnection();
        connection.setRequestMethod("POST");
        String cookie = connection.getHeaderField("Set-Cookie");
        connection.disconnect();
        return cookie;
    }

    private static void start() throws IOException {
        Set<String> sessions = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> answer(exchange, sessions));
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"cabinet.example".equals(url.getHost())) throw new UnknownHostException(url.getHost());
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                        Integer.getInteger(PORT), url.getFile()).openConnection();
            }
        });
    }

    private static void answer(HttpExchange exchange, Set<String> sessions) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher report = REPORT.matcher(path);
        if ("/login".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session + "; Path=/");
            exchange.sendResponseHeaders(204, -1);
        } else if (!report.matches()) {
            exchange.sendResponseHeaders(404, -1);
        } else if (cookie == null || Arrays.stream(cookie.split(";\\s*"))
                .noneMatch(part -> part.startsWith("sid=") && sessions.contains(part.substring(4)))) {
            exchange.getResponseHeaders().add("Location", "/login");
            exchange.sendResponseHeaders(302, -1);
        } else {
            byte[] body = ("Orion finance report " + report.group(1)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
