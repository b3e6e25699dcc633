/*
 * Drives the side menu, an ExpandableListView backed by ExpandedMenuAdapter whose rows carry keys
 * such as fragment class names or action names. A child tap goes to performNavigationByMenuKey,
 * which opens a web page, an external app or an activity, or builds a fragment by reflection and
 * passes it to MainActivity.switchContent. A "now playing" row is kept current through local
 * broadcasts: the static updateNowPlaying methods post an intent, and UpdateReceiver, registered
 * only between onStart and onStop, passes the source and segment to the adapter. Tapping that row
 * returns to the live screen or opens the segment details.
 */
package com.calravel.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.annimon.stream.Optional;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.adapters.ExpandedMenuAdapter;
import com.calravel.app.BaseFragment;
import com.calravel.app.BaseIntentBuilder;
import com.calravel.commons.lang.Reflections;
import com.calravel.messaging.GoogleServices;
import com.calravel.player.PlayerState;
import com.calravel.pma.app.navigation.MenuItem;
import com.calravel.pma.app.navigation.NavigationRequest;
import com.calravel.pra.allegsw.membership.AllegswMembershipLoginActivity;
import com.calravel.pra.metrics.Metrics;
import com.calravel.pra.metrics.MetricsHelper;
import com.calravel.pra.pbs.passport.LoginActivity;
import com.calravel.pra.player.Player;
import com.calravel.pra.voicerecording.view.VoiceRecordingFragment;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.metrics.Action;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class MenuFragment extends BaseFragment {

    private final String TAG = MenuFragment.class.getSimpleName();

    /**
     * The now-playing broadcast carries a source and a title, plus the segment for on-demand and
     * news items.
     */
    private static final String ACTION_NOW_PLAYING_UPDATE = App.keys.action("menu.NOW_PLAYING_UPDATE");
    private static final String EXTRA_NOW_PLAYING_TITLE = App.keys.extra("NOW_PLAYING_TITLE");
    private static final String EXTRA_NOW_PLAYING_SEGMENT = App.keys.extra("NOW_PLAYING_SEGMENT");
    private static final String EXTRA_NOW_PLAYING_SOURCE = App.keys.extra("NOW_PLAYING_SOURCE");

    private ExpandedMenuAdapter mMenuAdapter;
    private final UpdateReceiver mUpdateReceiver = new UpdateReceiver();
    /**
     * Maps class names or menu keys to fragment instances. switchMenuFragment reuses entries,
     * while performNavigationByMenuKey creates a new fragment each time and overwrites the entry.
     */
    private final Map<String, BaseFragment> mFragments = new HashMap<>();
    private final Player.Callback mPlayerListener = new Player.Callback() {
        public void onStateUpdated(PlayerState state) {
            // Only START_PLAYING and RESUMED send an update, and live mode wins over a loaded
            // segment; other states send nothing, so the row keeps its last value.
            if ((state == PlayerState.START_PLAYING || state == PlayerState.RESUMED)
                    && App.getAudioService().isLiveMode()) {
                updateNowPlayingLive(App.ctx().nowPlaying().programName.getValue());
            } else if ((state == PlayerState.START_PLAYING || state == PlayerState.RESUMED)
                    && App.getAudioService().getSegment() != null) {
                // Likewise the on-demand row, with the segment being played.
                updateNowPlayingOnDemand(App.getAudioService().getSegment());
            }
        }
    };

    View.OnClickListener onPlayingButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // NEWS and NONE match no case, so tapping the row then does nothing.
            switch (mMenuAdapter.getPlayingSource()) {
                case LIVE:
                    switchMenuFragment(NavigationRequest.fromFragmentClassName(LiveFragment.class.getName()));
                    break;
                case ON_DEMAND:
                    final Segment segment = mMenuAdapter.getPlayingSegment();
                    SegmentDetailsActivity.start(getActivity(), segment);
                    break;
            }
        }
    };

    /**
     * No segment extra is added, so the receiver passes a null segment along with LIVE.
     */
    public static void updateNowPlayingLive(String title) {
        final Intent intent = new Intent(ACTION_NOW_PLAYING_UPDATE);
        intent.putExtra(EXTRA_NOW_PLAYING_TITLE, title);
        intent.putExtra(EXTRA_NOW_PLAYING_SOURCE, PlayingSource.LIVE);
        App.ctx().sendLocalBroadcast(intent);
    }

    public static void updateNowPlayingOnDemand(Segment segment) {
        final Intent intent = new Intent(ACTION_NOW_PLAYING_UPDATE);
        // Feed segments are reported as NEWS, everything else as ON_DEMAND. The segment travels as
        // a serializable extra.
        intent.putExtra(EXTRA_NOW_PLAYING_SOURCE, segment.isNewsFeed() ? PlayingSource.NEWS : PlayingSource.ON_DEMAND);
        intent.putExtra(EXTRA_NOW_PLAYING_SEGMENT, segment);
        intent.putExtra(EXTRA_NOW_PLAYING_TITLE, segment.getTitle());
        App.ctx().sendLocalBroadcast(intent);
    }

    /**
     * An intent without extras, which the receiver maps to PlayingSource.NONE.
     */
    public static void updateNowPlayingNone() {
        final Intent intent = new Intent(ACTION_NOW_PLAYING_UPDATE);
        App.ctx().sendLocalBroadcast(intent);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_main_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The live screen is shown before the adapter exists, so this first call skips the
        // selection highlight because mMenuAdapter is still null.
        switchMenuFragment(NavigationRequest.fromFragmentClassName(LiveFragment.class.getName()));
        ExpandableListView listView = (ExpandableListView) getActivity().findViewById(R.id.listView);

        mMenuAdapter = new ExpandedMenuAdapter(getActivity());

        // Login entries are hidden when the model has no authenticated content.
        if (!getModel().hasAuthenticatedContent()) {
            mMenuAdapter.hide(LoginFragment.class.getName());
            mMenuAdapter.hide("AllegswMembershipLogin");
        }

        mMenuAdapter.setOnPlayingListener(onPlayingButtonClicked);

        listView.setAdapter(mMenuAdapter);
        listView.setOnChildClickListener(new MenuItemClickListener());
        listView.setOnGroupClickListener(new DummyGroupClickListener());

        // Every group is expanded, and DummyGroupClickListener consumes group taps so the groups
        // stay open.
        for (int i = 0; i < mMenuAdapter.getGroupCount(); i++)
            listView.expandGroup(i);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop in reverse order, so now-playing updates reach the
        // adapter only while the fragment is started.
        App.ctx().registerLocalReceiver(mUpdateReceiver, new IntentFilter(ACTION_NOW_PLAYING_UPDATE));
        App.getAudioService().addCallback(mPlayerListener);
    }

    @Override
    public void onStop() {
        App.getAudioService().removeCallback(mPlayerListener);
        App.ctx().unregisterLocalReceiver(mUpdateReceiver);

        super.onStop();
    }

    public void switchMenuFragment(NavigationRequest.NrFc nr) {
        final String name = nr.className();
        final Bundle args = nr.args();
        BaseFragment fragment = null;

        // Cached fragments are reused, and non-null args overwrite their arguments on every
        // switch.
        if (mFragments.containsKey(name)) {
            fragment = mFragments.get(name);
        } else {
            try {
                // If no class is found, no constructor fits or the object is not a BaseFragment,
                // fragment stays null and nothing changes. Exceptions thrown from a constructor
                // are also reported as crashes.
                fragment = (BaseFragment) Reflections.create(Class.forName(name), null);
                mFragments.put(name, fragment);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // unknown class or no usable constructor: nothing to show
            } catch (InvocationTargetException e) {
                GoogleServices.reportCrash(e);
            } catch (ClassCastException e) {
                // not a fragment: nothing to show
            }
        }

        if (fragment != null) {
            if (args != null) {
                fragment.setArguments(args);
            }
            switchFragment(fragment);

            if (mMenuAdapter != null) {
                // The highlight is chosen by the fragment's class name.
                mMenuAdapter.selectedItem(fragment.getClass().getName());
                mMenuAdapter.notifyDataSetChanged();
            }
        }
    }

    public void switchMenu(NavigationRequest.NrKey key) {
        // No menu item is passed, so no arguments are attached to a fragment built from the key.
        performNavigationByMenuKey(key.key(), null);

        if (mMenuAdapter != null) {
            mMenuAdapter.selectedItem(key.key());
            mMenuAdapter.notifyDataSetChanged();
        }
    }

    private void switchFragment(BaseFragment fragment) {
        // A fragment can be shown only when the menu is attached to a MainActivity; otherwise the
        // request is dropped.
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.switchContent(fragment);
        }
    }

    private void startDonationUrlInBrowser() {
        startInBrowser(getModel().getLiveSelectedStation().getRenewalUrl());
    }

    private void startPartnerApp() {
        final String partnerAppPackageName = getActivity().getResources().getString(R.string.partnerAppPackageName);
        final PackageManager manager = getActivity().getPackageManager();
        Intent launchIntent = null;

        try {
            launchIntent = manager.getLaunchIntentForPackage(partnerAppPackageName);
            // A null launch intent is turned into NameNotFoundException to reuse the logging path.
            // launchIntent stays null, so the store link below is tried next.
            if (launchIntent == null) {
                throw new PackageManager.NameNotFoundException();
            }
            startActivity(launchIntent);
        } catch (PackageManager.NameNotFoundException err) {
            Log.i(TAG, err.toString());
        }

        if (launchIntent == null) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getResources().getString(R.string.partnerAppPackageName))));
            } catch (ActivityNotFoundException err) {
                Log.i(TAG, err.toString());
            }
        }
    }

    private void startInBrowser(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /* package */ void performNavigationByMenuKey(String res, MenuItem menuItem) {
        // Args are empty when there is no menu item or it has no args. Keys are matched in order:
        // a substring match for the WebFragment class name, case-insensitive matches for the
        // donation and partner keys, exact matches for the named actions, and otherwise the key is
        // treated as a class name.
        final Optional<Bundle> args = Optional.ofNullable(menuItem).map(MenuItem::getArgs);

        if (res.contains(WebFragment.class.getName())) {
            if (menuItem.inBrowser) {
                startInBrowser(menuItem.url);
            } else {
                try {
                    final WebFragment f = new WebFragment();

                    final Bundle b = new Bundle();
                    // The web fragment receives its URL, its title and a metrics screen name built
                    // from that title.
                    b.putString("urlKey", menuItem.url);

                    final String title = getString(menuItem.titleResId);
                    b.putString("titleKey", title);
                    b.putString(MetricsHelper.EXTRA_OVERRIDE_SCREEN_NAME, MetricsHelper.navigationViewScreenName(title));
                    f.setArguments(b);

                    switchFragment(f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (res.equalsIgnoreCase("DonationClass")) {
            // The donation selection is recorded before the browser opens.
            Metrics.getInstance().sendMetrics(getActivity(), Action.Type.UserAction, Action.User.SelectDonation, 1);
            startDonationUrlInBrowser();
        } else if (res.equalsIgnoreCase("PartnerApp")) {
            startPartnerApp();
        } else if (res.equals("PbsPassportLogin")) {
            LoginActivity.start(getActivity());
            ((MainActivity) getActivity()).closeMenu();
        } else if (res.equals("AllegswMembershipLogin")) {
            BaseIntentBuilder.on(AllegswMembershipLoginActivity.class).start(getActivity());
            ((MainActivity) getActivity()).closeMenu();
        } else if (res.equals("VoiceRecording")) {
            BaseFragment voiceRecFragment = new VoiceRecordingFragment();
            Bundle b = new Bundle();
            b.putString("subtitle", getString(R.string.voicerecording__screen_text));
            voiceRecFragment.setArguments(b);
            mFragments.put(res, voiceRecFragment);
            switchFragment(voiceRecFragment);
        } else {
            try {
                // The on-demand metric is sent for either key before the class is loaded. Any
                // failure in loading, construction or casting is caught and logged, and the
                // current screen stays.
                switch (res) {
                    case "OnDemand":
                    case "com.calravel.fragments.OnDemandFragment":
                        App.ctx().metrics().selectMenuOnDemand();
                        break;
                }
                final Class<?> clazz = Class.forName(res);
                Constructor<?> constructor = clazz.getConstructor();
                BaseFragment fragment = (BaseFragment) constructor.newInstance();
                mFragments.put(res, fragment);

                // Arguments from the menu item are applied only in this reflective branch.
                args.ifPresent(fragment::setArguments);

                switchFragment(fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Nested classes
    ///////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("unused")
    public enum PlayingSource {
        /**
         * NONE is also the receiver's fallback when an intent carries no source.
         */
        LIVE,
        ON_DEMAND,
        NEWS,
        NONE,
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "UpdateReceiver#onReceive() called");
            // A missing source becomes NONE, and the segment may be null.
            PlayingSource source = (PlayingSource) intent.getSerializableExtra(EXTRA_NOW_PLAYING_SOURCE);
            if (source == null) source = PlayingSource.NONE;
            Segment segment = (Segment) intent.getSerializableExtra(EXTRA_NOW_PLAYING_SEGMENT);
            mMenuAdapter.setPlayingSource(source, segment);
        }
    }

    class MenuItemClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView groupView, View view, int group, int child, long resId) {
            MenuItem item = mMenuAdapter.getChild(group, child);
            String className = item.key;
            // The row is highlighted by position before navigation, which may open an activity
            // instead of a fragment.
            mMenuAdapter.selectedItem(group, child);
            mMenuAdapter.notifyDataSetChanged();
            performNavigationByMenuKey(className, item);
            return false; // process default behaviour
        }
    }

    static class DummyGroupClickListener implements ExpandableListView.OnGroupClickListener {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // Returning true consumes the tap, so groups cannot be collapsed.
            return true;
        }
    }
}
