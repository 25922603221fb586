package com.altero.pugpig.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

/**
 * The user's lasting choices, kept in the app's shared preferences. Values come first and keys
 * second; a null object removes the key.
 */
public class UserDefaults {
    private final SharedPreferences preferences = Application.context().getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    private final SharedPreferences.Editor editor = preferences.edit();

    public boolean boolForKey(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean boolForKey(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String stringForKey(String key) {
        return preferences.getString(key, null);
    }

    public void setBool(boolean value, String key) {
        editor.putBoolean(key, value);
    }

    public void setObject(Object value, String key) {
        if (value == null) editor.remove(key);
        else editor.putString(key, value.toString());
    }

    public void synchronize() {
        editor.commit();
    }
}
