/*
 * Runs LoggingProbe in a separate JVM with the temporary folder handed to it, then checks the
 * printed lines and the example config file. Without a config, writes to System.out, System.err
 * and java.util.logging come out as INFO, ERROR and WARN lines, and log4j.properties.example
 * appears. With a config file named by com.taltalix.log.config, that file's pattern and levels
 * apply and no example is written.
 */
package com.taltalix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltalix.Jvm;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.io.FileReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LoggingConfigurer.configureLog4j as the loader calls it, in a child JVM. */
public class LoggingConfigurerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void withoutConfigDefaultsApplyAndTheExampleIsWritten() throws Exception {
        Jvm r = Jvm.run(tmp.getRoot(), Jvm.classPath(), "com.taltalix.bootstrap.LoggingProbe");
        // Each line is the level padded to five characters, two space-free fields, the category, a
        // dash and the message; the \S+ parts leave the two middle fields unchecked.
        assertTrue(r.out, r.out.matches("(?s)INFO  \\S+ \\S+ stdout - plain out\n"
                + "ERROR \\S+ \\S+ stderr - plain err\nWARN  \\S+ \\S+ probe.jul - jul warning\n"));
        Properties example = new Properties();
        try (FileReader in = new FileReader(new File(tmp.getRoot(), "log4j.properties.example"))) {
            example.load(in);
        }
        assertEquals("INFO, A1", example.getProperty("log4j.rootLogger"));
    }

    @Test
    public void aConfigFileNamedByThePropertyApplies() throws Exception {
        File config = tmp.newFile("my.properties");
        // The stderr category is OFF, so plain err must be absent from the output; the %p|%c|%m
        // pattern gives lines such as INFO|stdout|plain out.
        Files.write(config.toPath(), ("log4j.rootLogger=INFO, A\nlog4j.logger.stderr=OFF\n"
                + "log4j.appender.A=org.apache.log4j.ConsoleAppender\n"
                + "log4j.appender.A.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.A.layout.ConversionPattern=%p|%c|%m%n\n").getBytes());
        Jvm r = Jvm.run(tmp.getRoot(), Jvm.classPath(), "-Dcom.taltalix.log.config=" + config,
                "com.taltalix.bootstrap.LoggingProbe");
        assertEquals("INFO|stdout|plain out\nWARN|probe.jul|jul warning\n", r.out);
        assertFalse(new File(tmp.getRoot(), "log4j.properties.example").exists());
    }
}
