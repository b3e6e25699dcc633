/*
 * Shared base for the app's activities. It locks phones to portrait, finishes on a local
 * close-application broadcast, pairs analytics session starts and ends, and runs the child
 * security check while resumed. The static flags isAppWentToBg, isWindowFocused and isBackPressed
 * are shared by every activity. onStop records a background time unless a window still has focus,
 * and the next onStart of any activity redirects to MainActivity when that time is older than
 * RETURN_TO_HOME_TIME.
 */
package com.calravel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.InitialActivity;
import com.calravel.activity.MainActivity;
import com.calravel.commons.android.app.FrameworkActivity;
import com.calravel.commons.lang.LangUtils;
import com.calravel.helpers.ChildSecurityHelper;
import com.calravel.messaging.MessagingUtils;
import com.calravel.model.ChildSecurity;
import com.calravel.model.MetricsModel;
import com.calravel.model.Model;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.service.StationsCacheService;
import com.calravel.utils.SavedValues;

import java.util.List;

@SuppressLint("Registered")
public abstract class BaseActivity extends FrameworkActivity implements ChildSecurityHelper.OnChildSecurityUnlock,
        ChildSecurity.OnChildSecurityCheck {
    private static final String TAG = "BaseActivity";

    // Used to control Background/Foreground detection
    public final static long RETURN_TO_HOME_TIME = TimeUtils.hours(2);
    /**
     * Set by applicationDidEnterBackground and cleared by the next applicationWillEnterForeground,
     * so the elapsed-time check runs once per trip to the background.
     */
    public static boolean isAppWentToBg = false;
    /**
     * Updated on every focus change. While it is true, onStop counts as a move between activities
     * rather than as going to the background.
     */
    public static boolean isWindowFocused = false;
    /**
     * Set by a back press so that the focus loss that follows is still treated as focused.
     */
    public static boolean isBackPressed = false;
    /**
     * Created with the activity, so it is bound to the looper of the thread that constructs it.
     */
    protected Handler handler = new Handler();

    // Globals
    protected boolean isStarting;

    /* Broadcast receiver for local messages */
    private final BroadcastReceiver closeApplicationReceiver = new CloseApplicationReceiver();

    /**
     * Assigned in onCreate and used by onResume and onPause, so it must not be read before
     * onCreate runs.
     */
    private ChildSecurity mChildSecurity;
    /**
     * When a subclass turns this off before onResume, no listener is added and no unlock dialog is
     * shown.
     */
    private boolean mChildSecurityCheckEnabled = true;

    @CallSuper
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets, as given by the isTablet resource, may rotate; all other devices are fixed to
        // portrait unless a subclass overrides isAllowedToRotate.
        if (!isAllowedToRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Every live activity finishes when a close-application-event intent is sent through
        // sendLocalBroadcast; onDestroy removes the registration.
        registerLocalReceiver(closeApplicationReceiver, new IntentFilter("close-application-event"));
        mChildSecurity = getModel().getChildSecurity();
        App.ctx().metrics().notificationAvailabilityCheck();
        // When the activity was opened from a push notification, reports the open with that
        // notification's id, title and body.
        MessagingUtils.getFcmNotificationExtras(getIntent())
                .ifPresent(extras -> metrics().analytics().notificationOpen(extras.id, extras.title, extras.body));
    }

    @Override
    @CallSuper
    protected void onStart() {
        // Sessions are started only when a non-empty Flurry key is configured. onStop checks the
        // same key, so every start is paired with an end.
        if (LangUtils.isNotEmpty(getResources().getString(R.string.flurryAPIKey))) {
            FlurryAgent.onStartSession(this);
        }
        applicationWillEnterForeground(this);
        super.onStart();
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        if (mChildSecurityCheckEnabled) {
            // The listener is held only while resumed, so lock events reach just the visible
            // activity. If the lock is already active, the unlock dialog is shown at once.
            mChildSecurity.addListener(this);
            if (mChildSecurity.isActivated()) {
                onViolateChildSecurity();
            }
        }
    }

    @Override
    @CallSuper
    protected void onPause() {
        if (mChildSecurityCheckEnabled) {
            mChildSecurity.removeListener(this);
        }
        super.onPause();
    }

    @Override
    @CallSuper
    protected void onStop() {
        if (LangUtils.isNotEmpty(getResources().getString(R.string.flurryAPIKey))) {
            FlurryAgent.onEndSession(this);
        }
        // Records the background time only when no app window has focus; see onWindowFocusChanged.
        applicationDidEnterBackground();
        super.onStop();
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLocalReceiver(closeApplicationReceiver);
    }

    @CallSuper
    @Override
    public void onBackPressed() {
        isBackPressed = true;
        super.onBackPressed();
    }

    @Override
    @CallSuper
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tints each action bar icon in place by multiplying it with the actionbar_icons color;
        // items with no icon are skipped.
        int actionbarIconsColor = getResources().getColor(R.color.actionbar_icons);
        //color menu items in ActionBar
        for (int i = 0, count = menu.size(); i < count; i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.setColorFilter(actionbarIconsColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @CallSuper
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button. Every other item returns false,
        // leaving it to subclasses.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    @CallSuper
    public void onWindowFocusChanged(boolean hasFocus) {
        isWindowFocused = hasFocus;
        // A back press makes the window lose focus just before onStop. Counting that loss as
        // focused keeps the navigation from being recorded as a trip to the background, and the
        // flag is reset so it applies only once.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    @CallSuper
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException. The
        // exception is logged and swallowed, so a second unregister does not crash.
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "#unregisterReceiver(receiver={" + receiver + "}) throws IllegalArgumentException"
                    + ", message=" + e.getMessage(), e);
        }
    }

    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void registerLocalReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    public void unregisterLocalReceiver(BroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // The override configuration is not applied on API 21-25
        } else {
            super.applyOverrideConfiguration(overrideConfiguration);
        }
    }

    public StationsCacheService getStationsService() {
        return App.ctx().stationService();
    }

    protected static MetricsModel metrics() {
        return App.ctx().metrics();
    }

    /**
     * InitialActivity never triggers the redirect. For any other activity, MainActivity is started
     * when the gap since the saved background time exceeds RETURN_TO_HOME_TIME. Example: with a
     * two-hour limit, leaving three hours ago redirects and leaving one hour ago does not.
     */
    public static void applicationWillEnterForeground(Activity activity) {
        if (isAppWentToBg) {
            isAppWentToBg = false;
            if (!(activity instanceof InitialActivity)) {
                // check that threshold
                if (System.currentTimeMillis() - SavedValues.getGoToBackgroundTime() > RETURN_TO_HOME_TIME) {
                    final Context context = App.ctx();
                    final Intent intent = new Intent(context, MainActivity.class);
                    // NEW_TASK is needed because the start comes from the application context, not
                    // an activity. CLEAR_TOP removes activities above an existing MainActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
            }
        }
    }

    public static void applicationDidEnterBackground() {
        if (!isWindowFocused) {
            isAppWentToBg = true;
            SavedValues.setGoToBackgroundTime(System.currentTimeMillis());
        }
    }

    public final Station getStationInfoByIndex(int index) {
        List<Station> stations = getModel().getLiveStations();
        // Returns null when index is at or past the end of the list; for example, index 3 with
        // three live stations gives null.
        return index < stations.size() ? stations.get(index) : null;
    }

    protected boolean isAllowedToRotate() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    public void onViolateChildSecurity() {
        // Passes this activity as the listener, so unlocking or cancelling calls back into the two
        // methods below.
        ChildSecurityHelper.show(this, this);
    }

    @Override
    public void onChildSecurityUnlockSuccess() {
        App.toast(getString(R.string.pbs__dialog_child_security_content_unlocked));
    }

    @Override
    public void onChildSecurityUnlockCancel() {
        // Cancelling the unlock finishes this activity instead of leaving it open.
        finish();
    }

    // =============== This methods is just a shorthand to avoid calling App.ctx ===========

    public Model getModel() {
        return App.ctx().model();
    }

    protected void setChildSecurityCheckEnabled(boolean childSecurityCheckEnabled) {
        mChildSecurityCheckEnabled = childSecurityCheckEnabled;
    }

    class CloseApplicationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    public AppCompatActivity getActivity() {
        return this;
    }
}
