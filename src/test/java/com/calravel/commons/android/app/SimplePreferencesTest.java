/*
 * Robolectric tests for SimplePreferences fields. Each Pref reads its default until it is set.
 * Values written through one Prefs instance are read back by a second instance over the same
 * "test" store. Clearing a value, or setting null on a preference whose default is null, reads
 * back that default.
 */
package com.calravel.commons.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class SimplePreferencesTest {

    enum Sort { ALL, AZ }

    static class Prefs extends SimplePreferences {
        /**
         * Covers primitive, boxed, nullable, String, enum and generic-list preferences, plus the
         * PrefLong and PrefInt variants.
         */
        final Pref<Boolean> flag = pref("flag", boolean.class, true);
        final Pref<Integer> pos = pref("pos", int.class, 7);
        final Pref<Boolean> nullable = pref("nullable", Boolean.class, null);
        final Pref<String> name = pref("name", String.class, "");
        final Pref<Sort> sort = pref("sort", Sort.class, Sort.ALL);
        /**
         * The TypeToken carries the List<String> element type, which a plain Class object cannot
         * express.
         */
        final Pref<List<String>> list = pref("list", new TypeToken<List<String>>() { }.getType(), Collections.<String>emptyList());
        final PrefLong time = prefLong("time", -1);
        final PrefInt minutes = prefInt("minutes", 0);

        Prefs() {
            super("test");
        }
    }

    @Test
    public void defaultsUntilSet() {
        final Prefs p = new Prefs();
        assertEquals(true, p.flag.get());
        assertEquals(Integer.valueOf(7), p.pos.get());
        assertNull(p.nullable.get());
        assertEquals(Sort.ALL, p.sort.get());
        assertEquals(-1L, p.time.get());
    }

    @Test
    public void valuesPersistAcrossInstances() {
        final Prefs p = new Prefs();
        p.flag.set(false);
        p.pos.set(3);
        p.name.setForce("bob");
        p.sort.set(Sort.AZ);
        p.list.set(Arrays.asList("a", "b"));
        p.time.set(123L);
        p.minutes.set(90);

        // A second instance over the same store name reads back everything the first one wrote.
        final Prefs q = new Prefs();
        assertEquals(false, q.flag.get());
        assertEquals(Integer.valueOf(3), q.pos.get());
        assertEquals("bob", q.name.get());
        assertEquals(Sort.AZ, q.sort.get());
        assertEquals(Arrays.asList("a", "b"), q.list.get());
        assertEquals(123L, q.time.get());
        assertEquals(90, q.minutes.get());
    }

    @Test
    public void clearAndNullRestoreDefault() {
        final Prefs p = new Prefs();
        p.name.set("x");
        // After clear, the default "" is returned instead of "x".
        p.name.clear();
        assertEquals("", p.name.get());
        p.nullable.set(true);
        // Setting null on a preference whose default is null reads back null.
        p.nullable.set(null);
        assertNull(p.nullable.get());
    }
}
