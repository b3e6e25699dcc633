/*
 * Checks runtime permissions and requests the missing ones, delivering outcomes either through
 * overridable callbacks on Request or as an RxJava Completable from PermissionRequester. A pending
 * request is kept in a static map under a fresh code from Ctx, so whoever handles the activity's
 * permission result can find it with requests and pass it to onRequestPermissionsResult, which
 * removes it.
 */
package com.calravel.commons.android.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calravel.R;
import com.calravel.commons.lang.Arrays;
import com.calravel.commons.lang.LangUtils;

import io.reactivex.Completable;

public class Permissions {

    /**
     * Entries live from requestPermissions until the matching result is handled.
     */
    private static final SparseArray<Request> sRequests = new SparseArray<Request>(3);

    public static Request requests(int requestCode) {
        return sRequests.get(requestCode);
    }

    public static PermissionRequester locations() {
        return new PermissionRequester(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static PermissionRequester askFor(String... permissions) {
        return new PermissionRequester(permissions);
    }

    public static class PermissionRequester {

        /**
         * When true, the rationale check is skipped so the system dialog is shown for missing
         * permissions instead of reporting denial.
         */
        private boolean ignoreSelfDenied = false;
        private final String[] permissions;

        PermissionRequester(String... permissions) {
            this.permissions = permissions;
        }

        public PermissionRequester setIgnoreSelfDenied(boolean ignoreSelfDenied) {
            this.ignoreSelfDenied = ignoreSelfDenied;
            return this;
        }

        public Completable on(final Activity activity) {
            // The request runs on each subscription; success completes, cancel and denial emit
            // errors, and nothing is emitted once the subscriber has disposed.
            return Completable.create(emitter -> new Request(permissions, ignoreSelfDenied) {
                @Override
                protected void onSuccess(Activity activity) throws SecurityException {
                    if (!emitter.isDisposed()) {
                        emitter.onComplete();
                    }
                }

                @Override
                protected void onCancel(Activity activity) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(LangUtils.error("Cancelled"));
                    }
                }

                @Override
                protected void onDenied(Activity activity) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(LangUtils.error("Denied"));
                    }
                }
            }.perform(activity));
        }
    }

    public static class Request {
        private static final String TAG = "Permissions.Request";

        private final String[] mPermissions;
        private final boolean ignoreSelfDenied;

        Request(String[] permissions, boolean ignoreSelfDenied) {
            mPermissions = permissions;
            this.ignoreSelfDenied = ignoreSelfDenied;
        }

        void perform(Activity ctx) {
            if (ctx == null) {
                throw LangUtils.error("Context should be FrameworkActivity");
            }

            boolean granted = true;
            for (final String perm : mPermissions) {
                // Every permission must be granted; a single missing one sends the flow to the
                // rationale or request branch.
                granted &= ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED;
            }

            if (granted) {
                onSuccess(ctx);
            } else {
                // Denial is reported without asking only when the rationale flag is true for every
                // permission, e.g. with two missing permissions where only one wants a rationale
                // the dialog is still shown.
                boolean showRationale = !ignoreSelfDenied;
                if (showRationale) {
                    for (final String perm : mPermissions) {
                        showRationale &= ActivityCompat.shouldShowRequestPermissionRationale(ctx, perm);
                    }
                }

                if (showRationale) {
                    onDenied(ctx);
                } else {
                    final String[] perms = mPermissions;
                    final int requestCode = Ctx.nextRequestCode();
                    // Registered before requestPermissions so the result handler can find this
                    // request by its code.
                    sRequests.put(requestCode, Request.this);
                    ActivityCompat.requestPermissions(ctx, perms, requestCode);
                }
            }
        }

        public final void onRequestPermissionsResult(Activity activity,
                                                     int requestCode,
                                                     @NonNull String permissions[],
                                                     @NonNull int[] grantResults
        ) {
            // Removed first so each code is handled once, whatever the outcome.
            sRequests.delete(requestCode);
            // Empty result arrays mean the request was interrupted, which is treated as a cancel.
            if (permissions.length == 0) {
                onCancel(activity);
            } else {
                // The returned permissions are compared to the requested ones with
                // Arrays.equalAsSets; if they differ only a log entry is written and no callback
                // runs.
                if (Arrays.equalAsSets(permissions, mPermissions)) {
                    if (Arrays.containsOnly(grantResults, PackageManager.PERMISSION_GRANTED)) {
                        onSuccess(activity);
                    } else {
                        onDenied(activity);
                    }
                } else {
                    Log.wtf(TAG, "Permissions missmatch");
                }
            }
        }

        /**
         * Default callbacks show a short toast; PermissionRequester overrides all three to drive
         * its Completable instead.
         */
        protected void onCancel(Activity activity) {
            Toast.makeText(activity, activity.getString(R.string.permissions_cancelled), Toast.LENGTH_SHORT).show();
        }

        protected void onDenied(Activity activity) {
            Toast.makeText(activity, activity.getString(R.string.permissions_denied), Toast.LENGTH_SHORT).show();
        }

        protected void onSuccess(Activity activity) throws SecurityException {

        }
    }
}
