package com.taltalix;

import com.taltalix.bootstrap.BootstrapUpdaterFixer;
import com.taltalix.bootstrap.LoggingConfigurer;
import com.taltalix.cache.ClientCache;
import com.jtattoo.plaf.mint.MintLookAndFeel;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Loader applet: holds the startup arguments, builds the login and data
 * requests to the server and sets the look and feel of the login window.
 */
public class iiiloader extends JApplet implements ClientCache.Host {

	/**
	 * Color whose toString() gives the "r g b" form used in the look and feel properties.
	 */
	public static class SierraColor extends Color{
		public SierraColor(int r, int g, int b){
			super(r, g, b);
		}
		public String toString(){
			return getRed() + " " + getGreen() + " " + getBlue();
		}
	}

	/**
	 * Version control id, printed by main() for -v.
	 */
	private final static String VERSION = "$Id: iiiloader.java 258657 2016-11-22 00:50:20Z builder $ $Rev$ $Date$";

    private static boolean useWebSkin = false;
    private static LoginListener loginListener = null;

	// operating system codes for OS
	private static final int LINUX = 1;
	private static final int MACOSX = 2;
	private static final int WINDOWS = 3;
	private static final int SOLARIS  = 4;
	private static final int HPUX = 5;
	private static final int AIX = 6;
	private static final int OTHER = 7;

	/** {@value iiiloader#ERR_USERNAME} */
	final public static String ERR_USERNAME = "ERR_USERNAME";
	/** {@value iiiloader#ERR_INITIALS} */
	final public static String ERR_INITIALS = "ERR_INITIALS";
	/** {@value iiiloader#ERR_ACCTUNIT} */
	final public static String ERR_ACCTUNIT = "ERR_ACCTUNIT";
	/** {@value iiiloader#ERR_NOTMIL} */
	final public static String ERR_NOTMIL = "ERR_NOTMIL";
	/** {@value iiiloader#ERR_NOTSIERRA} */
	final public static String ERR_NOTSIERRA = "ERR_NOTSIERRA";
	/** {@value iiiloader#ERR_NOLOGIN} */
	final public static String ERR_NOLOGIN = "ERR_NOLOGIN";

	/** {@value iiiloader#ERR_FATAL} */
	final public static String ERR_FATAL = "ERR_FATAL";
	/** {@value iiiloader#ERR_NO_LICENSE} */
	final public static String ERR_NO_LICENSE = "err_no_license";

	/** {@value iiiloader#FAIL} */
	final public static String FAIL = "fail";
	/** {@value iiiloader#ERROR_TYPE} */
	final public static String ERROR_TYPE = "error_type";
	/** {@value iiiloader#ERROR_CAUSE} */
	final public static String ERROR_CAUSE = "error_cause";

	/** {@value iiiloader#END_LOGIN} */
	final public static String END_LOGIN = "end_login";

	/** {@value iiiloader#ERR_UNKNOWN} */
	final public static String ERR_UNKNOWN = "UNKNOWN";

	/** {@value iiiloader#NO_MORE_USERS} */
	private static final String NO_MORE_USERS = "All ports in use";

	/** {@value iiiloader#ERR_ACCOUNT_UNIT} */
    final public static String ERR_ACCOUNT_UNIT = "Login must have a valid accounting unit.";
	/** {@value iiiloader#ERR_CONTACT_III} */
    final public static String ERR_CONTACT_III = "No response from server. Please contact Innovative.";
	/** {@value iiiloader#ERR_NOT_SIERRA} */
    final public static  String ERR_NOT_SIERRA = "You must use a Sierra login.";
	/** {@value iiiloader#ERR_NO_LICENSE_MESSAGE} */
    final public static  String ERR_NO_LICENSE_MESSAGE = "No user licenses are available. If this problem persists, please contact Innovative.";

	/** JTattoo license key. */
	private final static String JTATTOO_LICENSE = "<JTATTOO_LICENSE_KEY>";

    /** Class name of the JTattoo Mint look and feel. */
   private final static String JTATTOO_MINT_CLASS = "com.jtattoo.plaf.mint.MintLookAndFeel";

	/** Frame color of the Sierra look and feel. */
	public static SierraColor SIERRA_FRAME_COLOR = new SierraColor(62, 62, 60);

