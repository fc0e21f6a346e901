/*
 * Updates the runner jar itself. At start, onMain renames a downloaded iiirunner.next.jar to
 * iiirunner.live.jar. If that live jar can be read, onMain runs its iiirunner main class in a
 * separate class loader and returns true only when that main returns normally. Later,
 * onLoaderStart compares the server's app_version with this build's revision. When the server's
 * version is higher, it downloads iiirunner.jar from the loader URL's directory into the next
 * file, ready for the following start. initFiles works out all file paths once, from the directory
 * that holds this class's code source. An autoupdate=false argument turns off both paths.
 */
package com.taltalix.bootstrap;

import com.taltalix.versioncheck.VersionCheck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Hashtable;

public class BootstrapUpdater {
	/**
	 * System properties are JVM-wide, so a BootstrapUpdater loaded from the live jar sees this
	 * flag once runWithLiveFile sets it, and its onMain returns false instead of launching again.
	 */
	private static final String ALREADY_BOOTSTRAPPED_PROP = "iii.bootstrapped";
	private static final String IIIRUNNER_JAR = "iiirunner.jar";

	/**
	 * The binary name looked up in the live jar, so the class is in the default package.
	 */
	private final String mainClassName = "iiirunner";
	private final String[] args;
	/**
	 * Filled in together by initFiles; while _thisFile is null, none of the three paths has been
	 * computed yet.
	 */
	private File _thisFile;
	private File _liveFile;
	private File _nextFile;

	public static BootstrapUpdater newInstance(String[] args) {
		return new BootstrapUpdater(args);
	}

	protected BootstrapUpdater(String[] args) {
		this.args = args;
	}

	public boolean onMain() {
		if (alreadyBootstrapped()) {
			return false;
		}
		try {
			// The rename comes before the run, so an update downloaded on the previous start takes
			// effect on this one. A failed rename only warns, and whatever live jar already exists
			// is still run.
			moveNextToLive();
			return runWithLiveFile();
		} catch (Throwable e) {
			println("unable to run with new update. falling back to original");
			e.printStackTrace(System.out);
			return false;
		}
	}

	private void moveNextToLive() throws Exception {
		File nextFile = getNextFile();
		File liveFile = getLiveFile();
		if (nextFile == null || liveFile == null) {
			return;
		}
		// With no next file there is no pending update, and the live file is left as it is.
		if (nextFile.exists()) {
			boolean success = renameFile(nextFile, liveFile);
			if (!success) {
				println("warning: cannnot move next file to live file");
			}
		}
	}
	
	public void onLoaderStart(URL loaderUrl, Hashtable<String, String> initAppResponse) {
		try {
			downloadUpdate(loaderUrl, initAppResponse);
		} catch (Exception e) {
			println("unable to update. ignoring");
			e.printStackTrace(System.out);
		}
	}

	private void downloadUpdate(URL loaderUrl, Hashtable<String, String> initAppResponse) throws Exception {
		if (loaderUrl == null || initAppResponse == null) {
			return;
		}
		if (featureDisabled()) {
			return;
		}
		// Example: app_version "57" and revision "56" give next=57 > current=56, so the download
		// goes ahead; equal or lower values return early. A non-numeric value throws
		// NumberFormatException, which onLoaderStart reports.
		String nextVersion = getNextVersion(initAppResponse);
		String currentVersion = getCurrentVersion();
		int next = asIntVersion(nextVersion);
		int current = asIntVersion(currentVersion);
		if (next <= 0 || current <= 0) {
			return;
		}
		if (current >= next) {
			return;
		}
		File outputFile = getNextFile();
		// Skips the download when this code is itself running from the next-file path, so the jar
		// in use is not overwritten.
		if (outputFile.equals(getThisFile())) {
			return;
		}
		println(String.format("updating iiirunner. cur=%s, next=%s%n", current, next));
		update(loaderUrl, outputFile);
	}
	
	protected void update(URL loaderUrl, File outputFile) throws Exception {
		URL iiirunnerUrl = buildRunnerUrl(loaderUrl);
		downloadUrl(iiirunnerUrl, outputFile);
	}

	protected String getCurrentVersion() {
		return VersionCheck.create(getClass()).getRevision();
	}

	protected String getNextVersion(Hashtable<String, String> initAppResponse) {
		return initAppResponse.get("app_version");
	}
	
	private void downloadUrl(URL url, File output) throws Exception {
		if (output.exists() && !output.canWrite()) {
			throw new IllegalStateException("cannot write to " + output);
		}
		URLConnection conn = url.openConnection();
		InputStream is = conn.getInputStream();
		// The whole response is read into memory before the output file is opened, so a failed
		// download leaves an existing next file untouched.
		byte[] data = copyToByteArray(is);
		FileOutputStream outStream = new FileOutputStream(output);
		copy(new ByteArrayInputStream(data), outStream);
	}

