/*
 * Keeps typed values in one named SharedPreferences file. Subclasses hold Pref, PrefLong and
 * PrefInt objects as fields; these are inner classes. Each get or set reaches the file again
 * through the enclosing instance's getPrefs, so no value is cached here. Pref picks how to read
 * and write from its Type. get and put test the same kinds in the same order, so a value comes
 * back the way it was stored.
 */
package com.calravel.commons.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Base for typed preferences stored in one SharedPreferences file of the application context.
 * Subclasses declare their values as fields made with pref, prefLong and prefInt.
 */
public class SimplePreferences {

    /**
     * One Gson serves every instance and key; Gson instances can be shared across threads.
     */
    private static final Gson GSON = new Gson();

    /**
     * The file name; all Prefs made by this instance read and write this one file.
     */
    private final String mName;

    public SimplePreferences(String prefsName) {
        mName = prefsName;
    }

    protected SharedPreferences getPrefs() {
        return Ctx.get().getSharedPreferences(mName, Context.MODE_PRIVATE);
    }

    /**
     * Booleans, numbers and strings are stored natively (primitive classes too), enums by name,
     * anything else as Gson JSON.
     */
    protected <T> Pref<T> pref(String key, Class<T> cls, T def) {
        // A Class is also a Type, so both pref overloads end in the same constructor; the compiler
        // picks this one when a Class is passed.
        return new Pref<>(key, cls, def);
    }

    /**
     * A value stored as Gson JSON of the given type, e.g. from a TypeToken.
     */
    protected <T> Pref<T> pref(String key, Type type, T def) {
        return new Pref<>(key, type, def);
    }

    protected PrefLong prefLong(String key, long def) {
        return new PrefLong(key, def);
    }

    protected PrefInt prefInt(String key, int def) {
        return new PrefInt(key, def);
    }

    public class Pref<T> {
        private final String mKey;
        private final Type mType;
        private final T mDef;

        Pref(String key, Type type, T def) {
            mKey = key;
            mType = type;
            mDef = def;
        }

        /**
         * The stored value, or the default when none is stored or it can't be read back.
         */
        @SuppressWarnings("unchecked")
        public T get() {
            final SharedPreferences prefs = getPrefs();
            // Checked first because the typed getters below take fixed defaults of false or 0,
            // which could not tell a stored zero from a missing key.
            if (!prefs.contains(mKey)) {
                return mDef;
            }
            try {
                // A type not listed here, such as Double, is neither read nor written natively:
                // put stores 1.5 as the JSON string 1.5, and the Gson branch reads it back.
                if (mType == Boolean.class || mType == boolean.class) {
                    return (T) Boolean.valueOf(prefs.getBoolean(mKey, false));
                } else if (mType == Integer.class || mType == int.class) {
                    return (T) Integer.valueOf(prefs.getInt(mKey, 0));
                } else if (mType == Long.class || mType == long.class) {
                    return (T) Long.valueOf(prefs.getLong(mKey, 0L));
                } else if (mType == Float.class || mType == float.class) {
                    return (T) Float.valueOf(prefs.getFloat(mKey, 0f));
                } else if (mType == String.class) {
                    return (T) prefs.getString(mKey, null);
                } else if (mType instanceof Class && ((Class<?>) mType).isEnum()) {
                    // A stored name no longer among the enum's constants makes valueOf throw
                    // IllegalArgumentException, which the catch below turns into the default.
                    return (T) Enum.valueOf((Class) mType, prefs.getString(mKey, null));
                } else {
                    final T value = GSON.fromJson(prefs.getString(mKey, null), mType);
                    // Gson yields null for a JSON null, and that also falls back to the default.
                    return value == null ? mDef : value;
                }
            } catch (RuntimeException e) {
                // Also catches the ClassCastException a typed getter throws when the key holds
                // another kind, for example a string read as an int.
                return mDef;
            }
        }

        /**
         * Saves in the background; null removes the value.
         */
        public void set(T value) {
            // apply updates the in-memory values at once, so a get right after sees the new value
            // even before the disk write ends.
            put(value).apply();
        }

        /**
         * Saves at once, before returning.
         */
        public void setForce(T value) {
            // commit blocks the calling thread until the write reaches disk; its boolean result is
            // not used.
            put(value).commit();
        }

        public void clear() {
            getPrefs().edit().remove(mKey).apply();
        }

        private SharedPreferences.Editor put(T value) {
            final SharedPreferences.Editor editor = getPrefs().edit();
            if (value == null) {
                // Once the key is removed, a later get returns the default again.
                return editor.remove(mKey);
            }
            if (mType == Boolean.class || mType == boolean.class) {
                return editor.putBoolean(mKey, (Boolean) value);
            } else if (mType == Integer.class || mType == int.class) {
                return editor.putInt(mKey, (Integer) value);
            } else if (mType == Long.class || mType == long.class) {
                return editor.putLong(mKey, (Long) value);
            } else if (mType == Float.class || mType == float.class) {
                return editor.putFloat(mKey, (Float) value);
            } else if (mType == String.class) {
                return editor.putString(mKey, (String) value);
            } else if (value instanceof Enum) {
                return editor.putString(mKey, ((Enum<?>) value).name());
            } else {
                // Passing mType keeps the generic type, so a list type from a TypeToken is written
                // in a form fromJson can read back with its element type.
                return editor.putString(mKey, GSON.toJson(value, mType));
            }
        }
    }

    /**
     * Unlike Pref, it has no contains check or catch: getLong's own default covers a missing key.
     */
    public class PrefLong {
        private final String mKey;
        private final long mDef;

        PrefLong(String key, long def) {
            mKey = key;
            mDef = def;
        }

        public long get() {
            return getPrefs().getLong(mKey, mDef);
        }

        public void set(long value) {
            getPrefs().edit().putLong(mKey, value).apply();
        }
    }

    /**
     * Works like PrefLong: getInt's default covers a missing key, and set saves through apply.
     */
    public class PrefInt {
        private final String mKey;
        private final int mDef;

        PrefInt(String key, int def) {
            mKey = key;
            mDef = def;
        }

        public int get() {
            return getPrefs().getInt(mKey, mDef);
        }

        public void set(int value) {
            getPrefs().edit().putInt(mKey, value).apply();
        }
    }
}
