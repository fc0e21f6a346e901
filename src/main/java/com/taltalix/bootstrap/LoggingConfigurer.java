package com.taltalix.bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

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
        writeExampleConfig();
        configureFully();
        redirectStdOutAndStdErr();
    }

    private static File findFileProperty(String propName, File dflt) {
        String s = System.getProperty(propName, "");
        return s.length() > 0 ? new File(s) : dflt;
    }

    private static void configureFromFile(File propsFile) {
        Properties props = null;
        if (propsFile.canRead()) {
            props = new Properties();
            try { // Suck in props from file
                props.load(new FileInputStream(propsFile));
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
        props.setProperty("log4j.appender.A1.layout.ConversionPattern", "%-5p %d{ISO8601} %c - %m%n");
        return props;
    }

    private static void writeExampleConfig() {
    }

    private static void configureFully() {
    }

    private static void redirectStdOutAndStdErr() {
    }

}
