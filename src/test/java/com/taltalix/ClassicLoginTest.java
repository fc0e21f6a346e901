/*
 * Runs the loader's main in a child JVM against local HTTP test servers and asserts on the printed
 * dialog, applet and timing lines. Each test sets up a server with key=value settings, then starts
 * the loader with a stop text (or null to run until it exits), an answer string in LoaderDriver's
 * text|text>Button form, and loader arguments. It then checks the output, the exit code and the
 * requests each server recorded.
 */
package com.taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.LoaderServer;

/** The classic (non-Sierra) login and applet launch, through the loader's main. */
public class ClassicLoginTest extends LoaderFixture {
    /**
     * Passed as the stop text, so those runs end once the applet prints this line.
     */
    private static final String STARTED = "applet: socket for program";

    private static long count(LoaderServer server, String prefix) {
        // For example, count(server, "GET /target=path") gives the number of jar downloads the
        // server has seen since it was created, across every loader run in the test.
        return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void noServerShowsUnableToConnectAndExits() throws Exception {
        int port = freePort();
        // The port comes from freePort and nothing is started on it. ">OK" fills no fields and
        // only presses OK on the failure dialog, and exit code 0 is expected even though the login
        // failed.
        Jvm r = loader(null, ">OK", "port=" + port);
        assertTrue(r.out, r.out.contains("dialog: Login Failed: Unable to connect to 127.0.0.1 on port " + port));
        assertEquals(0, r.exitCode);
    }

    @Test
    public void noLoginShowsServerMessageLinesAndExits() throws Exception {
        server("init.status=error", "init.error=ERR_NOLOGIN", "init.errmsg=Down for maintenance\nBack at noon");
        Jvm r = loader(null, ">OK");
        // The two message lines show up joined by a space, because the driver prints each string
        // of the dialog's message with a leading space.
        assertTrue(r.out, r.out.contains("dialog: Login Unavailable: Down for maintenance Back at noon"));
        assertEquals(0, r.exitCode);
        // The login is refused at init, so no login request is ever sent.
        assertEquals(0, count(servers.get(0), "POST /LOGIN"));
    }

    @Test
    public void rightCredentialsStartAppletFromCachedJarsWhichUsesLoaderApi() throws Exception {
        LoaderServer server = server();
        // Credentials come as arguments and no dialog needs an answer, so the answer string is
        // empty.
        Jvm r = loader(STARTED, "", "username=jdoe", "password=secret");
        String jarcache = new File(workdir(), "jarcache").getPath();
        assertTrue(r.out, r.out.contains("applet: init from file:" + jarcache + "/"));
        assertTrue(r.out, r.out.contains("applet: param codebase=http://127.0.0.1:" + server.getPort() + "/software/java/"));
        assertTrue(r.out, r.out.contains("applet: param username=jdoe"));
        assertTrue(r.out, r.out.contains("applet: connection {host=127.0.0.1,port=" + server.getPort()
                + "} {username=jdoe,userpass=***,initials=,initpass=,acctunit=0}"));
        // The applet must start a separate JRE whose command line runs iiirunner with a class path
        // and program=x.
        assertTrue(r.out, r.out.matches("(?s).*applet: jre command \\S+java .*-classpath \\S+ iiirunner .*program=x.*"));
        assertTrue(r.out, r.out.contains("applet: socket for program connected"));
        assertTrue(new File(jarcache, "jar.cache").exists());
        assertEquals(1, count(server, "GET /target=path"));

        // Second run against the same server and work directory. The request count covers both
        // runs, so it staying at 1 shows the cached jars were used.
        r = loader(STARTED, "", "username=jdoe", "password=secret");
        assertTrue(r.out, r.out.contains("applet: init from file:" + jarcache + "/"));
        assertEquals("second start downloads nothing", 1, count(server, "GET /target=path"));
    }

    @Test
    public void wrongPasswordInitialsAndUnitAreAskedForAndRetried() throws Exception {
        LoaderServer server = server("user.kim=pw2", "initials.kim=ab:ipw", "maxunit.kim=3");
        // Answers in order: the login dialog gets kim and pw2, the initials dialog gets ab and
        // ipw, and the unit dialog gets list row 1 selected. The assertion below shows that row is
        // sent as acctunit=2.
        Jvm r = loader(STARTED, "kim|pw2>OK;ab|ipw>OK;#1>OK", "username=kim", "password=wrong");
        assertTrue(r.out, r.out.contains("dialog: Enter Login and Password:"));
        assertTrue(r.out, r.out.contains("dialog: Enter Initials and Password: Enter initials and password to set"));
        assertTrue(r.out, r.out.contains("dialog: Enter Accounting/Serials Unit: Enter Accounting/Serials Unit"));
        assertTrue(r.out, r.out.contains("applet: param username=kim"));
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(
                q -> q.startsWith("POST /LOGIN") && q.contains("acctunit=2") && q.contains("initials=ab")));
    }

