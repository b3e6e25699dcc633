/*
 * Starts an activity or service for a given component class, filling the class into a supplied
 * intent only if it names no component yet; any other class kind is just logged.
 */
package com.calravel.commons.android.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class LocalIntentStarter {

    private static final String TAG = LocalIntentStarter.class.getSimpleName();
    private final Class<?> mCls;
    private final Intent mIntent;

    public LocalIntentStarter(Class<?> cls, Intent intent) {
        mCls = cls;
        mIntent = intent;
    }

    public void start(Context ctx) {
        if (Activity.class.isAssignableFrom(mCls)) {
            // Starting an activity from the application context, which has no task of its own,
            // requires FLAG_ACTIVITY_NEW_TASK.
            final Intent intent = ctx instanceof Application ?
                    get(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : get(ctx);
            ctx.startActivity(intent);
        } else if (Service.class.isAssignableFrom(mCls)) {
            ctx.startService(get(ctx));
        } else {
            Log.i(TAG, "Can't start component " + mCls.getName());
        }
    }

    public Intent get(Context ctx) {
        // The stored intent itself is mutated and returned, so a class set once stays for later
        // calls.
        if (mIntent.getComponent() == null) {
            mIntent.setClass(ctx, mCls);
        }
        return mIntent;
    }

    public void start(Fragment fragment) {
        final Context fragmentCtx = fragment.getContext();
        if (fragmentCtx != null) {
            start(fragmentCtx);
        } else {
            start(BaseApp.getInstance());
        }
    }
}
