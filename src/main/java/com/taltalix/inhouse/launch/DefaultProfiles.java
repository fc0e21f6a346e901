package com.taltalix.inhouse.launch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the generated profiles file: one "Default" profile with the loader's own default
 * server and no launcher, so that Launch uses its default launcher.
 */
class DefaultProfiles {

    /**
     * An existing file is overwritten. Every attribute is written as a string.
     */
    static void create(File file) throws IOException {
        Document doc = Util.createDocument();
        Element root = doc.createElement("LaunchProfiles");
        doc.appendChild(root);
        Element child = doc.createElement("LaunchProfile");
        child.setAttribute("name", "Default");
        child.setAttribute("ip", "ping");
        child.setAttribute("port", "2000");
        child.setAttribute("controlBar", "true");
        root.appendChild(child);
        OutputStream out = new FileOutputStream(file);
        try {
            Util.saveDocument(doc, out);
        } finally {
            // Closed even when saving throws.
            out.close();
        }
    }
}
