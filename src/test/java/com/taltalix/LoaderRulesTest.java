/*
 * Calls private and static members of iiiloader, mostly by reflection, to pin down several
 * behaviours: how it parses the launch page and key=value replies, masks and escapes text,
 * compares JRE versions, names installers, packs request bodies and picks the secure port. Tests
 * that swap System.out, java.version or the OS field put the old value back in finally, so later
 * tests see the real ones.
 */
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
import java.util.zip.Inflater;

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

        // An https codebase keeps its host, an ipPort that is only a port gets no host added, and
        // a missing archive still yields an empty jars array.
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
                    // A single read of up to 100 bytes waits for the request to arrive before
                    // replying; the rest of the request is never read.
                    s.getInputStream().read(new byte[100]);
                    // print does not trigger PrintWriter's autoflush, so the reply goes out when
                    // try-with-resources closes the writer and socket. That end of stream is what
                    // leaves open= without its __listend__. Lines inside a list are kept whole,
                    // two=2 included.
                    out.print("status=ok\nerrmsg=__listbegin__\none\ntwo=2\n__listend__\nafter=list\nno equals sign\n"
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
            // milsock is an inner class, so its reflected constructor takes the enclosing
            // iiiloader as its first parameter.
            Constructor<?> c = sock.getDeclaredConstructor(iiiloader.class, String.class, boolean.class);
            c.setAccessible(true);
            Object milsock = c.newInstance(loader, "http://127.0.0.1:" + server.getLocalPort() + "/INITAPP", false);
            Map<?, ?> reply = (Map<?, ?>) sock.getMethod("send").invoke(milsock);
            assertEquals("ok", reply.get("status"));
            assertArrayEquals(new Object[] {"one", "two=2"}, (Object[]) reply.get("errmsg"));
            assertEquals("the line after a list is read", "list", reply.get("after"));
            assertFalse(reply.containsKey("open"));
            assertEquals(3, reply.size());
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
        // Each line gets the loader: prefix. The values of password= and initpass= become six
        // asterisks whatever their length, up to the next & or the end, so abc becomes ****** and
        // &next=1 survives. A null message prints <no message>.
        assertEquals("loader:login user=a password=****** initpass=******&next=1\nloader:<no message>\n",
                buf.toString());
    }

    @Test
    public void mapSpecialEscapesSpacePercentPlusAndHash() {
        // Only space, %, + and # are escaped, while / is left as it is; null gives an empty
        // string.
        assertEquals("a%20b%25c%2Bd%23e/f", iiiloader.mapSpecial("a b%c+d#e/f"));
        assertEquals("", iiiloader.mapSpecial(null));
    }

    /**
     * Replaces the new loader's m_initResponse with a Hashtable copy of init, which gives it
     * server settings without a login.
     */
    private static iiiloader loaderWithInit(Map<String, String> init) throws Exception {
        iiiloader loader = new iiiloader(new String[0]);
        Field f = iiiloader.class.getDeclaredField("m_initResponse");
        f.setAccessible(true);
        f.set(loader, new Hashtable<>(init));
        return loader;
    }

    private static Object jre(String spec) throws Exception {
        Constructor<?> c = Class.forName("com.taltalix.iiiloader$JRE").getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(spec);
    }

    private static Object jreField(Object jre, String name) throws Exception {
        Field f = jre.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(jre);
    }

    @Test
    public void jreVersionsCompareByPartsIgnoringUnderscoreAndDashSuffixes() throws Exception {
        iiiloader loader = loaderWithInit(Map.of());
        Method older = iiiloader.class.getDeclaredMethod("usingOlderJre", Class.forName("com.taltalix.iiiloader$JRE"));
        older.setAccessible(true);
        String saved = System.getProperty("java.version");
        try {
            // With 1.8.0_202 the _202 is ignored, so target 1.8.0 is equal and not newer, 1.8.1 is
            // newer, 1.7 is older, and 1.8 with fewer parts is not newer. The installer name after
            // the comma plays no part.
            System.setProperty("java.version", "1.8.0_202");
            assertEquals(false, older.invoke(loader, jre("1.8.0,m")));
            assertEquals(true, older.invoke(loader, jre("1.8.1,m")));
            assertEquals(false, older.invoke(loader, jre("1.7,m")));
            assertEquals("fewer parts than the current one are not newer", false, older.invoke(loader, jre("1.8,m")));
            // 17-ea drops its -ea and becomes 17, which has fewer parts than 17.0.1 and so counts
            // as older; 16 is lower.
            System.setProperty("java.version", "17-ea");
            assertEquals("fewer parts than the target count as older", true, older.invoke(loader, jre("17.0.1,m")));
            assertEquals(false, older.invoke(loader, jre("16,m")));
        } finally {
            System.setProperty("java.version", saved);
        }
    }

    @Test
    public void jreSpecsNameInstallersPerSystem() throws Exception {
        // With two parts the second names the mil installer and the via name is derived from it,
        // so milup160 gives viaup160. Three parts name both, and a spec with no comma leaves
        // version empty.
        Object two = jre("1.6.0,milup160");
        assertEquals("1.6.0", jreField(two, "version"));
        assertEquals("viaup160", jreField(two, "viaInstaller"));
        Object three = jre("1.6.0,milA,viaB");
        assertEquals("milA", jreField(three, "milInstaller"));
        assertEquals("viaB", jreField(three, "viaInstaller"));
        assertEquals("", jreField(jre("1.6.0"), "version"));

        // The first flag picks the via name over the mil name and the second picks the folder
        // form; OS is a static int, restored in finally.
        Method name = three.getClass().getDeclaredMethod("getInstallerFilename", boolean.class, boolean.class);
        name.setAccessible(true);
        Field os = iiiloader.class.getDeclaredField("OS");
        os.setAccessible(true);
        int saved = os.getInt(null);
        try {
            // OS 3 gives .exe and Windows/VM/install.exe, 2 gives .zip and MacOSX/install.zip with
            // no VM folder, and 1 gives .bin and Linux/VM/install.bin.
            os.setInt(null, 3);
            assertEquals("milA.exe", name.invoke(three, false, false));
            assertEquals("viaB/Windows/VM/install.exe", name.invoke(three, true, true));
            os.setInt(null, 2);
            assertEquals("milA.zip", name.invoke(three, false, false));
            assertEquals("milA/MacOSX/install.zip", name.invoke(three, false, true));
            os.setInt(null, 1);
            assertEquals("viaB.bin", name.invoke(three, true, false));
            assertEquals("milA/Linux/VM/install.bin", name.invoke(three, false, true));
        } finally {
            os.setInt(null, saved);
        }
    }

    @Test
    public void compressedRequestsInflateBackToTheBody() throws Exception {
        iiiloader loader = loaderWithInit(Map.of());
        Class<?> sock = Class.forName("com.taltalix.iiiloader$milsock");
        Constructor<?> c = sock.getDeclaredConstructor(iiiloader.class, String.class, boolean.class);
        c.setAccessible(true);
        Object milsock = c.newInstance(loader, "http://127.0.0.1:0/LOGIN", false);
        iiiloader.setClearSocketInfo();
        Method compress = sock.getDeclaredMethod("compress", String.class);
        compress.setAccessible(true);
        String body = "begin=\nusername=j\u00f6e\nend=\n";
        // The result is eight upper-case hex digits of the UTF-8 byte count, then the deflated
        // bytes as two hex digits each. Because ö takes two bytes, the 26-byte body starts with
        // 0000001A.
        String hex = (String) compress.invoke(milsock, body);
        byte[] raw = body.getBytes("UTF-8");
        assertEquals(String.format("%08X", raw.length), hex.substring(0, 8));
        byte[] packed = new byte[(hex.length() - 8) / 2];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = (byte) Integer.parseInt(hex.substring(8 + 2 * i, 10 + 2 * i), 16);
        }
        Inflater inflater = new Inflater();
        inflater.setInput(packed);
        byte[] out = new byte[raw.length];
        assertEquals(raw.length, inflater.inflate(out));
        assertArrayEquals(raw, out);
    }

    @Test
    public void securePortDefaultsTo2005() throws Exception {
        // A missing or non-numeric secure_port falls back to 2005, and a number such as 2443 is
        // used as given.
        assertEquals(2005, loaderWithInit(Map.of()).getSecureLoginPort());
        assertEquals(2005, loaderWithInit(Map.of("secure_port", "x")).getSecureLoginPort());
        assertEquals(2443, loaderWithInit(Map.of("secure_port", "2443")).getSecureLoginPort());
    }
}
