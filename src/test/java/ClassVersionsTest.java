/*
 * Builds a small jar holding a manifest with build details, the class files of ClassVersions,
 * VersionCheck and Approval, and an approval list. Each test then runs ClassVersions from that jar
 * in a fresh child JVM and checks what it prints. The jar is built once per test class, in a
 * temporary folder that the class rule removes afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taltalix.Jvm;
import com.taltalix.versioncheck.VersionCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassVersionsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File jar;

    @BeforeClass
    public static void buildJar() throws Exception {
        Manifest mf = new Manifest();
        Attributes a = mf.getMainAttributes();
        a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // These manifest values reappear in the expected output: Build-version in the JarVersion
        // line, Revision in the line for each class.
        a.putValue("Build-version", "9.1");
        a.putValue("Revision", "4242");
        a.putValue("Creation-Time", "2026-12-01 10:00:00");
        a.putValue("Subversion-url", "svn://repo/branches/Release_9_1");
        jar = tmp.newFile("versions.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            for (Class<?> c : new Class<?>[] {ClassVersions.class, VersionCheck.class,
                    com.taltalix.versioncheck.Approval.class}) {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                // Copies the compiled class bytes from the test class path. Paths.get on the
                // resource URI needs the classes to be plain files, not entries inside another
                // jar.
                out.write(Files.readAllBytes(Paths.get(c.getResource("/" + name).toURI())));
            }
            out.putNextEntry(new JarEntry("META-INF/svnapprovelist"));
            // Three entries in the field order the header line names; the 200:201 entry has no
            // call part.
            out.write("# revision:approved:call\n100:105:C-77\n200:201\n300:310:C-9\n".getBytes());
        }
    }

    private static String run(String... args) throws Exception {
        String[] all = new String[args.length + 1];
        // The main class name goes first, so the child runs java -cp versions.jar ClassVersions
        // followed by the given arguments, with the temporary folder as its directory.
        all[0] = "ClassVersions";
        System.arraycopy(args, 0, all, 1, args.length);
        Jvm r = Jvm.run(tmp.getRoot(), jar.getPath(), all);
        // The child's output is the assertion message, so a nonzero exit shows everything it
        // printed.
        assertEquals(r.out, 0, r.exitCode);
        return r.out;
    }

    @Test
    public void printsUrlAndUsage() throws Exception {
        String out = run();
        assertTrue(out, out.startsWith("Subversion svn://repo/branches/Release_9_1\n"));
        assertTrue(out, out.contains("Usage: ClassVersion [JarVersion|<className>|<revisionList>]"));
    }

    @Test
    public void printsJarVersionAndClasses() throws Exception {
        assertTrue(run("JarVersion").contains("JarVersion version = JarVersion = 9.1 2026-12-01 10:00:00"));
        assertTrue(run("VersionCheck").contains(
                "VersionCheck version = VersionCheck 4242 2026-12-01 10:00:00"));
        assertTrue(run("NoSuchClass").contains("NoSuchClass version = <NoSuchClass not found>"));
    }

    @Test
    public void looksUpRevisionApprovals() throws Exception {
        // One argument holding both a comma and a space. The three expected lines show that either
        // separator splits revisions.
        String out = run("100,200 300");
        assertTrue(out, out.contains("Revision 100: Approved in revision 105 (call C-77)"));
        assertTrue(out, out.contains("Revision 200: Not found"));
        assertTrue(out, out.contains("Revision 300: Approved in revision 310 (call C-9)"));

        // a class in a package, outside any jar, reads the list at the root of its class path
        assertEquals("702", VersionCheck.create(VersionCheck.class).findApproval(700).getApprovedRevision());
    }
}
