package com.calravel.commons.android.app;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Base activity: hands permission results to the pending {@link Permissions} request, and keeps
 * the activity registered with the default {@link Scheduler} from start until stop (as
 * FrameworkFragment does), so views can schedule work with their activity as context.
 */
public abstract class FrameworkActivity extends AppCompatActivity {

    @Override
    @CallSuper
    protected void onStart() {
        super.onStart();
        Scheduler.getDefault().register(this);
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        Scheduler.getDefault().register(this);
    }

    @Override
    @CallSuper
    protected void onPause() {
        super.onPause();
    }

    @Override
    @CallSuper
    protected void onStop() {
        Scheduler.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final Permissions.Request request = Permissions.requests(requestCode);
        if (request != null) {
            request.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * The view with this id; throws when the content has none.
     */
    @NonNull
    public <T extends View> T requireView(@IdRes int id) {
        return ActivityCompat.requireViewById(this, id);
    }
}
