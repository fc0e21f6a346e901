/*
 * Drives the loader's main in a child JVM to check secure login, compressed login requests and the
 * JRE requirement check. The secure test reuses one workdir across runs, so the certificate store
 * and policy written by the first run decide what later runs download. The JRE tests copy an
 * installer script into the server's jar folder and point java.io.tmpdir at a folder whose name
 * has a space.
 */
package com.taltalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import standin.LoaderServer;

/** Secure and compressed login requests and the JRE check, through the loader's main. */
public class SecureLoginTest extends LoaderFixture {
    private static final String STARTED = "applet: socket for program";
    private static final String[] LOGIN = {"username=jdoe", "password=secret"};

    /**
     * Counts downloads of the certificate store: requests that start with GET /target=path and
     * name iiicacerts.
     */
    private static long certDownloads(LoaderServer server) {
        return server.requests.stream().filter(q -> q.startsWith("GET /target=path") && q.contains("iiicacerts")).count();
    }

    @Test
    public void secureLoginFetchesTheCertificatesOnceAndTalksTls() throws Exception {
        LoaderServer server = server("init.secure=true", "init.secure_port=" + freePort());
        Jvm r = loader(STARTED, "", LOGIN);
        File policy = new File(workdir(), "security/iii.policy");
        assertTrue(new File(workdir(), "security/iiicacerts").exists());
        assertTrue(new String(Files.readAllBytes(policy.toPath())).contains("iiicacerts.file=" + workdir()));
        assertTrue(r.out, r.out.contains("applet: reconnect connected"));
        assertTrue(r.out, r.out.contains("applet: reconnect to a gone session: Server no longer exists"));
        assertEquals(1, server.requests.stream().filter(q -> q.startsWith("POST /LOGIN") && q.contains("miltoolbar"))
                .count());
        // A second run against the same server keeps the stored certificates, so the download
        // count stays at one.
        loader(STARTED, "", LOGIN);
        assertEquals(1, certDownloads(server));

        // A new server on another port makes the loader fetch the certificates from it once and
        // then connect.
        LoaderServer rekeyed = server("init.secure=true", "init.secure_port=" + freePort());
        r = loader(STARTED, "", "username=jdoe", "password=secret", "port=" + rekeyed.getPort());
        assertEquals(1, certDownloads(rekeyed));
        assertTrue(r.out, r.out.contains("applet: reconnect connected"));

        // With the policy set to <standard>, nothing is fetched and the TLS login cannot connect.
        // The run goes on to exit, and >OK answers the failure dialog.
        Files.write(policy.toPath(), "iiicacerts.file=<standard>\n".getBytes());
        r = loader(null, ">OK", "username=jdoe", "password=secret", "port=" + rekeyed.getPort());
        assertTrue(r.out, r.out.contains("dialog: Login Failed: Could not connect to server"));
        assertEquals(1, certDownloads(rekeyed));
    }

    @Test
    public void compressedLoginIsDecodedByTheServer() throws Exception {
        // The server logs the decoded body, so username=jdoe can only match once the compressed
        // LOGIN has been decoded.
        LoaderServer server = server("init.needkey=true");
        loader(STARTED, "", LOGIN);
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(
                q -> q.startsWith("POST /LOGIN HTTP/1.0 {compressed=true,") && q.contains("username=jdoe")));
    }

    /** A temp folder whose name holds a space, as user profile folders often do. */
    private File temp() {
        File temp = new File(tmp.getRoot(), "temp dir");
        temp.mkdirs();
        return temp;
    }

    /** A server with the given jre_requirements and the installer stand-in, and the loader run against it. */
    private Jvm jreCheck(String requirements, String until, String answers) throws Exception {
        // The installer goes into the folder of the server just started, under the name its
        // requirement spec gives.
        LoaderServer server = server("init.jre_requirements=" + requirements);
        Files.copy(Paths.get("stubs/installer/install.bin"),
                Paths.get(tmp.getRoot().getPath(), "jars" + (servers.size() - 1), "milup990.bin"));
        // loader places the -D argument before the driver class, so java.io.tmpdir reaches the
        // child JVM.
        return loader(until, answers, "-Djava.io.tmpdir=" + temp(), "port=" + server.getPort(), LOGIN[0],
                LOGIN[1]);
    }

    @Test
    public void requiredNewerJreIsInstalledOnYesThenTheLoaderAsksForARestart() throws Exception {
        // 99.0 is newer than the running JRE, so Yes installs and OK closes the restart notice.
        // The installer runs from the temp folder, is deleted afterwards, and no LOGIN is posted.
        Jvm r = jreCheck("99.0,milup990", null, ">Yes;>OK");
        assertTrue(r.out, r.out.contains("dialog: Install Java Runtime Environment: Your current Java Runtime "
                + "Environment version is " + System.getProperty("java.version") + "."));
        assertTrue(r.out, r.out.contains("The required Java Runtime Environment version is 99.0."));
        assertTrue(r.out, r.out.contains("dialog: Restart required: Please restart your application."));
        assertTrue(new String(Files.readAllBytes(new File(temp(), "installer.log").toPath()))
                .startsWith("installer ran: " + new File(temp(), "milup990.bin")));
        assertFalse(new File(temp(), "milup990.bin").exists());
        assertTrue(servers.get(0).requests.stream().noneMatch(q -> q.startsWith("POST /LOGIN")));
        assertEquals(0, r.exitCode);
    }

    @Test
    public void declinedJreEndsARequiredCheckButNotARecommendedOne() throws Exception {
        // Declining a single requirement ends the run before the applet starts.
        Jvm r = jreCheck("99.0,milup990", null, ">No");
        assertTrue(r.out, r.out.contains("dialog: Install Java Runtime Environment:"));
        assertFalse(r.out, r.out.contains("applet:"));

        // With two entries split by :, 1.3.0 is met and 99.0 is only recommended, so No still
        // starts the applet. The leftover installer of the met entry is deleted.
        File leftover = new File(temp(), "milup130.bin");
        leftover.createNewFile();
        r = jreCheck("1.3.0,milup130:99.0,milup990", STARTED, ">No");
        assertTrue(r.out, r.out.contains("The recommended Java Runtime Environment version is 99.0."));
        assertTrue(r.out, r.out.contains("applet: start"));
        assertFalse(leftover.exists());
    }
}
