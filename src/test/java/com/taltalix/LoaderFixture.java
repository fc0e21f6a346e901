package com.taltalix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.LoaderServer;

/** A loader server stand-in serving the stand-in applet jar, and the loader run against it. */
public abstract class LoaderFixture {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected final List<LoaderServer> servers = new ArrayList<>();

    /** Starts a server on a free port with the stand-in applet, user jdoe/secret and the given settings. */
    protected LoaderServer server(String... settings) throws Exception {
        // Each server gets its own folder jars0, jars1 and so on, numbered by how many servers
        // were started before it, so tests can reach a server's files as "jars" + index.
        File jars = new File(tmp.getRoot(), "jars" + servers.size());
        jars.mkdirs();
        Files.copy(Paths.get("target/standin-applet.jar"), jars.toPath().resolve("standin-applet.jar"));
        Properties p = new Properties();
        p.setProperty("jars", jars.getPath());
        p.setProperty("applet", "standin.applet.StandInApplet");
        p.setProperty("user.jdoe", "secret");
        for (String s : settings) {
            // A setting is split at its first '=', so a value may itself hold '='. A setting with
            // no '=' makes substring throw.
            int eq = s.indexOf('=');
            p.setProperty(s.substring(0, eq), s.substring(eq + 1));
        }
        LoaderServer server = new LoaderServer(p);
        servers.add(server);
        return server;
    }

    /** A port that nothing listens on. */
    protected static int freePort() throws Exception {
        // The port is free once the socket closes, but another process could take it before it is
        // used.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    protected File workdir() {
        File wd = new File(tmp.getRoot(), "wd");
        wd.mkdirs();
        return wd;
    }

    /**
     * Runs the loader's main in a child JVM (through LoaderDriver, which answers dialogs) with
     * ip, port of the first server and workdir (arguments starting with -D go to the JVM), until its output holds until (null: until it exits).
     */
    protected Jvm loader(String until, String answers, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("-Danswers=" + answers,
                "-Duser.home=" + tmp.getRoot(), "-Dcom.taltalix.startup.log=" + new File(tmp.getRoot(), "starts.log"),
                "com.taltalix.LoaderDriver", "ip=127.0.0.1", "workdir=" + workdir()));
        // With no server started, no port argument is passed at all.
        if (!servers.isEmpty()) {
            all.add("port=" + servers.get(0).getPort());
        }
        for (String a : args) {
            // Arguments starting with -D go just before the main class name, so the child JVM
            // reads them as system properties and they keep their order. All other arguments are
            // appended, so a later port= comes after the default one.
            all.add(a.startsWith("-D") ? all.indexOf("com.taltalix.LoaderDriver") : all.size(), a);
        }
        return Jvm.runUntil(until, tmp.getRoot(), Jvm.classPath(), all.toArray(new String[0]));
    }

    /**
     * Closes every server started through server(), in the order they were started.
     */
    @After
    public void stopServers() throws Exception {
        for (LoaderServer s : servers) {
            s.close();
        }
    }
}
