/*
 * Time-bounded event with an optional value and a self-typed builder, so subclasses get copies of
 * their own type. Through the E and B type parameters, withStartTime and withEndTime return the
 * concrete subclass: each calls buildUpon to get a builder seeded from this event, changes one end
 * of the interval, and builds a new instance, while this one keeps its final fields.
 */
package com.calravel.pra.nowplaying.service.events;

import com.annimon.stream.Optional;
import com.google.common.base.MoreObjects;
import com.calravel.pra.common.DateTimeInterval;

import org.threeten.bp.LocalDateTime;

public abstract class Event<T, E extends Event<T, E, B>, B extends Event.Builder<T, E, B>> {

  private final DateTimeInterval interval;
  private final Optional<T> value;

  protected Event(B builder) {
    this.interval = builder.interval;
    this.value = builder.value;
  }

  public DateTimeInterval getInterval() {
    return interval;
  }

  public Optional<T> getValue() {
    return value;
  }

  public LocalDateTime getStartTime() {
    return interval.getStart();
  }

  public LocalDateTime getEndTime() {
    return interval.getEnd();
  }

  public E withEndTime(LocalDateTime endTime) {
    return buildUpon()
        .end(endTime)
        .build();
  }

  public E withStartTime(LocalDateTime start) {
    return buildUpon()
        .start(start)
        .build();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("interval", interval)
        .add("value", value)
        .toString();
  }

  public abstract B buildUpon();

  /**
   * The fields are package-private so the Event constructor can read them directly. A fresh
   * builder spans LocalDateTime.MIN to MAX with an empty value.
   */
  public abstract static class Builder<T, E extends Event<T, E, B>, B extends Builder<T, E, B>> {

    DateTimeInterval interval;
    Optional<T> value;

    public Builder() {
      this.interval = new DateTimeInterval(LocalDateTime.MIN, LocalDateTime.MAX);
      this.value = Optional.empty();
    }

    public Builder(E event) {
      this.interval = event.getInterval();
      this.value = event.getValue();
    }

    public B interval(DateTimeInterval interval) {
      this.interval = interval;
      return self();
    }

    /**
     * start and end each rebuild the interval from the current other end, so the order of the two
     * calls does not matter.
     */
    public B start(LocalDateTime start) {
      this.interval = new DateTimeInterval(start, interval.getEnd());
      return self();
    }

    public B end(LocalDateTime end) {
      this.interval = new DateTimeInterval(interval.getStart(), end);
      return self();
    }

    public B value(T value) {
      this.value = Optional.ofNullable(value);
      return self();
    }

    public B value(Optional<T> value) {
      this.value = value;
      return self();
    }

    public abstract E build();

    protected abstract B self();

  }
}
