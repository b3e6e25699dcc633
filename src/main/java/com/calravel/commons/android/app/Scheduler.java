/*
 * Runs callbacks later or repeatedly on the thread that owns the handler, grouping work under a
 * caller-supplied context object that must be registered first. Each context gets its own Timer
 * thread, whose tasks only post the runnable to the handler; unregistering cancels that timer and
 * drops everything scheduled for the context. Scheduling for an unregistered context is silently
 * skipped.
 */
package com.calravel.commons.android.app;

import android.os.Handler;
import android.util.Log;

import com.calravel.utils.LogUtils;
import com.calravel.commons.lang.LangUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class Scheduler {

    private static final String TAG = Scheduler.class.getSimpleName();

    private static Scheduler sDefaultScheduler = new Scheduler();
    /**
     * A no-argument Handler binds to the looper of the thread that creates it; for the default
     * instance that is the thread that first initialises the class.
     */
    private final Handler mHandler = new Handler();

    private final Map<Object, Timer> mTimers = new HashMap<>();

    /**
     * Keys already used for keyed periodic jobs per context, so the same key is not scheduled
     * twice while the context stays registered.
     */
    private final Map<Object, Set> mKeys = new HashMap<>();

    public static Scheduler getDefault() {
        return sDefaultScheduler;
    }

    public void scheduleAtTime(Object context, final Runnable what, long time) {
        LogUtils.v(TAG, "#scheduleAtTime,context = [" + simpleObjectName(context) + "], what = [" + simpleObjectName(what) + "], when = [" + time + "]");
        if (isNotRegistered(context)) {
            return;
        }
        // Timer tasks run on the timer's own thread, so the runnable is posted to the handler
        // rather than called directly; time is in epoch milliseconds via Date.
        mTimers.get(context).schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.v(TAG, "#run, at time, " + simpleObjectName(what));
                mHandler.post(what);
            }
        }, new Date(time));
    }

    public void schedulePeriodically(Object context, final Runnable what, long delay, long period) {
        Log.v(TAG, "#schedulePeriodically,context = [" + simpleObjectName(context) + "], what = [" + simpleObjectName(what) + "], delay = [" + delay + "], period = [" + period + "]");

        if (isNotRegistered(context)) {
            return;
        }

        mTimers.get(context).schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.v(TAG, "#run, periodically, " + simpleObjectName(what));
                mHandler.post(what);
            }
        }, delay, period);
    }

    public void schedulePeriodically(Object context, Object key, final Runnable what, long delay, long period) {
        Log.v(TAG, "#schedulePeriodically,context = [" + simpleObjectName(context) + "], key = [" + key + "], what = [" + simpleObjectName(what) + "], delay = [" + delay + "], period = [" + period + "]");

        if (isNotRegistered(context)) {
            Log.d(TAG, "#schedulePeriodically, skip - out of context");
            return;
        }

        // Keys are never removed individually; they clear only when the context is unregistered.
        if (isKeyPresent(context, key)) {
            Log.d(TAG, "#schedulePeriodically, skip - already registered");
            return;
        }

        mKeys.get(context).add(key);
        mTimers.get(context).schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.v(TAG, "#run, periodically, " + simpleObjectName(what));
                mHandler.post(what);
            }
        }, delay, period);
    }

    public void register(Object context) {
        Log.v(TAG, "#register, context = [" + simpleObjectName(context) + "]");
        // Registering twice keeps the existing timer and keys rather than replacing them.
        LangUtils.require(context != null, "context can't be null");
        if (isRegistered(context)) {
            return;
        }
        mTimers.put(context, new Timer("Scheduler Timer for " + simpleObjectName(context)));
        mKeys.put(context, new HashSet());
    }

    public void unregister(Object context) {
        Log.d(TAG, "#unregister,  context = [" + simpleObjectName(context) + "]");
        if (isNotRegistered(context)) {
            return;
        }
        Timer timer = mTimers.get(context);
        // cancel stops the timer thread and discards pending tasks; a task already running
        // finishes, and a runnable already posted to the handler still executes.
        timer.cancel();
        timer.purge();
        mTimers.remove(context);
        mKeys.remove(context);
    }

    private boolean isRegistered(Object context) {
        return mTimers.containsKey(context);
    }

    private boolean isNotRegistered(Object context) {
        return !isRegistered(context);
    }

    /**
     * Assumes the context is registered; callers check that first.
     */
    private boolean isKeyPresent(Object context, Object key) {
        return mKeys.get(context).contains(key);
    }

    private static String simpleObjectName(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName() + "@" + Integer.toHexString(o.hashCode());
    }
}
