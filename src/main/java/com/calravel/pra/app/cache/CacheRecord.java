package com.calravel.pra.app.cache;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import org.threeten.bp.Instant;

/**
 * A cached value under a key, until it expires. Several records may share a key; each has its
 * own id.
 */
@Entity(tableName = "cache_records", indices = {@Index("record_key")})
public class CacheRecord {

    /**
     * Expiry of a record made without a time to live.
     */
    static final long NEVER = Long.MAX_VALUE;

    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "record_key")
    public String key;

    @ColumnInfo(name = "value")
    public String value;

    /**
     * Epoch milliseconds after which the record is stale.
     */
    @ColumnInfo(name = "expire_on")
    public long expireOnMillis;

    /**
     * A record that does not expire.
     */
    public static CacheRecord create(String key, String value) {
        return create(key, value, NEVER);
    }

    public static CacheRecord create(String key, String value, long ttlMillis) {
        final CacheRecord record = new CacheRecord();
        record.key = key;
        record.value = value;
        final long now = System.currentTimeMillis();
        record.expireOnMillis = ttlMillis >= NEVER - now ? NEVER : now + ttlMillis;
        return record;
    }

    public String getValue() {
        return value;
    }

    public Instant getExpireOn() {
        return Instant.ofEpochMilli(expireOnMillis);
    }
}
