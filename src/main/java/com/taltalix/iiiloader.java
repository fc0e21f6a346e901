package com.taltalix;

import com.taltalix.bootstrap.BootstrapUpdater;
import com.taltalix.bootstrap.BootstrapUpdaterFixer;
import com.taltalix.bootstrap.LoggingConfigurer;
import com.taltalix.cache.ClientCache;
import com.jtattoo.plaf.mint.MintLookAndFeel;
import com.taltalix.jmx.LoginTiming;
import com.taltalix.jmx.LoginTimingMBean;
import com.taltalix.loader.JarCache;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.zip.Deflater;
import javax.management.JMX;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

/**
 * Loader applet: holds the startup arguments, builds the login and data
 * requests to the server and sets the look and feel of the login window.
 */
public class iiiloader extends JApplet implements ClientCache.Host {

    /**
     * Color whose string form is its red, green and blue values separated by spaces
     */
    public static class SierraColor extends Color {
        /**
         * Color itself rejects components outside 0 to 255, so only valid RGB values reach
         * toString.
         */
        public SierraColor(int r, int g, int b) {
            super(r, g, b);
        }

        /**
         * Produces the space-separated form the Mint theme properties expect: SIERRA_FRAME_COLOR
         * (62, 62, 60) becomes "62 62 60", which setupProperties stores under frameColor.
         */
        public String toString() {
            return getRed() + " " + getGreen() + " " + getBlue();
        }
    }

	/**
	 * Version control id, printed by main() for -v.
	 */
	private final static String VERSION = "$Id: iiiloader.java 258657 2016-11-22 00:50:20Z builder $ $Rev$ $Date$";

  /**
   * Whether the applet is loaded as a web skin
   */
  private static boolean useWebSkin = false;

    /**
     * Optional hook that must be set before start(). When present it supplies extra Mint theme
     * properties and the skin name, receives the credentials event instead of the login dialog,
     * and is told about each login and applet start stage.
     */
    private static LoginListener loginListener = null;

	// operating system codes for OS
	private static final int LINUX = 1;
	/**
	 * These codes are compared against OS by getJavaCommand, the installer name builder,
	 * upgradeJRE and confirmUpgradeJRE; OTHER takes the default branch in each of those switches.
	 */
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
		// os.name is read once, at class load. Only the Mac value must match exactly; the others
		// match by prefix, so any name starting with Windows maps to WINDOWS and any unknown name
		// maps to OTHER.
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

    /**
     * Both are filled by parseJRERequirements from the server reply. Either one stays null when
     * the reply names no such version, and checkJRE skips a null entry.
     */
    private JRE m_requiredJRE;
    private JRE m_recommendedJRE;

	/**
	 * Various args that are hidden when logging.
	 */
	private final static String[] HIDDEN_PARAMS = { "password=",
													"initpass=",
													"reconnect_password=" };

    /**
     * Holds the socket from the last milsock built with canReuse. It is handed out by
     * getPermanentSocket only while the flag below is set. The flag is turned on when a milsock is
     * built with port 0, or when a login socket is opened while a local login port is configured;
     * setClearSocketInfo resets both fields.
     */
    private static Socket m_lastSocket = null;
    /**
     * Static, so every loader instance in the JVM shares one reuse decision.
     */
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

    /**
     * Launch frame created in start(). It owns every dialog and message box and carries the window
     * icon. For non-Sierra runs it is disposed just before the applet class is loaded.
     */
    private JFrame m_parent;

	/**
	 * Sierra login dialog.
	 */
	private SierraLoginDialog sierraDialog;
    /**
     * Title of the Sierra login frame. init() sets it only when running Sierra without a local
     * login port; in every other case it stays null.
     */
    private String sierraTitle;

    /**
     * Set in init() from isUserRunningSierra(). It selects the Mint look and feel, the Sierra
     * login window instead of dialogs, and silent downloads without a progress dialog.
     */
    private boolean m_bRunSierra;

    /**
     * True when the loginport argument is a positive number. start() then skips the Sierra window,
     * and launchServer() returns the SENDAPPLET URL on that port without logging in.
     */
    private boolean m_bRunLocalServer;

    /**
     * After the first TLS socket has been created, the progress window is no longer shown, so
     * later secure connections are made without it.
     */
    private boolean m_bSecureSocketCreated;

		
	/**
	 * Contents of security/iii.policy under the working directory, loaded lazily.
	 * getPolicyProperties fills it once, and storePolicyProperties writes this same object back.
	 */
	private Properties m_securityPolicy;

    /**
     * Set in init() when the server reports an auto-login name. It locks the username and password
     * fields, disables remember me, and makes start() press the login button itself.
     */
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

	/**
	 * Shared source of plain sockets, TLS sockets and URL connections for milsock, the secure
	 * socket thread and the download methods.
	 */
	private static final NetFactory netFactory = NetFactory.getInstance();

	/**
	 * Returns the loader cache.
	 */
	public static iiiLoaderCacheIF getIIILoaderCache() {
	    // Null until init() has instantiated the Web Start or non-Web-Start cache class. A failed
	    // instantiation is only printed, so every caller checks for null.
	    return cache;
	}

	/** Sets whether to use a Web pre-login experience */
	public static void setUseWebSkin(boolean flag){
		// The constructor, init(), start() and the login panel all read this flag, so it must be
		// set before the loader is built. init() can also turn it on from a useWebSkin=true
		// argument, but nothing here turns it off.
		useWebSkin = flag;
	}

	/** Sets the login listener, which can supply the Sierra skin properties */
	public static void setLoginListener(LoginListener listener){
		// Static, so one listener serves every loader. It must be set before start() for it to
		// affect the look and feel, the skin path and how the login dialog routes credentials.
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
			// -v must be the only argument; -v together with other arguments is treated as a
			// startup argument named -v with the value true.
			System.out.println(VERSION);
			System.exit(0);
		}

		// The instance is stored before init() runs, so getIIILoader returns it even while start()
		// is still showing dialogs; init() stores it again at its end.
		m_IIILoader = new iiiloader(args);
		m_IIILoader.init();
		m_IIILoader.start();

