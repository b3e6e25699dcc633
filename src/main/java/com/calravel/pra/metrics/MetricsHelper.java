/*
 * Turns resumed activities and fragments into analytics screen names and passes them to the
 * metrics model's setScreenName. setupDefaultMetricScreenNameDispatcher registers application
 * lifecycle callbacks. These attach a recursive fragment callback to each created FragmentActivity
 * and dispatch on every activity or fragment resume. Names are looked up in two static DynDispatch
 * tables keyed by exact runtime class. A lookup yields a fixed string or a function result, and
 * null for unmapped classes, in which case nothing is sent. Some entries take the name from an
 * override extra in the intent or fragment arguments. The helper also derives an audio-detail
 * string from a SegmentDetailsActivity's segment.
 */
package com.calravel.pra.metrics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.annimon.stream.function.Function;
import com.calravel.App;
import com.calravel.activity.AboutActivity;
import com.calravel.activity.HelpActivity;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.activity.WebActivity;
import com.calravel.commons.android.app.DefaultActivityLifecycleCallbacks;
import com.calravel.fragments.BookmarksFragment;
import com.calravel.fragments.FavoriteSettingFragment;
import com.calravel.fragments.HelpAndSupportFragment;
import com.calravel.fragments.LiveFragment;
import com.calravel.fragments.LoginFragment;
import com.calravel.fragments.OnDemandFragment;
import com.calravel.fragments.WebFragment;
import com.calravel.memberBenefits.MemberBenefitsBrowseFragment;
import com.calravel.memberBenefits.MemberBenefitsCategoryFragment;
import com.calravel.memberBenefits.MemberBenefitsDetailActivity;
import com.calravel.memberBenefits.MemberBenefitsNearByFragment;
import com.calravel.memberBenefits.MemberBenefitsSuggestFragment;
import com.calravel.memberBenefits.MemberBenefitsWebActivity;
import com.calravel.messaging.GoogleServices;
import com.calravel.pma.alarm.AlarmFragment;
import com.calravel.pra.allegsw.membership.AllegswMembershipLoginActivity;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.pra.pbs.passport.LoginActivity;
import com.calravel.pra.pbs.schedule.ScheduleActivity;
import com.calravel.pra.pbs.schedule.TvProgramActivity;
import com.calravel.pra.registration.app.RegistrationActivity;
import com.calravel.pra.voicerecording.view.VoiceRecordingFragment;
import com.calravel.rbm.data.Segment;

import java.util.HashMap;

public class MetricsHelper {
    /**
     * Key under which callers put an override screen name: an intent extra for activities read by
     * byExtra, or a fragment argument read by byArgs.
     */
    public static final String EXTRA_OVERRIDE_SCREEN_NAME = App.keys.extra("OVERRIDE_SCREEN_NAME");

    /**
     * Prefix for navigationViewScreenName.
     */
    private static final String NAVIGATION_VIEW = "Navigation View";
    // Side Menu
    public static final String HOME = "Home";
    public static final String BOOKMARKS = "Bookmarks";
    public static final String ON_DEMAND = "OnDemand";
    public static final String SCHEDULE = "Schedule";
    public static final String MEMBER_ACCESS_CODE = "MemberAccessCode";
    public static final String MEMBERCARD_INFO = "MemberCard Info";
    public static final String MEMBERCARD_NEARBY = "MemberCard Nearby";
    public static final String MEMBERCARD_BROWSE = "MemberCard Browse";
    public static final String MEMBERCARD_BUSINESS = "MemberCard Browse Business";
    public static final String MEMBERCARD_SUGGEST = "MemberCard Suggest";
    public static final String MEMBER_LOGIN = "MemberLogin";
    public static final String VOICE_RECORDING = "VoiceRecording";
    public static final String FAVORITE_SETTINGS = "FavoriteSettings";
    public static final String PASSPORT_ACCOUNT = "Passport Account";
    public static final String HELP = "Help";
    public static final String REGISTRATION = "Registration";
    public static final String ALARM_SLEEP = "AlarmSleep";
    // Help
    public static final String HELP_ABOUT = "Help About";
    public static final String HELP_FEATURES = "Help Features";
    public static final String HELP_TERMS_OF_USE = "Help TermsOfUse";
    // Schedule
    public static final String SCHEDULE_VIEW = "Schedule View";

