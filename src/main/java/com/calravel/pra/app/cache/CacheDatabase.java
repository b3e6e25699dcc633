package com.calravel.pra.app.cache;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import org.threeten.bp.Instant;

/**
 * The app's key-value cache (segments of loaded feeds, now-playing days, artwork look-ups). Its
 * content may be dropped at any time, so schema changes simply start it afresh.
 */
@Database(entities = {CacheRecord.class}, version = 1, exportSchema = false)
@TypeConverters(CacheDatabase.InstantConverter.class)
public abstract class CacheDatabase extends RoomDatabase {

    private static volatile CacheDatabase sInstance;

    public abstract CacheRecordDao keyValueDao();

    public static CacheDatabase get(Context context) {
        if (sInstance == null) {
            synchronized (CacheDatabase.class) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(context.getApplicationContext(), CacheDatabase.class, "cache.db")
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }

    /**
     * Instants are stored as epoch milliseconds.
     */
    public static class InstantConverter {
        @TypeConverter
        public static Long toMillis(Instant instant) {
            return instant == null ? null : instant.toEpochMilli();
        }

        @TypeConverter
        public static Instant fromMillis(Long millis) {
            return millis == null ? null : Instant.ofEpochMilli(millis);
        }
    }
}
