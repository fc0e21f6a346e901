/*
 * Repairs a misnamed pending update. If iiirunner.live.next.jar sits beside the jar and
 * iiirunner.next.jar does not exist, the file is renamed to the next-file name, which
 * BootstrapUpdater then promotes to live. initFiles computes this file and the next file lazily,
 * once, the same way BootstrapUpdater does.
 */
package com.taltalix.bootstrap;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;

public class BootstrapUpdaterFixer {
	private static final String IIIRUNNER_JAR = "iiirunner.jar";

	private File _thisFile;
	private File _nextFile;

	private void initFiles() throws Exception {
		if (_thisFile != null) {
			return;
		}
		// Uses BootstrapUpdater's code source rather than this class's, so the paths match
		// BootstrapUpdater's when both are loaded from the same location.
		CodeSource codeSource = BootstrapUpdater.class.getProtectionDomain().getCodeSource();
		if (codeSource == null) {
			throw new NullPointerException();
		}
		URL thisClassUrl = codeSource.getLocation();
		_thisFile = new File(thisClassUrl.toURI().getSchemeSpecificPart());
		File iiirunnerJar = new File(_thisFile.getParentFile(), IIIRUNNER_JAR);
		_nextFile = getExtFile(iiirunnerJar, ".next.jar");
	}

	private static File getExtFile(File baseFile, String ext) throws Exception {
		String fileName = substringBeforeLast(baseFile.getName(), ".");
		File dir = baseFile.getAbsoluteFile().getParentFile();
		return new File(dir, fileName + ext);
	}

	private static String substringBeforeLast(String str, String separator) {
		int pos = str.lastIndexOf(separator);
		if (pos == -1) {
			return str;
		}
		return str.substring(0, pos);
	}
	
	private File getNextFile() throws Exception {
		initFiles();
		return _nextFile;
	}

	private File getThisFile() throws Exception {
		initFiles();
		return _thisFile;
	}


	public static void fixIncorrectNextFile() {
		BootstrapUpdaterFixer fixer = null;
		File nextFile = null;
		File thisFile = null;
		try {
			fixer = new BootstrapUpdaterFixer();
			nextFile = fixer.getNextFile();
			thisFile = fixer.getThisFile();
		} catch (Throwable ignore) {
			// Prints the stack trace only when a system property named after this class is set,
			// whatever its value; otherwise it returns silently.
			if (System.getProperty(BootstrapUpdaterFixer.class.getName()) != null) {
				ignore.printStackTrace();
			}
			return;
		}
		
		try {
			File buggyNextFile = new File(thisFile.getParentFile(), "iiirunner.live.next.jar");
			// Renames only when the running jar exists, the misnamed file exists and the correct
			// name is free, so an existing proper next file is never replaced.
			if (thisFile.exists() && buggyNextFile.exists() && !nextFile.exists()) {
				renameFile(buggyNextFile, nextFile);
			}
		} catch (Throwable swallow) {
			swallow.printStackTrace();
		}
	}

	// retries after deleting the destination if the first rename fails
	private static boolean renameFile(File src, File dest) {
		boolean ok = src.renameTo(dest);
		if (!ok) {
			dest.delete();
			ok = src.renameTo(dest);
		}
		System.out.println("ok=" + ok);
		return ok;
	}
}
