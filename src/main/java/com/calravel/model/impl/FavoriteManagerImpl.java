/*
 * Persists per-station favorites settings in one preferences store, with keys suffixed by the
 * station id: an enabled flag, a layout position and a list of items. Defaults come from a JSON
 * resource that maps station ids to positions. A station listed there starts enabled at that
 * position, and any other station starts disabled at position 0. Both setters write only when the
 * new value differs from the stored one.
 */
package com.calravel.model.impl;

import android.util.Log;

import com.annimon.stream.Exceptional;
import com.annimon.stream.OptionalInt;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.model.FavoriteItem;
import com.calravel.model.FavoriteManger;
import com.calravel.rbm.data.Station;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class FavoriteManagerImpl implements FavoriteManger {
    private final Store mStorage;

    FavoriteManagerImpl(Station station) {
        mStorage = new Store(station.getId());
    }

    @Override
    public void setEnabled(boolean value) {
        // Compares first, so setting an unchanged value causes no preferences write.
        if (mStorage.enabled.get() != value) {
            mStorage.enabled.set(value);
        }
    }

    @Override
    public boolean isEnabled() {
        return mStorage.enabled.get();
    }

    @Override
    public void setLayoutPosition(int position) {
        if (mStorage.position.get() != position) {
            mStorage.position.set(position);
        }
    }

    @Override
    public int getLayoutPosition() {
        return mStorage.position.get();
    }

    @Override
    public List<FavoriteItem> getFavorites() {
        return mStorage.items.get();
    }

    @Override
    public void store(List<FavoriteItem> items) {
        mStorage.items.set(items);
    }

    private static class Store extends SimplePreferences {
        private static final String TAG = "FavoriteManager";

        public final Pref<Boolean> enabled;

        public final Pref<Integer> position;

        public final Pref<List<FavoriteItem>> items;

        Store(int id) {
            // All stations share this one store name, and the id suffix on each key keeps their
            // values apart.
            super("FavoriteManger");
            String posJson = Ctx.str(R.string.favorites_position_per_station);

            // For example, a resource of {"42": 3} gives enabled true and position 3 for station
            // 42, and enabled false with position 0 for any other id.
            OptionalInt posFromJson = posForStation(posJson, id);
            boolean enabled = posFromJson.isPresent();
            int position = posFromJson.orElse(0);

            List<FavoriteItem> items = Collections.emptyList();
            // The third argument to pref is the default derived above.
            this.enabled = pref("enabled_" + id, boolean.class, enabled);
            this.position = pref("position_" + id, int.class, position);
            // The type token lets the stored list be read back as a list of FavoriteItem rather
            // than a raw list.
            this.items = pref("items_" + id, FavoriteListTypeToken.TYPE, items);
        }

        private static OptionalInt posForStation(String json, int id) {
            // A JSON parse failure is logged and yields an empty result. Gson reads numbers in an
            // untyped Map as Double, so 3 arrives as 3.0, passes the Number filter and becomes 3
            // through intValue. A value that is not a number, such as the string "3", yields
            // empty.
            return Exceptional.of(() -> asMap(json))
                    .ifException(Store::logError)
                    .map(m -> m.get(String.valueOf(id)))
                    .getOptional()
                    .filter(Number.class::isInstance)
                    .map(Number.class::cast)
                    .mapToInt(Number::intValue);
        }

        private static void logError(Throwable err) {
            Log.w(TAG, "can't read config", err);
        }

        private static Map<String, Object> asMap(String json) {
            return new Gson().fromJson(json, Map.class);
        }

        /**
         * Subclassing TypeToken captures the generic List<FavoriteItem> type, which a plain class
         * literal cannot express.
         */
        private static class FavoriteListTypeToken extends TypeToken<List<FavoriteItem>> {
            static final Type TYPE = new FavoriteListTypeToken().getType();
        }
    }
}
