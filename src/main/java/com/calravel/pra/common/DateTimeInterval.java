/*
 * A value type for a start and end pair of local date-times. Two instances are equal when both
 * bounds are equal under Guava's null-aware Objects.equal, and hashCode hashes the same two
 * fields, so it stays consistent with equals.
 */
package com.calravel.pra.common;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.threeten.bp.LocalDateTime;

/**
 * Immutable span of local date-time from start to end; LocalDateTime.MIN and MAX stand for open
 * bounds.
 */
public final class DateTimeInterval {
    private final LocalDateTime start;
    private final LocalDateTime end;

    /**
     * Neither bound is checked, so start may fall after end, and either bound may be null.
     */
    public DateTimeInterval(LocalDateTime start, LocalDateTime end) {
        this.start = start;
        this.end = end;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public LocalDateTime getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null.
        if (!(o instanceof DateTimeInterval)) {
            return false;
        }
        DateTimeInterval that = (DateTimeInterval) o;
        return Objects.equal(start, that.start) && Objects.equal(end, that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(start, end);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("start", start)
                .add("end", end)
                .toString();
    }
}
