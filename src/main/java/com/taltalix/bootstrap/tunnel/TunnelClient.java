package com.taltalix.bootstrap.tunnel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Communicates with the remote tunnel servers to create new 
 * tunnels and find available aliases.
 * 
 */
public class TunnelClient {

    private final static String TUNNEL_URL = "http://tunnel.example:5200/tunnel/";

    public static TunnelClient newInstance() {
        return new TunnelClient();
    }

    TunnelClient() {
    }

    /**
     * Open a tunnel to the tunnel server.
     * 
     * @param ip An existing ip address.
     * @return Tunnel info object.
     * @throws IOException If cannot send request or parse response.
     */
    public final TunnelInfo openTunnel(String ip) throws IOException {
        // invoke open command
        TunnelInfo info = invokeCommand("open", ip);

        // sanity checks
        info.assertNotEmpty(info.getTunnelIp());
        // Only open requires an IP and a type. find relies on the site and FQDN checks in the
        // TunnelInfo constructor.
        info.assertNotEmpty(info.getTunnelType());

        return info;
    }

    /**
     * Open a tunnel to the tunnel server for the host of the given URL.
     * 
     * @param url The URL whose host is tunneled.
     * @return Tunnel info object.
     * @throws IOException If cannot send request or parse response.
     */
    public final TunnelInfo openTunnel(URL url) throws IOException {
        // Only the host is sent, so the scheme, port and path of the URL play no part.
        return openTunnel(url.getHost());
    }

    /**
     * Find the tunnel alias for specified argument.
     * 
     * @param arg Find argument. Returned value depends on the server command.
     * @return The tunnel alias host name corresponding to the specified URL.
     * @throws IOException If cannot send request or parse response.
     */
    public final String findFqdn(String arg) throws IOException {
        TunnelInfo info = invokeCommand("find", arg);
        return info.getFqdn();
    }

    // invokes the tunneling servlet operation.
    // returns the parsed tunnel info.
    private TunnelInfo invokeCommand(String command, String arg) throws IOException {
        Debug.print("sending " + command + " command");

        String localUser = getLocalUserName();

        // Both values are form-encoded, e.g. the argument "a b" is sent as "open/a+b". The user is
        // an empty string when no variable is set.
        String urlString = String.format("%s%s/%s?user=%s", TUNNEL_URL, command, URLEncoder.encode(arg, "UTF-8"), URLEncoder.encode(localUser, "UTF-8"));
        Properties response = sendRequest(urlString);

        // A missing value, or any value other than "true" in any case, counts as failure. It is
        // raised as a RuntimeException, not an IOException.
        boolean isSuccess = Boolean.parseBoolean(response.getProperty("success"));
        if (!isSuccess) {
            throw new RuntimeException("failed to open tunnel");
        }

        return new TunnelInfo(response);
    }

    // send a request to the servlet.
    // returns the response as properties.
    private Properties sendRequest(String urlString) throws IOException {

        Properties response = new Properties();
        URLConnection urlConn   = null;
        InputStream inp         = null;

        try {
            URL url = newUrl(urlString);
            urlConn = url.openConnection();
            inp = new BufferedInputStream(getInputStream(urlConn));
            // The response body is read as a Java properties file of key=value lines.
            response.load(inp);
            inp.close();
        } catch (IOException e) {
            // throwRequestException never returns normally. Writing throw makes this branch end
            // here.
            throw throwRequestException(urlConn, e);

        } finally {
            closeQuietly(inp);
        }

        return response;
    }

    /* Protected method - for testing */
    protected URL newUrl(String s) throws MalformedURLException {
        return new URL(s);
    }

    /* Protected method - for testing */
    protected InputStream getInputStream(URLConnection urlConn) throws IOException {
        return urlConn.getInputStream();
    }

    /*
     * Returns the error stream of an HTTP connection. Fails for other
     * connection types.
     */
    protected InputStream getErrorStream(URLConnection urlConn) throws IOException {
        // Connections that are not HTTP have no error stream. This IOException is caught in
        // getErrorMessage and yields an empty message.
        if (!(urlConn instanceof HttpURLConnection)) { throw new IOException(); }

        return ((HttpURLConnection)urlConn).getErrorStream();
    }

    private RuntimeException throwRequestException(URLConnection urlConn, IOException openException) throws IOException {
        if (urlConn != null) {

            String errorMsg = getErrorMessage(urlConn);
            // A non-empty error body is wrapped together with the original exception. Otherwise
            // the original exception is rethrown unchanged.
            if (!errorMsg.isEmpty()) {
                throw new IOException("error communicating with tunnel server.\n" + errorMsg, openException);
            }
        }
        throw openException;
    }

    /*
     * Gets the error string.
     */
    private String getErrorMessage(URLConnection urlConn) {
        InputStream stream          =  null;
        BufferedReader reader       =  null;
        StringBuilder sb            =  new StringBuilder();

        try {
            stream = getErrorStream(urlConn);
            // HttpURLConnection returns null when there is no error body, e.g. when the connection
            // was refused.
            if (stream == null) { return sb.toString(); }

            reader = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            while ( (line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Debug.printException("unable to read error stream", e);

        } finally {
            closeQuietly(reader);
            closeQuietly(stream);
        }

        return sb.toString();
    }

    /*
     * Returns the current logged on user.
     */
    private String getLocalUserName() {
        // Checked in this order, and the first non-null value wins even if it is empty.
        List<String> keys = Arrays.asList("username", "USER", "LOGNAME");

        for (String k : keys) {
            String v = System.getenv(k);
            if (v != null) { return v; }
        }
        return "";
    }

    private void closeQuietly(Closeable c) {
        if (c != null) {
            try { c.close(); } catch (IOException ignore) {}
        }
    }


    public static class TunnelInfo {
        private final Properties props;

        TunnelInfo(Properties props) {
            this.props = props;
            // Every response must carry a site and an FQDN. A missing one throws
            // IllegalArgumentException with all returned properties as the message.
            this.assertNotEmpty(getSiteCode());
            this.assertNotEmpty(getFqdn());
        }

        public String getSiteCode() { return props.getProperty("site"); }

        public String getTunnelType() { return props.getProperty("tunnel_type");  }

        public String getTunnelIp() { return props.getProperty("tunnel_ip"); }
        public String getFqdn() { return props.getProperty("site_fqdn"); }

        public Date getExpirationDate() {
            String v = props.getProperty("expiration_date");
            if (v == null || v.isEmpty()) { return null; }

            // The format has no zone, so the value is read in the default time zone. An
            // unparseable value yields null rather than an exception.
            String fmt = "yyyy-MM-dd HH:mm:ss";
            try {
                return new SimpleDateFormat(fmt).parse(v);
            } catch (ParseException e) {
                Debug.printException("unparseable date:" + v, e);
                return null;
            }
        }

        private void assertNotEmpty(String o) {
            if (o == null || o.isEmpty()) {
                throw new IllegalArgumentException(String.valueOf(props));
            }
        }
    }
}
