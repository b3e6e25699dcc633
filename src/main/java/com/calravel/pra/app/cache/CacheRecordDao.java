package com.calravel.pra.app.cache;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import org.threeten.bp.Instant;

import java.util.List;

/**
 * Access to the cache records.
 */
@Dao
public interface CacheRecordDao {

    /**
     * Adds a record (never replacing one) and gives its new id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insert(CacheRecord record);

    @Query("SELECT * FROM cache_records WHERE id = :id")
    CacheRecord findById(long id);

    /**
     * The records under a key, newest first.
     */
    @Query("SELECT * FROM cache_records WHERE record_key = :key ORDER BY id DESC")
    List<CacheRecord> findByKey(String key);

    @Query("UPDATE cache_records SET expire_on = :expireOn WHERE id = :id")
    void setExpire(long id, Instant expireOn);

    /**
     * Removes the records that expired before the given time; gives how many.
     */
    @Query("DELETE FROM cache_records WHERE expire_on < :time")
    int deleteOlderThan(Instant time);
}
