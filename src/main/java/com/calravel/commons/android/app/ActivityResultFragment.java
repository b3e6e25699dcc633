/*
 * Headless fragment that turns activity-result callbacks into RxJava Singles. Each request takes a
 * fresh code from Ctx and parks a PublishSubject under that code. onActivityResult then looks the
 * subject up, removes it, emits the result once and completes it.
 */
package com.calravel.commons.android.app;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

public class ActivityResultFragment extends Fragment {

    private static final String TAG = ActivityResultFragment.class.getSimpleName();
    /**
     * Pending subjects keyed by request code; an entry lives from the request until its result
     * arrives.
     */
    private final SparseArray<PublishSubject<ActivityResult>> mSubjects = new SparseArray<>();

    public ActivityResultFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final PublishSubject<ActivityResult> subject = mSubjects.get(requestCode);
        // Results for codes this fragment did not issue are ignored; removing the entry first
        // means each code is answered once.
        if (subject != null) {
            mSubjects.remove(requestCode);
            subject.onNext(new ActivityResult(resultCode, data));
            subject.onComplete();
        }
    }

    public Single<ActivityResult> requestActivityForResult(Intent intent) {
        final int requestCode = Ctx.nextRequestCode();
        final PublishSubject<ActivityResult> subject = PublishSubject.create();
        mSubjects.put(requestCode, subject);
        startActivityForResult(intent, requestCode);
        // The subject does not replay, so the returned Single must be subscribed before the result
        // is delivered or the value is missed.
        return Single.fromObservable(subject);
    }

    public Single<ActivityResult> requestIntentSenderForResult(IntentSender intent, @Nullable Intent fillInIntent,
                                                                 int flagsMask, int flagsValues, int extraFlags, @Nullable Bundle options) {

        final int requestCode = Ctx.nextRequestCode();

        try {
            startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
            final PublishSubject<ActivityResult> subject = PublishSubject.create();
            mSubjects.put(requestCode, subject);

            return Single.fromObservable(subject);
        } catch (IntentSender.SendIntentException exc) {
            return Single.error(exc);
        }
    }

    public static ActivityResultFragment get(FragmentManager fm) {
        ActivityResultFragment fragment = (ActivityResultFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new ActivityResultFragment();
            // commitNow attaches the fragment immediately so it can start activities before this
            // returns; the tag makes later calls reuse it.
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }

        return fragment;
    }
}
