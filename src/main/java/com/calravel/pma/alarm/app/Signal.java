/*
 * Carries an alarm's addressee, a target class and identifier, together with a string payload. It
 * forwards its own schedule and cancel calls to the AlarmManager it is bound to. Equality and hash
 * use only target and payload, which are exactly the parts AlarmManagerContext encodes into the
 * alarm URI.
 */
package com.calravel.pma.alarm.app;

import android.util.Pair;

import com.annimon.stream.Objects;
import com.annimon.stream.Optional;

import java.util.HashMap;

import org.threeten.bp.Instant;

/**
 * don't store {@link Signal} instance, but receive it everytime from {@link AlarmManager#receivedSignals()}
 */
public final class Signal {

    final Pair<Class<?>, String> target;
    final HashMap<String, String> payload;

    /**
     * Set only through setAlarmManager; schedule and cancel throw NullPointerException while it is
     * unset.
     */
    private AlarmManager alarmManager;

    Signal(Pair<Class<?>, String> target) {
        this.target = target;
        this.payload = new HashMap<>();
    }

    /**
     * A null value removes the key, so the payload never holds null values.
     */
    public Signal putParam(String key, String value){
        if (value != null){
            payload.put(key, value);
        }else{
            payload.remove(key);
        }
        return this;
    }

    public Optional<String> getParam(String key){
        return Optional.ofNullable(payload.get(key));
    }

    public Signal schedule(Instant when){
        alarmManager.schedule(this, when);
        return this;
    }

    public Signal cancel(){
        alarmManager.cancel(this);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Signal signal = (Signal) o;
        return target.equals(signal.target) && payload.equals(signal.payload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, payload);
    }

    Signal setAlarmManager(AlarmManager alarmManager){
        this.alarmManager = alarmManager;
        return this;
    }
}