	/** {@value iiiloader#SIERRA_BACKGROUND_IMAGE} Name of the Sierra background image file */
    public final static String SIERRA_BACKGROUND_IMAGE = "sierra_background.png";

	/** {@value iiiloader#SIERRA_LOGO_GLOW_IMAGE} Name of the Sierra logo glow image file */
    public final static String SIERRA_LOGO_GLOW_IMAGE = "sierra_logo_glow.png";

	/** {@value iiiloader#SIERRA_SMALL_IMAGE} Name of file for smaller sierra logo */
    public final static String SIERRA_SMALL_IMAGE = "sierra_small.png";

	/** Resource path of the Sierra images. */
	public static String SIERRA_IMAGE_PATH = "/com/taltalix/images/misc/";

	/** Text color. */
    public static Color SIERRA_TEXT_COLOR = Color.white;

	/** Border color for text fields. */
    public static Color SIERRA_FIELD_BORDER_COLOR = null;

	/** Operating system code, set from os.name. */
	private static int OS = 0;
	static {
		String sOS = System.getProperty("os.name");
		if (sOS.equals("Mac OS X"))
			OS = MACOSX;
		else if (sOS.startsWith("Windows"))
			OS = WINDOWS;
		else if (sOS.startsWith("Linux"))
			OS = LINUX;
		else if (sOS.startsWith("Solaris"))
			OS = SOLARIS;
		else if (sOS.startsWith("HPUX"))
			OS = HPUX;
		else if (sOS.startsWith("AIX"))
			OS = AIX;
		else
			OS = OTHER;
	}

	/**
	 * Default JRE requirements.
	 */
	private static final String DEFAULT_JRE_REQS = "1.3.0,milup130,viaup130";
	private JRE m_requiredJRE;

	private JRE m_recommendedJRE;

	/**
	 * Various args that are hidden when logging.
	 */
	private final static String[] HIDDEN_PARAMS = { "password=",
													"initpass=",
													"reconnect_password=" };

    private static Socket m_lastSocket = null;

	private static boolean m_bReuseSocket = false;

	/**
	 * Shared instance, returned by getIIILoader().
	 */
	private static iiiloader m_IIILoader = null;

	/**
	 * JAR file names
	 */
	String [] jarNames = null;

	/**
	 * Set through setSlowLogin().
	 */
    private static boolean m_bSlowLogin = false;

	/**
	 * Maximum number of login attempts.
	 */
    private static int m_nMaxLoginAttempts = 5;

	/**
	 * Counts the number of login attempts.
	 */
    private static int m_nLoginAttempts = 0;

	/**
	 * Startup arguments by name, with their defaults.
	 */
	private Map m_args;

	/**
	 * Values from the server's response.
	 */
	private Map m_initResponse;

	private JFrame m_parent;

	/**
	 * Sierra login dialog.
	 */
	private SierraLoginDialog sierraDialog;

	private String sierraTitle;

    private boolean m_bRunSierra;

    private boolean m_bRunLocalServer;

    private boolean m_bSecureSocketCreated;

	private Properties m_securityPolicy;

    private boolean m_bAutoLogin = false;

	/**
	 * This is the name of the user you auto logged into
	 */
	private String autoLoginName = null;

	/**
	 * Port of the Sierra data server.
	 */
	private String sierra_data_port;

	/**
	 * URL context of the Sierra data server.
	 */
	private String sierra_data_url_context;

	/**
	 * Loader cache, see getIIILoaderCache().
	 */
	private static iiiLoaderCacheIF cache = null;

	private static final NetFactory netFactory = NetFactory.getInstance();

	/**
	 * Returns the loader cache.
	 */
	public static iiiLoaderCacheIF getIIILoaderCache() {
	    return cache;
	}

	/** Sets whether to use a Web pre-login experience */
	public static void setUseWebSkin(boolean flag){
		useWebSkin = flag;
	}

	/** Sets the login listener, which can supply the Sierra skin properties */
	public static void setLoginListener(LoginListener listener){
		loginListener = listener;
	}

	/** Gets associated login listener */
	public static LoginListener getLoginListener(){
		return loginListener;
	}

