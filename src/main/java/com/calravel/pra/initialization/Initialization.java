package com.calravel.pra.initialization;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.annimon.stream.Optional;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.AddStationActivity;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.android.app.DefaultActivityLifecycleCallbacks;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.configuration.SettingsProvider;
import com.calravel.model.StationUtils;
import com.calravel.pma.alarm.Alarm;
import com.calravel.pra.allegsw.membership.AllegswLoginIntegration;
import com.calravel.pra.registration.Registration;
import com.calravel.pra.registration.app.InteractorImpl;
import com.calravel.pra.registration.app.RegistrationActivity;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.data.Station;
import com.calravel.utils.SavedValues;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.reactivestreams.Publisher;

/**
 * Contains necessary logic to start the application. In case there are no user-selected station, redirects
 * user to the {@link InitialActivity}.
 */
public class Initialization {
    private static final String TAG = Initialization.class.getSimpleName();

    private static final int WAITING_FOR_WIFI_TIMEOUT = 10_000;
    private static final int LOADING_STATIONS_RETRY_ATTEMPTS = 5;
    private static final long LOADING_STATIONS_RETRY_DELAY_SEC = 5;

    public enum State {
        REQUESTING_STATION_SELECTION,
        REQUESTING_REGISTRATION,
        @Deprecated
        RESTART_BRANDED,
        RETRY,
        WAITING_FOR_CONNECTION,
        CONNECTION_ESTABLISHED,
        CONNECTION_ERROR,
        SERVICE_ERROR_RETRY,
        STARTED
    }

    private final BehaviorSubject<State> state = BehaviorSubject.create();

