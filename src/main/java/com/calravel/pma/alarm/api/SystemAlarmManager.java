/*
 * Creates signals of type T, schedules or cancels them, and publishes those received.
 */
package com.calravel.pma.alarm.api;

import org.reactivestreams.Publisher;
import org.threeten.bp.Instant;

public interface SystemAlarmManager<T> {

    T createSignal();

    void schedule(T signal, Instant time);

    void cancel(T signal);

    Publisher<T> receivedSignals();
}
