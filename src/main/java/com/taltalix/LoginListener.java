/*
 * Callbacks through which a login screen plugs into iiiloader. The screen supplies the skin name
 * and properties, paints the login indicator and receives the login dialog once it is ready. It is
 * then told of each stage, from the login request through server launch, connection and applet
 * start, up to success, failure or forced exit.
 */
package com.taltalix;

import java.util.Map;
import java.util.Properties;

import javax.swing.JComponent;

/*
 * Interface that defines the hooks required to add a login screen to iiiloader.
 */
public interface LoginListener
{
    String onGetSierraSkinName();

    Properties onGetSierraSkinProperties();

    void onPaintLoginPanel(JComponent loginIndicator);

    void onLoginDialogReady(iiiloader.SierraLoginDialog loginDialog);

    boolean onLoginEnterKeyPressed();

    void onLoginRequested();

    void onLoginInitiated();

    void onLoginAborted();

    void onStarting(iiiloader.iiiloaderevent iiiLoaderEvent);

    void onLaunchingServer();

    void onConnectingToServer();

    void onConnectedToServer(Map<String, String> launchEnv);

    void onSuccess();

    void onFailed(String msg);

    void onMustExit();

    void onInitApplet();

    void onStartApplet();

    void onSearchDone();

    void onEnterMode(String enterMode);
}
