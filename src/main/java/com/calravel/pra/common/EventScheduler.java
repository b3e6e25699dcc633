/*
 * Holds events back until their time interval starts, then publishes them to listeners registered
 * by event class. schedule works out a delay from the event's interval, counts the pending event
 * under its class and starts a timer on the scheduler that pushes the event into a
 * BehaviorSubject. listenFor attaches a handler per class, and the timers, subscriptions and
 * disposables those handlers return all share one CompositeDisposable. contains reports whether
 * any event of a class is still waiting, and disposeAll cancels everything together.
 */
package com.calravel.pra.common;

import com.annimon.stream.OptionalLong;
import com.calravel.commons.collect.Maps;
import com.calravel.commons.func.Function;
import com.calravel.pra.nowplaying.service.events.Event;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;

public class EventScheduler {
    private final Scheduler scheduler;

    /**
     * A BehaviorSubject replays the latest emitted event, so a listener added after an emission
     * still receives that event if it matches the class.
     */
    private final BehaviorSubject<Event> events;
    private final CompositeDisposable requests;

    /**
     * Pending-timer counts per event class; the generator lambda supplies a zero counter for a
     * class that has no entry yet.
     */
    private final Map<Class<? extends Event>, AtomicInteger> eventCount;

    public EventScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
        events = BehaviorSubject.create();
        requests = new CompositeDisposable();
        eventCount = Maps.hashMapGen(key -> new AtomicInteger(0));
    }

    public EventScheduler() {
        this(Schedulers.computation());
    }

    public <T extends Event>
    EventScheduler listenFor(Class<T> cls, Scheduler scheduler, Function<T, Disposable> call) {
        // Each Disposable a handler returns joins requests, so disposeAll also cancels work the
        // handlers started.
        requests.add(events.ofType(cls).observeOn(scheduler).subscribe(event -> requests.add(call.apply(event))));
        return this;
    }

    public void schedule(Event event) {
        scheduleDelayOf(event).ifPresent(delay -> {
            AtomicInteger count = eventCount.get(event.getClass());
            // The count rises before the timer starts, so contains sees the event at once; it
            // falls in doOnSuccess before the event is emitted, so listeners no longer see it as
            // pending.
            count.incrementAndGet();
            Disposable disposable = Single.timer(delay, TimeUnit.MILLISECONDS, scheduler)
                    .doOnSuccess(ignored -> count.decrementAndGet())
                    .map(ignored -> event)
                    .subscribe(events::onNext);
            requests.add(disposable);
        });
    }

    public boolean contains(Class<? extends Event> cls) {
        return eventCount.get(cls).get() > 0;
    }

    public void disposeAll() {
        eventCount.clear();
        // A disposed CompositeDisposable immediately disposes anything added later, so this
        // scheduler cannot be reused afterwards.
        requests.dispose();
    }

    /**
     * With an interval of 10:05–11:00, a call at 10:00 gives 300000 ms, at 10:30 gives 0 (fire
     * now), and at 11:00 or later gives empty, so the event is dropped.
     */
    private static OptionalLong scheduleDelayOf(Event event) {
        LocalDateTime now = LocalDateTime.now();
        DateTimeInterval interval = event.getInterval();
        if (now.isBefore(interval.getEnd())) {
            LocalDateTime start = interval.getStart();
            return OptionalLong.of(now.isBefore(start) ? Duration.between(now, start).toMillis() : 0L);
        }
        return OptionalLong.empty();
    }
}
