/*
 * Sets up the process-wide application object. A static block configures the backend client and
 * RxJava's global error handler. onCreate then builds caches, HTTP and player settings, analytics,
 * the image loader, alarms, the model, now-playing and notification objects in a fixed order,
 * starts a foreground service and tracks whether the process is visible. Other code reaches these
 * objects through the static ctx() and the AppComponents accessors, which return fields filled in
 * onCreate, so they return null before onCreate has run or if it returns early. Static helpers
 * build user agent strings, post toasts to the main thread, build intent key names, check
 * connectivity and accessibility, and close or restart the app through a local broadcast and a
 * process exit.
 */
package com.calravel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.annimon.stream.Exceptional;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.android.app.BaseApp;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.Arrays;
import com.calravel.commons.lang.LangUtils;
import com.calravel.component.UnderwritingManager;
import com.calravel.configuration.SettingsProvider;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.AppComponents;
import com.calravel.model.MetricsModel;
import com.calravel.model.Model;
import com.calravel.model.StationUtils;
import com.calravel.model.impl.ModelFactoryAndroid;
import com.calravel.player.SbtPlayer;
import com.calravel.pma.ForegroundService;
import com.calravel.pma.StationService;
import com.calravel.pma.alarm.Alarm;
import com.calravel.pma.alarm.TimeService;
import com.calravel.pma.alarm.app.AlarmManager;
import com.calravel.pma.alarm.app.AlarmManagerContext;
import com.calravel.pra.app.cache.CacheDatabase;
import com.calravel.pra.initialization.Initialization;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.nowplaying.model.NowPlayingService;
import com.calravel.pra.nowplaying.service.NpService;
import com.calravel.pra.pbs.passport.PbsPassportManager;
import com.calravel.pra.pbs.passport.PbsPassportManagerImpl;
import com.calravel.pra.pbs.schedule.alarm.ProgramAlarmManager;
import com.calravel.pra.player.NotificationHelper;
import com.calravel.pra.player.Player;
import com.calravel.pra.player.cast.CastHelper;
import com.calravel.pra.player.service.MediaSessionHelper;
import com.calravel.rbm.RbmApi;
import com.calravel.service.StationsCacheService;
import com.calravel.utils.Resizer;
import com.calravel.utils.SavedValues;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class App extends BaseApp implements AppComponents {
	private static final String TAG = "Public Radio App";

	/**
	 * Action of the local broadcast that close() sends before it schedules any process exit.
	 */
	public static final String CLOSE_APPLICATION_EVENT = "close-application-event";
	public static final String ERROR_EVENT = "error-event";
	public static final String ERROR_OBJECT = "error-object";
	public static final String ERROR_DESTINATION = "error-destination";

	public enum Network { MOBILE, WIFI, UNKNOWN }

	private CacheDatabase mCacheDb;
	/**
	 * Guava's memoize builds the manager on the first pbsCove() call and returns that same
	 * instance afterwards, so nothing is created until it is asked for.
	 */
	private final Supplier<PbsPassportManager> mCoveManagerSupplier = Suppliers.memoize(PbsPassportManagerImpl::new);
	private MetricsModel mMetric;
	private Model mModel;
	private NotificationHelper mPlayerNotification;
	private NowPlayingService mNowPlaying;
	private ProgramAlarmManager mProgramAlarmManager;
	private Alarm alarm;
	private MediaSessionHelper mediaSessionHelper;
	private final NpService npService = new NpService();
	/**
	 * Package-private so getAudioService() can read it directly; it holds null until onCreate
	 * creates the player.
	 */
	Player player;

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		RbmApi.config.baseUrl = BuildConfig.BACKEND_URL;
		// The lambda runs on each use, not here, so a missing station group id throws at request
		// time rather than at class load.
		RbmApi.config.brandStationIdSupplier = () -> StationService.getStationGroupId().orElseThrow();
		RbmApi.config.crashReporter = GoogleServices::reportCrash;
		// Installed once per process, before any instance exists, so errors that RxJava cannot
		// deliver to a subscriber end up here instead of crashing the process.
		RxJavaPlugins.setErrorHandler(e -> {
				// Unwraps the wrapper so the checks below and the crash report see the real cause.
				if (e instanceof UndeliverableException)
					e = e.getCause();
				Log.w(TAG, "Undeliverable exception received", e);
				// Interruptions are only logged, not reported as crashes; any other error goes to
				// the crash reporter.
				if (e instanceof InterruptedException)
					return;
				if (e instanceof InterruptedIOException)
					return;
				GoogleServices.reportCrash(e);
			});
	}

	private final Initialization initialization = new Initialization();
	private StationsCacheService stationService;

	/**
	 * Casts the BaseApp singleton, so it assumes the registered application class is App.
	 */
	public static App ctx() {
		return (App)BaseApp.getInstance();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// When this returns true, the rest of setup is skipped and every field set below stays
		// null.
		if (installingLeakCanary()) return;

		mCacheDb = CacheDatabase.get(this);
		// Set before any client or player is built so their requests carry this user agent; the
		// read timeout 30000L is 30 seconds.
		Httpx.Config.GLOBAL.userAgent = getUserAgent();
		Httpx.Config.GLOBAL.readTimeout = 30000L;
		// Runs before the first network request; a missing or unrepairable Play Services is only
		// logged and setup goes on.
		installProviders();
		stationService = new StationsCacheService(getSettings().getCredentialsProvider());

		SbtPlayer.CONFIG.setYoutubeDevKey(getString(R.string.youtubeDeveloperKey));
		SbtPlayer.CONFIG.setUserAgent(App.getUserAgent());
		if (CastHelper.isEnabled())
			SbtPlayer.CONFIG.useCastRemoteFlag = true;


		String flurryKey = getResources().getString(R.string.flurryAPIKey);
		// Analytics starts only when the key resource is non-empty.
		if (LangUtils.isNotEmpty(flurryKey)) {
			new FlurryAgent.Builder().withLogEnabled(true).build(this, flurryKey);
		}

		mMetric = new Metrics(this);
		SavedValues.setContext(this);

		initImageLoader();
		final AlarmManagerContext amc = AlarmManagerContext.getSharedInstance(this);
		// The manager is keyed by this class and the name "ProgramManager" and is handed to
		// ProgramAlarmManager.
		final AlarmManager alarmman = amc.createManager(this.getClass(), "ProgramManager");
		mProgramAlarmManager = new ProgramAlarmManager(this, alarmman);


		mModel = new ModelFactoryAndroid(this).create();
		timeService = new TimeService(this);

		mPlayerNotification = new NotificationHelper(this);
		mNowPlaying = new NowPlayingService(this);
		underwritingManager = new UnderwritingManager();

		// refresh the station list once a day
		autoRefreshService = Observable.interval(1, TimeUnit.DAYS).subscribe(aLong -> Exceptional
			.of(StationUtils::updateStations)
			.ifPresent(stations -> sendLocalBroadcast(new Intent("skyblue.StationInfoUpdateBroadcast")))
			.ifException(e -> Log.i(TAG, "Error during daily stations update")),
			e -> Log.i(TAG, "Error scheduling daily station update", e));

		alarm = new Alarm();
		alarm.register(this);
		// Registration comes first so the alarm is bound to this context before its locks are
		// acquired.
		alarm.acquireLocks();

		Twitter.initialize(new TwitterConfig.Builder(this)
				.logger(new DefaultLogger(Log.DEBUG))
				.twitterAuthConfig(new TwitterAuthConfig(
						getString(R.string.twitterConsumerKey),
						getString(R.string.twitterConsumerSecret)))
				.debug(true)
				.build());

		// Created after the notification helper and before MediaSessionHelper, which takes this
		// player as an argument.
		player = Player.create(ctx());
		// The widget follows the player's play, pause and stop (it shows no timeline).
		mPlayerNotification.getPresenter().onViewLifecycleStart();
		mPlayerNotification.getPresenter().listenToTimelineChange(false);

		initialization.registerActivityOnCreateListener(this);

		// A failed start is swallowed so the rest of onCreate still runs.
		startForegroundService();

		mediaSessionHelper = new MediaSessionHelper(this, player);

		// ProcessLifecycleOwner reports the process as a whole, so visible stays true while any
		// activity is started and turns false only after the last one stops.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
			@Override
			public void onStart(@NonNull LifecycleOwner owner) {
				App.this.setVisible(true);
			}

			@Override
			public void onStop(@NonNull LifecycleOwner owner) {
				App.this.setVisible(false);
			}
		});
	}

	@Override public void onTerminate() {
		// Stops the daily station refresh subscribed in onCreate; Observable.interval first emits
		// only after a full day, not at startup.
		autoRefreshService.dispose();
		super.onTerminate();
	}

	public CacheDatabase cacheDb() {
		return mCacheDb;
	}

	public NotificationHelper notification() {
		return mPlayerNotification;
	}

	private TimeService timeService;
	/**
	 * Reads the field through ctx() rather than this, so it returns the singleton's service
	 * whichever App reference it is called on.
	 */
	public TimeService getTimeService() { return ctx().timeService; }

	public Alarm getAlarm() { return alarm; }

	public boolean isForeground() {
		final RunningAppProcessInfo myProcess = new RunningAppProcessInfo();
		// The platform fills myProcess in place; only its importance is read.
		ActivityManager.getMyMemoryState(myProcess);
		// Both foreground and merely visible count as foreground, so a process showing a partly
		// covered activity is not treated as background.
		return myProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
		       myProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	public boolean isBackground() { return ! isForeground(); }

	private void installProviders() {
		try {
			ProviderInstaller.installIfNeeded(this);
		} catch(GooglePlayServicesRepairableException e) {
			Log.e(TAG, "Can't repair Google Play Service", e); //FIXME show repair dialog
		} catch(GooglePlayServicesNotAvailableException e) {
			Log.e(TAG, "Google Play Services not available.", e);
		}
	}

	public static String getUserAgentAppFlavor() {
		return MessageFormat.format("{0}/{1} ({2}; {3} {4})",
				getUserAgentSegment(),
				getApplicationVersion(),
				Build.MODEL, "Android", Build.VERSION.RELEASE); //example: wlrh/4.0.3 (HTC Desire X; Android 4.0.3) 
	}

	public static String getUserAgent() {
		// The system http.agent property comes first and the app part follows after one space; if
		// the property is null, the result starts with that space.
		return Strings.nullToEmpty(System.getProperty("http.agent")) + " " + getUserAgentAppFlavor();
	}

	private static String getUserAgentSegment() {
		final String specString = Res.str(R.string.app__user_agent_segment);
		// An empty resource string falls back to the build flavor, so the segment is never the
		// empty resource value.
		return specString.isEmpty() ? BuildConfig.FLAVOR : specString;
	}

	public String getDeviceInstallationId() {
		return getGuid();
	}
	
	public static String getApplicationName() { return ctx().getString(R.string.app_name); }
	public static String getApplicationVersion() {
		try {
			// Flags 0 ask only for basic package data; if the package is not found, the version is
			// "" and the user agent gets an empty version slot.
			PackageInfo pInfo = ctx().getPackageManager().getPackageInfo(ctx().getPackageName(), 0);
			return pInfo.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private boolean visible;

	public boolean isVisible() { return visible; }

	void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Deprecated
	public static StationsCacheService getStationsService() {
		return ctx().stationService();
	}

	public static SettingsProvider getSettings() {
		return SettingsProvider.getInstance();
	}

	public static void toast(final CharSequence message) {
		// Logged on the calling thread; the toast itself is shown later on the main thread, so
		// this can be called from any thread.
		Log.d(TAG, "App.toast(\"" + message + "\")");
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx(), message, Toast.LENGTH_LONG).show());
	}

	public static void toast(int fmt, Object... args) {
		// fmt is a string resource id whose placeholders are filled from args by
		// Context.getString.
		toast(ctx().getString(fmt, args));
	}

	private void initImageLoader() {
		// Each image fades in over 500 ms, its view is cleared before loading, and it is cached
		// both in memory and on disk.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.displayer(new FadeInBitmapDisplayer(500))
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		// Two loader threads, a 100 MB disk cache and a 10 MB weak memory cache; bitmaps are
		// decoded at up to 800 by 800 for memory and only one size per image is kept there.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration
				.Builder(this)
				.threadPoolSize(2)
				.diskCacheSize(LangUtils.units.MB(100))
				.denyCacheImageMultipleSizesInMemory()
				.memoryCacheExtraOptions(800, 800)
				.memoryCache(new WeakMemoryCache())
				.memoryCacheSize(LangUtils.units.MB(10))
				.defaultDisplayImageOptions(defaultOptions)
				.imageDownloader(new Resizer.CustomImageDownloader(this))
				.build();

		ImageLoader.getInstance().init(config);
		// Turns off the image loader's own log output.
		L.writeLogs(false);
	}

	public static final class keys {
		public static String action(String a) {
			// For example, action("PLAY") gives APPLICATION_ID followed by ".intent.action.PLAY";
			// extra() builds names the same way with ".intent.extra.".
			return BuildConfig.APPLICATION_ID + ".intent.action." + a;
		}
		public static String extra(String e) {
			return BuildConfig.APPLICATION_ID + ".intent.extra." + e;
		}
	}

	public ProgramAlarmManager getProgramAlarmManager() {
		return mProgramAlarmManager;
	}

	@Override public Model model() { return mModel; }
	@Override public MetricsModel metrics() { return mMetric; }

	@Override
	public NowPlayingService nowPlaying() {
		return mNowPlaying;
	}

	@Override
	public PbsPassportManager pbsCove() {
		return mCoveManagerSupplier.get();
	}

	@Override
	public StationsCacheService stationService() {
		return stationService;
	}

	@Override
	public Player player() {
		return player;
	}

	private UnderwritingManager underwritingManager;
	public UnderwritingManager getUnderwritingManager() { return underwritingManager; }

	private Disposable autoRefreshService;


	public NpService nowPlayingLiveData() {
		return npService;
	}

	public Initialization getInitialization() {
		return initialization;
	}

	private void startForegroundService() {
		try {
			// startService throws IllegalStateException when the platform refuses to start a
			// service while the app is in the background.
			startService(new Intent(this, ForegroundService.class));
		} catch (IllegalStateException 	e) {
			// ignored
		}
	}


	/**
	 * Process-wide singleton for the player service.
	 */
	@Deprecated
	public static Player getAudioService() {
		return ctx().player;
	}

	private static long toPositiveLong(int n) {
		return n >= 0 ? n : (long)Integer.MAX_VALUE - n;
	}

	public static void restart(final Boolean...finishCurrent) {
		// The vararg array gives optional flags: index 1 decides the toast and index 0 is passed
		// to close as its exit flag, with true as the fallback for each.
		if (Arrays.getElement(finishCurrent, 1, true))
			toast("Restarting...");
		close(Arrays.getElement(finishCurrent, 0, true));
		// InitialActivity starts 750 ms later on a timer thread; NEW_TASK is needed because the
		// application context, not an activity, starts it.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Intent mStartActivity = new Intent(ctx(), InitialActivity.class);
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx().startActivity(mStartActivity);
			}
		}, 750);
	}
	public static void restart(final Context context) {
		// Uses the package's launcher intent rather than a fixed activity class.
		Intent mStartActivity = context.getPackageManager()
			.getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Ctx.activity(context);
		// Finishes every activity of the current task before relaunching, when the context belongs
		// to an activity.
		if (activity != null)
			activity.finishAffinity();
		context.startActivity(mStartActivity);
		// Ends the JVM right after the start request, so the relaunched activity comes up in a
		// fresh process.
		Runtime.getRuntime().exit(0);
	}

	public static void close(final Boolean... Timeout) {
		ctx().sendLocalBroadcast(new Intent(CLOSE_APPLICATION_EVENT));
		// The no-argument Handler binds to the calling thread's Looper, so with the flag on (the
		// fallback) this must be called on a thread that has one; the process exits 1000 ms later.
		if (Arrays.getElement(Timeout, 0, true)) new Handler().postDelayed(() -> Runtime.getRuntime().exit(0), 1000);
	}

	public static boolean isDeviceOnline() {
		final ConnectivityManager cm = (ConnectivityManager)ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts a network that is still connecting as online; a null active network means
		// offline.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting(); // test for connection
	}


	public static boolean isAccessibilityWithTouchEnabled() {
		final AccessibilityManager accessibilityEnabled =
				(AccessibilityManager) ctx().getSystemService(Context.ACCESSIBILITY_SERVICE);
		// With no accessibility service available, this reports true, as if touch exploration were
		// on.
		if (accessibilityEnabled == null) { return true; }
		// Both accessibility and touch exploration must be on; accessibility alone gives false.
		return accessibilityEnabled.isEnabled() && accessibilityEnabled.isTouchExplorationEnabled();
	}

	public MediaSessionHelper getMediaSessionHelper() {
		return mediaSessionHelper;
	}
}
