/*
 * Keeps Segment objects as JSON strings in the app's key-value cache table and reads them back by
 * the row ID that the insert returned. addToCache writes a record with a fifteen-minute lifetime
 * and stores the new row ID in the segment. getSegmentByInternalId rebuilds a segment from that
 * ID, and clearCache passes the current instant to the DAO's deleteOlderThan.
 */
package com.calravel.model.impl;

import com.annimon.stream.Optional;
import com.google.gson.Gson;
import com.calravel.App;
import com.calravel.pra.app.cache.CacheRecord;
import com.calravel.pra.app.cache.CacheRecordDao;
import com.calravel.rbm.data.Segment;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

class SegmentManager {

    private final CacheRecordDao mCacheDao;
    private final Gson mJsonSerializer;

    public SegmentManager() {
        mCacheDao = App.ctx().cacheDb().keyValueDao();
        mJsonSerializer = new Gson();
    }

    /**
     * Adds segment to cache.
     * @param id key of the cache record.
     * @return internal ID of segment (ID in cache)
     */
    public long addToCache(String id, Segment segment) {
        // cache records expire in 15 minutes
        Duration expiration = Duration.ofMinutes(15);
        CacheRecord r = CacheRecord.create(id, mJsonSerializer.toJson(segment), expiration.toMillis());
        long insertedId = mCacheDao.insert(r);
        // The caller's segment gets the row ID as its internal ID, which is the key
        // getSegmentByInternalId later expects.
        segment.setInternalId(insertedId);
        return insertedId;
    }

    public void clearCache() {
        mCacheDao.deleteOlderThan(Instant.now());
    }

    public Segment getSegmentByInternalId(long id) {
        return Optional
                .ofNullable(mCacheDao.findById(id))
                .map(r -> {
                    Segment s = new Gson().fromJson(r.getValue(), Segment.class);
                    // The JSON was written before the ID was assigned, so the ID is set again from
                    // the lookup key. A missing record yields null.
                    s.setInternalId(id);
                    return s;
                })
                .orElse(null);
    }
}
