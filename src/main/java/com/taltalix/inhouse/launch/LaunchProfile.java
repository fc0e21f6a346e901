package com.taltalix.inhouse.launch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encapsulates all the information for a single launch profile as well as the
 * entire collection of profiles read from a launch profile file. Profiles are
 * either represented by a remote installation or by a local build based on
 * binaries from a user's build path.
 */
class LaunchProfile {

    /** Official name of a profile. */
    private String m_sName;

    /**
     * File name (or URI) of the remote Launcher. If this is null or the empty
     * string then the local launch fields are needed.
     */
    private String m_sLauncher;

    /**
     * A command used to spin off local branch (build development purposes).
     */
    private String m_sJavaCommand;

    /**
     * DevHome for launching locally.
     */
    private String m_sDevHome;

    /**
     * Host name for launching local and remote.
     */
    private String m_sIp;

    /** TCP port for launching local and remote. */
    private int m_nPort;

    /** Local port for launching locally. */
    private int m_nLocalPort;

    /** Control bar visibility for launching local and remote. */
    private boolean m_bControlBar;

    /** Username for launching local and remote. */
    private String m_sUsername;

    /** Password for launching local and remote. */
    private String m_sPassword;

    /** RCL initials for launching locally. */
    private String m_sInitials;

    /** RCL initial password for launching locally */
    private String m_sInitpass;

    /** Catalog account unit for launching locally. */
    private String m_sAcctunit;

    /** Java parameters for launching locally. */
    private String m_sJavaParams;

    /** Application parameters for launching locally. */
    private String m_sAppParams;

    private boolean isSierra;

    /**
     * Creates a new launch profile instance with the name <code>name</code>.
     * 
     * @param name
     *            The name of this profile.
     */
    LaunchProfile(String name) {
        // A null name is replaced so that the map keys and the sorting in NameProxy never see
        // null. Every unnamed profile shares the same key, so within a ProfileSet a later one
        // replaces an earlier one.
        m_sName = (name != null) ? name : "<unnamed>";
    }

    /** Gets the name of this profile. */
    public String getName() {
        return m_sName;
    }

    /**
     * A profile counts as local only when both devHome and javaCommand are non-empty. If either
     * one is missing, save treats the profile as remote and requires a launcher.
     */
    public boolean isLocal() {
        String devHome = getDevHome();
        String javaCommand = getJavaCommand();
        return devHome != null && devHome.length() > 0 && javaCommand != null && javaCommand.length() > 0;
    }

    public String getLauncher() {
        return m_sLauncher;
    }

    public void setLauncher(String s) {
        m_sLauncher = s;
    }

    public String getJavaCommand() {
        return m_sJavaCommand;
    }

    public void setJavaCommand(String s) {
        m_sJavaCommand = s;
    }

    public String getDevHome() {
        return m_sDevHome;
    }

    public void setDevHome(String s) {
        m_sDevHome = s;
    }

    public String getIp() {
        return m_sIp;
    }

    public void setIp(String s) {
        m_sIp = s;
    }

    public int getPort() {
        return m_nPort;
    }

    public void setPort(int n) {
        m_nPort = n;
    }

    public int getLocalPort() {
        return m_nLocalPort;
    }

    public void setLocalPort(int n) {
        m_nLocalPort = n;
    }

    public boolean isControlBar() {
        return m_bControlBar;
    }

    public void setControlBar(boolean b) {
        m_bControlBar = b;
    }

    public String getUsername() {
        return m_sUsername;
    }

    public void setUsername(String s) {
        m_sUsername = s;
    }

    public String getPassword() {
        return m_sPassword;
    }

    public void setPassword(String s) {
        m_sPassword = s;
    }

    public String getInitials() {
        return m_sInitials;
    }

    public void setInitials(String s) {
        m_sInitials = s;
    }

    public String getInitpass() {
        return m_sInitpass;
    }

    public void setInitpass(String s) {
        m_sInitpass = s;
    }

    public String getAcctunit() {
        return m_sAcctunit;
    }

    public void setAcctunit(String s) {
        m_sAcctunit = s;
    }

    public String getJavaParams() {
        return m_sJavaParams;
    }

    public void setJavaParams(String s) {
        m_sJavaParams = s;
    }

    public boolean isSierra() {
        return isSierra;
    }

    public void setSierra(boolean b) {
        isSierra = b;
    }

    public String getAppParams() {
        return m_sAppParams;
    }

