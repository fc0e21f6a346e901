/*
 * A Swing window for choosing, editing, saving, renaming, deleting and running launch profiles,
 * each of which becomes the command line of an external process. Start-up finds a default
 * launcher, reads an XML config, then reads a generated profile file (remade once older than five
 * days) followed by the user's own profile file, and opens the window. The selector, the editor
 * and the ProfileSet are shared state: picking an entry passes its profile to the editor, and each
 * save, rename or delete writes the whole set to its file and rebuilds the selector. Launching
 * takes the editor's current profile, expands the configured command format and runs the result
 * with a working directory and, for local profiles, a built CLASSPATH.
 */
package com.taltalix.inhouse.launch;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.w3c.dom.Document;

/**
 * Front end for the iiiloader and iiirunner utilities.
 */
public class Launch
extends JFrame
{
    /**
     * Cached result of getDefaultLauncher; null until the first call, after which the same File is
     * returned without checking again that it exists.
     */
    private static File DEFAULT_LAUNCHER;
    /**
     * Matches a %NAME% placeholder and captures NAME, so "%IP%" gives group 1 "IP"; a lone % with
     * no closing one matches nothing. Shared by the command and title formats.
     */
    private static Pattern VAR_PATTERN = Pattern.compile("%([^%]+)%");

    /**
     * Program settings: the command, title, classes-dir and lib-dir formats, the launcher and Java
     * command lists, and the debug flag.
     */
    private LaunchConfig m_config;
    /**
     * All loaded profiles; every save, rename and delete writes the full set back to its file.
     */
    private LaunchProfile.ProfileSet m_profiles;
    /**
     * Items are LaunchProfile.NameProxy objects built from the profile set rather than the
     * profiles themselves; getSelectedProfile unwraps them.
     */
    private JComboBox m_profileSelector; // [LaunchProfile]
    /**
     * Holds the profile being edited; launch and save read from it, not from the selector, so
     * edits that were never saved are what runs.
     */
    private LaunchProfileEditor m_editor;

    /**
     * Entry point for the development environment, passing true to the config's dev-environment
     * flag. args[0] names the config file and args[1] the profiles file.
     */
    public static void main(String... args) {
        start(true, args);
    }

    /**
     * Same start-up as main, but with the dev-environment flag off.
     */
    public static void run(String... args) {
        start(false, args);
    }

    /**
     * Order matters: the look and feel is set before any Swing component is built, the config is
     * loaded before the launcher fallback is added, and generated profiles are read before the
     * user's file.
     */
    private static void start(boolean inDevEnv, String... args) {
        setLookAndFeel();

        // Locate default launcher.
        File dfltLauncher = getDefaultLauncher();
        // This check runs even if the config will list other launchers, so start-up needs the
        // default runner to be on disk and ends with status 1 before any window appears.
        if (!dfltLauncher.exists()) {
            System.err.println("Can't find default launcher!");
            System.exit(1);
        }

        // Load configurable program parameters.
        String configFilename = "LaunchConfig.xml";
        // An empty first argument keeps the default name, so a caller can pass "" and still
        // override the profiles file.
        if (args.length > 0 && args[0].length() > 0) { configFilename = args[0]; }
        File configFile = new File(configFilename);
        // The config starts with defaults; if the file is missing or fails to parse, those
        // defaults stay in force and start-up goes on.
        LaunchConfig config = new LaunchConfig(configFile);
        config.setDevEnvironment(inDevEnv);
        if (configFile.exists()) {
            try {
                config.load(Util.buildDocument(configFile));
            } catch (Exception e) {
                System.err.println("Couldn't read config file " + configFile.getPath());
                System.err.println("Error: " + e);
                e.printStackTrace();
                System.out.println("Using default config...");
            }
        }
        // Debug output lists every configured launcher and Java command with its index, for
        // example "  [0] = Default (C:\Millennium\iiirunner.exe)".
        if (config.isDebug()) {
            int cnt = config.getLauncherCount();
            System.out.println("# Launchers = " + cnt);
            for (int i = 0; i < cnt; i++) {
                LaunchConfig.NamedFile namedFile = config.getLauncherAt(i);
                System.out.println("  [" + i + "] = " + namedFile.getName() + " (" + namedFile.getFilename() + ")");
            }
            cnt = config.getJavaCommandCount();
            System.out.println("# Java commands = " + cnt);
            for (int i = 0; i < cnt; i++) {
                LaunchConfig.NamedFile namedFile = config.getJavaCommandAt(i);
                System.out.println("  [" + i + "] = " + namedFile.getName() + " (" + namedFile.getFilename() + ")");
            }
        }

        // If empty (e.g., because LaunchConfig.xml was not found)...
        if (config.getLauncherCount() == 0) {
            // ...insert the default launcher.
            config.addLauncher("Default", dfltLauncher.getPath());
        }

        // Load launch profiles from file.
        String profilesFilename = "LaunchProfiles.xml";
        // Same rule as for the config file: only a non-empty second argument replaces the default
        // name.
        if (args.length > 1 && args[1].length() > 0) { profilesFilename = args[1]; }
        File profilesFile = new File(profilesFilename);
        // The set is constructed with the user's profiles file; the generated file is only read
        // into it and is never passed as the set's file.
        LaunchProfile.ProfileSet profiles = new LaunchProfile.ProfileSet(profilesFile);
        // Generated profiles are loaded with the generated flag true, then the user's file with it
        // false; how entries with the same name combine is up to ProfileSet.load.
        loadGeneratedProfiles(profiles);  // max 5 days old
        loadProfiles(profilesFile, profiles, false);

        // Create and start the Launch utility.
        Launch launch = new Launch(config, profiles);
        launch.start();
    }

    /**
     * Tries the system look and feel, then the cross-platform one; if both fail, the current one
     * stays and no error is shown.
     */
    private static void setLookAndFeel() {
        try {
            // Try to use local L&F.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignore) {
            // Okay if loading fails, try cross-platform L&F.
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception ignore2) {
                // Okay if loading fails, keep the current L&F.
            }
        }
    }

    /**
     * A missing file is skipped without a message; a parse or load error is printed to stderr and
     * the set keeps whatever it already holds.
     */
    private static void loadProfiles(File profilesFile, LaunchProfile.ProfileSet profiles, boolean generated) {
        if (profilesFile.exists()) {
            try {
                Document doc = Util.buildDocument(profilesFile);
                profiles.load(doc, generated);
            } catch (Exception e) {
                System.err.println("Couldn't read profiles file " + profilesFile.getPath());
                System.err.println("Error: " + e);
                e.printStackTrace();
            }
        }
    }

    private static void loadGeneratedProfiles(LaunchProfile.ProfileSet profiles) {
        // The generated profiles file is regenerated once it is older than 5 days.

        // If generated profiles are older than maximum allowed time...
        File generatedFile = new File("GeneratedLaunchProfiles.xml");
        if (generatedFile.exists()) {
            // A file last modified more than 5 × 24 × 3600 × 1000 = 432,000,000 ms ago is deleted;
            // a lastModified of 0 means the time could not be read, and the file is then kept.
            long fiveDays = TimeUnit.DAYS.toMillis(5);
            long mod = generatedFile.lastModified(); // 0 if can't find file
            if (mod != 0) {
                long delta = System.currentTimeMillis() - mod;
                if (delta > fiveDays) {
                    // ...remove the existing file so a new one will be generated.
                    generatedFile.delete();
                }
            }
        }
        // Covers both a first run and a file just deleted as too old.
        if (!generatedFile.exists()) {
            // Create a file of default profiles.
            try {
                DefaultProfiles.create(generatedFile);
            } catch (IOException e) {
                System.err.println("Couldn't create default profiles");
                System.err.println("Error: " + e);
                e.printStackTrace();
                // A partly written file is removed after a failed create, so it is not loaded
                // below and the next run tries to create it again.
                if (generatedFile.exists()) {
                    generatedFile.delete();
                }
            }
        }
        if (generatedFile.exists()) {
            // Load the generated profiles.
            loadProfiles(generatedFile, profiles, true);
        }
    }

    /**
     * Only stores state and builds the editor; nothing is shown until the private start method
     * runs.
     */
    public Launch(LaunchConfig config, LaunchProfile.ProfileSet profiles) {
        super("Launch");
        m_config = config;
        m_profiles = profiles;
        m_editor = new LaunchProfileEditor(m_config);
    }

    /**
     * Builds and shows the window: editor in the centre, selector above it, Launch button below,
     * File menu on top. The selector must exist before getSelectedProfile runs, because that
     * method reads m_profileSelector.
     */
    private void start() {
        setIconImage(getToolkit().createImage("launch.gif"));
        // Closing the window ends the JVM with status 0.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        // Add editor panel.
        getContentPane().add(m_editor, BorderLayout.CENTER);

        // Add profile selector panel.
        JPanel p = new JPanel(new BorderLayout());
        JLabel label = new JLabel("Choose profile:");
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
        p.add(label, BorderLayout.WEST);
        m_profileSelector = createProfileSelector();
        p.add(m_profileSelector, BorderLayout.CENTER);
        // Put selected profile into the editor.
        LaunchProfile profile = getSelectedProfile();
        if (profile != null) { m_editor.setProfile(profile); }
        p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(p, BorderLayout.NORTH);

        // Add button panel.
        JButton btn = new JButton("Launch");
        btn.setMnemonic('L');
        btn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The profile comes from the editor, so fields changed but not saved are used. An
                // IOException from starting the process is only printed to stderr; the user sees
                // no dialog.
                LaunchProfile profile = m_editor.getProfile();
                try {
                    launch(profile);
                } catch (IOException exc) {
                    System.err.println("Couldn't launch " + profile.getName() + ":" + exc);
                    exc.printStackTrace();
                }
            }
        });
        p = new JPanel();
        p.add(btn);
        getContentPane().add(p, BorderLayout.SOUTH);

        // Add menu bar.
        setJMenuBar(createMenuBar());

        pack();

        setVisible(true);
    }

    /**
     * Builds the File menu; each item's Action carries its own mnemonic key.
     */
    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu menu = menuBar.add(new JMenu("File"));
        menu.setMnemonic('F');

        Action actn = new AbstractAction("New") {
            // Passes null to the editor; what the editor shows for null is decided by
            // LaunchProfileEditor.
            public void actionPerformed(ActionEvent e) { m_editor.setProfile(null); }
        };
        actn.putValue(Action.MNEMONIC_KEY, Integer.valueOf('N'));
        menu.add(actn);
        menu.addSeparator();

        actn = new AbstractAction("Save") {
            // false keeps the profile's current name, while Save As passes true to ask for a new
            // one.
            public void actionPerformed(ActionEvent e) { saveProfile(false); }
        };
        actn.putValue(Action.MNEMONIC_KEY, Integer.valueOf('S'));
        menu.add(actn);

        actn = new AbstractAction("Save As...") {
            public void actionPerformed(ActionEvent e) { saveProfile(true); }
        };
        actn.putValue(Action.MNEMONIC_KEY, Integer.valueOf('A'));
        menu.add(actn);
        menu.addSeparator();

        actn = new AbstractAction("Rename...") {
            public void actionPerformed(ActionEvent e) { renameProfile(); }
        };
        actn.putValue(Action.MNEMONIC_KEY, Integer.valueOf('R'));
        menu.add(actn);
        menu.addSeparator();

        actn = new AbstractAction("Delete...") {
            public void actionPerformed(ActionEvent e) { deleteProfile(); }
        };
        actn.putValue(Action.MNEMONIC_KEY, Integer.valueOf('D'));
        menu.add(actn);
        menu.addSeparator();

        actn = new AbstractAction("Exit") {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);  // hide self (Launch) immediately
                System.exit(0);
            }
        };
        actn.putValue(Action.MNEMONIC_KEY, Integer.valueOf('X'));
        menu.add(actn);

        return menuBar;
    }

    /**
     * Builds the command, working directory and environment, prints them when debug is on, then
     * starts the process. A null envarray, as for remote profiles, makes Runtime.exec give the
     * child this JVM's environment.
     */
    private void launch(LaunchProfile profile) throws IOException {
        String[] cmdarray = buildCommand(profile);
        File dir = buildWorkingDir(profile);
        String[] envarray = buildEnvironment(profile);

        if (m_config.isDebug()) {
            System.out.println("Working dir:");
            System.out.println(dir.getPath());
            System.out.println("Command:");
            for (int i = 0; i < cmdarray.length; i++) {
                String arg = cmdarray[i];
                // Don't print passwords.
                if (arg.startsWith("password=") || arg.startsWith("initpass=")) {
                    arg = arg.substring(0, arg.indexOf('=') + 1) + "****";
                }
                System.out.println("[" + i + "] = " + arg);
            }
            if (envarray != null) {
                System.out.println("Environment:");
                for (int i = 0; i < envarray.length; i++) {
                    System.out.println("[" + i + "] = " + envarray[i]);
                }
            }
        }
        // The child process is started and not waited for. Its output is read and dropped, so it
        // never blocks on a full pipe; its exit status is not read here.
        Process process = Runtime.getRuntime().exec(cmdarray, envarray, dir);
        // Standard output and standard error are separate pipes, so each gets its own reader
        // thread.
        discard(process.getInputStream());
        discard(process.getErrorStream());
    }

    /**
     * Copies the stream into a sink that drops every byte, on its own thread, until end of stream;
     * an IOException simply ends the copy.
     */
    private static void discard(final InputStream in) {
        Thread reader = new Thread(() -> {
            try {
                in.transferTo(OutputStream.nullOutputStream());
            } catch (IOException ignore) {
            }
        });
        // A daemon thread does not keep the JVM alive, so exiting Launch never waits for a child's
        // output to end.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Builds the command for executing a launch profile.
     */
    private String[] buildCommand(LaunchProfile profile) {
        // If no launcher assigned, use the default launcher.
        if (!profile.isLocal()) {
            // For a remote profile with no launcher, the default launcher's path is written into
            // the profile itself, so later calls such as buildWorkingDir and the launcher branch
            // below see it.
            String launcher = profile.getLauncher();
            if (launcher == null || launcher.length() == 0) {
                profile.setLauncher(getDefaultLauncher().getPath());
            }
        }
        // Build the command.
        Vector<String> command = new Vector<>();
        StringBuffer buf = new StringBuffer();
        // The format is split on single spaces, so a substituted value is never split further. A
        // title containing spaces stays one argument, but two spaces in a row in the format yield
        // an empty word that the length check below skips.
        String[] commandFormat = m_config.getCommandFormat().split(" ");
        for (int i = 0; i < commandFormat.length; i++) {
            // Each word of the format is scanned for %NAME% placeholders and rebuilt in buf, which
            // is cleared for every word.
            Matcher matcher = getVarPattern().matcher(commandFormat[i]);
            buf.setLength(0);
            while (matcher.find()) {
                String rep = null;
                String var = matcher.group(1);
                if (var != null) {
                    if (var.equals("IP")) {
                        rep = profile.getIp();
                    }
                    else if (var.equals("PORT")) {
                        rep = String.valueOf(profile.getPort());
                    }
                    else if (var.equals("LOCALPORT")) {
                        rep = String.valueOf(profile.getLocalPort());
                    }
                    else if (var.equals("DEVHOME")) {
                        rep = profile.getDevHome();
                    }
                    else if (var.equals("TITLE")) {
                        // buildTitle expands only IP, PORT, LOCALPORT and DEVHOME, so a %TITLE% or
                        // %WORKDIR% inside the title format is left as literal text.
                        rep = buildTitle(profile);
                    }
                    else if (var.equals("WORKDIR")) {
                        // For a remote profile this is the launcher's parent folder, so it relies
                        // on the launcher having been filled in above.
                        rep = buildWorkingDir(profile).getPath();
                    }
                }
                if (rep != null) {
                    // Backslashes and dollar signs are quoted here. A launcher path such as
                    // C:\Millennium\iiirunner.exe becomes C:\\Millennium\\iiirunner.exe, which
                    // appendReplacement writes back as the single-backslash original.
                    if (rep.indexOf('\\') > -1 || rep.indexOf('$') > -1) {
                        // appendReplacement would interpret backslashes and dollar signs in
                        // rep, so escape them with a backslash.
                        rep = Matcher.quoteReplacement(rep);
                    }
                    matcher.appendReplacement(buf, rep);
                }
            }
            matcher.appendTail(buf);
            // A word that expands to nothing, such as "%DEVHOME%" with an empty devHome, is
            // dropped instead of being passed as an empty argument.
            if (buf.length() > 0) {
                command.add(buf.toString());
            }
        }

        // Append the custom command params.
        if (profile.isLocal()) {
            command.add(profile.getJavaCommand());
            String javaParams = profile.getJavaParams();
            addMultiParams(command, javaParams);
            command.add("com.taltalix.iiiloader");
            command.add("local=true");
        } else {
            String launcher = profile.getLauncher();
            // Example: launcher /opt/app/iiirunner.app gives jarName /opt/app/iiirunner.jar and
            // workdir=/opt/app, since the directory is cut at the last File.separatorChar.
            if (launcher.endsWith(".app")) {
                // Launch from the Java .jar file inside the application bundle.
                String jarName = launcher.substring(0, launcher.lastIndexOf('.')) + ".jar";
                // Set the application working directory.
                String workDir = launcher.substring(0, launcher.lastIndexOf(File.separatorChar));
                command.add("java");
                command.add("-classpath");
                command.add(jarName);
                command.add("iiirunner");
                command.add("workdir=" + workDir);
            } else {
                command.add(profile.getLauncher());
            }
        }
        // Key=value arguments follow in a fixed order; optional ones are added only when set, and
        // loginport only when the local port is above 0, so a port of 0 means none.
        command.add("ip=" + profile.getIp());
        command.add("port=" + profile.getPort());
        if (profile.getLocalPort() > 0) {
            command.add("loginport=" + profile.getLocalPort());
        }
        if (!profile.isControlBar()) {
            command.add("toolbar=false");
        }
        if (profile.getUsername() != null) {
            command.add("username=" + profile.getUsername());
        }
        if (profile.getPassword() != null) {
            command.add("password=" + profile.getPassword());
        }
        if (profile.getInitials() != null) {
            command.add("initials=" + profile.getInitials());
        }
        if (profile.getInitpass() != null) {
            command.add("initpass=" + profile.getInitpass());
        }
        if (profile.getAcctunit() != null) {
            command.add("acctunit=" + profile.getAcctunit());
        }
        if (profile.getAppParams() != null) {
            String appParams = profile.getAppParams();
            addMultiParams(command, appParams);
        }

        // copyInto keeps the Vector's order, so the order built above is the argument order given
        // to exec.
        String[] cmdarray = new String[command.size()];
        command.copyInto(cmdarray);
        return cmdarray;
    }

    /**
     * Splits on single spaces and skips the empty words that runs of spaces produce, so "-Xmx512m
     * -Dx=1" adds two arguments. A null or empty string adds nothing, and quoted values are not
     * kept together.
     */
    private void addMultiParams(Vector<String> command, String params) {
        if (params != null && params.length() > 0) {
            String[] paramArray = params.split(" ");
            for (int i = 0; i < paramArray.length; i++) {
                if (paramArray[i].length() > 0) {
                    command.add(paramArray[i]);
                }
            }
        }
    }

    private String buildTitle(LaunchProfile profile) {
        Matcher matcher = getVarPattern().matcher(m_config.getTitleFormat());
        StringBuffer buf = new StringBuffer();
        while (matcher.find()) {
            String rep = null;
            String var = matcher.group(1);
            if (var != null) {
                if (var.equals("IP")) {
                    rep = profile.getIp();
                }
                else if (var.equals("PORT")) {
                    rep = String.valueOf(profile.getPort());
                }
                else if (var.equals("LOCALPORT")) {
                    rep = String.valueOf(profile.getLocalPort());
                }
                else if (var.equals("DEVHOME")) {
                    rep = profile.getDevHome();
                }
            }
            if (rep != null) {
                matcher.appendReplacement(buf, Matcher.quoteReplacement(rep));
            }
        }
        matcher.appendTail(buf);
        return buf.toString();
    }

    /**
     * For a remote profile returns null so the child inherits this process's environment. For a
     * local one returns every current variable plus a CLASSPATH entry made of "./" and each .jar
     * in the lib directory, e.g. on Unix "CLASSPATH=./:/dev/lib/a.jar:/dev/lib/b.jar".
     */
    public String[] buildEnvironment(final LaunchProfile profile) {
        if (!profile.isLocal()) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        buf.append("CLASSPATH=");
        buf.append(".");
        buf.append(File.separator);

        File libDir = buildLibDir(profile);
        // If the lib directory is missing or is not a directory, CLASSPATH holds only the current
        // directory.
        if (libDir.exists() && libDir.isDirectory()) {
            File[] jarFiles = libDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) { return (name != null && name.endsWith(".jar")); }
            });
            if (jarFiles.length > 0) {
                // Jar order is whatever listFiles returns, and the File API promises no particular
                // order.
                for (int i = 0; i < jarFiles.length; i++) {
                    buf.append(File.pathSeparator);
                    buf.append(libDir.getPath());
                    buf.append(File.separator);
                    buf.append(jarFiles[i].getName());
                }
            }
        }

        // Add the current environment variables to preserve variables like TEMP
        Vector<String> env = readEnvironment();
        // The extra last slot holds the built CLASSPATH; any CLASSPATH already in this process's
        // environment is copied as well, so the array can name it twice.
        String[] envarray = new String[env.size() + 1];
        env.copyInto(envarray);
        envarray[env.size()] = buf.toString();
        return envarray;
    }

    /**
     * Local profiles run in the classes directory built from devHome, remote ones in the folder
     * holding the launcher.
     */
    private File buildWorkingDir(LaunchProfile profile) {
        if (profile.isLocal()) {
            return buildClassesDir(profile);
        }
        else {
            // Remote
            return new File(profile.getLauncher()).getParentFile(); // launcher's folder
        }
    }

    /**
     * Replaces every %DEVHOME% in the configured classes-dir format with devHome; devHome must not
     * be null, since its length is read.
     */
    private File buildClassesDir(LaunchProfile profile) {
        String devHome = profile.getDevHome();
        StringBuffer buf = new StringBuffer();
        // Each backslash in devHome is doubled, and each dollar sign quoted, because replaceAll
        // treats the replacement text specially. D:\dev becomes D:\\dev, which produces D:\dev
        // again in the resulting path.
        for (int i = 0; i < devHome.length(); i++) {
            char c = devHome.charAt(i);
            if (c == '$') {
                buf.append('\\');
            }
            buf.append(c);
            if (c == '\\') {
                buf.append(c);
            }
        }
        // replaceAll reads %DEVHOME% as a regular expression, and here it matches only that
        // literal text.
        String format = m_config.getClassesDirFormat();
        return new File(format.replaceAll("%DEVHOME%", buf.toString()));
    }

    /**
     * Same escaping and substitution as buildClassesDir, applied to the lib-dir format;
     * buildEnvironment scans the result for jar files.
     */
    private File buildLibDir(LaunchProfile profile) {
        String devHome = profile.getDevHome();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < devHome.length(); i++) {
            char c = devHome.charAt(i);
            if (c == '$') {
                buf.append('\\');
            }
            buf.append(c);
            if (c == '\\') {
                buf.append(c);
            }
        }
        String format = m_config.getLibDirFormat();
        return new File(format.replaceAll("%DEVHOME%", buf.toString()));
    }

    /**
     * The listener stays on the combo box when its model is replaced after save, rename or delete,
     * so later selections still reach the editor.
     */
    private JComboBox createProfileSelector() {
        JComboBox selector = new JComboBox(m_profiles.getNamedList());
        selector.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                LaunchProfile profile = getSelectedProfile();
                if (profile != null) { m_editor.setProfile(profile); }
            }
        });
        return selector;
    }

    /**
     * Returns null when nothing is selected or the selected item is not a NameProxy.
     */
    private LaunchProfile getSelectedProfile() {
        LaunchProfile profile = null;
        Object item = m_profileSelector.getSelectedItem();
        if ((item instanceof LaunchProfile.NameProxy)) {
            LaunchProfile.NameProxy proxy = (LaunchProfile.NameProxy)item;
            profile = proxy.getProfile();
        }
        return profile;
    }

    /**
     * Saves the editor's profile and rewrites the whole profile file. With assignName the user
     * picks a name and must confirm reuse of an existing one; otherwise the profile's own name is
     * used and an empty one is refused. A profile with no launcher is refused in both cases,
     * before the set changes.
     */
    private void saveProfile(boolean assignName) {
        // Get name and profile.
        LaunchProfile profile = null;
        if (assignName) {
            // Assign a name to the profile.
            String name = JOptionPane.showInputDialog(
                this, "Choose a profile name:", "Choose Name",
                JOptionPane.QUESTION_MESSAGE);
            if (name == null || name.length() == 0) {
                JOptionPane.showMessageDialog(
                    this, "Cannot save a profile with no name.",
                    "Save Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (m_profiles.contains(name)) {
                int response = JOptionPane.showConfirmDialog(
                    this, new Object[] { "The name '" + name + "' is already in use.", "Overwrite?" },
                    "Name Exists", JOptionPane.YES_NO_OPTION);
                if (response != JOptionPane.YES_OPTION) { return; }
            }
            // The editor builds the profile under the chosen name.
            profile = m_editor.getProfile(name);
        } else {
            // Use the current name without asking.
            profile = m_editor.getProfile();
            String name = profile.getName();
            if (name == null || name.length() == 0) {
                JOptionPane.showMessageDialog(
                    this, "Cannot save a profile with no name.",
                    "Save Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        if (profile == null) { return; }
        // This check comes after the name checks, so a profile with neither name nor launcher gets
        // the name error first.
        if(profile.getLauncher()==null || profile.getLauncher().isEmpty()){
            JOptionPane.showMessageDialog(this, "Cannot save a profile with no Launcher.", "Save Error",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Add profile to ProfileSet.
        m_profiles.add(profile);

        // Save ProfileSet to file.
        try {
            // If writing fails the profile stays added in memory and the selector is still
            // rebuilt, so the list and the file can differ until the next successful write.
            OutputStream out = new FileOutputStream(m_profiles.getFile());
            m_profiles.save(out);
            out.close();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                this, new Object[] { "Error saving profiles:", e.toString() },
                "Save Error", JOptionPane.ERROR_MESSAGE);
        }

        // Reload combo box.
        m_profileSelector.setModel(new DefaultComboBoxModel(m_profiles.getNamedList()));
        // A non-editable combo box selects a new NameProxy only if it equals an entry of the new
        // list.
        m_profileSelector.setSelectedItem(profile.createNameProxy());
    }

    /**
     * Renames the selected profile by removing it and adding the editor's current contents under
     * the new name, then writing the set. Cancelling or giving an empty name does nothing, and
     * nothing changes if no profile is selected.
     */
    private void renameProfile() {
        LaunchProfile oldProfile = getSelectedProfile();
        if (oldProfile == null) { return; }

        // Get new name.
        String name = JOptionPane.showInputDialog(
            this, "Choose new profile name:", "Choose Name",
            JOptionPane.QUESTION_MESSAGE);
        if (name == null || name.length() == 0) { return; }
        if (m_profiles.contains(name)) {
            int response = JOptionPane.showConfirmDialog(
                this, new Object[] { "The name '" + name + "' is already in use.", "Overwrite?" },
                "Name Exists", JOptionPane.YES_NO_OPTION);
            if (response != JOptionPane.YES_OPTION) { return; }
        }

        // Update ProfileSet with renamed profile.
        LaunchProfile newProfile = m_editor.getProfile(name);
        m_profiles.remove(oldProfile);
        m_profiles.add(newProfile);

        // Save ProfileSet to file.
        try {
            OutputStream out = new FileOutputStream(m_profiles.getFile());
            m_profiles.save(out);
            out.close();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                this, new Object[] { "Error saving profiles:", e.toString() },
                "Save Error", JOptionPane.ERROR_MESSAGE);
        }

        // Reload combo box.
        m_profileSelector.setModel(new DefaultComboBoxModel(m_profiles.getNamedList()));
        m_profileSelector.setSelectedItem(newProfile.createNameProxy());
    }

    /**
     * Asks for confirmation, removes the selected profile, rewrites the file and rebuilds the
     * list, then selects the first remaining entry, if there is one.
     */
    private void deleteProfile() {
        LaunchProfile profile = getSelectedProfile();
        if (profile == null) { return; }
        int response = JOptionPane.showConfirmDialog(
            this, "Delete the '" + profile.getName() + "' profile?",
            "Delete Profile", JOptionPane.YES_NO_OPTION);
        if (response != JOptionPane.YES_OPTION) { return; }

        // Remove profile from ProfileSet.
        m_profiles.remove(profile);

        // Save ProfileSet to file.
        try {
            OutputStream out = new FileOutputStream(m_profiles.getFile());
            m_profiles.save(out);
            out.close();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                this, new Object[] { "Error saving profiles:", e.toString() },
                "Save Error", JOptionPane.ERROR_MESSAGE);
        }

        // Reload combo box.
        m_profileSelector.setModel(new DefaultComboBoxModel(m_profiles.getNamedList()));
        // Select first item in combo box, if any.
        if (m_profileSelector.getItemCount() > 0) m_profileSelector.setSelectedIndex(0);
    }

    /**
     * Turns the current environment into NAME=value strings, the form Runtime.exec expects for its
     * environment array.
     */
    private static Vector<String> readEnvironment() {
        Map<String,String> env = System.getenv();
        Vector<String> v = new Vector<>();
        for (Map.Entry<String, String> entry : env.entrySet()) {
            v.add(entry.getKey() + '=' + entry.getValue());
        }
        return v;
    }

    /**
     * Picks the launcher suffix from os.name: ".exe" when the lower-cased name contains "windows"
     * or "nt", ".app" when it starts with "mac os", and "" otherwise, so "Linux" gives "".
     */
    private static String getDefaultLauncherExtension() {
        String ext = "";
        String os = (System.getProperty("os.name")).toLowerCase();
        if (os.indexOf("windows") > -1 || os.indexOf("nt") > -1) {
            ext = ".exe";
        } else if (os.startsWith("mac os")) {
            ext = ".app";
        }
        return ext;
    }

    /**
     * Last-choice launcher path, used only when no environment variable leads to an existing
     * runner.
     */
    private static File getDefaultLauncherFile() {
        File launcher;
        String os = (System.getProperty("os.name")).toLowerCase();
        if (os.indexOf("windows") > -1 || os.indexOf("nt") > -1) {
            launcher = new File("C:\\Millennium\\iiirunner.exe");
        } else {
            // With user.home /home/u on Linux this gives /home/u/Millennium/iiirunner; on macOS
            // the name ends in .app.
            launcher = new File(
                new File(System.getProperty("user.home"),"Millennium"),
                "iiirunner" + getDefaultLauncherExtension());
        }
        return launcher;
    }

    /**
     * Tries to determine the best default launcher.
     * <p>The preferred default is iiirunner in MILLENNIUM_HOME or SIERRA_DESKTOP_APP_HOME.
     * <p>The next choice is viarunner in VIA_HOME.
     * <p>If that's no good either, the Windows default is
     * <tt>C:\Millennium\iiirunner.exe</tt>, and the default on other systems is
     * <tt>${user.home}/Millennium/iiirunner</tt>.
     */
    private static File getDefaultLauncher() {
        // Only the first call searches. A candidate from an environment variable is kept only if
        // its file exists, while the fixed fallback is kept either way, leaving start to report
        // that it is missing.
        if (DEFAULT_LAUNCHER == null) {
            String milHome = System.getenv("MILLENNIUM_HOME");
            // SIERRA_DESKTOP_APP_HOME is read only when MILLENNIUM_HOME is unset, not when
            // MILLENNIUM_HOME is set but lacks the runner.
            if (milHome == null) { milHome = System.getenv("SIERRA_DESKTOP_APP_HOME"); }
            if (milHome != null) {
                DEFAULT_LAUNCHER = new File(milHome, "iiirunner" + getDefaultLauncherExtension());
                if (!DEFAULT_LAUNCHER.exists()) { DEFAULT_LAUNCHER = null; }
            }
            String viaHome = System.getenv("VIA_HOME");
            if (DEFAULT_LAUNCHER == null && viaHome != null) {
                DEFAULT_LAUNCHER = new File(viaHome, "viarunner" + getDefaultLauncherExtension());
                if (!DEFAULT_LAUNCHER.exists()) { DEFAULT_LAUNCHER = null; }
            }
            if (DEFAULT_LAUNCHER == null) {
                DEFAULT_LAUNCHER = getDefaultLauncherFile();
            }
        }
        return DEFAULT_LAUNCHER;
    }

    /**
     * One compiled pattern is shared; each caller makes its own Matcher, because a Matcher holds
     * the state of one scan.
     */
    private static Pattern getVarPattern() { return VAR_PATTERN; }
}
