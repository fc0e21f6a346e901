/*
 * Reports build metadata for a jar. Version, creation time, branch and revision come from the
 * manifest main attributes, and approvals come from a META-INF/svnapprovelist listing. Instances
 * come from two factories: one wraps a given JarFile, and the other finds the jar holding a class,
 * in which case that class's resource lookup is also tried for the list. Values are read on first
 * request and kept in fields, with synchronized getters so concurrent first calls read once.
 * Failures are printed to standard output rather than thrown from public methods.
 */
package com.taltalix.versioncheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public final class VersionCheck {
	/**
	 * Set only by create(Class); tried before the jar when looking up the approval list.
	 */
	private Class m_clazz; // may be null
	/**
	 * Null when create(Class) could not locate the jar; the getters then report <jar not found>.
	 */
	private JarFile m_jarFile;

	// lazily initialized
	private String m_sBuildVersion;
	private String m_sCreationTime;
	private String m_sBranch;
	private String m_sRevision;
	private Map m_approvalsByRevision;

	private VersionCheck(Class clazz, JarFile jarFile) {
		m_clazz = clazz;
		m_jarFile = jarFile;
	}

	public static VersionCheck create(JarFile jarFile) {
		return new VersionCheck(null, jarFile);
	}

	/**
	 * Finds the jar from the class's code source location. Any failure, such as a null code source
	 * or a location that cannot be opened as a jar, is printed and leaves the jar null instead of
	 * throwing.
	 */
	public static VersionCheck create(Class clazz) {
		// find the jar file that contains the given class
		JarFile jarFile = null;
		try {
			ProtectionDomain pDomain = clazz.getProtectionDomain();
			CodeSource cSource = pDomain.getCodeSource();
			URI jarFileUri = new URI(cSource.getLocation().toString());
			jarFile = new JarFile(new File(jarFileUri));
		} catch (Throwable t) {
			System.out.println("Caught: " + t);
			t.printStackTrace(System.out);
		}
		return new VersionCheck(clazz, jarFile);
	}

	/**
	 * Only non-null results are cached, so an attribute missing from the manifest is looked up
	 * again on every call; the marker strings from getAttr are cached.
	 */
	public synchronized String getBuildVersion() {
		if (m_sBuildVersion == null) {
			m_sBuildVersion = getAttr("Build-version");
		}
		return m_sBuildVersion;
	}

	public synchronized String getCreationTime() {
		if (m_sCreationTime == null) {
			m_sCreationTime = getAttr("Creation-Time");
		}
		return m_sCreationTime;
	}

	/**
	 * Return the Subversion branch name (e.g. Release_9_0) that the jar was
	 * created from. May return null.
	 *
	 * @return subversion branch name
	 */
	public synchronized String getBranch() {
		if (m_sBranch == null) {
			String branchURL = getAttr("Subversion-url");
			if (branchURL != null) {
				// Keeps the text after the last slash, so .../branches/Release_9_0 gives
				// Release_9_0. A value with no slash, or whose only slash is at index 0, is
				// returned whole; this includes the <jar not found> marker.
				int i = branchURL.lastIndexOf("/");
				m_sBranch = i > 0 ? branchURL.substring(i+1) : branchURL;
			}
		}
		return m_sBranch;
	}

	public synchronized String getRevision() {
		if (m_sRevision == null) {
			m_sRevision = getAttr("Revision");
		}
		return m_sRevision;
	}

	/**
	 * Looks up the approval by the revision's decimal text (1234 becomes "1234"). Returns null
	 * when none is listed or when loading fails.
	 */
	public Approval findApproval(int revision) {
		Approval approval = null;
		try {
			Map map = getApprovalsByRevision();
			String sRevision = String.valueOf(revision);
			approval = (Approval) map.get(sRevision);
		} catch (Throwable t) {
			System.out.println("Caught: " + t);
			t.printStackTrace(System.out);
		}
		return approval;
	}

	/**
	 * Returns null when the attribute is absent, <jar not found> without a jar, and <exception> on
	 * any failure reading the manifest, including a jar with no manifest.
	 */
	private String getAttr(String attrName) {
		if (m_jarFile == null) {
			return "<jar not found>";
		}
		String attrValue = null;
		try {
			Manifest manifest = m_jarFile.getManifest();
			attrValue = manifest.getMainAttributes().getValue(attrName);
		} catch (Throwable t) {
			attrValue = "<exception>";
			System.out.println("Caught: " + t);
			t.printStackTrace(System.out);
		}
		return attrValue;
	}

	/**
	 * Built once: the map is created before searching, so if no list is found it stays empty for
	 * the object's lifetime. Each non-comment line rev:approved:call becomes one Approval keyed by
	 * rev. Lines with fewer than three fields are skipped, and a later line with the same rev
	 * replaces an earlier one.
	 */
	private synchronized Map getApprovalsByRevision() throws IOException {
		if (m_approvalsByRevision == null) {
			m_approvalsByRevision = new HashMap();
			String sApprovelist = "META-INF/svnapprovelist";
			InputStream in = null;
			// try to find the resource on the classpath
			if (m_clazz != null) {
				in = m_clazz.getResourceAsStream("/" + sApprovelist);
			}
			// if not found, try getting the resource relative to the jar
			if (in == null && m_jarFile != null) {
				ZipEntry entry = m_jarFile.getEntry(sApprovelist);
				if (entry != null) {
					in = m_jarFile.getInputStream(entry);
				}
			}
			if (in != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("#")) {
						continue;
					}
					String[] tokens = line.split(":");
					if (tokens.length >= 3) {
						String sRevision = tokens[0];
						String sApprovedRevision = tokens[1];
						String sCall = tokens[2];
						m_approvalsByRevision.put(sRevision, new Approval(sRevision, sApprovedRevision, sCall));
					}
				}
				reader.close();
			}
		}
		return m_approvalsByRevision;
	}
}
