/*
 * Removes the array item at an index, shifting later items down.
 */
package com.altero.pugpig.util;

import org.json.JSONArray;

public class PPJSONUtils {
    public static void removeArrayItem(JSONArray array, int index) {
        array.remove(index);
    }
}
