// Stand-in for the web servers that the app calls: log in (auth-server.example), the server list
// and the OpenVPN profiles (vpn-server.example), and the public IP (ipinfo.io). One small HTTPS
// server on 127.0.0.1 that the app reaches through the JVM's proxy setting, so the URLs in the app
// stay as they are: it answers the proxy's CONNECT, then speaks TLS with a certificate for those
// hosts made by the JDK's keytool, and answers by host and path from its data files in stubs/data.
// It keeps each request's method and URL, as a server's access log does.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class WebServers {
    private static final Pattern PROFILE = Pattern.compile("/ovpnprofiles/([A-Z]+)-(.+)_(tcp|udp)\\.ovpn");
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    private static final List<String> sRequests = new CopyOnWriteArrayList<>();
    private static SSLContext sTls;
    private static ServerSocket sServer;

    /**
     * Starts the server once, has the JVM's HTTPS connections trust its certificate, and points
     * https.proxyHost and https.proxyPort at it.
     */
    public static synchronized void start() throws Exception {
        if (sServer == null) {
            sTls = tls();
            HttpsURLConnection.setDefaultSSLSocketFactory(sTls.getSocketFactory());
            sServer = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
            daemon(WebServers::accept);
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(sServer.getLocalPort()));
    }

    /** The requests the servers got, as their access logs keep them: method and URL. */
    public static List<String> requests() {
        return sRequests;
    }

    private static void accept() {
        try {
            while (true) {
                Socket client = sServer.accept();
                daemon(() -> serve(client));
            }
        } catch (IOException e) {
            // the server's socket is closed
        }
    }

    /** Answers the CONNECT of a connection through the proxy, then each request sent in it over TLS. */
    private static void serve(Socket client) {
        try (client) {
            InputStream plain = client.getInputStream();
            // The first line's method is never checked: any head is taken as a CONNECT and its
            // target's host is kept, whereas an HTTP proxy tunnels only on CONNECT.
            String host = head(plain).get(0).split(" ")[1].split(":")[0];
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket tls = (SSLSocket) sTls.getSocketFactory().createSocket(client, host, client.getPort(), true);
            tls.setUseClientMode(false);
            InputStream in = tls.getInputStream();
            OutputStream out = tls.getOutputStream();
            for (List<String> head = head(in); !head.isEmpty(); head = head(in)) {
                String[] requestLine = head.get(0).split(" ");
                int length = 0;
                // Only Content-Length sizes the body; a chunked body, which an HTTP/1.1 server
                // must accept, would be read as the next request's head.
                for (String header : head) {
                    if (header.toLowerCase().startsWith("content-length:"))
                        length = Integer.parseInt(header.substring("content-length:".length()).trim());
                }
                String form = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                URI uri = URI.create("https://" + host + requestLine[1]);
                sRequests.add(requestLine[0] + " " + uri);

                String body = answer(uri, form, client.getInetAddress());
                byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\n"
                        + "Content-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /** The answer to a request, or null for a 404. */
    private static String answer(URI uri, String form, InetAddress remote) throws IOException {
        // The method is ignored: requests are answered by host and path alone, so a GET to the
        // login page is checked just like a POST.
        switch (uri.getHost() + uri.getPath()) {
            case "auth-server.example/checkauth.php":
                Map<String, String> fields = form(form);
                String account = fields.get("username") + "," + fields.get("password");
                return rows("accounts.csv").contains(account) ? "correct" : "denied";
            case "vpn-server.example//user.php":
                return String.join("\n", rows("servers.csv"));
            case "ipinfo.io/ip":
                // ipinfo.io answers with the caller's public address; here the answer is the
                // socket's peer, which is the loopback address in these tests.
                return remote.getHostAddress();
            default:
                Matcher profile = PROFILE.matcher(uri.getPath());
                if ("vpn-server.example".equals(uri.getHost()) && profile.matches())
                    return profile(profile.group(1), profile.group(2), profile.group(3));
                return null;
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

    /** The fields of a form-urlencoded request body. */
    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** The lines of a request's head, up to its empty line; none when the connection ends first. */
    private static List<String> head(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != -1; ) {
            if (b == '\n') {
                if (line.length() == 0)
                    return lines;
                lines.add(line.toString());
                line.setLength(0);
            } else if (b != '\r') {
                line.append((char) b);
            }
        }
        return new ArrayList<>();
    }

    /** The key and certificate for the servers' hosts, made once by keytool: the server's key, the app's trust. */
    private static SSLContext tls() throws Exception {
        File store = new File("target", "stand-in-tls.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD), "-alias", "stand-in",
                    "-keyalg", "EC", "-dname", "CN=stand-in", "-validity", "3650",
                    "-ext", "SAN=dns:auth-server.example,dns:vpn-server.example,dns:ipinfo.io").inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool could not make " + store);
        }
        KeyStore keys = KeyStore.getInstance(store, STORE_PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "stand-in web servers");
        thread.setDaemon(true);
        thread.start();
    }
}
