/*
 * Two tests run the real main in a child JVM through LaunchDriver and read its output and
 * generated file; the rest build the Launch window in-process and drive its combo box, File menu
 * and Launch button on the Swing event thread. Each test gets a fresh temp folder with an
 * executable copy of the iiirunner script and a profiles file holding one sierra profile, Mine.
 * Dialogs are answered through LoaderDriver, whose SHOWN list collects their texts.
 */
package com.taltalix.inhouse.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltalix.Jvm;
import com.taltalix.LoaderDriver;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The profile launcher: start-up files, the File menu, the Launch button, and their rules. */
public class LaunchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File launcher;
    private File profilesFile;
    /**
     * Set by open and disposed after each test; stays null in the child-JVM tests.
     */
    private Launch launch;

    @Before
    public void installLauncherStandIn() throws Exception {
        File home = tmp.newFolder("Millennium");
        launcher = new File(home, "iiirunner");
        // Resolved against the working directory, so the tests must run from the folder holding
        // stubs; pressLaunch expects the script to write launched.txt beside itself.
        Files.copy(Paths.get("stubs/launcher/iiirunner"), launcher.toPath());
        launcher.setExecutable(true);
        profilesFile = new File(tmp.getRoot(), "LaunchProfiles.xml");
        Files.write(profilesFile.toPath(), ("<LaunchProfiles><LaunchProfile name=\"Mine\" launcher=\"" + launcher
                + "\" ip=\"10.0.0.9\" port=\"2001\" sierra=\"true\"/></LaunchProfiles>").getBytes());
    }

    @After
    public void close() throws Exception {
        if (launch != null) {
            SwingUtilities.invokeAndWait(launch::dispose);
        }
    }

    /**
     * Depth-first search of the children of c, never c itself, returning the first component of
     * the type in component order, or null; LaunchDriver uses it too.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * user.home points at the temp root, so the generated profiles file lands there; LaunchDriver
     * and the given arguments follow.
     */
    private Jvm startInChild(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "-Duser.home=" + tmp.getRoot();
        all[1] = "com.taltalix.inhouse.launch.LaunchDriver";
        System.arraycopy(args, 0, all, 2, args.length);
        return Jvm.run(tmp.getRoot(), Jvm.classPath(), all);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void startWritesAndRenewsTheGeneratedProfilesAndReadsGivenFiles() throws Exception {
        // First start, with no generated file yet: main writes GeneratedLaunchProfiles.xml holding
        // Default, the only profile offered.
        Jvm r = startInChild();
        File generated = new File(tmp.getRoot(), "GeneratedLaunchProfiles.xml");
        assertTrue(r.out, r.out.contains("profiles: Default"));
        assertTrue(read(generated).contains("name=\"Default\""));

        File config = new File(tmp.getRoot(), "MyConfig.xml");
        Files.write(config.toPath(), ("<LaunchConfig debug=\"true\" command=\"env\"><Launcher name=\"Test\" filename=\""
                + launcher + "\"/><LocalLauncher classesDir=\"%DEVHOME%/classes\" libDir=\"%DEVHOME%/lib\">"
                + "<JavaCommand name=\"JDK\" filename=\"/usr/bin/java\"/></LocalLauncher></LaunchConfig>").getBytes());
        // An "Old" generated file backdated six days is not offered on the next start, which lists
        // Default again, so main renewed it.
        Files.write(generated.toPath(), "<LaunchProfiles><LaunchProfile name=\"Old\"/></LaunchProfiles>".getBytes());
        generated.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6));
        // With a config and a profiles file as arguments, debug="true" makes main print its
        // launcher and java-command tables, and Mine follows Default.
        r = startInChild(config.getPath(), profilesFile.getPath());
        assertTrue(r.out, r.out.contains("# Launchers = 1\n  [0] = Test (" + launcher + ")"));
        assertTrue(r.out, r.out.contains("# Java commands = 1\n  [0] = JDK (/usr/bin/java)"));
        assertTrue(r.out, r.out.contains("profiles: Default,Mine"));
    }

    @Test
    public void withoutAnyDefaultLauncherItStopsWithStatus1() throws Exception {
        // Without the script no default launcher exists, and main exits with status 1.
        launcher.delete();
        Jvm r = startInChild();
        assertEquals(1, r.exitCode);
        assertTrue(r.out, r.out.contains("Can't find default launcher!"));
    }

    /** Builds the window in-process as main does, with the given config. */
    private void open(LaunchConfig config) throws Exception {
        // The profiles file loads with false, a freshly generated defaults file with true; the
        // private start is invoked by reflection inside invokeAndWait, any failure rethrown
        // unchecked.
        LaunchProfile.ProfileSet profiles = new LaunchProfile.ProfileSet(profilesFile);
        profiles.load(Util.buildDocument(profilesFile), false);
        File generated = tmp.newFile("Generated.xml");
        DefaultProfiles.create(generated);
        profiles.load(Util.buildDocument(generated), true);
        SwingUtilities.invokeAndWait(() -> {
            launch = new Launch(config, profiles);
            try {
                Method start = Launch.class.getDeclaredMethod("start");
                start.setAccessible(true);
                start.invoke(launch);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Selects the last item whose text equals profile; with no match the selection stays.
     */
    private void select(String profile) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JComboBox<?> box = find(launch.getContentPane(), javax.swing.JComboBox.class);
            for (int i = 0; i < box.getItemCount(); i++) {
                if (box.getItemAt(i).toString().equals(profile)) {
                    box.setSelectedIndex(i);
                }
            }
        });
    }

    /**
     * Clears the recorded dialog texts and queues answers before clicking; as used here, answers
     * hold one entry per dialog separated by ';', text to type before '>' and the button after.
     * Only the first menu is searched.
     */
    private void menu(String item, String answers) throws Exception {
        LoaderDriver.SHOWN.clear();
        LoaderDriver.answerDialogs(answers);
        JMenuItem found = null;
        for (Component c : launch.getJMenuBar().getMenu(0).getMenuComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item)) {
                found = (JMenuItem) c;
            }
        }
        JMenuItem menuItem = found;
        SwingUtilities.invokeAndWait(menuItem::doClick);
    }

    /**
     * Reaches Launch's private m_editor, then its named field, and sets the text on the event
     * thread.
     */
    private void setEditorField(String name, String value) throws Exception {
        Field f = LaunchProfileEditor.class.getDeclaredField(name);
        f.setAccessible(true);
        Field editor = Launch.class.getDeclaredField("m_editor");
        editor.setAccessible(true);
        JTextField field = (JTextField) f.get(editor.get(launch));
        SwingUtilities.invokeAndWait(() -> field.setText(value));
    }

    @Test
    public void fileMenuSavesRenamesAndDeletesProfilesInTheFile() throws Exception {
        open(new LaunchConfig(new File(tmp.getRoot(), "none.xml")));
        // A new, empty profile: Save shows only the no-name error, and Save As with the name Two
        // shows the no-launcher error as the second dialog.
        menu("New", "");
        menu("Save", ">OK");
        assertEquals(List.of("Save Error: Cannot save a profile with no name."), LoaderDriver.SHOWN);
        menu("Save As...", "Two>OK;>OK");
        assertEquals("Save Error: Cannot save a profile with no Launcher.", LoaderDriver.SHOWN.get(1));

        setEditorField("m_launcherFld", launcher.getPath());
        setEditorField("m_ipFld", "10.0.0.2");
        menu("Save As...", "Two>OK");
        assertTrue(read(profilesFile).contains("name=\"Two\""));
        assertTrue(read(profilesFile).contains("sierra=\"true\""));
        // Saving as Two again asks to overwrite as the second dialog; Yes accepts.
        menu("Save As...", "Two>OK;>Yes");
        assertEquals("Name Exists: The name 'Two' is already in use. Overwrite?", LoaderDriver.SHOWN.get(1));

        menu("Rename...", "Three>OK");
        assertTrue(read(profilesFile).contains("name=\"Three\""));
        assertFalse(read(profilesFile).contains("name=\"Two\""));
        // Delete asks about the renamed profile; afterwards Mine remains and profiles loaded from
        // the generated file never appear.
        menu("Delete...", ">Yes");
        assertEquals("Delete Profile: Delete the 'Three' profile?", LoaderDriver.SHOWN.get(0));
        String saved = read(profilesFile);
        assertFalse(saved.contains("Three"));
        assertTrue(saved.contains("name=\"Mine\""));
        assertFalse("generated profiles are never written", saved.contains("Default"));
    }

    /**
     * Captures System.out while clicking the first button labelled Launch under each top-level
     * child of the content pane, then waits up to 5 s (50 × 100 ms) for launched.txt and 200 ms
     * more for the script to finish it.
     */
    private String pressLaunch() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            SwingUtilities.invokeAndWait(() -> {
                for (Component c : List.of(launch.getContentPane().getComponents())) {
                    AbstractButton b = find((Container) c, AbstractButton.class);
                    if (b != null && "Launch".equals(b.getText())) {
                        b.doClick();
                    }
                }
            });
        } finally {
            System.setOut(old);
        }
        File record = new File(launcher.getParentFile(), "launched.txt");
        for (int i = 0; i < 50 && !record.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        return out.toString();
    }

    @Test
    public void launchButtonStartsTheLauncherWithTheProfile() throws Exception {
        LaunchConfig config = new LaunchConfig(new File(tmp.getRoot(), "none.xml"));
        // Debug makes the click print each argument; the format runs the script under env with
        // TITLE set.
        config.setDebug(true);
        config.setCommandFormat("env TITLE=%TITLE%");
        open(config);
        select("Mine");
        setEditorField("m_localPortFld", "2101");
        setEditorField("m_usernameFld", "jdoe");
        setEditorField("m_passwordFld", "secret");
        String debug = pressLaunch();
        // The printed password argument is masked, while the script still receives it in full, as
        // checked below.
        assertTrue(debug, debug.contains("] = password=****\n"));
        assertFalse(debug, debug.contains("secret"));
        List<String> args = Files.readAllLines(new File(launcher.getParentFile(), "launched.txt").toPath());
        // The record starts with the working directory, the script's folder; after an unchecked
        // second line come ip, port, loginport from the local-port field, toolbar=false, username
        // and password.
        assertEquals("pwd=" + launcher.getParent(), args.get(0));
        assertEquals(List.of("ip=10.0.0.9", "port=2001", "loginport=2101", "toolbar=false", "username=jdoe",
                "password=secret"), args.subList(2, 8));
    }

    @Test
    public void localProfileRunsTheJavaCommandInTheClassesDir() throws Exception {
        File dev = tmp.newFolder("dev");
        new File(dev, "classes").mkdir();
        new File(dev, "lib").mkdir();
        new File(dev, "lib/a.jar").createNewFile();
        LaunchConfig config = new LaunchConfig(new File(tmp.getRoot(), "none.xml"));
        config.setCommandFormat("");
        config.setClassesDirFormat("%DEVHOME%/classes");
        config.setLibDirFormat("%DEVHOME%/lib");
        // the java command writes more than a pipe holds before it records its start
        File chatty = new File(tmp.getRoot(), "chatty");
        // The script writes 300000 bytes to each of stdout and stderr before starting the
        // launcher; unless Launch reads both streams it blocks, and no record appears.
        Files.write(chatty.toPath(), ("#!/bin/sh\nhead -c 300000 /dev/zero\nhead -c 300000 /dev/zero >&2\nexec "
                + launcher + " \"$@\"\n").getBytes());
        chatty.setExecutable(true);
        open(config);
        select("Mine");
        setEditorField("m_javaCommandFld", chatty.getPath());
        setEditorField("m_devHomeFld", dev.getPath());
        pressLaunch();
        List<String> args = Files.readAllLines(new File(launcher.getParentFile(), "launched.txt").toPath());
        // A local profile runs in its classes dir, with CLASSPATH "./" then the lib jar, followed
        // by the loader class, local=true and ip.
        assertEquals("pwd=" + dev + "/classes", args.get(0));
        assertEquals("CLASSPATH=./:" + dev + "/lib/a.jar", args.get(1));
        assertEquals(List.of("com.taltalix.iiiloader", "local=true", "ip=10.0.0.9"), args.subList(2, 5));
    }
}
