package com.taltalix;
import com.taltalix.cache.ClientCache;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.net.ssl.SSLSocket;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.UIManager;

/**
 * Applet that prepares and launches the client programs, and acts as the
 * host for the ClientCache when jar files are downloaded from the server.
 */
public class iiiloader extends JApplet implements ClientCache.Host
{
	private static boolean			useWebSkin = false;
	private static int OS;
	private static Socket m_lastSocket;
	private static boolean m_bReuseSocket;
	private Map m_args;

	private JFrame m_parent;
	private SierraLoginDialog sierraDialog;
	
	private boolean m_bRunSierra;

		
	private Properties m_securityPolicy;

	private static final NetFactory netFactory;

	/**
	 * Shows the Sierra login dialog, restoring its cached size and location when available.
	 */
	public void displaySierraLoginScreen()
	{
		sierraDialog = new SierraLoginDialog(m_parent, true);
		if (useWebSkin) {
			sierraDialog.setExtendedState(sierraDialog.MAXIMIZED_BOTH);
			sierraDialog.setUndecorated(true);
			sierraDialog.setResizable(false);
			sierraDialog.setDefaultLookAndFeelDecorated(false);
		}
		sierraDialog.setIconImage(getSierraFavicon());
		
		sierraDialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				if (useWebSkin == false) {
					if (getIIILoaderCache() != null){
						getIIILoaderCache().setLocation(we.getWindow().getLocation());
						getIIILoaderCache().setSize(we.getWindow().getSize());
						getIIILoaderCache().saveCache();
					}
				}
				System.out.println("Closing login dialog stopping application");
				System.exit(0);
			}
		});
		// attempt to show the dialog in the same location as before.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		double screen_width = dim.getWidth();
		double screen_height = dim.getHeight();
		int height = (int) (screen_height * 0.80);
		double ratio = 4.0 / 3.0;
		int width = (int) (ratio * height);

		Point cachedLocation = null;

		if (getIIILoaderCache() != null){
			if (getIIILoaderCache().getSize() != null) {
				Dimension size = getIIILoaderCache().getSize();
				width = (int) size.getWidth();
				height = (int) size.getHeight();
				if (width < 460 || height < 460) {
					height = 460;
					width = (int) (460.0 * ratio);
				}
			}

			if (getIIILoaderCache().getLocation() != null) {
				cachedLocation = getIIILoaderCache().getLocation();
			}
		}
		
		if (useWebSkin == false ) {
			sierraDialog.setSize(new Dimension(width, height));

			if (cachedLocation != null) {
				sierraDialog.setLocation(cachedLocation);
			} else {
				sierraDialog.setLocationRelativeTo(null);
			}
		}

		markLoginPresented();
		sierraDialog.setVisible(true);
		
		if(useWebSkin) {
			sierraDialog.setSize(new Dimension(1024, 800));
			dim = Toolkit.getDefaultToolkit().getScreenSize();
			sierraDialog.setLocation(Double.valueOf((screen_width - sierraDialog.size().width) / 2.0).intValue(),
					Double.valueOf((screen_height - sierraDialog.size().height) / 2.0).intValue());

			JRootPane rootPane = sierraDialog.getRootPane();
			rootPane.setWindowDecorationStyle(JRootPane.NONE);
		}

	}

	private boolean isNoLicenseError(List response)
	{
		// a blank response while running on a Sierra system is treated as a "no license" response.
		if ((response.isEmpty()) && m_bRunSierra)
		{
			return true;
		}
		// on a Sierra system, a "fail" status with the reason "All ports in use" is also
		// treated as a "no license" response.
		if (isSierraSystem())
		{
			Map<String, String> properties = new HashMap<String, String>();
			int cnt = response.size();
			for (int i = 0; i < cnt; i++)
			{
				String s = (String) response.get(i);
				if (s.indexOf('=') >= 0)
				{
					// Just in case, break strings apart that may not match the pattern,
					// such as "some=code=here"
					String[] parts = s.split("=", 2); // split into a max of 2 parts
					if (parts.length >= 2)
					{
						properties.put(parts[0], parts[1]);
					}
				}
			}
			String status = properties.get("status");
			String reason = properties.get("reason");
			if (status != null && reason != null && status.equals("fail") && reason.equals("All ports in use"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the data from the &lt;EMBED&gt; tags of the response and returns a Map
	 * of the resulting parameters, starting from a copy of the given arguments.
	 */
	private static Map parseResponse(Map args, List response)
	{
		Map params = new HashMap(args);

		// search for the <embed> tag within the response
		StringBuffer buf = new StringBuffer();
		int cnt = response.size();
		for (int i = 0; i < cnt; i++)
		{
			String s = (String) response.get(i);
			int index;
			if ((index = s.indexOf("<EMBED")) >= 0)
			{
				// found the beginning of the embed tag; skip the tag name.
				s = s.substring(index + "<EMBED".length());
				// found it, so search through the end of the tag
				index = s.indexOf('>');
				if (index > -1)
				{
					// found all the parameters on a single line
					buf.append(s.substring(0, index).trim());
					break;
				}
				buf.append(s.trim());
				// otherwise, create the embed string on multiple lines by appending until done.
				// (assume no errant "halted" <'s or >'s within the parameter name or values.)
				for (int j = i + 1; j < cnt; j++)
				{
					buf.append(' ');
					s = (String) response.get(j);
					if ((index = s.indexOf('>')) > -1)
					{
						buf.append(s.substring(0, index).trim());
						break;
					}
					buf.append(s.trim());
				}
			}
		}
		// once searched, parse out the space-separated parameters.
		StringTokenizer tokens = new StringTokenizer(buf.toString());
		int index;
		while (tokens.hasMoreTokens())
		{
			String s = tokens.nextToken();
			if ((index = s.indexOf('=')) < 0)
				continue;
			params.put(s.substring(0, index), stripQuotes(s.substring(index + 1)));
		}

		// now create the list of jars from the "archive" argument.
		String value = (String) params.get("archive");
		params.put("jars", (value == null || value.length() == 0) ? new String[0] : value.split(","));

		// replace the host part of "ipPort" with the "ip" argument.
		if ((value = (String) params.get("ipPort")) != null && (index = value.indexOf(':')) > 0)
		{
			buf.setLength(0);
			buf.append(value);
			buf.replace(0, index, (String) args.get("ip"));
			params.put("ipPort", buf.toString());
		}
		if (
			((value = (String) params.get("codebase")) != null) &&
			((index = value.indexOf("http://")) > -1)
			)
		{
			// replace the host part of "codebase" with the "ip" argument.
			buf.setLength(0);
			buf.append(value);
			int start = index + "http://".length();
			int end = value.indexOf(':', start);
			if (end > -1)
			{
				buf.replace(start, end, (String) args.get("ip"));
				params.put("codebase", buf.toString());
			}
		}
		return params;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Socket handling
	//////////////////////////////////////////////////////////////////////////
	/** Returns the last connected socket when it is to be reused. */
	public static Socket getPermanentSocket()
	{ return m_bReuseSocket ? m_lastSocket : null; }

	public static void setClearSocketInfo()
	{ m_bReuseSocket = false; m_lastSocket = null; }

	public static boolean isSecure()
	{ return getPermanentSocket() instanceof SSLSocket; }


	public Socket reconnect(String program)
	{ return reconnect(program, null, null); }

	public Socket reconnect(String pid, String password)
	{ return reconnect(null, pid, password); }
	
	private Socket reconnect(String program, String pid, String password)
	{
		Map postArgs = new Hashtable();
		String req = createLoginRequest(postArgs);
		if (pid != null && password != null)
		{
			postArgs.put("reconnect_pid", pid);
			postArgs.put("reconnect_password", password);
		}
		if (program != null)
		{ postArgs.put("program", program); }
		postArgs.put("toolbar", String.valueOf(isControlBarEnabled()));
		Map response = new milsock(req, postArgs, true, 0).send();
		Socket socket = null;
		if (response != null)
		{
			String sStatus = (String) response.get("status");
			if ("ok".equals(sStatus))
			{ socket = m_lastSocket; }
			else if ("gone".equals(sStatus))
			{
				throw new IllegalStateException("Server no longer exists"); // notify external code about server issues in a way that it can trap.
			}
		}
		return socket;
	}

	public Socket createSocketForProgram(String sProgram)
	{
		Map postArgs = new Hashtable();
		String req = createLoginRequest(postArgs);
		postArgs.put("program", sProgram);
		milsock sock = new milsock(req, postArgs, false);
		Map response = sock.send();
		Socket socket = null;
		if (response != null)
		{
			String sStatus = (String) response.get("status");
			if (sStatus != null)
			{
				if (sStatus.equals("ok"))
					{ socket = sock.m_Socket; }
			}
		}
		return socket;
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Control methods for establishing a connection
	//////////////////////////////////////////////////////////////////////////
	/**
	 * Passes the connection information to the given server and user info objects.
	 */
	public void getConnectionInfo(Object serverInfo, Object userInfo)
	{
		// call setHost() and setPort().
		invokeMethod(serverInfo, "setHost", String.class, getServerIP());
		try
		{
			int nPort = Integer.valueOf(getServerPort()).intValue();
			invokeMethod(serverInfo, "setPort", int.class, Integer.valueOf(nPort));
		}
		catch (NumberFormatException ex)
		{ }
		invokeMethod(userInfo, "setUsername", String.class, getArg("username"));
		invokeMethod(userInfo, "setUserPass", String.class, getArg("password"));
		invokeMethod(userInfo, "setInitials", String.class, getArg("initials"));
		invokeMethod(userInfo, "setInitPass", String.class, getArg("initpass"));
		try
		{
			int nAcctUnit = Integer.valueOf(getArg("acctunit")).intValue();
			invokeMethod(userInfo, "setAcctunit", int.class, Integer.valueOf(nAcctUnit));
		}
		catch (NumberFormatException ex) { }
	}
	
	private void invokeMethod(Object obj, String sMethod, Class valueClass, Object value)
	{
		try
		{
			Method method = obj.getClass().getMethod(sMethod, valueClass);
			if (method != null)
				{ method.invoke(obj, value); }
		}
		catch (Throwable t)
		{
			System.out.println("iiiloader couldn't invoke '" + sMethod + "' for '" + value + "'");
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Methods for loading jars into the ClientCache.
	//////////////////////////////////////////////////////////////////////////	
	@Override
	public void showError(String s, boolean bQuit)
	{
		System.out.println("Jar Error." + s);
		JOptionPane.showMessageDialog(m_parent, s, "Jar Error", JOptionPane.ERROR_MESSAGE);
		if (bQuit) exit(1);
	}
	
	@Override
	public String getFileID(String sJarURL) {
		String s = parseHost(sJarURL) + parseRequest(sJarURL);
		return s.replace('.', '_').replace('/', '_');
	}
	
	@Override
	public Map getServerCachedFileInfo(String sJarURL)
	{
		// Use the 'densetime' command to retrieve the digest of the archive.
		StringBuffer buf = new StringBuffer();
		buf.append(insertTarget("densetime", sJarURL));
		buf.append("&digest=true");
		return new milsock(buf.toString(), false).send();
	}
	
	/**
	 * Called when a newer version of the jar exists on the server.
	 * Asks the user whether to download it, unless download prompting is off.
	 */
	@Override
	public boolean confirmDownloadFile(String sJarName)
	{
		if (!isPromptDownload())
			return true;

        Object[] options = {
             UIManager.get("OptionPane.yesButtonText"),
             UIManager.get("OptionPane.noButtonText") };
		int val = JOptionPane.showOptionDialog(
				m_parent,
				"A more recent " + sJarName + " file " +
				"exists on the server.\n" +
				"Download the latest " + sJarName + " file?",
					"Download " + sJarName,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[1]);
		return val == JOptionPane.YES_OPTION;
	}

	
	
	/**
	 * Downloads without a progress bar when running against Sierra, otherwise
	 * shows a progress dialog during the download.
	 */
	@Override
	public boolean downloadFile(String sJarURL, File jarFile, String sJarName)
	{
		if (m_bRunSierra)
			return downloadSierraCachedFile(sJarURL, jarFile, sJarName);
		else
			return downloadCachedFile(sJarURL, jarFile, sJarName);
	}

	/**
	 * Downloads the raw file without a progress bar.
	 */
	private boolean downloadCachedFile(String sURL, File file)
	{
		return downloadCachedFile(sURL, file, (JProgressBar)null);
	}
	
	/**
	 * Downloads the file using a progress bar.
	 */
	private boolean downloadCachedFile(String sURL, File file, String sFilename)
	{
		JPanel panel = new JPanel(new GridLayout(2 , 1));
		JLabel label = new JLabel("Downloading " + sFilename);
		
		Font f = label.getFont();
		if (! useWebSkin )
			label.setFont(new Font(f.getName(), f.BOLD, f.getSize() + 6));
		
		label.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setMinimum(0);
		panel.add(label);
		panel.add(progressBar);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JDialog dlg = new JDialog(m_parent, "Downloading File");
		dlg.setContentPane(panel);
		dlg.pack();
		Point p = getCenteredPoint(dlg);
		dlg.setLocation(p.x, p.y);
		dlg.setVisible(true);
		boolean result = downloadCachedFile(sURL, file, progressBar);
		dlg.setVisible(false);
		return result;
	}


	/**
	 * Downloads the file, updating the given progress bar if there is one,
	 * and exits on connection or read errors.
	 */
	private boolean downloadCachedFile(String sURL, File file, JProgressBar bar)
	{
		return downloadCachedFile(sURL, file, bar, true);
	}


	/**
	 * Download a file using the specified URL and writing it to the specified output
	 * location.  The download is skipped when the local file already has the
	 * server's content length.
	 * @param sURL the String representation of the absolute URL of the file.
	 * @param file the local file that the remote file will be copied to.
	 */
	private boolean downloadCachedFile(String sURL, File file, JProgressBar bar, boolean bShow)
	{
		sURL = insertTarget("path", sURL); // insert the proxy path gateway variable.

		// open the connection using the encapsulated URL information.
		URL url = null;
		try
		{ url = new URL(sURL); }
		catch (MalformedURLException ex)
		{
			printStr("Invalid URL for download = " + sURL);
			exit(1);
		}

		URLConnection conn = null;
		try
		{ conn = netFactory.openConnection(url); }
		catch (IOException ex)
		{
			printStr("Error trying to open " + sURL + " = " + ex);
			if (bShow) exit(1);
		}

		if (conn == null)
		{
			printStr("Failed to connect to " + sURL);
			if (bShow) exit(1);
			return false;
		}
		conn.getContentEncoding();
		conn.getContentType();
		int nLen = conn.getContentLength();
		if (nLen < 0)
		{
			printStr("File does not exist at " + sURL);
			return false;
		}
		if (nLen == file.length())
		{
			return true;
		}

		if (bar != null)
		{
			bar.setMaximum(nLen);
			bar.revalidate();
		}

		// extract the URL contents into a byte buffer
		InputStream in = null;
		try { in = conn.getInputStream(); }
		catch (IOException e)
		{
			printStr("Failed to read " + sURL + ":" + e);
			if (bShow) exit(1);
			return false;
		}
		if (in == null) {
			printStr("Could not read " + sURL);
			return false;
		}

		byte [] bytes;
		try
		{
		    // allow for slow transmissions to refresh the progress bar.
		    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		    byte [] chunk = new byte[8192];
		    int bytesRead = 0;
			while (bytesRead < nLen)
			{
			    int n = in.read(chunk, 0, Math.min(chunk.length, nLen - bytesRead));
			    if (n < 0)
			        throw new IOException("Unexpected end of stream after " + bytesRead + " of " + nLen + " bytes");
			    buffer.write(chunk, 0, n);
			    bytesRead += n;
				if (bar != null) { bar.setValue(bytesRead); }
			}
			in.close();
			bytes = buffer.toByteArray();
		}
		catch (IOException e)
		{
			printStr("Error reading " + sURL + ":" + e);
			if (bShow) exit(1);
			return false;
		}

		// write the byte buffer to the specified file location.
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		}
		catch (IOException e)
		{
			printStr("Error saving " + sURL + " to " + file.getAbsolutePath() + ":" + e);
			return false;
		}

		return true;
	}
	
	/**
	 * Downloads the raw file without a progress bar.
	 */
	private boolean downloadSierraCachedFile(String sURL, File file, String sFilename)
	{
	    JProgressBar progressBar = null;
		return downloadSierraCachedFile(sURL, file, progressBar, sFilename);
	}

	/**
	 * Downloads the file, updating the given progress bar if there is one,
	 * and exits on connection or read errors.
	 */
	private boolean downloadSierraCachedFile(String sURL, File file, JProgressBar bar, String sFilename)
	{
		return downloadSierraCachedFile(sURL, file, bar, sFilename, true);
	}


	/**
	 * Download a file using the specified URL and writing it to the specified output
	 * location.  The download is skipped when the local file already has the
	 * server's content length.
	 * @param sURL the String representation of the absolute URL of the file.
	 * @param file the local file that the remote file will be copied to.
	 */
	private boolean downloadSierraCachedFile(String sURL, File file, JProgressBar bar, String sFilename, boolean bShow)
	{
		sURL = insertTarget("path", sURL); // insert the proxy path gateway variable.

		// open the connection using the encapsulated URL information.
		URL url = null;
		try
		{ url = new URL(sURL); }
		catch (MalformedURLException ex)
		{
			printStr("Invalid URL for download = " + sURL);
			exit(1);
		}

		URLConnection conn = null;
		try
		{ conn = netFactory.openConnection(url); }
		catch (IOException ex)
		{
			printStr("Error trying to open " + sURL + " = " + ex);
			if (bShow) exit(1);
		}

		if (conn == null)
		{
			printStr("Failed to connect to " + sURL);
			if (bShow) exit(1);
			return false;
		}
		conn.getContentEncoding();
		conn.getContentType();
		int nLen = conn.getContentLength();
		if (nLen < 0)
		{
			printStr("File does not exist at " + sURL);
			return false;
		}
		if (nLen == file.length())
		{
			return true;
		}

		if (bar != null)
		{
			bar.setMaximum(nLen);
			bar.revalidate();
		}

		// extract the URL contents into a byte buffer
		InputStream in = null;
		try { in = conn.getInputStream(); }
		catch (IOException e)
		{
			printStr("Failed to read " + sURL + ":" + e);
			if (bShow) exit(1);
			return false;
		}
		if (in == null) {
			printStr("Could not read " + sURL);
			return false;
		}

		byte [] bytes;
		try
		{
		    // allow for slow transmissions to refresh the progress bar.
		    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		    byte [] chunk = new byte[8192];
		    int bytesRead = 0;

		    while (bytesRead < nLen)
			{
			    int n = in.read(chunk, 0, Math.min(chunk.length, nLen - bytesRead));
			    if (n < 0)
			        throw new IOException("Unexpected end of stream after " + bytesRead + " of " + nLen + " bytes");
			    buffer.write(chunk, 0, n);
			    bytesRead += n;
				if (bar != null) { bar.setValue(bytesRead); }
			}
			in.close();
			bytes = buffer.toByteArray();
		}
		catch (IOException e)
		{
			printStr("Error reading " + sURL + ":" + e);
			if (bShow) exit(1);
			return false;
		}

		// write the byte buffer to the specified file location.
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		}
		catch (IOException e)
		{
			printStr("Error saving " + sURL + " to " + file.getAbsolutePath() + ":" + e);
			return false;
		}

		return true;
	}

	//////////////////////////////////////////////////////////////////////////
	// Security policy handling (for automatic updates of the cacert file)
	//////////////////////////////////////////////////////////////////////////
	/**
	 * Retrieve the iii cacerts file from the server when the locally recorded
	 * version differs from the server's version.
	 * @return the String location of the cacert, or null if one was not set up for this session.
	 */
	private String getLocalCACertsFilename()
	{
		// Use the 'densetime' command to retrieve the version of the cacerts file.
		String sURL = createDataRequest("/target=densetime&value=security/iiicacerts");
		Map response = new milsock(sURL, false).send();
		String remoteVersion = response != null ? (String)response.get("densetime") : null;
		if (remoteVersion == null) return null;

		Properties props = getPolicyProperties();
		String filename = props.getProperty("iiicacerts.file", "");
		if (filename.equals("<standard>"))
		{
			// standard certificates should be used for this server.
			return null;
		}
		String localVersion = props.getProperty("iiicacerts.version", "");
		if (localVersion.equals(remoteVersion))
		{
			// proper version, return the file.
			return filename;
		}

		// version mismatch - retrieve the cacerts from the server.
		String sWorkdir = getWorkingDir();
		if (sWorkdir == null) return null;

		// see if the security subdirectory exists, then create the iiicacerts file location.
		File securityDir = new File(sWorkdir, "security");
		if (!securityDir.exists())
		{
			if (!securityDir.mkdir())
			{
				System.err.println("Couldn't create security directory");
				return null;
			}
		}

		// if it exists, attempt to remove it so that we can save a new iiicacerts.
		File cacertsFile = new File(securityDir, "iiicacerts");
		if (cacertsFile.exists() && !cacertsFile.delete())
		{
			String s = cacertsFile.getAbsolutePath();
			try {s = cacertsFile.getCanonicalPath();} catch (IOException ex) { }
			System.err.println("Couldn't remove old cacerts file: " + s);
			return null;
		}

		// download the cacerts to the file.
		sURL = createDataRequest(getServerDir() + "security/iiicacerts");
		downloadCachedFile(sURL, cacertsFile, "certificate");

		// store the latest data in the policy file.
		try { filename = cacertsFile.getCanonicalPath(); }
		catch (IOException ex) { filename = cacertsFile.getAbsolutePath(); }
		props.setProperty("iiicacerts.file", filename);
		props.setProperty("iiicacerts.version", remoteVersion);
		storePolicyProperties(props);
		return filename;
	}

	private Properties getPolicyProperties() {
		if (m_securityPolicy == null) {
			m_securityPolicy = new Properties();

			// load the iii.policy file from the security subdirectory of the working directory, if present.
			String sWorkdir = getWorkingDir();
			if (sWorkdir != null) {
				// load the properties file.
				File securityDir = new File(sWorkdir, "security");
				File policyFile = new File(securityDir, "iii.policy");
				if (policyFile.exists()) {
					try {
						FileInputStream fileInputStream = new FileInputStream(policyFile);
						m_securityPolicy.load(fileInputStream);
						fileInputStream.close();
					} catch (IOException ex) {
						System.err.println("Could not load " + policyFile.getAbsolutePath() + ": " + ex);
					}
				}
			}
		}
		return m_securityPolicy;
	}

	/**
	 * Saves the security policy properties to the iii.policy file in the working directory.
	 */
	private void storePolicyProperties(Properties props) {
		if (props == null) return;

		// create the iii.policy file in the security subdirectory if it is missing, then write it.
		String sWorkdir = getWorkingDir();
		if (sWorkdir != null) {
			File securityDir = new File(sWorkdir, "security");
			File policyFile = new File(securityDir, "iii.policy");
			if (!policyFile.exists()) {
				try {
					policyFile.createNewFile();
				} catch (IOException ex) {
					System.err.println("Could not create " + policyFile.getAbsolutePath());
					return;
				}
			}

			try {
				FileOutputStream fileOutputStream = new FileOutputStream(policyFile);
				m_securityPolicy.store(fileOutputStream, "");
				fileOutputStream.close();
			} catch (IOException ex) {
				System.err.println("Could not update " + policyFile.getAbsolutePath() + ": " + ex);
			}
		}
	}

	/**
	 * Returns the command that launches the given program with the current class path.
	 */
	public String getJreCommand(String sCommand)
	{
		Map args = new HashMap(m_args);
		if (sCommand != null && sCommand.indexOf(' ') > -1)
		{
			args.put("program", "\"" + sCommand + "\"");
		}
		else
		{
			args.put("program", sCommand);
		}
		args.put("classpath", System.getProperty("java.class.path"));
		args.remove("javalog");
		return getIiirunnerCommand(args);
	}
	
	/** Returns the location of the java executable for the system. */
	public static String getJavaCommand()
	{
		StringBuffer buf = new StringBuffer();
		String sJavaHome = System.getProperty("java.home");

		switch(OS)
    	{
    	case 2: {
    		// the java command is in the Commands directory beside java.home.
			int lastSlash = sJavaHome.lastIndexOf(File.separatorChar);
			File javaDir = new File(sJavaHome.substring(0, lastSlash), "Commands");
			File javaFile = new File(javaDir, "java");
			buf.append(javaFile.getAbsolutePath());
    		} break;
    	case 3: {
			// the file name is surrounded by quotes to handle spaces in paths.
			File javaDir = new File(sJavaHome, "bin");
			File javaFile = new File(javaDir, "java.exe");
			buf.append('"');
			buf.append(javaFile.getAbsolutePath());
			buf.append('"');
    		} break;
    	default: {
			File javaDir = new File(sJavaHome, "bin");
			File javaFile = new File(javaDir, "java");
			buf.append(javaFile.getAbsolutePath());
		}
		}
		return buf.toString();
	}

	/** Return all iiiJava VM arguments as a string */
	public static String getIIIJavaProperties() {
		StringBuffer buf = new StringBuffer();
		Properties systemProps = System.getProperties();
		Enumeration propNames = systemProps.propertyNames();
		while (propNames.hasMoreElements()) {
			Object key = propNames.nextElement();
			if (key instanceof String) {
				String propName = (String) key;
				if (propName.startsWith("com.taltalix")) {
					Object value = systemProps.getProperty(propName);
					if (value != null) {
						buf.append(" -D");
						buf.append(propName);
						buf.append("=");
						buf.append(value.toString());
					}
				}
			}
		}
		return buf.toString();
	}
}
