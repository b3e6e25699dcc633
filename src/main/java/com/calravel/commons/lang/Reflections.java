/*
 * Checks whether classes can be loaded by name and builds instances through a chosen constructor,
 * including non-public ones.
 */
package com.calravel.commons.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class Reflections {

    private Reflections() {
    }

    public static boolean isClassAvailable(String className) {
        try {
            // LinkageError is caught too, so a class that exists but fails to link or initialize
            // counts as unavailable.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Creates an instance through the constructor with paramTypes (null means the no-arg one).
     * Access and instantiation problems are thrown unchecked.
     */
    public static <T> T create(Class<T> cls, Class<?>[] paramTypes, Object... args)
            throws NoSuchMethodException, InvocationTargetException {
        final Constructor<T> ctor = cls.getDeclaredConstructor(paramTypes == null ? new Class<?>[0] : paramTypes);
        // This lets private and package-private constructors be used as well.
        ctor.setAccessible(true);
        try {
            // An exception thrown by the constructor itself arrives wrapped in
            // InvocationTargetException and is passed on to the caller.
            return ctor.newInstance(args);
        } catch (IllegalAccessException | InstantiationException e) {
            throw LangUtils.error("Can't create " + cls.getName(), e);
        }
    }
}
