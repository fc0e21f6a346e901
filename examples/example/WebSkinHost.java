// Example of the embedding host of the web skin: it listens to the login hooks, turns the web skin on,
// and starts the loader. With embed=true it instead logs in through startSierraApp, which hands the
// server's applet parameters to the host's own JApplet.
package example;

import com.taltalix.LoginListener;
import com.taltalix.iiiloader;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import javax.swing.JApplet;
import javax.swing.JComponent;

/**
 * Every hook prints its name through hook. Beyond printing and returning fixed values, only
 * onLoginDialogReady and onStarting do work: one stores the dialog and the other starts the login
 * on it.
 */
public class WebSkinHost implements LoginListener {
    /**
     * Set by onLoginDialogReady and read by onStarting, so those hooks must come in that order.
     * Otherwise this is still null and onStarting throws NullPointerException.
     */
    private iiiloader.SierraLoginDialog dialog;

    public static void main(String[] args) {
        // Set before either start path below, so both the plain loader and startSierraApp run with
        // the web skin and report to this listener.
        iiiloader.setUseWebSkin(true);
        iiiloader.setLoginListener(new WebSkinHost());
        Map<String, String> arg = new Hashtable<>();
        for (String a : args) {
            // Splits at the first '=', so "password=a=b" gives key password and value "a=b". A
            // later duplicate key replaces the earlier one, and an argument with no '=' makes
            // substring throw StringIndexOutOfBoundsException.
            arg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        // Only the exact value "true" takes this path. A missing embed key gives null, which
        // equals treats as false.
        if ("true".equals(arg.get("embed"))) {
            JApplet app = new JApplet();
            // A missing or non-numeric port makes parseInt throw NumberFormatException before any
            // connection is made.
            iiiloader loader = iiiloader.newIIILoader(arg.get("ip"), Integer.parseInt(arg.get("port")));
            boolean started = loader.startSierraApp(new Hashtable<String, String>(), arg.get("username"),
                    arg.get("password"), app);
            System.out.println("startSierraApp: " + started);
            if (started) {
                System.out.println("host applet: code=" + app.getParameter("code") + " codebase="
                        + app.getParameter("codebase"));
            }
        } else {
            // This path gets the raw name=value strings, not the parsed map.
            iiiloader.getIIILoader(args);
        }
    }

    private static void hook(String name) {
        System.out.println("hook: " + name);
    }

    public String onGetSierraSkinName() {
        hook("onGetSierraSkinName");
        return "default";
    }

    public Properties onGetSierraSkinProperties() {
        hook("onGetSierraSkinProperties");
        return new Properties();
    }

    public void onPaintLoginPanel(JComponent loginIndicator) {
        hook("onPaintLoginPanel");
    }

    public void onLoginDialogReady(iiiloader.SierraLoginDialog loginDialog) {
        hook("onLoginDialogReady");
        dialog = loginDialog;
    }

    public boolean onLoginEnterKeyPressed() {
        hook("onLoginEnterKeyPressed");
        return true;
    }

    public void onLoginRequested() {
        hook("onLoginRequested");
    }

    public void onLoginInitiated() {
        hook("onLoginInitiated");
    }

    public void onLoginAborted() {
        hook("onLoginAborted");
    }

    public void onStarting(iiiloader.iiiloaderevent iiiLoaderEvent) {
        hook("onStarting");
        // the host runs the login the screen asked for
        dialog.loginWithExceptionWatching(iiiLoaderEvent);
    }

    public void onLaunchingServer() {
        hook("onLaunchingServer");
    }

    public void onConnectingToServer() {
        hook("onConnectingToServer");
    }

    public void onConnectedToServer(Map<String, String> launchEnv) {
        // Prints only the code entry of the launch environment; a map without that entry prints
        // code=null.
        hook("onConnectedToServer code=" + launchEnv.get("code"));
    }

    public void onSuccess() {
        hook("onSuccess");
    }

    public void onFailed(String msg) {
        hook("onFailed " + msg);
    }

    public void onMustExit() {
        hook("onMustExit");
    }

    public void onInitApplet() {
        hook("onInitApplet");
    }

    public void onStartApplet() {
        hook("onStartApplet");
    }

    public void onSearchDone() {
        hook("onSearchDone");
    }

    public void onEnterMode(String enterMode) {
        hook("onEnterMode " + enterMode);
    }
}
