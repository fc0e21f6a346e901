package com.taltalix;
import com.taltalix.cache.ClientCache;
import com.taltalix.jmx.LoginTiming;
import com.taltalix.jmx.LoginTimingMBean;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class iiiloader extends JApplet implements ClientCache.Host {
    private final static String LOG_FILE_NAME = "starts.log";
    private final static String LOG_FILE_NAME_PROP = "com.taltalix.startup.log";
    private final static long LOG_MAX_SIZE = 100*1024;

    private static boolean useWebSkin = false;
    private static LoginListener loginListener = null;
    public static String SIERRA_IMAGE_PATH = "/com/taltalix/images/misc/";
    public static Color SIERRA_TEXT_COLOR = Color.white;
    public static Color SIERRA_FIELD_BORDER_COLOR = null;
    private static iiiloader m_IIILoader;
    private static boolean m_bSlowLogin;
    private static int m_nMaxLoginAttempts;
    private static int m_nLoginAttempts;
    private Map m_args;
    private Map m_initResponse;
    private JFrame m_parent;
    private SierraLoginDialog sierraDialog;
    private String sierraTitle;
    private boolean m_bRunSierra;
    private boolean m_bRunLocalServer;
    private boolean m_bAutoLogin;
    private String sierra_data_port;
    private String sierra_data_url_context;
    private static iiiLoaderCacheIF cache;

    @Override
    public void init() {
        super.init();
        if (!useWebSkin) {
            String s = getArg("useWebSkin");
            if (s != null && s.equalsIgnoreCase("true")) {
                useWebSkin = true;
            }
        }
        if (!isWebstart() && !useWebSkin) {
            _fixIncorrectNextFile();
            _configLogger();
        }
        // Create Millennium Data Request
        String req = createServerRequest("/INITAPP");
        printStr("Sending " + req);
        milsock msock = new milsock(req, false);
        m_initResponse = msock.send();
        // With no reply, the user sees an error and the whole JVM exits; nothing after this point
        // runs without an INITAPP response.
        if (m_initResponse == null || m_initResponse.size() == 0) {
            showLoginFailure("Unable to connect to " + getServerIP() + " on port " + getServerPort() + ".  Please contact Innovative.");
            printStr("Error:No response to INITAPP request");
            System.exit(0);
        }
        // Stop here when the server reports that login is not allowed.
        String status = (String) m_initResponse.get("status");
        if (status != null && status.equals("error")) {
            String s = (String) m_initResponse.get("error");
            // Only ERR_NOLOGIN ends startup here; any other error status continues with the rest
            // of init.
            if ( (s != null) && s.equals("ERR_NOLOGIN")) {
                Object errmsg[] = (Object[]) m_initResponse.get("errmsg");
                showNoLoginDialog(errmsg);
                System.exit(0);
            }
        }
        if (isWebstart()) {
            try {
                // The cache class is loaded by name, so a missing class only prints a stack trace
                // and leaves cache null. Saved credentials fill the fields only when remember-me
                // is set and this is not an auto login.
                cache = (iiiLoaderCacheIF) Class.forName("com.taltalix.iiiLoaderCache").newInstance();
                cache.showCache();
                if (isSierraApp()) {
                    // m_bAutoLogin is still false at this point because it is set further down in
                    // init, so this check always passes on the first init.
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
        if (m_bRunSierra && !m_bRunLocalServer) {
            if (library_name != null) {
                sierraTitle = "Sierra - "+library_name;
            } else {
                sierraTitle = "Sierra";
            }
        }

        // parse the sierra data port and context from the init response
        if (isSierraSystem()) {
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
            // The match ignores case, but the replacement is always "Via". Example:
            // "C:\Millennium" is tried as "C:\Via" and is used only if that directory exists.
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

        // The static reference is published last, so other code sees this instance only after init
        // has finished.
        m_IIILoader = this;
    }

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
            return (String) im_params.get(name);
        }

        @Override
        public boolean isActive() {
            return im_applet.isActive();
        }
    }

    @Override
    public void start() {
        super.start();

        boolean useMetalLookAndFeel = true;
        // The Mint look and feel is tried only for Sierra; Metal is the fallback when that fails
        // or for other programs.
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
                // tempdir.list returns null on an I/O error, which would throw here. Deletion
                // failures are ignored.
                for (int i = 0; i < filenames.length; i++) {
                    File jarFile = new File(tempdir, filenames[i]);
                    jarFile.delete();
                }
            }
        }
        String logFile = getLogFile();
        if (logFile.length() > 0) {
            redirectIO(logFile);
        }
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
        // Zero size is deliberate: the frame acts as an owner and taskbar entry, not as visible
        // content.
        f.setBounds(p.x, p.y, 0, 0);

        // Show parent frame
        if (!m_bRunSierra) {
            f.setVisible(true);
        }
        if (!m_bRunSierra) {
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
               String skin = loginListener.onGetSierraSkinName();
               if(skin != null && !skin.equals("default")){
                  StringBuffer buf = new StringBuffer();
                  // Turns ".../misc/" into ".../misc_<skin>/". The path is static and rewritten in
                  // place, so a second start with a skin would append the suffix again.
                  int pos = SIERRA_IMAGE_PATH.lastIndexOf("/");
                  buf.append(SIERRA_IMAGE_PATH.substring(0, pos));
                  buf.append("_" + skin + "/");
                  SIERRA_IMAGE_PATH = buf.toString();
                  SIERRA_TEXT_COLOR = Color.black;
                  SIERRA_FIELD_BORDER_COLOR =  new Color(179, 179, 179);
               }
            }
            else if (getIIILoaderCache() != null) {
               String skin = getIIILoaderCache().getSkin();
               if(skin != null && !skin.equals("default")){
                  StringBuffer buf = new StringBuffer();
                  int pos = SIERRA_IMAGE_PATH.lastIndexOf("/");
                  buf.append(SIERRA_IMAGE_PATH.substring(0, pos));
                  buf.append("_" + skin + "/");
                  SIERRA_IMAGE_PATH = buf.toString();
                  SIERRA_TEXT_COLOR = Color.black;
                  SIERRA_FIELD_BORDER_COLOR =  new Color(179, 179, 179);
               }
            }
            f.setIconImage(getSierraFavicon());
        }
        m_parent = f;

        // A failed JRE check leaves the frame in place and stops start without exiting.
        if (!checkJRE()) {
           return;
        }
        else if (m_bRunSierra && !m_bRunLocalServer) {
            displaySierraLoginScreen();
            if (m_bAutoLogin && this.sierraDialog != null) {
                // patron-only sierra client automatically trigger login process
                SierraLoginPanel loginPanel = this.sierraDialog.getPanel();
                if (loginPanel != null && loginPanel.getLoginButton() != null) {
                    loginPanel.getLoginButton().doClick();
                }
            }
        }
        else {
            String sURL = launchServer();
            // doExit is called on failure; if it returns, connectToServer still runs with a null
            // URL.
            if (sURL == null) {
                // Credentials are blanked before exit so that nothing saved afterwards keeps them.
                setArg("password", "");
                setArg("initials", "");
                setArg("initpass", "");
                setArg("acctunit", "0");
                showAllFailed();
                doExit(null);
            }
            String result = connectToServer(sURL);
            if (result != null && result.equals("err_no_license")) {
                setArg("password", "");
                setArg("initials", "");
                setArg("initpass", "");
                setArg("acctunit", "0");
                showConnectFailed("Server Connection Aborted", "No user licenses are available. If this problem persists, please contact Innovative.");
                doExit(null);
            }
        }
    }

    private void redirectIO(String sLogFile) {
        File logFile = new File(System.getProperty("user.dir"), sLogFile);
        // An existing file is deleted and not recreated here. The FileOutputStream below creates
        // it again, so each start begins an empty log.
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
        // The original stream is captured before System.setOut so the echo does not write back
        // into itself.
        final PrintStream m_Stdout = System.out;
        PrintStream logStream = null;

        try {
            // Both streams append to the same file through separate buffers, so stdout and stderr
            // lines may interleave out of order. Only println(String) is echoed to the original
            // console; other print calls go only to the file.
            logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile.getAbsolutePath(),
                true))) {
                public void println(String s) {
                    m_Stdout.println(s);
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

        final PrintStream m_Stderr = System.err;
        PrintStream logStreamErr = null;
        try {
            logStreamErr = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile.getAbsolutePath(),
                true))) {
                public void println(String s) {
                    m_Stderr.println(s);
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

    private Image getSierraImage() {
        return Toolkit.getDefaultToolkit().getImage(getClass().getResource(SIERRA_IMAGE_PATH +
            "sierra_logo_glow.png"));
    }

    private Image getSierraFavicon() {
        return Toolkit.getDefaultToolkit().getImage(getClass().getResource(SIERRA_IMAGE_PATH +
            "sierra_small.png"));
    }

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

    private LoginTimingMBean getLoginTiming() {
        // The web skin never registers or uses the JMX timing bean.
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
        // The startup log entry is written even if the JMX call failed.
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

    private void appendEntryToStartupLog(long at, String type) {
        File file;
        // An empty value for the system property turns startup logging off; when the property is
        // unset, "starts.log" in the working directory is used.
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
        if (file.exists() && !file.canWrite()) {
            System.out.println(String.format("Cannot write to %s; no logging will be done", file.getAbsolutePath()));
            return;
        }
        // The startup log is capped at 100 KiB. Once it reaches that size, logging stops; the file
        // is never truncated.
        if (file.length() >= LOG_MAX_SIZE) {
            System.out.println(String.format("%s is too large (nobody's clearing it?); no logging will be done", file.getAbsolutePath()));
            return;
        }
        // Each line reads "<runtime name>:<millis>:<type>". The runtime name usually holds
        // "pid@host", and ':' is replaced so that ':' only ever splits the three fields.
        String line = ManagementFactory.getRuntimeMXBean().getName().replace(':', '_') + ':' + at + ':' + type;
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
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
     * @return false if no license is available
     */
    public boolean startSierraApp(Map initResponse, String newUsername, String newPassword, JApplet app) {
        m_initResponse = initResponse;
        String option = (String)m_initResponse.get("mildata_port");
        if (option != null && option.equals("") == false) {
            sierra_data_port = (String)m_initResponse.get("mildata_port");
        }
        option = (String)m_initResponse.get("mildata_context");
        if (option != null && option.equals("") == false) {
            sierra_data_url_context = (String)m_initResponse.get("mildata_context");
        }
        if (app == null) {
            displaySierraLoginScreen();
        }
        else {
            // Takes the "url" entry without a null check, yet launchServerFromSplashPanel returns
            // null on no response, a missing url, an unknown status or ERR_FATAL, and returns an
            // error map with no "url" on login failures.
            Map map = launchServerFromSplashPanel(newUsername, newPassword);
            String url=(String)map.get("url");
            milsock msock = new milsock(url, true);
            List response = msock.readVector();
            if( isNoLicenseError(response)){
                return false;
            }
            Map<String, String> params = parseResponse(m_args, response);
            // app is always non-null in this branch.
            if (app != null) {
                app.setStub(new AppletStubImpl(this, params));
            }
        }

        return true;
    }

    public Map launchServerFromSplashPanel(String newUsername, String newPassword) {
        Map map = new Hashtable();
        setArg("username", newUsername);
        setArg("password", newPassword);
        setArg("program", "sierra");
        boolean bShowInitialsErrMsg = false;

        Map response = sendSierraLoginRequest();
        if (response == null) {
            return null;
        }

        String sStatus = (String) response.get("status");

        if (sStatus != null) {
            if (sStatus.equals("ok")) {
                String sLaunchApp = (String) response.get("launchapp");

                if (sLaunchApp != null) {
                    // sProgram is computed but not used; only the full launchapp string is stored
                    // in the system property.
                    String sProgram = new String(sLaunchApp);
                    int index = sProgram.indexOf(' ');
                    if (index > 0) {
                        sProgram = sProgram.substring(0, index);
                    }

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
            else if (sStatus.equals("fail")) {
                String reason = (String)response.get("reason");
                map.put("status", "error");
                map.put("error_type", "fail");

                if (reason != null) {
                    map.put("error_cause", reason);
                    // Only this reason returns early; other failure reasons continue to the
                    // error-code checks below.
                    if (reason.equals("All ports in use")) {
                        map.put("error", "All ports in use");
                        map.put("error_type", "All ports in use");
                        return map;
                    }
                }
            }

            // Reached for a status other than "ok", and for "fail" unless the reason was "All
            // ports in use"; the server "error" field then decides the error type.
            String sError = (String) response.get("error");
            map.put("status", "error");
            if (sError == null) {
                map.put("error_type", "UNKNOWN");
                return map;
            }

            if (sError.equals("ERR_USERNAME")) {
                map.put("error_type", "ERR_USERNAME");
                map.put("error_cause", "Incorrect username and password.");
                m_nLoginAttempts++;
                // The cap applies only when the password policy set slow login. The counter is
                // static and never reset here, so it spans every dialog in this JVM; with a
                // maximum of 3, the fourth bad password sets "end_login".
                if (m_bSlowLogin && m_nLoginAttempts > m_nMaxLoginAttempts) {
                    map.put("end_login", "You failed to log in after " +
                        m_nMaxLoginAttempts + " attempts.");
                    System.out.println("Failed to log in after " +
                        m_nMaxLoginAttempts + " attempts.");
                    return map;
                }



                return map;
            }
            else if (sError.equals("ERR_NOTSIERRA")) {
                // Falls back to "Login" so the message still reads sensibly when no username was
                // given.
                String username = getArg("username");
                if (username == null) {
                    username = "Login";
                }
                map.put("error_type", "ERR_NOTSIERRA");
                map.put("error_cause", username + " is not a Sierra login");
                return map;
            }
            else if (sError.equals("ERR_NOLOGIN")) {
                map.put("error_type", "ERR_NOLOGIN");
                if (response.get("errmsg") != null) {
                    map.put("error_cause", response.get("errmsg"));
                }
                else {
                    map.put("error_cause",
                        "Login unavailable at this time.");
                }
                return map;
            }
            else if (sError.equals("ERR_ACCTUNIT")) {
                map.put("error_type", "ERR_ACCTUNIT");
                if (response.get("errmsg") != null) {
                    map.put("error_cause", response.get("errmsg"));
                }
                else {
                    map.put("error_cause",
                        "Login must have a valid accounting unit.");
                }
                return map;
            }
            else if (sError.equals("ERR_FATAL")) {
            }
        }

        return null;
    }
}
