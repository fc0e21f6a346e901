package com.taltalix;
import com.taltalix.cache.ClientCache;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;

public class iiiloader extends JApplet implements ClientCache.Host {

    static private boolean useWebSkin = false;
    static private LoginListener loginListener = null;

    static public String SIERRA_IMAGE_PATH = "/com/taltalix/images/misc/";

    private JFrame m_parent;
    private String sierraTitle;
    private boolean m_bAutoLogin;

    static private final NetFactory netFactory;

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
            this.name = name;
            this.password = password;
        }
        public String getName() { return name; }
        public String getPassword() { return password; }
    }

    public class iiiloaderevent extends EventObject
    {
        /**
         * An id of -1 means no id was given.
         */
        protected int m_nId = -1;
        protected Object m_Data;
        protected AWTEvent m_Event;

        public iiiloaderevent(Object source)
        {
            super(source);
        }
        public iiiloaderevent(Object source, int nId)
        {
            super(source);
            m_nId = nId;
        }
        public iiiloaderevent(Object source, int nId, Object data)
        {
            this(source, nId);
            m_Data = data;
        }
        public iiiloaderevent(Object source, int nId, Object data, AWTEvent e)
        {
            this(source, nId, data);
            m_Event = e;
        }
        public int getId()
        {
            return m_nId;
        }
        public Object getData()
        {
            return m_Data;
        }
        public AWTEvent getEvent() {
            return m_Event;
        }

        public void prepareForGc() {
        }

    }

    public interface iiiloadereventlistener
    extends EventListener
    {

        public void processiiiloaderevent(iiiloaderevent e);
    }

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
         * This holds the worker thread under a lock. get() treats a null value as meaning the work
         * is done and the socket is ready to read.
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
            Runnable doFinished = new Runnable() {
                public void run() { finished(); }
            };
            Runnable doConstruct = new Runnable() {
                public void run() {
                    try {
                        setSocket(construct());
                    } finally {
                        // This runs in a finally block so the thread holder is always cleared,
                        // even if construct() throws. Without it, get() would keep finding a live
                        // thread reference and loop forever.
                        im_threadVar.clear();
                    }
                    // finished() touches Swing components, so it is posted to the event dispatch
                    // thread. It runs only after the socket has been stored.
                    SwingUtilities.invokeLater(doFinished);
                }
            };
            Thread t = new Thread(doConstruct);
            // The holder must be assigned before start(), because the worker's finally block calls
            // clear() on it.
            im_threadVar = new ThreadVar(t);
            t.start();
        }


        private void initializeProgress()
        {
            // Initialize Progress Bar
            //
            im_progress = new JProgressBar();
            im_progress.setMinimum(0);
            im_progress.setMaximum(100);

            // Create progress bar panel
            //
            JPanel panel = new JPanel( new GridLayout(2,1) );
            JLabel label = new JLabel("Initializing encryption...");

            Font f = label.getFont();
            // With the web skin the label keeps its default font. Otherwise it is bold and 6
            // points larger.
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
                                         // The bar rises by one step per second. With a maximum of
                                         // 100, the model clamps it to full after about 100
                                         // seconds.
                                         im_progress.setValue(im_progress.getValue() + 1);
                                     }
                                 });

            im_timer.setRepeats(true);

        }

        /**
         * These accessors are synchronized because the worker thread writes the socket and the
         * calling thread reads it.
         */
        private synchronized Socket getSocket() { return im_socket; }
        private synchronized void setSocket(Socket socket) { im_socket = socket; }


        /**
         * This runs on the worker thread. Any exception is logged and swallowed, so the result is
         * either a connected socket or null.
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

                // When a local CA file is named, one keystore serves as both the key material and
                // the trust material. Otherwise the platform's default SSL factory is used.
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
                    // Starting the handshake here makes negotiation happen while the progress
                    // window is up, rather than on the first read or write.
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

        public void finished() {
            // The timer and window exist only when progress was requested. Both are touched only
            // under that condition.
            if (im_bShowProgress) {
                im_timer.stop();
                im_window.setVisible(false);
            }

        }

        /**
         * Blocks until the worker has finished and then returns its socket, which is null if
         * creation failed. The loop re-reads the thread after each join, so a return always comes
         * after clear() has run. If the calling thread is interrupted, its interrupt flag is
         * restored and null is returned.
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
     * Color whose string form is its red, green and blue values separated by spaces
     */
    public static class SierraColor extends Color {
        public SierraColor(int r, int g, int b) {
            super(r, g, b);
        }

        /**
         * For example, red 10, green 20 and blue 30 gives "10 20 30".
         */
        public String toString() {
            return getRed() + " " + getGreen() + " " + getBlue();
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
        private JTextField m_usernameField;
        private JPasswordField m_passwordField;
        private JCheckBox m_rememberMeField;
        private CheckUpdates checkUpdates;
        private UpdateJars updateJars;
        private JButton m_loginButton;
        private JLabel m_cancelLoginLabel;
        private JLabel m_ErrorLabel1;
        private Image backgroundImage;
        private boolean imageScaled = false;
        private Credentials credentials;
        private Font largeFont = new Font("Arial Narrow", getFont().getStyle(), getFont().getSize() + 9);
        private Font narrowFont = new Font("Arial Narrow", Font.BOLD, getFont().getSize() + 5);
        private Font textFont = new Font(getFont().getName(), getFont().getStyle(), getFont().getSize() + 3);
        private EventListenerList m_ListenerList = new EventListenerList();
        public final static String FAILURE_RESPONSE = "Login failed";
        private static final String LOGIN_ACTION = "$login";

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
    }

    /**
     * Login window holding a SierraLoginPanel; handles the credentials the panel sends
     * @see com.taltalix.iiiloader.iiiloadereventlistener#processiiiloaderevent(com.taltalix.iiiloader.iiiloaderevent)
     */
    public class SierraLoginDialog extends JFrame
    implements iiiloadereventlistener {

        SierraLoginPanel panel;
        JFrame frame;

        public SierraLoginDialog(JFrame frame, boolean modal) {
            super(sierraTitle);
            this.frame = frame;

            Image background = Toolkit.getDefaultToolkit()
            .getImage(this.getClass()
                .getResource(SIERRA_IMAGE_PATH + "sierra_background.png"));

            panel = new SierraLoginPanel(background);

            add(panel);

            // With no external login listener, this dialog handles the panel's credentials itself.
            // Otherwise panel events go to the listener's onStarting, and the listener is told
            // when the window opens.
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
            setSize(new Dimension(1024, 800));
            requestFocus();
            // Keep the frame from being dragged above the top of the usable screen area
            watchedFrame.addMouseListener(new MouseAdapter() {
                    // When a mouse release leaves the frame above the top of the maximized bounds,
                    // it is pulled back down. With no maximized bounds set, the limit is y = 0.
                    public void mouseReleased(MouseEvent arg0) {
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

        private void centerDisplay() {
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            // For example, a 1920x1080 screen and a 1024x800 frame place the frame at (448, 140).
            move((dim.width - size().width) / 2,
                 (dim.height - size().height) / 2);
        }

        public SierraLoginPanel getPanel() {
            return panel;
        }

        private class SetCursor implements Runnable {
            JFrame im_Parent;
            Cursor im_Cursor;

            public SetCursor(Cursor c, JFrame parent) {
                im_Cursor = c;
                im_Parent = parent;
            }

            public void run() {
                boolean bBlockAfter = false;

                // A null cursor is ignored. Only the parent frame's cursor is changed.
                if (im_Cursor == null) return;
                if (im_Cursor.getType() == Cursor.WAIT_CURSOR)
                    bBlockAfter = true;

                if (im_Parent != null) {
                        im_Parent.getParent();
                        im_Parent.setCursor(im_Cursor);
                    }
            }
        }

        /**
         * Cursor changes run right away on the event dispatch thread and are queued otherwise.
         * This means busyCursor and unbusyCursor may be called from any thread.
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
         * With no login listener, any failure is rethrown as an unchecked exception. With a
         * listener, the listener is told of the failure and asked to exit instead of throwing.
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

        /**
         * Only events whose source is this dialog's own panel and whose data is a Credentials
         * object are acted on. All others are ignored.
         */
        public void processiiiloaderevent(iiiloaderevent e) {
            if (e.getSource() == this.panel) {
                Object data = e.getData();
                if (data != null && data instanceof Credentials) {
                    Credentials credentials = (Credentials) data;


                    if (getIIILoaderCache() != null) {
                        // On auto-login the name and password already in the cache are kept, not
                        // overwritten.
                        if ( !m_bAutoLogin ) {
                            getIIILoaderCache().setUserName(credentials.getName());
                            getIIILoaderCache().setPassword(credentials.getPassword());
                        }
                        // Window size, location and the remember-me choice are cached only outside
                        // the web skin.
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
                    // A null map means the server gave no response. Otherwise the map's "status"
                    // picks the branch, and statuses other than "ok" and "error" lead to no
                    // action.
                    Map map = launchServerFromSplashPanel(credentials.getName(),
                                                          credentials.getPassword());


                    if (map == null) {
                        this.panel.displayErrorMessage(
                                                       "No response from server. Please contact Innovative.", true);
                        unbusyCursor();
                        if (loginListener != null)
                            loginListener.onFailed("No response from server. Please contact Innovative.");
                    } else {
                        String status = (String) map.get("status");
                        if (status.equals("ok")) {
                            if (loginListener != null)
                                loginListener.onConnectingToServer();
                            String url = (String) map.get("url");
                            String result = connectToServer(url);

                            // Need to handle the situation when no licenses are available
                            if (result != null && result.equals("err_no_license")) {
                                this.panel.displayErrorMessage(
                                                               "No user licenses are available. If this problem persists, please contact Innovative.", true);
                                if (loginListener != null)
                                    loginListener.onFailed("No user licenses are available. If this problem persists, please contact Innovative.");
                                return;
                            }


                            // A result of "UNKNOWN" is reported as a failure only with the web
                            // skin. Elsewhere it goes on like a success.
                            if (useWebSkin && result != null && result.equals("UNKNOWN")) {
                                this.panel.displayErrorMessage(
                                                               "Unexpected failure occurred while connecting to Sierra",
                                                               true);
                                if (loginListener != null)
                                    loginListener.onFailed("Unexpected failure occurred while connecting to Sierra");
                                return;
                            }

                            // On success the text selector is uninstalled and the cursor is
                            // restored.
                            TextSelector.uninstall();
                            unbusyCursor();
                        } else if (status.equals("error")) {
                            // The listener hears of the failure before the specific message is
                            // picked from "error_type".
                            if (loginListener != null)
                                loginListener.onFailed("Server returned error");
                            String error_type = (String) map.get("error_type");
                            if (error_type != null) {
                                if (error_type.equals("fail")
                                    || error_type.equals("UNKNOWN")) {
                                    this.panel.displayErrorMessage(
                                                                   "No response from server. Please contact Innovative.",
                                                                   true);
                                } else if (error_type.equals("ERR_NOTSIERRA")) {
                                    this.panel.displayErrorMessage("You must use a Sierra login.", false);
                                } else if (error_type.equals("ERR_ACCTUNIT")) {
                                    this.panel.displayErrorMessage(
                                                                   "Login must have a valid accounting unit.",
                                                                   true);
                                } else if (error_type.equals("ERR_USERNAME")) {
                                    // An "end_login" text from the server is shown as given.
                                    // Otherwise "error_cause" is shown with the second argument
                                    // set to true.
                                    String end_login = (String) map.get("end_login");
                                    if (end_login != null) {
                                        this.panel.displayErrorMessage(end_login, false);
                                    } else {
                                        String error_cause = (String) map.get("error_cause");
                                        this.panel.displayErrorMessage(error_cause, true);
                                    }
                                } else if (error_type.equals("All ports in use")) {
                                    this.panel.displayErrorMessage(
                                                                   "No user licenses are available. If this problem persists, please contact Innovative.", true);
                                }
                                unbusyCursor();
                            }
                        }
                    }
                }
            }
        }


    }
}
