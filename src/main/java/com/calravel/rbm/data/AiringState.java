package com.calravel.rbm.data;

import com.annimon.stream.Optional;

import org.threeten.bp.ZonedDateTime;

public enum AiringState {
    /**
     * This item's airing period has expired
     */
    EXPIRED,
    /**
     * This item is within its airing period
     */
    ENABLED,
    /**
     * This item's airing period is in the future
     */
    FUTURE;

    /**
     * Empty when either date is missing or the period is inverted.
     */
    public static Optional<AiringState> now(Segment.ShortInfo item) {
        return of(item, ZonedDateTime.now());
    }

    private static Optional<AiringState> of(final Segment.ShortInfo item, final ZonedDateTime datetime) {
        ZonedDateTime start = item.getStartDate();
        ZonedDateTime end = item.getEndDate();

        if (start == null || end == null) {
            return Optional.empty();
        }
        if (start.isAfter(end)) { // invalid period
            return Optional.empty();
        } else if (datetime.isBefore(start)) {
            return Optional.of(FUTURE);
        } else if (datetime.isBefore(end)) {
            return Optional.of(ENABLED);
        } else {
            return Optional.of(EXPIRED);
        }
    }
}
