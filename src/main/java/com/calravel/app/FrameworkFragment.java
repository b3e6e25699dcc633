/*
 * Base fragment that takes the app model once per instance and keeps the fragment registered with
 * the default Scheduler from start until stop. findView looks up child views in the fragment's
 * current view.
 */
package com.calravel.app;

import android.app.Activity;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;

import com.calravel.App;
import com.calravel.commons.android.app.Scheduler;
import com.calravel.model.Model;

public class FrameworkFragment extends Fragment {
    /**
     * Read during construction, so App.ctx() must already be set up when a fragment is created.
     */
    private final Model mModel = App.ctx().model();

    @Override
    @Deprecated
    @CallSuper
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    @CallSuper
    public void onStart() {
        super.onStart();

        // Registered in both onStart and onResume and unregistered in both onPause and onStop, so
        // the Scheduler receives repeated calls for the same fragment.
        Scheduler.getDefault().register(this);
    }

    @Override
    @CallSuper
    public void onResume() {
        super.onResume();
        Scheduler.getDefault().register(this);
    }

    @Override
    @CallSuper
    public void onPause() {
        Scheduler.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    @CallSuper
    public void onStop() {
        Scheduler.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    @CallSuper
    public void onDetach() {
        super.onDetach();
    }

    public Model getModel() {
        return mModel;
    }

    public <T extends View> T findView(int viewId) {
        final View v = getView();
        // getView is null before onCreateView returns a view and after the view is destroyed. The
        // return type is inferred from the caller, so a wrong type fails at the assignment.
        if (v == null) throw new IllegalStateException("Fragment has no view");
        return v.findViewById(viewId);
    }
}