    public void setAppParams(String s) {
        m_sAppParams = s;
    }

    /*
     * Returns the string form of the attribute named or null if the attribute
     * name represented in <code>name</code> is missing from the element given.
     *
     * @param elem An element from a DOM document.
     * @param name Name of an attribute as a <code>String</code>.
     */
    private String getAttribute(Element elem, String name) {
        // This is used instead of Element.getAttribute alone because getAttribute returns an empty
        // string for a missing attribute. Here "absent" must be kept distinct from "present but
        // empty".
        return (elem.hasAttribute(name) ? elem.getAttribute(name) : null);
    }

    private void load(Element elem) {

        // Get the Launcher associated with this profile. It may be null if
        // this is a local launch profile.
        String s;
        // Each attribute is applied only when present, so fields that are absent keep their
        // previous values. For a newly built profile those are null, 0 or false.
        if (null != (s = getAttribute(elem, "launcher"))) {
            setLauncher(s);
        }
        // Save the IP address and port number given.
        if (null != (s = getAttribute(elem, "ip"))) {
            setIp(s);
        }
        if (null != (s = getAttribute(elem, "port"))) {
            try {
                // A non-numeric port is reported on stderr and otherwise ignored. The port stays
                // at 0, which save later writes out as 2000.
                setPort(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                System.err.println("Invalid port: " + s);
            }
        }
        // Save the local port number, if any.
        if (null != (s = getAttribute(elem, "localPort"))) {
            try {
                setLocalPort(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                System.err.println("Invalid local port: " + s);
            }
        }
        // Save the control bar visibility and make sure that it defaults to
        // true.
        s = getAttribute(elem, "controlBar");
        // A missing controlBar attribute means the bar is shown. Any value other than exactly
        // "true" hides it.
        s = (null != s) ? s : "true";
        setControlBar(s.equals("true"));

        // Save all RCL information for initializing other dialog windows
        // in the Launcher.
        if (null != (s = getAttribute(elem, "username"))) {
            setUsername(s);
        }
        if (null != (s = getAttribute(elem, "password"))) {
            setPassword(s);
        }
        if (null != (s = getAttribute(elem, "initials"))) {
            setInitials(s);
        }
        if (null != (s = getAttribute(elem, "initpass"))) {
            setInitpass(s);
        }
        if (null != (s = getAttribute(elem, "acctunit"))) {
            setAcctunit(s);
        }

        // Save the application parameters, if available, to be used in the
        // other windows belonging to this Launcher.
        if (null != (s = getAttribute(elem, "appParams"))) {
            setAppParams(s);
        }

        // Get the Java command and the pathname of the development directory
        if (null != (s = getAttribute(elem, "javaCommand"))) {
            setJavaCommand(s);
        }
        if (null != (s = getAttribute(elem, "devHome"))) {
            setDevHome(s);
        }
        if (null != (s = getAttribute(elem, "javaParams"))) {
            setJavaParams(s);
        }

        // If sierra flag is present in profile set it. If not set to
        // false by default.
        if (null != (s = getAttribute(elem, "sierra"))) {
            // Boolean.parseBoolean is case-insensitive, so "TRUE" enables the flag, while any other
            // text such as "yes" disables it.
            setSierra(Boolean.parseBoolean(s));
        }
    }

    /**
     * Returns false when the profile cannot be saved, meaning it is remote with no launcher. The
     * caller then drops the element entirely rather than writing it without one.
     */
    private boolean save(Element elem) {

        // A profile is saved either as a local profile or as a remote one,
        // never both.
        if (isLocal()) {
            // Save the Java command and DevHome.
            elem.setAttribute("javaCommand", getJavaCommand());
            // A local profile never writes "launcher", and a remote one never writes javaCommand
            // or devHome. On reload, isLocal therefore sees the same classification as before.
            elem.setAttribute("devHome", getDevHome());
        } else {
            // Set the Launcher (launch version) that belongs with this
            // profile. Do nothing for the branch if the launcher in
            // question is missing.
            String s = getLauncher();
            if (s == null || s.length() == 0) {
                return false;
            }
            elem.setAttribute("launcher", s);
        }

        // Set the IP address/host name if one exists.
        String s;
        if (null != (s = getIp())) {
            elem.setAttribute("ip", s);
        }
        // Set the port number. Default to 2000 if it is missing or invalid.
        int n = getPort();
        // A port that is zero or negative, including one that never parsed, is written as 2000.
        // After a reload, the profile will therefore report 2000 rather than 0.
        elem.setAttribute("port", (n > 0) ? String.valueOf(n) : "2000");

        // Set the local port number if it exists
        if ((n = getLocalPort()) > 0) {
            elem.setAttribute("localPort", String.valueOf(n));
        }
        // Set the control bar visibility.
        elem.setAttribute("controlBar", isControlBar() ? "true" : "false");

        // Set each of the corresponding RCL fields as needed.
        if (null != (s = getUsername())) {
            elem.setAttribute("username", s);
        }
        if (null != (s = getPassword())) {
            // The password and initpass fields are written into the XML file as they are stored.
            elem.setAttribute("password", s);
        }
        if (null != (s = getInitials())) {
            elem.setAttribute("initials", s);
        }
        if (null != (s = getInitpass())) {
            elem.setAttribute("initpass", s);
        }
        if (null != (s = getAcctunit())) {
            elem.setAttribute("acctunit", s);
        }
        // Save the application parameters for later launches
        if (null != (s = getAppParams())) {
            elem.setAttribute("appParams", s);
        }
        // Save the Java parameters for later launches
        if (null != (s = getJavaParams())) {
            elem.setAttribute("javaParams", s);
        }
        elem.setAttribute("sierra", String.valueOf(isSierra()));
        return true;
    }

    /**
     * Encapsulates a launch profile file. A single instance of this class is
     * created for each launch profile file read into the Launcher. Maintains a
     * list of profiles present in the file.
     */
    static class ProfileSet {
        /** File used to create this profile set. */
        private File im_file;

        /**
         * All the profiles present in the file, mapped according to their
         * names.
         */
        private Map<String, LaunchProfile> im_profileMap;

        private Set<String> generatedProfiles = new HashSet<String>();

        /**
         * Creates a new profile set based the XML file given.
         * 
         * @param file
         *            A launch profile formatted in XML.
         */
        ProfileSet(File file) {

            // Save the file reference and allocate space for the profiles in
            // the file.
            im_file = file;
            // LinkedHashMap keeps the order of the file and the order of insertion when saving.
            // Putting a profile under an existing name replaces the old one in its original
            // position.
            im_profileMap = new LinkedHashMap<String, LaunchProfile>();
        }

        /**
         * Initializes this object based on the DOM representation of the XML
         * information in the launch profile file.
         * 
         * @param doc
         *            Document representation of the launch profile file.
         */
        void load(Document doc, boolean generated) {
            // Use the root element to load all the "LaunchProfile" elements
            // from the file. If the root is null, then a pre-existing file
            // wasn't stored. Consequently, you simply return...
            Element root = doc.getDocumentElement();
            if (null == root) {
                return;
            }

            // For each element map the entire tree to a single launch profile.
            // Add it to the list of launch profiles.
            List<Element> children = Util.getChildElements(root, "LaunchProfile");
            for (Element child : children) {
                // Util.getAttributeValue is used here, unlike the private getAttribute, so what a
                // missing name produces depends on that helper before the constructor's null
                // fallback is applied.
                LaunchProfile profile = new LaunchProfile(Util.getAttributeValue(child, "name"));
                profile.load(child);
                im_profileMap.put(profile.getName(), profile);
                if (generated) {
                    // Generated profiles are tracked by name only. A user profile that is later
                    // added under the same name is also skipped by save, and remove leaves the
                    // name in this set.
                    generatedProfiles.add(profile.getName());
                }
            }
        }

        /**
         * Writes all the launch profiles to the output stream given.
         * <p>
         * Basically, this does a complete save of the launch profile file. It
         * preserves <em>all</em> the old information but replaces and adds any
         * new information as well.
         * </P>
         * 
         * @param out
         *            Output stream to save the profile set to.
         * @throws IOException
         *             There was a problem writing to the output stream.
         */
        void save(OutputStream out) throws IOException {
            // Create a new tree in which to store all the old profile data.
            // Make sure to include the root element.
            Document doc = Util.createDocument();
            Element root = doc.createElement("LaunchProfiles");
            doc.appendChild(root);

            // Go through all profiles and set their attributes accordingly.
            for (LaunchProfile profile : im_profileMap.values()) {

                // Don't save automatically generated profiles
                if (generatedProfiles.contains(profile.getName())) {
                    // This uses the same name-based check as load, so every profile whose name was
                    // marked as generated is left out of the file.
                    continue;
                }

                Element child = doc.createElement("LaunchProfile");
                child.setAttribute("name", profile.getName());
                // The name attribute is set before save(child) so that a rejected profile is
                // simply never appended, with no partial element left in the document.
                if (!profile.save(child)) {
                    continue;
                }
                root.appendChild(child);
            }
            Util.saveDocument(doc, out);
        }

        /**
         * Gets the <code>File</code> used to create this profile object.
         */
        public File getFile() {
            return im_file;
        }

        /**
         * Determines whether this profile set contains a profile by the
         * name <code>name</code>.
         * @param name The name of a profile.
         */
        public boolean contains(String name) {
        	return im_profileMap.containsKey(name);
        }

        /**
         * Adds the profile given to the set of profiles.
         *
         * @param profile Launch profile to add to this profile set.
         */
        public void add(LaunchProfile profile) {
            im_profileMap.put(profile.getName(), profile);
        }

        /**
         * Removes the profile given from the set of profiles.
         *
         * @param profile Launch profile to further remove from this profile
         * set.
         */
        public void remove(LaunchProfile profile) {
            // The profile is removed by name, so this removes whatever profile is currently mapped
            // under that name, even if it is a different instance from the one passed in.
            im_profileMap.remove(profile.getName());
        }

        /**
         * Retrieves a sorted list of all the profile names in this profile
         * set.
         */
        public Vector<NameProxy> getNamedList() {
            // Iterate over all the profiles, creating monikers for each one
            // of them.
            Vector<NameProxy> v = new Vector<NameProxy>();
            for (LaunchProfile profile : im_profileMap.values()) {
                v.add(profile.createNameProxy());
            }
            // Sort all the profiles in order to appear legible to the user and
            // enclose them in a collection.
            Collections.sort(v);
            return v;
        }
    }

    /**
     * Creates and initializes a new <code>NameProxy</code> instance.
     * 
     * @return Current profile moniker.
     */
    NameProxy createNameProxy() {
        return new NameProxy(this);
    }

    /**
     * Moniker (or proxy) for a profile instance used to (ironically) globally
     * associate a name with a profile.
     */
    static class NameProxy implements Comparable<NameProxy> {

        /** Name of the profile, used for display purposes. */
        private String im_sName;

        /** Profile associated with the name. */
        private LaunchProfile im_profile;

        /**
         * Creates a new instance using the given profile and its name.
         * 
         * @param profile
         *            Actual profile object associated with the name.
         */
        NameProxy(LaunchProfile profile) {
            // The name is captured once here, so a NameProxy keeps showing and sorting by this
            // name even if the profile is later stored under a different key.
            im_sName = profile.getName();
            im_profile = profile;
        }

        /**
         * Gets the name associated with this profile.
         * @return <code>String</code> representation of the name.
         */
        public String getName() {
            return im_sName;
        }

        /**
         * Returns the profile associated with this moniker.
         * @return Launch profile object associated with this moniker.
         */
        public LaunchProfile getProfile() {
            return im_profile;
        }

        /*
         * Implementation of the Comparable interface.
         */

        @Override
        public int compareTo(NameProxy obj) {
            // Ordering is by name while equals compares by profile identity, so two proxies with
            // equal names compare as 0 without being equal.
            return getName().compareTo(obj.getName());
        }

        /*
         * Object method's overrides and their respective semantics.
         */

        /**
         * Returns the hash code for the profile instance for this object.
         * 
         * @return The integer equivalent of the profile associated with this
         *         moniker.
         */
        @Override
        public int hashCode() {
            // The hash code is based on the profile instance, which matches equals. Equal proxies
            // always share one profile and so share one hash code.
            return getProfile().hashCode();
        }

        /**
         * Returns true only if <code>obj</code> is an instance of a profile
         * moniker and contains the same profile instance.
         * 
         * @param obj
         *            Reference object we are comparing to.
         * @return true if and only if <code>obj</code> is of type
         *         <code>NameProxy</code> and contains the same
         *         <code>LaunchProfile</code> instance.
         */
        @Override
        public boolean equals(Object obj) {
            // Note that equality is strictly a question of having the same
            // <code>LaunchProfile</code> instance, the name (basically) doesn't
            // matter.
            if (obj instanceof NameProxy) {
                return ((NameProxy) obj).getProfile() == getProfile();
            } else
                return super.equals(obj);
        }

        /**
         * Simply returns the name of the profile.
         * 
         * @return Name of the profile associated with this moniker.
         */
        @Override
        public String toString() {
            return getName();
        }
    }
}