    /**
     * Subscribe to all {@link Activity lifecycle} events to ensure that no more than one
     * {@link Initialization} takes place
     * @param app some application to inject {@link Initialization} into
     */
    public void registerActivityOnCreateListener(App app) {
        app.registerActivityLifecycleCallbacks(new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ensureInitBefore(activity);
            }
        });
    }

    /**
     *
     * @param activity – current activity to check against and possibly modify
     *
     * Function contains some complicated logic in order to provide possibility to change {@link android.app.Activity}
     * which is used to initialize the app. This logic is kept here and is separated from the
     * {@link Initialization#processStart(Subject) method that it's really used}
     */
    public void ensureInitBefore(Activity activity) {
        // Once the state subject has completed, initialization is over and every later activity is
        // left alone.
        if (state.hasComplete()) {
            return;
        }
        if (!(activity instanceof InitialActivity)) { // there's some other activity being started now. Start initialization
            // Any activity other than the initial, registration or add-station screens is finished
            // and replaced by InitialActivity while initialization has not completed.
            if (!(activity instanceof RegistrationActivity ||
                    activity instanceof AddStationActivity ||
                    state.hasComplete())) {
                    //Check state of state subject to see if the app needs to restart
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask();
                } else {
                    activity.finish();
                }
                activity.startActivity(new Intent(activity, InitialActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }
        // A value means initialization already began, so only the first qualifying activity starts
        // processStart and the two listeners below.
        if (state.hasValue()) {
            return;
        }
        final BehaviorSubject<State> rxState = this.state; // Make a local variable final in order to be able to use in lambdas

        // STARTED is emitted before the background work begins, so a second call arriving
        // mid-initialization sees hasValue() and returns instead of starting another run.
        rxState.onNext(State.STARTED);

        Completable.fromAction(() -> processStart(rxState))
                .subscribeOn(Schedulers.io())
                .subscribe();

        // RESTART_BRANDED starts the branded station on the io scheduler (it loads stations over
        // the network) using the station id currently saved in settings.
        rxState.filter(State.RESTART_BRANDED::equals)
                .observeOn(Schedulers.io())
                .subscribe(
                        ignored -> startBranded(App.getSettings().getStationId(), rxState));

        // RETRY reruns the whole start sequence on the io scheduler, so each retry installs auth,
        // re-reads the station id and waits for the network again.
        rxState.filter(State.RETRY::equals)
                .observeOn(Schedulers.io())
                .subscribe(
                        ignored -> processStart(rxState));
    }

    /**
     * Runs the {@link Initialization} process: waits for a network connection and then starts
     * the branded station or requests a station selection
     * @param rxState Observer of the {@link Initialization#state}
     */
    private void processStart(Subject<State> rxState) {
        //Install the class's Basic Auth for API calls if the user token is still valid
        if (App.ctx().model().isRbmUserAuthorized()) {
            //If the user's token already is valid, set their auth in the Httpx part of the app
            Httpx.installBasicAuthenticator(SavedValues.getUserLogin(), SavedValues.getUserPassword());
        }

        SettingsProvider settings = App.ctx().getSettings();

        int brandStationId = getBrandStationId();
        int stationId = settings.getStationId();

        // A brand id of 0 means no branded station is configured; the saved station is then the
        // target and settings are left unchanged.
        boolean needToUpdateStation = stationId != brandStationId;
        boolean brandStationIdLoaded = brandStationId != 0;
        final int targetStationId = brandStationIdLoaded ? brandStationId : stationId;

        if (brandStationIdLoaded && needToUpdateStation) {
            settings.setStationId(brandStationId);
        }

        final Observable<Boolean> networkObservable=
                Observable.interval(0, 1, TimeUnit.SECONDS)
                        .map(ignored -> App.isDeviceOnline());

        // Emits WAITING_FOR_CONNECTION when the wait begins and CONNECTION_ESTABLISHED when the
        // first online tick arrives, polling once per second.
        Single<Boolean> connectionSingle = networkObservable.filter(connected -> connected).firstOrError()
                .doOnSubscribe(ignored -> rxState.onNext(State.WAITING_FOR_CONNECTION))
                .doOnSuccess(ignored -> rxState.onNext(State.CONNECTION_ESTABLISHED));

        // If the first check is already online, the waiting states are skipped. Either way the
        // whole wait fails after WAITING_FOR_WIFI_TIMEOUT ms, which ends in CONNECTION_ERROR.
        networkObservable.firstElement()
                .filter(connected -> connected)
                .switchIfEmpty(connectionSingle)
                .ignoreElement()
                .timeout(WAITING_FOR_WIFI_TIMEOUT, TimeUnit.MILLISECONDS)
                .subscribe(() -> {
                    // startBranded blocks on station loading and retries, so it runs here on the
                    // interval's thread; any exception it throws is reported as CONNECTION_ERROR.
                    if (brandStationIdLoaded) {
                        try {
                            startBranded(targetStationId, rxState);
                        } catch (Exception e) {
                            logError(e);
                            rxState.onNext(State.CONNECTION_ERROR);
                        }
                    } else {
                        rxState.onNext(State.REQUESTING_STATION_SELECTION);
                    }
                }, e -> {
                    logError(e);
                    rxState.onNext(State.CONNECTION_ERROR);
                });
    }

    /**
     * Checks the user/device credentials and directs the RBM SDK to the selected station
     * @param stationId station to start with
     */
    private void startBranded(int stationId, Subject<State> rxState) {

        // A failure in the daily status check is only logged and never stops startup.
        Try<Void> ensureAllegsw = Try.run(AllegswLoginIntegration::ensureUserStatusOnDaylyBasis);
        if (ensureAllegsw.isFailure()) {
            Log.e(TAG, "error checking AllegswLoginIntegration", ensureAllegsw.getException());
        }

        loadStationGroup(stationId, rxState);

        //only open registration when a registration form is returned and no alarm should play
        Try<Registration.FormConfig> registrationTry = checkRegistration();
        // Registration is requested only when the check succeeded, returned a form and no alarm is
        // pending; otherwise the state subject completes, which ends initialization for good.
        if (registrationTry.isSuccess() && registrationTry.get() != null && !Alarm.shouldPlayAlarm) {
            StationUtils.isStreamsChanged = false;
            rxState.onNext(State.REQUESTING_REGISTRATION);
        } else {
            rxState.onComplete();
        }
    }

    private Try<Registration.FormConfig> checkRegistration() {
        final Optional<Credentials> initialCredentials = App.ctx().model().registration().getCreds();
        final Try<Registration.FormConfig> formConfig = new InteractorImpl().checkLogin();
        // A successful check with no form and no stored credentials is counted as a new device.
        if (formConfig.isSuccess() && formConfig.get() == null && !initialCredentials.isPresent()) {
            App.ctx().metrics().newDevice();
        }
        return formConfig;
    }

    /**
     * Updates stations list and saves the name, which corresponds to some specific {@code stationId}
     * to the settings
     * @param stationId station to set as current
     * @param rxState which state is provided to the outer class
     */
    private void loadStationGroup(int stationId, Subject<State> rxState) {
        final AtomicInteger loadingStationsAttempts = new AtomicInteger();

         // Blocks until the station list loads. With 5 attempts, the first 4 errors each wait 5 s
         // and retry; the 5th error stops the retry stream and the Single completes without a
         // value, so blockingGet throws.
         for (Station station: Single.fromCallable(StationUtils::updateStations)
                .doOnError(ignored -> {
                    // SERVICE_ERROR_RETRY is emitted for every failure except the last, which is
                    // left to the caller's error handling.
                    if (loadingStationsAttempts.incrementAndGet() != LOADING_STATIONS_RETRY_ATTEMPTS) {
                        rxState.onNext(State.SERVICE_ERROR_RETRY);
                    }
                })
                .retryWhen(countAndWait(LOADING_STATIONS_RETRY_ATTEMPTS, LOADING_STATIONS_RETRY_DELAY_SEC, TimeUnit.SECONDS, Schedulers.newThread()))
                .blockingGet())
            if (station.getId() == stationId) {
                // Only the name of the matching station is saved; if no id matches, the name is
                // left unchanged.
                App.getSettings().setStationName(station.getName());
                break;
            }
    }

    /**
     * Method to set the default stationId according to branding
     * @return The stationId that should be used to select what Station to start with.
     */
    protected int getBrandStationId() {
        return Res.intg(R.integer.stationId);
    }

    private static Function<Flowable<Throwable>, Publisher<?>> countAndWait(int attempts, long delay, TimeUnit timeUnit, Scheduler scheduler) {
        return flowable -> flowable.takeWhile(createCounter(attempts))
                .doOnNext(Initialization::logError)
                .flatMap(createTimer(delay, timeUnit, scheduler));
    }

    private static <T> Function<T, Publisher<?>> createTimer(long delay, TimeUnit timeUnit, Scheduler scheduler) {
        return ignored -> Flowable.timer(delay, timeUnit, scheduler);
    }

    /**
     * Each counter is created once per retryWhen, so its count persists across errors: the
     * predicate is true for calls 1 through attempts-1 and false on call attempts.
     */
    private static <T> Predicate<T> createCounter(int attempts) {
        AtomicInteger attempt = new AtomicInteger();
        return ignored -> attempt.incrementAndGet() != attempts;
    }

    private static void logError(Throwable throwable) {
    }

    public Subject<State> getState() {
        return state;
    }
}
