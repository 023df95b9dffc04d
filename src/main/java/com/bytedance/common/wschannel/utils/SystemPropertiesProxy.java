/*
 * Reads Android system properties as strings, ints, longs or booleans, first by calling the
 * platform SystemProperties class directly and, if that call throws, through a reflectively
 * created instance of the same class. Every getter shares that one instance, which
 * getSystemProperties builds on first need, so the getters can be called in any order. Each
 * reflective path looks up a method with the same name and parameter types as the direct call and
 * casts the result to the boxed type it returns.
 */
package com.bytedance.common.wschannel.utils;

import android.os.SystemProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Each getter calls android.os.SystemProperties directly, falls back to reflection when that
 * throws, and finally returns the default (or "" for get(key)).
 */
class SystemPropertiesProxy {

    /**
     * Holds the reflectively built instance and stays null until a creation attempt succeeds.
     */
    private Object mSystemProperties;

    private Object getSystemProperties() {
        // Created lazily, once, under the class lock; if creation fails the field stays null and
        // the next call retries.
        if (mSystemProperties == null) {
            synchronized(SystemPropertiesProxy.class) {
                // Checked again inside the lock, so a thread that waited on the lock does not
                // build a second instance.
                if (mSystemProperties == null) {
                    try {
                        Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                        // The constructor is looked up as declared and opened with setAccessible,
                        // so it can be called even if it is not public.
                        Constructor constructor = systemPropertiesClass.getDeclaredConstructor();
                        constructor.setAccessible(true);
                        mSystemProperties = constructor.newInstance();
                    } catch(Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mSystemProperties;
    }

    /**
     * Returns "" rather than null when the reflective path fails, because no default is supplied.
     */
    public String get(String key) throws IllegalArgumentException {

        try {
            // Any Throwable here is printed and swallowed, IllegalArgumentException included, and
            // then the reflective path runs.
            return SystemProperties.get(key);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        String ret;
        try {
            // A null instance makes getClass throw NullPointerException, which the catch below
            // turns into "".
            Object systemProperties = getSystemProperties();
            // Method.invoke wraps anything the property method itself throws in
            // InvocationTargetException, which the generic catch handles. An
            // IllegalArgumentException here therefore comes from invoke rejecting the receiver or
            // the arguments.
            Method get = systemProperties.getClass().getMethod("get", String.class);
            ret = (String) get.invoke(systemProperties, key);
        } catch(IllegalArgumentException iAE) {
            // Only IllegalArgumentException from the reflective path reaches the caller.
            throw iAE;
        } catch(Throwable e) {
            ret = "";
        }

        return ret;
    }

    public String get(String key, String def) throws IllegalArgumentException {

        try {
            return SystemProperties.get(key, def);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        String ret;
        try {
            Object systemProperties = getSystemProperties();
            // The two-argument overload is looked up on its own, so a missing overload falls back
            // to def instead of "".
            Method get = systemProperties.getClass().getMethod("get", String.class, String.class);
            ret = (String) get.invoke(systemProperties, key, def);
        } catch(IllegalArgumentException iAE) {
            throw iAE;
        } catch(Throwable e) {
            // Every other reflective failure yields the caller's default.
            ret = def;
        }

        return ret;
    }

    /**
     * Returns def, boxed, when both paths fail.
     */
    public Integer getInt(String key, int def) throws IllegalArgumentException {
        try {
            return SystemProperties.getInt(key, def);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Integer ret;
        try {
            Object systemProperties = getSystemProperties();
            // int.class, not Integer.class, selects the primitive overload; invoke unboxes def on
            // the way in and boxes the result on the way out.
            Method getInt = systemProperties.getClass().getMethod("getInt", String.class, int.class);
            ret = (Integer) getInt.invoke(systemProperties, key, def);
        } catch(IllegalArgumentException iAE) {
            throw iAE;
        } catch(Throwable e) {
            ret = def;
        }

        return ret;
    }

    /**
     * A failure never yields null here. If both paths fail without an IllegalArgumentException,
     * getLong("k", 5L) returns 5.
     */
    public Long getLong(String key, long def) throws IllegalArgumentException {
        try {
            return SystemProperties.getLong(key, def);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Long ret;
        try {
            Object systemProperties = getSystemProperties();
            Method getLong = systemProperties.getClass().getMethod("getLong", String.class, long.class);
            ret = (Long) getLong.invoke(systemProperties, key, def);
        } catch(IllegalArgumentException iAE) {
            throw iAE;
        } catch(Throwable e) {
            ret = def;
        }

        return ret;
    }

    public Boolean getBoolean(String key, boolean def) throws IllegalArgumentException {

        try {
            return SystemProperties.getBoolean(key, def);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Boolean ret;
        try {
            Object systemProperties = getSystemProperties();
            Method getBoolean = systemProperties.getClass().getMethod("getBoolean", String.class, boolean.class);
            // boolean.class likewise selects the primitive overload, and the boxed Boolean from
            // invoke is returned unchanged.
            ret = (Boolean) getBoolean.invoke(systemProperties, key, def);
        } catch(IllegalArgumentException iAE) {
            throw iAE;
        } catch(Throwable e) {
            ret = def;
        }

        return ret;
    }
}
