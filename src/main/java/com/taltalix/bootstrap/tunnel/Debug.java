/*
 * Prints to System.out only after debugging is on, either through the iii.autotunnel.debug
 * property at class load or through turnOn. Nothing here turns it off again.
 */
package com.taltalix.bootstrap.tunnel;

/*
 * Debug printing routines
 */
public class Debug {
    /**
     * This flag is volatile so that turnOn on one thread is seen by printers on other threads.
     */
    private static volatile boolean isDebuggingOn = Boolean.getBoolean("iii.autotunnel.debug");

    private Debug() {}

    public static void turnOn() {
        Debug.isDebuggingOn = true;
    }

    public static void print(String msg) {
        if (Debug.isDebuggingOn) {
            System.out.println(msg);
        }
    }

    public static void print(String fmt, Object... args) {
        if (Debug.isDebuggingOn) {
            System.out.printf(fmt, args);
        }
    }

    public static void printException(String fmt, Throwable t, Object... args) {
        // VirtualMachineError is rethrown even when debugging is off, so callers that catch
        // Throwable do not swallow it.
        if (t instanceof VirtualMachineError) throw (VirtualMachineError)t;
            
        if (Debug.isDebuggingOn) {
            // The message is formatted only when output will actually print.
            String msg = String.format(fmt, args);
            printException(msg, t);
        }
    }

    public static void printException(String msg, Throwable t) {
        if (t instanceof VirtualMachineError) throw (VirtualMachineError)t;
            
        if (Debug.isDebuggingOn) {
            System.out.println(msg);
            t.printStackTrace(System.out);
        }
    }
}
