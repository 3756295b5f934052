// Stand-in for the web servers that the app calls: log in (auth-server.example), the server list
// and the OpenVPN profiles (vpn-server.example), and the public IP (ipinfo.io). One HTTP server on
// 127.0.0.1 that the app reaches through the JVM's proxy setting, so the URLs in the app stay as
// they are; it answers by host and path from its data files in stubs/data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServers {
    private static final Pattern PROFILE = Pattern.compile("/ovpnprofiles/([A-Z]+)-(.+)_(tcp|udp)\\.ovpn");
    private static HttpServer sServer;

    /** Starts the server once, and points the JVM's http.proxyHost and http.proxyPort at it. */
    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/", WebServers::handle);
            sServer.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = query(uri.getRawQuery());
        String body = null;
        switch (uri.getHost() + uri.getPath()) {
            case "auth-server.example/checkauth.php":
                String account = query.get("username") + "," + query.get("password");
                body = rows("accounts.csv").contains(account) ? "correct" : "denied";
                break;
            case "vpn-server.example//user.php":
                body = String.join("\n", rows("servers.csv"));
                break;
            case "ipinfo.io/ip":
                body = exchange.getRemoteAddress().getAddress().getHostAddress();
                break;
            default:
                Matcher profile = PROFILE.matcher(uri.getPath());
                if ("vpn-server.example".equals(uri.getHost()) && profile.matches())
                    body = profile(profile.group(1), profile.group(2), profile.group(3));
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An OpenVPN client profile for that server, or null when the servers file has no such row. */
    private static String profile(String country, String name, String protocol) throws IOException {
        for (String row : rows("servers.csv")) {
            String[] server = row.split(",");
            if (server[0].equals(country) && server[1].equals(name))
                return "client\ndev tun\nproto " + protocol + "\nremote " + server[2] + " 1194\n"
                        + "nobind\npersist-key\npersist-tun\nauth-user-pass\nverb 3\n";
        }
        return null;
    }

    private static List<String> rows(String file) throws IOException {
        return Files.readAllLines(Paths.get("stubs", "data", file), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
