package com.taltalix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taltalix.loader.JarCache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules under the jar cache: dates, hex digests, the cache file, server URLs. */
public class ClientCacheRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void datesAreYyyymmddAndOldMeansMoreThanOneYearApart() {
        assertEquals("20260105", ClientCache.getDate(new GregorianCalendar(2026, 0, 5)));
        assertEquals("20261231", ClientCache.getDate(new GregorianCalendar(2026, 11, 31)));
        assertFalse(ClientCache.isOld("20261231", "20260101"));
        assertFalse(ClientCache.isOld("20260101", "20251231"));
        assertTrue(ClientCache.isOld("20260101", "20241231"));
        assertTrue(ClientCache.isOld("20260101", null));
        assertTrue(ClientCache.isOld("20260101", "2024"));
    }

    @Test
    public void toHexGivesTwoLowercaseDigitsPerByte() {
        assertEquals("00a70fff", ClientCache.toHex(new byte[] {0, (byte) 0xA7, 0x0F, (byte) 0xFF}));
        assertNull(ClientCache.toHex(new byte[0]));
    }

    private final List<String> asked = new ArrayList<>();

    private JarCache cache(String serverDir) {
        return new JarCache(new ClientCache.Host.EmptyImpl() {
            @Override
            public Map getServerCachedFileInfo(String url) {
                asked.add(url);
                Map<String, String> m = new HashMap<>();
                m.put("densetime", "1");
                return m;
            }
        }, tmp.getRoot(), serverDir);
    }

    @Test
    public void cacheFileRoundTripSkipsEntriesHoldingNul() throws Exception {
        File dir = tmp.newFolder("jarcache");
        Files.write(new File(dir, "jar.cache").toPath(), (":abc:d1:10\nhost_a_jar:abc:29990101\nbad\u0000id:abc:29990101\n"
                + "short:abc\n").getBytes());
        JarCache cache = cache("http://h/x");
        cache.readCacheFile();
        new File(dir, "abc.jar").createNewFile();
        cache.writeCacheFile();
        assertEquals(":abc:d1:10\nhost_a_jar:abc:29990101\n",
                new String(Files.readAllBytes(new File(dir, "jar.cache").toPath())));
    }

    @Test
    public void serverFileUrlsGetExactlyOneSlashUnlessBothSidesHaveOne() {
        cache("http://h/dir").getCacheFileInfo("a.jar");
        cache("http://h/dir/").getCacheFileInfo("b.jar");
        cache("http://h/dir").getCacheFileInfo("/c.jar");
        cache("http://h/dir/").getCacheFileInfo("/d.jar");
        assertEquals(List.of("http://h/dir/a.jar", "http://h/dir/b.jar", "http://h/dir/c.jar", "http://h/dir//d.jar"),
                asked);
    }
}
