package com.torrotix.commons.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Helpers for reading DOM trees. Child elements are matched on their local name, so the same
 * call reads a document with or without namespaces.
 */
public class DOMUtils {

    private DOMUtils() {
    }

    /**
     * Parse a namespace-aware document from the stream. External entities and DTDs are not
     * loaded. The stream is not closed.
     */
    public static Document loadDocument(InputStream in)
    throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives element nodes a local name, which isElementNamed matches on.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        // Entity references stay as reference nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(in);
    }

    /**
     * @return the first child element of the parent with the given local name, or null
     */
    public static Element getFirstChild(Element parent, String name) {
        // Only direct children are scanned, and non-element nodes such as text or comments are
        // skipped.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isElementNamed(node, name)) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * @return the child elements (not deeper descendants) with the given local name, in document
     * order; empty if there are none
     */
    public static List<Element> getChildElementList(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        // Same scan as getFirstChild, but every match is kept.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (isElementNamed(node, name)) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * @return the text content of the first child element with the given local name, or null if
     * there is no such child
     */
    public static String getFirstChildText(Element parent, String name) {
        Element child = getFirstChild(parent, name);
        // A null result means there is no such child, not that the child is empty; nested text is
        // joined together.
        return child == null ? null : child.getTextContent();
    }

    /**
     * Any namespace or prefix is ignored, so elements from different namespaces with the same
     * local name all match.
     */
    private static boolean isElementNamed(Node node, String name) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        // A node built without namespace support has no local name; fall back to its full name.
        String localName = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        // A null name throws NullPointerException. A prefixed node name such as "x:item" does not
        // match "item".
        return name.equals(localName);
    }
}
