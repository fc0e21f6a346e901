package com.taltalix.cache;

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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 *	A cache system which saves files on the client.<br>
 *  Assumes the host knows how to download files from the server.<br>
 */
public abstract class ClientCache
{
	protected Host m_host;

	/// the directory which the host uses to store files on the client
	protected File m_parentDir;

	/// the directory which contains server-side cache files
	protected String m_sServerCacheFileDir;

	/// the directory which contains cache files(ie local cache information)
	protected File m_CacheDir;

	/// the directory which contains the downloaded files
	protected File m_fileCacheDir;

	/// the file which contains the cache info
	protected File m_cacheFile;

	/// extension of files in the cache
	protected String m_sFileExtension;

	/// Maps file ID to cache entry
	protected Map m_cacheEntries;

	/// Maps shared cache file ID to shared cache file
	protected Map m_sharedFilesByID;

	/// Maps checksum index to shared cache file
	protected Map m_sharedFilesByInfo;

	/// Indicates if downloads are to be done in the background
	protected boolean m_downloadInBackground;

	/**
	* Construct a cache with caching in foreground.
	* @param workdir the directory where the host stores files locally
	*/
	public ClientCache(Host host, File workdir, String sServerCacheFileDir)
	{
		this(host, workdir, sServerCacheFileDir, false);
	}

	/**
	* Construct a cache.
	* @param workdir the directory where the host stores files locally
	* @param downloadInBackground whether files are downloaded in the background
	*/
	public ClientCache(Host host, File workdir, String sServerCacheFileDir, boolean downloadInBackground)
	{
		m_host = host;
		m_parentDir = workdir;
		m_sServerCacheFileDir = sServerCacheFileDir;

		// initialize maps
		m_cacheEntries = new Hashtable();
		m_sharedFilesByID = new Hashtable();
		m_sharedFilesByInfo = new Hashtable();
		
		m_downloadInBackground = downloadInBackground;
	}
	
	/**
	 * This is the method that should be called to download files required by the
	 * application.
	 * @param sFileNames		names of files on the server (relative to the server cache directory)
	 * @return array of URLs to local copies of those files
	 */
	public abstract URL[] getLocalFileURLs(String[] sFileNames) throws IOException;
	
	/**
	 * Print strings to standard output.
	 */
	protected static void printStr(String s)
	{
		System.out.println("clientcache:" + s);
	}

	/** 
	* Render the contents of a byte array as a sequence of hex characters. 
	*/
	protected static String toHex(byte[] data)
	{
		// A null or empty array yields null rather than "", so callers comparing digests must
		// expect null.
		if(data == null || data.length == 0)
			return null;
		
		StringBuffer result = new StringBuffer();
		
		for(int i = 0; i < data.length; i++)
		{
			int low = (data[i] & 0x0F);
			int high = (data[i] & 0xF0);
		
			// 'high' keeps the upper nibble in place. For example, byte 0xA7 gives high 0xA0,
			// whose hex form "a0" is cut to "a", and low 7 gives "7", so the pair is "a7". When
			// high is 0, toHexString gives "0", so each byte always yields exactly two characters.
			result.append(Integer.toHexString(high).substring(0, 1));
			result.append(Integer.toHexString(low));
		}
		return result.toString();
	}

	/**
	* Get a string of form yyyymmdd from a calendar object.
	*/
	protected static String getDate(Calendar cal)
	{
		StringBuffer buf = new StringBuffer(8);

		buf.append(cal.get(Calendar.YEAR));

		int month = cal.get(Calendar.MONTH) + 1;

		if(month < 10)
			buf.append('0');
		buf.append(month);

		int day = cal.get(Calendar.DATE);

		if(day < 10)
			buf.append('0');
		buf.append(day);

		return buf.toString();
	}

	/**
	* Compare date with a date in a yyyymmdd string.
	* Returns true if serial date component of start is more than one year after the date represented by end.
	* @param start date in yyyymmdd form
	* @param end date in yyyymmdd form
	*/
	protected static boolean isOld(String start, String end)
	{
		// cater for older files which do not have an entry
		if(end == null || end.length() < 8)
			return true;

		// check years
		if(start.substring(0, 4).equals(end.substring(0, 4)))
			return false;

		try
		{
			int startYear = Integer.parseInt(start.substring(0, 4));
			int endYear = Integer.parseInt(end.substring(0, 4));

			// Only a gap of more than one year counts as old. Years two apart return true, while
			// adjacent years return false even when the dates are nearly two years apart.
			return ((startYear - endYear) > 1);
		}
		catch(NumberFormatException e)
		{
			return false;
		}
	}

