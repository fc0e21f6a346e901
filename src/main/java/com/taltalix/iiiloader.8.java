package com.taltalix;
import com.taltalix.cache.ClientCache;
import com.taltalix.loader.JarCache;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.AbstractBorder;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

public class iiiloader extends JApplet implements ClientCache.Host {

    private static LoginListener loginListener = null;

    private static iiiloader m_IIILoader;

    private SierraLoginDialog sierraDialog;

    private Map m_args;

    String[] jarNames = null;

    private static iiiLoaderCacheIF cache;

    private boolean m_bAutoLogin;

    private static boolean useWebSkin = false;

    public /* synchronized */ class SierraLoginPanel
    extends JPanel
    implements ActionListener
    {
        private JTextField m_usernameField;                     /* JTextField which is interconnected with the login action */
        private JPasswordField m_passwordField;         /* JPasswordField which is interconnected with the login action */
        private UpdateJars updateJars;
        private JButton m_loginButton;                          /* The login button label */
        private JLabel m_ErrorLabel1;                       /* The error label which is used to display error messages on the login screen */
        private EventListenerList m_ListenerList = new EventListenerList();

        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(m_loginButton)) {

                if( loginListener != null )
                    loginListener.onLoginRequested();

                // notify the loader that the user will get shortly kicked in
                markLoginSubmitted();
                // Tells the background updater that login has begun, so it will not move jars
                // under the running session.
                if( updateJars != null )
                    updateJars.setHasLoggedIn(true);

                // Disables this panel before validation. Nothing in this method enables it again,
                // including the error path.
                setEnabled(false);
                boolean usernameSet = false;
                boolean passwordSet = false;
                if (!m_usernameField.getText().equals(""))
                    usernameSet = true;
                if (!m_passwordField.getText().equals(""))
                    passwordSet = true;
                if ((usernameSet) && (passwordSet)) {
                    m_ErrorLabel1.setText(" ");
                    m_ErrorLabel1.setVisible(true);
                    // Blanks and repaints the error label synchronously on the event thread, so an
                    // old message is gone before the login work starts.
                    m_ErrorLabel1.paintImmediately(m_ErrorLabel1.getVisibleRect());

                    if( loginListener != null )
                        loginListener.onLoginInitiated();

                    // The web skin path dispatches through a thread that posts back to the event
                    // thread, so the blank label and repaint appear first. Otherwise listeners run
                    // inline during this click.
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
         * Walks EventListenerList's flat pairs of [class, listener] from the end. Listeners added
         * last are notified first, and only entries registered as iiiloadereventlistener receive
         * the event.
         */
        public void fireAction(iiiloaderevent Action ) {
            // Guaranteed to return a non-null array
            Object[] listeners = m_ListenerList.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for ( int i = listeners.length-2; i>=0; i-=2 )
                if ( listeners[i] == iiiloadereventlistener.class ) {
                    iiiloadereventlistener l = (iiiloadereventlistener)listeners[i+1];
                    l.processiiiloaderevent(Action);
                }
        }

        public class LoginAction extends AbstractAction {

            public void actionPerformed(ActionEvent e) {

                boolean forwardToClick = true;


                if( loginListener != null )
                    forwardToClick = loginListener.onLoginEnterKeyPressed();


                // The listener can consume the Enter key by returning false. Otherwise the click
                // is queued on the event thread so it runs through the same actionPerformed path
                // as a mouse click.
                if( forwardToClick )
                {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // The button field may still be null when Enter is pressed before the
                            // panel is fully built.
                            if(m_loginButton!=null)
                                m_loginButton.doClick();
                        }

                    });
                }

            }

        }
    }

    public class iiiloaderevent
    extends EventObject
    {
        /**
         * -1 marks an event built without an id. Logins fire with id 0.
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
        public void processiiiloaderevent( iiiloaderevent eEvent );
    }

    public class Credentials
    {
        String name;
        String password;
        public Credentials(String name, String password) {
            super();
            this.name = name;
            this.password = password;
        }
        public String getName() {
            return name;
        }
        public String getPassword() {
            return password;
        }
    }

    public static class TextSelector {

        private static FocusHandler installedInstance = null;
        public static void install() {
            // Installing a second time does nothing, so only one focus listener is ever
            // registered.
            if (installedInstance != null) return;
            installedInstance = new FocusHandler();
            KeyboardFocusManager kfm =
                KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.addPropertyChangeListener("focusOwner", installedInstance);
        }

        /**
         * The static instance is not cleared here, so a later install() returns early and does not
         * re-register the listener.
         */
        public static void uninstall() {
            if (installedInstance != null) {
                KeyboardFocusManager kfm =
                    KeyboardFocusManager.getCurrentKeyboardFocusManager();
                kfm.removePropertyChangeListener("focusOwner",
                        installedInstance);
            }
        }

        private static class FocusHandler implements PropertyChangeListener {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue() instanceof JTextComponent) {
                    JTextComponent text = (JTextComponent)evt.getNewValue();
                    // Selects all text only when the caret is at the end of the text. An empty
                    // field (length 0, caret 0) is also selected. Read-only fields are left alone.
                    if (text.isEditable() &&
                            text.getDocument().getLength() ==
                                text.getCaretPosition()) {
                        text.selectAll();
                    }
                }
            }
        }
    }


    // my little swingworker
    private class UpdateJarTask 
    extends SwingWorker<URL, String> {

        private String name;
        private JarCache cache;

        public UpdateJarTask(JarCache jarCache, String jarName) {
            cache = jarCache;
            name = jarName;
        }

        public URL doInBackground() {
            URL url = null;

            try {
                url= cache.getLocalFileURL(name);
            } catch (IOException e) {
                printStr(e.getMessage());
                // Any I/O failure while fetching a jar ends the applet process with status 1
                // instead of returning a null URL.
                exit(1);
            }

            return url;

        }
    }

    public class RoundedBorder
    extends AbstractBorder {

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

        public void setInsetValue(int insetValue) {
            // Changes the shared Insets object in place. Any holder of the same Insets instance
            // sees the change.
            this.borderInsets.top=insetValue;
            this.borderInsets.left=insetValue;
            this.borderInsets.bottom=insetValue;
            this.borderInsets.right=insetValue;
        }

        public Insets getBorderInsets(Component c, Insets insets) {
            // Returns the stored Insets itself and ignores the supplied one. Callers that modify
            // the result change this border.
            return borderInsets;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width,
                int height) {

            int w = width;
            int h = height;

            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Translates so the rings below can be drawn from (0,0). The reverse translate at the
            // end restores the Graphics for later painting.
            g2d.translate(x,y);
            //if borderColor is set with setBorderColor, then use it
            if(this.borderColor!=null)
                g2d.setColor(this.borderColor);
            //otherwise, use the darker color of the component background
            else
                g2d.setColor(c.getBackground().darker());

            //top left
            g2d.drawRoundRect(0, 0, w-1, h-1, arcWidth, arcHeight);
            // Three nested rings, each drawn twice with arcs differing by one pixel, to fill gaps
            // in the antialiased corners. The rings shrink by 2 pixels per step: w-1, w-3, w-5.
            // With a width of 100 they are 99, 97 and 95 wide.
            g2d.drawRoundRect(0, 0, w-1, h-1, arcWidth+1, arcHeight+1);

            //middle
            g2d.drawRoundRect(1, 1, w-3, h-3, arcWidth-1, arcHeight-1);
            g2d.drawRoundRect(1, 1, w-3, h-3, arcWidth, arcHeight);

            //bottom right
            g2d.drawRoundRect(2, 2, w-5, h-5, arcWidth-2, arcHeight-2);
            g2d.drawRoundRect(2, 2, w-5, h-5, arcWidth-3, arcHeight-3);
            g2d.translate(-x,-y);
        }

        public boolean isBorderOpaque() {
            return true;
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

    public void run() {
        while( true )
        {
            int updateCount = cache.getUpdateableCount();
            // The loop ends only when the count reaches zero or sleep is interrupted. The label
            // reports progress every 10 seconds, for example "Software update of 2 resources in
            // progress.".
            if( updateCount == 0 )
            {
                if( m_bAutoLogin )
                    updLabel.setText("The software has been updated. Automatically logging in as " + getAutoLoginName() + ".");
                else
                    updLabel.setText("The software has been updated. Login to begin using it.");
                break;
            }
            updLabel.setText("Software update of " + updateCount + " " + ( updateCount == 1 ? "resource" : "resources" ) + " in progress." + (m_bAutoLogin ? "" : " You may login or wait until the updates are complete."));
            try {
                // An interrupt ends the thread quietly and leaves the last progress text on the
                // label.
                sleep(10*1000);
            } catch( Exception e ){
                break;
            }
        }
    }
}

    public class DoLoginThread extends Thread
    {
        private EventListenerList m_ListenerList = new EventListenerList();
        private JPanel panel;
        private JTextField m_usernameField;
        private JPasswordField m_passwordField;

        public DoLoginThread( EventListenerList listeners, JPanel panel, JTextField userNameField, JPasswordField passwordField )
        {
            // Takes the panel's listener list by reference, so listeners added after this thread
            // starts are still notified.
            m_ListenerList = listeners;
            this.panel = panel;
            this.m_usernameField = userNameField;
            this.m_passwordField = passwordField;

        }

        public void run() {
            // The fields and listeners are Swing objects, so both the read and the dispatch happen
            // on the event thread. Exceptions from listeners are swallowed there.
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

        public void fireAction(iiiloaderevent Action )
        {
            // Guaranteed to return a non-null array
            Object[] listeners = m_ListenerList.getListenerList();
            // Process the listeners last to first, notifying
            // those that are interested in this event
            for ( int i = listeners.length-2; i>=0; i-=2 )
                if ( listeners[i] == iiiloadereventlistener.class )
                {
                    iiiloadereventlistener l = (iiiloadereventlistener)listeners[i+1];
                    l.processiiiloaderevent(Action);
                }
        }

    }


    // updates the cache while the applet is running
    // this updates the files in the cache directory
    // and when the updates are complete flags
    // if a restart is needed
    public class UpdateJars extends Thread {

        private ClientCache.Host loader;
        private Map m_args;
        private JButton m_loginButton;
        private boolean hasLoggedIn = false;

        public UpdateJars( ClientCache.Host loader, Map m_args, JButton m_loginButton )
        {
            this.loader = loader;
            this.m_args = m_args;
            this.m_loginButton = m_loginButton;
        }

        public void setHasLoggedIn( boolean hasLoggedIn )
        {
            this.hasLoggedIn = hasLoggedIn;
        }

        public void checkMove() {
            String sURL = createServerRequest("/SIERRA_APPLET_TEST");
            List response = new milsock(sURL, true).readVector();

            // An empty server reply means there is nothing to check, and the thread ends without
            // touching the cache.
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
            // The jar map is applied only when a name is configured and that file exists in the
            // working directory.
            if (sJarMap.length() > 0) {
                File jarMap = new File(workingDir, sJarMap);
                if (jarMap.exists()) {
                    cache.setJarMap(jarMap);
                }
            }

            // Writes the shared loader's jarNames, which the loops below read through the outer
            // instance. The "jars" entry must be a String[] or the cast fails. A null entry throws
            // in the loops.
            m_IIILoader.jarNames = (String[]) ((String[]) params.get("jars"));

            boolean needsDownload = false;
            // Stops at the first jar that still needs a download. Moving files is all or nothing:
            // if any jar is incomplete, none are moved.
            for( int i = 0; i < jarNames.length && !needsDownload; i++ )
            {
                try {

                    if (cache.isDownloadRequired( jarNames[i] ) )
                        needsDownload = true;

                } catch( IOException e ){
                    e.printStackTrace();
                }
            }

            // A pending download means the cache is not yet complete, so nothing is moved in this
            // pass.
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

                // Once one jar has moved, the flag stays true, so the message is shown again for
                // every later jar in the loop.
                if( movedBackgroundFile )
                {
                    if( sierraDialog != null)
                    {

                        sierraDialog.getPanel().displayMessage("The software has been updated. Login to begin using it.", false, true);
                    }

                }
            }
        }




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

            m_IIILoader.jarNames = (String[]) ((String[]) params.get("jars"));

            boolean downloaded = false;
            for( int i = 0; i < jarNames.length; i++ )
            {
                try {

                    // Jars are downloaded only while a login dialog exists. With sierraDialog
                    // null, the loop checks each jar but downloads nothing, so downloaded stays
                    // false.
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
                // Before login, new jars can be moved into place and used right away. After login,
                // the running code is already loaded, so the update waits for a restart.
                if( !hasLoggedIn )
                {
                    // move the downloaded jars into place before the user logs in
                    m_loginButton.setEnabled(false);
                    // checkMove fetches the server parameters again and only moves background
                    // files when no jar still needs downloading. The button stays disabled
                    // meanwhile so a login cannot start while files are swapped in place.
                    checkMove();
                    m_loginButton.setEnabled(true);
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
