/*
 * Splash screen that guides app startup by watching the shared Initialization state subject. It
 * subscribes in onResume and drops the subscription in onStop. Each state it gets shows a toast, a
 * retry dialog, the registration screen, or a station-selection button. When the subject
 * completes, MainActivity opens once at least SPLASH_TIME has passed since onCreate. The results
 * of registration and station selection are pushed back into the same subject, so the activity
 * both listens to it and feeds it. On start it also turns the screen on and asks to dismiss the
 * keyguard.
 */
package com.calravel.activity;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.configuration.SettingsProvider;
import com.calravel.pra.initialization.Initialization;
import com.calravel.pra.registration.app.RegistrationActivity;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.utils.DrawableCache;
import com.calravel.utils.LogUtils;
import com.calravel.utils.SavedValues;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.Subject;

public class InitialActivity extends BaseActivity {

    private static final String TAG = "InitialActivity";

    /**
     * Minimum time the splash stays visible, counted from mStartingTime.
     */
    private static final long SPLASH_TIME = TimeUtils.seconds(1);

    public static final String EXTRA_STARTER_DATA = App.keys.extra("STARTER_DATA");

    /**
     * Request codes that onActivityResult uses to tell the two child screens apart.
     */
    private static final int SELECT_FAVORITE_STATION_CODE = 1;
    private static final int REGISTER_CODE = 2;

    private ImageView mSplashImageView;

    private ProgressBar mProgressBar;
    private Button mSelectStation;

    private long mStartingTime;
    /**
     * One listener is reused for every subscription. It holds only the latest Disposable.
     */
    private AppInitListener initListener = new AppInitListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        turnScreenOnAndKeyguardOff();

        setContentView(R.layout.splash_screen);
        setChildSecurityCheckEnabled(false);

        isStarting = true;

