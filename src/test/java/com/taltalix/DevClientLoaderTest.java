/*
 * Runs DevClientLoader's main in a child JVM through a driver class and checks its printed output
 * and exit code. One test resolves a site code through the tunnel server on port 5200 and then
 * tries to tunnel to the resolved host. The other opens the launch window and checks that closing
 * it ends the JVM with exit code 0.
 */
package com.taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

import standin.TunnelServer;

/**
 * The dev launcher through its main, with the tunnel server stand-in on tunnel.example:5200 (an
 * /etc/hosts line points that name at 127.0.0.1).
 */
public class DevClientLoaderTest extends LoaderFixture {
    private TunnelServer tunnel;

    @After
    public void stopTunnel() {
        // Closed after every test, so port 5200 is free for the next one.
        if (tunnel != null) {
            tunnel.close();
        }
    }

    private Jvm dev(String main, String... args) throws Exception {
        String[] all = new String[args.length + 5];
        // Five leading arguments: four system properties for the child, then the driver class.
        // driver.main names DevClientLoader as the class whose main the driver calls, and
        // -Danswers=>OK presses OK on the first dialog only.
        System.arraycopy(new String[] {"-Diii.internal_client=true", "-Duser.home=" + tmp.getRoot(), "-Danswers=>OK",
                "-Ddriver.main=com.taltalix.DevClientLoader", main}, 0, all, 0, 5);
        System.arraycopy(args, 0, all, 5, args.length);
        return Jvm.run(tmp.getRoot(), Jvm.classPath(), all);
    }

    @Test
    public void siteCodeBecomesTheSiteHostThenTheLoaderTunnelsToIt() throws Exception {
        // Maps the site code ab1 to lib.example.org and an address. The loader is given AB1, and
        // the expected ip= line shows that the lookup ignores case.
        tunnel = new TunnelServer(5200, "ab1=lib.example.org,10.9.8.7");
        Jvm r = dev("com.taltalix.LoaderDriver", "ip=AB1", "port=2000", "workdir=" + workdir());
        assertTrue(r.out, r.out.contains("added arg 'ip=lib.example.org'"));
        assertTrue(r.out, r.out.contains("opened tunnel:"));
        assertTrue(r.out, r.out.contains("unable to create tunnel. ignoring exception"));
        assertTrue(r.out, r.out.contains("dialog: Login Failed: Unable to connect to lib.example.org on port 2000."));

        // A code the tunnel server does not know must end the run with a nonzero exit before the
        // application starts.
        r = dev("com.taltalix.LoaderDriver", "ip=zz9", "port=2000");
        assertTrue(r.out, r.out.contains("unable to find fqdn for zz9"));
        assertFalse(r.out, r.out.contains("INITAPP"));
        assertNotEquals(0, r.exitCode);
    }

    @Test
    public void launchOpensTheLaunchWindowAndClosingItEndsTheVm() throws Exception {
        File home = new File(tmp.getRoot(), "Millennium");
        home.mkdirs();
        // Places the launcher script under the test's home directory before the launch run.
        Files.copy(Paths.get("stubs/launcher/iiirunner"), home.toPath().resolve("iiirunner"));
        Jvm r = dev("com.taltalix.inhouse.launch.CloseLaunch", "ip=127.0.0.1", "--launch");
        assertTrue(r.out, r.out.contains("launch window open"));
        assertFalse(r.out, r.out.contains("INITAPP"));
        assertEquals(0, r.exitCode);
    }
}
