package com.altero.pugpig.container;

import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;

/**
 * An Atom (OPDS) feed and the address it came from, which its relative links resolve against.
 */
public class OPDSFeed extends XMLDOMParser {
    private final URL baseURL;

    public OPDSFeed(byte[] data, URL baseURL) {
        super(data);
        this.baseURL = baseURL;
    }

    public URL baseURL() {
        return baseURL;
    }

    public ArrayList<Node> entries() {
        return nodesFromQuery("/atom:feed/atom:entry");
    }
}
