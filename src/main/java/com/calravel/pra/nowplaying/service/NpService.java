/*
 * Keeps one now-playing event producer per station and starts or stops it on request. The producer
 * kind follows the station. ICY metadata streams get an ICY producer, other live-stream formats
 * get a scheduled one, and stations that do not display live content get the shared EMPTY
 * producer. Hacks.snapshotLoading keeps the last shown station's producer running and, while live
 * audio plays, defers its stop until the player reports STOPPED.
 */
package com.calravel.pra.nowplaying.service;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.collect.Maps;
import com.calravel.player.PlayerState;
import com.calravel.pra.nowplaying.service.producers.NpEventProducer;
import com.calravel.pra.nowplaying.service.producers.icy.IcyMetaDataEventProducer;
import com.calravel.pra.nowplaying.service.producers.scheduler.ScheduledEventProducer;
import com.calravel.pra.player.Player;
import com.calravel.rbm.data.NpDataFormat;
import com.calravel.rbm.data.Station;

import java.util.Map;

import org.threeten.bp.Duration;

public class NpService {

    /**
     * Memoized, so the resource is read on the first get and the same Duration, in minutes, is
     * reused afterwards.
     */
    public static final Supplier<Duration> THRESHOLD = Suppliers.memoize(() -> Duration.ofMinutes(Res.intg(R.integer.nowplaying__expiration_threshold_minutes)));


    public final Hacks hacks = new Hacks();
    /**
     * Built by Maps.hashMapGen with createEventProducer as its generator; start and stop look up
     * the producer here by Station key.
     */
    private final Map<Station, NpEventProducer> schedulers = Maps.hashMapGen(
            station -> createEventProducer(station)
    );


    public void start(Station station) {
        schedulers.get(station).start();
    }

    public void stop(Station station) {
        schedulers.get(station).stop();
    }

    private static NpEventProducer createEventProducer(Station station) {
        NpEventProducer producer;
        if (station.isDisplayLiveStreamContent()) {
            NpDataFormat displayFormat = station.getDisplayLiveStreamFormat();
            switch (displayFormat) {
                case ICY_METADATA:
                    producer = new IcyMetaDataEventProducer(station);
                    break;
                default:
                    producer = new ScheduledEventProducer(station);
                    break;
            }
        } else {
            producer = NpEventProducer.EMPTY;
        }
        return producer;
    }

    public final class Hacks {


        /**
         * Keeps the now playing producer of the last shown station running, even while the station is not playing.
         */
        public final SnapshotLoadingOpt snapshotLoading = new SnapshotLoadingOpt();

        public final class SnapshotLoadingOpt {

            /**
             * started says whether the producer of last is running. last keeps the most recently
             * started station even after its producer is stopped.
             */
            private boolean started;
            private Station last;

            private final Player.Callback playerListener = new Player.Callback() {

                @Override
                public void onStateUpdated(PlayerState state) {
                    switch (state) {
                        case STOPPED:
                            // When the player stops after a deferred stop, the last producer is
                            // stopped, so a later startStation starts it again. The listener stays
                            // registered.
                            if (started && last != null) {
                                NpService.this.stop(last);
                                started = false;
                            }
                            break;
                    }
                }
            };

            public void startStation(Station station) {
                // A pending deferred stop is cancelled first. Stations are compared by identity;
                // the same instance that is already started is otherwise a no-op, and a different
                // one stops the previous producer first.
                App.getAudioService().removeCallback(playerListener);
                if (last != station || !started) {
                    if (last != null) {
                        stop(last);
                    }
                    start(station);
                    started = true;
                    last = station;
                }
            }

            /**
             * While live audio plays, the stop is deferred by registering playerListener, which
             * stops the producer on STOPPED. Otherwise the producer stops now and any pending
             * deferral is removed. With no last station nothing happens.
             */
            public void stopLastStation() {
                Player audioService = App.getAudioService();
                boolean liveMode = audioService.isLiveMode() && audioService.isPlaying();
                if (last != null) {
                    if (liveMode) {
                        App.getAudioService().addCallback(playerListener);
                    } else {
                        stop(last);
                        App.getAudioService().removeCallback(playerListener);
                        started = false;
                    }
                }
            }
        }
    }
}