    public static final String HOME_VIEW = "Home View";
    public static final String ON_DEMAND_SHOW_VIEW = "OnDemand Show View";
    public static final String ON_DEMAND_SHOW = "OnDemand Show";
    public static final String MEMBERCARD_BUSINESS_VIEW = "MemberCard Browse Business View";
    public static final String MEMBER_CARD_NEARBY_VIEW = "MemberCard Nearby View";

    /**
     * Returns the segment's guid for news segments, otherwise its id as a string or null when the
     * id is null; any context other than a SegmentDetailsActivity gives null.
     */
    public static String determineAudioDetail(Context context) {
        String audioDetail;

        if (context == null) {
            return null;
        }

        if (context instanceof SegmentDetailsActivity) {
            SegmentDetailsActivity activity = (SegmentDetailsActivity) context;
            Segment segment = activity.getSegment();
            if (segment.isNewsFeed()) {
                audioDetail = segment.getGuid();
            } else if (segment.getId() == null) {
                audioDetail = null;
            } else {
                audioDetail = segment.getId().toString();
            }
        } else {
            audioDetail = null;
        }

        return audioDetail;
    }

    public static void setupDefaultMetricScreenNameDispatcher(Application app) {
        // Without Google services no callbacks are registered at all, so no screen names are ever
        // dispatched in this process.
        if (!GoogleServices.isAvailable()) return;
        final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                dispatchScreenName(f);
            }
        };
        app.registerActivityLifecycleCallbacks(new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof FragmentActivity) {
                    FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                    // Registering in onActivityCreated comes before the activity's fragments
                    // resume; true makes the callback recursive, so nested child fragments also
                    // report.
                    fm.registerFragmentLifecycleCallbacks(fragmentCallbacks, true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Fires on each resume, so returning to an activity reports its screen name again.
                dispatchScreenName(activity);
            }
        });
    }

    public static void dispatchScreenName(Activity activity) {
        final String screenName = ScreenNameExtension.ACTIVITIES.dispatch(activity);
        if (screenName != null) {
            App.ctx().metrics().setScreenName(activity, screenName);
        }
    }

    public static void dispatchScreenName(Fragment fragment) {
        final FragmentActivity activity = fragment.getActivity();
        // A fragment no longer attached to an activity has nothing to pass to setScreenName, so it
        // is skipped.
        if (activity == null) return;
        final String screenName = ScreenNameExtension.FRAGMENTS.dispatch(fragment);
        if (screenName != null) {
            App.ctx().metrics().setScreenName(activity, screenName);
        }
    }

    /**
     * The lookup key is target.getClass(), so only the exact class registered matches; a subclass
     * of a mapped class falls through to NULL_FUNCTION and yields null.
     */
    static class DynDispatch<T> {
        private final HashMap<Class<? extends T>, Function<T, String>> map = new HashMap<Class<? extends T>, Function<T, String>>();

        public String dispatch(T target) {
            // A null target yields null, so the callers send nothing.
            if (target == null) return null;
            final Function<T, String> f = functionFor(target.getClass());
            return f.apply(target);
        }

        public void put(Class<? extends T> cls, Function<T, String> func) {
            map.put(cls, func);
        }

        /**
         * Wraps a constant in a function; putting the same class again replaces the earlier entry.
         */
        public void put(Class<? extends T> cls, final String value) {
            map.put(cls, new Function<T, String>() {
                @Override
                public String apply(T t) {
                    return value;
                }
            });
        }

        @SuppressWarnings("unchecked")
        Function<T, String> functionFor(Class<?> cls) {
            final Function<T, String> func = map.get(cls);
            if (func == null) {
                return (Function<T, String>) NULL_FUNCTION;
            } else {
                return func;
            }
        }

        private static final Function<?, String> NULL_FUNCTION = new Function<Object, String>() {
            @Override
            public String apply(Object value) {
                return null;
            }
        };
    }

    /**
     * Spaces are stripped from the value only, so "Top Stories" becomes "Navigation View
     * TopStories".
     */
    public static String navigationViewScreenName(String value) {
        return NAVIGATION_VIEW + " " + value.replace(" ", "");
    }

    public static String helpFeaturesScreenName(String value) {
        // Same pattern: "Getting Started" becomes "Help Features GettingStarted".
        return HELP_FEATURES + " " + value.replace(" ", "");
    }

    /**
     * Both tables are filled once in the static initializer when the class first loads, before the
     * first dispatch reads them.
     */
    private static final class ScreenNameExtension {

        static final DynDispatch<Activity> ACTIVITIES = new DynDispatch<Activity>();
        static final DynDispatch<Fragment> FRAGMENTS = new DynDispatch<Fragment>();

        static {
            ACTIVITIES.put(AboutActivity.class, HELP_ABOUT);
            ACTIVITIES.put(AllegswMembershipLoginActivity.class, MEMBER_LOGIN);
            ACTIVITIES.put(HelpActivity.class, HELP_FEATURES);
            ACTIVITIES.put(LoginActivity.class, PASSPORT_ACCOUNT);
            ACTIVITIES.put(MemberBenefitsWebActivity.class, MEMBERCARD_INFO);
            // The name comes from the launching intent, so a launch without the override extra
            // reports nothing.
            ACTIVITIES.put(MemberBenefitsDetailActivity.class, byExtra());
            ACTIVITIES.put(ProgramDetailsActivity.class, ON_DEMAND_SHOW);
            ACTIVITIES.put(RegistrationActivity.class, REGISTRATION);
            ACTIVITIES.put(SegmentDetailsActivity.class, new Function<Activity, String>() {
                @Override
                public String apply(Activity activity) {
                    final Segment segment = SegmentDetailsActivity.Launcher.from(activity).segment();
                    // A news segment maps to Home View; a non-news or null segment maps to
                    // OnDemand Show View.
                    return segment != null && segment.isNewsFeed() ? HOME_VIEW : ON_DEMAND_SHOW_VIEW;
                }
            });
            ACTIVITIES.put(ScheduleActivity.class, SCHEDULE);
            ACTIVITIES.put(ShowActivity.class, ON_DEMAND_SHOW);
            ACTIVITIES.put(TvProgramActivity.class, SCHEDULE_VIEW);
            ACTIVITIES.put(VideoPlayerActivity.class, new Function<Activity, String>() {
                @Override
                public String apply(Activity t) {
                    Intent intent = t.getIntent();
                    // A missing intent is replaced with an empty one so Launcher.from always gets
                    // an intent. A parent type equal to LiveFragment's simple name maps to Home
                    // View; anything else, absent included, maps to OnDemand Show View.
                    intent = intent != null ? intent : new Intent();
                    final VideoPlayerActivity.Launcher l = VideoPlayerActivity.Launcher.from(intent);
                    final String parentType = l.parentType();
                    final String parentTypeViewName = LiveFragment.class.getSimpleName().equals(parentType) ? HOME_VIEW : ON_DEMAND_SHOW_VIEW;
                    return parentTypeViewName;
                }
            });
            ACTIVITIES.put(WebActivity.class, byExtra());

            FRAGMENTS.put(AlarmFragment.class, ALARM_SLEEP);
            FRAGMENTS.put(BookmarksFragment.class, BOOKMARKS);
            FRAGMENTS.put(LiveFragment.class, HOME);
            FRAGMENTS.put(LoginFragment.class, MEMBER_ACCESS_CODE);
            FRAGMENTS.put(FavoriteSettingFragment.class, FAVORITE_SETTINGS);
            FRAGMENTS.put(HelpAndSupportFragment.class, HELP);
            FRAGMENTS.put(OnDemandFragment.class, ON_DEMAND);
            FRAGMENTS.put(VoiceRecordingFragment.class, VOICE_RECORDING);
            FRAGMENTS.put(MemberBenefitsSuggestFragment.class, MEMBERCARD_SUGGEST);
            FRAGMENTS.put(MemberBenefitsNearByFragment.class, MEMBERCARD_NEARBY);
            FRAGMENTS.put(MemberBenefitsCategoryFragment.class, MEMBERCARD_BROWSE);
            FRAGMENTS.put(MemberBenefitsBrowseFragment.class, MEMBERCARD_BUSINESS);
            // WebFragment reads its name from its arguments, so each instance can report a
            // different screen.
            FRAGMENTS.put(WebFragment.class, byArgs());

        }

        private static Function<Activity, String> byExtra() {
            return new Function<Activity, String>() {
                @Override
                public String apply(Activity activity) {
                    final Intent i = activity.getIntent();
                    // Null intent or missing extra gives null, which suppresses the report.
                    return i == null ? null : i.getStringExtra(EXTRA_OVERRIDE_SCREEN_NAME);
                }
            };
        }

        private static Function<Fragment, String> byArgs() {
            return new Function<Fragment, String>() {
                @Override
                public String apply(Fragment f) {
                    final Bundle args = f.getArguments();
                    // Null arguments or missing key give null, which suppresses the report.
                    return args == null ? null : args.getString(EXTRA_OVERRIDE_SCREEN_NAME);
                }
            };
        }
    }
}
