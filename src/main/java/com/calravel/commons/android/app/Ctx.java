/*
 * Static access point to the application context and resources, plus a result-returning way to
 * launch activities and intent senders. The launch helpers pick the activity's support fragment
 * manager or a fragment's child manager, attach or reuse a headless ActivityResultFragment there,
 * and return its Single. The resource and context helpers all go through the BaseApp singleton, so
 * they need the application to be created first.
 */
package com.calravel.commons.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.BoolRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Single;

import java.util.concurrent.atomic.AtomicInteger;

public final class Ctx {

    /**
     * Process-wide counter shared by every activity-result and permission request, so concurrent
     * requests get distinct codes; the first code handed out is 100.
     */
    private static final AtomicInteger sLastRequestCode = new AtomicInteger(100);

    public static int nextRequestCode() {
        // getAndIncrement returns the current value and advances it atomically, e.g. 100 then 101
        // on consecutive calls from any thread.
        return sLastRequestCode.getAndIncrement();
    }

    public static Context get() {
        // Returns null if called before the application's onCreate has run.
        return BaseApp.getInstance();
    }

    public static Single<ActivityResult> startActivityForResult(FragmentActivity activity, Intent intent) {
        return startActivityForResult(activity.getSupportFragmentManager(), intent);
    }

    public static Single<ActivityResult> startActivityForResult(Fragment fragment, Intent intent) {
        // The child manager scopes the result fragment to this fragment rather than to its host
        // activity.
        return startActivityForResult(fragment.getChildFragmentManager(), intent);
    }

    private static Single<ActivityResult> startActivityForResult(FragmentManager fm, Intent intent) {
        final ActivityResultFragment fragment = ActivityResultFragment.get(fm);
        return fragment.requestActivityForResult(intent);
    }

    public static Single<ActivityResult> startIntentSenderForResult(FragmentActivity activity,
                                                                    IntentSender intent,
                                                                    @Nullable Intent fillInIntent,
                                                                    int flagsMask,
                                                                    int flagsValues,
                                                                    int extraFlags,
                                                                    @Nullable Bundle options
    ) {

        return startIntentSenderForResult(activity.getSupportFragmentManager(), intent, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    public static Single<ActivityResult> startIntentSenderForResult(Fragment fragment,
                                                                    IntentSender intent,
                                                                    @Nullable Intent fillInIntent,
                                                                    int flagsMask,
                                                                    int flagsValues,
                                                                    int extraFlags,
                                                                    @Nullable Bundle options
    ) {

        return startIntentSenderForResult(fragment.getChildFragmentManager(), intent, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    private static Single<ActivityResult> startIntentSenderForResult(FragmentManager fm,
                                                                      IntentSender intent,
                                                                      @Nullable Intent fillInIntent,
                                                                      int flagsMask,
                                                                      int flagsValues,
                                                                      int extraFlags,
                                                                      @Nullable Bundle options
    ) {

        // The same tagged fragment serves every request made through this manager.
        final ActivityResultFragment fragment = ActivityResultFragment.get(fm);
        return fragment.requestIntentSenderForResult(intent, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }

    public static Resources res() {
        return BaseApp.getInstance().getResources();
    }

    public static boolean resBool(@BoolRes int stringRes) {
        return res().getBoolean(stringRes);
    }

    public static int resInt(@IntegerRes int stringRes) {
        return res().getInteger(stringRes);
    }

    public static String resString(@StringRes int stringRes) {
        return res().getString(stringRes);
    }

    public static String str(@StringRes int stringRes) {
        // Same lookup as resString.
        return res().getString(stringRes);
    }

    public static Configuration resConfig() {
        return BaseApp.getInstance().getResources().getConfiguration();
    }


    public static int screenSize() {
        // Masking keeps only the size bits of screenLayout, dropping the other flags packed into
        // it, so the result compares directly with constants such as
        // Configuration.SCREENLAYOUT_SIZE_LARGE.
        return resConfig().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Recursively unwraps ContextWrapper base contexts until an Activity is found; a wrapped
     * themed context yields its activity, while a chain ending in a context that is neither, such
     * as the application context, yields null.
     */
    public static Activity activity(Context ctx) {
        if (ctx == null) {
            return null;
        }

        if (ctx instanceof Activity) {
            return (Activity) ctx;
        }

        if (ctx instanceof ContextWrapper) {
            return activity(((ContextWrapper) ctx).getBaseContext());
        }

        return null;
    }

    public static FragmentActivity fragmentActivity(Context ctx) {
        // Throws IllegalArgumentException both when no activity is reachable and when the activity
        // is not a FragmentActivity.
        Activity activity = activity(ctx);
        if (!(activity instanceof FragmentActivity)) {
            throw new IllegalArgumentException("Ctx neither inherits from nor wraps FragmentActivity");
        }

        return (FragmentActivity) activity;
    }
}