        mSplashImageView = (ImageView) findViewById(R.id.splashImageView);
        mProgressBar = findViewById(R.id.progress_bar);
        mSelectStation = findViewById(R.id.selectFavoriteButton);
        mStartingTime = System.currentTimeMillis();
    }

    void turnScreenOnAndKeyguardOff() {
        // From API 27 the activity's own show-when-locked and turn-screen-on methods are used.
        // Older versions use the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Dismissing the keyguard needs API 26. No callback is given, so the result is not
        // observed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyguardManager.requestDismissKeyguard(this, null);
        }
    }

    /**
     * Undoes turnScreenOnAndKeyguardOff, split by API level in the same way.
     */
    void turnScreenOffAndKeyguardOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        subscribeToAppInitializer();
    }

    @Override
    protected void onStop() {
        unsubscribeFromAppInitializer();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the splash image again after a configuration change.
        mSplashImageView.setImageResource(R.drawable.splash_screen_bg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When registration succeeds, a new device is recorded in metrics. Basic auth is installed
        // from the saved login if the user is authorized. Completing the subject then leads to
        // onComplete and on to MainActivity.
        if (requestCode == REGISTER_CODE) {
            if (resultCode == RESULT_OK) {
                App.ctx().metrics().newDevice();

                if (getModel().isRbmUserAuthorized()) {
                    Httpx.installBasicAuthenticator(SavedValues.getUserLogin(), SavedValues.getUserPassword());
                }
                initialization().onComplete();
            } else {
                LogUtils.d(TAG, "Registration canceled");
                // Cancelling registration closes the splash screen.
                finish();
            }

        } else if (requestCode == SELECT_FAVORITE_STATION_CODE) {
            // A station was chosen, so the progress bar returns and RESTART_BRANDED restarts
            // initialization. Any other result leaves the button visible so the user can try
            // again.
            if (resultCode == RESULT_OK) {
                mProgressBar.setVisibility(View.VISIBLE);
                mSelectStation.setVisibility(View.GONE);
                initialization().onNext(Initialization.State.RESTART_BRANDED);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void subscribeToAppInitializer() {
        // Events are delivered on the main thread because the handlers change views and start
        // activities. Each subscribe passes a new Disposable to onSubscribe, and that disposes the
        // previous one.
        initialization().observeOn(AndroidSchedulers.mainThread()).subscribe(initListener);
    }

    private void unsubscribeFromAppInitializer() {
        // Disposing in onStop stops state handling while the screen is hidden. onResume subscribes
        // again.
        initListener.unsubscribe();
    }

    /**
     * Goes through the live stations looking for the id stored in settings. Returns the first
     * match, or null if none matches.
     */
    public static Station getFavoriteStationInfo() {
        Station favoriteStation = null;
        for (Station station : App.ctx().model().getLiveStations()) {
            if (station.getId() == SettingsProvider.getInstance().getStationId()) {
                favoriteStation = station;
                break;
            }
        }
        return favoriteStation;
    }

    void showConnectionProblemMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.no_network_title));
        builder.setMessage(getString(R.string.no_network_description));
        // The dialog cannot be dismissed, so the user must pick Exit, which closes the app, or
        // Retry, which pushes RETRY into the subject.
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.initial_activity_exit), (dialog, which) -> App.close());
        builder.setPositiveButton(getString(R.string.initial_activity_retry), (dialog, which) -> initialization().onNext(Initialization.State.RETRY));
        builder.create().show();
    }

    void startNonBranded() {
        mSelectStation.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        // The button opens the primary station picker. Its result comes back as
        // SELECT_FAVORITE_STATION_CODE.
        mSelectStation.setOnClickListener(view -> startActivityForResult(AddStationActivity.getIntentSelectPrimaryStation(InitialActivity.this), SELECT_FAVORITE_STATION_CODE));
    }

    void startRegistration() {
        startActivityForResult(new Intent(this, RegistrationActivity.class), REGISTER_CODE);
    }

    void startDelayedMainActivity() {
        // Waits only for what is left of the splash time. For example, 300 ms elapsed gives a 700
        // ms delay, and 1500 ms elapsed gives no delay.
        long elapsed = System.currentTimeMillis() - mStartingTime;
        long delta = elapsed < SPLASH_TIME ? (SPLASH_TIME - elapsed) : 0;
        handler.postDelayed(this::startMainActivity, delta);
    }

    private void startMainActivity() {
        preloadStreamPickerIcons();
        // The extras of the intent that launched this screen are passed on as one Bundle under
        // EXTRA_STARTER_DATA. finish removes the splash from the back stack.
        startActivity(new Intent(this, MainActivity.class).putExtra(EXTRA_STARTER_DATA, getIntent().getExtras()));
        finish();
        SavedValues.increaseStartsCount();
    }

    private void preloadStreamPickerIcons() {
        // Asks DrawableCache for each live station's header logos and ImageLoader for its channel
        // logo before the main screen opens.
        for (Station station : getModel().getLiveStations()) {
            if (null != station) {
                if (null != station.getHeaderLogoUrl()) {
                    DrawableCache.fetchDrawble(station.getHeaderLogoUrl(), null);
                }
                if (null != station.getActiveHeaderLogoUrl()) {
                    DrawableCache.fetchDrawble(station.getActiveHeaderLogoUrl(), null);
                }
            }
            ImageLoader.getInstance().loadImage(station.getChannelLogo(), null);
        }
    }

    class AppInitListener implements Observer<Initialization.State> {

        private Disposable disposable;

        @Override
        public void onSubscribe(Disposable d) {
            resubscribe(d);
        }

        @Override
        public void onNext(Initialization.State state) {
            // States not listed here are ignored.
            switch (state) {
                case CONNECTION_ESTABLISHED: App.toast(getString(R.string.initial_activity_connection_is_established)); break;
                case CONNECTION_ERROR: showConnectionProblemMessage(); break;
                case SERVICE_ERROR_RETRY: App.toast(R.string.connection_error_retry); break;
                case REQUESTING_REGISTRATION: startRegistration(); break;
                case REQUESTING_STATION_SELECTION: startNonBranded(); break;
            }
        }

        @Override
        public void onError(Throwable e) {
            // An error only shows a toast. The screen stays open and does not retry.
            App.toast(getString(R.string.initial_activity_error_occurred));
        }

        @Override
        public void onComplete() {
            startDelayedMainActivity();
        }

        void unsubscribe() {
            if (disposable != null) {
                disposable.dispose();
            }
        }

        /**
         * The old subscription is disposed before the new one is stored, so at most one
         * subscription stays active.
         */
        private void resubscribe(Disposable disposable) {
            unsubscribe();
            this.disposable = disposable;
        }
    }

    /**
     * Shared state subject from the app context. This activity subscribes to it and also pushes
     * RETRY, RESTART_BRANDED and completion into it.
     */
    private Subject<Initialization.State> initialization() {
        return App.ctx().getInitialization().getState();
    }
}
