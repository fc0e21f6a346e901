// Stand-in for the client applet that the loader server serves (the real one is outside code). It is
// built into its own jar (target/standin-applet.jar), prints what the loader hands it, shows a small
// window, and calls the loader's applet-facing API, printing the results (the program socket, the
// permanent socket, reconnects).
package standin.applet;

import com.taltalix.iiiloader;

import java.applet.Applet;
import java.net.Socket;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class StandInApplet extends Applet {
    private static final String[] PARAMS = {"code", "archive", "codebase", "ipPort", "ip", "port", "username"};

    public void setFrame(JFrame frame) {
        System.out.println("applet: setFrame " + (frame != null));
    }

    public void setLoginDialog(JFrame dialog) {
        System.out.println("applet: setLoginDialog " + (dialog != null));
    }

    public void setSierraDataPort(String port) {
        System.out.println("applet: setSierraDataPort " + port);
    }

    public void setSierraDataURLContext(String context) {
        System.out.println("applet: setSierraDataURLContext " + context);
    }

    @Override
    public void init() {
        System.out.println("applet: init from " + getClass().getProtectionDomain().getCodeSource().getLocation());
        for (String name : PARAMS) {
            System.out.println("applet: param " + name + "=" + getParameter(name));
        }
    }

    @Override
    public void start() {
        System.out.println("applet: start");
        JFrame frame = new JFrame("Stand-in applet");
        frame.add(new JLabel("Stand-in applet started for " + getParameter("username")));
        frame.setSize(320, 100);
        frame.setVisible(true);

        iiiloader loader = iiiloader.getIIILoader(false);
        Info server = new Info();
        Info user = new Info();
        loader.getConnectionInfo(server, user);
        System.out.println("applet: connection " + server + " " + user);
        System.out.println("applet: jre command " + loader.getJreCommand("x"));
        Socket socket = loader.createSocketForProgram("standin");
        System.out.println("applet: permanent socket " + (iiiloader.getPermanentSocket() != null) + ", secure "
                + iiiloader.isSecure() + ", program socket " + socket.getClass().getSimpleName());
        System.out.println("applet: reconnect " + (loader.reconnect("standin") != null ? "connected" : "none"));
        try {
            loader.reconnect("999", "pw");
        } catch (IllegalStateException e) {
            System.out.println("applet: reconnect to a gone session: " + e.getMessage());
        }
        System.out.println("applet: socket for program " + (socket != null ? "connected" : "none"));
    }

    /** Takes the values getConnectionInfo sets. */
    public static class Info {
        private final StringBuilder text = new StringBuilder();

        private void put(String name, Object value) {
            text.append(text.length() == 0 ? "" : ",").append(name).append('=').append(value);
        }

        public void setHost(String s) { put("host", s); }
        public void setPort(int n) { put("port", n); }
        public void setUsername(String s) { put("username", s); }
        public void setUserPass(String s) { put("userpass", s.isEmpty() ? "" : "***"); }
        public void setInitials(String s) { put("initials", s); }
        public void setInitPass(String s) { put("initpass", s.isEmpty() ? "" : "***"); }
        public void setAcctunit(int n) { put("acctunit", n); }

        @Override
        public String toString() {
            return "{" + text + "}";
        }
    }
}
