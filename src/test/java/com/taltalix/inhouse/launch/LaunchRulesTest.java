/*
 * Checks three launcher rules in-process: ProfileSet orders loaded profiles by name through name
 * proxies, LaunchProfileEditor builds a LaunchProfile from its text fields, and Launch's private
 * buildCommand expands the configured formats into arguments. Private members are reached by
 * reflection, so renaming them makes these tests fail at run time.
 */
package com.taltalix.inhouse.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import javax.swing.JTextField;

import org.junit.Test;

/** The rules under the launcher: profile name ordering, editor fields, command formats. */
public class LaunchRulesTest {

    @Test
    public void nameProxiesSortByNameButEqualOnlyForTheSameProfile() throws Exception {
        LaunchProfile.ProfileSet set = new LaunchProfile.ProfileSet(new File("unused.xml"));
        File file = File.createTempFile("profiles", ".xml");
        file.deleteOnExit();
        java.nio.file.Files.write(file.toPath(),
                "<LaunchProfiles><LaunchProfile name=\"b\"/><LaunchProfile name=\"a\"/></LaunchProfiles>".getBytes());
        // The file lists b before a, yet getNamedList gives [a, b]: name order, not file order.
        set.load(Util.buildDocument(file), false);
        assertEquals("[a, b]", set.getNamedList().toString());
        LaunchProfile one = new LaunchProfile("same");
        LaunchProfile other = new LaunchProfile("same");
        // Proxies of one profile are equal, but two profiles with the same name give unequal
        // proxies that still compare as 0, so compareTo is not consistent with equals.
        assertEquals(one.createNameProxy(), one.createNameProxy());
        assertFalse(one.createNameProxy().equals(other.createNameProxy()));
        assertEquals(0, one.createNameProxy().compareTo(other.createNameProxy()));
    }

    private static void set(LaunchProfileEditor editor, String field, String text) throws Exception {
        Field f = LaunchProfileEditor.class.getDeclaredField(field);
        f.setAccessible(true);
        ((JTextField) f.get(editor)).setText(text);
    }

    @Test
    public void editorParsesPortsAndIgnoresDevAndMillFieldsWhereTheyDoNotApply() throws Exception {
        LaunchConfig config = new LaunchConfig(new File("unused.xml"));
        LaunchProfileEditor editor = new LaunchProfileEditor(config);
        set(editor, "m_portFld", "80a");
        set(editor, "m_localPortFld", "-5");
        set(editor, "m_devHomeFld", "/dev");
        set(editor, "m_initialsFld", "ab");
        // Port "80a" does not parse and gives 0, while "-5" parses and stays negative.
        LaunchProfile p = editor.getProfile("x");
        assertEquals(0, p.getPort());
        assertEquals(-5, p.getLocalPort());
        assertEquals("/dev", p.getDevHome());
        assertEquals("ab", p.getInitials());

        // With the dev environment off and a sierra profile loaded, getProfile drops dev home and
        // initials to null and keeps the sierra flag.
        config.setDevEnvironment(false);
        LaunchProfile sierra = new LaunchProfile("s");
        sierra.setSierra(true);
        editor.setProfile(sierra);
        set(editor, "m_devHomeFld", "/dev");
        set(editor, "m_initialsFld", "ab");
        p = editor.getProfile("x");
        assertNull(p.getDevHome());
        assertNull(p.getInitials());
        assertTrue("an edited sierra profile stays one", p.isSierra());
    }

    @Test
    public void commandFormatVariablesKeepBackslashes() throws Exception {
        LaunchConfig config = new LaunchConfig(new File("unused.xml"));
        // The doubled space yields no empty argument, the unknown %FOO% stays literal, and
        // backslashes in every expanded value survive.
        config.setCommandFormat("start  %TITLE% /D%WORKDIR% %DEVHOME% %FOO%");
        config.setTitleFormat("Dev %DEVHOME% %IP%");
        config.setClassesDirFormat("%DEVHOME%\\classes");
        LaunchProfile p = new LaunchProfile("local");
        p.setDevHome("C:\\dev");
        p.setJavaCommand("C:\\jdk\\bin\\java.exe");
        p.setIp("host");
        p.setPort(2000);
        Method build = Launch.class.getDeclaredMethod("buildCommand", LaunchProfile.class);
        build.setAccessible(true);
        // Traced: "Dev %DEVHOME% %IP%" becomes "Dev C:\dev host", one argument despite its spaces;
        // the profile's own arguments follow the format's items.
        List<String> command = Arrays.asList((String[]) build.invoke(
                new Launch(config, new LaunchProfile.ProfileSet(new File("unused.xml"))), p));
        assertEquals(Arrays.asList("start", "Dev C:\\dev host", "/DC:\\dev\\classes", "C:\\dev", "%FOO%",
                "C:\\jdk\\bin\\java.exe", "com.taltalix.iiiloader", "local=true", "ip=host", "port=2000", "toolbar=false"),
                command);
        assertTrue(p.isLocal());

        LaunchProfile app = new LaunchProfile("mac");
        app.setLauncher("/opt/Millennium/iiirunner.app");
        app.setIp("host");
        app.setPort(2000);
        app.setControlBar(true);
        app.setAppParams("a=1  b=2");
        // With an empty format and only a launcher, ".../iiirunner.app" becomes java -classpath
        // ".../iiirunner.jar" iiirunner with workdir its folder; the control bar drops
        // toolbar=false and "a=1  b=2" splits into two items.
        config.setCommandFormat("");
        assertEquals(Arrays.asList("java", "-classpath", "/opt/Millennium/iiirunner.jar", "iiirunner",
                "workdir=/opt/Millennium", "ip=host", "port=2000", "a=1", "b=2"), Arrays.asList((String[]) build.invoke(
                new Launch(config, new LaunchProfile.ProfileSet(new File("unused.xml"))), app)));
    }
}
