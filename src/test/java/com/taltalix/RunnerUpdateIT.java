/*
 * Runs the built iiirunner.jar with -jar in a child JVM from its own folder, which also serves as
 * user.home. With app_version 5 and the jar served, one run fetches iiirunner.next.jar and the
 * next run starts it as iiirunner.live.jar. Further tests cover autoupdate=false and a leftover
 * iiirunner.live.next.jar.
 */
package com.taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import standin.LoaderServer;

/** The built iiirunner.jar: it starts the loader, fetches an update and runs it as the live jar. */
public class RunnerUpdateIT extends LoaderFixture {
    private static final String STARTED = "applet: socket for program";
    private File dir;

    @Before
    public void copyJar() throws Exception {
        dir = tmp.newFolder("app");
        Files.copy(Paths.get("target/iiirunner.jar"), dir.toPath().resolve("iiirunner.jar"));
    }

    /**
     * The six fixed arguments come first and the caller's follow; the class path is empty because
     * -jar uses the jar's own.
     */
    private Jvm runner(String until, int port, String... args) throws Exception {
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] {"-Duser.home=" + dir, "-jar", "iiirunner.jar", "ip=127.0.0.1",
                "port=" + port, "workdir=" + workdir()}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return Jvm.runUntil(until, dir, "", all);
    }

    private LoaderServer updateServer() throws Exception {
        // The jar goes into jars0, which is this server's folder only when it is the first server
        // the test starts.
        LoaderServer server = server("archive=standin-applet.jar", "init.app_version=5");
        Files.copy(Paths.get("target/iiirunner.jar"), Paths.get(tmp.getRoot().getPath(), "jars0", "iiirunner.jar"));
        return server;
    }

    @Test
    public void runnerJarStartsTheLoader() throws Exception {
        int port = freePort();
        // Nothing listens on the port, so the run is only followed until the loader logs its
        // INITAPP request.
        Jvm r = runner("INITAPP", port);
        assertTrue(r.out, r.out.contains("loader:Sending http://127.0.0.1:" + port + "/INITAPP"));
    }

    @Test
    public void newerAppVersionIsFetchedThenRunAsTheLiveJar() throws Exception {
        LoaderServer server = updateServer();
        Jvm r = runner(STARTED, server.getPort(), "username=jdoe", "password=secret");
        // The first run compares version 1 with the served 5, fetches the jar as
        // iiirunner.next.jar and still starts the applet.
        assertTrue(r.out, r.out.contains("updating iiirunner. cur=1, next=5"));
        assertTrue(new File(dir, "iiirunner.next.jar").exists());

        r = runner(STARTED, server.getPort(), "username=jdoe", "password=secret");
        // The second run switches to the live jar before anything else prints.
        assertTrue(r.out, r.out.startsWith("running live runner"));
        assertTrue(r.out, r.out.contains("applet: start"));
        assertTrue(new File(dir, "iiirunner.live.jar").exists());
    }

    @Test
    public void autoupdateFalseNeitherFetchesNorMoves() throws Exception {
        LoaderServer server = updateServer();
        Path next = dir.toPath().resolve("iiirunner.next.jar");
        // A ready next jar is placed beforehand; with autoupdate=false it must stay unused and the
        // runner jar must never be requested.
        Files.copy(dir.toPath().resolve("iiirunner.jar"), next);
        Jvm r = runner(STARTED, server.getPort(), "username=jdoe", "password=secret", "autoupdate=false");
        assertFalse(r.out, r.out.contains("running live runner"));
        assertFalse(new File(dir, "iiirunner.live.jar").exists());
        assertEquals(0, server.requests.stream().filter(q -> q.contains("iiirunner.jar")).count());
    }

    @Test
    public void fixerRenamesLiveNextJarToNextJar() throws Exception {
        // A live.next jar is renamed to next jar even with autoupdate=false and no server
        // listening.
        Files.copy(dir.toPath().resolve("iiirunner.jar"), dir.toPath().resolve("iiirunner.live.next.jar"));
        int port = freePort();
        runner("INITAPP", port, "autoupdate=false");
        assertTrue(new File(dir, "iiirunner.next.jar").exists());
        assertFalse(new File(dir, "iiirunner.live.next.jar").exists());
    }
}
