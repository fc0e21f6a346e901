import com.taltalix.versioncheck.Approval;
import com.taltalix.versioncheck.VersionCheck;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports version details from the manifest and entry list of the jar this class was loaded from.
 * Each lookup throws when that location is not a jar file.
 */
public final class ClassVersions {

    /**
     * Opens the jar file this class was loaded from. The result
     * is cached, so the jar is only opened once.
     */
    private static JarFile getJarFile()
        throws URISyntaxException, IOException
    {
        if (jarFile == null) {
            final Class cls = ClassVersions.class;
            final ProtectionDomain pDomain = cls.getProtectionDomain();
            final CodeSource cSource = pDomain.getCodeSource();
            final URL jarFileUrl = cSource.getLocation();
            // Going through a URI decodes escapes such as %20 in the path, so a jar in a folder
            // whose name has spaces is still found.
            final URI jarFileUri = new URI(jarFileUrl.toString());
            jarFile = new JarFile(new File(jarFileUri));
        }
        return jarFile;
    }

    private static Manifest getManifest()
        throws URISyntaxException, IOException
    {
        if (manifest == null) {
            final JarFile jarFile = getJarFile();
            manifest = jarFile.getManifest();
        }
        return manifest;
    }

    /**
     * Return the manifest attribute that corresponds to the given
     * attrName. This assumes that it is a main attribute. If the
     * attribute is not present, the return value is null. If the jar
     * file cannot be opened, an exception is thrown.
     */
    private static String getAttr(String attrName)
        throws URISyntaxException, IOException
    {
        final Manifest manifest = getManifest();
        return manifest.getMainAttributes().getValue(attrName);
    }

    /**
     * Return the Revision number from the jar file's MANIFEST; if
     * that is null, return null.
     */
    private static String getSvnRevision()
        throws IOException, URISyntaxException
    {
        // A missing attribute stays null and is looked up again on every call. The other getters
        // below work the same way.
        if (svnRevision == null) {
            svnRevision = getAttr("Revision");
        }
        return svnRevision;
    }

    /**
     * Return the "Build-version" from the jar file's MANIFEST; if
     * that is null, return null.
     */
    private static String getBuildVersion()
        throws IOException, URISyntaxException
    {
        if (buildVersion == null) {
            buildVersion = getAttr("Build-version");
        }
        return buildVersion;
    }

    /**
     * Return the Subversion URL for this build, from the MANIFEST. If
     * not available, return null.
     */
    private static String getSvnUrl()
        throws IOException, URISyntaxException
    {
        if (svnUrl == null) {
            svnUrl = getAttr("Subversion-url");
        }
        return svnUrl;
    }

    /**
     * Return the date of jar file creation, that should be set in the
     * MANIFEST. It may be null.
     */
    private static String getCreationDate()
        throws IOException, URISyntaxException
    {
        if (creationDate == null) {
            creationDate = getAttr("Creation-Time");
        }
        return creationDate;
    }

    /**
     * Return a string that includes the className, the revision
     * number and the creation date. If the class cannot be found in
     * the jar file, we return the string "<className not found>".
     */
    private static String getSvnRevision(String className)
        throws URISyntaxException, IOException
    {
        final boolean classFound = findClass(className);
        if (!classFound) return "<" + className + " not found>";
        return className + " " + getSvnRevision() + " " + getCreationDate();
    }

    /**
     * Return true if the name of some entry in the jar file ends with
     * the given className. If className has no ".class" suffix, it is
     * appended.
     */
    private static boolean findClass(String className)
        throws URISyntaxException, IOException
    {
        // Entry names use '/' separators, so a dotted name such as a.b.C does not match
        // a/b/C.class. Pass the path form or just the simple name.
        if (!className.endsWith(".class")) className += ".class";
        final Set classNames = getClassNames();
        for (final Iterator classNamesIterator = classNames.iterator(); classNamesIterator.hasNext(); ) {
            final String candidateClassName = (String)classNamesIterator.next();
            // This is a suffix match: "C" becomes "C.class" and matches both a/b/C.class and
            // a/b/ABC.class.
            if (candidateClassName.endsWith(className)) return true;
        }
        return false;
    }

    /**
     * Return a Set of strings that each correspond to the name of an
     * entry within the jar file. The set is in no particular order.
     */
    private static Set getClassNames()
        throws URISyntaxException, IOException
    {
        // Holds every entry name, including directories and manifest files, not only classes. The
        // jar is scanned again on each call.
        final Set classNames = new HashSet();
        final JarFile ourJarFile = getJarFile();
        for (final Enumeration jarEntries = ourJarFile.entries(); jarEntries.hasMoreElements(); ) {
            final JarEntry jarEntry = (JarEntry) jarEntries.nextElement();
            classNames.add(jarEntry.getName());
        }
        return classNames;
    }