    @Test
    public void userNotAllowedIsToldAndCancelEndsTheStart() throws Exception {
        server("user.bob=pw3", "notallowed.bob=true");
        // Three answers: OK on the not-allowed message, CANCEL on the next dialog, and OK on the
        // final failure message. No applet line may appear.
        Jvm r = loader(null, ">OK;>CANCEL;>OK", "username=bob", "password=pw3");
        assertTrue(r.out, r.out.contains("dialog: Login Failed: bob is not a Millennium login"));
        assertTrue(r.out, r.out.contains("dialog: Login Failed: Could not connect to server"));
        assertFalse(r.out, r.out.contains("applet:"));
    }

    @Test
    public void failStatusShowsReasonAndExits() throws Exception {
        server("maxusers=0");
        // With maxusers=0 the server answers with a failure status, and the loader must still exit
        // with code 0.
        Jvm r = loader(null, ">OK;>OK", "username=jdoe", "password=secret");
        assertTrue(r.out, r.out.contains("dialog: Login Failed: All ports in use"));
        assertEquals(0, r.exitCode);
    }

    @Test
    public void passwordPolicyEndsAfterMaxLoginAttempts() throws Exception {
        server("init.use_passpolicy=true", "init.dp3_passpolicy=true", "init.max_login_attempts=1");
        // The answered retry with jdoe and bad also fails, and the max_login_attempts=1 limit then
        // ends the start with exit code 0.
        Jvm r = loader(null, "jdoe|bad>OK;>OK", "username=jdoe", "password=wrong");
        assertTrue(r.out, r.out.contains("dialog: Login Failed: You failed to log in after 1 attempts."));
        assertEquals(0, r.exitCode);
    }

    @Test
    public void launchappAndServiceGroupReachLogin() throws Exception {
        LoaderServer server = server("launchapp=circ -x");
        // The -D option goes to the child JVM and must reach the login request as
        // service_group=east.
        Jvm r = loader(STARTED, "", "-Diii.service.group=east", "username=jdoe", "password=secret");
        assertTrue(r.out, r.out.contains("Saving launch app = circ -x"));
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(
                q -> q.startsWith("POST /LOGIN") && q.contains("service_group=east")));
    }

    @Test
    public void loginportFetchesAppletFromLocalPortWithoutLogin() throws Exception {
        LoaderServer main = server();
        LoaderServer local = server();
        // The applet is fetched from the second server without a loader login. The main server's
        // only login request therefore comes from the applet's own socket.
        Jvm r = loader(STARTED, "", "loginport=" + local.getPort());
        assertTrue(r.out, r.out.contains("applet: param codebase=http://127.0.0.1:" + local.getPort()));
        assertEquals(1, count(local, "GET /SENDAPPLET"));
        assertEquals("only the applet's own socket logs in", 1, count(main, "POST /LOGIN"));
    }

    @Test
    public void startupLogAndLoginTimingRecordTheLogin() throws Exception {
        server();
        // Starting with a wrong password makes the login dialog appear, so both presentation and
        // submission are timed. presented must be a positive number.
        Jvm r = loader(STARTED, "jdoe|secret>OK", "username=jdoe", "password=wrong");
        assertTrue(r.out, r.out.matches("(?s).*timing: presented=[1-9]\\d* submitted=\\d+.*"));
        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "starts.log").toPath()));
        // The startup log must hold exactly three lines, in the order startup, login presented,
        // login submitted, each after two colon-separated fields.
        assertTrue(log, log.matches("(?s)\\S+:\\d+:STARTUP\n\\S+:\\d+:PRESENTLOGIN\n\\S+:\\d+:SUBMITLOGIN\n"));
    }

    @Test
    public void javalogCopiesOutputIntoTheFile() throws Exception {
        server();
        loader(STARTED, "", "javalog=java.log", "username=jdoe", "password=secret");
        // The relatively named javalog file is read from the test's temporary root.
        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "java.log").toPath()));
        assertTrue(log, log.contains("loader:Connecting to http://127.0.0.1:"));
        assertTrue(log, log.contains("applet: start"));
    }
}
