/*
 * Sets up log4j when the root logger has no appenders. Properties come from a file, or from
 * built-in console defaults. An example file is written when the configured file is missing.
 * java.util.logging records are then forwarded to log4j. Last, System.out and System.err are
 * replaced with streams that log each line. configureLogging runs these steps in that order;
 * configureLog4j catches and prints any Throwable.
 */
package com.taltalix.bootstrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class LoggingConfigurer {

    private LoggingConfigurer() {
    }

    /**
     * Sets up log4j if the root logger has no appenders yet.
     */
    public static void configureLog4j() {
        try {
            // Root appenders already present mean log4j is configured, and every step below is
            // skipped.
            if (!canAutoConfigure()) {
                configureLogging();
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    private static boolean canAutoConfigure() {
        return Logger.getRootLogger().getAllAppenders().hasMoreElements();
    }

    private static void configureLogging() throws Exception {
        // log4j.properties unless overridden by com.taltalix.log.config;
        // built-in defaults are used if it cannot be read
        File propsFile = findFileProperty("com.taltalix.log.config", new File("log4j.properties"));
        configureFromFile(propsFile);
        // An IOException while writing the example propagates to configureLog4j. The
        // java.util.logging bridge and the stream redirection are then skipped.
        writeExampleConfig(propsFile);
        configureFully();
        // Runs after configureFromFile. ConsoleAppender takes System.out when it is activated, so
        // redirecting first would feed log output back into the logger.
        redirectStdOutAndStdErr();
    }

    private static File findFileProperty(String propName, File dflt) {
        String s = System.getProperty(propName, "");
        return s.length() > 0 ? new File(s) : dflt;
    }

    private static void configureFromFile(File propsFile) {
        Properties props = null;
        // A missing or unreadable file goes straight to the defaults. A file that fails to load is
        // reported and also falls back to them.
        if (propsFile.canRead()) {
            props = new Properties();
            try (FileInputStream in = new FileInputStream(propsFile)) { // Suck in props from file
                props.load(in);
            } catch (IOException e) { // forget file
                System.out.println("Failed to load logging properties from " + propsFile.getAbsolutePath() + ": " + e);
                props = null;
            }
        }
        if (props == null) { // Use defaults
            props = buildDefaultProperties();
        }
        PropertyConfigurator.configure(props);
    }

    private static Properties buildDefaultProperties() {
        Properties props = new Properties();
        props.setProperty("log4j.rootLogger", "INFO, A1");
        // Set up console appender.
        props.setProperty("log4j.appender.A1", "org.apache.log4j.ConsoleAppender");
        props.setProperty("log4j.appender.A1.layout", "org.apache.log4j.PatternLayout");
        // Each line shows the level padded to five characters, an ISO8601 timestamp, the logger
        // name and the message.
        props.setProperty("log4j.appender.A1.layout.ConversionPattern", "%-5p %d{ISO8601} %c - %m%n");
        return props;
    }

    /**
     * Writes the built-in defaults as log4j.properties.example beside a missing config file.
     */
    private static void writeExampleConfig(File propsFile) throws IOException {
        if (propsFile.exists()) {
            return;
        }
        // Example: log4j.properties becomes log4j.properties.example in the same directory.
        File example = new File(propsFile.getAbsoluteFile().getParentFile(), propsFile.getName() + ".example");
        try (OutputStream out = new FileOutputStream(example)) {
            buildDefaultProperties().store(out, "Example logging configuration; copy to " + propsFile.getName());
        }
    }

    /**
     * Routes java.util.logging records to the log4j loggers of the same names.
     */
    private static void configureFully() {
        java.util.logging.Logger julRoot = java.util.logging.LogManager.getLogManager().getLogger("");
        // Existing handlers are removed from the java.util.logging root so records are not printed
        // twice, once by those handlers and once through log4j.
        for (Handler handler : julRoot.getHandlers()) {
            julRoot.removeHandler(handler);
        }
        julRoot.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                int level = record.getLevel().intValue();
                // Maps by threshold. SEVERE goes to ERROR, WARNING to WARN and INFO to INFO.
                // CONFIG (700) and FINE (500) go to DEBUG. FINER and FINEST go to TRACE.
                Level log4jLevel = level >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                        : level >= java.util.logging.Level.WARNING.intValue() ? Level.WARN
                        : level >= java.util.logging.Level.INFO.intValue() ? Level.INFO
                        : level >= java.util.logging.Level.FINE.intValue() ? Level.DEBUG : Level.TRACE;
                String name = record.getLoggerName() != null ? record.getLoggerName() : "";
                // formatMessage fills in the record's parameters, and any attached throwable is
                // passed on to log4j.
                Logger.getLogger(name).log(log4jLevel, new SimpleFormatter().formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /**
     * Sends System.out lines to the log4j logger "stdout" at INFO and System.err lines to "stderr"
     * at ERROR; the console appender keeps the console streams it was given when configured.
     */
    private static void redirectStdOutAndStdErr() {
        // Autoflush is on. Output only reaches the logger line by line, because
        // LoggingOutputStream emits on newline.
        System.setOut(new PrintStream(new LoggingOutputStream(Logger.getLogger("stdout"), Level.INFO), true));
        System.setErr(new PrintStream(new LoggingOutputStream(Logger.getLogger("stderr"), Level.ERROR), true));
    }

    /** Logs each line written to it. */
    private static final class LoggingOutputStream extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final Logger logger;
        private final Level level;

        LoggingOutputStream(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                String s = line.toString();
                line.reset();
                logger.log(level, s.endsWith("\r") ? s.substring(0, s.length() - 1) : s);
            } else {
                line.write(b);
            }
        }
    }

}