	/**
	* Copy a file. 
	* @param src the file to be copied
	* @param dst destination
	* @return true if the file was copied correctly, otherwise false
	*/
	protected static boolean copyFile(File src, File dst)
	{
		// Any existing destination is removed first, so a failed copy leaves no stale file under
		// that name.
		dst.delete();

		FileInputStream in = null;
		FileOutputStream out = null;

		try
		{
			byte[] bytes = new byte[1024];

			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			int bytesRead;

			// read() returns -1 only at end of stream, so a zero-length read just writes nothing
			// and the loop continues.
			while((bytesRead = in.read(bytes)) >= 0)
				out.write(bytes, 0, bytesRead);
		}
		catch(FileNotFoundException e)
		{
			printStr("File not found");
			return false;
		}
		catch(IOException e)
		{
			printStr("Error copying:" + e);
			return false;
		}

		try
		{
			in.close();
			out.close();
		}
		catch(IOException e)
		{
		}

		return true;
	}

	/**
	* Get the digest checksum of a file.
	*/
	protected static String getDigest(File file)
	{
		// now compute digest for file
		String sDigest = null;

		try(FileInputStream in = new FileInputStream(file))
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = new byte[16384];

			int bytesRead;

			// Stops on the first read that returns 0 or less; with a non-empty buffer that means
			// end of file.
			while((bytesRead = in.read(bytes)) > 0)
				digest.update(bytes, 0, bytesRead);

			// If MD5 is unavailable or reading fails, the method returns null, and findMatch's
			// equalsIgnoreCase(null) then never matches.
			sDigest = toHex(digest.digest());
			in.close();
		}
		catch(IOException e)
		{
			printStr("Error computing digest for " + file.getAbsolutePath() + ":" + e);
		}
		catch(NoSuchAlgorithmException e)
		{
			printStr("Error computing digest:No MD5 algorithm");
		}

