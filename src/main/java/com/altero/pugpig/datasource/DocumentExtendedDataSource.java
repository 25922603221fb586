/*
 * Parses a document's page list, taking the in-memory copy during a download or content.xml from
 * its folder otherwise. During a download only entries whose page file is already on disk are
 * kept, so page numbers index this filtered list. Page queries read categories and links of the
 * chosen entry.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * The pages of a downloaded document, from its page list. A page's properties are its categories
 * (by scheme) and its links (by rel); links are given as the downloaded files.
 */
public class DocumentExtendedDataSource {
    private final Document document;
    private final XMLDOMParser content;
    private final ArrayList<Node> pages;

    public DocumentExtendedDataSource(Document document) {
        this.document = document;
        // Non-null only while the document is downloading.
        byte[] data = document.pendingContent();
        File file = document.contentFile();
        try {
            // A missing or unreadable content file is logged and parsed as empty bytes.
            if (data == null) data = AsynchronousDownloader.read(new FileInputStream(file));
        } catch (Exception e) {
            PPLog.Log("DocumentExtendedDataSource: cannot read %s: %s", file, e.getMessage());
            data = new byte[0];
        }
        content = new XMLDOMParser(data);
        pages = content.nodesFromQuery("/atom:feed/atom:entry");
        // While the document downloads, only the pages that have arrived.
        if (document.pendingContent() != null) pages.removeIf(page -> !file(content.stringFromQuery("atom:link[@rel='alternate']/@href", page) + "").exists());
    }

    private File file(String href) {
        // Keeps only the last path segment, as Document does when it saves pages: an href of
        // "a/b/intro.html" maps to "<folder>/intro.html".
        return new File(document.folderPath(), href.substring(href.lastIndexOf('/') + 1));
    }

    public int numberOfPages() {
        return pages.size();
    }

    public String titleForPageNumber(int page) {
        // page must lie in 0..numberOfPages()-1; unlike propertiesForPageNumber there is no range
        // check.
        return content.stringFromQuery("atom:title", pages.get(page));
    }

    public String urlForPageNumber(int page) {
        // Category terms come before links in the list, so a category with scheme "alternate"
        // would be returned ahead of the link.
        ArrayList<String> links = propertiesForPageNumber(page, "alternate");
        return links.isEmpty() ? null : links.get(0);
    }

    public ArrayList<String> propertiesForPageNumber(int page, String property) {
        ArrayList<String> values = new ArrayList<>();
        // An out-of-range page gives an empty list, and urlForPageNumber then gives null.
        if (page < 0 || page >= pages.size()) return values;
        Node entry = pages.get(page);
        for (Node term : content.nodesFromQuery("atom:category[@scheme='" + property + "']/@term", entry)) {
            values.add(term.getNodeValue());
        }
        for (Node href : content.nodesFromQuery("atom:link[@rel='" + property + "']/@href", entry)) {
            // Links become file URIs of the stored copies, such as
            // file:/…/documents/<uuid>/intro.html.
            values.add(file(href.getNodeValue()).toURI().toString());
        }
        return values;
    }
}
