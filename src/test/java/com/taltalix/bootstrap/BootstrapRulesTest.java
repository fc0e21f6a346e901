/*
 * Calls private helpers of BootstrapUpdater through reflection and checks their results on fixed
 * inputs. The helpers cover integer parsing of version text, building the runner jar URL next to a
 * given URL, and renaming a file over an existing destination.
 */
package com.taltalix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules under the self-update: version numbers, the runner URL, renaming over a file. */
public class BootstrapRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Looks the method up by its exact parameter types and invokes it; a null target works for
     * static methods, as the renameFile call below shows.
     */
    private static Object call(String name, Object target, Class<?>[] types, Object... args) throws Exception {
        Method m = BootstrapUpdater.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    @Test
    public void asIntVersionRejectsEmptyAndUnexpandedKeywords() throws Exception {
        BootstrapUpdater u = BootstrapUpdater.newInstance(new String[0]);
        Class<?>[] t = {String.class};
        // Plain digits parse, while empty text, null and the unexpanded keyword text all give -1.
        assertEquals(1234, call("asIntVersion", u, t, "1234"));
        assertEquals(-1, call("asIntVersion", u, t, ""));
        assertEquals(-1, call("asIntVersion", u, t, (Object) null));
        assertEquals(-1, call("asIntVersion", u, t, "$Rev$"));
    }

    @Test
    public void buildRunnerUrlReplacesTheLastPathPart() throws Exception {
        BootstrapUpdater u = BootstrapUpdater.newInstance(new String[0]);
        Class<?>[] t = {URL.class};
        // The last path part is swapped for iiirunner.jar. A trailing slash leaves an empty last
        // part, so .../java/ becomes .../java/iiirunner.jar; in the second case x/.. is resolved
        // and loader.jnlp replaced, giving /software/iiirunner.jar.
        assertEquals(new URL("http://h:80/software/java/iiirunner.jar"),
                call("buildRunnerUrl", u, t, new URL("http://h:80/software/java/")));
        assertEquals(new URL("http://h/software/iiirunner.jar"),
                call("buildRunnerUrl", u, t, new URL("http://h/software/x/../loader.jnlp")));
    }

    @Test
    public void renameFileReplacesAnExistingDestination() throws Exception {
        File src = tmp.newFile("iiirunner.next.jar");
        Files.write(src.toPath(), "new".getBytes());
        // The destination already exists, here as a folder; renameFile must still return true,
        // remove the source and leave the source's bytes at the destination path.
        File dest = tmp.newFolder("iiirunner.live.jar");
        Class<?>[] t = {File.class, File.class};
        assertTrue((Boolean) call("renameFile", null, t, src, dest));
        assertFalse(src.exists());
        assertEquals("new", new String(Files.readAllBytes(dest.toPath())));
    }
}
