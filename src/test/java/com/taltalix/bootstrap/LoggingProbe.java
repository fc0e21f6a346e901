package com.taltalix.bootstrap;

/** Sets up logging as the loader does, then writes to System.out, System.err and java.util.logging. */
public class LoggingProbe {
    public static void main(String[] args) {
        // Configure first, so the three writes that follow go through log4j.
        LoggingConfigurer.configureLog4j();
        System.out.println("plain out");
        System.err.println("plain err");
        java.util.logging.Logger.getLogger("probe.jul").warning("jul warning");
    }
}
