/*
 * Turns jar names into local file URLs for a loader. It checks a name-to-path jar map first, and
 * otherwise uses either the inherited smart caching or an older scheme that copies downloads
 * within jardir. The URL lookups and moveBackgroundFile follow one order: ensure the directories
 * exist, read jar.info into m_infoEntries, read the cache file, resolve, then write the cache file
 * and rewrite jar.info only when it already exists. m_infoEntries and m_jarMap live across calls,
 * so setJarMap must run before lookups for its mappings to apply. Utils offers a one-off lookup
 * from the current directory.
 */
package com.taltalix.loader;

import com.taltalix.cache.ClientCache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * This class manages all requests for jars in each instance of loader.
 * Incorporates jarmap functionality to use jars mapped in jarmap.
 *
 */
public class JarCache extends ClientCache {
	/**
	 * In-memory copy of jar.info, keyed by jar ID; entries stay across calls and are merged with
	 * the file on each read.
	 */
	private Map m_infoEntries;
	/**
	 * Jar name to path mapping filled by setJarMap; checkJarMap resolves its values relative to
	 * the jarcache directory.
	 */
	private Map m_jarMap;
	private File m_jarInfoDir;
	private File m_jarInfoFile;

	/**
	 * Defaults to downloading in the foreground.
	 */
	public JarCache(Host loader, File workdir, String sServerCacheFileDir) {
		this(loader, workdir, sServerCacheFileDir, false);
	}

	public JarCache(Host loader, File workdir, String sServerCacheFileDir, boolean downloadInBkgnd) {
		super(loader, workdir, sServerCacheFileDir, downloadInBkgnd);
		m_infoEntries = new Hashtable();
		m_jarMap = new Hashtable();
		m_sFileExtension = "jar";
		// These are set after the superclass constructor, so these jar-specific locations are the
		// ones every later call uses: parent/jardir/jar.info for old-style state and
		// parent/jarcache/jar.cache for cached jars.
		m_jarInfoDir = new File(m_parentDir, "jardir");
		m_jarInfoFile = new File(m_jarInfoDir, "jar.info");
                // jars are cached in their own "jarcache" directory
                m_fileCacheDir = new File(m_parentDir, "jarcache");
                m_cacheFile = new File(m_fileCacheDir, "jar.cache");
	}

	/**
	 * Returns true when a readable .bg file exists for the jar's cache file name, and hands that
	 * file to the superclass with the background flag set. Mapped jars return false without any
	 * check.
	 */
	public boolean moveBackgroundFile(String jarName) throws IOException {
		boolean moved = false;
		ensureCacheDir(m_jarInfoDir, false);
		// make sure you read and write a .cache file
		// create the jarcache directory if needed
		ensureCacheDir(m_fileCacheDir, true);
		readInfoFile();
		readCacheFile();
		URL jarURL = checkJarMap(jarName);
		if (jarURL == null) {
			CacheFileInfo cacheInfo = getCacheFileInfo(jarName);
			File checkBackground = new File(m_fileCacheDir, cacheInfo.getFileName() + ".bg");
			if (checkBackground.canRead()) {
				moved = true;
				if (cacheInfo.isSmartCaching()) {
					super.cacheFile(cacheInfo, m_jarInfoDir, true);
				} else {
					// Thrown after moved is set, so on this path the info and cache files are not
					// written back.
					throw new IOException("Background download not supported for old style caching");
				}
			}
		}
		// jar.info is only rewritten, never created here, so old-style state persists only where
		// the file already exists.
		if (m_jarInfoFile.exists()) {
			writeInfoFile();
		}
		writeCacheFile();
		return moved;
	}