	/**
	 * Replaces the last path segment of the loader URL, so ".../app/loader.jar" becomes
	 * ".../app/iiirunner.jar"; normalize then removes "." and ".." segments.
	 */
	private URL buildRunnerUrl(URL loaderUrl) throws Exception {
		String urlString = loaderUrl.toString();
		urlString = substringBeforeLast(urlString, "/");
		URL newUrl = new URL(urlString + "/" + IIIRUNNER_JAR);
		return newUrl.toURI().normalize().toURL();
	}

	/**
	 * Returns -1 for null, empty, or any value containing "$", which makes downloadUpdate skip;
	 * other non-numeric text throws.
	 */
	private int asIntVersion(String s) {
		if (s == null || s.isEmpty()) {
			return -1;
		}
		if (s.contains("$")) {
			return -1;
		}
		return Integer.parseInt(s);
	}

	protected boolean alreadyBootstrapped() {
		if (featureDisabled()) {
			return true;
		} else if (Boolean.getBoolean(ALREADY_BOOTSTRAPPED_PROP)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean featureDisabled() {
		// Matches the text anywhere in the joined argument list, so "--autoupdate=false" also
		// turns the feature off.
		return Arrays.toString(args).contains("autoupdate=false");
	}

	protected File getThisFile() throws Exception {
		initFiles();
		return _thisFile;
	}

	private void initFiles() throws Exception {
		if (_thisFile != null) {
			return;
		}
		CodeSource codeSource = BootstrapUpdater.class.getProtectionDomain().getCodeSource();
		if (codeSource == null) {
			throw new NullPointerException();
		}
		URL thisClassUrl = codeSource.getLocation();
		// For a file: URL, getSchemeSpecificPart gives the decoded path, so escaped characters
		// such as spaces come out as real ones.
		_thisFile = new File(thisClassUrl.toURI().getSchemeSpecificPart());
		// Both derived names sit beside this class's jar: iiirunner.live.jar and
		// iiirunner.next.jar.
		File iiirunnerJar = new File(_thisFile.getParentFile(), IIIRUNNER_JAR);
		_liveFile = getExtFile(iiirunnerJar, ".live.jar");
		_nextFile = getExtFile(iiirunnerJar, ".next.jar");
	}

	private static File getExtFile(File baseFile, String ext) throws Exception {
		// Example: "iiirunner.jar" loses its last extension and becomes "iiirunner", then ext is
		// appended.
		String fileName = substringBeforeLast(baseFile.getName(), ".");
		File dir = baseFile.getAbsoluteFile().getParentFile();
		return new File(dir, fileName + ext);
	}

	protected boolean runWithLiveFile() throws Throwable {
		File liveFile = getLiveFile();
		if (liveFile == null || !liveFile.exists() || !liveFile.canRead()) {
			return false;
		}

		System.setProperty(ALREADY_BOOTSTRAPPED_PROP, Boolean.TRUE.toString());
		URL[] classPath = { liveFile.toURI().toURL() };
		// A null parent means only the bootstrap loader is consulted first, so classes are not
		// resolved from this jar's classpath.
		URLClassLoader cl = URLClassLoader.newInstance(classPath, null);
		Class<?> newMainClass = Class.forName(mainClassName, true, cl);
		// Looks up main(String[]) and then requires public static void, as a launcher would;
		// anything else counts as no main.
		Method mainMethod = newMainClass.getMethod("main", args.getClass());
		int mods = mainMethod.getModifiers();
		if (mainMethod.getReturnType() != Void.TYPE || !Modifier.isStatic(mods) || !Modifier.isPublic(mods)) {
			throw new NoSuchMethodException("main");
		}
		println("running live runner");
		try {
			mainMethod.invoke(null, new Object[] { args });
		} catch (InvocationTargetException invokeException) {
			// main ran but threw: onMain reports it and falls back to the original
			throw invokeException.getTargetException();
		}
		return true;
	}

	protected File getNextFile() throws Exception {
		initFiles();
		return _nextFile;
	}

	protected File getLiveFile() throws Exception {
		initFiles();
		return _liveFile;
	}

	private static String substringBeforeLast(String str, String separator) {
		int pos = str.lastIndexOf(separator);
		if (pos == -1) {
			return str;
		}
		return str.substring(0, pos);
	}

	private static byte[] copyToByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		copy(in, out);
		return out.toByteArray();
	}

	/**
	 * Closes both streams whether or not copying succeeds, including the FileOutputStream that
	 * downloadUrl opens.
	 */
	private static int copy(InputStream in, OutputStream out) throws IOException {
		try {
			int byteCount = 0;
			byte[] buffer = new byte[1024];
			int bytesRead = -1;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
				byteCount += bytesRead;
			}
			out.flush();
			return byteCount;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException swallowed) {
		}
	}
	
	private void println(String s) {
		System.out.println(s);
	}

	/**
	 * Any Throwable from the fixer, including a failure to load its class, is printed and not
	 * passed to the caller.
	 */
	public static void fixIncorrectNextFile() {
		try {
			BootstrapUpdaterFixer.fixIncorrectNextFile();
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
		return ok;
	}
}