    /**
     * Command line entry point; arguments are name=value pairs.
     */
	public static void main(String[] args){
		// if -v is specified, just print out version number and be done
		if (args.length == 1 && args[0].equals("-v")) {
			System.out.println(VERSION);
			System.exit(0);
		}

		m_IIILoader = new iiiloader(args);
		m_IIILoader.init();
		m_IIILoader.start();

		if( m_IIILoader.isUserRunningSierra() ){
      TextSelector.install();
		}

	}

    public iiiloader() {
        this(null);
    }

	/**
	 * Creates the loader from name=value arguments; a bare name is set to "true".
	 **/
	public iiiloader(String [] args) {
		appendEntryToStartupLog(ManagementFactory.getRuntimeMXBean().getStartTime(), "STARTUP");

		m_args = new Hashtable();

		// set up some internal default values that should be overwritten by args
		setArg("ip","ping");
		setArg("port","2000");
		setArg("workdir","c:\\millennium");
		setArg("username","");
		setArg("password","");
		setArg("initials","");
		setArg("initpass","");
		setArg("acctunit","0");

		setArg("client_tz", TimeZone.getDefault().getID());

		// passed-in arguments overwrite defaults
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				String s = args[i];
				// check for key value pairs
				int index = 0;
				String key = null;
				String value = null;
				if ((index = s.indexOf('=')) > -1)
				{
					key = s.substring(0, index);
					value = s.substring(index + 1);
				}
				else
				{
					key = s;
					value = "true";
				}

				setArg(key, value);
			}
		}

		// register the login timing mbean unless the web skin is used
		if (!useWebSkin){
			registerLoginTimingMbean();
		}

	}

	/**
	 * Returns the shared loader, creating it if there is none.
	 */
	public synchronized static iiiloader getIIILoader()
	{
		return getIIILoader(null);
	}

	/**
	 * Returns the shared loader; if there is none, creates it only when bCreate is true.
	 */
	public synchronized static iiiloader getIIILoader(boolean bCreate)
	{
		if (m_IIILoader != null)
		{
			return m_IIILoader;
		}
		else if (bCreate)
		{
			return getIIILoader();
		}
		return null;
	}

	// creates, inits and starts the shared loader if there is none
	public synchronized static iiiloader getIIILoader(String args[])
	{
		if( m_IIILoader == null){
			m_IIILoader = new iiiloader(args);
			m_IIILoader.init();
			m_IIILoader.start();
		}

		return m_IIILoader;
	}

	public synchronized static void clearIIILoader()
	{
		if (m_IIILoader != null)
		{
			m_IIILoader = null;
		}
	}

	/**
	 * Creates a new shared loader for the given host and port.
	 **/
  public synchronized static iiiloader newIIILoader(String host, int port){

		String [] args=new String[9];

		args[0]="initials=";
		args[1]="port="+port;
		args[2]="username=";
		args[3]="acctunit="+0;
		args[4]="ip="+host;
		args[5]="local=true";
		args[6]="password=";
		args[7]="initpass=";
		args[8]="workdir=c:\\millennium";

		m_IIILoader = new iiiloader(args);

      return m_IIILoader;

  }

	protected boolean setMintLookAndFeel(){
		Properties props = new Properties();
		setupProperties(props);
		props.put("licenseKey", JTATTOO_LICENSE);
		if (loginListener != null){
			Properties skinProps = loginListener.onGetSierraSkinProperties();
			for (Object key:skinProps.keySet()){
				props.put(key, skinProps.get(key));
			}
		}
		try
		{
			// use the class loader that loaded this class
			Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

			if(useWebSkin){
				String currentClassname = UIManager.getLookAndFeel().getClass().getCanonicalName();
				if(currentClassname.equals(JTATTOO_MINT_CLASS)){
					System.out.println("Sierra Web pre-login look and feel already set to " + currentClassname);
				}else {
					UIManager.setLookAndFeel(JTATTOO_MINT_CLASS);
					MintLookAndFeel.setCurrentTheme(props);
				}
			} else {
				UIManager.setLookAndFeel(JTATTOO_MINT_CLASS);
				MintLookAndFeel.setCurrentTheme(props);
			}

			return true;
		}
		catch (Throwable t)
		{
			System.err.println("setLookAndFeel() failed: " + t);
			t.printStackTrace(System.out);
			return false;
		}

	}

	private static final void setupProperties(Properties props)
	{
		props.put("frameColor", SIERRA_FRAME_COLOR.toString());
		props.put("selectionForegroundColor", "0 0 0");
		props.put("selectionBackgroundColor", "215 222 206");
		props.put("windowTitleForegroundColor", "255 255 255");
		props.put("windowTitleBackgroundColor", "0 0 0");
		props.put("windowTitleColorLight", "70 70 70");
		props.put("windowTitleColorDark", "0 0 0");
		props.put("windowInactiveTitleForegroundColor", "255 255 255");
		props.put("windowInactiveTitleBackgroundColor", "0 0 0");
		props.put("windowInactiveTitleColorLight", "70 70 70");
		props.put("windowInactiveTitleColorDark", "0 0 0");
		props.put("windowBorderColor", "0 0 0");
		props.put("windowInactiveBorderColor", "0 0 0");
	}

	private static void _fixIncorrectNextFile()
	{
		try
		{
			BootstrapUpdaterFixer.fixIncorrectNextFile();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Configures log4j.
	 */
	private static void _configLogger()
	{
		try
		{
			LoggingConfigurer.configureLog4j();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Returns the system's temp directory.
	 */
	public static File getTempDir()
	{
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Escapes space, %, + and # for use in a URL; null gives "".
	 */
	public static String mapSpecial(String s)
	{
		if (s == null)
		{
			return "";
		}

		StringBuffer buf = new StringBuffer();
		int cnt = s.length();
		for (int i = 0; i < cnt; i++)
		{
			char c = s.charAt(i);
			if (c == ' ')
			{
				buf.append("%20");
			}
			else if (c == '%')
			{
				buf.append("%25");
			}
			else if (c == '+')
			{
				buf.append("%2B");
			}
			else if (c == '#')
			{
				buf.append("%23");
			}
			else
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Remove a leading and a trailing double quotation mark from a string.
	 */
	private static String stripQuotes(String s)
	{
		if (s == null)
		{
			return null;
		}
		int start = 0;
		int len = s.length();
		int end = len;
		if (s.charAt(0) == '\"')
		{
			start++;
		}
		if (s.charAt(len - 1) == '\"')
		{
			end--;
		}
		return (start == 0 && end == len) ? s : s.substring(start, end);
	}

	/**
	 * Add double quotation marks to a string if needed.
	 * <P>This method should be used only for startup arguments because
	 * it will always make sure the quoted string does not contain another
	 * set of double quotation marks.
	 **/
	private static String quoteIfNeeded(String s)
	{
		if (s.indexOf(' ') < 0)
		{
			return s;
		}
		if (s.indexOf('\"') > -1)
		{
			s = s.replaceAll("\"", "");
		}
		return "\"" + s + "\"";
	}

	/**
	 * Print a string to standard out, masking the values of HIDDEN_PARAMS.
	 **/
	public static void printStr(String msg)
	{
		if (msg == null)
		{
			System.out.println("loader:<no message>");
			return;
		}
		StringBuffer buf = new StringBuffer(msg);
		for (int i = 0; i < HIDDEN_PARAMS.length; i++)
		{
			int start = 0;
			String sArg = HIDDEN_PARAMS[i];
			if ((start = msg.indexOf(sArg)) > -1)
			{
				int end = msg.indexOf(" ", start);
				if (end < 0)
				{
					end = msg.indexOf("&", start);
				}
				if (end < 0)
				{
					end = msg.length();
				}

				buf.replace(start + sArg.length(),
						 end,
						 "******");
				msg = buf.toString();
			}
		}
		System.out.println("loader:" + msg);
	}

	/**
	 * Returns the point that centers the component on the screen.
	 **/
	private static final Point getCenteredPoint(Component c)
	{
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		return new Point( (screenSize.width - c.getWidth()) / 2,
						 (screenSize.height - c.getHeight()) / 2);
	}

	/**
	 * Get the startup arguments.
	 * <P>Returns all the parameter and value pairs in the form of a Map.
	 **/
	public Map getArgs()
	{
		return m_args;
	}

	/**
	 * Gets a startup argument by name.
	 */
	private String getArg(String name)
	{
		return (String)m_args.get(name);
	}

	/**
	 * Sets a startup argument by name.
	 *
	 * program=expresslane is stored as milmyselfcheck.
	 */
	private void setArg(String name, String value)
	{
		if (name != null && name.equals("program") &&
		value != null && value.equals("expresslane"))
		{
			value = "milmyselfcheck";
		}

		m_args.put(name, value);
	}

	/**
	 * Retrieve Hostname address that iiiLoader contacts.
	 **/
	public String getServerIP()
	{
		return getArg("ip");
	}

	/**
	 * Retrieve Port that iiiLoader contacts.
	 **/
	public String getServerPort()
	{
		return getArg("port");
	}

	/**
	 * Sierra Data Port.
	 */
  public String getSierraDataPort(){
	  return sierra_data_port;
  }

  /**
   * Sierra Data URL Context.
   */
  public String getSierraDataURLContext(){
	  return sierra_data_url_context;
  }

	public String getWorkingDir()
	{
	  return getArg("workdir");
	}

	public void setWorkingDir(String s)
	{
		setArg("workdir", s);
	}

	/**
	 * Set the new value (true or false) for <i>m_bSlowLogin</i>
	 */
	public static void setSlowLogin(boolean  b)
	{
		m_bSlowLogin = b;
	}

	/**
	 * Sets Maximum number of login attempts
	 */
	public static void setMaxLoginAttempts(int n)
	{
		m_nMaxLoginAttempts = n;
	}

	/**
	 * Returns appletdir from the server response.
	 **/
	public String getServerJarDir()
	{
		return (String)m_initResponse.get("appletdir");
	}

	/**
	 * Returns mildir from the server response.
	 */
	public String getServerDir()
	{
	  return (String)m_initResponse.get("mildir");
	}

	public void setServerDir(String s)
	{
		m_initResponse.put("mildir", s);
	}

	/**
	 * True when the local argument is "true".
	 */
	public boolean isUseClasspath()
	{
		String s = getArg("local");
		return (s != null && s.equals("true"));
	}

	/**
	 * True when the webstart argument is "true".
	 */
	public boolean isWebstart()
	{
		String s = getArg("webstart");
		return (s != null && s.equals("true"));
	}

	/**
	 * Returns the appshortcut argument, or "&lt;???&gt;" if not set.
	 */
	public String getAppShortcut()
	{
		String s = getArg("appshortcut");
		return (s != null) ? s : "<???>";
	}

	/**
	 * Returns the appjnlp argument, or "&lt;???&gt;" if not set.
	 */
	public String getAppJNLP()
	{
		String s = getArg("appjnlp");
		return (s != null) ? s : "<???>";
	}

	/**
	 * True when the promptjar argument is "true".
	 */
	public boolean isPromptDownload()
	{
		String s = getArg("promptjar");
		return (s != null && s.equals("true"));
	}

	/**
	 *  True unless the toolbar argument is "false", and only if the server allows the control bar.
	 **/
	public boolean isControlBarEnabled()
	{
		String s = getArg("toolbar");
		boolean b = (s == null || !s.equals("false"));
		return b && isControlBarAvailable();
	}
	/**
	 *  Test if the server responded to show the control bar
	 **/
	public boolean isControlBarAvailable()
	{
		String s = (String)m_initResponse.get("controlbar");
		return (s == null || s.equals("true"));
	}

	/**
	 *  True when the server response has needkey set to "true".
	 **/
	public boolean isCompressionAvailable()
	{
		String s = (String)m_initResponse.get("needkey");
		return (s != null && s.equals("true"));
	}


	/**
	 * Return true if "secure" in the server response is true.
	 **/
	public boolean isSecureLoginAvailable()
	{
		if( m_initResponse == null){
			return false;
		}

		String s = (String)m_initResponse.get("secure");
		return ("true".equals(s));
	}

	/**
	 * Returns secure_port from the server response, 2005 if missing or invalid.
	 **/
	public int getSecureLoginPort()
	{
		int port = 2005;

		String s = (String)m_initResponse.get("secure_port");
		if (s != null)
		{
			try
			{
				port = Integer.parseInt(s);
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		return port;
	}

	public boolean isUserAutoLoggedIn()
	{
		String auto_login = (String)m_initResponse.get("auto_login");

		if (auto_login != null && !auto_login.equals("false")){
			String login_name = (String)m_initResponse.get("auto_login_name");
			if( login_name != null && !(login_name.equals(""))){
				setAutoLoginName(login_name);
				return true;
			}else{
				return false;
			}
		}else
		{
			return false;
		}
	}

	public String getAutoLoginName()
	{
		return autoLoginName;
	}

	public void setAutoLoginName(String name)
	{
		autoLoginName = name;
	}

	public boolean usePasspolicy()
	{
		String s = (String)m_initResponse.get("use_passpolicy");
		return ("true".equals(s));
	}

	/**
	 * Determine whether this login is to a VIA system or not
	 */
	public boolean isViaSystem()
	{
		String s = (String)m_initResponse.get("is_via");
		return (s != null && s.equals("true"));
	}

	/**
	 * Determine whether this login is to a Sierra or not.
	 */
	public boolean isSierraSystem()
	{
		String s = (String)m_initResponse.get("is_sierra");
		return (s != null && s.equals("true"));
	}

	/**
	 * Checks to see if this is a new client installation: a Sierra system
	 * whose jarcache holds a readable newInstall.txt.
	 */
	public boolean isNewInstall()
	{
	  if (! isSierraSystem())
	  {
			return false;
	  }

		File cacheDir  = new File(getWorkingDir(), "jarcache");
		File isNewInstall = new File(cacheDir, "newInstall.txt");
		return isNewInstall.canRead();
	}

   public boolean isUserRunningSierra()
   {
	  if (! isSierraSystem())
	  {
		 return false;
	  }

	  String program = getArg("program");
	  if (program != null && ! program.equalsIgnoreCase("sierra"))
	  {
		 return false;
	  }

	   return true;
   }

	/**
	 * True on a Sierra system when no program other than sierra is given.
	 **/
	public boolean isSierraApp()
	{
	  String program = getArg("program");
	  if ( isSierraSystem() && ( program == null || program.equalsIgnoreCase("sierra")))
	  {
		 return true;
	  }

	  return false;

	}

   public boolean isUserRunningMillenniumInASierraEnvironment()
   {
	  if (! isSierraSystem())
	  {
		 return false;
	  }

	  String program = getArg("program");
	  if (program != null && ! program.equalsIgnoreCase("sierra"))
	  {
		 return true;
	  }

	   return false;
   }

	/**
	 * Returns the loginport argument, 0 if missing or invalid.
	 **/
	public int getLocalPort()
	{
		int port = 0;
		String s = getArg("loginport");
		if (s != null && s.length() > 0)
		{
			try
			{
				port = Integer.parseInt(s);
			}
			catch (NumberFormatException nfe)
			{
			}
		}

		return port;
	}

	/**
	 * Returns the jarmap argument, or "" if not set.
	 **/
	public String getJarMap()
	{
		String s = getArg("jarmap");
		return (s != null) ? s : "";
	}


	/**
	 * Returns the javalog argument, or "" if not set.
	 */
	public String getLogFile()
	{
		String s = getArg("javalog");
		return (s != null) ? s : "";
	}


	/**
	 * Pull the host (no port) from the server URL.
	 **/
	private static String parseHost(String sURL)
	{
		int start = "http://".length();
		int colon = sURL.indexOf(':', start);
		int slash = sURL.indexOf('/', start);
		int end = (colon < 0) ? slash : Math.min(colon, slash);
		String s = sURL.substring(start, end);
		return s;
	}

	/**
	 * Pull the port from the server URL; 80 when none is given.
	 */
	private static int parsePort(String sURL)
	{
		int start = "http://".length();
		int colon = sURL.indexOf(':', start);
		int slash = sURL.indexOf('/', start);
		int end = (colon < 0) ? slash : Math.min(colon, slash);

		// Just use port 80 if not specified in the URL
		int port = 80;
		if (sURL.charAt(end) != '/')
		{
		   	start = end + 1;
		   	end = sURL.indexOf('/', start);

		  	// Now parse the port from the URL
		  	try
			{
				port = Integer.parseInt(sURL.substring(start, end));
		   	}
		  	catch (NumberFormatException nfe)
			{
		  	}
		}

	return port;
	}

	/**
	 * Returns the path part of the URL, from the first '/' after the host.
	 **/
	private static String parseRequest(String sURL)
	{
		int start = "http://".length();
		String s = sURL.substring(sURL.indexOf('/', start));
		return s;
	}

	/**
	 * Routes an http URL through "/target=...&amp;mime=true&amp;value=", using the
	 * Sierra data port and context when both are set.
	 */
	private String insertTarget(String sTarget, String sURL)
	{
		if (!sURL.startsWith("http://"))
		{
		  return sURL;
		}

	   	if (getSierraDataPort() == null || getSierraDataURLContext() == null )
		{
			int start = "http://".length();
		   	int index = sURL.indexOf('/', start);
		   	StringBuffer buf = new StringBuffer();
		   	buf.append(sURL.substring(0, index));
		   	buf.append("/target=");
		   	buf.append(sTarget);
		  	buf.append("&mime=true&value=");
		  	buf.append(sURL.substring(index));
		  	return buf.toString();
		}
		else
	   {
		  int start = sURL.indexOf(':');
		  start = sURL.indexOf(':', start + 1);
		  int end = sURL.indexOf('/', start);
		  StringBuffer sb = new StringBuffer();
		  sb.append(sURL.substring(0, start + 1));
		  sb.append(getSierraDataPort());
		  sb.append(getSierraDataURLContext());
		  sb.append("/target=");
		  sb.append(sTarget);
		  sb.append("&mime=true&value=");
		  sb.append(sURL.substring(end));
		  return sb.toString();
	   }
  }

	/**
	 * Builds an http URL to the server IP and port for the request.
	 */
	private String createServerRequest(String request)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("http://");
		buf.append(getServerIP());
		buf.append(':');
		buf.append(getServerPort());
		buf.append(request);
		return buf.toString();
	}

	/**
	 * Puts the login arguments into postArgs and returns the login URL,
	 * i.e. http://ip:port/LOGIN
	 */
	private String createLoginRequest(Map postArgs)
	{
		String[] loginParams = new String []{ "username",
											  "password",
											  "initials",
											  "initpass",
											  "acctunit",
											  "client_tz" };
		for (int i = 0; i < loginParams.length; i++)
		{
			String name = loginParams[i];
			String value = mapSpecial(getArg(name));
			postArgs.put(name, value);
		}

		String serviceGroup = serviceGroupFromEnvironment();
		if (serviceGroup.length() > 0) {
			postArgs.put("service_group", serviceGroup);
		}

		return createServerRequest("/LOGIN");
	}

	private static String serviceGroupFromEnvironment() {
		// system property iii.service.group first
		String serviceGroup = System.getProperty("iii.service.group", null);
		if (serviceGroup == null) {
			// then environment variable III_SERVICE_GROUP
			serviceGroup = System.getenv("III_SERVICE_GROUP");
		}
		return (serviceGroup != null) ? serviceGroup : "";
	}

	/**
	 * Builds a data request URL on the Sierra data port and context when set,
	 * otherwise on the port of the server jar directory.
	 */
	private String createDataRequest(String request)
	{
		StringBuffer buf = new StringBuffer();
		if (getSierraDataPort() != null && getSierraDataURLContext() != null)
		{
			// sierra
			buf.append("http://");
			buf.append(getServerIP());
			buf.append(':');
			buf.append(getSierraDataPort());
			buf.append(getSierraDataURLContext());
			buf.append(request);
		}
		else
		{
			// normal data
			String s = getServerJarDir();
			int start = s.indexOf(':');
			start = s.indexOf(':', start + 1);
			int end = s.indexOf('/', start);
			String sPort = s.substring(start + 1, end);
			buf.append("http://");
			buf.append(getServerIP());
			buf.append(':');
			buf.append(sPort);
			buf.append(request);
		}
		return buf.toString();
	}

	/**
	 * Exit the program and return the exit value to the system.
	 **/
	private void exit(int val)
	{
		System.exit(val);
	}

	/**
	 * Logs the exit request, runs the garbage collector and exits.
	 **/
	public void doExit(Applet applet)
	{
         printStr("Received exit request");
         printStr("Gc");
         Runtime.getRuntime().gc();
         System.exit(0);
	}
}
