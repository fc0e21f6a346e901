package com.taltalix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a class or jar in a child JVM and collects what it prints. */
public class Jvm {
    public final int exitCode;
    public final String out;

    private Jvm(int exitCode, String out) {
        this.exitCode = exitCode;
        this.out = out;
    }

    /** java [opens] -cp classPath args..., run in dir, output merged; killed after 60 s. */
    public static Jvm run(File dir, String classPath, String... args) throws Exception {
        return runUntil(null, dir, classPath, args);
    }

    /** As run, but the child is ended once its output holds the text until (when not null). */
    public static Jvm runUntil(String until, File dir, String classPath, String... args) throws Exception {
        // The child may use sun.net.util and reflect into java.net; without these flags such
        // access fails on a modular JDK.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.net.util=ALL-UNNAMED",
                "--add-opens", "java.base/java.net=ALL-UNNAMED",
                "-cp", classPath));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so out holds both.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        // A separate reader keeps draining the pipe, so a child that prints a lot never blocks on
        // a full pipe.
        Thread reader = new Thread(() -> {
            try {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    // buf is shared with the polling loop below.
                    synchronized (buf) {
                        buf.write(chunk, 0, n);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.start();
        // A child still running after 60 s is killed, and whatever it printed is returned.
        long end = System.currentTimeMillis() + 60000;
        while (p.isAlive() && System.currentTimeMillis() < end) {
            synchronized (buf) {
                if (until != null && buf.toString().contains(until)) {
                    // Gives the child 300 ms to print more after the match before it is killed.
                    Thread.sleep(300);
                    break;
                }
            }
            p.waitFor(100, TimeUnit.MILLISECONDS);
        }
        // Always force-killed; a child ended here reports the kill's exit code, not its own.
        p.destroyForcibly().waitFor();
        // Waits at most 5 s for the reader to reach end of output.
        reader.join(5000);
        synchronized (buf) {
            return new Jvm(p.exitValue(), buf.toString());
        }
    }

    /** The test's own class path: the built classes and every dependency. */
    public static String classPath() {
        return System.getProperty("java.class.path");
    }
}