    /**
     * Return a list of all file names w/version number that we can
     * find, not including names that contain '$'.
     */
    public static String[] getVersions()
        throws IOException, URISyntaxException
    {
        final List lines = new ArrayList();
        final StringBuffer lineBuf = new StringBuffer();

        // Revision and date are read once and reused on every line below. A missing attribute
        // prints as "null".
        final String svnRevision = getSvnRevision();
        final String creationDate = getCreationDate();
        lineBuf.append("JarVersion. = ");
        lineBuf.append(getBuildVersion());
        lineBuf.append(" ");
        lineBuf.append(creationDate);
        lines.add(lineBuf.toString());
        lineBuf.delete(0, lineBuf.length());
        lineBuf.append("ClassVersions. Release ");
        lineBuf.append(svnRevision);
        lineBuf.append(" ");
        lineBuf.append(creationDate);
        lines.add(lineBuf.toString());

        // Lines after the first two follow HashSet order, which is unspecified.
        final Set classNames = getClassNames();
        for (final Iterator classNamesIterator = classNames.iterator(); classNamesIterator.hasNext(); ) {
            final String className = (String)classNamesIterator.next();
            // Names with '$' are nested or anonymous classes and are left out. Every other entry,
            // directories too, gets the same revision and date.
            if (className.indexOf('$') == -1) {
                lineBuf.delete(0, lineBuf.length());
                lineBuf.append(className);
                lineBuf.append(" ");
                lineBuf.append(svnRevision);
                lineBuf.append(" ");
                lineBuf.append(creationDate);
                lines.add(lineBuf.toString());
            }
        }

        final String[] stringArray = new String[lines.size()];
        return (String[]) lines.toArray(stringArray);
    }

    /**
     * Return a string with the version info for the given class name,
     * or a description of the exception if one occurred.
     *
     * @param className the class to look up in the jar file
     */
    public static String getVersion(final String className)
    {
        final StringBuffer buf = new StringBuffer();
        try {
            buf.append(getSvnRevision(className));
        } catch (Throwable t) {
            buf.append("Exception: " + t);
        }
        return buf.toString();
    }

    public static void main(final String [] args)
        throws IOException, URISyntaxException
    {
        // The SVN URL is listed in the manifest as "Subversion-url".
        final String svnUrl = getSvnUrl();
        System.out.println("Subversion " + svnUrl);

        final String target = args.length > 0?args[0]:null;
        if (target == null || target.length() == 0) {
            System.out.println("Usage: ClassVersion [JarVersion|<className>|<revisionList>]");
            return;
        }
        if (target.equals("JarVersion")) {
            final StringBuffer buf = new StringBuffer();
            buf.append(target);
            buf.append(' ');
            buf.append("version = ");
            buf.append("JarVersion = ");
            buf.append(getBuildVersion());
            buf.append(' ');
            buf.append(getCreationDate());
            System.out.println(buf.toString());
        }
        else if (Character.isDigit(target.charAt(0))) {
            // Each number in target is taken as a revision, and the
            // approval found for it, if any, is printed.
            final VersionCheck vcheck = VersionCheck.create(ClassVersions.class);
            final StringBuffer buf = new StringBuffer();
            // Any non-digit separates revisions, so "120,135" or "120 135" checks 120 and then
            // 135.
            final Pattern p = Pattern.compile("\\d+");
            final Matcher m = p.matcher(target);
            while (m.find()) {
                buf.setLength(0);
                final String sRevision = m.group();
                int revision = 0;
                try {
                    // The pattern matches digits only, so parsing fails only above
                    // Integer.MAX_VALUE. Such a number stays 0 and is skipped, like "0" itself.
                    revision = Integer.parseInt(sRevision);
                } catch (NumberFormatException ignored) {
                }
                if (revision <= 0) continue;
                buf.append("Revision ");
                buf.append(revision);
                buf.append(": ");
                final Approval approval = vcheck.findApproval(revision);
                if (approval != null) {
                    buf.append("Approved in revision ");
                    buf.append(approval.getApprovedRevision());
                    buf.append(" (call ");
                    buf.append(approval.getCall());
                    buf.append(")");
                }
                else {
                    buf.append("Not found");
                }
                System.out.println(buf.toString());
            }
        }
        else {
            final StringBuffer buf = new StringBuffer();
            buf.append(target);
            buf.append(' ');
            buf.append("version = ");
            // Any other target is looked up as a class. An unknown one prints "<target not
            // found>".
            buf.append(getSvnRevision(target));
            System.out.println(buf.toString());
        }
    }

    /**
     * The JarFile stays open so that later lookups can reuse it.
     */
    private static JarFile jarFile = null; // cache it
    private static Manifest manifest = null; // cache it

    // All the info below is set from the jar file MANIFEST.
    private static String svnRevision = null;
    private static String buildVersion = null;
    private static String svnUrl = null;
    private static String creationDate = null;
}
