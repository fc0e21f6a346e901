package com.taltalix;
import com.taltalix.cache.ClientCache;
import com.taltalix.loader.JarCache;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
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
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.FocusManager;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * <h1>iiiloader - AppletLoader</h1> The <code>iiiloader</code> class is used to:
 * <ul>
 * <li>Connect to a remote server
 * <li>Retrieve a list of JAR files to download or to use from a cache
 * <li>Instantiate an Applet class from those JAR files
 * <li>Start the applet
 * </ul>
 * <p>
 * An instance of this class can be thought of as a pseudo container or <em>frame</em> for an applet, which actually
 * contains the applet instance.
 * <p>This class utilizes these classes:
 * <ul>
 * <li>AppletStubImpl - implements the <code>AppletStub</code> interface for the loaded applet.
 * <li>ClientCache - implements the <code>ClientCache.Host</code> interface.
 * <li>SwingWorker - used to download JAR files in the background.
 * <li>Timer - used to send keepalive requests while JAR files are loaded.
 * </ul>
 * @see milsock
 * @see LoginListener
 * @see JarCache
 * @see iiiLoaderCacheIF
 */
public class iiiloader extends JApplet implements ClientCache.Host {

  /**
   * Whether the applet is loaded as a web skin
   */
  private static boolean useWebSkin = false;
  static private LoginListener loginListener = null;

  String[] jarNames = null;
  
  private static boolean m_bSlowLogin;
  
  private static int m_nMaxLoginAttempts;
  private static int m_nLoginAttempts;

  private Map m_args;
  private JFrame m_parent;
  private SierraLoginDialog sierraDialog;
  private boolean m_bRunSierra;
  private static iiiLoaderCacheIF cache;

  /**
   * Stub giving the loaded applet this loader's context and the parameters received from the server
   */
  private static class AppletStubImpl implements AppletStub {

    private Applet im_applet;
    private Map im_params;

    private AppletStubImpl(Applet applet, Map params) {
      im_applet = applet;
      im_params = params;
    }

    public void appletResize(int width, int height) {
      im_applet.resize(width, height);
    }

    public AppletContext getAppletContext() {
      return im_applet.getAppletContext();
    }

    public URL getCodeBase() {
      return im_applet.getCodeBase();
    }

    public URL getDocumentBase() {
      return im_applet.getDocumentBase();
    }

    public String getParameter(String name) {
      return (String) im_params.get(name);
    }

    public boolean isActive() {
      return im_applet.isActive();
    }
  }

  /**
   * This class is used to fetch a JAR file in the background
   */
  private class UpdateJarTask extends SwingWorker<URL, String> {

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
  	
    boolean bShowUsernameErrMsg = false;
    boolean bShowInitialsErrMsg = false;
    while (true) {
      Map response = sendLoginRequest();
      if (response == null)
        return null;

      String sStatus = (String) response.get("status");
      if (sStatus == null)
        return null;

      if (sStatus.equals("ok")) {
        String sLaunchApp = (String) response.get("launchapp");
        if (sLaunchApp != null) {
          String sProgram = new String(sLaunchApp);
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
        StringBuffer buf = new StringBuffer(sURL);
        int start = buf.indexOf("://") + "://".length();
        int end = sURL.indexOf(':', start);
        buf.replace(start, end, getServerIP());
        return (buf.toString());
      } else if (sStatus.equals("fail")) {
        String reason = (String) response.get("reason");
        if (reason != null)
          showLoginFailure(reason);
        return null;
      } else {
        String sError = (String) response.get("error");
        if (sError == null)
          return null;

        if (sError.equals("ERR_USERNAME")) {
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
        } else if (sError.equals("ERR_INITIALS")) {
          if (bShowInitialsErrMsg)
            showLoginFailure("Incorrect initials and password");
          if (showInitialsDialog())
            bShowInitialsErrMsg = true;
          else
            return null;
        } else if (sError.equals("ERR_ACCTUNIT")) {
          if (isUserRunningMillenniumInASierraEnvironment()) {
            showLoginFailure("Login must have a valid accounting unit.");
            return null;
          }
          String sMaxUnit = (String) response.get("maxunit");
          if (showAcctunitDialog(Integer.parseInt(sMaxUnit)) == false)
            return null;
        } else if (sError.equals("ERR_NOTMIL") || sError.equals("ERR_NOTSIERRA")) {
          String username = getArg("username");
          if (username == null)
            username = "Login";
          StringBuffer buf = new StringBuffer();
          buf.append(username);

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
        } else if (sError.equals("ERR_NOLOGIN")) {
          showNoLoginDialog((Object[]) response.get("errmsg"));
          // Re-login is not supported.
          System.exit(0);
        } else if (sError.equals("ERR_FATAL")) {
          // TODO - tell user what's happening
          return null;
        } else {
          return null;
        }
      }
    }
  }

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

