/*
 * Checks the loader in Web Start mode against JNLP services that the test builds itself.
 * installHost registers a service manager stub whose basic, persistence and download services are
 * dynamic proxies. The persistence proxy reads and writes the shared STORE map through
 * FileContents proxies, so one iiiLoaderCache can save its fields and a second one, made later,
 * can read them back. The test that builds caches calls installHost first. The other test runs the
 * loader driver in a separate JVM with webstart=true and checks where the applet was loaded from.
 */
package com.taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.jnlp.BasicService;
import javax.jnlp.DownloadService2;
import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;

import org.junit.Test;

import standin.LoaderServer;

/** Web Start mode: the JNLP-backed loader cache and the applet loaded through the Web Start class loader. */
public class WebStartTest extends LoaderFixture {
    /**
     * Codebase that every BasicService call answers with, and the prefix of both resource URLs the
     * download proxy reports.
     */
    private static final String CODEBASE = "http://ws.example/app/";
    /** The JNLP persistence store of the test's own host: muffin URL to bytes. */
    private static final Map<String, byte[]> STORE = new HashMap<>();

    /**
     * Builds a proxy of the given interface; every call, whatever its method, is answered by
     * passing the answer function a two-element array of the method name and the raw argument
     * array, which is null for a no-argument call.
     */
    @SuppressWarnings("unchecked")
    private static <T> T service(Class<T> type, java.util.function.Function<Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(WebStartTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.apply(new Object[] {method.getName(), args}));
    }

    private static FileContents contents(String key) {
        // Only getInputStream is told apart: it reads the bytes stored under key at that moment.
        // Any other call gets a fresh buffer whose close writes its bytes back under the key, so
        // written data reaches STORE only once the stream is closed.
        return service(FileContents.class, call -> {
            if (call[0].equals("getInputStream")) {
                return new ByteArrayInputStream(STORE.get(key));
            }
            return new ByteArrayOutputStream() {
                @Override
                public void close() {
                    STORE.put(key, toByteArray());
                }
            };
        });
    }

    private static void installHost() {
        // Every BasicService method answers with the codebase URL; the checked exception from new
        // URL is rewrapped because the answer function cannot throw it.
        BasicService basic = service(BasicService.class, call -> {
            try {
                return new URL(CODEBASE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        PersistenceService persistence = service(PersistenceService.class, call -> {
            // The first argument of every persistence call is taken as the muffin key.
            String key = ((Object[]) call[1])[0].toString();
            // create makes an empty entry and reports 16000 as the granted size; any other call on
            // a key never created throws instead of returning contents.
            if (call[0].equals("create")) {
                STORE.put(key, new byte[0]);
                return 16000L;
            }
            if (!STORE.containsKey(key)) {
                throw new IllegalStateException("no muffin " + key);
            }
            return contents(key);
        });
        // getCachedResources reports a.jar and every other call reports b.jar, both version 1.0
        // and of type JAR, which is what the showCache assertions expect.
        DownloadService2 download = service(DownloadService2.class, call -> new DownloadService2.ResourceSpec[] {
            new DownloadService2.ResourceSpec(CODEBASE + (call[0].equals("getCachedResources") ? "a.jar" : "b.jar"),
                    "1.0", DownloadService2.JAR)});
        // Services are matched by name suffix; a name ending in neither BasicService nor
        // PersistenceService gets the download proxy.
        ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
            public Object lookup(String name) {
                return name.endsWith("BasicService") ? basic : name.endsWith("PersistenceService") ? persistence : download;
            }

            public String[] getServiceNames() {
                return new String[0];
            }
        });
    }

    @Test
    public void cacheKeepsTheRememberMeFieldsInThePersistenceStore() {
        installHost();
        // A fresh cache reports rememberMe false before anything has been saved.
        iiiLoaderCache cache = new iiiLoaderCache();
        assertFalse(cache.getRememberMe());
        cache.setUserName("jdoe");
        cache.setPassword("secret");
        cache.setRememberMe(true);
        cache.setLocation(new Point(10, 20));
        cache.setSize(new Dimension(800, 600));
        cache.saveCache();

        // A second cache reads back what the first saved through the persistence proxy, so the
        // values live in STORE rather than in the first object.
        iiiLoaderCache next = new iiiLoaderCache();
        assertTrue(next.getRememberMe());
        assertEquals("jdoe", next.getUserName());
        assertEquals("secret", next.getPassword());
        assertEquals(new Point(10, 20), next.getLocation());

        // System.out is swapped so that showCache's printout can be checked, and it is put back in
        // finally even if showCache throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            next.showCache();
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString(), out.toString().contains("Codebase: " + CODEBASE + "\nCached resources: 1\n"
                + CODEBASE + "a.jar; 1.0;"));
        assertTrue(out.toString(), out.toString().contains("Updatable resources:\nUrl=" + CODEBASE + "b.jar Version=1.0"));
    }

    @Test
    public void webstartLoadsTheAppletThroughItsOwnClassLoader() throws Exception {
        // The child gets the applet jar on its class path, user.home set to the temporary folder
        // and webstart=true among the loader arguments; the applet's marker text is handed to
        // runUntil.
        LoaderServer server = server();
        String applet = new File("target/standin-applet.jar").getAbsolutePath();
        Jvm r = Jvm.runUntil("applet: socket for program", tmp.getRoot(), Jvm.classPath() + File.pathSeparator + applet,
                "-Duser.home=" + tmp.getRoot(), "com.taltalix.LoaderDriver", "ip=127.0.0.1", "port=" + server.getPort(),
                "workdir=" + workdir(), "webstart=true", "username=jdoe", "password=secret");
        // The applet must report being initialised from that jar's file URI, and no jarcache
        // folder may appear in the working dir, so the jar cache played no part.
        assertTrue(r.out, r.out.contains("applet: init from " + new File(applet).toURI()));
        assertFalse(new File(workdir(), "jarcache").exists());
    }
}
