/*
 * Shows the alarm and sleep-timer controls. In onViewCreated, the alarm and sleep_timer subviews
 * of the inflated layout are each handed to a controller. The fragment forwards onResume and
 * onPause to both controllers, which relies on view creation coming first, since the fields are
 * only set there. On activity creation it sends one user-action metric each for the alarm and
 * sleep selections and sets the action bar title and standard navigation; the options menu is
 * replaced with a blank one.
 */
package com.calravel.pma.alarm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.pra.metrics.Metrics;
import com.calravel.rbm.data.metrics.Action;

public class AlarmFragment extends BaseFragment {

    /**
     * constants
     */
    private static final String TAG = "AlarmActivity";

    /**
     * views
     */
    private AlarmController alarm;
    private SleepTimerController sleep;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        alarm = new AlarmController(view.findViewById(R.id.alarm));
        sleep = new SleepTimerController(view.findViewById(R.id.sleep_timer));
     }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Metrics.getInstance().sendMetrics(requireContext(), Action.Type.UserAction, Action.User.SelectAlarm, 1);
        Metrics.getInstance().sendMetrics(requireContext(), Action.Type.UserAction, Action.User.SelectSleep, 1);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setTitle(R.string.menu_alarm_clock_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        alarm.onResume();
        sleep.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        alarm.onPause();
        sleep.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes any items already in the menu before the blank menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.blank_menu, menu);
    }
}
