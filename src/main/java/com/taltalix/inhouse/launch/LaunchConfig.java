package com.taltalix.inhouse.launch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encapsulates most of the information in the launch configuration file. This
 * includes the list of available run-time versions and the list of local Java
 * commands.
 */
public class LaunchConfig {

	/** The launch configuration file. */
	private File m_file;

	/**
	 * Indicates whether to display console (DOS) windows for launched
	 * Millennium sessions.
	 */
	private boolean m_bDebug;

	/**
	 * Command used to start a launched session. The value is evaluated in a
	 * special context in which certain variables (surrounded with percent
	 * signs) are substituted with real value.
	 */
	private String m_sCommandFormat;

	/**
	 * Title bar for launched sessions. The value is evaluated in a special
	 * context to substitute certain variables.
	 */
	private String m_sTitleFormat;

	/** The list of available run-time versions (launchers). */
	private List<NamedFile> m_launchers;

	/**
	 * The default value for the classes directory in the local-launch window.
	 * The value is evaluated within a special context where certain variables
	 * are substituted with real values.
	 */
	private String m_sClassesDirFormat;

	/**
	 * The default value for the library directory in the local-launch window.
	 * The value is evaluated within a special context where certain variables
	 * are substituted with real values.
	 */
	private String m_sLibDirFormat;

	/** The list of local Java commands. */
	private List<NamedFile> m_javaCommands;

	/**
	 * Set to true at construction; no code in this class ever sets it to false apart from
	 * setDevEnvironment. It is not read by load and not written by save, so it never survives a
	 * reload of the file.
	 */
	private boolean devEnv = true;

	/**
	 * Constructs an instance based on the given profile file.
	 *
	 * @param file
	 *            The launch configuration file to base the object.
	 */
	LaunchConfig(File file) {

		// Save the file reference for later use.
		m_file = file;

		// Set default values for certain attributes.
		setDebug(false);

		// Set string defaults that cater to Windows.
		setCommandFormat("cmd.exe /C start \"%TITLE%\" /D%WORKDIR%");
		// The default title and command formats are only overwritten by load when the root carries
		// a "title" or "command" attribute. Since save always writes both of them, any file
		// written by save keeps whatever values are current when it is written.
		setTitleFormat("Millennium - %IP%:%PORT%(%LOCALPORT%)");

		// Allocate a list for the available run-time versions (launchers).
		m_launchers = Util.newList();

		// Use reasonable defaults for the local-launch window.
		setClassesDirFormat("%DEVHOME%\\classes");
		// The backslash separators make these defaults specific to Windows. For example, with
		// DEVHOME substituted as C:\dev, the classes default expands to C:\dev\classes.
		setLibDirFormat("%DEVHOME%\\lib");

		// Allocate a list of local Java commands.
		m_javaCommands = Util.newList();
	}

	/**
	 * Initializes the object based on the DOM representation of the XML-format
	 * information in the launch profile file.
	 *
	 * @param doc
	 *            The document representation of the launch configuration file.
	 */
	void load(Document doc) {

		// Use the root element in the document to load the data. If it is null
		// then a pre-existing launch configuration file was not available.
		Element root = doc.getDocumentElement();
		// A document that has no root leaves every constructor default in place and both lists
		// empty.
		if (null == root)
			return;

		// For debugging, a good place to start...
		String s;
		s = Util.getAttributeValue(root, "debug");
		if (null != s) {
			// Only the exact lowercase string "true" turns debug on. Values such as "TRUE" or
			// "yes" turn it off, and an absent attribute leaves the current value as it is.
			setDebug(s.equals("true"));
		}

		// Note that launch commands are expected to be like this:
		// cmd.exe /C start "%TITLE%" /D%WORKDIR%
		s = Util.getAttributeValue(root, "command");
		if (null != s) {
			setCommandFormat(s);
		}

		// Millennium session window title might be something like this:
		// Millennium - %IP%:%PORT%(%LOCALPORT%)
		s = Util.getAttributeValue(root, "title");
		if (null != s) {
			setTitleFormat(s);
		}

		// Iterate over the launch items and add them to the list of available
		// launch versions. These are the remote servers...
		List<Element> children = Util.getChildElements(root, "Launcher");
		// Each element is appended to the existing list, so calling load twice duplicates the
		// entries. A missing name or filename attribute is stored as whatever
		// Util.getAttributeValue returns for it.
		for (Element child : children) {
			m_launchers.add(new NamedFile(Util.getAttributeValue(child, "name"), Util.getAttributeValue(child,
					"filename")));
		}

		// Get the local Java commands. These are the local "servers", so to
		// speak. Basically, this is a list of available jars and their source
		// directories to give the local user the ability to spin off Millennium
		// sessions within the current (or another) development environment.
		Element local = Util.getChild(root, "LocalLauncher");
		// The classesDir and libDir overrides are only read from inside a LocalLauncher element,
		// never from the root.
		if (null != local) {

			// Override the default path formats if they are given.
			s = Util.getAttributeValue(local, "classesDir");
			if (null != s) {
				setClassesDirFormat(s);
			}
			s = Util.getAttributeValue(local, "libDir");
			if (null != s) {
				setLibDirFormat(s);
			}

			// Iterate over the local launch items and add them to the list
			// of available local Java commands.
			children = Util.getChildElements(local, "JavaCommand");
			for (Element child : children) {
				m_javaCommands.add(new NamedFile(Util.getAttributeValue(child, "name"), Util.getAttributeValue(child,
						"filename")));
			}
		}
	}

