/*
 * Gives one target, a class plus an identifier, a handle for creating, scheduling and cancelling
 * alarm signals and for observing those delivered back to it. Scheduling and cancelling go to the
 * shared AlarmManagerContext, and each signal this manager creates or emits is bound back to it.
 */
package com.calravel.pma.alarm.app;

import android.util.Pair;

import com.calravel.pma.alarm.api.SystemAlarmManager;

import io.reactivex.Flowable;

import org.threeten.bp.Instant;

public final class AlarmManager implements SystemAlarmManager<Signal>{

    private final AlarmManagerContext amContext;
    private final Flowable<Signal> receivedSignals;

    private Pair<Class<?>, String> target;

    AlarmManager(AlarmManagerContext amContext, Pair<Class<?>, String> target,
            Flowable<Signal> receivedSignals) {
        this.amContext = amContext;
        this.target = target;
        this.receivedSignals = receivedSignals;
    }

    public Signal createSignal() {
        return injectControls(new Signal(target));
    }

    public void schedule(Signal signal, Instant when) {
        this.amContext.schedule(signal, when);
    }

    public void cancel(Signal signal) {
        this.amContext.cancel(signal);
    }

    public Flowable<Signal> receivedSignals() {
        // doOnNext binds each delivered signal to this manager before subscribers see it, so they
        // can call schedule or cancel on it directly.
        return receivedSignals
                .doOnNext(this::injectControls);
    }

    private Signal injectControls(Signal signal){
        return signal.setAlarmManager(this);
    }
}
