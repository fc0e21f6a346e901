/*
 * Installs the dialog answerer, optionally starts a thread that works the panel of
 * iiiloader.SierraLoginDialog through the steps in the sierra property, and then calls by
 * reflection the main of the class named by driver.main (iiiloader by default) with the same
 * arguments. The answerer is one daemon thread that scans all windows every 100 ms and takes each
 * newly showing JDialog once. It answers that dialog on the event thread with the next string from
 * the shared ANSWERS queue. Both threads print what they see, so a parent process can assert on
 * the output, and SHOWN keeps each answered dialog.
 */
package com.taltalix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.management.ObjectName;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Starts the loader through its main in a child JVM and answers its dialogs as a user would. Each
 * answer of -Danswers (separated by ';') is "text|text...>Button", optionally "#n>Button" to pick
 * list row n: the texts go into the dialog's text fields in order, then the button is pressed.
 * Every dialog is printed as "dialog: title: texts", then the login timing bean's values.
 */
public class LoaderDriver {
    /** Each dialog answered, as "title: texts". */
    public static final List<String> SHOWN = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        // Started before the loader's main, so the answerer is already scanning when the first
        // dialog opens.
        answerDialogs(System.getProperty("answers", ""));
        if (System.getProperty("sierra") != null) {
            // Daemon, so the steps thread never keeps the JVM alive after the loader finishes.
            Thread t = new Thread(() -> driveSierraScreen(System.getProperty("sierra").split(";")));
            t.setDaemon(true);
            t.start();
        }
        // The cast to Object passes args as the single String[] argument instead of spreading it
        // as the varargs array. An exception thrown by that main arrives wrapped in
        // InvocationTargetException.
        Class.forName(System.getProperty("driver.main", "com.taltalix.iiiloader")).getMethod("main", String[].class)
                .invoke(null, (Object) args);
    }

    private static Object field(Object panel, String name) throws Exception {
        // getDeclaredField looks only at fields declared in SierraLoginPanel itself, so a missing
        // or inherited field name throws NoSuchFieldException.
        Field f = iiiloader.SierraLoginPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(panel);
    }

    /**
     * Uses the Sierra login screen: prints what it shows, then takes each step: "user|password" (with
     * "|remember" to tick remember-me) and LOGIN, "close" the window, "cancel" with the link, or "wait".
     */
    private static void driveSierraScreen(String[] steps) {
        try {
            iiiloader.SierraLoginDialog dialog = null;
            // Polls every 200 ms until a login dialog is showing. If several are showing, the last
            // one in the window list is used.
            while (dialog == null) {
                Thread.sleep(200);
                for (Window w : Window.getWindows()) {
                    if (w instanceof iiiloader.SierraLoginDialog && w.isShowing()) {
                        dialog = (iiiloader.SierraLoginDialog) w;
                    }
                }
            }
            // Gives the dialog a second to fill its fields before their state is printed.
            Thread.sleep(1000);
            iiiloader.SierraLoginDialog d = dialog;
            iiiloader.SierraLoginPanel panel = d.getPanel();
            JCheckBox remember = (JCheckBox) field(panel, "m_rememberMeField");
            System.out.println("sierra: title=" + d.getTitle() + " user=" + panel.getUsernameField().getText()
                    + " password=" + new String(panel.getPasswordField().getPassword()) + " enabled="
                    + panel.getUsernameField().isEnabled() + " remember=" + (remember != null && remember.isSelected())
                    + " location=" + d.getLocation().x + "," + d.getLocation().y);
            for (String step : steps) {
                if (step.isEmpty()) {
                    continue;
                } else if (step.equals("wait")) {
                    System.out.println("sierra: waiting");
                } else if (step.equals("close")) {
                    // Sends the same window-closing event a user's close button would, on the
                    // event thread.
                    SwingUtilities.invokeLater(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
                } else if (step.equals("cancel")) {
                    JLabel link = (JLabel) field(panel, "m_cancelLoginLabel");
                    SwingUtilities.invokeLater(() -> {
                        // Calls the link's mouse listeners directly with a one-click event, since
                        // a JLabel has no doClick.
                        for (MouseListener l : link.getMouseListeners()) {
                            l.mouseClicked(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
                        }
                    });
                } else {
                    // Appending "||" guarantees at least three parts. "kim|pw" becomes ["kim",
                    // "pw", "", ""], so remember-me is cleared, while "kim|pw|remember" gives v[2]
                    // = "remember" and ticks the box.
                    String[] v = (step + "||").split("\\|", -1);
                    // Waits until the fields are set before queuing the click, so the login reads
                    // the new values. The click itself is queued without waiting, so this thread
                    // is not held while the login runs.
                    SwingUtilities.invokeAndWait(() -> {
                        panel.getUsernameField().setText(v[0]);
                        panel.getPasswordField().setText(v[1]);
                        if (remember != null) {
                            remember.setSelected(v[2].equals("remember"));
                        }
                    });
                    SwingUtilities.invokeLater(panel.getLoginButton()::doClick);
                }
                // Every step, including wait, gets 2.5 s before the error label is read and
                // printed.
                Thread.sleep(2500);
                System.out.println("sierra: message=" + ((JLabel) field(panel, "m_errorLabel")).getText());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by every answerDialogs call; the thread below takes one entry per dialog.
     */
    private static final Deque<String> ANSWERS = new ConcurrentLinkedDeque<>();
    private static Thread answering;

    /** Answers each dialog that shows from now on with the next of the answers. */
    public static synchronized void answerDialogs(String answerList) {
        // A later call replaces the remaining answers but keeps the running thread and its seen
        // set, so dialogs already answered are not answered again.
        ANSWERS.clear();
        ANSWERS.addAll(Arrays.asList(answerList.split(";")));
        if (answering != null) {
            return;
        }
        answering = new Thread(() -> {
            Set<Window> seen = new HashSet<>();
            while (true) {
                for (Window w : Window.getWindows()) {
                    // seen.add is false for a window already handled. Each dialog object is
                    // therefore answered once while it stays showing, and not again if it is shown
                    // a second time.
                    if (w instanceof JDialog && w.isShowing() && seen.add(w)) {
                        try {
                            Thread.sleep(300);
                            // poll returns null once the answers run out, and answer then only
                            // prints the dialog.
                            SwingUtilities.invokeAndWait(() -> answer((JDialog) w, ANSWERS.poll()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Interrupting the thread ends it; otherwise it runs for the life of the JVM
                    // as a daemon.
                    return;
                }
            }
        });
        answering.setDaemon(true);
        answering.start();
    }

    private static void answer(JDialog dialog, String answer) {
        StringBuilder texts = new StringBuilder();
        collectTexts(dialog.getContentPane(), texts);
        System.out.println("dialog: " + dialog.getTitle() + ":" + texts);
        SHOWN.add(dialog.getTitle() + ":" + texts);
        if (answer == null || answer.isEmpty()) {
            return;
        }
        // Every non-empty answer needs a '>'. ">OK" splits into "" and "OK", giving no values and
        // the button OK, while "ab|ipw>OK" gives the values ab and ipw. Without '>', parts[1] does
        // not exist, and the answering thread prints the resulting exception.
        String[] parts = answer.split(">", 2);
        String[] values = parts[0].isEmpty() ? new String[0] : parts[0].split("\\|", -1);
        int field = 0;
        for (Component c : all(dialog.getContentPane())) {
            // Text fields, including password fields since JPasswordField extends JTextField, are
            // filled in depth-first component order. A list answer such as "#1" fills no text
            // field and selects row 1 in each JList found.
            if (c instanceof JTextField && field < values.length && !values[field].startsWith("#")) {
                ((JTextField) c).setText(values[field++]);
            } else if (c instanceof JList && values.length > 0 && values[0].startsWith("#")) {
                ((JList<?>) c).setSelectedIndex(Integer.parseInt(values[0].substring(1)));
            }
        }
        for (Component c : all(dialog.getContentPane())) {
            // Presses only the first button whose text equals the part after '>' exactly; if none
            // matches, nothing is pressed.
            if (c instanceof AbstractButton && parts[1].equals(((AbstractButton) c).getText())) {
                ((AbstractButton) c).doClick();
                break;
            }
        }
        try {
            ObjectName name = new ObjectName("com.taltalix:type=LoginTiming");
            // Prints only if the loader has registered the LoginTiming bean in this JVM's platform
            // MBean server.
            if (ManagementFactory.getPlatformMBeanServer().isRegistered(name)) {
                System.out.println("timing: presented=" + ManagementFactory.getPlatformMBeanServer()
                        .getAttribute(name, "LoginFirstPresented") + " submitted="
                        + ManagementFactory.getPlatformMBeanServer().getAttribute(name, "LoginLastSubmitted"));
            }
        } catch (Exception e) {
            System.out.println("timing: " + e);
        }
    }

    private static void collectTexts(Container c, StringBuilder texts) {
        for (Component child : all(c)) {
            // Keeps only the String parts of each JOptionPane's message, each with a leading
            // space, so a line reads "dialog: Title: first second". Components inside the message
            // are skipped.
            if (child instanceof JOptionPane) {
                Object m = ((JOptionPane) child).getMessage();
                for (Object o : m instanceof Object[] ? (Object[]) m : new Object[] {m}) {
                    if (o instanceof String) {
                        texts.append(' ').append(o);
                    }
                }
            }
        }
    }

    private static java.util.List<Component> all(Container c) {
        // Pre-order and depth-first: each component comes before its own children, which fixes the
        // order in which fields are filled and buttons are matched.
        java.util.List<Component> list = new java.util.ArrayList<>();
        for (Component child : c.getComponents()) {
            list.add(child);
            if (child instanceof Container) {
                list.addAll(all((Container) child));
            }
        }
        return list;
    }
}
