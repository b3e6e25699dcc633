/*
 * Hosts the app's main screen: a left navigation drawer holding the menu fragment, plus a content
 * area whose fragment is swapped by switchContent and kept across recreation under the "mContent"
 * key. onCreate builds the drawer and its toolbar icon, then runs the start-up checks: the
 * tutorial on first start, the streams-updated notice, the update check, the rate-app prompt,
 * migration, and any link options passed in from InitialActivity. The rate-app prompt's state
 * lives entirely in SavedValues: the stored version, a show counter capped at
 * RATE_DIALOG_MAX_SHOW_COUNT, and a last-shown time. Back presses close the drawer, then return to
 * LiveFragment, then need a second press within two seconds to exit.
 */
package com.calravel.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.annimon.stream.Optional;
import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.app.BaseFragment;
import com.calravel.commons.android.app.Res;
import com.calravel.fragments.LiveFragment;
import com.calravel.fragments.MenuFragment;
import com.calravel.model.StationUtils;
import com.calravel.pma.app.navigation.NavigationRequest;
import com.calravel.pra.app.notifications.NotificationSettings;
import com.calravel.pra.migration.app.MigrationHelper;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.utils.DialogUtils;
import com.calravel.utils.SavedValues;
import com.calravel.utils.UpdateChecker;
import com.calravel.utils.UrlUtils;


