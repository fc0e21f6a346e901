// Stand-in for the loader server (the real one is outside code). It answers the loader's line protocol
// from its settings and from each request: INITAPP, LOGIN, SENDAPPLET, keepalive, densetime and file
// downloads. Start: java standin.LoaderServer settings.properties [name=value ...]
// Settings: port; jars (folder served under /software/java/); applet (class of the served applet);
// archive (the applet's jars, comma-separated; default: every jar in the folder);
// user.<name>=<password>; initials.<name>=<initials>:<initpass>; maxunit.<name>=<highest unit>;
// notallowed.<name>=true; maxusers (logins before "All ports in use"); launchapp; init.<name>=<value>
// (INITAPP values; a value holding newlines is sent as a list); nodigest=true (densetime without
// digest and size). With init.mildata_port it also answers on that port, under init.mildata_context;
// with init.auto_login=true the init.auto_login_name user logs in without a password. With
// init.secure=true it also answers over TLS on init.secure_port, with a key pair made by keytool at
// start, and serves its certificate as iiicacerts (a JKS keystore) from the jars folder. A LOGIN
// with reconnect_pid gets status=gone unless session.<pid>=<password> is set; a connection that
// logged in stays open until the client closes it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoaderServer {
    private final Properties settings;
    private final ServerSocket socket;
    private ServerSocket dataSocket;
    private ServerSocket secureSocket;
    static final String PASSPHRASE = "KEYSTORE_PASSWORD";
    /** Every request received, in order: its first line and its masked post values. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private int logins;

    public LoaderServer(Properties settings) throws IOException {
        this.settings = settings;
        socket = new ServerSocket(Integer.parseInt(settings.getProperty("port", "0")), 50,
                InetAddress.getLoopbackAddress());
        listen(socket);
        String dataPort = settings.getProperty("init.mildata_port");
        if (dataPort != null) {
            dataSocket = new ServerSocket(Integer.parseInt(dataPort), 50, InetAddress.getLoopbackAddress());
            listen(dataSocket);
        }
        if ("true".equals(settings.getProperty("init.secure"))) {
            secureSocket = secureServerSocket(Integer.parseInt(settings.getProperty("init.secure_port", "2005")));
            listen(secureSocket);
        }
    }

    /** A TLS server socket with a new key pair, whose certificate becomes the served iiicacerts. */
    private ServerSocket secureServerSocket(int port) throws IOException {
        File dir = Files.createTempDirectory("standin-keys").toFile();
        File keys = new File(dir, "server.jks");
        File cert = new File(dir, "server.cer");
        File cacerts = new File(jarsDir(), "iiicacerts");
        cacerts.delete();
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-keystore", keys.getPath());
        keytool("-exportcert", "-alias", "server", "-file", cert.getPath(), "-keystore", keys.getPath());
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", cert.getPath(), "-keystore", cacerts.getPath());
        try {
            KeyStore ks = KeyStore.getInstance("jks");
            try (FileInputStream in = new FileInputStream(keys)) {
                ks.load(in, PASSPHRASE.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSPHRASE.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(java.util.Arrays.asList(args));
        cmd.addAll(java.util.Arrays.asList("-storetype", "JKS", "-storepass", PASSPHRASE, "-keypass", PASSPHRASE));
        try {
            if (new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor() != 0) {
                throw new IOException("keytool failed: " + cmd);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void listen(ServerSocket server) {
        Thread t = new Thread(() -> acceptLoop(server), "loader-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
        if (dataSocket != null) {
            dataSocket.close();
        }
        if (secureSocket != null) {
            secureSocket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            p.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        LoaderServer server = new LoaderServer(p);
        System.out.println("Loader server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "loader-server-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            int length = 0;
            for (String h; (h = in.readLine()) != null && h.length() > 0; ) {
                if (h.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                }
            }
            char[] body = new char[length];
            for (int n = 0; n < length; ) {
                int r = in.read(body, n, length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            String path = requestLine.split(" ")[1];
            String context = settings.getProperty("init.mildata_context", "");
            if (!context.isEmpty() && path.startsWith(context + "/")) {
                path = path.substring(context.length());
            }
            Map<String, String> post = parseBody(new String(body));
            String logged = requestLine + (post.isEmpty() ? "" : " " + masked(post));
            System.out.println("request: " + logged);
            requests.add(logged);
            if (answer(path, post, c.getOutputStream())) {
                while (in.read() >= 0) {
                    // the logged-in connection stays open for the client
                }
            }
        } catch (Exception e) {
            System.out.println("loader server stand-in: " + e);
        }
    }

    private static String masked(Map<String, String> post) {
        Map<String, String> m = new LinkedHashMap<>(post);
        m.replaceAll((k, v) -> k.contains("pass") ? "***" : v);
        return m.toString();
    }

    /**
     * name=value lines between begin= and end=; a key= line is inflated back to those lines (and
     * compressed=true is noted).
     */
    static Map<String, String> parseBody(String body) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : body.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (name.equals("key")) {
                map.put("compressed", "true");
                map.putAll(parseBody(inflate(value)));
            } else if (!name.equals("begin") && !name.equals("end")) {
                map.put(name, URLDecoder.decode(value, "UTF-8"));
            }
        }
        return map;
    }

    private static String inflate(String hex) throws Exception {
        byte[] raw = new byte[Integer.parseInt(hex.substring(0, 8), 16)];
        byte[] packed = new byte[(hex.length() - 8) / 2];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = (byte) Integer.parseInt(hex.substring(8 + 2 * i, 10 + 2 * i), 16);
        }
        Inflater inflater = new Inflater();
        inflater.setInput(packed);
        int n = inflater.inflate(raw);
        inflater.end();
        System.out.println("decoded compressed request: " + n + " bytes");
        return new String(raw, 0, n, StandardCharsets.UTF_8);
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Writes the reply; true when a login succeeded on this connection. */
    private boolean answer(String path, Map<String, String> post, OutputStream out) throws Exception {
        List<String> lines = new ArrayList<>();
        boolean loggedIn = false;
        Map<String, String> query = new LinkedHashMap<>();
        if (path.startsWith("/target=")) {
            for (String pair : path.substring(1).split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String target = query.get("target");
        if (path.equals("/INITAPP")) {
            lines.add("status=ok");
            lines.add("appletdir=" + base() + "/software/java/");
            lines.add("mildir=/mil/");
            for (String name : settings.stringPropertyNames()) {
                if (name.startsWith("init.")) {
                    addValue(lines, name.substring(5), settings.getProperty(name));
                }
            }
        } else if (path.equals("/LOGIN")) {
            login(post, lines);
            loggedIn = lines.get(0).equals("status=ok");
        } else if (path.equals("/SENDAPPLET") || path.equals("/SIERRA_APPLET_TEST")) {
            lines.add("<HTML>");
            lines.add("<EMBED code=" + settings.getProperty("applet", "standin.StandInApplet") + ".class");
            lines.add(" archive=" + settings.getProperty("archive", String.join(",", jarNames())) + " codebase=\"http://localhost:" + getPort()
                    + "/software/java/\" ipPort=localhost:" + getPort() + " width=640 height=480>");
        } else if ("keepalive".equals(target)) {
            lines.add("status=ok");
        } else if ("densetime".equals(target)) {
            File f = file(query.get("value"));
            if (f != null) {
                lines.add("densetime=" + f.lastModified());
                if (!"true".equals(settings.getProperty("nodigest")) && "true".equals(query.get("digest"))) {
                    lines.add("digest=" + md5(f));
                    lines.add("size=" + f.length());
                }
            }
        } else {
            sendFile(target == null ? path : query.get("value"), out);
            return false;
        }
        lines.add("</HTML>");
        out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        return loggedIn;
    }

    private static void addValue(List<String> lines, String name, String value) {
        if (value.indexOf('\n') < 0) {
            lines.add(name + "=" + value);
            return;
        }
        lines.add(name + "=__listbegin__");
        for (String item : value.split("\n")) {
            lines.add(item);
        }
        lines.add("__listend__");
    }

    private synchronized void login(Map<String, String> post, List<String> lines) {
        String user = post.getOrDefault("username", "");
        String password = settings.getProperty("user." + user);
        String initials = settings.getProperty("initials." + user);
        String maxUnit = settings.getProperty("maxunit." + user);
        boolean sierra = "true".equals(settings.getProperty("init.is_sierra"));
        boolean auto = "true".equals(settings.getProperty("init.auto_login"))
                && user.equals(settings.getProperty("init.auto_login_name"));
        String pid = post.get("reconnect_pid");
        if (pid != null) {
            boolean known = post.get("reconnect_password").equals(settings.getProperty("session." + pid));
            lines.add(known ? "status=ok" : "status=gone");
        } else if (password == null || !auto && !password.equals(post.get("password"))) {
            lines.add("status=error");
            lines.add("error=ERR_USERNAME");
        } else if ("true".equals(settings.getProperty("notallowed." + user))) {
            lines.add("status=error");
            lines.add("error=" + (sierra ? "ERR_NOTSIERRA" : "ERR_NOTMIL"));
        } else if (initials != null && !initials.equals(post.get("initials") + ":" + post.get("initpass"))) {
            lines.add("status=error");
            lines.add("error=ERR_INITIALS");
        } else if (maxUnit != null && !unitOk(post.get("acctunit"), Integer.parseInt(maxUnit))) {
            lines.add("status=error");
            lines.add("error=ERR_ACCTUNIT");
            lines.add("maxunit=" + maxUnit);
        } else if (logins >= Integer.parseInt(settings.getProperty("maxusers", "1000"))) {
            lines.add("status=fail");
            lines.add("reason=All ports in use");
        } else {
            logins++;
            lines.add("status=ok");
            lines.add("url=http://localhost:" + getPort() + "/SENDAPPLET");
            if (settings.getProperty("launchapp") != null) {
                lines.add("launchapp=" + settings.getProperty("launchapp"));
            }
        }
    }

    private static boolean unitOk(String unit, int max) {
        try {
            int n = Integer.parseInt(unit);
            return n > 0 && n <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private List<String> jarNames() {
        List<String> names = new ArrayList<>();
        for (File f : jarsDir().listFiles()) {
            if (f.getName().endsWith(".jar")) {
                names.add(f.getName());
            }
        }
        names.sort(null);
        return names;
    }

    private File jarsDir() {
        return new File(settings.getProperty("jars", "."));
    }

    /** The served file for a request path: its last part, looked up in the jars folder. */
    private File file(String path) {
        if (path == null) {
            return null;
        }
        File f = new File(jarsDir(), path.substring(path.lastIndexOf('/') + 1));
        return f.isFile() ? f : null;
    }

    private static String md5(File f) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void sendFile(String path, OutputStream out) throws IOException {
        File f = file(path);
        if (f == null) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + data.length
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
    }
}
