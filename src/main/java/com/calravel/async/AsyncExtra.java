/*
 * Wraps one asynchronous model request so it runs at most once and keeps its result, letting a
 * caller poll for completion and optionally receive the data through a consumer. Subclasses issue
 * the call in performRequest, the success and failure callbacks mark it finished, and refresh
 * moves which task's result reaches the continuation.
 */
package com.calravel.async;

import android.os.AsyncTask;

import com.calravel.App;
import com.calravel.commons.android.app.AsyncTaskWrapper;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.func.Consumer;
import com.calravel.model.Model;

public abstract class AsyncExtra<T, C extends Consumer<T>> implements RequestListener<T> {
    private final Model mAsync;
    private AsyncTask.Status mStatus;
    C mConsumer;
    private T mData;

    protected AsyncExtra() {
        mAsync = new AsyncTaskWrapper<>(Model.class, App.ctx().model()).request(this);
        mStatus = AsyncTask.Status.PENDING;
    }

    protected abstract T performRequest(Model async);

    public boolean requestData() {
        // Only the first call while PENDING starts the request; later calls just report whether a
        // callback has marked it FINISHED, which failure also does while leaving getData null.
        if (mStatus == AsyncTask.Status.PENDING) {
            mStatus = AsyncTask.Status.RUNNING;
            performRequest(mAsync);
        }
        return mStatus == AsyncTask.Status.FINISHED;
    }

    public T getData() {
        return mData;
    }

    @Override
    public void onRequestFailure(RequestException ex) {
        mStatus = AsyncTask.Status.FINISHED;
    }

    @Override
    public void onRequestSuccess(T data) {
        mStatus = AsyncTask.Status.FINISHED;
        mData = data;

        if (mConsumer != null) {
            mConsumer.accept(data);
        }
    }

    public static <E extends AsyncExtra<T, C>, T, C extends Consumer<T>> E refresh(
            AsyncExtra<T, C> oldTask,
            AsyncExtra<T, C> newTask,
            C continuation) {
        // Clearing the old task's consumer keeps its late result from reaching the continuation.
        if (oldTask != null) {
            oldTask.mConsumer = null;
        }
        newTask.mConsumer = continuation;
        return (E) newTask;
    }
}