	/**
	 * Writes the launch configuration out to the output stream provided.
	 * <p>
	 * Basically, this does a complete save of the launch configuration file. It
	 * preserves <em>all</em> the old information but replaces and adds any new
	 * information as well.
	 * </P>
	 *
	 * @param out
	 *            Output stream to save the launch configuration to.
	 * @throws IOException
	 *             Thrown if there was a problem writing to the output stream.
	 */
	void save(OutputStream out) throws IOException {

		// Create a document and the root element for it.
		Document doc = Util.createDocument();
		Element root = doc.createElement("LaunchConfig");
		doc.appendChild(root);

		// Set miscellaneous boolean attributes.
		if (isDebug()) {
			// debug is written only when it is true. An absent attribute loads as the constructor
			// default of false, so the value still round-trips correctly.
			root.setAttribute("debug", "true");
		}

		// Set both title & command fields
		root.setAttribute("command", getCommandFormat());
		root.setAttribute("title", getTitleFormat());

		// Write all launch items to the output stream.
		Element child;
		NamedFile namedFile;
		int cnt = getLauncherCount();
		for (int i = 0; i < cnt; i++) {
			namedFile = getLauncherAt(i);
			child = doc.createElement("Launcher");
			// setAttribute is passed the stored name and filename exactly as they are. Whatever
			// load read for a missing attribute is written back out in the same form.
			child.setAttribute("name", namedFile.getName());
			child.setAttribute("filename", namedFile.getFilename());
			root.appendChild(child);
		}

		// Add information on the local launch configuration, also when only the directory formats
		// differ from the defaults.
		if (getJavaCommandCount() > 0 || !getClassesDirFormat().equals("%DEVHOME%\\classes")
				|| !getLibDirFormat().equals("%DEVHOME%\\lib")) {

			// Add the LocalLauncher element with all the user preferences.
			Element local = doc.createElement("LocalLauncher");
			local.setAttribute("classesDir", getClassesDirFormat());
			local.setAttribute("libDir", getLibDirFormat());

			// Add the JavaCommand elements for all previous launch items.
			cnt = getJavaCommandCount();
			for (int i = 0; i < cnt; i++) {
				namedFile = getJavaCommandAt(i);
				child = doc.createElement("JavaCommand");
				child.setAttribute("name", namedFile.getName());
				child.setAttribute("filename", namedFile.getFilename());
				local.appendChild(child);
			}

			// Add the LocalLauncher element to the document's root element.
			root.appendChild(local);
		}

		// Get all the data onto the disk.
		Util.saveDocument(doc, out);
	}

	/*
	 * Methods for extracting information about the launch config XML file or for
	 * extracting data from it.
	 */

	/**
	 * Gets the <code>File</code> used to create this object.
	 *
	 * @return <code>File</code> used by this object.
	 */
	public File getFile() {
		return m_file;
	}

	/**
	 * Determines whether the debug flag has been set. This flag indicates
	 * whether to start a new Millennium session in a console window for
	 * debugging purposes.
	 *
	 * @return The current value for the debug flag.
	 */
	public boolean isDebug() {
		return m_bDebug;
	}

	/**
	 * Sets the debug flag to the value given.
	 *
	 * @param b
	 *            New value for the debug state.
	 */
	public void setDebug(boolean b) {
		m_bDebug = b;
	}

	/**
	 * Gets the command string used to launch Millennium in the native
	 * operating system with the approriate parameters.
	 *
	 * @return The current string used to launch Millennium.
	 */
	public String getCommandFormat() {
		return m_sCommandFormat;
	}

