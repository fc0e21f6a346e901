package com.taltalix.inhouse.launch;

import com.taltalix.bootstrap.Internals;

import java.util.Arrays;
import java.util.List;

/**
 * Runs the launcher UI and then exits the VM when a launch argument is given
 * on an internal client.
 */
public class LaunchRunner {
	private LaunchRunner() {
	}

	/**
	 * Only returns normally when no launch was requested. Otherwise the VM always exits, even if
	 * the launcher throws.
	 */
	public static void runIfRequested(String... args) {
		if (isLaunchCommand(args)) {
			try {
				runLauncher();
			} finally {
				exitVM();
			}
		}
	}

	private static void runLauncher() {
		try {
			Launch.run();
			// Launch.run returns while its UI keeps running, so this thread parks until it is
			// interrupted.
			sleepForever();
		} catch (Exception e) {
			e.printStackTrace(System.out);

			System.out.flush();
			System.err.flush();

			// Gives time to read the printed stack trace before the VM exits, unless the thread
			// was already interrupted.
			try {

				if (!Thread.currentThread().isInterrupted()) {
					Thread.sleep(3000);
				}
			} catch (InterruptedException ignore) {
			}
		}
	}

	private static void sleepForever() {

		try {

			for (;;) {
				Thread.sleep(Long.MAX_VALUE);
			}
		} catch (InterruptedException ignore) {
			// Blocks until interrupted, then keeps the interrupt flag set
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * halt runs only if exit throws, for example when a SecurityException refuses the exit.
	 * Normally exit does not return.
	 */
	private static void exitVM() {

		try {
			System.exit(0);
		} finally {
			Runtime.getRuntime().halt(0);
		}
	}

	/**
	 * Needs either flag plus an internal client. Null args mean no launch.
	 */
	private static boolean isLaunchCommand(String... args) {

		if (args != null) {
			List<String> argList = Arrays.asList(args);

			if ((argList.contains("--launch") || argList.contains("--launcher"))
					&& Internals.isInternalClient()) {
				return true;
			}
		}

		return false;
	}
}