  private boolean showOverrideDialog(String sTitle, String sLabel, char labelMnemonic, List messages, String initialsName, String passwordName) {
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
    FocusListener fieldSelect = new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        ((JTextField) e.getSource()).selectAll();
      }
    };

    JPanel panel = new JPanel(new GridBagLayout());
    JTextField initialsFld = new JTextField(10);
    initialsFld.setText(getArg(initialsName));
    initialsFld.addFocusListener(fieldSelect);
    initialsFld.addKeyListener(enterNext);
    panel.add(initialsFld, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 3, 10), 0, 0));
    JLabel label = new JLabel(sLabel + ":");
    label.setDisplayedMnemonic(labelMnemonic);
    label.setLabelFor(initialsFld);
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

    final JOptionPane pane = new JOptionPane(elements, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, initialsFld);
    AbstractAction ac = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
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
    markLoginPresented();
    dialog.show();
    markLoginSubmitted();
    Object selectedValue = pane.getValue();
    unregisterButtonKeyboardActions(okBtn);
    unregisterButtonKeyboardActions(cancelBtn);
    if (selectedValue == okBtn) {
      setArg(initialsName, initialsFld.getText());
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
    final JButton okBtn = new JButton("OK");
    registerButtonKeyboardActions(okBtn);
    final JButton cancelBtn = new JButton("CANCEL");
    registerButtonKeyboardActions(cancelBtn);
    Object[] options = {okBtn, cancelBtn};

    final JList list = new JList();
    list.setBorder(BorderFactory.createLoweredBevelBorder());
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
    printStr("Connecting to " + sURL + " ...");
    milsock sock = new milsock(sURL, true);
    List response = sock.readVector();
    if (isNoLicenseError(response))
      return ("err_no_license");

    Map params = parseResponse(m_args, response);
    if (loginListener != null)
      loginListener.onConnectedToServer(params);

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
      jarURLs = new URL[1];

    } else if (useWebSkin) {
      // do nothing. URLClassloader isn't needed when loading applet as a web
      // skin.
    } else {
      if (isUseClasspath()) {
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

        if (jarNames == null) {
          jarNames = (String[]) params.get("jars");
        }

        if (m_bRunSierra) {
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
            File isNewInstall = new File(cacheDir, "newInstall.txt");
            isNewInstall.delete();
          } else {
            Vector<URL> urls = new Vector<URL>();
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

    if ((m_bRunSierra == false) && (m_parent != null))
      m_parent.dispose();

    try {
      Class clazz = null;
      if (useWebSkin) {
        clazz = Class.forName(sClassName, true, getClass().getClassLoader());
      } else {
        clazz = Class.forName(sClassName, true, new URLClassLoader(jarURLs, getClass().getClassLoader()));
      }
      Applet applet = (Applet) clazz.newInstance();
      applet.setStub(new AppletStubImpl(this, params));

      if (m_bRunSierra) {
        invokeMethod(applet, "setFrame", JFrame.class, m_parent);
        invokeMethod(applet, "setLoginDialog", JFrame.class, sierraDialog);
      }

      if ((getSierraDataPort() != null) && (getSierraDataURLContext() != null)) {
        invokeMethod(applet, "setSierraDataPort", String.class, getSierraDataPort());
        invokeMethod(applet, "setSierraDataURLContext", String.class, getSierraDataURLContext());
      }

      if (loginListener != null)
        loginListener.onInitApplet();

      applet.init();

      if (loginListener != null)
        loginListener.onStartApplet();

      applet.start();
    } catch (Throwable t) {
      printStr(t.toString());
      t.printStackTrace();
      return ("UNKNOWN");
    }

    return (null);
  }

}
