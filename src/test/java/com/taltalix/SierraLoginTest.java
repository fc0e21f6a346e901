/*
 * Runs the loader's main against an is_sierra server and drives its login screen with a script
 * passed in the sierra property. Steps split by ; are user|password, optionally followed by
 * |remember, or words such as close and wait. The screen and applet print sierra: and applet:
 * lines for the tests to match. Remember-me state is kept in a cache file under user.home, the
 * fixture's temp root, so runs within one test share it.
 */
package com.taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import standin.LoaderServer;

/** The is_sierra login screen through the loader's main, driven as a user would. */
public class SierraLoginTest extends LoaderFixture {
    private static final String STARTED = "applet: socket for program";

    /**
     * is_sierra and the library name go first, so each server made here shows the login screen
     * titled with Test Library.
     */
    private LoaderServer sierraServer(String... settings) throws Exception {
        String[] all = new String[settings.length + 2];
        all[0] = "init.is_sierra=true";
        all[1] = "init.libname=Test Library";
        System.arraycopy(settings, 0, all, 2, settings.length);
        return server(all);
    }

    private Jvm sierra(String until, String steps, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        // The script reaches the driver as a -D argument, which loader places before the driver
        // class.
        all[0] = "-Dsierra=" + steps;
        System.arraycopy(args, 0, all, 1, args.length);
        return loader(until, "", all);
    }

    @Test
    public void screenChecksFieldsAndPasswordThenStartsTheAppletWithDataPort() throws Exception {
        int dataPort = freePort();
        LoaderServer server = sierraServer("init.mildata_port=" + dataPort, "init.mildata_context=/iii/data");
        // The steps are: both fields empty, user only, password only, a wrong password, then the
        // right one. Each of the first four shows its message, and the last one logs in.
        Jvm r = sierra(STARTED, "|;jdoe|;|secret;jdoe|wrong;jdoe|secret");
        assertTrue(r.out, r.out.contains("sierra: title=Sierra - Test Library user= password= enabled=true"));
        assertTrue(r.out, r.out.contains("sierra: message=You must enter a username and password."));
        assertTrue(r.out, r.out.contains("sierra: message=You must enter a password."));
        assertTrue(r.out, r.out.contains("sierra: message=You must enter a username."));
        assertTrue(r.out, r.out.contains("sierra: message=Incorrect username and password."));
        // The applet receives the data port and context from the server's init settings.
        for (String s : new String[] {"setFrame true", "setLoginDialog true", "setSierraDataPort " + dataPort,
                "setSierraDataURLContext /iii/data", "param username=jdoe"}) {
            assertTrue(r.out, r.out.contains("applet: " + s));
        }
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(
                q -> q.startsWith("GET /iii/data/target=densetime")));
    }

    @Test
    public void serverRefusalsShowOnTheScreen() throws Exception {
        // bob is barred, kim has an accounting unit limit, and a single failed attempt reaches the
        // login limit.
        sierraServer("user.bob=pw", "notallowed.bob=true", "user.kim=pw", "maxunit.kim=2",
                "init.use_passpolicy=true", "init.dp3_passpolicy=true", "init.max_login_attempts=1");
        // The regex needs the messages in this order; once the limit is hit, even the right
        // password gets the failed-attempts message.
        Jvm r = sierra(null, "kim|pw;jdoe|bad;jdoe|bad;jdoe|secret;close");
        assertTrue(r.out, r.out.matches("(?s).*message=Login must have a valid accounting unit\\.\n"
                + ".*message=Incorrect username and password\\.\n.*message=You failed to log in after 1 attempts\\.\n"
                + ".*message=You failed to log in after 1 attempts\\.\n.*"));
        r = sierra(null, "bob|pw;close");
        assertTrue(r.out, r.out.contains("sierra: message=You must use a Sierra login."));
    }

    @Test
    public void noLicenseIsShown() throws Exception {
        // With maxusers=0 no licence is free, so the login shows the no-licence message.
        sierraServer("maxusers=0");
        Jvm r = sierra(null, "jdoe|secret;close");
        assertTrue(r.out, r.out.contains(
                "sierra: message=No user licenses are available. If this problem persists, please contact Innovative."));
    }

    @Test
    public void rememberMeRefillsTheScreenWhereItWasLeft() throws Exception {
        sierraServer();
        // A login with remember stores the user, password and window place, which the next screen
        // shows; close then exits with 0.
        sierra(STARTED, "jdoe|secret|remember");
        Jvm r = sierra(null, "close");
        assertTrue(r.out, r.out.matches("(?s).*sierra: title=\\S+ - Test Library user=jdoe password=secret enabled=true "
                + "remember=true location=\\d+,\\d+.*"));
        assertTrue(r.out, r.out.contains("Closing login dialog stopping application"));
        assertEquals(0, r.exitCode);

        // Logging in without remember clears the stored values, while the cache file itself stays.
        sierra(STARTED, "jdoe|secret");
        r = sierra(null, "close");
        assertTrue(r.out, r.out.contains("user= password= enabled=true remember=false"));
        assertTrue(new File(tmp.getRoot(), ".iiiloader.cache").exists());
    }

    @Test
    public void autoLoginLocksTheFieldsAndLogsInByItself() throws Exception {
        sierraServer();
        sierra(STARTED, "jdoe|secret");
        // The auto_login server logs jdoe in with no steps; the later port= argument points the
        // loader at it.
        LoaderServer auto = sierraServer("init.auto_login=true", "init.auto_login_name=jdoe");
        Jvm r = sierra(STARTED, "", "port=" + auto.getPort());
        assertTrue(auto.requests.toString(), auto.requests.stream().anyMatch(
                q -> q.startsWith("POST /LOGIN") && q.contains("program=sierra") && q.contains("username=jdoe")));
        assertTrue(r.out, r.out.contains("applet: param username=jdoe"));
        assertFalse(r.out, r.out.contains("sierra: message"));
    }

    @Test
    public void newInstallDownloadsEachJarWithAMessageAndDropsTheMarker() throws Exception {
        sierraServer();
        // A newInstall.txt under jarcache makes the login fetch each jar with a message and then
        // delete the file.
        File marker = new File(workdir(), "jarcache/newInstall.txt");
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        Jvm r = sierra("sierra: message", "jdoe|secret");
        assertTrue(r.out, r.out.contains("sierra: message=Downloading the standin-applet.jar"));
        assertTrue(r.out, r.out.contains("applet: start"));
        assertFalse(marker.exists());
    }

    @Test
    public void changedJarIsUpdatedInTheBackgroundBeforeLogin() throws Exception {
        LoaderServer server = sierraServer();
        sierra(STARTED, "jdoe|secret");
        long before = server.requests.stream().filter(q -> q.startsWith("GET /target=path")).count();
        File served = new File(tmp.getRoot(), "jars0/standin-applet.jar");
        // The served jar grows by one byte and its time moves 5 seconds forward, so the cached
        // copy no longer matches. The wait step lets the background download finish before close,
        // and no .bg file may be left behind.
        java.nio.file.Files.write(served.toPath(), new byte[] {9}, java.nio.file.StandardOpenOption.APPEND);
        served.setLastModified(served.lastModified() + 5000);
        Jvm r = sierra(null, "wait;close");
        assertTrue(r.out, r.out.contains("sierra: message=The software has been updated. Login to begin using it."));
        assertTrue(server.requests.stream().filter(q -> q.startsWith("GET /target=path")).count() > before);
        File[] bg = new File(workdir(), "jarcache").listFiles((d, n) -> n.endsWith(".bg"));
        assertEquals(0, bg.length);
    }
}
