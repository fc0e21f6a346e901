// Stand-in for the tunnel server that the dev launcher asks (the real one is outside code). It answers
// GET /tunnel/find/<site code or fqdn>?user= and /tunnel/open/<fqdn>?user= with properties computed
// from its site table; an unknown site or host gets HTTP 404 with a message body.
// Start: java standin.TunnelServer <port> <code>=<fqdn>,<tunnel ip> ...
// The code's fixed host tunnel.example is pointed at 127.0.0.1 by an /etc/hosts line.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TunnelServer {
    private final HttpServer server;
    /** site code to {fqdn, tunnel ip} */
    private final Map<String, String[]> sites = new LinkedHashMap<>();

    public TunnelServer(int port, String... sites) throws IOException {
        for (String s : sites) {
            int eq = s.indexOf('=');
            this.sites.put(s.substring(0, eq), s.substring(eq + 1).split(","));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/tunnel/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        String[] sites = new String[args.length - 1];
        System.arraycopy(args, 1, sites, 0, sites.length);
        System.out.println("Tunnel server stand-in on 127.0.0.1:" + new TunnelServer(Integer.parseInt(args[0]), sites)
                .getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        System.out.println("tunnel request: " + exchange.getRequestURI());
        String command = parts.length > 3 ? parts[2] : "";
        String arg = parts.length > 3 ? parts[3].toLowerCase() : "";
        String body = null;
        for (Map.Entry<String, String[]> site : sites.entrySet()) {
            boolean match = command.equals("find") ? arg.equals(site.getKey()) || arg.equals(site.getValue()[0])
                    : command.equals("open") && arg.equals(site.getValue()[0]);
            if (match) {
                String expires = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()
                        + 8 * 3600 * 1000L));
                body = "success=true\nsite=" + site.getKey() + "\nsite_fqdn=" + site.getValue()[0] + "\ntunnel_ip="
                        + site.getValue()[1] + "\ntunnel_type=forward\nexpiration_date=" + expires + "\n";
            }
        }
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = "no site for " + command + " " + arg + "\n";
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
