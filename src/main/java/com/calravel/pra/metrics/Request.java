/*
 * Posts one metrics record per send call to the RBM API in the background, only when the
 * sendRbmMetrics resource flag is on. Request holds the Data, loadDataFromNetwork does the post,
 * and MetricsRequestListener only logs the outcome.
 */
package com.calravel.pra.metrics;

import android.util.Log;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.RequestException;
import com.calravel.commons.android.app.RequestListener;
import com.calravel.commons.android.app.RequestTask;
import com.calravel.commons.android.app.Res;
import com.calravel.rbm.data.metrics.Data;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class Request extends RequestTask<Void> {
    static final String TAG = "Metrics/Request";

    /**
     * Shared by every Request; a single-thread executor runs the tasks submitted to it one at a
     * time, in submission order.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private final Data mRecord;

    Request(Data data){
        mRecord = data;
    }

    static void send(Data data){
        // When the flag is false the data is dropped, not queued for later.
        if( Res.bool(R.bool.sendRbmMetrics) )
            new Request(data).execute(sExecutor, new MetricsRequestListener());
    }

    @Override protected Void loadDataFromNetwork() throws Exception {
        App.ctx().model().getRbmApi().postMetrics(mRecord);
        // Void result type, so null is the only possible return; an exception from the post leaves
        // this method uncaught.
        return null;
    }

    // Listener

    static class MetricsRequestListener implements RequestListener<Void>{
        @Override public void onRequestFailure(RequestException e) {
            Log.e(TAG, "Metrics error", e);
        }

        @Override public void onRequestSuccess(Void o) {
            Log.d(TAG, "Metrics send!");
        }
    }
}