		if( m_IIILoader.isUserRunningSierra() ){
      // Installs the global select-on-focus behaviour for the Sierra login window; the login
      // dialog uninstalls it once the applet has been connected.
      TextSelector.install();
		}

	}

    /**
     * Passes null, so only the built-in defaults and the client time zone are set.
     */
    public iiiloader() {
        this(null);
    }

	/**
	 * Creates the loader from name=value arguments; a bare name is set to "true".
	 **/
	public iiiloader(String [] args) {
		// Logs the JVM start time rather than the current time, so startup entries measure from
		// process launch. This runs before any useWebSkin argument is read, so only a flag set
		// earlier through setUseWebSkin suppresses it.
		appendEntryToStartupLog(ManagementFactory.getRuntimeMXBean().getStartTime(), "STARTUP");

		// m_args is a Hashtable, so a null name or value passed to setArg throws
		// NullPointerException. The defaults below make sure the login parameters are always
		// present as strings.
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

		// The client's time zone id is sent with every login request; see createLoginRequest.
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
				// Splits on the first '=' only: "port=2000" gives port and 2000, "a=b=c" gives a
				// and "b=c", and a bare "webstart" becomes webstart=true. A later duplicate
				// overwrites an earlier one, including the defaults above.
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
			// Tests the static flag before init() can update it from the arguments, so a
			// useWebSkin=true argument on its own still registers the bean.
			registerLoginTimingMbean();
		}

	}

	/**
	 * Returns the shared loader, creating it if there is none.
	 */
	public synchronized static iiiloader getIIILoader()
	{
		// The null resolves to the String[] overload, so the first call creates, inits and starts
		// a loader that has only the default arguments.
		return getIIILoader(null);
	}

	/**
	 * Returns the shared loader; if there is none, creates it only when bCreate is true.
	 */
	public synchronized static iiiloader getIIILoader(boolean bCreate)
	{
		// Without bCreate this never creates a loader. With bCreate it falls back to the
		// no-argument getter, which builds a default loader.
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
		// Once a loader exists, later calls return it and ignore their arguments.
		if( m_IIILoader == null){
			m_IIILoader = new iiiloader(args);
			m_IIILoader.init();
			m_IIILoader.start();
		}

		return m_IIILoader;
	}

	/**
	 * Only drops the static reference. The old instance keeps its frames and sockets, and the next
	 * getIIILoader call builds a new loader.
	 */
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

		// Nine fixed arguments: empty credentials, accounting unit 0, the given host and port,
		// local=true so that jars are taken from the class path, and the default working
		// directory.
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

		// Replaces any shared instance without calling init() or start(). The caller must run
		// those before using any method that reads the server reply.
		m_IIILoader = new iiiloader(args);

      return m_IIILoader;

  }

	/**
	 * Returns true only when Mint was installed; start() falls back to Metal on false. The
	 * listener's properties are put after the defaults and the license key, so they win for any
	 * duplicate key.
	 */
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

			// For the web skin, a Mint look and feel that is already active is left as it is, so
			// its current theme is not reset. Otherwise the theme is applied right after the look
			// and feel is set.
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
			// Any Throwable is caught, including a missing look and feel class, so start() can
			// always fall back to Metal.
			System.err.println("setLookAndFeel() failed: " + t);
			t.printStackTrace(System.out);
			return false;
		}

	}

	private static final void setupProperties(Properties props)
	{
		// Each color is a space-separated RGB string. The frame color comes from
		// SierraColor.toString, so it always matches SIERRA_FRAME_COLOR.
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
			// A failure is printed and otherwise ignored, so the bootstrap repair never stops
			// startup.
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
			// Logging setup errors are only printed; startup continues with whatever logging is
			// already active.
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
		// Used for the jar_cache cleanup in start() and as the download target for JRE installers.
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Escapes space, %, + and # for use in a URL; null gives "".
	 */
	public static String mapSpecial(String s)
	{
		// Returns "" for null, so a missing argument is sent as an empty value.
		if (s == null)
		{
			return "";
		}

		StringBuffer buf = new StringBuffer();
		int cnt = s.length();
		// Only these four characters are escaped, each to %XX: "a b%+#" becomes "a%20b%25%2B%23".
		// Characters such as '=' and '&' pass through unchanged.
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
		// Removes at most one quote at each end: "\"x\"" and "\"x" both give x, and a string with
		// no quotes is returned as the same object. A non-null argument must not be empty, because
		// its first and last characters are read without a length check.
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
		// A string without a space is returned unchanged. Otherwise every embedded double quote is
		// removed before the whole string is wrapped, so a "b" c becomes one quoted string of a b
		// c.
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
		// Masks only the first occurrence of each hidden name. The value runs to the next space,
		// else to the next '&', else to the end of the message, so "u=1&password=abc&x=2" prints
		// as "loader:u=1&password=******&x=2".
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
				// msg is refreshed from buf so the next hidden name is searched in the text that
				// is already masked, whose positions have shifted.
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
		// Returns the top-left corner that centers the component at its current size: a 400x300
		// dialog on a 1920x1080 screen gets (760, 390). The size must be known by then; a 0x0
		// component is placed at the screen's center point.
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
		// Returns the live map, so any change a caller makes affects later login requests and
		// parsed parameters.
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
		// A program argument of expresslane is stored as milmyselfcheck, so every later lookup of
		// program sees the rewritten name.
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
		// Host given by the ip argument, default "ping". Every request URL, and the host part of
		// every returned URL, is rebuilt from it.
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
	  // Defaults to c:\millennium. The jar cache, the security files and the launched runner's
	  // user.dir all live under this directory.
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
		// Only the username error branches of launchServer and launchServerFromSplashPanel read
		// this flag; init() sets it together with the maximum from the password policy.
		m_bSlowLogin = b;
	}

	/**
	 * Sets Maximum number of login attempts
	 */
	public static void setMaxLoginAttempts(int n)
	{
		// With slow login on, the attempt after this many failures ends the login.
		m_nMaxLoginAttempts = n;
	}

	/**
	 * Returns appletdir from the server response.
	 **/
	public String getServerJarDir()
	{
		// These values come from the INITAPP reply, so init() must have run first; before that
		// m_initResponse is null and these getters throw.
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
		// Overwrites the server's value in the shared reply map; init() calls this when the reply
		// has no mildir.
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
		// The argument can only disable the control bar. The server can also disable it: a missing
		// controlbar value allows it, while any value other than "true" blocks it.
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
		// needkey=true makes milsock.readVector compress every POST body.
		String s = (String)m_initResponse.get("needkey");
		return (s != null && s.equals("true"));
	}


	/**
	 * Return true if "secure" in the server response is true.
	 **/
	public boolean isSecureLoginAvailable()
	{
		// The null check is needed because the milsock constructor asks this while the INITAPP
		// request itself is being sent, before m_initResponse is set.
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
		// Falls back to 2005 when secure_port is missing or not a number. TLS sockets connect to
		// this port, not to the port in the request URL.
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
		// Any value other than "false" counts as on, but a missing or empty auto_login_name still
		// returns false. A true result also stores that name as a side effect.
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
	  // Requires both a Sierra reply and a readable jarcache/newInstall.txt under the working
	  // directory. connectToServer deletes that file after the first full download, so later runs
	  // return false.
	  if (! isSierraSystem())
	  {
			return false;
	  }

		File cacheDir  = new File(getWorkingDir(), "jarcache");
		File newInstallFile = new File(cacheDir, "newInstall.txt");
		return newInstallFile.canRead();
	}

   public boolean isUserRunningSierra()
   {
	  // A missing program argument counts as Sierra. The result is false only off Sierra systems,
	  // or when some other program is named (compared without case).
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
	  // Same test as isUserRunningSierra, written as a single condition.
	  if ( isSierraSystem() && ( program == null || program.equalsIgnoreCase("sierra")))
	  {
		 return true;
	  }

	  return false;

	}

   public boolean isUserRunningMillenniumInASierraEnvironment()
   {
	  // On a Sierra system this is true only when a program other than sierra is named;
	  // launchServer then fails an accounting-unit error instead of prompting.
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
		// 0 means no local login server; a missing, empty or non-numeric loginport also gives 0.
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
		// A file name relative to the working directory; connectToServer and UpdateJars apply it
		// only when that file exists.
		String s = getArg("jarmap");
		return (s != null) ? s : "";
	}


	/**
	 * Returns the javalog argument, or "" if not set.
	 */
	public String getLogFile()
	{
		// A file name under user.dir; a non-empty value makes start() redirect stdout and stderr
		// into that file.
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
		return sURL.substring(start, end);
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
		return sURL.substring(sURL.indexOf('/', start));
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
		// The values are escaped with mapSpecial because milsock writes them as key=value lines;
		// the client time zone goes along with the credentials.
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

		// service_group is added only when the property or the environment variable gives a
		// non-empty value.
		String serviceGroup = serviceGroupFromEnvironment();
		if (serviceGroup.length() > 0) {
			postArgs.put("service_group", serviceGroup);
		}

		return createServerRequest("/LOGIN");
	}

	private static String serviceGroupFromEnvironment() {
		// system property iii.service.group first
		String serviceGroup = System.getProperty("iii.service.group", null);
		// The system property wins over the environment variable even when it is set to an empty
		// string, which then suppresses the group.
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
		// The Sierra form needs both the data port and the context. If either is missing, the
		// request falls back to the port found inside the server jar directory URL.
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
		// Every fatal path ends here, so the whole JVM exits, not just the applet.
		System.exit(val);
	}

	/**
	 * Logs the exit request, runs the garbage collector and exits.
	 **/
	public void doExit(Applet applet)
	{
         // The applet argument is not consulted. The two log lines are printed, a garbage
         // collection is requested, and the JVM exits with status 0.
         printStr("Received exit request");
         printStr("Gc");
         Runtime.getRuntime().gc();
         System.exit(0);
	}
    /**
     * The com.taltalix.startup.log system property can replace this file name, and an empty value
     * turns the log off. Once a file reaches 100 KiB (102400 bytes), no more entries are appended.
     */
    private final static String LOG_FILE_NAME = "starts.log";
    private final static String LOG_FILE_NAME_PROP = "com.taltalix.startup.log";
    private final static long LOG_MAX_SIZE = 100*1024;

    @Override
    public void init() {
        // Only the argument can switch the web skin on here; an earlier setUseWebSkin(true) stays
        // in effect whatever the arguments say.
        super.init();
        if (!useWebSkin) {
            String s = getArg("useWebSkin");
            if (s != null && s.equalsIgnoreCase("true")) {
                useWebSkin = true;
            }
        }
        // The bootstrap repair and the log4j setup run only for a plain desktop launch, not for
        // Web Start or the web skin.
        if (!isWebstart() && !useWebSkin) {
            _fixIncorrectNextFile();
            _configLogger();
        }
        // Create Millennium Data Request
        String req = createServerRequest("/INITAPP");
        printStr("Sending " + req);
        // canReuse is false, so this socket is plain and is not remembered. The reply map becomes
        // the source for every server-dependent getter.
        milsock msock = new milsock(req, false);
        m_initResponse = msock.send();
        // An empty reply also covers a refused connection, because milsock then reads from an
        // empty stream; the user is told and the process exits.
        if (m_initResponse == null || m_initResponse.size() == 0) {
            showLoginFailure("Unable to connect to " + getServerIP() + " on port " + getServerPort() + ".  Please contact Innovative.");
            printStr("Error:No response to INITAPP request");
            System.exit(0);
        }
        // Stop here when the server reports that login is not allowed.
        String status = (String) m_initResponse.get("status");
        // Only an ERR_NOLOGIN error stops here; other error statuses continue with whatever the
        // reply holds. errmsg is the Object[] that milsock.send builds from a __listbegin__ list.
        if (status != null && status.equals("error")) {
            String s = (String) m_initResponse.get("error");
            if ( (s != null) && s.equals(ERR_NOLOGIN)) {
                Object errmsg[] = (Object[]) m_initResponse.get("errmsg");
                showNoLoginDialog(errmsg);
                System.exit(0);
            }
        }
        if (!isWebstart() && !useWebSkin) {
            try {
                // The whole argument map is passed as a single string made by Hashtable.toString.
                // The reply is cast to Hashtable, which is the type milsock.send returns.
                BootstrapUpdater.newInstance(new String[] {m_args.toString()}).onLoaderStart(new URL(getServerJarDir()), (Hashtable) m_initResponse);
            } catch (MalformedURLException e) {
                printStr("Invalid applet dir " + getServerJarDir());
            }
        }
        // The cache class is chosen by name to match the launch mode. Any failure leaves cache
        // null, and the login continues without remembered credentials.
        if (isWebstart()) {
            try {
                cache = (iiiLoaderCacheIF) Class.forName("com.taltalix.iiiLoaderCache").newInstance();
                cache.showCache();
                if (isSierraApp()) {
                    // m_bAutoLogin is only set further down in this method, so on a first init
                    // this test depends only on remember me.
                    if ( (cache.getRememberMe()) && (m_bAutoLogin == false)) {
                        setArg("username", cache.getUserName());
                        setArg("password", cache.getPassword());
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                cache = (iiiLoaderCacheIF) Class.forName("com.taltalix.iiiLoaderNoWebStartCache").newInstance();
                cache.showCache();
                if (isSierraApp()) {
                    if ( (cache.getRememberMe()) && (m_bAutoLogin == false)) {
                        setArg("username", cache.getUserName());
                        setArg("password", cache.getPassword());
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getServerDir() == null) {
            printStr("Server dir not found");
            // jnlp_href=http://127.0.0.1/millennium/java/webstart/...
            String serverJarDir = getServerJarDir();
            printStr("Generating server dir from " + serverJarDir + " ...");

            int start = serverJarDir.indexOf('/', "http://".length());
            int end = serverJarDir.indexOf("software", start);
            String serverDir = serverJarDir.substring(start, end) + "mil/";
            printStr("... " + serverDir);
            setServerDir(serverDir);

        }
        // These flags are fixed here and read by start(); m_bAutoLogin also changes how the Sierra
        // login panel is built.
        if (isUserRunningSierra()) {
            m_bRunSierra = true;
        }

        if (getLocalPort() > 0) {
            m_bRunLocalServer = true;
        }

        if (isUserAutoLoggedIn()) {
            m_bAutoLogin = true;
        }

        String library_name = (String)m_initResponse.get("libname");
        // The title includes libname when the reply has one ("Sierra - " followed by the library
        // name). It stays null with a local login port, since no login window is shown then.
        if (m_bRunSierra && !m_bRunLocalServer) {
            if (library_name != null) {
                sierraTitle = "Sierra - "+library_name;
            } else {
                sierraTitle = "Sierra";
            }
        }

        // parse the sierra data port and context from the init response
        if (isSierraSystem()) {
            // Empty values are ignored. Sierra data routing in insertTarget and createDataRequest
            // needs both the port and the context to be set.
            String option = (String)m_initResponse.get("mildata_port");
            if (option != null && option.equals("") == false) {
                sierra_data_port = (String)m_initResponse.get("mildata_port");
            }
            option = (String)m_initResponse.get("mildata_context");
            if (option != null && option.equals("") == false) {
                sierra_data_url_context = (String)m_initResponse.get("mildata_context");
            }
        }

        if (isViaSystem()) {
            // If this is Via, but the working dir is 'millennium', then check if
            // a dir with the name replaced by 'Via' exists. If yes, use it
            // as the working dir.

            String sWorkDir = getWorkingDir();
            int index;
            // Finds only the first "millennium", without regard to case, and replaces it: a
            // working directory of c:\millennium becomes c:\Via, which is used only if that
            // directory exists.
            if (sWorkDir != null)
                if ( (index=sWorkDir.toLowerCase().indexOf("millennium"))>-1) {
                    StringBuffer buf = new StringBuffer(sWorkDir);
                    buf.replace(index, index+("millennium").length(), "Via");
                    File dir = new File(buf.toString());
                    if (dir.exists() && dir.isDirectory()) {
                        setWorkingDir(buf.toString());
                    }
                }
        }

        // A positive max_login_attempts is applied only when both use_passpolicy and
        // dp3_passpolicy are "true". A non-numeric value keeps the default of 5 and leaves slow
        // login off.
        if (usePasspolicy()) {
            String max_login_attempts = (String)m_initResponse.get("max_login_attempts");
            String sDp3_passpolicy = (String)m_initResponse.get("dp3_passpolicy");
            if (sDp3_passpolicy != null && sDp3_passpolicy.equals("true")
                && max_login_attempts != null)
                try {
                    int nMaxTry = Integer.parseInt(max_login_attempts);
                    if (nMaxTry > 0) {
                        setMaxLoginAttempts(nMaxTry);
                        setSlowLogin(true);
                    }
                }
                catch (NumberFormatException nfe) {
                }
        }

        // Stored last, so callers of getIIILoader that run after init see a fully initialized
        // loader.
        m_IIILoader = this;
    }

    /**
     * Gives a loaded applet the hosting applet's context, URLs and active state, while answering
     * getParameter from the map built by parseResponse. resize requests are passed on to the host.
     */
    private static class AppletStubImpl implements AppletStub {
        private Applet im_applet;
        private Map im_params;

        private AppletStubImpl(Applet applet, Map params) {
            im_applet = applet;
            im_params = params;
        }

        @Override
        public void appletResize(int width, int height) {
            im_applet.resize(width, height);
        }

        @Override
        public AppletContext getAppletContext() {
            return im_applet.getAppletContext();
        }

        @Override
        public URL getCodeBase() {
            return im_applet.getCodeBase();
        }

        @Override
        public URL getDocumentBase() {
            return im_applet.getDocumentBase();
        }

        @Override
        public String getParameter(String name) {
            // The map comes from parseResponse, which starts from a copy of m_args, so startup
            // arguments are visible as parameters unless an EMBED attribute of the same name
            // overrides them.
            return (String) im_params.get(name);
        }

        @Override
        public boolean isActive() {
            return im_applet.isActive();
        }
    }

    @Override
    public void start() {
        // init() must already have run, since everything below reads the server reply.
        super.start();

        // Metal is used for non-Sierra runs and whenever the Mint setup fails.
        boolean useMetalLookAndFeel = true;
        if (m_bRunSierra && setMintLookAndFeel()) {
            useMetalLookAndFeel = false;
        }
        if (useMetalLookAndFeel) {
            try {
                UIManager.setLookAndFeel(
                    "javax.swing.plaf.metal.MetalLookAndFeel");
            }
            catch (Exception exception) {
                printStr(
                    "iiiloader: setting look and feel: caught exception");
            }
        }

        // On each desktop start, temp files whose names begin with jar_cache are deleted; failed
        // deletions are ignored.
        if (!isWebstart() && !useWebSkin) {
            // Clean up leftover jar_cache files in the temp dir.
            File tempdir = getTempDir();
            if (tempdir.exists()) {
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.startsWith("jar_cache");
                    }
                };
                String[] filenames = tempdir.list(filter);
                for (int i = 0; i < filenames.length; i++) {
                    File jarFile = new File(tempdir, filenames[i]);
                    jarFile.delete();
                }
            }
        }
        // Redirection happens after the look and feel is set and before any window is created, so
        // all later console output also reaches the log file.
        String logFile = getLogFile();
        if (logFile.length() > 0) {
            redirectIO(logFile);
        }
        // The frame is packed while empty and placed at the centered point with zero size. For
        // non-Sierra runs it is shown, so dialogs and the taskbar have an owner with an icon.
        JFrame f = new JFrame(m_bRunSierra ? "Sierra" : "LOGIN");
        if (useWebSkin) {
            f.setExtendedState(JFrame.MAXIMIZED_BOTH);
            f.setUndecorated(true);
            f.setResizable(false);
            JFrame.setDefaultLookAndFeelDecorated(false);
        }
        f.pack();
        // Center the window relative to the user's screen size.
        Point p = getCenteredPoint(f);
        f.setBounds(p.x, p.y, 0, 0);

        // Show parent frame
        if (!m_bRunSierra) {
            f.setVisible(true);
        }
        if (!m_bRunSierra) {
            // Non-Sierra icons are fetched from the server through a data request URL.
            URL logoURL = getLogoURL();
            if (logoURL != null) {
                printStr("Logo=" + logoURL);
                Image icon = Toolkit.getDefaultToolkit().getImage(logoURL);
                if (icon != null) {
                    f.setIconImage(icon);
                }
            }
        }
        else {
            // for sierra, pick the skin's image path and put the sierra icon
            // on the launching frame so the taskbar shows it
            if (loginListener != null) {
               // The listener's skin name takes precedence; the cache's remembered skin is used
               // only when no listener is set. A skin named default leaves the image path
               // unchanged.
               String skin = loginListener.onGetSierraSkinName();
               if(skin != null && !skin.equals("default") && !SIERRA_IMAGE_PATH.endsWith("_" + skin + "/")){
                  StringBuffer buf = new StringBuffer();
                  // Turns ".../misc/" into ".../misc_<skin>/". The path is static and rewritten in
                  // place, so a second start with the same skin leaves it as it is.
                  int pos = SIERRA_IMAGE_PATH.lastIndexOf("/");
                  buf.append(SIERRA_IMAGE_PATH.substring(0, pos));
                  buf.append("_" + skin + "/");
                  SIERRA_IMAGE_PATH = buf.toString();
                  // Skins switch text to black and field borders to grey (179, 179, 179);
                  // getControlPanel reads these statics when it builds the fields.
                  SIERRA_TEXT_COLOR = Color.black;
                  SIERRA_FIELD_BORDER_COLOR =  new Color(179, 179, 179);
               }
            }
            else if (getIIILoaderCache() != null) {
               // Same rewrite as above, driven by the skin stored in the loader cache.
               String skin = getIIILoaderCache().getSkin();
               if(skin != null && !skin.equals("default") && !SIERRA_IMAGE_PATH.endsWith("_" + skin + "/")){
                  StringBuffer buf = new StringBuffer();
                  int pos = SIERRA_IMAGE_PATH.lastIndexOf("/");
                  buf.append(SIERRA_IMAGE_PATH.substring(0, pos));
                  buf.append("_" + skin + "/");
                  SIERRA_IMAGE_PATH = buf.toString();
                  SIERRA_TEXT_COLOR = Color.black;
                  SIERRA_FIELD_BORDER_COLOR =  new Color(179, 179, 179);
               }
            }
            // The Sierra frame stays hidden, but its icon is still set, from the image path that
            // may have just been rewritten.
            f.setIconImage(getSierraFavicon());
        }
        m_parent = f;

        // checkJRE returns false after an upgrade attempt or when a required version was declined,
        // and no login takes place then.
        if (!checkJRE()) {
           return;
        }
        else if (m_bRunSierra && !m_bRunLocalServer) {
            // Sierra without a local login port shows the login window. The credentials then
            // arrive through the panel's event, not through this method.
            displaySierraLoginScreen();
            // Auto-login presses the login button in code; the panel was built with the auto-login
            // name and locked fields.
            if (m_bAutoLogin && this.sierraDialog != null) {
                // patron-only sierra client automatically trigger login process
                SierraLoginPanel loginPanel = this.sierraDialog.getPanel();
                if (loginPanel != null && loginPanel.getLoginButton() != null) {
                    loginPanel.getLoginButton().doClick();
                }
            }
        }
        else {
            // All other runs log in through dialogs, or through the local port, and load the
            // applet directly.
            String sURL = launchServer();
            // A null URL covers a cancelled dialog, a failed login and an unanswered server alike;
            // all get the same message and exit.
            if (sURL == null) {
                setArg("password", "");
                setArg("initials", "");
                setArg("initpass", "");
                setArg("acctunit", "0");
                showAllFailed();
                doExit(null);
            }
            String result = connectToServer(sURL);
            // Only the no-license result is handled here. ERR_UNKNOWN from a failed class load
            // returns quietly, and start() ends.
            if (result != null && result.equals(ERR_NO_LICENSE)) {
                setArg("password", "");
                setArg("initials", "");
                setArg("initpass", "");
                setArg("acctunit", "0");
                showConnectFailed("Server Connection Aborted", ERR_NO_LICENSE_MESSAGE);
                doExit(null);
            }
        }
    }

    /**
     * An existing log is deleted so each run starts a fresh file, which the append streams below
     * then create. If a new file cannot be created, output is left unredirected.
     */
    private void redirectIO(String sLogFile) {
        File logFile = new File(System.getProperty("user.dir"), sLogFile);
        if (logFile.exists()) {
            printStr("logFile exists");
            logFile.delete();
        }
        else {
            try {
                logFile.createNewFile();
            }
            catch (IOException e) {
                printStr("IOException failed to create log file " + sLogFile);
                return;
            }
        }
        // Keeps the console stream, so the overriding println can still reach it after
        // System.setOut replaces it.
        final PrintStream stdout = System.out;
        PrintStream logStream = null;

        try {
            // Both streams append to the same file through separate buffers, each flushed at every
            // line so the file keeps up with the console. Only println(String) is echoed to the original
            // console; other print calls go only to the file.
            logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile.getAbsolutePath(),
                true)), true) {
                public void println(String s) {
                    stdout.println(s);
                    super.println(s);
                }
            };
        }
        catch (FileNotFoundException e) {
            printStr(e.getMessage());
            // ignore: log file gets created above
        }
        if (logStream != null) {
            System.setOut(logStream);
        }

        // stderr gets the same treatment: it is captured before replacement and written to the
        // same file through its own buffer.
        final PrintStream stderr = System.err;
        PrintStream logStreamErr = null;
        try {
            logStreamErr = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile.getAbsolutePath(),
                true)), true) {
                public void println(String s) {
                    stderr.println(s);
                    super.println(s);
                }
            };
        }
        catch (FileNotFoundException e) {
            printStr(e.getMessage());
            // ignore: log file gets created above
        }
        if (logStreamErr != null) {
            System.setErr(logStreamErr);
        }

    }

    /**
     * Both images load from the class path under SIERRA_IMAGE_PATH, so a skin rewrite in start()
     * changes which files are used.
     */
    private Image getSierraImage() {
        return Toolkit.getDefaultToolkit().getImage(getClass().getResource(SIERRA_IMAGE_PATH +
            SIERRA_LOGO_GLOW_IMAGE));
    }

    private Image getSierraFavicon() {
        return Toolkit.getDefaultToolkit().getImage(getClass().getResource(SIERRA_IMAGE_PATH +
            SIERRA_SMALL_IMAGE));
    }

    /**
     * Sierra runs use icons.sierra/sierra_small.png, Via systems icons/via.gif and all others
     * icons/millennium.gif, each under the server directory. A malformed URL returns null, and
     * start() then keeps the default icon.
     */
    private URL getLogoURL() {
        StringBuffer buf = new StringBuffer();
        buf.append(getServerDir());

        // If this is Via, fetch via.gif instead of millennium.gif
        if (isUserRunningSierra()) {
            buf.append("icons.sierra/sierra_small.png");
        }
        else {
            buf.append("icons/");
            if (isViaSystem()) {
                buf.append("via.gif");
            }
            else {
                buf.append("millennium.gif");
            }
        }
        String sURL = createDataRequest(buf.toString());
        URL url = null;
        try {
            url = new URL(sURL);
        }
        catch (MalformedURLException murle) {
            printStr("Error:Invalid logo URL " + sURL);
        }

        return url;
    }

    /**
     * Registered under a fixed name. A second loader in the same JVM hits an already registered
     * name, which is only printed.
     */
    private void registerLoginTimingMbean() {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(
                    new LoginTiming(),
                    new ObjectName("com.taltalix:type=LoginTiming")
            );
        } catch (Throwable t) {
            System.err.println("Failed to register LoginTiming JMX bean: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Returns a proxy to the registered bean, or null for the web skin or on a lookup error;
     * callers skip the timing call on null.
     */
    private LoginTimingMBean getLoginTiming() {
        if (useWebSkin) {
            return null;
        }
        LoginTimingMBean loginTiming = null;
        try {
            loginTiming = JMX.newMBeanProxy(
                    ManagementFactory.getPlatformMBeanServer(),
                    new ObjectName("com.taltalix:type=LoginTiming"),
                    LoginTimingMBean.class);
        } catch (Throwable t) {
            System.err.println("Failed to retrieve LoginTiming JMX bean: " + t);
            t.printStackTrace();
        }
        return loginTiming;
    }

    /**
     * Paired with markLoginSubmitted around each login prompt; both also append a line to the
     * startup log.
     */
    private void markLoginPresented() {
        LoginTimingMBean loginTiming = getLoginTiming();
        if (loginTiming != null) {
            try {
                loginTiming.loginPresented();
            } catch (Throwable t) {
                System.err.println("Failed to execute operation on LoginTiming JMX bean: " + t);
                t.printStackTrace();
            }
        }
        appendEntryToStartupLog("PRESENTLOGIN");
    }

    private void markLoginSubmitted() {
        LoginTimingMBean loginTiming = getLoginTiming();
        if (loginTiming != null) {
            try {
                loginTiming.loginSubmitted();
            } catch (Throwable t) {
                System.err.println("Failed to execute operation on LoginTiming JMX bean: " + t);
                t.printStackTrace();
            }
        }
        appendEntryToStartupLog("SUBMITLOGIN");
    }

    private void appendEntryToStartupLog(String type) {
        appendEntryToStartupLog(System.currentTimeMillis(), type);
    }

    /**
     * Each line holds the runtime name with ':' turned into '_', the time in milliseconds and the
     * event type, joined by ':', e.g. "1234@box:<millis>:PRESENTLOGIN". Replacing colons in the
     * name keeps ':' free as the field separator.
     */
    private void appendEntryToStartupLog(long at, String type) {
        File file;
        String filename = System.getProperty(LOG_FILE_NAME_PROP, LOG_FILE_NAME);
        if (filename.isEmpty()) {
            System.out.println("Startup log not configured; no logging will be done");
            return;
        }
        if (useWebSkin) {
            System.out.println("Sierra web ignoring '" + LOG_FILE_NAME_PROP + "' setting: " + filename);
            return;
        } else {
            file = new File(filename);
        }
        // Checks run in this order: empty name, web skin, existing file not writable, size limit.
        // Any of them skips the entry with a note on the console.
        if (file.exists() && !file.canWrite()) {
            System.out.println(String.format("Cannot write to %s; no logging will be done", file.getAbsolutePath()));
            return;
        }
        if (file.length() >= LOG_MAX_SIZE) {
            System.out.println(String.format("%s is too large (nobody's clearing it?); no logging will be done", file.getAbsolutePath()));
            return;
        }
        String line = ManagementFactory.getRuntimeMXBean().getName().replace(':', '_') + ':' + at + ':' + type;
        // Each entry opens its own appending writer; errors are printed and never stop startup.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
            writer.append(line);
            writer.newLine();
            writer.close();
        } catch (Throwable t) {
            System.err.println("Failed to append to " + file.getAbsolutePath() + ": " + t);
            t.printStackTrace();
        }
    }

    /**
     * Starts the Sierra client from the given init response.
     * @param initResponse Map
     * @param newUsername String
     * @param newPassword String
     * @param app JApplet that gets the server parameters, or null to show the login screen
     * @return false if the login fails or no license is available
     */
    public boolean startSierraApp(Map initResponse, String newUsername, String newPassword, JApplet app) {
        // Replaces the stored reply with the caller's map. The data port and context are
        // overwritten only by non-empty values, so earlier values otherwise survive.
        m_initResponse = initResponse;
        String option = (String)m_initResponse.get("mildata_port");
        if (option != null && option.equals("") == false) {
            sierra_data_port = (String)m_initResponse.get("mildata_port");
        }
        option = (String)m_initResponse.get("mildata_context");
        if (option != null && option.equals("") == false) {
            sierra_data_url_context = (String)m_initResponse.get("mildata_context");
        }
        // Without an applet, the login window is shown and the method returns true at once.
        if (app == null) {
            displaySierraLoginScreen();
        }
        else {
            // With an applet, login runs with the given credentials, the returned URL is read over
            // the remembered socket, and the parsed parameters become the applet's stub.
            Map map = launchServerFromSplashPanel(newUsername, newPassword);
            if (map == null || map.get("url") == null) {
                return false;
            }
            String url=(String)map.get("url");
            milsock msock = new milsock(url, true);
            List response = msock.readVector();
            if( isNoLicenseError(response)){
                return false;
            }
            Map<String, String> params = parseResponse(m_args, response);
            if (app != null) {
                app.setStub(new AppletStubImpl(this, params));
            }
        }

        return true;
    }

    /**
     * Returns status ok with url; or status error with error_type and, where known, error_cause or
     * end_login; or null when the server did not answer, sent no status, sent ok without a url, or
     * reported ERR_FATAL or an unlisted error. Setting program to sierra also affects later login
     * requests.
     */
    public Map launchServerFromSplashPanel(String newUsername, String newPassword) {
        Map map = new Hashtable();
        setArg("username", newUsername);
        setArg("password", newPassword);
        setArg("program", "sierra");

        Map response = sendSierraLoginRequest();
        if (response == null) {
            return null;
        }

        String sStatus = (String) response.get("status");

        if (sStatus != null) {
            if (sStatus.equals("ok")) {
                String sLaunchApp = (String) response.get("launchapp");

                if (sLaunchApp != null) {
                    printStr("Saving launch app = " + sLaunchApp);
                    System.setProperty("iii.launchapp", sLaunchApp);
                }

                String sURL = (String) response.get("url");

                if (sURL == null) {

                    return null;
                }

                // replace the host in the returned url with the server ip
                StringBuffer buf = new StringBuffer(sURL);
                int start = buf.indexOf("://") + "://".length();
                int end = sURL.indexOf(':', start);
                buf.replace(start, end, getServerIP());
                map.put("status", "ok");
                map.put("url", buf.toString());
                return map;
            }
            else if (sStatus.equals(FAIL)) {
                // A fail with any other reason keeps that reason as error_cause and falls through
                // to the error checks below. Those then overwrite error_type with the error key,
                // or with UNKNOWN when there is none.
                String reason = (String)response.get("reason");
                map.put("status", "error");
                map.put(ERROR_TYPE, FAIL);

                if (reason != null) {
                    map.put(ERROR_CAUSE, reason);
                    if (reason.equals(NO_MORE_USERS)) {
                        map.put("error", NO_MORE_USERS);
                        map.put(ERROR_TYPE, NO_MORE_USERS);
                        return map;
                    }
                }
            }

            String sError = (String) response.get("error");
            map.put("status", "error");
            if (sError == null) {
                map.put(ERROR_TYPE, ERR_UNKNOWN);
                return map;
            }

            // Each username error adds to the static attempt counter, which nothing here resets.
            // With slow login on and a maximum of 5, the sixth failure adds end_login.
            if (sError.equals(ERR_USERNAME)) {
                map.put(ERROR_TYPE, ERR_USERNAME);
                map.put(ERROR_CAUSE, "Incorrect username and password.");
                m_nLoginAttempts++;
                if (m_bSlowLogin && m_nLoginAttempts > m_nMaxLoginAttempts) {
                    map.put(END_LOGIN, "You failed to log in after " +
                        m_nMaxLoginAttempts + " attempts.");
                    System.out.println("Failed to log in after " +
                        m_nMaxLoginAttempts + " attempts.");
                    return map;
                }



                return map;
            }
            else if (sError.equals(ERR_NOTSIERRA)) {
                String username = getArg("username");
                if (username == null) {
                    username = "Login";
                }
                map.put(ERROR_TYPE, ERR_NOTSIERRA);
                map.put(ERROR_CAUSE, username + " is not a Sierra login");
                return map;
            }
            else if (sError.equals(ERR_NOLOGIN)) {
                // errmsg may be an Object[] from a list reply rather than a String.
                map.put(ERROR_TYPE, ERR_NOLOGIN);
                if (response.get("errmsg") != null) {
                    map.put(ERROR_CAUSE, response.get("errmsg"));
                }
                else {
                    map.put(ERROR_CAUSE,
                        "Login unavailable at this time.");
                }
                return map;
            }
            else if (sError.equals(ERR_ACCTUNIT)) {
                map.put(ERROR_TYPE, ERR_ACCTUNIT);
                if (response.get("errmsg") != null) {
                    map.put(ERROR_CAUSE, response.get("errmsg"));
                }
                else {
                    map.put(ERROR_CAUSE,
                        ERR_ACCOUNT_UNIT);
                }
                return map;
            }
            else if (sError.equals(ERR_FATAL)) {
            }
        }

        // Reached for a missing status, ERR_FATAL or any unlisted error; the login dialog shows a
        // null result as no response from the server.
        return null;
    }

  /**
   * This class is used to fetch a JAR file in the background
   */
  private class UpdateJarTask extends SwingWorker<URL, String> {

    /**
     * Inside the task, the cache field hides the enclosing class's static loader cache.
     */
    private String name;
    private JarCache cache;

    /**
     * Constructor : this worker task is instantiated to get a jar file required for the system to run
     * 
     * @param jarCache
     *          - the <code>JarCache</code> to load the file from
     * @param jarName
     *          - the name of the JAR file to be downloaded.
     */
    public UpdateJarTask(JarCache jarCache, String jarName) {
      this.cache = jarCache;
      this.name = jarName;
    }

    /**
     * This method is called by the <code>SwingWorker</code> object to download the JAR file.
     * 
     * @return
     *          - the <code>URL</code> of the downloaded JAR file.
     */
    public URL doInBackground() {
      URL url = null;
      try {
        // An IOException ends the whole JVM with status 1 from the worker thread. Otherwise the
        // URL is returned, possibly null, to whoever waits in get().
        url = cache.getLocalFileURL(name);
      } catch (IOException e) {
        printStr(e.getMessage());
        exit(1);
      }
      return url;
    }
  }
	  
  /**
   * Obtain the server URL
   * 
   * @return
   *          - String: containing the server URL
   */
  private String launchServer() {
  	// With a local login port no login is sent; the SENDAPPLET URL on that port is returned
  	// directly.
  	if (getLocalPort() > 0)
    {
      StringBuffer buf = new StringBuffer();
      buf.append("http://");
      buf.append(getServerIP());
      buf.append(':');
      buf.append(getLocalPort());
      buf.append("/SENDAPPLET");
      return (buf.toString());
    }
  	
    // These flags make every prompt after the first one show an error message before the dialog
    // reopens.
    boolean bShowUsernameErrMsg = false;
    boolean bShowInitialsErrMsg = false;
    // Loops until the server accepts, the user cancels a prompt, or an error ends the login. Each
    // pass sends the current arguments, which the dialogs update.
    while (true) {
      Map response = sendLoginRequest();
      if (response == null)
        return null;

      String sStatus = (String) response.get("status");
      if (sStatus == null)
        return null;

      if (sStatus.equals("ok")) {
        // launchapp is saved in the iii.launchapp system property unless its first word is
        // miltoolbar: "miltoolbar -x" is not saved, "other -x" is.
        String sLaunchApp = (String) response.get("launchapp");
        if (sLaunchApp != null) {
          String sProgram = sLaunchApp;
          int index = sProgram.indexOf(' ');
          if (index > 0)
            sProgram = sProgram.substring(0, index);
          if (sProgram.equals("miltoolbar") == false) {
            printStr("Saving launch app = " + sLaunchApp);
            System.setProperty("iii.launchapp", sLaunchApp);
          } else {
            printStr("Not saving launch app " + sLaunchApp);
          }
        }
        String sURL = (String) response.get("url");
        if (sURL == null)
          return null;
        // Same host swap as in launchServerFromSplashPanel; the returned URL must carry a port.
        StringBuffer buf = new StringBuffer(sURL);
        int start = buf.indexOf("://") + "://".length();
        int end = sURL.indexOf(':', start);
        buf.replace(start, end, getServerIP());
        return (buf.toString());
      } else if (sStatus.equals(FAIL)) {
        String reason = (String) response.get("reason");
        if (reason != null)
          showLoginFailure(reason);
        return null;
      } else {
        String sError = (String) response.get("error");
        if (sError == null)
          return null;

        if (sError.equals(ERR_USERNAME)) {
            // With slow login and the default maximum of 5, the sixth username error shows a
            // message and ends the process.
            m_nLoginAttempts++;
            if (m_bSlowLogin && (m_nLoginAttempts > m_nMaxLoginAttempts)) {
              showLoginFailure("You failed to log in after " + m_nMaxLoginAttempts + " attempts.");
              System.out.println("Failed to log in after " + m_nMaxLoginAttempts + " attempts.");
              doExit(null);
            }
          if (bShowUsernameErrMsg)
            showLoginFailure("Incorrect username and password");
          if (showUsernameDialog())
            bShowUsernameErrMsg = true;
          else
            return null;
        } else if (sError.equals(ERR_INITIALS)) {
          if (bShowInitialsErrMsg)
            showLoginFailure("Incorrect initials and password");
          if (showInitialsDialog())
            bShowInitialsErrMsg = true;
          else
            return null;
        } else if (sError.equals(ERR_ACCTUNIT)) {
          // A Millennium program inside a Sierra environment cannot choose a unit, so the login
          // fails instead of prompting.
          if (isUserRunningMillenniumInASierraEnvironment()) {
            showLoginFailure(ERR_ACCOUNT_UNIT);
            return null;
          }
          // maxunit must be a number; a missing or non-numeric value throws out of the loop.
          String sMaxUnit = (String) response.get("maxunit");
          if (showAcctunitDialog(Integer.parseInt(sMaxUnit)) == false)
            return null;
        } else if (sError.equals(ERR_NOTMIL) || sError.equals(ERR_NOTSIERRA)) {
          String username = getArg("username");
          if (username == null)
            username = "Login";
          StringBuffer buf = new StringBuffer();
          buf.append(username);

          // The message names the system type, testing Via first, then Sierra, otherwise
          // Millennium.
          if (isViaSystem())
            buf.append(" is not a Via login");
          else
          if (isSierraSystem())
          	buf.append(" is not a Sierra login");
          else
            buf.append(" is not a Millennium login");

          showLoginFailure(buf.toString());

          if (showUsernameDialog())
            bShowUsernameErrMsg = true;
          else
            return null;
        } else if (sError.equals(ERR_NOLOGIN)) {
          showNoLoginDialog((Object[]) response.get("errmsg"));
          // Re-login is not supported.
          System.exit(0);
        } else if (sError.equals(ERR_FATAL)) {
          // TODO - tell user what's happening
          return null;
        } else {
          return null;
        }
      }
    }
  }

  /**
   * Unlike sendLoginRequest, no toolbar flag or default program is added. program and appjar are
   * passed when present; the request may use TLS, and its socket is remembered.
   */
  private Hashtable sendSierraLoginRequest() {
    Map postArgs = new Hashtable();
    String req = createLoginRequest(postArgs);

    String sProgram = getArg("program");
    if (sProgram != null)
      postArgs.put("program", mapSpecial(sProgram));

    String sAppJar = getArg("appjar");
    if (sAppJar != null)
      postArgs.put("appjar", sAppJar);

    milsock sock = new milsock(req, postArgs, true);
    return sock.send();
  }

  /**
   * The toolbar flag is always sent. When no program is given, the control bar is enabled and no
   * local port is set, miltoolbar is requested by default.
   */
  private Hashtable sendLoginRequest() {
    Map postArgs = new Hashtable();
    String req = createLoginRequest(postArgs);
    postArgs.put("toolbar", String.valueOf(isControlBarEnabled()));

    String sProgram = getArg("program");
    if (sProgram == null && isControlBarEnabled() && getLocalPort() == 0)
      sProgram = "miltoolbar";
    if (sProgram != null)
      postArgs.put("program", mapSpecial(sProgram));

    String sAppJar = getArg("appjar");
    if (sAppJar != null)
      postArgs.put("appjar", sAppJar);

    milsock sock = new milsock(req, postArgs, true);
    return sock.send();
  }

  /**
   * Show the user name dialog
   * 
   * @return
   *          - <code>true</code> if the user confirmed the dialog
   */
  private boolean showUsernameDialog() {
    // The label mnemonic is u; the username and password arguments change only when OK is chosen.
    return showOverrideDialog("Enter Login and Password", "Username", 'u', null, "username", "password");
  }

  /**
   * Show the initials dialog
   * 
   * @return
   *          - <code>true</code> if the user confirmed the dialog
   */
  private boolean showInitialsDialog() {
    List messages = new Vector(3);
    messages.add("Enter initials and password to set");
    messages.add("the accounting/serials unit for");
    messages.add("this session.");
    return showOverrideDialog("Enter Initials and Password", "Initials", 'i', messages, "initials", "initpass");
  }

  /**
   * Returns true only for OK, and both texts are then stored, even if empty. The pane's dialog is
   * modal, so show() blocks until a button press or a close sets the value.
   */
  private boolean showOverrideDialog(String sTitle, String sLabel, char labelMnemonic, List messages, String nameArg, String passwordName) {
    // Enter in a field moves focus to the next component instead of closing the dialog.
    KeyListener enterNext = new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          if (e.getSource() instanceof Component) {
            FocusManager fm = FocusManager.getCurrentManager();
            if (fm != null)
              fm.focusNextComponent((Component) e.getSource());
            e.consume();
          }
        }
      }
    };
    // Selecting all text on focus lets a prefilled value be typed over.
    FocusListener fieldSelect = new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        ((JTextField) e.getSource()).selectAll();
      }
    };

    JPanel panel = new JPanel(new GridBagLayout());
    JTextField nameFld = new JTextField(10);
    nameFld.setText(getArg(nameArg));
    nameFld.addFocusListener(fieldSelect);
    nameFld.addKeyListener(enterNext);
    panel.add(nameFld, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 3, 10), 0, 0));
    JLabel label = new JLabel(sLabel + ":");
    label.setDisplayedMnemonic(labelMnemonic);
    label.setLabelFor(nameFld);
    panel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 3, 5), 0, 0));
    JPasswordField passwordFld = new JPasswordField(10);
    passwordFld.setText(getArg(passwordName));
    passwordFld.addFocusListener(fieldSelect);
    passwordFld.addKeyListener(enterNext);
    panel.add(passwordFld, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 10), 0, 0));
    label = new JLabel("Password:");
    label.setDisplayedMnemonic('p');
    label.setLabelFor(passwordFld);
    panel.add(label, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 10, 5), 0, 0));

    // Message lines come first and the field panel last in the pane's content array.
    int msgcnt = (messages != null) ? messages.size() : 0;
    Object[] elements = new Object[msgcnt + 1];
    for (int i = 0; i < msgcnt; i++)
      elements[i] = messages.get(i);
    elements[msgcnt] = panel;

    final JButton okBtn = new JButton("OK");
    okBtn.setMnemonic('o');
    okBtn.setActionCommand("OK");
    registerButtonKeyboardActions(okBtn);
    final JButton cancelBtn = new JButton("CANCEL");
    cancelBtn.setMnemonic('c');
    cancelBtn.setActionCommand("CANCEL");
    registerButtonKeyboardActions(cancelBtn);
    Object[] options = {okBtn, cancelBtn};

    // nameFld is the initial value, so selectInitialValue puts focus in the name field.
    final JOptionPane pane = new JOptionPane(elements, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, nameFld);
    AbstractAction ac = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // Each button stores itself as the pane's value, which closes the dialog built by
        // createDialog.
        pane.setValue(e.getSource());
      }
    };
    okBtn.addActionListener(ac);
    cancelBtn.addActionListener(ac);
    pane.selectInitialValue();

    JDialog dialog = pane.createDialog(m_parent, sTitle);
    Point p = getCenteredPoint(dialog);
    dialog.setLocation(p.x, p.y);
    dialog.pack();
    if (useWebSkin == false)
      dialog.setResizable(true);
    // Timing brackets the modal show: presented just before the dialog opens, submitted right
    // after it closes, whichever way it was closed.
    markLoginPresented();
    dialog.show();
    markLoginSubmitted();
    Object selectedValue = pane.getValue();
    unregisterButtonKeyboardActions(okBtn);
    unregisterButtonKeyboardActions(cancelBtn);
    // Compared by identity, so closing the window, which leaves a different value, counts as
    // cancel.
    if (selectedValue == okBtn) {
      setArg(nameArg, nameFld.getText());
      setArg(passwordName, passwordFld.getText());
      return true;
    }
    return false;
  }

  /**
   * Show the accounting unit dialog
   * @param maxUnit
   *          - the <code>int</code> number of accounting units to choose from
   * @return
   *          - <code>true</code> if the user confirmed a unit
   */
  private boolean showAcctunitDialog(int maxUnit) {
    // Returns true only when a unit was confirmed with OK, a double-click or Enter. The stored
    // acctunit is the one-based row, so the third row gives 3.
    final JButton okBtn = new JButton("OK");
    registerButtonKeyboardActions(okBtn);
    final JButton cancelBtn = new JButton("CANCEL");
    registerButtonKeyboardActions(cancelBtn);
    Object[] options = {okBtn, cancelBtn};

    final JList list = new JList();
    list.setBorder(BorderFactory.createLoweredBevelBorder());
    // Rows read "1" to maxUnit. With maxUnit 0 the list is empty, the initial selection is
    // skipped, and OK would store 0.
    Vector v = new Vector(maxUnit);
    for (int i = 0; i < maxUnit; ++i)
      v.add(String.valueOf(i + 1));
    list.setListData(v);
    list.setSelectedIndex(0);
    Object[] elements = {"Enter Accounting/Serials Unit", list};

    final JOptionPane pane = new JOptionPane(elements, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, list);
    list.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (e.getClickCount() == 2)
          pane.setValue(options[0]);
      }
    });

    AbstractAction ac = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        pane.setValue(e.getSource());
      }
    };
    okBtn.addActionListener(ac);
    cancelBtn.addActionListener(ac);
    pane.selectInitialValue();

    final JDialog dialog = pane.createDialog(m_parent, "Enter Accounting/Serials Unit");
    Point p = getCenteredPoint(dialog);
    dialog.setLocation(p.x, p.y);
    // Enter in the list chooses OK and closes the dialog directly.
    list.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          pane.setValue(okBtn);
          if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
          }
        }
      }
    });
    // Closing the window saves its geometry to the loader cache on the desktop and counts as
    // cancel.
    dialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        if (useWebSkin == false && getIIILoaderCache() != null) {
          getIIILoaderCache().setLocation(e.getWindow().getLocation());
          getIIILoaderCache().setSize(e.getWindow().getSize());
          getIIILoaderCache().saveCache();
        }
        pane.setValue(options[1]);
      }
    });
    dialog.pack();
    if (useWebSkin == false)
      dialog.setResizable(true);
    markLoginPresented();
    dialog.show();
    markLoginSubmitted();
    Object selectedValue = pane.getValue();
    unregisterButtonKeyboardActions(okBtn);
    unregisterButtonKeyboardActions(cancelBtn);
    if (selectedValue == okBtn) {
      int acctunit = list.getSelectedIndex() + 1;
      setArg("acctunit", String.valueOf(acctunit));
      return true;
    }
    return false;
  }

  /**
   * Show a message that login is unavailable
   * 
   * @param message
   *            - the message lines to show, or <code>null</code> for a default message
   */
  private void showNoLoginDialog(Object[] message) {
    // Each element of message is shown on its own line; null falls back to a single default line.
    if (message == null)
      message = new String[]{"Login unavailable at this time."};
    System.out.println("Login Unavailable. " + Arrays.toString(message));
    JOptionPane.showMessageDialog(m_parent, message, "Login Unavailable", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Show the login failed message
   * @param reason
   *            - the <code>String</code> containing the reason for the login failure
   */
  private void showLoginFailure(String reason) {
    System.out.println("Login Failed. " + reason);
    JOptionPane.showMessageDialog(m_parent, reason, "Login Failed", JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Show the failed message
   */
  private void showAllFailed() {
    System.out.println("Login Failed. Could not connect to server");
    JOptionPane.showMessageDialog(m_parent, "Could not connect to server", "Login Failed", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Show the connection failed message
   * @param title
   *            - The <code>String</code> containing the title of the message to be shown
   * @param msg
   *            - The <code>String</code> containing the message to be shown
   */
  private void showConnectFailed(String title, String msg) {
    JOptionPane.showMessageDialog(m_parent, msg, title, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Registers button keyboard actions
   * 
   * @param button
   *          - The <code>JButton</code> containing the component to be registered
   */
  private void registerButtonKeyboardActions(JButton button) {
    // Pressing Enter arms and presses the focused button, and releasing it unpresses the button,
    // which in a Swing button model fires the action. So Enter clicks whichever button has focus.
    button.registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ButtonModel model = ((JButton) e.getSource()).getModel();
        model.setArmed(true);
        model.setPressed(true);
      }

    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_FOCUSED);

    button.registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ButtonModel model = ((JButton) e.getSource()).getModel();
        model.setPressed(false);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), JComponent.WHEN_FOCUSED);
  }

  /**
   * Unregister the button keyboard actions
   * @param button
   *          - the <code>JButton</code> containing the button to be unregistered
   */
  private void unregisterButtonKeyboardActions(JButton button) {
    // Removes both Enter bindings added by registerButtonKeyboardActions.
    button.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false));
    button.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true));
  }

  /**
   * Connect to the server URL
   * 
   * @param sURL
   *            - The <code>String</code> containing the server URL
   * @return
   *            - <code>null</code> if the applet was started, otherwise an error code
   */
  public String connectToServer(String sURL) {
    // Returns null on success, ERR_NO_LICENSE for a license shortage, and ERR_UNKNOWN when loading
    // or starting the applet throws. A missing code attribute or a failed jar fetch exits the JVM
    // instead.
    printStr("Connecting to " + sURL + " ...");
    // canReuse is true, so the request uses TLS when the server offers it and the socket is
    // remembered.
    milsock sock = new milsock(sURL, true);
    List response = sock.readVector();
    if (isNoLicenseError(response))
      return (ERR_NO_LICENSE);

    Map params = parseResponse(m_args, response);
    if (loginListener != null)
      loginListener.onConnectedToServer(params);

    // The code attribute names the applet class; ".class" and anything after it is cut, so
    // "a.Main.class" gives a.Main.
    String sClassName = stripQuotes((String) params.get("code"));
    if (sClassName == null) {
      printStr("Error:Class name not present");
      exit(1);
    }

    int index = sClassName.indexOf(".class");
    if (index > -1) {
      sClassName = sClassName.substring(0, index);
    }
    printStr("App = " + sClassName);

    URL[] jarURLs = null;

    if (isWebstart()) {
      jarURLs = new URL[0]; // the Web Start class loader, the parent, holds the applet jars

    } else if (useWebSkin) {
      // do nothing. URLClassloader isn't needed when loading applet as a web
      // skin.
    } else {
      if (isUseClasspath()) {
        // Class path entries are split on ';' only, and an entry of "." plus the separator maps to
        // user.dir. An entry that fails to convert leaves a null slot.
        String[] path = System.getProperty("java.class.path").split(";");

        jarURLs = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
          String sPathElem = path[i];
          if (sPathElem.equals("." + File.separator))
            sPathElem = System.getProperty("user.dir");
          try {
            jarURLs[i] = new File(sPathElem).toURL();
          } catch (MalformedURLException e) {
            printStr(e.toString());
            e.printStackTrace();
          }
        }
      } else {
        Timer keepaliveTimer = null;
        // Only a non-Sierra SENDAPPLET URL gets a keepalive: SENDAPPLET is replaced by
        // target=keepalive and that URL is requested every 300000 ms (five minutes) while the jars
        // load; the timer is stopped below.
        if ((m_bRunSierra == false) && (sURL.indexOf("/SENDAPPLET") > -1)) {
          index = sURL.indexOf("/SENDAPPLET");
          final int end = index + "/SENDAPPLET".length();
          StringBuffer buf = new StringBuffer(sURL);
          buf.replace(index, end, "/target=keepalive");
          final String sKeepaliveURL = buf.toString();
          printStr("Starting keepalive for URL:" + sKeepaliveURL);
          keepaliveTimer = new Timer(300000, new ActionListener() {
           
            public void actionPerformed(ActionEvent e) {
              printStr("Sending keepalive...");
              milsock sock = new milsock(sKeepaliveURL, true);
              sock.readVector();
            }
          });
          keepaliveTimer.setRepeats(true);
          keepaliveTimer.start();
        }

        // The reply must carry a codebase. A trailing '/' is removed before the jar cache appends
        // names to it.
        File workingDir = new File(getWorkingDir());
        String codebase = (String) params.get("codebase");
        // Chop trailing '/' of codebase if present.
        if (codebase.endsWith("/"))
          codebase = codebase.substring(0, (codebase.length() - 1));
        JarCache cache = new JarCache(this, workingDir, codebase);
        String sJarMap = getJarMap();
        if (sJarMap.length() > 0) {
          File jarMap = new File(workingDir, sJarMap);
          if (jarMap.exists())
            cache.setJarMap(jarMap);
        }

        // A list already set by UpdateJars is kept; otherwise the names from the archive attribute
        // are used.
        if (jarNames == null) {
          jarNames = (String[]) params.get("jars");
        }

        if (m_bRunSierra) {
          // A new install fetches each jar through a worker and waits for it in a spin loop. The
          // marker file is removed once every jar is fetched, so the next start takes the plain
          // path below.
          if (isNewInstall()) {
            Vector<URL> urls = new Vector<URL>();

            for (int i = 0; i < jarNames.length; i++) {
              UpdateJarTask worker = new UpdateJarTask(cache, jarNames[i]);

              worker.execute();
              while (worker.getState() != SwingWorker.StateValue.DONE) {
                // If state is not yet done, then continue waiting; otherwise it
                // will fall through
              }

              try {
                URL url = worker.get();
                urls.add(url);
                if ((sierraDialog != null) && (sierraDialog.getPanel() != null) && sierraDialog.getPanel().isVisible()) {
                  // Names the jar just finished; shown only while the login panel is visible.
                  sierraDialog.getPanel().displayMessage("Downloading the " + jarNames[i], false, true);
                }
              } catch (InterruptedException e) {
               
                e.printStackTrace();
                exit(1);
              } catch (ExecutionException e) {
               
                e.printStackTrace();
                exit(1);
              }
            }

            jarURLs = new URL[urls.size()];
            for (int i = 0; i < urls.size(); i++) {
              jarURLs[i] = urls.get(i);
            }
            File cacheDir = new File(getWorkingDir(), "jarcache");
            File newInstallFile = new File(cacheDir, "newInstall.txt");
            newInstallFile.delete();
          } else {
            Vector<URL> urls = new Vector<URL>();
            // An existing install resolves each jar directly; a jar that fails is printed and left
            // out of the class path.
            for (int i = 0; i < jarNames.length; i++) {
              URL url;
              try {
                url = cache.getLocalFileURL(jarNames[i]);
                urls.add(url);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            jarURLs = new URL[urls.size()];
            for (int i = 0; i < urls.size(); i++) {
              jarURLs[i] = urls.get(i);
            }
          }
        } else {
          try {
            // Non-Sierra runs resolve all jars in one call and exit on failure.
            jarURLs = cache.getLocalFileURLs(jarNames);
          } catch (IOException e) {
            printStr(e.getMessage());
            exit(1);
          }

          if (keepaliveTimer != null)
            keepaliveTimer.stop();
        }

      }
    } // if !webSkin

    // Sierra keeps the frame because it is handed to the applet through setFrame below.
    if ((m_bRunSierra == false) && (m_parent != null))
      m_parent.dispose();

    try {
      Class clazz = null;
      if (useWebSkin) {
        clazz = Class.forName(sClassName, true, getClass().getClassLoader());
      } else {
        // The new loader delegates to this class's loader first, so shared classes come from the
        // loader itself. The web skin loads through this class's loader directly.
        clazz = Class.forName(sClassName, true, new URLClassLoader(jarURLs, getClass().getClassLoader()));
      }
      Applet applet = (Applet) clazz.newInstance();
      // The stub is set before init(), so the applet reads the parsed parameters during
      // initialisation.
      applet.setStub(new AppletStubImpl(this, params));

      if (m_bRunSierra) {
        // These reflective calls are optional: an applet without the method only produces a
        // console note from invokeMethod. setLoginDialog is looked up with a JFrame parameter,
        // which the login dialog is.
        invokeMethod(applet, "setFrame", JFrame.class, m_parent);
        invokeMethod(applet, "setLoginDialog", JFrame.class, sierraDialog);
      }

      if ((getSierraDataPort() != null) && (getSierraDataURLContext() != null)) {
        invokeMethod(applet, "setSierraDataPort", String.class, getSierraDataPort());
        invokeMethod(applet, "setSierraDataURLContext", String.class, getSierraDataURLContext());
      }

      // Listener hooks bracket the applet's init and start.
      if (loginListener != null)
        loginListener.onInitApplet();

      applet.init();

      if (loginListener != null)
        loginListener.onStartApplet();

      applet.start();
    } catch (Throwable t) {
      printStr(t.toString());
      t.printStackTrace();
      return (ERR_UNKNOWN);
    }

    return (null);
  }

	/**
	 * Shows the Sierra login dialog, restoring its cached size and location when available.
	 */
	public void displaySierraLoginScreen()
	{
		// Each call builds a new login frame with m_parent as its owner.
		sierraDialog = new SierraLoginDialog(m_parent, true);
		if (useWebSkin) {
			sierraDialog.setExtendedState(JFrame.MAXIMIZED_BOTH);
			sierraDialog.setUndecorated(true);
			sierraDialog.setResizable(false);
			JFrame.setDefaultLookAndFeelDecorated(false);
		}
		sierraDialog.setIconImage(getSierraFavicon());
		
		// Closing the login window saves its geometry on the desktop and ends the JVM.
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
		// The default size is 80% of the screen height at 4:3, so a 1080-pixel-high screen gives
		// 864 high by 1152 wide.
		int height = (int) (screen_height * 0.80);
		double ratio = 4.0 / 3.0;
		int width = (int) (ratio * height);

		Point cachedLocation = null;

		if (getIIILoaderCache() != null){
			if (getIIILoaderCache().getSize() != null) {
				Dimension size = getIIILoaderCache().getSize();
				width = (int) size.getWidth();
				height = (int) size.getHeight();
				// A cached size under 460 in either direction is replaced by 460 high and 613 wide
				// (460 times 4/3, truncated).
				if (width < 460 || height < 460) {
					height = 460;
					width = (int) (460.0 * ratio);
				}
			}

			if (getIIILoaderCache().getLocation() != null) {
				cachedLocation = getIIILoaderCache().getLocation();
			}
		}
		
		// The web skin ignores cached geometry; its size is set after the window is shown.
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
			// Web skin frames become 1024 by 800, centered and without decorations. This runs
			// after setVisible, so it overrides any size the window got while showing.
			sierraDialog.setSize(new Dimension(1024, 800));
			sierraDialog.setLocation((int) ((screen_width - sierraDialog.size().width) / 2.0),
					(int) ((screen_height - sierraDialog.size().height) / 2.0));

			JRootPane rootPane = sierraDialog.getRootPane();
			rootPane.setWindowDecorationStyle(JRootPane.NONE);
		}

	}

	/**
	 * Needs a non-null response list. An empty reply counts as no license only in Sierra mode, and
	 * the status and reason pair is read from the raw key=value lines only on Sierra systems.
	 */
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
			if (status != null && reason != null && status.equals(FAIL) && reason.equals(NO_MORE_USERS))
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
		// Starts from a copy of the arguments, so EMBED attributes override arguments of the same
		// name and the caller's map is left unchanged.
		Map params = new HashMap(args);

		// search for the <embed> tag within the response
		StringBuffer buf = new StringBuffer();
		int cnt = response.size();
		for (int i = 0; i < cnt; i++)
		{
			String s = (String) response.get(i);
			int index;
			// Only the first <EMBED tag is read. It may span several lines, which are joined with
			// spaces up to the first '>'. The match is case-sensitive, so a lowercase embed is not
			// found.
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
		// Attributes are split on whitespace, so values must not contain spaces. Tokens without
		// '=' are skipped, and surrounding quotes are removed: code="a.Main" gives code a.Main.
		while (tokens.hasMoreTokens())
		{
			String s = tokens.nextToken();
			if ((index = s.indexOf('=')) < 0)
				continue;
			params.put(s.substring(0, index), stripQuotes(s.substring(index + 1)));
		}

		// now create the list of jars from the "archive" argument.
		String value = (String) params.get("archive");
		// jars is a String[]: archive="x.jar,y.jar" gives {x.jar, y.jar}, and a missing or empty
		// archive gives an empty array.
		params.put("jars", (value == null || value.length() == 0) ? new String[0] : value.split(","));

		// replace the host part of "ipPort" with the "ip" argument.
		if ((value = (String) params.get("ipPort")) != null && (index = value.indexOf(':')) > 0)
		{
			// "srv:2000" becomes the ip argument followed by ":2000"; a value that starts with ':'
			// is left as it is.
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

	/**
	 * Forgets the remembered socket without closing it.
	 */
	public static void setClearSocketInfo()
	{ m_bReuseSocket = false; m_lastSocket = null; }

	/**
	 * True only when a socket is being handed out for reuse and it is a TLS socket; no socket
	 * gives false.
	 */
	public static boolean isSecure()
	{ return getPermanentSocket() instanceof SSLSocket; }


	/**
	 * Two reconnect forms: one asks for another program on the current login, the other resumes a
	 * session by pid and password. Both return null unless the server answers ok.
	 */
	public Socket reconnect(String program)
	{ return reconnect(program, null, null); }

	public Socket reconnect(String pid, String password)
	{ return reconnect(null, pid, password); }
	
	/**
	 * Sends a login with the current arguments, no read timeout (0) and TLS when offered. On "ok"
	 * it returns the socket this very request opened and stored in m_lastSocket; "gone" throws, so
	 * callers can tell a vanished server apart from a refusal.
	 */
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

	/**
	 * Uses a plain socket that is not remembered. On ok the caller receives that open socket,
	 * which is not closed here; otherwise null.
	 */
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
		// A non-numeric port or accounting unit skips only that setter; the other setters still
		// run.
		try
		{
			int nPort = Integer.parseInt(getServerPort());
			invokeMethod(serverInfo, "setPort", int.class, nPort);
		}
		catch (NumberFormatException ex)
		{ }
		invokeMethod(userInfo, "setUsername", String.class, getArg("username"));
		invokeMethod(userInfo, "setUserPass", String.class, getArg("password"));
		invokeMethod(userInfo, "setInitials", String.class, getArg("initials"));
		invokeMethod(userInfo, "setInitPass", String.class, getArg("initpass"));
		try
		{
			int nAcctUnit = Integer.parseInt(getArg("acctunit"));
			invokeMethod(userInfo, "setAcctunit", int.class, nAcctUnit);
		}
		catch (NumberFormatException ex) { }
	}
	
	/**
	 * Looks up a public method that takes exactly valueClass. A missing method, or an exception
	 * thrown by the call, is reported on the console and otherwise ignored.
	 */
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
		// When bQuit is set, the JVM exits once the message box is closed.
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
		// Asks the server through the densetime target with digest=true over a plain socket, and
		// hands the reply map, or null, back to the jar cache.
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
		// Unless promptjar=true, every newer file is downloaded without asking; the dialog's
		// default button is No.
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
		// Sierra runs download silently; all others show a progress dialog named after the jar.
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
		// With a null progress bar, nothing is updated while reading.
		return downloadCachedFile(sURL, file, (JProgressBar)null);
	}
	
	/**
	 * Downloads the file using a progress bar.
	 */
	private boolean downloadCachedFile(String sURL, File file, String sFilename)
	{
		// The dialog is not modal, so it stays up while the download runs on this thread, and it
		// is hidden afterwards.
		JPanel panel = new JPanel(new GridLayout(2 , 1));
		JLabel label = new JLabel("Downloading " + sFilename);
		
		Font f = label.getFont();
		if (! useWebSkin )
			label.setFont(new Font(f.getName(), Font.BOLD, f.getSize() + 6));
		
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
		// bShow is true, so connection and read errors end the JVM.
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
		// The gateway target is inserted first, so the request goes through the server's path
		// gateway.
		sURL = insertTarget("path", sURL); // insert the proxy path gateway variable.

		// open the connection using the encapsulated URL information.
		URL url = null;
		try
		{ url = new URL(sURL); }
		catch (MalformedURLException ex)
		{
			printStr("Invalid URL for download = " + sURL);
			// A malformed URL exits whatever bShow says.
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
		// A missing length (-1) returns false without exiting. Equal lengths count as up to date
		// and return true without reading.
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
		    // Reads exactly the advertised length in chunks of at most 8192 bytes and updates the
		    // bar after each chunk; an early end of stream becomes an IOException.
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
		try(FileOutputStream out = new FileOutputStream(file))
		{
			// The file is written only after the whole content has been read, so a failed read
			// never truncates the existing file.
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
		return downloadSierraCachedFile(sURL, file, null, sFilename);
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
		// Same sequence as downloadCachedFile: gateway insertion, length check against the local
		// file, a chunked read of the exact length, then a single write.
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
		try(FileOutputStream out = new FileOutputStream(file))
		{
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
		// The server's version comes from the densetime target. No answer or no value returns
		// null, which leaves TLS on the default trust store.
		Map response = new milsock(sURL, false).send();
		String remoteVersion = response != null ? (String)response.get("densetime") : null;
		if (remoteVersion == null) return null;

		Properties props = getPolicyProperties();
		String filename = props.getProperty("iiicacerts.file", "");
		// A file value of "<standard>" in the policy file keeps the default certificates and skips
		// any download.
		if (filename.equals("<standard>"))
		{
			// standard certificates should be used for this server.
			return null;
		}
		String localVersion = props.getProperty("iiicacerts.version", "");
		// A matching version returns the recorded path at once.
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
		// An old file that cannot be deleted aborts the update.
		if (cacertsFile.exists() && !cacertsFile.delete())
		{
			String s = cacertsFile.getAbsolutePath();
			try {s = cacertsFile.getCanonicalPath();} catch (IOException ex) { }
			System.err.println("Couldn't remove old cacerts file: " + s);
			return null;
		}

		// download the cacerts to the file.
		sURL = createDataRequest(getServerDir() + "security/iiicacerts");
		// Downloaded through the progress dialog labelled certificate; a failure returns null.
		if (!downloadCachedFile(sURL, cacertsFile, "certificate")) return null;

		// store the latest data in the policy file.
		try { filename = cacertsFile.getCanonicalPath(); }
		catch (IOException ex) { filename = cacertsFile.getAbsolutePath(); }
		// The path and the new version are recorded, so later runs skip the download while the
		// versions match.
		props.setProperty("iiicacerts.file", filename);
		props.setProperty("iiicacerts.version", remoteVersion);
		storePolicyProperties(props);
		return filename;
	}

	private Properties getPolicyProperties() {
		// Loaded once and then cached. A missing or unreadable file leaves the set empty, so every
		// lookup falls back to its default.
		if (m_securityPolicy == null) {
			m_securityPolicy = new Properties();

			// load the iii.policy file from the security subdirectory of the working directory, if present.
			String sWorkdir = getWorkingDir();
			if (sWorkdir != null) {
				// load the properties file.
				File securityDir = new File(sWorkdir, "security");
				File policyFile = new File(securityDir, "iii.policy");
				if (policyFile.exists()) {
					try (FileInputStream fileInputStream = new FileInputStream(policyFile)) {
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
		// Writes m_securityPolicy, the same object getPolicyProperties returns; props is only
		// checked for null. The security directory must already exist, as getLocalCACertsFilename
		// makes sure.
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

			try (FileOutputStream fileOutputStream = new FileOutputStream(policyFile)) {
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
		// A program with a space is quoted here, unquoted again by getIiirunnerCommand, and the
		// whole entry is then quoted: "mil prog" becomes the single quoted argument program=mil
		// prog. javalog is dropped, so the launched process gets no log redirection, and it
		// receives this JVM's class path.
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

		// On Mac the java command sits in a Commands directory next to java.home, so "/A/B/Home"
		// gives "/A/B/Commands/java". Windows quotes the path so spaces survive; other systems use
		// bin/java under java.home.
		switch(OS)
    	{
    	case MACOSX: {
    		// the java command is in the Commands directory beside java.home.
			int lastSlash = sJavaHome.lastIndexOf(File.separatorChar);
			File javaDir = new File(sJavaHome.substring(0, lastSlash), "Commands");
			File javaFile = new File(javaDir, "java");
			buf.append(javaFile.getAbsolutePath());
    		} break;
    	case WINDOWS: {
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
		// Each system property whose name starts with com.taltalix becomes " -Dname=value",
		// appended without quoting.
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

    private String getIiirunnerCommand(Map args) {
        String sClasspath = (String) args.get("classpath");
        // Side effect: this JVM's user.dir becomes the working directory.
        System.setProperty("user.dir", getWorkingDir());

        // Build the key=value argument list, quoting entries whose value contains a space
        StringBuffer cmdBuf = new StringBuffer();
        Iterator i = args.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            Object value = args.get(key);
            if (value == null)
                continue;
            String sValue = value.toString();
            // An entry whose value contains a space is wrapped whole, so key with value a b gives
            // "key=a b" in quotes. An already quoted value loses its outer quotes first, and a
            // value of just two quotes becomes empty.
            boolean quote = sValue.indexOf(' ') >= 0;
            if (quote)
                cmdBuf.append('"');
            cmdBuf.append(key);
            cmdBuf.append('=');
            // Strip quotes already surrounding the value
            if (quote && sValue.startsWith("\"") && sValue.endsWith("\"")) {
                int len = sValue.length();
                sValue = len > 2 ? sValue.substring(1, len - 1) : "";
            }
            cmdBuf.append(sValue);
            if (quote)
                cmdBuf.append('"');
            if (i.hasNext())
                cmdBuf.append(' ');
        }

        StringBuffer buf = new StringBuffer();
        buf.append(getJavaCommand());
        // A maximum heap from the lax.nl.java.option.java.heap.size.max property becomes -Xmx. The
        // result reads: java, optional -Xmx, the -D options, -classpath with the path, iiirunner,
        // then the key=value arguments.
        String maxHeap = System.getProperty("lax.nl.java.option.java.heap.size.max");
        if (maxHeap != null && maxHeap.length() > 0) {
            buf.append(" -Xmx");
            buf.append(maxHeap);
        }
        buf.append(getIIIJavaProperties());
        buf.append(" -classpath ");
        buf.append(quoteIfNeeded(sClasspath));
        buf.append(" iiirunner ");
        buf.append(cmdBuf.toString());
        return buf.toString();
    }
    
    /**
     * A version with installer base names, parsed from "version,milInstaller[,viaInstaller]".
     */
    private static class JRE {
        private String version;

        private String milInstaller;
        private String viaInstaller;

        private JRE(String s) {
            // "1.3.0,milup130,viaup130" gives version 1.3.0 and both names. "1.3.0,milup130"
            // derives the Via name by swapping the mil prefix, giving viaup130. Without any comma,
            // version and the Millennium name are empty and the Via name stays null.
            int index = s.indexOf(',');
            if (index > -1) {
                version = s.substring(0, index);
                milInstaller = s.substring(index + 1);
                index = milInstaller.indexOf(',');
                if (index > -1) {
                    viaInstaller = milInstaller.substring(index + 1);
                    milInstaller = milInstaller.substring(0, index);
                } else {
                    viaInstaller = milInstaller;
                    if (viaInstaller.startsWith("mil")) {
                        viaInstaller = "via" + viaInstaller.substring(3);
                    }
                }
            } else {
                System.err.println("iiiloader:Incorrect JRE '" + s + "'");
                milInstaller = "";
                version = "";
            }
        }

        private String getInstallerFilename(boolean isVia, boolean isSierraSystem) {
            // Sierra systems get a per-platform path under the base name, e.g.
            // base/Windows/VM/install.exe; other systems get only an extension (.exe, .zip or
            // .bin). Unknown systems take the Linux path or .bin.
            String filename = isVia ? viaInstaller : milInstaller;

            if (isSierraSystem) {
                switch (OS) {
                    case WINDOWS:
                        filename += "/Windows/VM/install.exe";
                        break;
                    case MACOSX:
                        filename += "/MacOSX/install.zip";
                        break;
                    case SOLARIS:
                        filename += "/Solaris/VM/install.bin";
                        break;
                    case HPUX:
                        filename += "/HPUX/VM/install.bin";
                        break;
                    case AIX:
                        filename += "/AIX/VM/install.bin";
                        break;
                    default:
                        filename += "/Linux/VM/install.bin";
                        break;
                }
            } else {
                switch (OS) {
                    case WINDOWS:
                        filename += ".exe";
                        break;
                    case MACOSX:
                        filename += ".zip";
                        break;
                    default:
                        filename += ".bin";
                        break;
                }
            }

            return filename;
        }
    }

    //
    // JRE correctness methods
    //
    private boolean checkJRE() {
        // The recommended version is offered first and may be declined; declining the required
        // version exits. An accepted upgrade installs, tells the user and exits.
        parseJRERequirements();

        if (m_recommendedJRE != null) {
            if (usingOlderJre(m_recommendedJRE)) {
                if (confirmUpgradeJRE(m_recommendedJRE, false)) {
                    // User said yes
                    upgradeJRE(m_recommendedJRE);
                    upgradeSuccess(m_recommendedJRE);
                    exit(0);
                    return false;
                }
            } else {
                // When the running JVM is new enough, an installer left in the temp directory by
                // an earlier upgrade is deleted.
                removeInstaller(m_recommendedJRE);
            }
        }

        if (m_requiredJRE != null) {
            if (usingOlderJre(m_requiredJRE)) {
                if (confirmUpgradeJRE(m_requiredJRE, true)) {
                    upgradeJRE(m_requiredJRE);
                    upgradeSuccess(m_requiredJRE);
                    exit(0);
                } else {
                    // User says no, so exit
                    doExit(null);
                }
                return false;
            } else {
                removeInstaller(m_requiredJRE);
            }
        }

        return true;
    }

    private void parseJRERequirements() {
        // Sierra reads sierra_install with no default, so a missing value means no check. Other
        // systems read jre_requirements, defaulting to DEFAULT_JRE_REQS. A ':' separates required
        // from recommended: "a" is required only, ":b" recommended only, "a:b" both.
        String sJREs = "";
        if (isSierraSystem()) {
           sJREs = m_initResponse != null ? (String)m_initResponse.get("sierra_install") : null;
           if (sJREs == null)
              sJREs = "";
        } else {
           sJREs = m_initResponse != null ? (String)m_initResponse.get("jre_requirements") : null;
           if(sJREs == null)
              sJREs = DEFAULT_JRE_REQS;
        }
        
        if(sJREs.length() > 0)
        {
           int index = sJREs.indexOf(':');
           if(index < 0)
              m_requiredJRE = new JRE(sJREs);
           else if(index == 0)
              m_recommendedJRE = new JRE(sJREs.substring(1));
           else if(index > 0)
           {
              m_requiredJRE = new JRE(sJREs.substring(0, index));
              m_recommendedJRE = new JRE(sJREs.substring(index + 1));
           }
        }
     }
    
    private boolean usingOlderJre(JRE jre)
    {
        if(jre == null)
            return false;
        
        // Compares dot-separated numbers from left to right, cutting anything after '_' or '-' and
        // counting non-numbers as 0. 1.8.0_292 against 1.3.0: 1 equals 1, then 8 beats 3, so not
        // older. 1.8 against 1.8.0: the target still has a part left when the current version runs
        // out, so older.
        String sCurrentJre = System.getProperty("java.version");
        StringTokenizer stCurrentJre = new StringTokenizer(sCurrentJre, ".");
        StringTokenizer stTargetJre = new StringTokenizer(jre.version,".");
        do{
           // all the target's parts are equal: the current version is equal or newer
           if (!stTargetJre.hasMoreTokens())
              return false;
           // a current version with fewer parts than the target counts as older
           if (!stCurrentJre.hasMoreTokens())
              return true;
           
           // eat '_' and '-' from the tokens since that screws up our logic
           String sTokenCurrentJre = stCurrentJre.nextToken();
           int index = sTokenCurrentJre.indexOf('_');
           if(index > -1)
              sTokenCurrentJre = sTokenCurrentJre.substring(0, index);
           index = sTokenCurrentJre.indexOf('-');
           if(index > -1)
              sTokenCurrentJre = sTokenCurrentJre.substring(0, index);
           
           int nCurrentJre = 0;
           try{nCurrentJre = Integer.parseInt(sTokenCurrentJre);}
           catch(NumberFormatException e){nCurrentJre = 0;}
           
           String sTokenTargetJre = stTargetJre.nextToken();
           int nTargetJre = 0;
           try{nTargetJre = Integer.parseInt(sTokenTargetJre);}
           catch(NumberFormatException e){nTargetJre = 0;}
           
           if(nCurrentJre < nTargetJre)
              return true;
           else if(nCurrentJre > nTargetJre)
              return false;
           
           // equal, grab next pair;
        }while(true);
    }

    private boolean confirmUpgradeJRE(JRE jre, boolean isRequired) {
        // On Mac no download is offered: a message tells the user to install the version through
        // the system's update feature, and false is returned.
        if (OS == MACOSX) {
            JOptionPane.showMessageDialog(
                m_parent,
                "Your current Java Runtime Environment version is " +
                    System.getProperty("java.version") + "." + "\n" +
                    "The " + (isRequired ? "required" : "recommended") + " Java Runtime Environment version is " +
                    jre.version + "." + "\n" +
                    "You " + (isRequired ? "will need to" : "should") + " install Java, Version " +
                    jre.version + " using the Software" + "\n" +
                    "Update feature of System Preferences.",
                "Install Java Runtime Environment",
                JOptionPane.WARNING_MESSAGE);
            return false;
        }

        Object options[] = new Object[2];
        options[0] = UIManager.get("OptionPane.yesButtonText");
        options[1] = UIManager.get("OptionPane.noButtonText");
        
        // The question states 85MB on Sierra systems and 15MB otherwise; No is the default button.
        String JRESize = "15MB";
        if( isSierraSystem())
           JRESize = "85MB";
        
        int val = JOptionPane.showOptionDialog(
            m_parent,
            "Your current Java Runtime Environment version is " + System.getProperty("java.version") + "." + "\n" +
            "The " + (isRequired ? "required" : "recommended")  + " Java Runtime " +
            "Environment version is " + jre.version + "." + "\n" +
            "The installation requires " + JRESize + " of additional hard drive" + "\n" +
            "space and will take several minutes." + "\n" +
            "Do you want to install Java Runtime Environment " + jre.version + " now?",
            "Install Java Runtime Environment",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[1]);
        
        return val == JOptionPane.YES_OPTION;
    }

    private void upgradeJRE(JRE jre) {
        // Download install executable
        String installer = jre.getInstallerFilename(isViaSystem(), isSierraSystem());
        String sURL = ""; 
        // Sierra installers are fetched from the data port using the full relative path, then
        // saved under only its last path segment; other installers come from the jar directory.
        if (isSierraSystem()) {
           sURL = "http://"+getServerIP()+":"+getSierraDataPort() + installer;
           int lastSlash = installer.lastIndexOf("/");
           installer = installer.substring(lastSlash + 1);    
        } else {
           sURL = getServerJarDir() + "/" + installer;
        }
        
        File installerFile = new File(getTempDir(), installer);
        printStr("Downloading installer from: " + sURL);
        // server_ip in the current directory holds the host of the download URL while the
        // installer runs, and is deleted after it finishes.
        File ipFile = createServerIPFile(sURL);
        // A failed download shows the launch frame if it is hidden, reports the error and exits.
        if (!downloadCachedFile(sURL, installerFile, installer)) {
            String[] message = { "Could not download " + installer + ".", "Please contact Examplecorp." };
            if (!m_parent.isVisible()) {
                m_parent.setVisible(true);
            }
            JOptionPane.showMessageDialog(m_parent, message, "Install JRE", JOptionPane.ERROR_MESSAGE);
            exit(0);
        }

        // Run install executable
        StringBuffer cmdBuf = new StringBuffer();
        try {
            switch (OS) {
                case MACOSX:
                    cmdBuf.append("open ");
                    cmdBuf.append(installerFile.getAbsolutePath());
                    break;
                case WINDOWS:
                    if (isSierraSystem()) {
                       cmdBuf.append("cmd /C ").append(installerFile.getAbsolutePath());                  
                    } else
                       cmdBuf.append(installerFile.getAbsolutePath());
                    break;
                default:
                    cmdBuf.append("sh ");
                    cmdBuf.append(installerFile.getAbsolutePath());
                    break;
            }

            String command = cmdBuf.toString();
            printStr("Running [" + command + "]");
            // the installer's path is one argument, even when the temp folder's name holds spaces
            Vector<String> cmdarray = new Vector<String>();
            // The command prefix is split into words and the installer path added as one element,
            // so "cmd /C C:\My Temp\install.exe" runs as cmd, /C and the whole path.
            StringTokenizer words = new StringTokenizer(command.substring(0, command.length() - installerFile.getAbsolutePath().length()));
            while (words.hasMoreTokens()) cmdarray.add(words.nextToken());
            cmdarray.add(installerFile.getAbsolutePath());
            Process process = Runtime.getRuntime().exec(cmdarray.toArray(new String[0]));
            // Waits for the installer to finish before deleting it.
            process.waitFor();
            printStr("Done running " + command);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                m_parent,
                "Unable to execute " + cmdBuf.toString() + ". With error " + e.getMessage() + ". Please contact Examplecorp Systems",
                "Install JRE",
                JOptionPane.ERROR_MESSAGE);

            e.printStackTrace();
            exit(0);
        }

        // Remove install executable
        installerFile.delete();
        ipFile.delete();
    }
    
    private File createServerIPFile(String sURL) {
     File ipFile = null;
     String sBeginIp = sURL.substring("http://".length());
     StringTokenizer st = new StringTokenizer(sBeginIp, ":");
     String serverIP;
     if (st.hasMoreTokens())
        serverIP = st.nextToken();
     else
        serverIP = getServerIP();
     ipFile = new File("server_ip");
     try{
        FileOutputStream out = new FileOutputStream(ipFile);
        out.write(serverIP.getBytes());
        out.close();
      } catch (IOException e){
        printStr("IOException while creating" + ipFile.getAbsolutePath() + ":" + e);
      }
      return ipFile;
    }

    private void removeInstaller(JRE jre) {
        // Deletes the installer file named for this JRE from the temp directory, if it is there.
        String installer = jre.getInstallerFilename(isViaSystem(), isSierraSystem());
        File f = new File(getTempDir(), installer);
        if (f.exists()) {
            f.delete();
        }
    }

    private void upgradeSuccess(JRE jre) {
        // Shows the frame if it is hidden; only non-Sierra systems get the restart notice.
        if (!m_parent.isVisible()) {
            m_parent.setVisible(true);
        }
        if (!isSierraSystem())
           JOptionPane.showMessageDialog(
               m_parent,
               "Please restart your application.",
               "Restart required",
               JOptionPane.INFORMATION_MESSAGE);
    }

    //
    // Server communication classes and methods
    //
    private class milsock
    {
        /**
         * Socket and buffered streams for one request. m_Socket may be null when connecting
         * failed; the streams then wrap empty in-memory streams.
         */
        public Socket m_Socket;
        public BufferedWriter m_OutStream;
        public BufferedReader m_InStream;
        private String m_sRequest;
        private Map m_postArgs;

        private milsock(String sUrl, boolean canReuse)
        {
            this(sUrl, null, canReuse);
        }

        private milsock(String sUrl, Map postArgs, boolean canReuse)
        {
            this(sUrl, postArgs, canReuse, 0);
        }

        private milsock(String sUrl, Map postArgs, boolean canReuse, int soTimeout)
        {
            // Host, port and path are taken from the URL; a null postArgs means a GET request.
            String sHost = parseHost(sUrl);
            int nPort = parsePort(sUrl);
            m_sRequest = parseRequest(sUrl);
            m_postArgs = postArgs;

            // Try to reuse existing connection	
            if (nPort == 0)
            {
                m_Socket = m_lastSocket;
                m_bReuseSocket = true;
            }
            else
            {
                // Open socket to specified host and port
                m_Socket = (isSecureLoginAvailable() && canReuse) ?
                    createSecureSocket(sHost, getSecureLoginPort()) :
                    createInsecureSocket(sHost, nPort);
                // Secure login swaps the URL's port for secure_port. Only canReuse requests can
                // use TLS, and only they are remembered; hand-out is enabled when a local login
                // port is set.
                if (canReuse)
                {
                    m_lastSocket = m_Socket;
                    if (getLocalPort() > 0)
                        m_bReuseSocket = true;
                }
            }
            InputStream in = null;
            OutputStream out = null;
            // Stream errors are only printed, leaving the empty fallbacks below to take over.
            if (m_Socket != null)
            {
                try
                {
                    if (soTimeout > 0)
                        m_Socket.setSoTimeout(soTimeout);
                    in = m_Socket.getInputStream();
                    out = m_Socket.getOutputStream();
                }
                catch (IOException e)
                {
                    printStr(e.getMessage());
                }
            }
            // With no socket, reads hit end of stream at once and writes go to memory, so the
            // request yields an empty reply instead of an exception.
            if (in == null)
                in = new ByteArrayInputStream(new byte[0]);
            if (out == null)
                out = new ByteArrayOutputStream();
            m_OutStream = new BufferedWriter(new OutputStreamWriter(out));
            try
            {
                // Replies are decoded as UTF-8, while the request writer uses the platform
                // encoding.
                m_InStream = new BufferedReader(new InputStreamReader(in, "utf8"));
            } catch (UnsupportedEncodingException e)
            {
                m_InStream = new BufferedReader(new InputStreamReader(in));
            }
        }

        /**
         * Both exception kinds are printed, and null is returned.
         */
        private Socket createInsecureSocket(String sHost, int nPort)
        {
            System.out.println("milsock.createInsecureSocket - start");
            Socket socket = null;
            try
            {
                socket = netFactory.newSocket(sHost, nPort);
            }
            catch (UnknownHostException e)
            {
                System.err.println("Couldn't create insecure socket: " + e);
            }
            catch (IOException e)
            {
                System.err.println("Couldn't create insecure socket: " + e);
            }
            System.out.println("milsock.createInsecureSocket - end");
            return socket;
        }

        private Socket createSecureSocket(String sHost, int nPort)
        {
            System.out.println("milsock.createSecureSocket - start");
            System.out.println("createSecureSocket");
            // The progress window appears only for this loader's first TLS socket; get() waits for
            // the background handshake to finish.
            SecureSocketCreator ssc = new SecureSocketCreator(sHost, nPort, !m_bSecureSocketCreated);
            m_bSecureSocketCreated = true;
            System.out.println("milsock.createSecureSocket - end");
            return ssc.get();
        }
        
        /**
         * Closes the reader, the writer and the socket in turn; each failure is printed so the
         * later ones still close.
         */
        public void close()
        {
            try
            {
                m_InStream.close();
            }
            catch (IOException e)
            {
                printStr("IOException failed to close m_InStream");
            }

            try
            {
                m_OutStream.close();
            }
            catch (IOException e)
            {
                printStr("IOException failed to close m_OutStream");
            }
            
            if (m_Socket != null)
            {
                try
                {
                    m_Socket.close();
                }
                catch (IOException e)
                {
                    printStr("IOException failed to close m_Socket");
                }
            }
        }

        /**
         * Returns the reply lines, or null when the request could not be written. The request is
         * one HTTP/1.0 line. For POST it adds a Content-length header and a body of begin=, one
         * key=value line per argument, and end=; a GET ends with a blank line.
         */
        public Vector readVector()
        {
           System.out.println("milsock.readVector - start");
            // Send the request
            StringBuffer buf = new StringBuffer();
            buf.append(m_postArgs != null ? "POST " : "GET ");
            buf.append(m_sRequest);
            buf.append(" HTTP/1.0\n");
            if (m_postArgs == null)
            {
                buf.append('\n');
            }
            else
            {
                StringBuffer postBuf = new StringBuffer();
                postBuf.append("begin=\n");
                Set keys = m_postArgs.keySet();
                for (Iterator i = keys.iterator(); i.hasNext(); )
                {
                    Object key = i.next();
                    postBuf.append(key);
                    postBuf.append('=');
                    postBuf.append(m_postArgs.get(key));
                    postBuf.append('\n');
                }
                postBuf.append("end=\n");

                // With compression, the body becomes begin=, key= followed by the hex text
                // compress() makes from the whole plain body, and end=.
                if (isCompressionAvailable())
                {
                	System.out.println("milsock.readVector compress request - start");
                    String sCompressed = compress(postBuf.toString());
                    postBuf = new StringBuffer();
                    postBuf.append("begin=\n");
                    postBuf.append("key=");
                    postBuf.append(sCompressed);
                    postBuf.append("\nend=\n");
                    System.out.println("milsock.readVector compress request - start");
                }
                
                // The length is the character count of the body text.
                buf.append("Content-length: "+postBuf.length()+"\n\n");
                buf.append(postBuf.toString());
            }
            String sSendString = buf.toString();
            if (PutRaw(sSendString) < 0)
            {
                printStr("Socket Error trying to PUT request: " + sSendString);
                return null;
            }
            Vector v = new Vector();

            while(true)
            {
                String sRecvString;
                try
                {
                    sRecvString = GetRaw();
                }
                catch (IOException e)
                {
                    printStr("urlsock::sendURL SOCKETGETERROR " + e.getMessage());
                    break;
                }
                // Reading stops at end of stream, at a read error, or at a line that is exactly
                // </HTML>; the stop line is not kept.
                if (sRecvString == null || sRecvString.equals("</HTML>"))
                    break;
                // Check for chunked response from proxy, call GetRaw again to discard length, break out of loop if not ready,
                // This assumes the response data has not reached its end
                if (sRecvString.equals("end="))
                {
                    // After an end= line, one more line is read and dropped. Reading continues
                    // only if more input is already buffered; otherwise the reply is treated as
                    // complete.
                    boolean bDone = false;
                    try
                    {
                       GetRaw();
                       
                       if (m_InStream.ready())
                       {
                        // Continue
                       }
                       else 
                        bDone = true;
                    }
                    catch (IOException e)
                    {
                       bDone = true;
                    }
                    if (bDone)
                       break;
                    continue;
                }
                v.addElement(sRecvString);
            }
            System.out.println("milsock.readVector - end - read vector size " + v.size());
            return v;
        }
        
        /**
         * Turns reply lines into a Hashtable: "a=1" gives a mapped to "1", the value keeps any
         * later '=', and lines without '=' are dropped. A value of __listbegin__ starts a list, so
         * "errmsg=__listbegin__", "x", "y", "__listend__" gives errmsg mapped to Object[]{x, y}.
         * Returns null only when readVector does.
         */
        public Hashtable send()
        {
           System.out.println("milsock.send - start");
            Vector v = readVector();
            if (v == null)
                return null;
            Hashtable ht = new Hashtable();
            for(int i = 0; i < v.size(); i++)
            {
                String sIn = (String) v.elementAt(i);
                int nIndex = sIn.indexOf('=');
                if(nIndex >= 0)
                {
                    String sKey = sIn.substring(0, nIndex);
                    String sValue = sIn.substring(nIndex + 1);
                    // Array
                    if(sValue.equals("__listbegin__"))
                    {
                        i++;
                        Vector list = new Vector();
                        boolean bListEnded = false;
                        while(i < v.size())
                        {
                            sValue = (String) v.elementAt(i);
                            if(sValue.equals("__listend__"))
                            {
                                bListEnded = true;
                                break;
                            }
                            list.add(sValue);
                            i++;
                        }
                        // An unterminated list is dropped
                        if (bListEnded)
                            ht.put(sKey, list.toArray());
                    }
                    else
                        ht.put(sKey, sValue);
                }
            }
            System.out.println("milsock.send - end");
            return ht;
        }

        /**
         * Writes through the buffered writer and flushes. Returns -1 on failure and a positive
         * count otherwise; callers only test for a negative value.
         */
        private int PutRaw(String sData)
        {
        	System.out.println("milsock.PutRaw - start");
            byte[] byData = new byte[sData.length() + 1];
            sData.getBytes(0, sData.length(), byData, 0);
            try
            {
                m_OutStream.write(sData);
                m_OutStream.flush();
            } catch (IOException e) {
                printStr(e.getMessage());
                return -1;
            }
            System.out.println("milsock.PutRaw - end - read " + byData.length + " bytes");
            return byData.length;
        }
        
        private String GetRaw() throws IOException
        {
            return m_InStream.readLine();
        }
        
        // Deflates the UTF-8 bytes and hex-encodes them behind an 8-digit hex length of the raw data
        private String compress(String sIn)
        {
            // The output is 8 zero-padded hex digits of the raw UTF-8 length, then two uppercase
            // hex digits per deflated byte; a 300-byte body starts with 0000012C. A negative byte
            // prints as eight digits in toHexString and only the last two are kept, so -1 becomes
            // FF.
            byte rawBuf[];
            try
            {
                rawBuf = sIn.getBytes("UTF8");
            } catch (UnsupportedEncodingException e)
            {
                return "";
            }
            Deflater deflater = new Deflater();
            deflater.setInput(rawBuf, 0, rawBuf.length);
            deflater.finish();
            // The output buffer starts at twice the input size and doubles whenever it is nearly
            // full, so deflate always has room to write.
            byte comprBuf[] = new byte[2 * rawBuf.length];
            int cnt = 0;
            while (!deflater.finished())
            {
                int n = deflater.deflate(comprBuf, cnt, comprBuf.length - cnt);
                if (n > 0)
                {
                    cnt += n;
                    if (cnt + 1 >= comprBuf.length)
                    {
                        byte tmp[] = new byte[Math.max(comprBuf.length << 1, cnt + 1)];
                        System.arraycopy(comprBuf, 0, tmp, 0, cnt);
                        comprBuf = tmp;
                    }
                }
            }

            deflater.end();
            char hexBuf[] = new char[2 * cnt + 8];
            String s = Integer.toHexString(rawBuf.length).toUpperCase();
            int len = s.length();
            int i = 0;
            for (i = 0; i < 8; i++)
            {
                hexBuf[7 - i] = len > i ? s.charAt(len - i - 1) : '0';
            }

            int j = 8;
            for (i = 0; i < cnt; i++)
            {
                String sHex = Integer.toHexString(comprBuf[i]).toUpperCase();
                if (sHex.length() == 1)
                {
                    hexBuf[j++] = '0';
                    hexBuf[j++] = sHex.charAt(sHex.length() - 1);
                }
                else
                {
                    hexBuf[j++] = sHex.charAt(sHex.length() - 2);
                    hexBuf[j++] = sHex.charAt(sHex.length() - 1);
                }
            }

            return new String(hexBuf);
        }
    }

    /**
     * Class used to hold user's credentials
     */
    public class Credentials {
        String name;
        String password;
        /**
         * Default constructor sets the fields but doesn't encrypt the string
         * @param name The username
         * @param password The password mostly likely to be in clear text
         */
        public Credentials(String name, String password) {
            // Keeps both values exactly as given; nothing is encoded.
            this.name = name;
            this.password = password;
        }
        public String getName() { return name; }
        public String getPassword() { return password; }
    }

    public class iiiloaderevent
    extends EventObject
    {
        /**
         * The id defaults to -1 when none is given; the login panel fires id 0 with a Credentials
         * object as its data.
         */
        protected int      m_nId = -1;                /* iiiloaderevent id */
        protected Object   m_Data;                    /* Data which might be associated with the action*/
        protected AWTEvent m_Event;                   /* AWTEvent which might be associated with the action*/

        public iiiloaderevent(Object source)
        {
            super(source);
        }

        public iiiloaderevent(Object source, int nId)
        {
            super(source);
            m_nId = nId;
        }

        public iiiloaderevent(Object source, int nId, Object data) {
            this(source, nId);
            m_Data = data;
        }

        public iiiloaderevent(Object source, int nId, Object data, AWTEvent e) {
            this(source, nId, data);
            m_Event = e;
        }


        public int getId() {
            return m_nId;
        }

        public Object getData() {
            return m_Data;
        }

        public AWTEvent getEvent() {
            return m_Event;
        }

        public void prepareForGc()
        {

        }
    }

    public interface iiiloadereventlistener
    extends EventListener
    {
        /**
         * Called for each event the login panel fires, with the most recently added listener
         * called first.
         */
        public void processiiiloaderevent( iiiloaderevent eEvent );
    }

    /**
     * Opens a TLS socket on a background thread, so the progress window can animate on the event
     * thread in the meantime. get() blocks until that thread ends and returns the socket, or null
     * on failure.
     */
    private class SecureSocketCreator
    {
        private String im_sHost;
        private int im_nPort;


        private boolean im_bShowProgress;

        private JWindow im_window;
        private JProgressBar im_progress;
        private Timer im_timer;

        private Socket im_socket;

        private Thread im_thread;

        /**
         * Holds the worker thread; it is cleared when construction ends, which is get()'s signal
         * that the socket is ready.
         */
        private class ThreadVar
        {
            private Thread thread;
            private ThreadVar(Thread t) {
                thread = t;
            }
            synchronized Thread get() {
                return thread;
            }
            synchronized void clear() {
                thread = null;
            }
        }
        private ThreadVar im_threadVar;

        public SecureSocketCreator(String sHost,
                                   int nPort,
                                   boolean bShowProgress)
        {
            im_sHost = sHost;
            im_nPort = nPort;
            im_bShowProgress = bShowProgress;
            if (im_bShowProgress)
                initializeProgress();
            // The worker stores its socket, clears the thread holder even on error, and then asks
            // the event thread to close the progress window.
            Runnable doFinished = new Runnable() {
                public void run() { finished(); }
            };
            Runnable doConstruct = new Runnable() {
                public void run() {
                    try {
                        setSocket(construct());
                    } finally {
                        im_threadVar.clear();
                    }
                    SwingUtilities.invokeLater(doFinished);
                }
            };
            Thread t = new Thread(doConstruct);
            im_threadVar = new ThreadVar(t);
            t.start();
        }


        private void initializeProgress()
        {
            // Initialize Progress Bar
            //
            im_progress = new JProgressBar();
            // The bar runs from 0 to 100 and moves one step per second, so it shows elapsed time
            // rather than real progress.
            im_progress.setMinimum(0);
            im_progress.setMaximum(100);

            // Create progress bar panel
            //
            JPanel panel = new JPanel( new GridLayout(2,1) );
            JLabel label = new JLabel("Initializing encryption...");

            Font f = label.getFont();
            if ( !useWebSkin )
            {
                label.setFont(new Font(f.getName(), Font.BOLD, f.getSize() + 6));
            }
            label.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
            panel.add(label);

            panel.add( im_progress );
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            // Attach panel to window
            //
            im_window = new JWindow(m_parent);
            im_window.setContentPane( panel );
            im_window.pack();

            Point p = getCenteredPoint(im_window);
            im_window.setLocation(p.x, p.y);

            // Put window on screen
            //
            im_window.setVisible(true);

            // Update the progress every second once the timer is started
            //
            im_timer = new Timer(1000,
                                 new ActionListener() {
                                     public void actionPerformed(ActionEvent e) {
                                         im_progress.setValue(im_progress.getValue() + 1);
                                     }
                                 });

            im_timer.setRepeats(true);

        }

        private synchronized Socket getSocket() { return im_socket; }
        private synchronized void setSocket(Socket socket) { im_socket = socket; }


        /**
         * When the policy names a cacerts file, a key store loaded from it backs both the key
         * managers and the trust managers; otherwise the default TLS factory is used. The
         * handshake also happens here, and any failure returns null.
         */
        public Socket construct()
        {
            // Start Progress
            //
            if (im_timer != null)
                im_timer.start();

            Socket socket = null;
            SSLSocketFactory socketFactory = null;
            try {

                String localCACerts = getLocalCACertsFilename();

                if (localCACerts != null) {
                    KeyStore ks = KeyStore.getInstance("jks");
                    char[] passphrase = "KEYSTORE_PASSWORD".toCharArray();
                    FileInputStream ksfis = new FileInputStream(localCACerts);
                    ks.load(ksfis, passphrase);
                    ksfis.close();
                    ksfis = null;

                    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(ks, passphrase);

                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(ks);

                    SSLContext sslContext = SSLContext.getInstance("SSL");

                    sslContext.init(kmf.getKeyManagers(),
                                    tmf.getTrustManagers(),
                                    new SecureRandom());

                    socketFactory = sslContext.getSocketFactory();
                } else {
                    socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                }

                if (socketFactory != null) {
                    socket = iiiloader.netFactory.createSocket(socketFactory, im_sHost, im_nPort);
                    if (socket instanceof SSLSocket) {
                        SSLSocket sslSocket = (SSLSocket)socket;
                        // make sure handshake occurs here while within our progress indicator...
                        sslSocket.startHandshake();
                    }
                }
            }
            catch(Exception e)
            {
                System.err.println("Couldn't create secure socket: " + e);
            }
            return socket;
        }

        /**
         * Runs on the event thread; the window and timer exist only when progress was requested.
         */
        public void finished() {
            if (im_bShowProgress) {
                im_timer.stop();
                im_window.setVisible(false);
            }

        }

        /**
         * Joins until the holder is cleared; an interrupt restores the interrupt flag and returns
         * null.
         */
        public Socket get() {
            while (true) {
                Thread t = im_threadVar.get();
                if (t == null) {
                    return getSocket();
                }
                try {
                    t.join();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // propagate
                    return null
                        ;
                }
            }
        }

    }

    /**
     * Panels for SierraLoginDialog
     */
    public class SierraLoginPanel extends JPanel implements ActionListener {

        private JPanel m_Panel;
        private JPanel m_BottomPanel;
        private JLabel m_welcomeLabel;
        private JLabel m_welcomeGraphic;


        private JLabel m_usernameLabel;
        private JLabel m_passwordLabel;
        private JLabel m_updateCountLabel;
        private JTextField m_usernameField;                     /* JTextField which is interconnected with the login action */
        private JPasswordField m_passwordField;         /* JPasswordField which is interconnected with the login action */
        private JCheckBox m_rememberMeField;
        private CheckUpdates checkUpdates;
        private UpdateJars updateJars;
        private JButton m_loginButton;                          /* The login button label */
        private JLabel m_cancelLoginLabel;
        private JLabel m_errorLabel;                       /* The error label which is used to display error messages on the login screen */
        private Image backgroundImage;
        private boolean imageScaled = false;
        private Credentials credentials;
        /**
         * The fonts derive from the panel's default font; for the web skin the constructor
         * replaces them with the default family and slightly different sizes.
         */
        private Font largeFont = new Font("Arial Narrow", getFont().getStyle(), getFont().getSize() + 9);
        private Font narrowFont = new Font("Arial Narrow", Font.BOLD, getFont().getSize() + 5);
        private Font textFont = new Font(getFont().getName(), getFont().getStyle(), getFont().getSize() + 3);
        private EventListenerList m_ListenerList = new EventListenerList();
        public final static String FAILURE_RESPONSE = "Login failed";
        private static final String LOGIN_ACTION = "$login";

        /**
         * The constructor builds the control and bottom panels at once through pack(), which also
         * starts the update checks.
         */
        public SierraLoginPanel(Image image) {
            super(new GridBagLayout());
            backgroundImage = image;


            // Change font size if on a webskin
            if ( useWebSkin ) {
                Font defaultFont = getFont();
                largeFont = new Font(defaultFont.getName(),
                        defaultFont.getStyle(), defaultFont.getSize() + 9);
                narrowFont = new Font(defaultFont.getName(),
                        Font.BOLD, defaultFont.getSize() + 5);
                textFont = new Font(defaultFont.getName(),
                        defaultFont.getStyle(), defaultFont.getSize() + 5);
            }
            pack();
        }

        public class LoginAction extends AbstractAction {

            /**
             * Bound to the release of Enter in both fields. A listener can veto by returning
             * false; otherwise the login button is clicked later on the event thread.
             */
            public void actionPerformed(ActionEvent e) {

                boolean forwardToClick = true;


                if( loginListener != null )
                    forwardToClick = loginListener.onLoginEnterKeyPressed();


                if( forwardToClick )
                {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if(m_loginButton!=null)
                                m_loginButton.doClick();
                        }

                    });
                }

            }

        };
		
		/**
		 * Built once and cached. Rows: 0 welcome text, 1 Sierra graphic, 2 username (the web skin
		 * puts both fields here), 3 password on the desktop, then remember me and the login button
		 * when a loader cache exists, and last an update label.
		 */
		public JPanel getControlPanel()
		{
			if (m_Panel == null)
			{
				Border border = null;
				// A border color is set only by a skin in start(); without one the fields keep the
				// look and feel's border.
				if (iiiloader.SIERRA_FIELD_BORDER_COLOR != null)
				{
					border = BorderFactory.createLineBorder(iiiloader.SIERRA_FIELD_BORDER_COLOR);
				}
				JPanel panel = new JPanel();
				panel.setLayout(new GridBagLayout());
				panel.setOpaque(false);
				
				JPanel topPanel = new JPanel(new GridBagLayout());
				topPanel.setOpaque(false);
				
				m_welcomeLabel = new JLabel("WELCOME TO");
				m_welcomeGraphic = new JLabel();
				
				m_welcomeLabel.setFont(largeFont);
				m_welcomeLabel.setForeground(SIERRA_TEXT_COLOR);
				
				m_welcomeGraphic.setIcon(new ImageIcon(getSierraImage()));
				
				m_usernameLabel = new JLabel("USERNAME");
				
				if (useWebSkin)
				{
					m_usernameField = new JTextField(15);
				}
				else
				{
					// Desktop fields are fixed at 239 by 30 pixels by overriding all three size
					// hints.
					m_usernameField = new JTextField(20)
					{
						public Dimension getPreferredSize()
						{
							return new Dimension(239, 30);
						}

						public Dimension getMaximumSize()
						{
							return getPreferredSize();
						}

						public Dimension getMinimumSize()
						{
							return getPreferredSize();
						}
					};
				}
				
				if (border != null)
				{
					m_usernameField.setBorder(border);
				}
				
				m_usernameField.setFont(textFont);
				
				// The release of Enter, not the press, triggers the login.
				m_usernameField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), LOGIN_ACTION);
				m_usernameField.getActionMap().put(LOGIN_ACTION, new LoginAction());
				
				// Auto-login shows the name but disables the field; otherwise any username
				// argument, remembered ones included, is prefilled with the caret at the end.
				if (m_bAutoLogin)
				{
					m_usernameField.setText(getAutoLoginName());
					m_usernameField.setEnabled(false);
				}
				else if (getArg("username") != null)
				{
					m_usernameField.setText(getArg("username"));
					if (!useWebSkin)
						m_usernameField.setCaretPosition(m_usernameField.getDocument().getLength());
				}
				
				Box usernameBox = Box.createHorizontalBox();
				if (!useWebSkin)
				{
					usernameBox.add(m_usernameLabel);
					usernameBox.add(Box.createHorizontalStrut(useWebSkin ? 32 : 8));
					usernameBox.add(m_usernameField);
				}
				m_passwordLabel = new JLabel("PASSWORD");
				
				if (useWebSkin)
				{
					m_passwordField = new JPasswordField(15);
				}
				else
				{
					m_passwordField = new JPasswordField(20)
					{
						public Dimension getPreferredSize()
						{
							return new Dimension(239, 30);
						}

						public Dimension getMaximumSize()
						{
							return getPreferredSize();
						}

						public Dimension getMinimumSize()
						{
							return getPreferredSize();
						}
					};
				}
				if (border != null)
				{
					m_passwordField.setBorder(border);
				}
				
				m_passwordField.setFont(textFont);
				
				m_passwordField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), LOGIN_ACTION);
				m_passwordField.getActionMap().put(LOGIN_ACTION, new LoginAction());
				
				if (m_bAutoLogin)
				{
					// Auto-login shows eight asterisks and disables the password field.
					m_passwordField.setText("********");
					m_passwordField.setEnabled(false);
				}
				else if (getArg("password") != null)
				{
					m_passwordField.setText(getArg("password"));
					if (!useWebSkin)
						m_passwordField.setCaretPosition(m_passwordField.getDocument().getLength());
				}
				m_passwordField.setEchoChar('*');
				
				Box passwordBox = Box.createHorizontalBox();
				if (!useWebSkin)
				{
					passwordBox.add(m_passwordLabel);
					passwordBox.add(Box.createHorizontalStrut(useWebSkin ? 30 : 7));
					passwordBox.add(m_passwordField);
				}
				
				// Remember me exists only on the desktop with a loader cache;
				// processiiiloaderevent reads it under the same conditions.
				if ((!useWebSkin) && (iiiloader.getIIILoaderCache() != null))
				{
					m_rememberMeField = new JCheckBox("Remember me on this computer");
					m_rememberMeField.setForeground(SIERRA_TEXT_COLOR);
					m_rememberMeField.setContentAreaFilled(false);
					m_rememberMeField.setSelected(iiiloader.getIIILoaderCache().getRememberMe());
					m_rememberMeField.setFont(narrowFont);
				}
				
				if ((!useWebSkin) && (m_bAutoLogin))
					m_rememberMeField.setEnabled(false);
				m_usernameLabel.setFont(narrowFont);
				m_usernameLabel.setForeground(SIERRA_TEXT_COLOR);
				
				m_passwordLabel.setFont(narrowFont);
				m_passwordLabel.setForeground(SIERRA_TEXT_COLOR);
				
				// The button is fixed at 79 by 39 and cannot take focus, so Enter in the fields is
				// the keyboard route to log in; its rounded border takes the text color.
				m_loginButton = new JButton("LOGIN")
				{
					public Dimension getPreferredSize()
					{
						return new Dimension(79, 39);
					}

					public Dimension getMaximumSize()
					{
						return getPreferredSize();
					}

					public Dimension getMinimumSize()
					{
						return getPreferredSize();
					}
				};
				m_loginButton.setFocusable(false);
				m_loginButton.setFocusPainted(false);
				
				m_loginButton.setFont(narrowFont);
				m_loginButton.setForeground(SIERRA_TEXT_COLOR);
				
				m_loginButton.setContentAreaFilled(false);
				
				// The panel itself handles the click, in actionPerformed.
				m_loginButton.addActionListener(this);
				
				RoundedBorder roundBorder = new RoundedBorder();
				roundBorder.setBorderColor(SIERRA_TEXT_COLOR);
				
				m_loginButton.setBorder(roundBorder);
				
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.CENTER;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = 0;
				
				if (useWebSkin)
				{
					c.insets = new Insets(80, 0, 3, 0);
				}
				else
				{
					c.insets = new Insets(80, 30, 3, 0);
				}
				panel.add(m_welcomeLabel, c);
				
				c.fill = GridBagConstraints.CENTER;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = 1;
				
				if (useWebSkin)
				{
					c.insets = new Insets(0, 0, 20, 0);
				}
				else
				{
					c.insets = new Insets(0, 30, 20, 0);
				}
				panel.add(m_welcomeGraphic, c);
				c.insets = new Insets(0, 0, 0, 0);
				
				c.fill = GridBagConstraints.CENTER;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = 2;
				
				if (useWebSkin)
				{
					c.insets = new Insets(0, 0, 20, 0);
					JPanel both = new JPanel(new GridBagLayout());
					both.setOpaque(false);
					GridBagConstraints gc = new GridBagConstraints();
					gc.gridx = 0;
					gc.gridy = 0;
					gc.insets = new Insets(2, 5, 2, 5);
					both.add(m_usernameLabel, gc);
					gc.gridx = 1;
					both.add(getTextFieldHolder(m_usernameField), gc);
					gc.gridx = 0;
					gc.gridy = 1;
					both.add(m_passwordLabel, gc);
					gc.gridx = 1;
					both.add(getTextFieldHolder(m_passwordField), gc);
					panel.add(both, c);
				}
				else
				{
					c.insets = new Insets(0, 0, 5, 0);
					panel.add(usernameBox, c);
				}
				
				c.insets = new Insets(0, 0, 0, 0);
				
				c.fill = GridBagConstraints.CENTER;
				c.weightx = 1.0;
				c.gridx = 0;
				c.gridy = 3;
				
				c.insets = new Insets(0, 0, 25, 0);
				if (!useWebSkin)
				{
					panel.add(passwordBox, c);
				}
				c.insets = new Insets(0, 0, 0, 0);
				int nextGridY;
				// With a cache, the login button moves one row down, leaving row 4 for remember
				// me; nextGridY records the first free row.
				if (iiiloader.getIIILoaderCache() != null)
				{
					c.insets = new Insets(0, 0, 25, 0);
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = 4;
					
					c.insets = new Insets(0, 40, 0, 0);
					if (m_rememberMeField != null)
						panel.add(m_rememberMeField, c);
					
					c.insets = new Insets(0, 0, 0, 0);
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = 5;
					
					c.insets = new Insets(0, 40, 0, 0);
					if (useWebSkin)
					{
						c.insets = new Insets(0, 0, 0, 0);
						JPanel loginButtonPanel = new JPanel();
						loginButtonPanel.setOpaque(false);
						loginButtonPanel.add(m_loginButton);
						panel.add(loginButtonPanel, c);
					}
					else
					{
						panel.add(m_loginButton, c);
					}
					
					c.insets = new Insets(0, 0, 0, 0);
					
					nextGridY = 6;
				}
				else
				{
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = 4;
					
					c.insets = new Insets(0, 40, 0, 0);
					if (useWebSkin)
					{
						JPanel loginButtonPanel = new JPanel();
						loginButtonPanel.add(m_loginButton);
						panel.add(loginButtonPanel, c);
					}
					else
					{
						panel.add(m_loginButton, c);
					}
					c.insets = new Insets(0, 0, 0, 0);
					
					nextGridY = 5;
				}
				// An update label is added in two cases. Either the cache still has updates
				// pending, and a CheckUpdates thread reports them, or this is a desktop Sierra
				// install using downloaded jars that is not new, which gets an UpdateJars thread.
				if ((iiiloader.getIIILoaderCache() != null) && (iiiloader.getIIILoaderCache().getUpdateableCount() != 0))
				{
					m_updateCountLabel = new JLabel("");
					m_updateCountLabel.setFont(narrowFont);
					m_updateCountLabel.setForeground(SIERRA_TEXT_COLOR);
					
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = nextGridY;
					
					c.insets = new Insets(150, 40, 0, 0);
					c.insets = new Insets(0, 0, 0, 0);
					panel.add(m_updateCountLabel, c);
					checkUpdates = new CheckUpdates(iiiloader.getIIILoaderCache(), m_updateCountLabel);
				}
				else if ((!isUseClasspath()) && (!isWebstart()) && (isSierraSystem()) && (!isNewInstall()))
				{			
					m_updateCountLabel = new JLabel("");
					m_updateCountLabel.setFont(narrowFont);
					m_updateCountLabel.setForeground(SIERRA_TEXT_COLOR);
					
					c.fill = GridBagConstraints.CENTER;
					c.weightx = 1.0;
					c.gridx = 0;
					c.gridy = nextGridY;
					
					c.insets = new Insets(150, 40, 0, 0);
					c.insets = new Insets(0, 0, 0, 0);
					panel.add(m_updateCountLabel, c);
					
					// UpdateJars gets the shared loader as its cache host, plus the live argument
					// map.
					if (!useWebSkin)
						updateJars = new UpdateJars(m_IIILoader, m_args, m_loginButton);
				}
					
				m_Panel = panel;
			}
			return m_Panel;
		}
		/**
		 * Moves the field's border and background onto a flow-layout holder and removes the
		 * field's own border, so setEnabled can recolour the holder to match the field.
		 */
		public JPanel getTextFieldHolder(JTextField field)
		{
			FlowLayout layout = new FlowLayout();
			layout.setHgap(1);
			JPanel fieldHolder = new JPanel(layout);
			fieldHolder.add(field);
			
			fieldHolder.setBorder(field.getBorder());
			fieldHolder.setBackground(field.getBackground());
			
			field.setBorder(null);
			
			return fieldHolder;
		}
		/**
		 * Needs the update label, which exists only in the cases where getControlPanel creates it.
		 */
		public void setUpdateText(String text)
		{
			m_updateCountLabel.setText(text);
		}
		/**
		 * Built once: an error label in a centered box and, on the web skin, a hidden Cancel Login
		 * link that calls the listener's onLoginAborted.
		 */
		public JPanel getBottomPanel()
		{
			if (m_BottomPanel == null)
			{
				JPanel outer = new JPanel();
				outer.setLayout(new GridBagLayout());
				outer.setOpaque(false);
				
				JPanel box = new JPanel();
				box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
				box.setOpaque(false);
				
				m_errorLabel = new JLabel(" ");
				m_errorLabel.setFont(narrowFont);
				m_errorLabel.setForeground(SIERRA_TEXT_COLOR);
				
				JPanel errorHolder = new JPanel(new FlowLayout());
				errorHolder.setOpaque(false);
				errorHolder.add(m_errorLabel);
				box.add(errorHolder);
				
				outer.add(box, new GridBagConstraints(1, 0, 1, 1, 0.001, 0.001, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				
				if (useWebSkin)
				{
					m_cancelLoginLabel = new JLabel("<html>[<u>Cancel Login</u>]</html>");
					m_cancelLoginLabel.setVisible(false);
					m_cancelLoginLabel.addMouseListener(new MouseAdapter()
					{

						public void mouseClicked(MouseEvent e)
						{
							// Only the first click of an attempt reaches the listener.
							if (m_cancelLoginLabel.isEnabled())
							{
								m_cancelLoginLabel.setEnabled(false);
								
								if (loginListener != null)
								{
									loginListener.onLoginAborted();
								}
							}
						}
					});
					errorHolder.add(m_cancelLoginLabel);
				}
				m_BottomPanel = outer;
			}
			return m_BottomPanel;
		}
		/**
		 * Draws the background image stretched to the panel's size, with antialiasing on.
		 */
		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (backgroundImage != null)
			{
				g2d.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
			}
		}
		/**
		 * After each normal paint, the listener may draw over the finished panel.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			if (loginListener != null)
				loginListener.onPaintLoginPanel(this);
		}
		/**
		 * Adds the control panel, weighted to fill the top, and the bottom panel below it, then
		 * starts the update threads. checkMove runs on the calling thread before the UpdateJars
		 * thread starts.
		 */
		public void pack()
		{
			JPanel controlPanel = getControlPanel();
			JPanel bottomPanel = getBottomPanel();
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.CENTER;
			c.weighty = 1.0;
			c.weightx = 1.0;
			c.gridx = 0;
			c.gridy = 0;
			
			add(controlPanel, c);
			
			c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.BASELINE_TRAILING;
			if (useWebSkin)
			{
				c.insets = new Insets(0, 0, 10, 0);
			}
			else
			{
				c.insets = new Insets(0, 0, 10, 10);
			}
			c.gridx = 0;
			c.gridy = 1;
			
			add(bottomPanel, c);
			if (checkUpdates != null)
				checkUpdates.start();
			if (updateJars != null)
			{
				updateJars.checkMove();
				updateJars.start();
			}
		}
		/**
		 * Focuses the first empty field, else the login button; it does nothing until the fields
		 * are built.
		 */
		public void requestFocus()
		{
			if ((m_usernameField == null) || (m_passwordField == null) || (m_loginButton == null))
				return;
			if (m_usernameField.getText().equals(""))
				m_usernameField.requestFocus();
			else if (m_passwordField.getPassword().length == 0)
				m_passwordField.requestFocus();
			else
				m_loginButton.requestFocus();
		}
		public JButton getLoginButton()
		{
			return m_loginButton;
		}
		public void setUsername(String username)
		{
			m_usernameField.setText(username);
		}
		public void setPassword(String password)
		{
			m_passwordField.setText(password);
		}
		public JTextField getUsernameField()
		{
			return m_usernameField;
		}
		public JPasswordField getPasswordField()
		{
			return m_passwordField;
		}
		/**
		 * On the web skin the holders copy the field background so disabled fields look disabled,
		 * and the cancel link shows while input is disabled. The widgets are painted at once so
		 * the change appears before the event thread blocks in the login.
		 */
		public void setEnabled(boolean enabled)
		{
			m_usernameField.setEnabled(enabled);
			if (useWebSkin)
			{
				JPanel parent = (JPanel) m_usernameField.getParent();
				parent.setBackground(m_usernameField.getBackground());
			}
			m_passwordField.setEnabled(enabled);
			if (useWebSkin)
			{
				JPanel parent = (JPanel) m_passwordField.getParent();
				parent.setBackground(m_passwordField.getBackground());
			}
			m_loginButton.setEnabled(enabled);
			if (useWebSkin)
			{
				m_cancelLoginLabel.setVisible(!enabled);
				// a new login attempt re-arms the link that an earlier cancel disabled
				if (!enabled)
					m_cancelLoginLabel.setEnabled(true);
			}
			repaint();
			if (useWebSkin)
			{
				m_usernameField.paintImmediately(m_usernameField.getVisibleRect());
				m_passwordField.paintImmediately(m_passwordField.getVisibleRect());
				if (m_loginButton.isVisible())
					m_loginButton.paintImmediately(m_loginButton.getVisibleRect());
			}
		}
		/**
		 * A non-error message changes only text and color; an error message also sets input to
		 * canTryAgain. On the desktop the text gets a trailing space.
		 */
		public void displayMessage(String message, boolean isError, boolean canTryAgain)
		{
			if (!m_errorLabel.isVisible())
				m_errorLabel.setVisible(true);
			if (isError)
				m_errorLabel.setForeground(Color.red);
			else
			{
				m_errorLabel.setForeground(SIERRA_TEXT_COLOR);
			}
			if ((message != null) && (m_errorLabel != null))
			{
				if (useWebSkin)
				{
					m_errorLabel.setText(message);
				}
				else
				{
					m_errorLabel.setText(message + " ");
				}
				m_errorLabel.paintImmediately(m_errorLabel.getVisibleRect());
			}
			if (isError)
				setEnabled((canTryAgain) && (isError));
		}
		/**
		 * Chooses the message from which fields are missing; it is called only when at least one
		 * is missing.
		 */
		public void displayBasicErrorMessage(boolean userName, boolean password)
		{
			String errorMessage = null;
			if ((!userName) && (!password))
				errorMessage = "You must enter a username and password.";
			else if (!userName)
				errorMessage = "You must enter a username.";
			else if (!password)
			{
				errorMessage = "You must enter a password.";
			}
			displayErrorMessage(errorMessage, true);
		}
		/**
		 * Input is re-enabled only when a retry is allowed and this is not an auto-login.
		 */
		public void displayErrorMessage(String message, boolean canTryAgain)
		{
			if (m_errorLabel != null)
			{
				m_errorLabel.setText(message);
				m_errorLabel.setForeground(Color.red);
				m_errorLabel.setVisible(true);
			}
			setEnabled(canTryAgain && !m_bAutoLogin);
		}

        /**
         * Input is disabled first, then both fields must be non-empty. On the desktop the
         * Credentials event fires right away on the event thread, so the whole login runs there.
         * The web skin hands it to DoLoginThread, which posts it back to the event thread after a
         * repaint.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(m_loginButton)) {

                if( loginListener != null )
                    loginListener.onLoginRequested();

                // notify the loader that the user will get shortly kicked in
                markLoginSubmitted();

                setEnabled(false);
                boolean usernameSet = false;
                boolean passwordSet = false;
                if (!m_usernameField.getText().equals(""))
                    usernameSet = true;
                if (!m_passwordField.getText().equals(""))
                    passwordSet = true;
                if ((usernameSet) && (passwordSet)) {
                    // Tells the updater the user is logging in, so finished downloads are
                    // announced for the next start instead of being moved into place.
                    if( updateJars != null )
                        updateJars.setHasLoggedIn(true);
                    m_errorLabel.setText(" ");
                    m_errorLabel.setVisible(true);
                    m_errorLabel.paintImmediately(m_errorLabel.getVisibleRect());

                    if( loginListener != null )
                        loginListener.onLoginInitiated();

                    if( useWebSkin )
                        new DoLoginThread( m_ListenerList, this, m_usernameField, m_passwordField ).start();
                    else
                        fireAction(new iiiloaderevent(this, 0, new Credentials(m_usernameField.getText(), m_passwordField.getText())));
                }
                else
                    displayBasicErrorMessage(usernameSet, passwordSet);

            }
        }

        public void addiiieventlistener(iiiloadereventlistener l) {
            m_ListenerList.add(iiiloadereventlistener.class, l);
        }

        public void removeiiieventlistener(iiiloadereventlistener l) {
            m_ListenerList.remove(iiiloadereventlistener.class, l);
        }

        /**
         * EventListenerList stores class and listener pairs, so the loop steps by two from the
         * last pair.
         */
        public void fireAction(iiiloaderevent event) {
            // Guaranteed to return a non-null array
            Object[] listeners = m_ListenerList.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for ( int i = listeners.length-2; i>=0; i-=2 )
                if ( listeners[i] == iiiloadereventlistener.class ) {
                    iiiloadereventlistener l = (iiiloadereventlistener)listeners[i+1];
                    l.processiiiloaderevent(event);
                }
        }
    }

    /**
     * Login window holding a SierraLoginPanel; handles the credentials the panel sends
     * @see com.taltalix.iiiloader.iiiloadereventlistener#processiiiloaderevent(com.taltalix.iiiloader.iiiloaderevent)
     */
    public class SierraLoginDialog extends JFrame
    implements iiiloadereventlistener {

        /**
         * The login panel, and the owner frame passed in; the window itself is a separate
         * top-level frame.
         */
        SierraLoginPanel panel;
        JFrame frame;

        public SierraLoginDialog(JFrame frame, boolean modal) {
            super(sierraTitle);
            this.frame = frame;

            // The background comes from the image path, which a skin may have rewritten.
            Image background = Toolkit.getDefaultToolkit()
            .getImage(this.getClass()
                .getResource(SIERRA_IMAGE_PATH + SIERRA_BACKGROUND_IMAGE));

            panel = new SierraLoginPanel(background);

            add(panel);

            // Without a login listener, the dialog handles the credentials itself. With one, the
            // listener receives them through onStarting and is told when the window first opens.
            if (loginListener == null) {
                this.panel.addiiieventlistener(this);
            } else {
                this.addWindowListener(new WindowAdapter() {
                        public void windowOpened(WindowEvent e) {
                            loginListener.onLoginDialogReady(SierraLoginDialog.this);
                        }
                    });
                this.panel.addiiieventlistener(new iiiloadereventlistener() {
                        public void processiiiloaderevent(iiiloaderevent e) {
                            loginListener.onStarting(e);
                        }
                    });
            }
            final JFrame watchedFrame = this;
            // 1024 by 800 until displaySierraLoginScreen applies its own size.
            setSize(new Dimension(1024, 800));
            requestFocus();
            // Keep the frame from being dragged above the top of the usable screen area
            watchedFrame.addMouseListener(new MouseAdapter() {
                    // After a drag release, a frame above the top of the maximized bounds, or
                    // above 0 when none are set, is moved back down to that limit.
                    public void mouseReleased(MouseEvent e) {
                        int upperLimit = 0;
                        Rectangle maxBounds = watchedFrame.getMaximizedBounds();
                        if (maxBounds != null) {
                            upperLimit = maxBounds.y;
                        }
                        Point location = watchedFrame.getLocation();
                        if (location.y < upperLimit) {
                            location.y = upperLimit;
                            watchedFrame.setLocation(location);
                        }
                    }
                });
        }

        /**
         * Centers by the current size: 1024 by 800 on a 1920 by 1080 screen moves to (448, 140).
         */
        private void centerDisplay() {
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            move((dim.width - size().width) / 2,
                 (dim.height - size().height) / 2);
        }

        public SierraLoginPanel getPanel() {
            return panel;
        }

        /**
         * Sets the cursor on the given frame; a null cursor does nothing.
         */
        private class SetCursor implements Runnable {
            JFrame im_Parent;
            Cursor im_Cursor;

            public SetCursor(Cursor c, JFrame parent) {
                im_Cursor = c;
                im_Parent = parent;
            }

            public void run() {
                if (im_Cursor == null) return;

                if (im_Parent != null) {
                        im_Parent.setCursor(im_Cursor);
                    }
            }
        }

        /**
         * Runs at once when already on the event thread, otherwise it is queued there.
         */
        private void handleSetCursor(SetCursor sc) {
            if (SwingUtilities.isEventDispatchThread()) {
                sc.run();
            } else {
                SwingUtilities.invokeLater(sc);
            }
        }

        public void busyCursor() {
            SetCursor sc = new SetCursor(new Cursor(Cursor.WAIT_CURSOR), this);
            handleSetCursor(sc);
        }

        public void unbusyCursor() {
            SetCursor sc = new SetCursor(new Cursor(Cursor.DEFAULT_CURSOR),
                    this);
            handleSetCursor(sc);
        }

        /**
         * Without a listener, errors propagate, with checked ones wrapped in a RuntimeException;
         * with a listener they are reported through onFailed and followed by onMustExit.
         */
        public void loginWithExceptionWatching(iiiloaderevent e) {
            try {
                processiiiloaderevent(e);
            } catch (Throwable ex) {
                System.out.println("Unexpected login error: " + ex.getMessage());
                if (loginListener == null) {
                    if (ex instanceof RuntimeException)
                        throw (RuntimeException)ex;
                    else
                        throw new RuntimeException(ex);
                } else {
                    loginListener.onFailed("unexpected login error: " + ex.getMessage());
                    loginListener.onMustExit();
                }
            }
        }

        public void processiiiloaderevent(iiiloaderevent e) {
            // Only Credentials events from this dialog's own panel are handled.
            if (e.getSource() == this.panel) {
                Object data = e.getData();
                if (data != null && data instanceof Credentials) {
                    Credentials credentials = (Credentials) data;


                    // The remembered credentials are overwritten unless auto-login is on. Geometry
                    // and the remember me choice are stored only on the desktop, and then the
                    // cache is saved.
                    if (getIIILoaderCache() != null) {
                        if ( !m_bAutoLogin ) {
                            getIIILoaderCache().setUserName(credentials.getName());
                            getIIILoaderCache().setPassword(credentials.getPassword());
                        }
                        if (!useWebSkin) {
                            getIIILoaderCache().setSize(this.getSize());
                            getIIILoaderCache().setLocation(this.getLocation());
                            getIIILoaderCache().setRememberMe(this.panel.m_rememberMeField.isSelected());
                        }
                        getIIILoaderCache().saveCache();
                    }

                    busyCursor();

                    if (loginListener != null)
                        loginListener.onLaunchingServer();
                    // Blocks the calling thread, which for panel events is the event thread, for
                    // the whole login and applet start.
                    Map map = launchServerFromSplashPanel(credentials.getName(),
                                                          credentials.getPassword());


                    if (map == null) {
                        this.panel.displayErrorMessage(
                                                       ERR_CONTACT_III, true);
                        unbusyCursor();
                        if (loginListener != null)
                            loginListener.onFailed(ERR_CONTACT_III);
                    } else {
                        String status = (String) map.get("status");
                        // A non-null map always carries a status of ok or error.
                        if (status.equals("ok")) {
                            if (loginListener != null)
                                loginListener.onConnectingToServer();
                            String url = (String) map.get("url");
                            String result = connectToServer(url);

                            // Need to handle the situation when no licenses are available
                            if (result != null && result.equals(ERR_NO_LICENSE)) {
                                this.panel.displayErrorMessage(
                                                               ERR_NO_LICENSE_MESSAGE, true);
                                if (loginListener != null)
                                    loginListener.onFailed(ERR_NO_LICENSE_MESSAGE);
                                unbusyCursor();
                                return;
                            }


                            // A class loading failure shows a message only on the web skin; on the
                            // desktop an ERR_UNKNOWN result continues to the uninstall below.
                            if (useWebSkin && result != null && result.equals(ERR_UNKNOWN)) {
                                this.panel.displayErrorMessage(
                                                               "Unexpected failure occurred while connecting to Sierra",
                                                               true);
                                if (loginListener != null)
                                    loginListener.onFailed("Unexpected failure occurred while connecting to Sierra");
                                unbusyCursor();
                                return;
                            }

                            // The global select-on-focus hook installed by main is removed once
                            // the applet is running.
                            TextSelector.uninstall();
                            unbusyCursor();
                        } else if (status.equals("error")) {
                            if (loginListener != null)
                                loginListener.onFailed("Server returned error");
                            String error_type = (String) map.get(ERROR_TYPE);
                            // Error types map to panel messages. fail and UNKNOWN show
                            // ERR_CONTACT_III with retry. Not-Sierra disables input, and a bad
                            // accounting unit allows a retry. A username error shows end_login
                            // without retry, or the cause with retry. The port shortage shows the
                            // license message.
                            if (error_type != null) {
                                if (error_type.equals(FAIL)
                                    || error_type.equals(ERR_UNKNOWN)) {
                                    this.panel.displayErrorMessage(
                                                                   ERR_CONTACT_III,
                                                                   true);
                                } else if (error_type.equals(ERR_NOTSIERRA)) {
                                    this.panel.displayErrorMessage(ERR_NOT_SIERRA, false);
                                } else if (error_type.equals(ERR_ACCTUNIT)) {
                                    this.panel.displayErrorMessage(
                                                                   ERR_ACCOUNT_UNIT,
                                                                   true);
                                } else if (error_type.equals(ERR_USERNAME)) {
                                    String end_login = (String) map.get(END_LOGIN);
                                    if (end_login != null) {
                                        this.panel.displayErrorMessage(end_login, false);
                                    } else {
                                        String error_cause = (String) map.get(ERROR_CAUSE);
                                        this.panel.displayErrorMessage(error_cause, true);
                                    }
                                } else if (error_type.equals(NO_MORE_USERS)) {
                                    this.panel.displayErrorMessage(
                                                                   ERR_NO_LICENSE_MESSAGE, true);
                                }
                            }
                            unbusyCursor();
                        }
                    }
                }
            }
        }


    }

    public static class TextSelector {

        /**
         * At most one handler is registered at a time; install does nothing while one is active.
         */
        private static FocusHandler installedInstance = null;
        public static void install() {
            if (installedInstance != null) return;
            installedInstance = new FocusHandler();
            KeyboardFocusManager kfm =
                KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.addPropertyChangeListener("focusOwner", installedInstance);
        }

        /**
         * The static instance is cleared here, so a later install() registers the listener again.
         */
        public static void uninstall() {
            if (installedInstance != null) {
                KeyboardFocusManager kfm =
                    KeyboardFocusManager.getCurrentKeyboardFocusManager();
                kfm.removePropertyChangeListener("focusOwner",
                        installedInstance);
                installedInstance = null;
            }
        }

        private static class FocusHandler implements PropertyChangeListener {
            /**
             * Selects all text only when an editable component gains focus with its caret at the
             * end of its text.
             */
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue() instanceof JTextComponent) {
                    JTextComponent text = (JTextComponent)evt.getNewValue();
                    if (text.isEditable() &&
                            text.getDocument().getLength() ==
                                text.getCaretPosition()) {
                        text.selectAll();
                    }
                }
            }
        }
    }

    public class RoundedBorder
    extends AbstractBorder {

        /**
         * Every constructor overwrites the field defaults of 15; the no-argument constructor gives
         * insets of 2 and arcs of 20.
         */
        private Insets borderInsets;
        private int arcWidth = 15;
        private int arcHeight = 15;
        private Color borderColor = null;
        private static final int DEFAULT_BORDER_INSETS = 2;
        private static final int DEFAULT_ARC_WIDTH = 20;
        private static final int DEFAULT_ARC_HEIGHT = 20;

        public RoundedBorder() {
            this(new Insets(DEFAULT_BORDER_INSETS,DEFAULT_BORDER_INSETS,DEFAULT_BORDER_INSETS,DEFAULT_BORDER_INSETS));
        }

        public RoundedBorder(Insets insets) {
            this(insets,DEFAULT_ARC_WIDTH,DEFAULT_ARC_HEIGHT);
        }

        public RoundedBorder(int arcWidth, int arcHeight) {
            this(new Insets(DEFAULT_BORDER_INSETS,DEFAULT_BORDER_INSETS,DEFAULT_BORDER_INSETS,DEFAULT_BORDER_INSETS),arcWidth,arcHeight);
        }

        public RoundedBorder(Insets insets,int arcWidth, int arcHeight) {
            this.borderInsets = insets;
            this.arcWidth = arcWidth;
            this.arcHeight = arcHeight;
        }

        public void setInsetValue(Insets insets) {
            this.borderInsets = insets;
        }

        /**
         * Changes the existing Insets object in place, so anything holding it sees the new values.
         */
        public void setInsetValue(int insetValue) {
            this.borderInsets.top=insetValue;
            this.borderInsets.left=insetValue;
            this.borderInsets.bottom=insetValue;
            this.borderInsets.right=insetValue;
        }

        /**
         * Returns the stored object itself and ignores the insets argument.
         */
        public Insets getBorderInsets(Component c, Insets insets) {
            return borderInsets;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width,
                int height) {

            // Draws three pairs of rounded rectangles, inset by 0, 1 and 2 pixels with slightly
            // different arcs, forming a three-pixel antialiased edge. The translate is undone at
            // the end, so the graphics origin is restored.
            int w = width;
            int h = height;

            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2d.translate(x,y);
            //if borderColor is set with setBorderColor, then use it
            if(this.borderColor!=null)
                g2d.setColor(this.borderColor);
            //otherwise, use the darker color of the component background
            else
                g2d.setColor(c.getBackground().darker());

            //top left
            g2d.drawRoundRect(0, 0, w-1, h-1, arcWidth, arcHeight);
            g2d.drawRoundRect(0, 0, w-1, h-1, arcWidth+1, arcHeight+1);

            //middle
            g2d.drawRoundRect(1, 1, w-3, h-3, arcWidth-1, arcHeight-1);
            g2d.drawRoundRect(1, 1, w-3, h-3, arcWidth, arcHeight);

            //bottom right
            g2d.drawRoundRect(2, 2, w-5, h-5, arcWidth-2, arcHeight-2);
            g2d.drawRoundRect(2, 2, w-5, h-5, arcWidth-3, arcHeight-3);
            g2d.translate(-x,-y);
        }

        /**
         * Not opaque, so the parent paints behind the rounded corners.
         */
        public boolean isBorderOpaque() {
            return false;
        }

        public void setBorderColor(Color borderColor) {
            this.borderColor = borderColor;
        }

        public Color getBorderColor() {
            return this.borderColor;
        }
    }

    //renders the message that is displayed before the user logs on.
    // when we are in the batch process update jars we print here the
    // progress
public class CheckUpdates extends Thread {
    private iiiLoaderCacheIF cache = null;
    private JLabel updLabel = null;

    public CheckUpdates( iiiLoaderCacheIF cache, JLabel updLabel ) {
        this.cache = cache;
        this.updLabel = updLabel;
    }

    /**
     * Polls the cache every 10 seconds and rewrites the label until the pending count reaches 0,
     * then shows the final text and ends; an interrupt also ends it. The label is updated from
     * this thread.
     */
    public void run() {
        while( true )
        {
            int updateCount = cache.getUpdateableCount();
            if( updateCount == 0 )
            {
                if( m_bAutoLogin )
                    updLabel.setText("The software has been updated. Automatically logging in as " + getAutoLoginName() + ".");
                else
                    updLabel.setText("The software has been updated. Login to begin using it.");
                break;
            }
            // With 2 pending and no auto-login the label reads "Software update of 2 resources in
            // progress. You may login or wait until the updates are complete."
            updLabel.setText("Software update of " + updateCount + " " + ( updateCount == 1 ? "resource" : "resources" ) + " in progress." + (m_bAutoLogin ? "" : " You may login or wait until the updates are complete."));
            try {
                sleep(10*1000);
            } catch( Exception e ){
                break;
            }
        }
    }
}

    public class DoLoginThread extends Thread
    {
        /**
         * Shares the panel's listener list, so the same listeners receive the event.
         */
        private EventListenerList m_ListenerList = new EventListenerList();
        private JPanel panel;
        private JTextField m_usernameField;
        private JPasswordField m_passwordField;

        public DoLoginThread( EventListenerList listeners, JPanel panel, JTextField userNameField, JPasswordField passwordField )
        {
            m_ListenerList = listeners;
            this.panel = panel;
            this.m_usernameField = userNameField;
            this.m_passwordField = passwordField;

        }

        /**
         * The thread only posts the work: the event fires on the event thread after a repaint, and
         * any exception there is swallowed.
         */
        public void run() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        panel.repaint();
                        fireAction(new iiiloaderevent(panel, 0, new Credentials(m_usernameField.getText(), m_passwordField.getText())));
                    } catch(Exception ex) {

                    }
                }
            });
        }

        public void fireAction(iiiloaderevent event)
        {
            // Guaranteed to return a non-null array
            Object[] listeners = m_ListenerList.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for ( int i = listeners.length-2; i>=0; i-=2 )
                if ( listeners[i] == iiiloadereventlistener.class )
                {
                    iiiloadereventlistener l = (iiiloadereventlistener)listeners[i+1];
                    l.processiiiloaderevent(event);
                }
        }

    }


    // updates the cache while the applet is running
    // this updates the files in the cache directory
    // and when the updates are complete flags
    // if a restart is needed
    public class UpdateJars extends Thread {

        /**
         * Host for the jar cache, the live argument map, and the login button that is disabled
         * while files are moved.
         */
        private ClientCache.Host loader;
        private Map m_args;
        private JButton m_loginButton;
        private boolean hasLoggedIn = false;

        public UpdateJars( ClientCache.Host loader, Map args, JButton loginButton )
        {
            this.loader = loader;
            this.m_args = args;
            this.m_loginButton = loginButton;
        }

        public void setHasLoggedIn( boolean hasLoggedIn )
        {
            this.hasLoggedIn = hasLoggedIn;
        }

        /**
         * Reads the applet description from /SIERRA_APPLET_TEST, stopping on an empty reply. The
         * jar list is stored on the shared loader for connectToServer. If any jar still needs a
         * download, nothing is moved; otherwise finished background downloads are put in place and
         * the panel reports the update.
         */
        public void checkMove() {
            String sURL = createServerRequest("/SIERRA_APPLET_TEST");
            List response = new milsock(sURL, true).readVector();

            if (response.isEmpty()) {
                return;
            }

            Map params = parseResponse(m_args, response);

            /*
             ** Create the jar cache
             */
            File workingDir = new File(getWorkingDir());
            String codebase = (String) params.get("codebase");
            if (codebase.endsWith("/")) {
                codebase = codebase.substring(0, codebase.length() - 1);
            }
            boolean useCache = true;
            // useCache is true; checkMove and run build the cache the same way.
            JarCache cache = new JarCache(loader, workingDir, codebase, useCache);
            String sJarMap = getJarMap();
            if (sJarMap.length() > 0) {
                File jarMap = new File(workingDir, sJarMap);
                if (jarMap.exists()) {
                    cache.setJarMap(jarMap);
                }
            }

            m_IIILoader.jarNames = (String[]) params.get("jars");

            boolean needsDownload = false;
            for( int i = 0; i < jarNames.length && !needsDownload; i++ )
            {
                try {

                    if (cache.isDownloadRequired( jarNames[i] ) )
                        needsDownload = true;

                } catch( IOException e ){
                    e.printStackTrace();
                }
            }

            if( needsDownload )
                // nothing to do
                return;

            // get background jar updates in place, if any
            boolean movedBackgroundFile = false;
            for( int i = 0; i < jarNames.length ; i++ )
            {
                try {

                    if (cache.moveBackgroundFile( jarNames[i] ) )
                        movedBackgroundFile = true;

                } catch( IOException e ){
                    e.printStackTrace();
                }

                if( movedBackgroundFile )
                {
                    if( sierraDialog != null)
                    {

                        sierraDialog.getPanel().displayMessage("The software has been updated. Login to begin using it.", false, true);
                    }

                }
            }
        }




        /**
         * Downloads each jar that needs it, but only while the login dialog exists, waiting for
         * each worker in a spin loop. If anything was fetched: before login the button is disabled
         * while checkMove puts the files in place; after login the user is told the updates apply
         * on restart.
         */
        public void run() {

            String sURL = createServerRequest("/SIERRA_APPLET_TEST");
            List response = new milsock(sURL, true).readVector();

            if (response.isEmpty()) {
                return;
            }

            Map params = parseResponse(m_args, response);

            /*
             ** Create the jar cache
             */
            File workingDir = new File(getWorkingDir());
            String codebase = (String) params.get("codebase");
            if (codebase.endsWith("/")) {
                codebase = codebase.substring(0, codebase.length() - 1);
            }
            boolean useCache = true;
            JarCache cache = new JarCache(loader, workingDir, codebase, useCache);
            String sJarMap = getJarMap();
            if (sJarMap.length() > 0) {
                File jarMap = new File(workingDir, sJarMap);
                if (jarMap.exists()) {
                    cache.setJarMap(jarMap);
                }
            }

            m_IIILoader.jarNames = (String[]) params.get("jars");

            boolean downloaded = false;
            for( int i = 0; i < jarNames.length; i++ )
            {
                try {

                    if (cache.isDownloadRequired( jarNames[i] ) && sierraDialog != null )
                    {
                        sierraDialog.getPanel().displayMessage("Software update in progress." + (m_bAutoLogin ? " " : " You may login or wait until the updates are complete. ") + "Updating: " + jarNames[i], false, true );


                        // use the swingworker to update the jar async
                        UpdateJarTask worker = new UpdateJarTask( cache, jarNames[i] );
                        worker.execute();
                        while( worker.getState()!=SwingWorker.StateValue.DONE )
                        {

                        };


                        downloaded = true;
                    }

                } catch( IOException e ){
                    e.printStackTrace();
                }
            }

            if( downloaded )
            {
                if( !hasLoggedIn )
                {
                    // move the downloaded jars into place before the user logs in
                    m_loginButton.setEnabled(false);
                    try {
                        checkMove();
                    } finally {
                        m_loginButton.setEnabled(true);
                    }
                }

                else
                {
                    if( sierraDialog != null)
                    {
                        sierraDialog.getPanel().displayMessage("Updates are downloaded and will be used when you restart the application.", false, true );
                    }
                }
            }
        }
    }
}
