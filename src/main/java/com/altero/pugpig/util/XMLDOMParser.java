/*
 * Parses a byte array once, at construction, into a namespace-aware DOM and then answers XPath
 * queries against it. The constructor binds one prefix to the Atom namespace and puts every other
 * prefix in no namespace. Each query runs through nodesFromQuery, which collects the matching node
 * set into a list. stringFromQuery takes the trimmed text of the first match, and
 * dictionaryFromQuery reads a key from each match with a second, relative query. Parse and query
 * failures are logged and become empty results, so callers get null strings or empty lists instead
 * of exceptions.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * An XML document answered by XPath. The prefix "atom" names the Atom namespace. Queries that
 * find nothing, and documents that do not parse, give null.
 */
public class XMLDOMParser {
    /**
     * Stays null when parsing fails. Every query method then passes a null context to
     * nodesFromQuery and gets nothing back.
     */
    private Document document;
    /**
     * One XPath object serves every query of this instance, so the namespace context set in the
     * constructor applies to all of them.
     */
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public XMLDOMParser(byte[] data) {
        // Must be set before any query runs. Prefixes in query expressions are resolved through
        // getNamespaceURI, and the two reverse lookups answer nothing.
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                // "atom:entry" matches entry elements in the Atom namespace. Any other prefix, or
                // no prefix, means no namespace, so a bare "entry" does not match Atom elements.
                return "atom".equals(prefix) ? "http://www.w3.org/2005/Atom" : XMLConstants.NULL_NS_URI;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                return Collections.emptyIterator();
            }
        });
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, parsed elements carry no namespace URI and the "atom:"
            // queries would match nothing.
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // Any failure, such as malformed XML, is only logged, and document stays null.
            PPLog.Log("XMLDOMParser: %s", e.getMessage());
        }
    }

    public String stringFromQuery(String query) {
        return stringFromQuery(query, document);
    }

    public String stringFromQuery(String query, Node context) {
        ArrayList<Node> nodes = nodesFromQuery(query, context);
        // getTextContent gives the concatenated text under an element, or an attribute's value.
        // For example, an element holding " Hello " gives "Hello".
        return nodes.isEmpty() ? null : nodes.get(0).getTextContent().trim();
    }

    public ArrayList<Node> nodesFromQuery(String query, Node context) {
        ArrayList<Node> nodes = new ArrayList<>();
        // A null context, as after a failed parse, gives an empty list without evaluating
        // anything.
        if (context == null) return nodes;
        try {
            // Evaluated relative to the context node, so a path like "atom:id" looks beneath the
            // node passed in. An invalid expression, or one that does not select nodes, ends up in
            // the catch.
            NodeList list = (NodeList) xpath.evaluate(query, context, XPathConstants.NODESET);
            for (int i = 0; i < list.getLength(); i++) nodes.add(list.item(i));
        } catch (Exception e) {
            // The query text is logged with the error, and the caller gets an empty list.
            PPLog.Log("XMLDOMParser: %s: %s", query, e.getMessage());
        }
        return nodes;
    }

    public ArrayList<Node> nodesFromQuery(String query) {
        return nodesFromQuery(query, document);
    }

    /**
     * Each node the query finds becomes an entry: its key is keyQuery read from the node, its
     * value the node's text.
     */
    public Dictionary dictionaryFromQuery(String query, String keyQuery) {
        Dictionary dictionary = new Dictionary();
        for (Node node : nodesFromQuery(query)) {
            // keyQuery runs relative to each matched node. A node where it finds nothing is left
            // out of the dictionary.
            String key = stringFromQuery(keyQuery, node);
            if (key != null) dictionary.setObject(node.getTextContent().trim(), key);
        }
        return dictionary;
    }
}
