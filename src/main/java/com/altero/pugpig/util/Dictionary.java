/*
 * Wraps an insertion-ordered map of string keys with typed getters and loading and saving of JSON
 * files. fromJSON and toJSON walk values recursively: JSON objects become nested Dictionaries and
 * arrays become ArrayLists, and on the way out Dictionaries, any Iterable and enums are converted
 * back. setObject removes the key instead of storing null.
 */
package com.altero.pugpig.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keyed values in insertion order. Values are written first and keys second, and the whole
 * dictionary persists to a JSON file: strings, numbers, booleans, lists and nested dictionaries
 * survive the round trip.
 */
public class Dictionary {
    /**
     * Keys stay in the order they were first set; setting an existing key again keeps its place.
     */
    private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    /**
     * The live map, not a copy: changes made through it change this dictionary.
     */
    public Map<String, Object> map() {
        return map;
    }

    /**
     * Also a live view; removing a key from this set removes it from the dictionary.
     */
    public Set<String> allKeys() {
        return map.keySet();
    }

    public int count() {
        return map.size();
    }

    public Object objectForKey(String key) {
        return map.get(key);
    }

    public String stringForKey(String key) {
        Object value = map.get(key);
        // Any value gives its toString, so a number 3 read from JSON gives "3".
        return value != null ? value.toString() : null;
    }

    /**
     * A missing or non-boolean value is false; the strings "true" and "yes" count as true.
     */
    public boolean boolForKey(String key) {
        Object value = map.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        return value instanceof String && ("true".equalsIgnoreCase((String) value) || "yes".equalsIgnoreCase((String) value));
    }

    /**
     * A missing or non-numeric value gives 0, so callers can combine bits without a null check.
     */
    public Integer integerForKey(String key) {
        Object value = map.get(key);
        // Fractions are truncated, so 2.9 gives 2.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void setObject(Object value, String key) {
        // Null removes, so setObject never stores a null value.
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    public void setInteger(Integer value, String key) {
        setObject(value, key);
    }

    public void removeObjectForKey(String key) {
        map.remove(key);
    }

    /**
     * Returns null when the file is missing or is not a JSON object.
     */
    public static Dictionary withContentsOfFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            // The file is read as UTF-8 and must hold a JSON object at its top level.
            return withJSON(StringUtils.readAll(in));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public boolean writeToFile(String path) {
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // Writes compact JSON in UTF-8, replacing any existing file.
            out.write(toJSON(this).toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            PPLog.Log("Dictionary: cannot write %s: %s", path, e.getMessage());
            return false;
        }
    }

    public static Dictionary withJSON(String json) throws JSONException {
        // The JSONObject constructor throws when the text is not a JSON object, so the cast only
        // ever sees a Dictionary.
        return (Dictionary) fromJSON(new JSONObject(json));
    }

    private static Object fromJSON(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Dictionary dictionary = new Dictionary();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A JSON null becomes null here, so setObject drops that key instead of storing
                // it.
                dictionary.setObject(fromJSON(object.get(key)), key);
            }
            return dictionary;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            // Array items keep their order, and a JSON null item stays in the list as null.
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJSON(((JSONArray) value).get(i)));
            return list;
        }
        // Strings, numbers and booleans pass through as the JSON parser made them.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJSON(Object value) throws JSONException {
        if (value instanceof Dictionary) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : ((Dictionary) value).map.entrySet()) object.put(entry.getKey(), toJSON(entry.getValue()));
            return object;
        }
        // Any Iterable, such as an ArrayList made by fromJSON, becomes an array in iteration
        // order.
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) array.put(toJSON(item));
            return array;
        }
        // Enums are saved by toString, so they load back as plain strings.
        return value instanceof Enum ? value.toString() : value;
    }
}
