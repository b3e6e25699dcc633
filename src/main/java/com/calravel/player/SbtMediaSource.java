/*
 * Resolves a media address into a playable one in the background and notifies waiters when it is
 * ready. The state runs INITIAL, then RUNNING, then DONE: the first prepare starts one request
 * that applies onPrepare and then looks up a track list, calls made while it runs only queue their
 * callbacks, and calls after success run the callback at once. An error or cancel drops the queue
 * and returns to INITIAL, so the next prepare starts over.
 */
package com.calravel.player;

import android.net.Uri;
import android.util.Log;

import com.annimon.stream.Optional;
import com.annimon.stream.function.Consumer;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;
import com.calravel.player.util.playlist.Playlists;
import com.calravel.player.util.playlist.Tracklist;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SbtMediaSource {

    private static final String TAG = "SbtMediaSource";

    /**
     * Null object: prepare never invokes its callback and isPrepared stays false, while cancel
     * still runs the base logic on an empty queue.
     */
    public static final SbtMediaSource EMPTY = new SbtMediaSource(Uri.EMPTY) {
        @Override
        public boolean isPrepared() {
            return false;
        }

        @Override
        public <T> void prepare(T t, Consumer<T> callback) {
        }
    };

    public final Function<Uri, Uri> onPrepare;

    private final ContentType contentType;
    private final SbtMediaInfo sbtMediaInfo;
    private final Uri originalUri;

    private Uri resolvedUri;
    private List<String> backupUrls;

    private long[] adGroupMarkers;

    private PreparationState preparationState = PreparationState.INITIAL;
    /**
     * Queued callbacks hold their targets weakly, so a target collected before the request
     * finishes is skipped rather than kept alive.
     */
    private final Collection<Holder<?>> callbackHolders = new ArrayList<>();
    private Disposable request;

    public enum ContentType {LIVE, ON_DEMAND, VIDEO}

    private enum PreparationState {INITIAL, RUNNING, DONE}

    public SbtMediaSource(Uri originalUri, ContentType contentType, SbtMediaInfo sbtMediaInfo, Function<Uri, Uri> onPrepare) {
        this.originalUri = originalUri;
        this.contentType = contentType;
        this.sbtMediaInfo = sbtMediaInfo;
        this.onPrepare = onPrepare;
    }

    public SbtMediaSource(Uri originalUri, ContentType contentType, SbtMediaInfo sbtMediaInfo) {
        this(originalUri, contentType, sbtMediaInfo, Function.identity());
    }

    public SbtMediaSource(Uri originalUri) {
        this(originalUri, ContentType.ON_DEMAND, new SbtMediaInfo());
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public SbtMediaInfo getSbtMediaInfo() {
        return sbtMediaInfo;
    }

    public SbtMediaSource setAdGroupMarkers(long[] adGroupMarkers) {
        this.adGroupMarkers = adGroupMarkers;
        return this;
    }

    public long[] getAdGroupMarkers() {
        return adGroupMarkers;
    }

    public Optional<Uri> getResolvedUri() {
        return Optional.ofNullable(resolvedUri);
    }

    public boolean isPrepared() {
        return preparationState == PreparationState.DONE;
    }

    public boolean isPreparing() {
        return preparationState == PreparationState.RUNNING;
    }

    /**
     * When the state is DONE the callback runs synchronously inside this call. Otherwise it runs
     * later on the main thread, or never if the request fails or cancel clears the queue. Example:
     * two calls while RUNNING start no second request, and both callbacks run once on success.
     */
    public <T> void prepare(T callbackTarget, Consumer<T> callback) {
        switch (preparationState) {
            case INITIAL:
                callbackHolders.add(new Holder<>(callbackTarget, callback));
                prepare(originalUri);
                break;
            case RUNNING:
                callbackHolders.add(new Holder<>(callbackTarget, callback));
                break;
            case DONE:
                callback.accept(callbackTarget);
                break;
        }
    }

    /**
     * Disposing the request keeps its result from reaching onTracksFound or onError. The state
     * returns to INITIAL even after success, so isPrepared turns false and the next prepare
     * resolves again, while resolvedUri keeps its last value.
     */
    public void cancel() {
        callbackHolders.clear();

        if(request != null) {
            request.dispose();
        }

        preparationState = PreparationState.INITIAL;
    }

    public List<String> getBackupUrls() {
        return LangUtils.immutable(backupUrls);
    }

    /**
     * Stores a copy, so later edits to the caller's list do not reach this source; a null list
     * throws NullPointerException from the ArrayList constructor.
     */
    public void setBackupUrls(List<String> backupUrls) {
        this.backupUrls = new ArrayList<>(backupUrls);
    }

    private void prepare(Uri uri) {
        preparationState = PreparationState.RUNNING;
        // onPrepare and the track lookup run on the io scheduler, and both outcomes are delivered
        // on the main thread, which is where the unsynchronized state fields are changed.
        request = Single.fromCallable(() -> onPrepare.apply(uri))
                .flatMap(uriResolved -> Playlists.tracks(uriResolved.toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTracksFound, this::onError);
    }

    private void onTracksFound(Tracklist tracklist) {
        // resolvedUri is set before the state becomes DONE, so the callbacks that run next can
        // already read it.
        resolvedUri = Uri.parse(tracklist.getFirstOrOriginUrl());

        preparationState = PreparationState.DONE;
        request = null;
        for(Holder<?> holder : callbackHolders) {
            holder.performAction();
        }
        callbackHolders.clear();
    }

    private void onError(Throwable throwable) {
        // Queued callbacks are discarded without being called, and the failure reaches only this
        // log.
        Log.e(TAG, "onError", throwable);
        request = null;
        preparationState = PreparationState.INITIAL;
        callbackHolders.clear();
    }

    public List<String> getAllUrls() {
        final String originUrl = getOriginalUri().toString();
        final List<String> backupUrls = getBackupUrls();
        // The original address always comes first, followed by the backup addresses in stored
        // order, and the capacity is sized for exactly that count.
        final List<String> allUrls = new ArrayList<>(backupUrls.size() + 1);
        allUrls.add(originUrl);
        allUrls.addAll(backupUrls);
        return allUrls;
    }

    private static class Holder<T> extends WeakReference<T> {
        private final Consumer<? super T> action;

        Holder(T referent, Consumer<? super T> action) {
            super(referent);
            this.action = action;
        }

        public void performAction() {
            T target = get();
            if (target != null) {
                action.accept(target);
            }
        }

        @Override
        public String toString() {
            return "Holder{" +
                    "action=" + action +
                    '}';
        }
    }
}
