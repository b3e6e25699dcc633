/*
 * A reload signal for now-playing data that carries no value (Void) and is made through the shared
 * Event builder; buildUpon copies an event into a new Builder so a changed copy can be built.
 */
package com.calravel.pra.nowplaying.service.events;

import org.threeten.bp.LocalDateTime;

/**
 * Time to load the now-playing data again.
 */
public class ReloadEvent extends Event<Void, ReloadEvent, ReloadEvent.Builder> {

  private ReloadEvent(Builder builder) {
    super(builder);
  }

  /**
   * Unbounded, so it fires at once.
   */
  public static ReloadEvent empty() {
    return new Builder().build();
  }

  /**
   * Only the start is set; the end keeps the Builder's default.
   */
  public static ReloadEvent atTime(LocalDateTime start) {
    return new Builder().start(start).build();
  }

  @Override
  public Builder buildUpon() {
    return new Builder(this);
  }

  public static class Builder extends Event.Builder<Void, ReloadEvent, Builder> {

    public Builder() {
      super();
    }

    public Builder(ReloadEvent event) {
      super(event);
    }

    @Override
    public ReloadEvent build() {
      return new ReloadEvent(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
