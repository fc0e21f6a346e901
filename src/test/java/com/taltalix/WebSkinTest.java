/*
 * Runs the driver or the example host in a child JVM, with the applet jar added to the class path,
 * and logs in through the is_sierra screen. The tests check three things: that useWebSkin loads
 * the applet from that class path, the order in which the example host hears its hooks, and what
 * startSierraApp hands to an embedding applet.
 */
package com.taltalix;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import standin.LoaderServer;

/** The web skin, through the useWebSkin argument and through the example embedding host. */
public class WebSkinTest extends LoaderFixture {
    private static final String STARTED = "applet: socket for program";

    private Jvm run(String until, String... args) throws Exception {
        return Jvm.runUntil(until, tmp.getRoot(),
                Jvm.classPath() + File.pathSeparator + new File("target/standin-applet.jar").getAbsolutePath(), args);
    }

    @Test
    public void useWebSkinArgumentLoadsTheAppletFromTheClassPath() throws Exception {
        LoaderServer server = server("init.is_sierra=true");
        Jvm r = run(STARTED, "-Duser.home=" + tmp.getRoot(), "-Dsierra=jdoe|secret", "com.taltalix.LoaderDriver",
                "ip=127.0.0.1", "port=" + server.getPort(), "workdir=" + workdir(), "useWebSkin=true");
        assertTrue(r.out, r.out.contains("applet: init from " + new File("target/standin-applet.jar").toURI()));
    }

    @Test
    public void exampleHostHearsTheHooksInOrderAndTheCancelLink() throws Exception {
        LoaderServer server = server("init.is_sierra=true");
        Jvm r = run(STARTED, "-Duser.home=" + tmp.getRoot(),
                "-Dsierra=jdoe|wrong;cancel;jdoe|wrong;cancel;jdoe|secret", "-Ddriver.main=example.WebSkinHost",
                "com.taltalix.LoaderDriver", "ip=127.0.0.1",
                "port=" + server.getPort(), "workdir=" + workdir());
        // Keeps only the hook lines, strips everything up to hook: and drops onPaintLoginPanel, so
        // only the other hooks are compared in order.
        String hooks = r.out.replaceAll("(?m)^(?!.*hook: ).*\n", "").replaceAll("(?m)^.*hook: ", "")
                .replace("onPaintLoginPanel\n", "");
        // Each failed try gives onFailed and then, after the cancel step, onLoginAborted; only the
        // good login goes on to connect and start the applet.
        assertTrue(hooks, hooks.startsWith("onGetSierraSkinProperties\nonGetSierraSkinName\nonLoginDialogReady\n"
                + "onLoginRequested\nonLoginInitiated\nonStarting\nonLaunchingServer\nonFailed Server returned error\n"
                + "onLoginAborted\nonLoginRequested\nonLoginInitiated\nonStarting\nonLaunchingServer\n"
                + "onFailed Server returned error\nonLoginAborted\n"
                + "onLoginRequested\nonLoginInitiated\nonStarting\nonLaunchingServer\n"
                + "onConnectingToServer\nonConnectedToServer code=standin.applet.StandInApplet.class\n"
                + "onInitApplet\nonStartApplet\n"));
    }

    @Test
    public void startSierraAppHandsTheServerParametersToTheHostApplet() throws Exception {
        LoaderServer server = server("init.is_sierra=true");
        // In embed mode the host prints the code and codebase it receives, and the codebase
        // carries the ip and port that were given.
        Jvm r = run(null, "-Duser.home=" + tmp.getRoot(), "example.WebSkinHost", "embed=true", "ip=127.0.0.1",
                "port=" + server.getPort(), "username=jdoe", "password=secret");
        assertTrue(r.out, r.out.contains("host applet: code=standin.applet.StandInApplet.class codebase=http://127.0.0.1:"
                + server.getPort() + "/software/java/"));

        // With a wrong password, startSierraApp returns false and no host applet line appears.
        r = run(null, "-Duser.home=" + tmp.getRoot(), "example.WebSkinHost", "embed=true", "ip=127.0.0.1",
                "port=" + server.getPort(), "username=jdoe", "password=wrong");
        assertTrue(r.out, r.out.contains("startSierraApp: false") && !r.out.contains("host applet"));
    }
}
