/*
 * Runs JarCache against a local loader server, with iiiloader objects as the cache host, and
 * checks when a jar is downloaded, copied, reused or dropped. fetch builds a fresh JarCache each
 * time, so any reuse between calls comes from files under workdir: the jar.cache index in jarcache
 * or jar.info in jardir. downloads counts the server's jar requests, and changeServedJar alters
 * the served file so the next check finds it different. Dialog answers are queued through
 * LoaderDriver.answerDialogs, and the texts shown are read from LoaderDriver.SHOWN.
 */
package com.taltalix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.taltalix.Jvm;
import com.taltalix.LoaderDriver;
import com.taltalix.LoaderFixture;
import com.taltalix.iiiloader;
import com.taltalix.loader.JarCache;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import standin.LoaderServer;

/** The jar cache, with the loader as its host, against the loader server stand-in. */
public class JarCacheTest extends LoaderFixture {
    private static final String JAR = "standin-applet.jar";

    /**
     * Each host gets ip, port and workdir first, then the test's own arguments such as
     * promptjar=true; its private m_initResponse is set to an empty Hashtable through reflection
     * before the loader goes to a JarCache.
     */
    private iiiloader host(LoaderServer server, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("ip=127.0.0.1", "port=" + server.getPort(),
                "workdir=" + workdir()));
        all.addAll(Arrays.asList(args));
        iiiloader loader = new iiiloader(all.toArray(new String[0]));
        Field init = iiiloader.class.getDeclaredField("m_initResponse");
        init.setAccessible(true);
        init.set(loader, new Hashtable<>());
        return loader;
    }

    private File fetch(iiiloader host, String hostName, LoaderServer server) throws Exception {
        URL url = new JarCache(host, workdir(), "http://" + hostName + ":" + server.getPort() + "/software/java")
                .getLocalFileURLs(new String[] {JAR})[0];
        return new File(url.toURI());
    }

    private static long downloads(LoaderServer server) {
        // Only requests starting with GET /target=path are counted; other requests to the server
        // are left out.
        return server.requests.stream().filter(r -> r.startsWith("GET /target=path")).count();
    }

    private Path served() {
        // The jar under jars0 of the temporary root, which the tests change and compare local
        // copies against.
        return new File(tmp.getRoot(), "jars0/" + JAR).toPath();
    }

    private void changeServedJar() throws Exception {
        // Three bytes are appended and the modification time moved 5000 ms later, so both size and
        // timestamp differ from the cached copy.
        Files.write(served(), new byte[] {1, 2, 3}, StandardOpenOption.APPEND);
        served().toFile().setLastModified(served().toFile().lastModified() + 5000);
    }

    @Test
    public void smartCachingDownloadsOnceAgainOnChangeAndSharesFilesAcrossServers() throws Exception {
        LoaderServer a = server();
        File first = fetch(host(a), "127.0.0.1", a);
        // Smart caching keeps the file in workdir/jarcache under a name other than the jar's own,
        // with jar.cache written beside it.
        assertEquals(new File(workdir(), "jarcache"), first.getParentFile());
        assertNotEquals(JAR, first.getName());
        assertTrue(new File(workdir(), "jarcache/jar.cache").exists());
        // A second fetch returns the same file, with still just one download.
        assertEquals(first, fetch(host(a), "127.0.0.1", a));
        assertEquals(1, downloads(a));

        changeServedJar();
        // After the change, one more download follows and the local copy has the served file's new
        // size.
        File changed = fetch(host(a), "127.0.0.1", a);
        assertEquals(2, downloads(a));
        assertEquals(Files.size(served()), changed.length());

        // A second server, named as localhost and serving an identical copy from jars1, gets no
        // download and maps to the same local file, so matching content is shared across servers.
        LoaderServer b = server();
        Files.copy(served(), new File(tmp.getRoot(), "jars1/" + JAR).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertEquals(changed, fetch(host(b), "localhost", b));
        assertEquals(0, downloads(b));
    }

    @Test
    public void matchingFileInJardirIsCopiedInsteadOfDownloaded() throws Exception {
        LoaderServer a = server();
        new File(workdir(), "jardir").mkdirs();
        // A copy in workdir/jardir that matches the served jar is used instead of a download, and
        // the result has the served bytes.
        Files.copy(served(), new File(workdir(), "jardir/" + JAR).toPath());
        File local = fetch(host(a), "127.0.0.1", a);
        assertEquals(0, downloads(a));
        assertTrue(Arrays.equals(Files.readAllBytes(served()), Files.readAllBytes(local.toPath())));
    }

    @Test
    public void oldStyleCachingDownloadsOnlyWhenDensetimeChanges() throws Exception {
        // With nodigest=true and an existing jardir/jar.info, the jar is stored in jardir under
        // its own name.
        LoaderServer a = server("nodigest=true");
        File info = new File(workdir(), "jardir/jar.info");
        info.getParentFile().mkdirs();
        info.createNewFile();
        File local = fetch(host(a), "127.0.0.1", a);
        assertEquals(new File(workdir(), "jardir/" + JAR), local);
        assertTrue(new String(Files.readAllBytes(info.toPath())).startsWith("127_0_0_1_software_java_standin-applet_jar:"));
        // Unchanged, the second fetch downloads nothing; after the change exactly one more
        // download follows.
        fetch(host(a), "127.0.0.1", a);
        assertEquals(1, downloads(a));
        changeServedJar();
        fetch(host(a), "127.0.0.1", a);
        assertEquals(2, downloads(a));
    }

    @Test
    public void jarmapUsesMappedJarsAsTheyAre() throws Exception {
        LoaderServer a = server();
        File mapped = new File(workdir(), "jarcache/mine.jar");
        mapped.getParentFile().mkdirs();
        mapped.createNewFile();
        File map = new File(workdir(), "my.map");
        // The comment line, the line without = and the commented-out mapping are ignored; only the
        // plain JAR=mine.jar line applies.
        Files.write(map.toPath(), ("# local build\nno mapping here\n#" + JAR + "=other.jar\n" + JAR + "=mine.jar\n").getBytes());
        JarCache cache = new JarCache(host(a), workdir(), "http://127.0.0.1:" + a.getPort() + "/software/java");
        cache.setJarMap(map);
        // The mapped file in jarcache is used as it is, and the server gets no request at all.
        assertEquals(mapped.toURI().toURL(), cache.getLocalFileURLs(new String[] {JAR})[0]);
        assertTrue(a.requests.isEmpty());
    }

    @Test
    public void promptjarAsksBeforeANewerJarAndNoKeepsTheOldFile() throws Exception {
        LoaderServer a = server();
        File old = fetch(host(a), "127.0.0.1", a);
        long oldLength = old.length();
        changeServedJar();
        LoaderDriver.SHOWN.clear();
        // One No answer is queued for the dialog the newer jar brings up.
        LoaderDriver.answerDialogs(">No");
        File kept = fetch(host(a, "promptjar=true"), "127.0.0.1", a);
        // Exactly one question is shown, no second download happens, and the kept file still has
        // the old length.
        assertEquals(List.of("Download " + JAR + ": A more recent " + JAR + " file exists on the server.\n"
                + "Download the latest " + JAR + " file?"), LoaderDriver.SHOWN);
        assertEquals(1, downloads(a));
        assertEquals(oldLength, kept.length());
    }

    @Test
    public void anOutdatedEntryIsOfferedAndDownloadedOnlyOnce() throws Exception {
        LoaderServer a = server();
        File old = fetch(host(a), "127.0.0.1", a);
        changeServedJar();
        String dir = "http://127.0.0.1:" + a.getPort() + "/software/java";
        // With the four-argument constructor and true, the changed jar is downloaded again and a
        // JAR.bg file is left in jarcache.
        new JarCache(host(a), workdir(), dir, true).getLocalFileURLs(new String[] {JAR});
        assertEquals(2, downloads(a));
        assertTrue(new File(workdir(), "jarcache/" + JAR + ".bg").exists());

        // With the old cached file removed and promptjar on, three No answers are queued, yet only
        // one download question is asked and no further download follows.
        old.delete();
        LoaderDriver.SHOWN.clear();
        LoaderDriver.answerDialogs(">No;>No;>No");
        new JarCache(host(a, "promptjar=true"), workdir(), dir).getLocalFileURLs(new String[] {JAR});
        assertEquals(1, questions());
        assertEquals(2, downloads(a));
    }

    /** The download questions shown, leaving out a progress window that was still on the screen. */
    private static long questions() {
        return LoaderDriver.SHOWN.stream().filter(s -> s.startsWith("Download " + JAR)).count();
    }

    @Test
    public void entriesUnusedForOverAYearAreDroppedWithTheirFiles() throws Exception {
        LoaderServer a = server();
        File dir = new File(workdir(), "jarcache");
        dir.mkdirs();
        File stale = new File(dir, "oldfile00001.jar");
        stale.createNewFile();
        // A hand-written index with one file entry for oldfile00001 and one use entry from another
        // host whose date lies far more than a year back.
        Files.write(new File(dir, "jar.cache").toPath(),
                ":oldfile00001:0123:4\nother_host_x_jar:oldfile00001:20010101\n".getBytes());
        // Any fetch reads and rewrites the index; the stale entry and its file both go.
        fetch(host(a), "127.0.0.1", a);
        assertFalse(stale.exists());
        assertFalse(new String(Files.readAllBytes(new File(dir, "jar.cache").toPath())).contains("oldfile00001"));
    }

    @Test
    public void findJarFileLooksUpTheCachedFileFromTheCurrentDirectory() throws Exception {
        LoaderServer a = server();
        File local = fetch(host(a), "127.0.0.1", a);
        // FindJarFile runs in a separate JVM with workdir handed to it and must print the cached
        // file's path under ./jarcache.
        Jvm r = Jvm.run(workdir(), Jvm.classPath(), "com.taltalix.cache.FindJarFile", JAR);
        assertEquals(new File("./jarcache", local.getName()).getPath() + "\n", r.out);
    }
}