	/**
	 * Sets the command string used to launch Millennium to the string given.
	 *
	 * @param s
	 *            The new command string to use to launch Millennium.
	 */
	public void setCommandFormat(String s) {
		m_sCommandFormat = s;
	}

	/**
	 * Gets the title of launched Millennium sessions.
	 *
	 * @return The current launch window title.
	 */
	public String getTitleFormat() {
		return m_sTitleFormat;
	}

	/**
	 * Sets the title of launched Millennium sessions to the string given.
	 *
	 * @param s
	 *            The new window title for launched sessions.
	 */
	public void setTitleFormat(String s) {
		m_sTitleFormat = s;
	}

	/**
	 * Gets the default value for a class directory format.
	 *
	 * @return The current default value form a class directory.
	 */
	public String getClassesDirFormat() {
		return m_sClassesDirFormat;
	}

	/**
	 * Sets the default value for a class directory format.
	 *
	 * @param s
	 *            The new default value for a class directory.
	 */
	public void setClassesDirFormat(String s) {
		m_sClassesDirFormat = s;
	}

	/**
	 * Gets the default value for a library directory format.
	 *
	 * @return The current default value for a library directory.
	 */
	public String getLibDirFormat() {
		return m_sLibDirFormat;
	}

	/**
	 * Sets the default value for a library directory format.
	 *
	 * @param s
	 *            The new default value for a library directory.
	 */
	public void setLibDirFormat(String s) {
		m_sLibDirFormat = s;
	}

	public boolean isDevEnvironment() {
		return devEnv;
	}

	public void setDevEnvironment(boolean b) {
		devEnv = b;
	}

	/*
	 * Accessors for the list of Millennium versions that can be launched.
	 */

	/**
	 * Gets the number of Millennium Launcher programs.
	 *
	 * @return The number of Millennium launchers in the list.
	 */
	public int getLauncherCount() {
		// Index positions follow the order of the file for loaded entries, followed by entries
		// added through addLauncher in the order they were added.
		return m_launchers.size();
	}

	/**
	 * Gets the <code>NamedFile</code> at the specified index position.
	 *
	 * @param i
	 *            The index for the desired <code>NamedFile</code> object.
	 * @return The <code>NamedFile</code> at the specified index.
	 */
	public NamedFile getLauncherAt(int i) {
		// No bounds check is made here, so an index outside 0 to getLauncherCount()-1 throws from
		// List.get.
		return m_launchers.get(i);
	}

	/**
	 * Adds a <code>NamedFile</code> to the list of Millennium launchers.
	 * <p>
	 * Basically, the <code>name</code> parameter represents the display name
	 * associated with the <code>filename</code> parameter.
	 * <p>
	 * For example, <code>filename</code> will contain XML pointing to an actual
	 * Millennium installation.
	 *
	 * @param name
	 *            Display name of the Millennium launcher.
	 * @param filename
	 *            The file location of the Millennium launcher in XML.
	 */
	void addLauncher(String name, String filename) {
		m_launchers.add(new NamedFile(name, filename));
	}

	/*
	 * Methods that give access to the list of Java commands available.
	 */

	public int getJavaCommandCount() {
		return m_javaCommands.size();
	}

	public NamedFile getJavaCommandAt(int i) {
		// Same indexing rule as getLauncherAt: valid indexes are 0 to getJavaCommandCount()-1.
		return m_javaCommands.get(i);
	}

	/**
	 * Provides a simple class to encapsulate the name of a Java command and the
	 * name of the JAR that it calls (in other words, the name of the main JAR
	 * it looks in to find the Main-Class specified).
	 */
	static class NamedFile {

		/** Human-readable name that maps to a client/server. */
		private String im_sName;

		/** <code>String</code> equivalent of a pathname. */
		private String im_sFilename;

		/**
		 * Initializes this object based on the name & launch command given.
		 *
		 * @param name
		 *            The name of the Java command or launch version.
		 * @param filename
		 *            The launch command to initialize this object with.
		 */
		NamedFile(String name, String filename) {
			im_sName = name;
			im_sFilename = filename;
		}

		/**
		 * Gets the name of the Java command (or launch version).
		 *
		 * @return The name of this object.
		 */
		public String getName() {
			return im_sName;
		}

		/**
		 * Gets the file field, which is the launch command stored in this
		 * object.
		 */
		public String getFilename() {
			return im_sFilename;
		}

		/**
		 * Used by Java UI components to get the text associated with this
		 * object.
		 *
		 * @return String representation of this object.
		 */
		@Override
		public String toString() {
			// Combo boxes and lists display the name only, so two entries with the same name look
			// identical on screen.
			return getName();
		}
	}

}
