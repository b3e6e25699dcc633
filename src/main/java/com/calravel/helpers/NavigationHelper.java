/*
 * Makes a header logo act as a home button: a click switches to LiveFragment when the view is
 * hosted in MainActivity, and calls App.restart for any other host.
 */
package com.calravel.helpers;

import android.content.Context;
import android.view.View;

import com.calravel.App;
import com.calravel.activity.MainActivity;
import com.calravel.fragments.LiveFragment;
import com.calravel.pma.app.navigation.NavigationRequest;

public class NavigationHelper {
    public static void setupHeaderLogo(View root, int logoId) {
        root.findViewById(logoId).setOnClickListener(v -> {
            Context context = v.getContext();
            if (context instanceof MainActivity) {
                ((MainActivity) context).switchMenuFragment(NavigationRequest.fromFragmentClassName(LiveFragment.class.getName()));
            } else {
                App.restart(false, false);
            }
        });
    }
}
