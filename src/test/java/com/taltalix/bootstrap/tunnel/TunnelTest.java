/*
 * Exercises the tunnel client against a tunnel server started from the SITE line, then
 * AutoTunneler's choice of when to open a tunnel, then CustomNameService's split between its own
 * answers and a delegate. The server field holds whichever server a test started, so stop can
 * close it; stop also clears both internal properties. AutoTunneler's results are read from what
 * it prints, which tunnelOutput captures.
 */
package com.taltalix.bootstrap.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import standin.TunnelServer;

/** The tunnel client, the auto-tunnel decisions and the custom name service. */
public class TunnelTest {
    private static final String SITE = "ab1=lib.example.org,10.9.8.7";
    private TunnelServer server;

    @After
    public void stop() {
        if (server != null) {
            server.close();
        }
        System.clearProperty("iii.internal_client");
        System.clearProperty("iii.internal_server");
    }

    private TunnelClient client() throws Exception {
        // Port 0 lets the system pick a free port; newUrl then rewrites any URL naming
        // tunnel.example:5200 to that local port, so the client's requests reach this server.
        server = new TunnelServer(0, SITE);
        return new TunnelClient() {
            @Override
            protected URL newUrl(String s) throws MalformedURLException {
                return new URL(s.replace("tunnel.example:5200", "127.0.0.1:" + server.getPort()));
            }
        };
    }

    @Test
    public void clientFindsAndOpensFromTheTunnelServerAndReportsItsErrors() throws Exception {
        TunnelClient client = client();
        // findFqdn maps the code to its host name, and openTunnel maps the host back to the code
        // and the tunnel IP.
        assertEquals("lib.example.org", client.findFqdn("ab1"));
        TunnelClient.TunnelInfo info = client.openTunnel(new URL("http://lib.example.org:2000/"));
        assertEquals("10.9.8.7", info.getTunnelIp());
        assertEquals("ab1", info.getSiteCode());
        try {
            client.findFqdn("zz9");
            fail();
        } catch (IOException e) {
            // An unknown code surfaces as an IOException whose message joins the client's own line
            // and the server's error text, each ending in a newline.
            assertEquals("error communicating with tunnel server.\nno site for find zz9\n", e.getMessage());
        }
    }

    @Test
    public void tunnelInfoNeedsSiteAndFqdnAndParsesTheExpirationDate() {
        Properties p = new Properties();
        p.setProperty("site", "ab1");
        try {
            // site alone is not enough: without site_fqdn the constructor throws.
            new TunnelClient.TunnelInfo(p);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        p.setProperty("site_fqdn", "lib.example.org");
        // expiration_date is optional; a missing or unparseable value gives null rather than an
        // error, and yyyy-MM-dd HH:mm:ss text parses, here to day 31.
        assertNull(new TunnelClient.TunnelInfo(p).getExpirationDate());
        p.setProperty("expiration_date", "tomorrow");
        assertNull(new TunnelClient.TunnelInfo(p).getExpirationDate());
        p.setProperty("expiration_date", "2026-12-31 23:59:00");
        Calendar c = Calendar.getInstance();
        c.setTime(new TunnelClient.TunnelInfo(p).getExpirationDate());
        assertEquals(31, c.get(Calendar.DATE));
    }

    private String tunnelOutput(String url) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is replaced only for the call and put back in finally, so a failing tunnel
        // call cannot leave the capture in place.
        System.setOut(new PrintStream(buf, true));
        try {
            AutoTunneler.newInstance().tunnel(url);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void autoTunnelerOpensATunnelOnlyForFirewalledOutsideHosts() throws Exception {
        // Fixed port 5200 is used, because AutoTunneler gets no newUrl override here as client()
        // does.
        server = new TunnelServer(5200, SITE);
        // When the client is not internal nothing is printed at all, and an internal client asking
        // for the dotless host intranet also prints nothing.
        System.setProperty("iii.internal_client", "false");
        assertEquals("", tunnelOutput("http://lib.example.org:2000/"));
        System.setProperty("iii.internal_client", "true");
        assertEquals("", tunnelOutput("http://intranet:2000/"));
        // A host that accepts connections is only tested: the output starts with the connectivity
        // check and no tunnel is opened.
        try (ServerSocket open = new ServerSocket(0)) {
            String out = tunnelOutput("http://127.0.0.1:" + open.getLocalPort() + "/");
            assertTrue(out, out.startsWith("testing connectivity") && !out.contains("opening tunnel"));
        }
        // lib.example.org:2000 cannot be reached, so the tunnel is opened from the SITE line and
        // installing the name service is attempted; the later failure is printed and swallowed
        // rather than thrown from tunnel.
        String out = tunnelOutput("http://lib.example.org:2000/");
        assertTrue(out, out.contains("cannot connect to 'http://lib.example.org:2000/'. firewalled?"));
        assertTrue(out, out.contains("opened tunnel:\n  site_code=ab1\n  site_fqdn=lib.example.org\n  tunnel_ip=10.9.8.7"));
        assertTrue(out, out.contains("installing custom name service"));
        assertTrue(out, out.contains("unable to create tunnel. ignoring exception"));
    }

    @Test
    public void customNameServiceAnswersOverridesAndDelegatesTheRest() throws Exception {
        List<String> delegated = new ArrayList<>();
        // The delegate records each call it receives, so the final list shows exactly which
        // lookups fell through to it.
        sun.net.spi.nameservice.NameService delegate = new sun.net.spi.nameservice.NameService() {
            public InetAddress[] lookupAllHostAddr(String host) throws UnknownHostException {
                delegated.add(host);
                return new InetAddress[] {InetAddress.getLoopbackAddress()};
            }

            public String getHostByAddr(byte[] addr) {
                delegated.add("addr");
                return "delegate";
            }
        };
        CustomNameService ns = new CustomNameService(delegate, Map.of("a.example", new byte[] {10, 0, 0, 1}));
        ns.addOverride("b.example", "10.0.0.2");
        // The override's address carries the name that was asked for, as well as the parsed bytes
        // 10.0.0.2.
        InetAddress b = ns.lookupAllHostAddr("b.example")[0];
        assertEquals("b.example", b.getHostName());
        assertArrayEquals(new byte[] {10, 0, 0, 2}, b.getAddress());
        // Reverse lookup of a mapped address gives its name, while an unknown name or address goes
        // to the delegate, which sees just those two calls in order.
        assertEquals("a.example", ns.getHostByAddr(new byte[] {10, 0, 0, 1}));
        assertEquals(InetAddress.getLoopbackAddress(), ns.lookupAllHostAddr("other.example")[0]);
        assertEquals("delegate", ns.getHostByAddr(new byte[] {1, 2, 3, 4}));
        assertEquals(List.of("other.example", "addr"), delegated);
        try {
            // With no delegate, an unknown name fails with UnknownHostException.
            new CustomNameService(null).lookupAllHostAddr("other.example");
            fail();
        } catch (UnknownHostException expected) {
        }
        try {
            // Override text that is not an IP address is refused.
            ns.addOverride("c.example", "not-an-ip");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