public class MainActivity extends BaseActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	// Maximum number of times the rate dialog is shown
	private static final int RATE_DIALOG_MAX_SHOW_COUNT = 2;

	/**
	 * Fragment currently shown in the content frame; it is saved and restored under "mContent" and
	 * checked by onBackPressed.
	 */
	private Fragment content;
	public MenuFragment menuFragment;
	/**
	 * Set by the first back press on LiveFragment and cleared after 2000 ms or on resume, so only
	 * a second press inside that window exits.
	 */
	public boolean mWaitingForSecondAttempt;

    private ActionBarDrawerToggle mDrawerToggle;
	private FrameLayout mDrawerLeftSlider;

    DrawerLayout mDrawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this runs ahead of
		// super.onCreate and setContentView.
		setChildSecurityCheckEnabled(false);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// If the base activity's creation already finished the activity, skip building the UI and
		// the start-up checks.
		if (isFinishing()) {
			return;
		}

        setContentView(R.layout.content_frame);

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerLeftSlider = findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.LEFT);

		menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menu);

		Resources resources = getResources();

		final Drawable navIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_action_menu, getTheme());
		if (navIcon != null) {
			navIcon.setColorFilter(resources.getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
		}

		final Drawable backIcon = ResourcesCompat.getDrawable(resources, R.drawable.abc_ic_ab_back_material, getTheme());
		if (backIcon != null) {
			// mutate() gives this drawable its own state, so the color filter does not tint other
			// users of the same resource.
			backIcon.mutate().setColorFilter(resources.getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
		}

		// The toolbar indicator is swapped by hand: the menu icon while the drawer is closed, the
		// back arrow while it is open, and the options menu is rebuilt on each change.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				setHomeAsUpIndicator(navIcon);
                MainActivity.this.supportInvalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				setHomeAsUpIndicator(backIcon);
                MainActivity.this.supportInvalidateOptionsMenu();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// With the built-in indicator disabled, the toggle shows navIcon as set here.
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		mDrawerToggle.setHomeAsUpIndicator(navIcon);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Restores the content fragment saved by onSaveInstanceState under the same key.
		if (savedInstanceState != null)
			content = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");

		boolean showTutorial = resources.getBoolean(R.bool.showTutorial);

		if (SavedValues.isFirstStart() && showTutorial) {
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
		}

		if (StationUtils.isStreamsChanged) {
			DialogUtils.showInfoDialog(this, getString(R.string.streams_updated));
			// The flag is cleared so the notice appears once per change rather than on every
			// start.
			StationUtils.isStreamsChanged = false;
		}

		UpdateChecker checker = new UpdateChecker(getPackageName(), this);
		checker.checkVersion();

		boolean appRate = resources.getBoolean(R.bool.rateApp);
		if (appRate) validateRateAppDialog();

		MigrationHelper.check(this);

		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra(InitialActivity.EXTRA_STARTER_DATA);
		handleStartingOptions(bundle);

		NotificationSettings.checkDeviceNotificationSettings(this);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Aligns the toggle's indicator with the drawer state once the views have been restored.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWaitingForSecondAttempt = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", content);
	}

	/**
	 * On the first start after the stored version differs from the installed versionName, this
	 * only records the new version and resets the counter and timer, so the prompt is never shown
	 * on that start. On later starts with the same version, the start-count rule decides.
	 */
	private void validateRateAppDialog() {
		String appVersion = SavedValues.getAppVersion();
		String currentVersion = "";

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (appVersion.equalsIgnoreCase(currentVersion)) {
			// Show dialog by count of starts
			showRateAppDialogIfStartsCountIsOk();
		} else {
			SavedValues.setAppVersion(currentVersion);
			SavedValues.setRateDialogCounter(0);
			SavedValues.setRateDialogLastShowTime(System.currentTimeMillis());
		}
	}

	private void showRateAppDialogIfTimeIsOk() {
		if (SavedValues.getRateDialogCounter() < RATE_DIALOG_MAX_SHOW_COUNT) {
			long showPeriod = TimeUtils.days(7);
			long lastShowTime = SavedValues.getRateDialogLastShowTime();
			long nowTime = System.currentTimeMillis();

			if ((nowTime - lastShowTime) > showPeriod) {
				SavedValues.setRateDialogLastShowTime(System.currentTimeMillis());
				SavedValues.setRateDialogCounter(SavedValues.getRateDialogCounter() + 1);
				showRateAppDialog();
			}
		}
	}

	/**
	 * Each show raises the bar by another threshold step. If the threshold were 10: with the
	 * counter at 0 the prompt needs more than 10 starts, at 1 it needs more than 20, and at 2 the
	 * cap stops it. The counter rises before the dialog shows, so answering "not now" still uses
	 * up one of the shows.
	 */
	private void showRateAppDialogIfStartsCountIsOk() {
		int rateDialogCurrentCount = SavedValues.getRateDialogCounter();
		int startsCount = SavedValues.getStartsCount();
		int maxStarts = Res.intg(R.integer.rateApp_starts_threshold);
		int currentMaxStarts = maxStarts * (rateDialogCurrentCount + 1);

		if (rateDialogCurrentCount < RATE_DIALOG_MAX_SHOW_COUNT
				&& startsCount > currentMaxStarts) {
			SavedValues.setRateDialogLastShowTime(System.currentTimeMillis());
			SavedValues.setRateDialogCounter(rateDialogCurrentCount + 1);
			showRateAppDialog();
		}
	}

	private void showRateAppDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final String title = getResources().getString(R.string.rate_app_dialog_title);
		builder.setTitle(title);

		final String description = getResources().getString(R.string.rate_app_dialog_description);
		builder.setMessage(description);

		builder.setCancelable(false);

		String rateAppString = getString(R.string.rate_app_select_rate_app);
		// Rating pushes the counter to the cap so the prompt stops until a version change resets
		// it.
		builder.setPositiveButton(rateAppString, (dialog, which) -> {
			disableRateDialog();
			visitGooglePlay();
		});

		String notNowString = getString(R.string.rate_app_select_not_now);
		builder.setNegativeButton(notNowString, (dialog, which) -> dialog.cancel());

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Both show checks need the counter below the cap, so setting it to the cap disables them.
	 */
	private void disableRateDialog() {
		SavedValues.setRateDialogCounter(RATE_DIALOG_MAX_SHOW_COUNT);
	}

	private void visitGooglePlay() {
		String appPackageName = getPackageName();

		try {
			// Opens the store listing through the market: scheme. If no app handles it, the
			// exception is only logged.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void handleStartingOptions(Bundle bundle) {
		if (bundle != null) {
			// Each key in the starter bundle is offered to processStarterOption. Keys the switch
			// does not name are ignored.
			for (String key : bundle.keySet()) {
				processStarterOption(key, bundle);
			}
		}
	}

	private void processStarterOption(String key, Bundle bundle) {
		switch (key) {
			case "InBrowserLink":
				// The link opens only if repairHttpUrl yields a Uri. An empty Optional does
				// nothing.
				Optional<Uri> urlOptional = UrlUtils.repairHttpUrl(bundle.getString(key));
				urlOptional.ifPresent(
						urlBrowser -> startActivity(new Intent(Intent.ACTION_VIEW, urlBrowser)));
				break;
			case "InAppLink":
				Optional<Uri> urlRaw = UrlUtils.repairHttpUrl(bundle.getString(key));
				// The in-app web view takes its title from the bundle's "gcm.notification.title"
				// entry.
				urlRaw.ifPresent(urlInApp -> WebActivity.startActivity(this, urlInApp, bundle.getString("gcm.notification.title")));
				break;
		}
	}

	public void showMenu() {
		mDrawerLayout.openDrawer(mDrawerLeftSlider);
	}

	public void closeMenu() {
		mDrawerLayout.closeDrawer(mDrawerLeftSlider);
	}

	private void toggleMenu() {
		if (mDrawerLayout.isDrawerVisible(mDrawerLeftSlider))
			mDrawerLayout.closeDrawer(mDrawerLeftSlider);
		else
			mDrawerLayout.openDrawer(mDrawerLeftSlider);
	}

	public void switchContent(BaseFragment fragment) {
		// The drawer closes 250 ms later, while the fragment replacement is committed right away.
		new Handler().postDelayed(this::closeMenu, 250);

		content = fragment;
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, fragment)
				.commit();
	}

	/**
	 * Opens the drawer first and forwards the request 300 ms later. The null check covers a layout
	 * where findFragmentById found no menu fragment.
	 */
	public void switchMenuFragment(final NavigationRequest.NrFc nr) {
		showMenu();
		new Handler().postDelayed(() -> {
			if (menuFragment != null) {
				menuFragment.switchMenuFragment(nr);
			}
		}, 300);
	}

	public void switchMenu(final NavigationRequest.NrKey key) {
		showMenu();
		new Handler().postDelayed(() -> {
			if (menuFragment != null) menuFragment.switchMenu(key);
		}, 300);
	}

	@Override
	public void onBackPressed() {

		// A back press is handled at the first level that applies: close the open drawer, else go
		// back to LiveFragment through the menu fragment, else handle the double-press exit.
		if (mDrawerLayout.isDrawerOpen(mDrawerLeftSlider)) {
			mDrawerLayout.closeDrawer(mDrawerLeftSlider);
		} else if (content.getClass() != LiveFragment.class) {
			menuFragment.switchMenuFragment(NavigationRequest.fromFragmentClassName(LiveFragment.class.getName()));
		} else {
			if (mWaitingForSecondAttempt) {
				mWaitingForSecondAttempt = false;
				App.close();
				super.onBackPressed();
			} else {
				mWaitingForSecondAttempt = true;
				new Handler().postDelayed(() -> mWaitingForSecondAttempt = false, 2000);
				Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
