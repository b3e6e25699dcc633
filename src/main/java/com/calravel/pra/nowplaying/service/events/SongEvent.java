package com.calravel.pra.nowplaying.service.events;

import com.calravel.pra.nowplaying.service.SongInfo;

/**
 * A song playing over an interval; without a value it marks that no song is playing.
 */
public class SongEvent extends Event<SongInfo, SongEvent, SongEvent.Builder> {

  private SongEvent(Builder builder) {
    super(builder);
  }

  @Override
  public Builder buildUpon() {
    return new Builder(this);
  }

  public static class Builder extends Event.Builder<SongInfo, SongEvent, Builder> {

    public Builder() {
      super();
    }

    public Builder(SongEvent event) {
      super(event);
    }

    @Override
    public SongEvent build() {
      return new SongEvent(this);
    }

    @Override
    protected Builder self() {
      return this;
    }
  }
}
