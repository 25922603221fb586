/*
 * Loads assets/settings.json into a Dictionary on the first call to sharedConfig and keeps it for
 * the rest of the run. The list and dictionary getters fall back to an empty one when a key is
 * missing or holds another type, so they never return null.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The program's settings, read once from assets/settings.json.
 */
public class PPConfig {
    private static PPConfig sharedConfig;

    private final Dictionary settings;

    private PPConfig(Dictionary settings) {
        this.settings = settings;
    }

    public static PPConfig sharedConfig() {
        if (sharedConfig == null) {
            Dictionary settings = null;
            // Any failure, such as a missing file or bad JSON, is only logged. An empty Dictionary
            // takes the settings' place, so the object is still made and later calls do not read
            // the file again.
            try (InputStream in = Application.context().getAssets().open("settings.json")) {
                settings = Dictionary.withJSON(StringUtils.readAll(in));
            } catch (Exception e) {
                PPLog.Log("PPConfig: cannot read settings.json: %s", e.getMessage());
            }
            sharedConfig = new PPConfig(settings != null ? settings : new Dictionary());
        }
        return sharedConfig;
    }

    /**
     * Reads the shared settings, loading them first if needed.
     */
    public static boolean isDevelopmentMode() {
        return sharedConfig().settings.boolForKey("DevelopmentMode");
    }

    /**
     * Each feed is a dictionary with "Name" and "URL".
     */
    public ArrayList endpoints() {
        Object endpoints = settings.objectForKey("Endpoints");
        // An Endpoints value that is not a list counts as no feeds.
        return endpoints instanceof ArrayList ? (ArrayList) endpoints : new ArrayList();
    }

    public Dictionary userDetails() {
        return dictionaryForKey("UserDetails");
    }

    public boolean enableSearch() {
        return settings.boolForKey("EnableSearch");
    }

    public boolean enableDocPicker() {
        return settings.boolForKey("EnableDocPicker");
    }

    public boolean enableNightMode() {
        return settings.boolForKey("EnableNightMode");
    }

    public boolean enableTextResize() {
        return settings.boolForKey("EnableTextResize");
    }

    /**
     * A section of the settings; empty when it is missing.
     */
    public Dictionary dictionaryForKey(String key) {
        Object value = settings.objectForKey(key);
        return value instanceof Dictionary ? (Dictionary) value : new Dictionary();
    }

    public ArrayList listForKey(String key) {
        Object value = settings.objectForKey(key);
        return value instanceof ArrayList ? (ArrayList) value : new ArrayList();
    }
}
