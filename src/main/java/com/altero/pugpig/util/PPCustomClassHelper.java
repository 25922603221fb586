package com.altero.pugpig.util;

/**
 * Creates an object from a class name; a name without a package is looked up in the default
 * package given.
 */
public class PPCustomClassHelper {
    public static Object instanceFromName(String className, String defaultPackage, Class<?> type) throws Exception {
        String name = className.contains(".") ? className : defaultPackage + "." + className;
        Class<?> found = Class.forName(name);
        if (!type.isAssignableFrom(found)) {
            throw new ClassCastException(name + " is not a " + type.getName());
        }
        return found.getDeclaredConstructor().newInstance();
    }
}
