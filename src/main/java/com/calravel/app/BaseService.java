/*
 * Gives a bound, in-process client direct access to the running service: onBind always returns the
 * same LocalBinder, whose getService hands back the enclosing service instance.
 */
package com.calravel.app;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;

public abstract class BaseService extends Service {
    @SuppressWarnings("unused")
    private static final String TAG = BaseService.class.getSimpleName();

    private final LocalBinder mBinder = new LocalBinder();

    @Override
    public LocalBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {

        public BaseService getService() {
            return BaseService.this;
        }
    }
}
