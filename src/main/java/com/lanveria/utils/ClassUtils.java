/*
 * Reports whether a class with the given name can be loaded.
 */
package com.lanveria.utils;

public class ClassUtils {
    public static boolean isClassExist(String className) {
        try {
            // forName also initializes the class, running its static initializers.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