	/**
	 * Returns false early when a .bg file named after jarName itself exists, when the jar is
	 * mapped, when old-style caching applies, or on any IOException. Only smart-cached, unmapped
	 * jars reach the superclass check.
	 */
	public boolean isDownloadRequired(String jarName) throws IOException {
		try {
			//check if the download of this file has completed
			File f = new File(m_fileCacheDir, jarName + ".bg");
			if (f.exists()) {
				return false;
			}
			ensureCacheDir(m_jarInfoDir, false);
                        // create the jarcache directory if needed
				ensureCacheDir(m_fileCacheDir, true);
			readInfoFile();
			readCacheFile();
			URL jarURL = checkJarMap(jarName);
			if (jarURL != null) {
				return false;
			}
			CacheFileInfo cacheInfo = getCacheFileInfo(jarName);
			if (!cacheInfo.isSmartCaching()) {
				return false;
			}
			return super.isDownloadRequired(cacheInfo, m_jarInfoDir);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Creates a missing entry with an empty densetime. That empty value differs from any non-empty
	 * server densetime, which forces the first old-style download.
	 */
	private synchronized Entry getInfoEntry(String sJarID) {
		Entry entry = (Entry) m_infoEntries.get(sJarID);
		if (entry == null) {
			entry = new Entry(sJarID);
			entry.setDensetime("");
			m_infoEntries.put(entry.getID(), entry);
		}
		return entry;
	}

	/**
	 * Each line not starting with '#' splits at its first '='. For example, a=b=c maps key a to
	 * b=c; a line without '=' is skipped, and a line starting with '=' maps the empty key.
	 * Repeated keys keep the last value, and new entries add to any earlier map. A read error is
	 * logged and the lines read so far stay.
	 */
	public void setJarMap(File jarMap) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(jarMap)))) {
			String line;
			int i;
			while ((line = reader.readLine()) != null) {
				if (line != null) {
					if (line.startsWith("#")) {
						continue;
					}
					if ((i = line.indexOf('=')) <= -1) {
						continue;
					}
					m_jarMap.put(line.substring(0, i), line.substring(i + 1));
				}
			}
			reader.close();
		} catch (IOException ioerr) {
			printStr("Error reading jarMap " + jarMap.getAbsolutePath() + ":" + ioerr);
		}
	}

	/**
	 * Resolution goes jar map, then smart caching, then old-style caching. The info and cache
	 * files are read first so each decision sees the persisted state, and written afterwards to
	 * record it. The result can be null from the map or old-style path.
	 */
	public URL getLocalFileURL(String jarName) throws IOException {
		ensureCacheDir(m_jarInfoDir, false);
                // create the jarcache directory if needed
                ensureCacheDir(m_fileCacheDir, true);

		readInfoFile();
		readCacheFile();
		URL jarURL = checkJarMap(jarName);
		if (jarURL == null) {
			CacheFileInfo cacheInfo = getCacheFileInfo(jarName);
			if (cacheInfo.isSmartCaching()) {
				jarURL = cacheFile(cacheInfo, m_jarInfoDir);
			} else {
				jarURL = oldStyleCaching(cacheInfo);
			}
		}
		if (m_jarInfoFile.exists()) {
			writeInfoFile();
		}
		writeCacheFile();
		return jarURL;
	}

	/**
	 * Return local URLs for each given jar name in an array with the same
	 * number of elements as jarNames.
	 *
	 * @param jarNames the fully qualified jar names
	 * @return an array of jar URLs
	 * @throws IOException
	 */
	public URL[] getLocalFileURLs(String[] jarNames) throws IOException {
		// Same per-jar resolution as getLocalFileURL, but the info and cache files are read and
		// written once for the whole batch. Elements can be null wherever a single lookup would
		// return null.
		ensureCacheDir(m_jarInfoDir, false);
                // create the jarcache directory if needed
                ensureCacheDir(m_fileCacheDir, true);

		readInfoFile();
		readCacheFile();
		URL[] jarURLs = new URL[jarNames.length];
		for (int i = 0; i < jarNames.length; i++) {
			jarURLs[i] = checkJarMap(jarNames[i]);
			if (jarURLs[i] == null) {
				CacheFileInfo cacheInfo = getCacheFileInfo(jarNames[i]);
				if (cacheInfo.isSmartCaching()) {
					jarURLs[i] = cacheFile(cacheInfo, m_jarInfoDir);
				} else {
					jarURLs[i] = oldStyleCaching(cacheInfo);
				}
			}
		}
		if (m_jarInfoFile.exists()) {
			writeInfoFile();
		}
		writeCacheFile();
		return jarURLs;
	}

	/**
	 * Returns the first cache key ending with jarName, so with several matches the pick depends on
	 * Hashtable iteration order. The jar map and info file are not consulted. The file is the
	 * entry's shared cache name plus the extension; for example, x gives x.jar in jarcache.
	 */
	public File findJarFile(String jarName) throws IOException {
		ensureCacheDir(m_jarInfoDir, false);
		// make sure check in jarcache instead of jardir
		ensureCacheDir(m_fileCacheDir, true);
		readCacheFile();
		Iterator i = m_cacheEntries.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			if (key.endsWith(jarName)) {
				Entry entry = (Entry) m_cacheEntries.get(key);
				return new File(m_fileCacheDir, entry.getSharedCacheFile() + "." + m_sFileExtension);
			}
		}
		return null;
	}

	/**
	 * Lines have the form id:densetime:lastUsed. Parsed entries overwrite in-memory ones with the
	 * same ID, and others are kept. Extra fields are ignored, while a line with an empty last
	 * field, such as id:d:, splits into two tokens and is skipped. An I/O error ends reading as if
	 * at end of file.
	 */
	private synchronized void readInfoFile() {
		if (!m_jarInfoFile.exists()) {
			return;
		}

		String sInfoFile = m_jarInfoFile.getAbsolutePath();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(m_jarInfoFile)));
		} catch (FileNotFoundException e) {
			printStr("Error:Jar info file not found in " + sInfoFile);
			return;
		}

		String line;
		while (true) {
			try {
				line = reader.readLine();
			} catch (IOException e) {
				printStr("Error reading jar info file " + sInfoFile + ":" + e);
				line = null;
			}

			if (line == null) {
				break;
			}

			String[] tokens = line.split(":");
			if (tokens.length >= 3) {
				Entry entry = new Entry(tokens[0]);
				entry.setDensetime(tokens[1]);
				entry.setLastUsed(tokens[2]);
				m_infoEntries.put(entry.getID(), entry);
			}
		}

		try {
			reader.close();
		} catch (IOException e) {
		}
	}

	/**
	 * The mapped jar is used only if that file exists under jarcache; otherwise the result is null
	 * and callers fall back to caching. A URL conversion failure is logged and also yields null.
	 */
	private URL checkJarMap(String sJarName) {
		if (m_jarMap.containsKey(sJarName)) {
			String sMappedJar = (String) m_jarMap.get(sJarName);
			File mappedJarFile = new File(m_fileCacheDir, sMappedJar);
			if (mappedJarFile.exists()) {
				printStr("Using mapped jar " + mappedJarFile.getAbsolutePath() + " for " + sJarName);
				URL jarURL = null;
				try {
					jarURL = mappedJarFile.toURL();
				} catch (MalformedURLException mfe) {
					printStr(mfe.toString());
					mfe.printStackTrace();
				}
				return jarURL;
			}
		}
		return null;
	}

	/**
	 * Keeps the downloaded jar in jardir under its file ID and copies it to its file name for use.
	 */
	private URL oldStyleCaching(CacheFileInfo cacheInfo) throws IOException {
		if (m_downloadInBackground) {
			throw new IOException("Background download not supported for old style caching");
		}

		Entry entry = getInfoEntry(cacheInfo.getFileID());
		// Returns null when jardir cannot be created.
		if (!m_jarInfoDir.exists()) {
			boolean success = false;
			try {
				success = m_jarInfoDir.mkdir();
			} catch (SecurityException e) {
				printStr("Error creating " + m_jarInfoDir.getAbsolutePath() + ":" + e);
			}
			if (!success) {
				printStr("Failed to create " + m_jarInfoDir.getAbsolutePath());
				return null;
			}
		}

		File srcFile = new File(m_jarInfoDir, cacheInfo.getFileID());
		File localJarFile = new File(m_jarInfoDir, cacheInfo.getFileName());

		// Downloads when the server densetime differs from the recorded one. If a copy already
		// exists, the host must confirm; a refusal keeps the old copy and the old densetime, so
		// the check repeats next time.
		if (!cacheInfo.getDensetime().equals(entry.getDensetime())) {
			if (!srcFile.exists() || m_host.confirmDownloadFile(cacheInfo.getFileName())) {
				srcFile.delete();
				m_host.downloadFile(cacheInfo.getServerFileURL(), srcFile, cacheInfo.getFileName());
				entry.setDensetime(cacheInfo.getDensetime());
			}
		}

		// A failed copy drops the info entry, so it is not saved and a later call starts with no
		// recorded densetime.
		if (!copyFile(srcFile, localJarFile)) {
			m_infoEntries.remove(cacheInfo.getFileID());
		}

		if (localJarFile == null) {
			return null;
		}
		entry.setLastUsed(getDate(new GregorianCalendar()));

		URL jarURL = null;
		try {
			jarURL = localJarFile.toURL();
		} catch (MalformedURLException mfe) {
			printStr(mfe.toString());
			mfe.printStackTrace();
		}

		return jarURL;

	}

	/**
	 * Replaces jar.info with one id:densetime:lastUsed line per in-memory entry, in Hashtable
	 * order. A failed line write is logged and the remaining lines are still written.
	 */
	private void writeInfoFile() {
		if (!m_jarInfoFile.exists()) {
			return;
		}

		m_jarInfoFile.delete();

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m_jarInfoFile)));
		} catch (IOException e) {
			printStr("Error writing jar info file " + m_jarInfoFile.getAbsolutePath() + ":" + e);
			return;
		}

		StringBuffer buf = new StringBuffer();
		Iterator i = m_infoEntries.values().iterator();
		while (i.hasNext()) {
			Entry entry = (Entry) i.next();
			buf.setLength(0);
			buf.append(entry.getID());
			buf.append(':');
			buf.append(entry.getDensetime());
			buf.append(':');
			buf.append(entry.getLastUsed());
			try {
				writer.write(buf.toString());
				writer.newLine();
				writer.flush();
			} catch (IOException e) {
				printStr("Error writing jar info file " + m_jarInfoFile.getAbsolutePath() + ":" + e);
			}
		}

		try {
			writer.close();
		} catch (IOException e) {
		}

	}

	/**
	 * Static helper for a one-off lookup without an existing cache instance.
	 */
	public static class Utils {

		private Utils() {
		}

		public static File findJarFile(String jarname) throws IOException {
			if (jarname == null) {
				return null;
			}
			// Dots become underscores before suffix matching against cache keys; for example,
			// a.b.jar becomes a_b_jar.
			jarname = jarname.replace('.', '_');
			// Uses the current directory as the parent dir and an empty server directory for a one-off
			// lookup.
			Host host = new Host.EmptyImpl();
			File parentDir = new File(".");
			return new JarCache(host, parentDir, "").findJarFile(jarname);
		}
	}
}