		return sDigest;
	}

	/**
	* Checks if files are to be downloaded in the background.
	* @return true if downloads are performed in background, otherwise false (foreground)
	*/
	public boolean getIsDownloadInBackground()
	{
		return m_downloadInBackground;
	}

	/**
	* Get a cache entry using its ID.
	*/
	protected synchronized Entry getCacheEntry(String sFileID)
	{
		return(Entry)m_cacheEntries.get(sFileID);
	}

	/**
	* Get a shared cache file using its ID.
	*/
	protected SharedCacheFile getSharedFileByID(String sSharedFileID)
	{
		if(sSharedFileID == null)
			return null;
		return(SharedCacheFile)m_sharedFilesByID.get(sSharedFileID);
	}

	/**
	* Get a shared cache file using its digest and file size.
	*/
	protected SharedCacheFile getSharedFileByInfo(String sDigest, String sFileSize)
	{
		StringBuffer buf = new StringBuffer();

		// The key has the form "digest-size" and must match the format built in addSharedFile, or
		// lookups will miss.
		buf.append(sDigest);
		buf.append('-');
		buf.append(sFileSize);

		return(SharedCacheFile)m_sharedFilesByInfo.get(buf.toString());
	}

	/**
	* Adds a shared cache file to this cache.
	*/
	protected void addSharedFile(SharedCacheFile sharedCacheFile)
	{
		// A shared file is indexed twice, by ID and by "digest-size". Two shared files with the
		// same content share one info key, and the later one wins there.
		m_sharedFilesByID.put(sharedCacheFile.getID(), sharedCacheFile);

		StringBuffer buf = new StringBuffer();

		buf.append(sharedCacheFile.getDigest());
		buf.append('-');
		buf.append(sharedCacheFile.getFileSize());

		m_sharedFilesByInfo.put(buf.toString(), sharedCacheFile);
	}

	/**
	* Find a file in a directory which matched the supplied file size and digest.
	* @param dir the directory to be searched
	* @param sFileSize the file must have this file size
	* @param sDigest the file must have this digest
	* @return the match file, or null if none was found
	*/
	protected File findMatch(File dir, String sFileSize, String sDigest)
	{
		if(!dir.exists())
			return null;

		File[] files = dir.listFiles();

		// not a directory, or it could not be read
		if(files == null)
			return null;

		for(int i = 0; i < files.length; i++)
		{
			File file = files[i];

			// A candidate must pass the extension, size and digest checks in that order. The size
			// test is cheap and avoids hashing most files.
			if(file.getName().endsWith(m_sFileExtension)
					&& sFileSize.equals(String.valueOf(file.length()))
					&& sDigest.equalsIgnoreCase(getDigest(file)))
				return file;
		}

		return null;
	}

	/**
	* Create a directory if necessary. If the directory exists but is not a directory then
	* an exception is thrown.
	* @param cacheDir the directory to be created
	* @param bCreate false = do not create
	*/
	protected void ensureCacheDir(
			File cacheDir,
			boolean bCreate) throws IOException
	{
		if(!cacheDir.exists())
		{
			if(bCreate)
			{
				boolean success = false;

				try
				{
					// mkdir creates only the last path component, so the parent must already
					// exist. A SecurityException is logged and reported through the IOException
					// below.
					success = cacheDir.mkdir();
				}
				catch(SecurityException e)
				{
					printStr("Error creating " + cacheDir.getAbsolutePath() + ":" + e);
				}

				if(!success)
					throw new IOException("Failed to create " + cacheDir.getAbsolutePath());
			}
		}
		else
		{
			if(!cacheDir.isDirectory())
				throw new IOException(cacheDir.getAbsolutePath()
						+ " must be a directory");
		}
	}

	/**
	* Read the cache info file into memory.
	*/
	protected synchronized void readCacheFile()
	{
		String sCacheFile = m_cacheFile.getAbsolutePath();

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(m_cacheFile)));
		}
		catch(FileNotFoundException e)
		{
			printStr("Error:cache file not found in " + sCacheFile);
			return;
		}

		while(true)
		{
			String line;

			try
			{
				line = reader.readLine();
			}
			catch(IOException e)
			{
				printStr("Error reading cache file " + sCacheFile + ":" + e);
				// A read error ends parsing as if end of file had been reached. Entries read so
				// far are kept.
				line = null;
			}

			if(line == null)
				break;

			if(line.length() == 0)
				continue;

			// Lines starting with ':' describe shared files as ":id:digest:size". Other lines are
			// entries as "fileID:sharedID:lastUsed". Lines with fewer than three fields are
			// skipped silently.
			if(line.charAt(0) == ':')
			{
				// shared file
				String[] tokens = line.substring(1).split(":");

				if(tokens.length >= 3)
				{
					SharedCacheFile sharedFile = new SharedCacheFile(tokens[0]);
					sharedFile.setDigest(tokens[1]);
					sharedFile.setFileSize(tokens[2]);
					addSharedFile(sharedFile);
				}
			}
			else
			{
				// normal cache entry
				String[] tokens = line.split(":");

				if(tokens.length >= 3)
				{
					Entry entry = new Entry(tokens[0]);
					entry.setSharedCacheFile(tokens[1]);
					entry.setLastUsed(tokens[2]);
					m_cacheEntries.put(entry.getID(), entry);
				}
			}
		}

		try
		{
			reader.close();
		}
		catch(IOException e)
		{
		}
	}
	
	/**
	 * Gets the file info for a file in the cache.
	 */
	protected CacheFileInfo getCacheFileInfo(String sFileName)
	{
		String sServerCacheFileURL = null;
		String sDigest = null;
		
		// Exactly one '/' is inserted between the directory and the name unless one side already
		// supplies it. If both do, the result contains "//".
		if(m_sServerCacheFileDir.endsWith("/")
			|| sFileName.startsWith("/"))
			sServerCacheFileURL = m_sServerCacheFileDir + sFileName;
		else
			sServerCacheFileURL = m_sServerCacheFileDir + "/" + sFileName;
		
		String sFileID = m_host.getFileID(sServerCacheFileURL);

		// pick up cache file size
		String sDensetime = null;
		String sFileSize = null;
		Map response = m_host.getServerCachedFileInfo(sServerCacheFileURL);
		
		if(response != null)
		{
			sDensetime = (String)response.get("densetime");
			sDigest = (String)response.get("digest");
			sFileSize = (String)response.get("size");
		}

		// no densetime means the file was not found on the server
		if(sDensetime == null)
		{
			printStr("******* Configuration Error *******");
			printStr("Error:File not found on server: " + sServerCacheFileURL);

			// The error is reported to the host as fatal, and the caller receives null.
			m_host.showError("Could not find " + sFileName, true);
			return null;
		}
		
		return new CacheFileInfo(sFileID, sFileName, sDensetime, sDigest, sFileSize, sServerCacheFileURL);
	}
	
	/**
	 * Gets the local file URL for a cache file info object.
	 */
	protected URL cacheFile(CacheFileInfo cacheInfo, File alternateCacheDir)
	{
		return cacheFile(cacheInfo, alternateCacheDir, false);
	}
	
	/**
	 * Check if the file for the cache info object has to be downloaded.
	 * @param cacheInfo	cache info object
	 * @param alternateCacheDir	other directory that may contain a copy of the cache file
	 * @return True if a download is required, else False
	 */
	protected boolean isDownloadRequired(CacheFileInfo cacheInfo, File alternateCacheDir)
	{
		// first check if it is in cache
		File localCacheFile = null;
		Entry entry = getCacheEntry(cacheInfo.getFileID());

		if(entry != null)
		{
			// first try using the shared file pointed to by the cache entry
			SharedCacheFile sharedFile = getSharedFileByID(entry.getSharedCacheFile());

			if(sharedFile != null
					&& sharedFile.infoMatches(cacheInfo.getDigest(), cacheInfo.getFilesize()))
			{
				File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

				if(sharedCacheFile.exists())
					localCacheFile = sharedCacheFile;
			}

			// no luck,so try sharing another cache file
			if(localCacheFile == null)
			{
				sharedFile = getSharedFileByInfo(cacheInfo.getDigest(), cacheInfo.getFilesize());

				if(sharedFile != null
						&& sharedFile.infoMatches(cacheInfo.getDigest(), cacheInfo.getFilesize()))
				{
					File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

					if(sharedCacheFile.exists())
						localCacheFile = sharedCacheFile;
				}
			}

			// no shared file can be used,so download a new version
			if(localCacheFile == null)
			{
				// When the host declines, a shared file whose info did not match may still be
				// used, as long as its file exists.
				if(m_host.confirmDownloadFile(cacheInfo.getFileName()))
				{
					// download is required, since no file could be used
					return true;
				}
				else if((sharedFile = getSharedFileByID(entry.getSharedCacheFile())) != null)
				{
					// use outdated shared file as a last resort
					File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

					if(sharedCacheFile.exists())
						localCacheFile = sharedCacheFile;
				}
			}
		}

		if(entry == null || localCacheFile == null)
		{
			// nothing in cache yet, so try a shared file with the same content
			if(entry == null)
			{
				SharedCacheFile sharedFile = getSharedFileByInfo(cacheInfo.getDigest(), cacheInfo.getFilesize());

				if(sharedFile != null
						&& sharedFile.infoMatches(cacheInfo.getDigest(), cacheInfo.getFilesize()))
				{
					File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

					if(sharedCacheFile.exists())
						localCacheFile = sharedCacheFile;
				}
			}

			// file cannot be found in cache, check alternate cache directory
			if(localCacheFile == null)
			{
				if(alternateCacheDir != null)
				{
					File infoFile = findMatch(alternateCacheDir, cacheInfo.getFilesize(), cacheInfo.getDigest());

					// a matching file has been found in the alternate cache directory
					if(infoFile != null)
					{
						// The copy gets a fresh ID that is not already in m_sharedFilesByID, so it
						// cannot overwrite another shared file.
						SharedCacheFile sharedFile = SharedCacheFile.create(m_sharedFilesByID.keySet(), cacheInfo.getDigest(), cacheInfo.getFilesize());
						File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

						if(copyFile(infoFile, sharedCacheFile))
						{
							printStr("Copied " + infoFile.getAbsolutePath() + " to shared file " + sharedCacheFile.getAbsolutePath() + " for " + cacheInfo.getFileName());

							addSharedFile(sharedFile);
							entry = new Entry(cacheInfo.getFileID());
							entry.setSharedCacheFile(sharedFile.getID());
							m_cacheEntries.put(entry.getID(), entry);
							localCacheFile = sharedCacheFile;
						}
					}
				}
				
				// an existing entry was already offered for download above
				if(localCacheFile == null && entry == null)
				{
					// no local file can be found, so download a new version
					if(m_host.confirmDownloadFile(cacheInfo.getFileName()) == true)
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Gets the local file URL for a cache file info object.
	 */
	protected URL cacheFile(CacheFileInfo cacheInfo, File alternateCacheDir, boolean moveBackgroundDownloaded)
	{
		// first check if it is in cache
		File localCacheFile = null;
		Entry entry = getCacheEntry(cacheInfo.getFileID());

		if(entry != null)
		{
			// first try using the shared file pointed to by the cache entry
			SharedCacheFile sharedFile = getSharedFileByID(entry.getSharedCacheFile());

			if(sharedFile != null
					&& sharedFile.infoMatches(cacheInfo.getDigest(), cacheInfo.getFilesize()))
			{
				File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

				if(sharedCacheFile.exists())
				{
					// With moveBackgroundDownloaded set, a pending "<name>.bg" file replaces the
					// current shared file. The old file is deleted first because renameTo may fail
					// when the target exists.
					if (moveBackgroundDownloaded)
					{
						try {
							File bgf = new File(m_fileCacheDir, cacheInfo.getFileName()+".bg");
							if (bgf.exists())
							{
								sharedCacheFile.delete();
								bgf.renameTo(sharedCacheFile);
							}
						}
						catch (Exception e)
						{
							printStr("Failed to move background download file "+e.getMessage());
						}
						
					}
					printStr("Using shared file " + sharedCacheFile.getAbsolutePath() + " for " + cacheInfo.getFileName());
					
					localCacheFile = sharedCacheFile;
				}
			}

			// no luck,so try sharing another cache file
			if(localCacheFile == null)
			{
				sharedFile = getSharedFileByInfo(cacheInfo.getDigest(), cacheInfo.getFilesize());

				if(sharedFile != null
						&& sharedFile.infoMatches(cacheInfo.getDigest(), cacheInfo.getFilesize()))
				{
					File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

					if(sharedCacheFile.exists())
					{
						printStr("Using other shared file " + sharedCacheFile.getAbsolutePath() + " for " + cacheInfo.getFileName());
						
						// The entry is re-pointed to the matching shared file. Its previous shared
						// file becomes unreferenced and may be deleted by writeCacheFile.
						entry.setSharedCacheFile(sharedFile.getID());
						localCacheFile = sharedCacheFile;
					}
				}
			}

			// no shared file can be used,so download a new version
			if(localCacheFile == null)
			{
				if(m_host.confirmDownloadFile(cacheInfo.getFileName()) == true)
				{
					sharedFile = SharedCacheFile.create(m_sharedFilesByID.keySet(), cacheInfo.getDigest(), cacheInfo.getFilesize());
					
					// if downloading in the background, place the downloaded
					// file in a different location
					File sharedCacheFile;
					// A background download goes to "<name>.bg" and is not registered yet. A later
					// call with moveBackgroundDownloaded set renames it into place.
					if(moveBackgroundDownloaded || !getIsDownloadInBackground())
						sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);
					else
						sharedCacheFile = new File(m_fileCacheDir, cacheInfo.getFileName()+".bg");
					
					boolean downloadOK = false;
					// Here the ".bg" file is assumed to have been downloaded already; the move
					// counts as the download only when the rename succeeds.
					if (moveBackgroundDownloaded) {
						try {
							sharedCacheFile.delete();
							File bgf = new File(m_fileCacheDir, cacheInfo.getFileName()+".bg");
							downloadOK = bgf.renameTo(sharedCacheFile);
						}
						catch (Exception e)
						{
							printStr("Failed to move background download file "+e.getMessage());
						}
					}
					else
						downloadOK = m_host.downloadFile(cacheInfo.getServerFileURL(), sharedCacheFile, cacheInfo.getFileName());
					
					if(downloadOK)
					{
						// In background mode, a successful download leaves localCacheFile null, so
						// this call returns null until the file is moved in.
						if (moveBackgroundDownloaded || !getIsDownloadInBackground())
						{
							printStr("Using downloaded shared file " + sharedCacheFile.getAbsolutePath() + " for " + cacheInfo.getFileName());

							addSharedFile(sharedFile);
							entry.setSharedCacheFile(sharedFile.getID());
							localCacheFile = sharedCacheFile;
						}
					}
					else
						printStr("Error:Download failed for " + cacheInfo.getServerFileURL());
				}
				else
				{
					// use outdated shared file as a last resort
					sharedFile = getSharedFileByID(entry.getSharedCacheFile());
					if(sharedFile != null)
					{
						File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

						if(sharedCacheFile.exists())
						{
							printStr("Using outdated shared file " + sharedCacheFile.getAbsolutePath() + " for " + cacheInfo.getFileName());
							localCacheFile = sharedCacheFile;
						}
						else
							printStr("Error:Shared file "+sharedCacheFile.getAbsolutePath()+" does not exist!");
					}
				}
			}
		}

		if(entry == null || localCacheFile == null)
		{
			// nothing in cache yet, so try a shared file with the same content
			if(entry == null)
			{
				SharedCacheFile sharedFile = getSharedFileByInfo(cacheInfo.getDigest(), cacheInfo.getFilesize());

				if(sharedFile != null
						&& sharedFile.infoMatches(cacheInfo.getDigest(), cacheInfo.getFilesize()))
				{
					File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

					if(sharedCacheFile.exists())
					{
						printStr("Reusing shared file " + sharedCacheFile.getAbsolutePath() + " for " + cacheInfo.getFileName());

						entry = new Entry(cacheInfo.getFileID());
						entry.setSharedCacheFile(sharedFile.getID());
						m_cacheEntries.put(entry.getID(), entry);
						localCacheFile = sharedCacheFile;
					}
				}
			}

			if(localCacheFile == null)
			{
				if(alternateCacheDir != null)
				{
					File infoFile = findMatch(alternateCacheDir, cacheInfo.getFilesize(), cacheInfo.getDigest());

					if(infoFile != null)
					{
						SharedCacheFile sharedFile = SharedCacheFile.create(m_sharedFilesByID.keySet(), cacheInfo.getDigest(), cacheInfo.getFilesize());
						File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

						if(copyFile(infoFile, sharedCacheFile))
						{
							printStr("Copied " + infoFile.getAbsolutePath() + " to shared file " + sharedCacheFile.getAbsolutePath() + " for " + cacheInfo.getFileName());

							addSharedFile(sharedFile);
							entry = new Entry(cacheInfo.getFileID());
							entry.setSharedCacheFile(sharedFile.getID());
							m_cacheEntries.put(entry.getID(), entry);
							localCacheFile = sharedCacheFile;
						}
					}
				}

				// an existing entry was already offered for download above
				if(localCacheFile == null && entry == null)
				{
					// no local file can be found,so create a new cache entry
					if(m_host.confirmDownloadFile(cacheInfo.getFileName()))
					{
						SharedCacheFile sharedFile = SharedCacheFile.create(m_sharedFilesByID.keySet(), cacheInfo.getDigest(), cacheInfo.getFilesize());
						
						// if downloading in the background, place the downloaded
						// file in a different location
						File sharedCacheFile;
						if(moveBackgroundDownloaded || !getIsDownloadInBackground())
							sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);
						else
							sharedCacheFile = new File(m_fileCacheDir, cacheInfo.getFileName()+".bg");

						boolean downloadOK = false;
						
						if (moveBackgroundDownloaded) {
							try {
								// move background downloaded file
								sharedCacheFile.delete();
								File bgf = new File(m_fileCacheDir, cacheInfo.getFileName()+".bg");
								downloadOK = bgf.renameTo(sharedCacheFile);
							}
							catch (Exception e)
							{
								printStr("Failed to move background download file "+e.getMessage());
							}
						}
						else
							// perform download for foreground download
							downloadOK = m_host.downloadFile(cacheInfo.getServerFileURL(), sharedCacheFile, cacheInfo.getFileName());
						
						if(downloadOK)
						{
							if (moveBackgroundDownloaded || !getIsDownloadInBackground())
							{
								printStr("Using new downloaded shared file " + sharedCacheFile.getAbsolutePath() + " for " + cacheInfo.getFileName());

								addSharedFile(sharedFile);
								entry = new Entry(cacheInfo.getFileID());
								entry.setSharedCacheFile(sharedFile.getID());
								m_cacheEntries.put(entry.getID(), entry);
								localCacheFile = sharedCacheFile;
							}
						}
					}
				}
			}
		}

		// the file could not be retrieved
		if(localCacheFile == null)
			return null;

		// Reaching here means entry is non-null, because every path that sets localCacheFile also
		// creates or keeps an entry. The use date is refreshed so the entry survives cleaning.
		entry.setLastUsed(getDate(new GregorianCalendar()));

		URL fileURL = null;

		try
		{
			// File.toURL does not escape special characters in the path.
			fileURL = localCacheFile.toURL();
		}
		catch(MalformedURLException e)
		{
			printStr(e.toString());
			e.printStackTrace();
		}

		return fileURL;
	}

	/**
	* Write the cleaned cache info file. 
	*/
	protected void writeCacheFile()
	{
		// clean out old entries
		printStr("Cleaning cache...");

		String today = getDate(new GregorianCalendar());
		// Keys are copied so entries can be removed from the map while iterating.
		Set keys = new HashSet(m_cacheEntries.keySet());
		Set sharedFileIDs = new HashSet();
		Iterator i = keys.iterator();

		while(i.hasNext())
		{
			Object key = i.next();
			Entry entry = (Entry)m_cacheEntries.get(key);

			if(entry != null)
			{
				// Entries that survive contribute their shared file IDs. Only shared files
				// referenced by a surviving entry are kept.
				if(isOld(today, entry.getLastUsed()))
				{
					// this entry is more than a year old and has not
					// been accessed for a full calendar year
					printStr("  removing old cache entry for " + key);
					m_cacheEntries.remove(key);
				}
				else
				{
					String sSharedFileID = entry.getSharedCacheFile();

					if(sSharedFileID != null)
						sharedFileIDs.add(sSharedFileID);
				}

			}
		}

		keys = new HashSet(m_sharedFilesByID.keySet());

		Iterator i1 = keys.iterator();

		while(i1.hasNext())
		{
			Object key = i1.next();

			if(!sharedFileIDs.contains(key))
			{
				// shared file is unused,so delete it
				SharedCacheFile sharedFile = (SharedCacheFile)m_sharedFilesByID.get(key);
				File sharedCacheFile = sharedFile.getFile(m_fileCacheDir, m_sFileExtension);

				// A shared file is dropped from the maps only when its disk file existed and was
				// deleted. Otherwise it stays listed and is retried on the next clean.
				if(sharedCacheFile.exists() && sharedCacheFile.delete())
				{
					printStr
							("  removed old shared file " + sharedCacheFile.getAbsolutePath());
					// It is removed from m_sharedFilesByID only. Its "digest-size" key remains in
					// m_sharedFilesByInfo, but lookups through it check that the file exists.
					m_sharedFilesByID.remove(key);
				}
			}
		}

		printStr("... finished.");

		// now rewrite the file
		m_cacheFile.delete();

		BufferedWriter writer = null;

		try
		{
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(m_cacheFile)));
		}
		catch(IOException e)
		{
			printStr("Error writing cache file " + m_cacheFile.getAbsolutePath() + ":" + e);
			return;
		}

		StringBuffer buf = new StringBuffer();

		// Shared files are written before entries, though readCacheFile accepts the lines in any
		// order.
		Iterator i2 = m_sharedFilesByID.values().iterator();
		while(i2.hasNext())
		{
			// write the shared file info
			SharedCacheFile sharedFile = (SharedCacheFile)i2.next();

			buf.setLength(0);
			buf.append(':');
			buf.append(sharedFile.getID());
			buf.append(':');
			buf.append(sharedFile.getDigest());
			buf.append(':');
			buf.append(sharedFile.getFileSize());

			try
			{
				writer.write(buf.toString());
				writer.newLine();
				writer.flush();
			}
			catch(IOException e)
			{
				printStr("Error writing cache file " + m_cacheFile.getAbsolutePath() + ":" + e);
			}
		}

		Iterator i3 = m_cacheEntries.values().iterator();
		while(i3.hasNext())
		{
			// write the cache entry
			Entry entry = (Entry)i3.next();
			buf.setLength(0);
			buf.append(entry.getID());
			buf.append(':');
			buf.append(entry.getSharedCacheFile());
			buf.append(':');
			buf.append(entry.getLastUsed());

			// check that buffer didn't get null data
			boolean skip = false;
			// Entries containing a NUL character are dropped instead of being written.
			for (int checkSkip = 0; checkSkip<buf.length() && skip==false; checkSkip++)
			{
				if (buf.charAt(checkSkip) == 0) skip = true;
			}
			
			if (skip)
			{
				printStr("Clearing null data from jar.cache ["+buf+"]");
			}
			else
			{
				try
				{
					writer.write(buf.toString());
					writer.newLine();
					writer.flush();
				}
				catch(IOException e)
				{
					printStr("Error writing cache file " + m_cacheFile.getAbsolutePath() + ":" + e);
				}
			}
		}

		try
		{
			writer.close();
		}
		catch(IOException e)
		{
		}
	}

	/**
	* Provides callbacks for the cache to query the client host
	* and for downloading files from the server.
	*/
	public static interface Host
	{
		/**
		 * Show an error message.
		 * @param sMsg the error message
		 * @param fatal whether the error is fatal
		 */
		public void showError(String sMsg, boolean fatal);
		
		/**
		 * Gets the file ID for a file.
		 */
		public String getFileID(String sCacheFileURL);
		
		/**
		 * Gets the cached file information from the server for this file.
		 * @return Map containing information about the file,with keys digest,size,densetime.<br>
		 * May return NULL if no server-side cache file was found.
		 */
		public Map getServerCachedFileInfo(String sCacheFileURL);

		/**
		 * Ask the user to confirm that a cache file is to be downloaded.
		 * @param sFileName the file that is to be downloaded
		 * @return true if downloading is to proceed
		 */
		public boolean confirmDownloadFile(String sFileName);
		
		/**
		* Download a file from a server to a destination file.
		* @param sCacheFileURL URL of the file on the server
		* @param destination destination file on the client
		* @param sFileName filename (for display to user)
		* @return true if the download was successful
		*/
		public boolean downloadFile(String sCacheFileURL, File destination, String sFileName);
		
		public class EmptyImpl implements Host
		{
			public void showError(String sMsg, boolean fatal){
				System.err.println(sMsg);
			};
			
			/**
			 * Every file gets the same empty ID, so all files share one cache entry. No download
			 * is ever confirmed or performed, and every server lookup returns null.
			 */
			public String getFileID(String sCacheFileURL){return "";};
		
			public Map getServerCachedFileInfo(String sCacheFileURL){return null;};
		
			public boolean confirmDownloadFile(String sFileName){return false;};
			
			public boolean downloadFile(String sCacheFileURL, File destination, String sFileName){return false;};
		};
	}

	/**
	 * Information about a server-side cache file. The client cache
	 * uses this to save local copies.
	 */
	protected class CacheFileInfo
	{
		private String im_sFileID;
		private String im_sFileName;
		private String im_sDensetime;
		private String im_sDigest;
		private String im_sFilesize;
		private String im_sServerCacheFileURL;

		public CacheFileInfo(
				String sFileID,
				String sFileName,
				String sDensetime,
				String sDigest,
				String sFilesize,
				String sServerCacheFileURL)
		{
			im_sFileID = sFileID;
			im_sFileName = sFileName;
			im_sDensetime = sDensetime;
			im_sDigest = sDigest;
			im_sFilesize = sFilesize;
			im_sServerCacheFileURL = sServerCacheFileURL;
		}
		/**
		 * Size and digest based sharing requires both values from the server.
		 */
		public boolean isSmartCaching()
		{
			return(im_sDigest != null && im_sFilesize != null);
		}
		public String getFileID()
		{
			return im_sFileID;
		}
		public String getFileName()
		{
			return im_sFileName;
		}
		public String getDensetime()
		{
			return im_sDensetime;
		}
		public String getDigest()
		{
			return im_sDigest;
		}
		public String getFilesize()
		{
			return im_sFilesize;
		}
		public String getServerFileURL()
		{
			return im_sServerCacheFileURL;
		}
	}

	/**
	 * A shared cache file.
	 */
	protected static class SharedCacheFile
	{
		private String im_sID;
		private String im_sFileSize;
		private String im_sDigest;
		private static Random im_rand;

		/**
		 * Private; instances are made by create() or when reading the cache file.
		 */
		private SharedCacheFile(String id)
		{
			im_sID = id;
		}

		/**
		 * Create a new shared cache file.
		 * @param usedIDs a set containing all the IDs currently in use
		 * @param sDigest digest of this specific file
		 * @param sFileSize file's size
		 */
		private static SharedCacheFile create(
				Set usedIDs,
				String sDigest,
				String sFileSize)
		{
			String id = generateID(usedIDs);

			SharedCacheFile sharedCacheFile = new SharedCacheFile(id);
			sharedCacheFile.setDigest(sDigest);
			sharedCacheFile.setFileSize(sFileSize);
			return sharedCacheFile;
		}

		public String getID()
		{
			return im_sID;
		}
		public String getFileSize()
		{
			return im_sFileSize;
		}
		public void setFileSize(String s)
		{
			im_sFileSize = s;
		}
		public String getDigest()
		{
			return im_sDigest;
		}
		public void setDigest(String s)
		{
			im_sDigest = s;
		}
		/**
		 * The digest comparison ignores case, while the size must match exactly as a string, so
		 * "0100" and "100" differ. The arguments must be non-null.
		 */
		public boolean infoMatches(String sDigest, String sFileSize)
		{
			return sDigest.equalsIgnoreCase(getDigest())
				&& sFileSize.equals(getFileSize());
		}
		public File getFile(File dir, String sFileExtension)
		{
			StringBuffer buf = new StringBuffer();

			buf.append(getID());
			// The extension is joined with a '.', so m_sFileExtension must not start with one.
			buf.append("."+sFileExtension);
			return new File(dir, buf.toString());
		}
		/**
		 * Produces a 12-character ID and repeats until the result is not in usedIDs. Each
		 * character comes from nextInt(35), so values 0 to 9 give digits and 10 to 34 give the
		 * letters 'a' to 'y'.
		 */
		public static synchronized String generateID(Set usedIDs)
		{
			// The generator is created once, on first use, and seeded from the clock. The method
			// is synchronized so concurrent callers share one Random instance safely.
			if(im_rand == null)
				im_rand = new Random(System.currentTimeMillis());

			StringBuffer buf = new StringBuffer(12);

			while(true)
			{
				for(int i = 0; i < 12; i++)
				{
					int n = im_rand.nextInt(35);
					char c;

					if(n < 10)
						c = (char)('0' + n);
					else
						c = (char)('a' + (n - 10));

					buf.append(c);
				}

				String id = buf.toString();

				if(!usedIDs.contains(id))
					return id;
			}
		}
	}

	/**
	 * Records the use of a cached file.
	 */
	protected static class Entry
	{
		private String im_sID;
		private String im_sSharedCacheFile;
		/**
		 * Densetime is held only in memory; the cache file format does not store it.
		 */
		private String im_sDensetime;
		private String im_sLastUsed;

		public Entry(String id)
		{
			im_sID = id;
		}
		public String getID()
		{
			return im_sID;
		}
		public String getSharedCacheFile()
		{
			return im_sSharedCacheFile;
		}
		public void setSharedCacheFile(String s)
		{
			im_sSharedCacheFile = s;
		}
		public String getDensetime()
		{
			return im_sDensetime;
		}
		public void setDensetime(String s)
		{
			im_sDensetime = s;
		}
		public String getLastUsed()
		{
			return im_sLastUsed;
		}
		public void setLastUsed(String s)
		{
			im_sLastUsed = s;
		}
	}
}
