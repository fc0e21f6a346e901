/*
 * Wraps the JAXP DOM parser and transformer in static calls that parse a file, create an empty
 * document, write a document as indented XML, and look up attributes and direct child elements.
 * The create and save calls rethrow configuration and transform errors as IOException, so callers
 * handle a single checked type. buildDocument passes its exceptions through unchanged.
 */
package com.taltalix.inhouse.launch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML helpers shared by the launch configuration and profile files.
 */
class Util {

    static Document buildDocument(File file) throws Exception {
        // Uses the default factory settings, so namespaces are not processed, and any parse or I/O
        // exception reaches the caller as it is.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    static Document createDocument() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    static void saveDocument(Document doc, OutputStream out) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // INDENT alone leaves the indent width to the transformer; this output key sets it to
            // two spaces on transformers that support it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    /** Returns null when the attribute is absent. */
    static String getAttributeValue(Element elem, String name) {
        // DOM getAttribute returns an empty string for a missing attribute. hasAttribute is what
        // separates absent (null here) from present but empty ("").
        return elem.hasAttribute(name) ? elem.getAttribute(name) : null;
    }

    /** Returns the direct children of elem with the given tag. */
    static List<Element> getChildElements(Element elem, String tag) {
        List<Element> list = newList();
        // Walks only the immediate children, unlike getElementsByTagName, which searches all
        // descendants. Text and comment nodes are skipped, document order is kept, and the tag is
        // compared with the node name as written, prefix included.
        for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(tag)) {
                list.add((Element) node);
            }
        }
        return list;
    }

    /** Returns the first direct child of elem with the given tag, or null. */
    static Element getChild(Element elem, String tag) {
        List<Element> children = getChildElements(elem, tag);
        // With two matching children, the one that comes first in the file wins.
        return children.isEmpty() ? null : children.get(0);
    }

    static <T> List<T> newList() {
        return new ArrayList<T>();
    }
}
