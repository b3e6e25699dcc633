/*
 * Connects signals to the Android system alarm service. A signal is encoded as an "alarm" URI (app
 * package as authority, target class name and identifier as path, payload as query parameters),
 * wrapped in a broadcast PendingIntent for AlarmReceiver and set as an exact wake-up alarm. A URI
 * passed to postReceivedSignal is decoded back into a Signal and pushed onto a shared event bus.
 * Each manager from createManager filters that bus down to its own target. The shared instance
 * must first be created with getSharedInstance(Context) before the no-argument getter can be used.
 */
package com.calravel.pma.alarm.app;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.content.ContextCompat;

import com.annimon.stream.Objects;
import com.calravel.commons.lang.LangUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;
import java.util.Map;

import org.threeten.bp.Instant;

public final class AlarmManagerContext {
    public static final String ALARM_URI_SCHEME = "alarm";

    private static AlarmManagerContext instance;

    private final Application app;
    final android.app.AlarmManager alarmManager;

    /**
     * A hot subject: a subscriber sees only signals posted after it subscribes, and nothing is
     * replayed.
     */
    private final PublishSubject<Signal> eventBus = PublishSubject.create();

    private AlarmManagerContext(Application app) {
        this.app = app;
        alarmManager = Objects.requireNonNull(ContextCompat.getSystemService(app, android.app.AlarmManager.class));
    }

    public com.calravel.pma.alarm.app.AlarmManager createManager(Class<?> target, String targetId){
        Pair<Class<?>, String> ptarget = Pair.create((Class<?>) target, targetId);
        // BUFFER queues every posted signal for slow subscribers instead of dropping it.
        // Pair.equals compares both the target class and the identifier.
        Flowable<Signal> receivedSignals = eventBus.toFlowable(BackpressureStrategy.BUFFER)
                .filter(s -> s.target.equals(ptarget));
        return new com.calravel.pma.alarm.app.AlarmManager(this, ptarget, receivedSignals);
    }

    void schedule(Signal signal, Instant when) {
        // RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device; allow-while-idle
        // lets the alarm fire during Doze.
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, android.app.AlarmManager.RTC_WAKEUP, when.toEpochMilli(), createOperation(signal));
    }

    void cancel(Signal signal) {
        // The rebuilt PendingIntent matches the scheduled one only if the signal yields the same
        // URI, meaning the same target and payload.
        alarmManager.cancel(createOperation(signal));
    }

    PendingIntent createOperation(Signal signal) {
        Uri uri = toUri(signal);

        Intent intent = new Intent(app, AlarmReceiver.class)
                .setData(uri);

        // The request code is always 0, so different alarms are told apart by their data URI.
        // FLAG_CANCEL_CURRENT replaces a matching existing PendingIntent instead of reusing it.
        return PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    void postReceivedSignal(Uri uri) {
        Signal signal = fromUri(uri);
        eventBus.onNext(signal);
    }

    Signal fromUri(Uri uri) {
        // These checks reject URIs whose scheme, authority or path do not match the layout written
        // by toUri for this app.
        LangUtils.require(ALARM_URI_SCHEME.equalsIgnoreCase(uri.getScheme()), "scheme should be:" + ALARM_URI_SCHEME);
        LangUtils.require(app.getPackageName().equals(uri.getAuthority()), "authority should be app package id");

        List<String> pathSegments = uri.getPathSegments();
        LangUtils.require(pathSegments.size() == 2, "wrong path structure");
        String targetClassName = pathSegments.get(0);
        Class<?> targetClass;
        try {
            targetClass = Class.forName(targetClassName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("target class name is wrong: "+targetClassName, e);
        }

        String targetIdentifier = pathSegments.get(1);
        LangUtils.require(!targetIdentifier.isEmpty(), "target identifier name is empty");

        Signal signal = new Signal(Pair.create(targetClass, targetIdentifier));

        // Every query parameter becomes a payload entry. For a repeated key, getQueryParameter
        // returns only the first value.
        for (String key : uri.getQueryParameterNames()){
            String values = uri.getQueryParameter(key);
            signal.putParam(key, values);
        }
        return signal;
    }

    Uri toUri(Signal signal){
        Uri.Builder builder = new Uri.Builder()
                .scheme(ALARM_URI_SCHEME)
                .authority(app.getPackageName())
                .appendPath(signal.target.first.getName())
                .appendPath(signal.target.second);
        for (Map.Entry<String, String> entry : signal.payload.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    public static AlarmManagerContext getSharedInstance(Context context){
        Application application = (Application) context.getApplicationContext();
        // Once the instance exists, the context argument is ignored.
        if (instance == null){
            instance = new AlarmManagerContext(application);
        }
        return instance;
    }

    public static AlarmManagerContext getSharedInstance(){
        AlarmManagerContext result = instance;
        if (result == null){
            throw new IllegalStateException("call getSharedInstance(app) first");
        }
        return result;
    }
}
