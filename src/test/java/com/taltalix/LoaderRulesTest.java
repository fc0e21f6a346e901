package com.taltalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

/** The rules under the login and launch jobs: reply parsing, list replies, masking, escaping. */
public class LoaderRulesTest {

    @Test
    public void parseResponseJoinsEmbedLinesAndPutsTheIpIntoCodebaseAndIpPort() throws Exception {
        Method m = iiiloader.class.getDeclaredMethod("parseResponse", Map.class, java.util.List.class);
        m.setAccessible(true);
        Map<String, String> args = new HashMap<>();
        args.put("ip", "10.1.2.3");
        Map<?, ?> p = (Map<?, ?>) m.invoke(null, args, Arrays.asList("<HTML>",
                "<EMBED code=\"app.Main.class\"", " archive=a.jar,b.jar codebase=http://srv.lan:8080/java/",
                " ipPort=srv.lan:2000 >", "</HTML>"));
        assertEquals("app.Main.class", p.get("code"));
        assertArrayEquals(new String[] {"a.jar", "b.jar"}, (String[]) p.get("jars"));
        assertEquals("http://10.1.2.3:8080/java/", p.get("codebase"));
        assertEquals("10.1.2.3:2000", p.get("ipPort"));
        assertEquals("10.1.2.3", p.get("ip"));

        p = (Map<?, ?>) m.invoke(null, args, Arrays.asList("<EMBED codebase=https://srv.lan/java/ ipPort=2000>"));
        assertEquals("https codebase and ipPort without host are left", "https://srv.lan/java/", p.get("codebase"));
        assertEquals("2000", p.get("ipPort"));
        assertArrayEquals(new String[0], (String[]) p.get("jars"));
    }

    @Test
    public void sendReadsListsAndDropsAnUnterminatedOne() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = server.accept(); PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    s.getInputStream().read(new byte[100]);
                    out.print("status=ok\nerrmsg=__listbegin__\none\ntwo=2\n__listend__\nno equals sign\n"
                            + "open=__listbegin__\nlost\n");
                }
                catch (Exception ignored) {
                }
            });
            t.start();
            iiiloader loader = new iiiloader(new String[0]);
            Field init = iiiloader.class.getDeclaredField("m_initResponse");
            init.setAccessible(true);
            init.set(loader, new Hashtable<>());
            Class<?> sock = Class.forName("com.taltalix.iiiloader$milsock");
            Constructor<?> c = sock.getDeclaredConstructor(iiiloader.class, String.class, boolean.class);
            c.setAccessible(true);
            Object milsock = c.newInstance(loader, "http://127.0.0.1:" + server.getLocalPort() + "/INITAPP", false);
            Map<?, ?> reply = (Map<?, ?>) sock.getMethod("send").invoke(milsock);
            assertEquals("ok", reply.get("status"));
            assertArrayEquals(new Object[] {"one", "two=2"}, (Object[]) reply.get("errmsg"));
            assertFalse(reply.containsKey("open"));
            assertEquals(2, reply.size());
        }
    }

    @Test
    public void printStrMasksPasswordValues() {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            iiiloader.printStr("login user=a password=abc initpass=xyz&next=1");
            iiiloader.printStr(null);
        } finally {
            System.setOut(old);
        }
        assertEquals("loader:login user=a password=****** initpass=******&next=1\nloader:<no message>\n",
                buf.toString());
    }

    @Test
    public void mapSpecialEscapesSpacePercentPlusAndHash() {
        assertEquals("a%20b%25c%2Bd%23e/f", iiiloader.mapSpecial("a b%c+d#e/f"));
        assertEquals("", iiiloader.mapSpecial(null));
    }
}
