package com.calravel.commons.android.app;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs loadDataFromNetwork on a background executor and reports the result or the failure to the
 * listener on the main thread.
 */
public abstract class RequestTask<T> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    protected abstract T loadDataFromNetwork() throws Exception;

    /**
     * Runs on the shared thread pool, so a task that blocks does not hold up other tasks.
     */
    public void execute(RequestListener<T> listener) {
        execute(AsyncTask.THREAD_POOL_EXECUTOR, listener);
    }

    public void execute(Executor executor, final RequestListener<T> listener) {
        executor.execute(() -> {
            try {
                final T result = loadDataFromNetwork();
                MAIN.post(() -> listener.onRequestSuccess(result));
            } catch (Exception e) {
                final RequestException error = new RequestException(e);
                MAIN.post(() -> listener.onRequestFailure(error));
            }
        });
    }
}
