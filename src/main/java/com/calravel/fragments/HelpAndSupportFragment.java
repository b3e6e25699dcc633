/*
 * Builds the help-and-support screen as an expandable list of three sections: support emails,
 * contacting the station, and application information. onCreateView builds the sections with
 * createHelpList, hands them to HelpAdapter, opens every group and attaches onHelpItemsPressed.
 * Each entry is stored with a title, an optional subtitle and an action object such as EmailData,
 * a dial Intent, an Activity callback, an activity class or an ExternalLink. A tap calls
 * performAction on the tapped entry with the hosting activity. onActivityCreated records a
 * help-selection metric and sets the action bar title.
 */
package com.calravel.fragments;

import static com.calravel.commons.lang.LangUtils.isEmpty;
import static com.calravel.commons.lang.LangUtils.isNotEmpty;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.annimon.stream.Stream;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.AboutActivity;
import com.calravel.activity.HelpActivity;
import com.calravel.activity.InitialActivity;
import com.calravel.activity.TutorialActivity;
import com.calravel.app.BaseFragment;
import com.calravel.commons.func.Consumer;
import com.calravel.component.ExternalLink;
import com.calravel.model.entity.EmailData;
import com.calravel.pra.metrics.Metrics;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.data.metrics.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelpAndSupportFragment extends BaseFragment {

    /**
     * Assigned only in onCreateView; the click listener reaches the adapter through its parent
     * argument rather than through this field.
     */
    private ExpandableListView helpListView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_help_and_support, container, false);
        helpListView = ViewCompat.requireViewById(view, R.id.helpListView);
        // The list is built once per view creation, so resource flags and station data are read
        // again each time the view is recreated.
        List<HelpSection> helpList = createHelpList();
        helpListView.setAdapter(new HelpAdapter(helpList));
        // Expanding by index runs after setAdapter because expandGroup works on the adapter's
        // groups; with three sections, groups 0, 1 and 2 start open.
        Stream.of(helpList).forEachIndexed((i, section) -> helpListView.expandGroup(i));
        helpListView.setOnChildClickListener(onHelpItemsPressed);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sends one SelectHelp user action each time the hosting activity is created with this
        // fragment attached.
        Metrics.getInstance().sendMetrics(requireContext(), Action.Type.UserAction, Action.User.SelectHelp,1);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setTitle(R.string.menu_help_and_support_title);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Don't show a menu
        menu.clear();
    }

    private List<HelpSection> createHelpList() {
        String appName = App.getApplicationName();
        String version = App.getApplicationVersion();
        boolean showTutorial = getResources().getBoolean(R.bool.showTutorial);
        List<HelpSection> result = new ArrayList<>();

        // The CC list is shared by all three support emails.
        String[] ccSupportEmail;
        boolean useCc = getResources().getBoolean(R.bool.email_use_cc);
        String ccSupportAddr = getResources().getString(R.string.email_cc_support_address);
        // With email_use_cc true, a non-empty email_cc_support_address is used as the single CC.
        // An empty one falls back to the favorite station's feedback email. With the flag false
        // the CC array is null.
        if(useCc) {
            if(isEmpty(ccSupportAddr))
                ccSupportEmail = new String[]{ InitialActivity.getFavoriteStationInfo().getFeedbackEmail() };
            else
                ccSupportEmail = new String[]{ ccSupportAddr };
        } else {
            ccSupportEmail = null;
        }

        // Get the username
        String user = getModel().registration().getCreds().orElse(new Credentials("", ""))
                .username;

        // Every support email gets a null subtitle. Its subject is formatted with the username,
        // app name and version, in that order. The username is an empty string when no credentials
        // are stored.
        HelpSection appHelp = new HelpSection(getString(R.string.email_support));
        appHelp.add(getString(R.string.general_help),
                null,
                new EmailData(
                        new String[]{ getString(R.string.email_general_request_recipient) },
                        ccSupportEmail,
                        getString(R.string.email_general_request_subject,
                                user,
                                appName,
                                version),
                        getString(R.string.email_general_request_message)));
        appHelp.add(getString(R.string.feature_request),
                null,
                new EmailData(
                        new String[]{ getString(R.string.email_future_request_recipient) },
                        ccSupportEmail,
                        getString(R.string.email_future_request_subject,
                                user,
                                appName,
                                version),
                        getString(R.string.email_future_request_message)));
        appHelp.add(getString(R.string.bug_report),
                null,
                new EmailData(
                        new String[]{ getString(R.string.email_bug_report_recipient) },
                        ccSupportEmail,
                        getString(R.string.email_bug_report_subject,
                                user,
                                appName,
                                version),
                        getString(R.string.email_bug_report_message)));
        result.add(appHelp);

                // The recipient comes from the favorite station's info, while the subject comes
                // from the live selected station; the body is empty.
                String stationEmail = InitialActivity.getFavoriteStationInfo().getFeedbackEmail();
                String emailSubject = App.ctx().model().getLiveSelectedStation().getFeedbackEmailSubject();
        HelpSection emailHelp = new HelpSection(getString(R.string.contact_station));
        emailHelp.add(getString(R.string.help_email_the_station), getString(R.string.help_email_the_station_subtitle),
                new EmailData(
                        stationEmail,
                        emailSubject,
                        ""));
        String stationPhone = InitialActivity.getFavoriteStationInfo().getFeedbackPhone();
        // The call entry is added only when the favorite station has a non-empty feedback phone.
        if(isNotEmpty(stationPhone)) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + stationPhone));
            // resolveActivity with MATCH_DEFAULT_ONLY returns null when no app can handle
            // ACTION_DIAL for a tel: URI. That choice picks between the dial Intent and the
            // fallback callback below.
            ResolveInfo callTarget = requireContext().getPackageManager().resolveActivity(callIntent, PackageManager.MATCH_DEFAULT_ONLY);
            emailHelp.add(getString(R.string.help_call_the_station),
                    getString(R.string.help_call_the_station_subtitle),
                    callTarget == null?
                            (Consumer<Activity>) activity -> {
                                // Without a dialer, the callback shows the number in a dialog and
                                // copies it to the clipboard. show() does not block, so the copy
                                // happens right away.
                                new AlertDialog.Builder(activity)
                                        .setMessage(getString(R.string.help_call_the_station_no_app, stationPhone))
                                        .setPositiveButton("Ok", null)
                                        .show();
                                ContextCompat.getSystemService(activity, ClipboardManager.class)
                                        .setPrimaryClip(ClipData.newPlainText("Station's feedback phone", stationPhone));
                            } : callIntent);
        }
        result.add(emailHelp);

        HelpSection appInfo = new HelpSection(getString(R.string.application_information));
        // Entries keep insertion order: About, then Tutorial if showTutorial is set, then Help if
        // showHelpMenu is set, then Terms of Use.
        appInfo.add(new HelpSection.Item(getString(R.string.about), null, AboutActivity.class));
        if(showTutorial)
            appInfo.add(getString(R.string.tutorial_screen), null, TutorialActivity.class);
        if(getResources().getBoolean(R.bool.showHelpMenu))
            appInfo.add(getString(R.string.help), null, HelpActivity.class);

        // Terms of Use
        appInfo.add(getString(R.string.terms_of_use),
                null,
                new ExternalLink(Uri.parse(getString(R.string.terms_of_use_url)),false));

        result.add(appInfo);

        return result;
    }

    /**
     * Returning true tells the list the click was handled. requireActivity throws if the fragment
     * has been detached when the tap arrives.
     */
    ExpandableListView.OnChildClickListener onHelpItemsPressed = (parent, v, groupPosition, childPosition, id) -> {
        HelpAdapter adapter = (HelpAdapter) parent.getExpandableListAdapter();
        adapter.getChild(groupPosition, childPosition).performAction(requireActivity());
        return true;
    };

    /**
     * Maps each HelpSection to a group and each of its items to a child. It reads the same list
     * that createHelpList returned, without copying it.
     */
    public class HelpAdapter extends BaseExpandableListAdapter {

        private final List<HelpSection> list;
        private final LayoutInflater inflater;

        HelpAdapter(List<HelpSection> list) {
            this.list = list;
            // The inflater comes from the hosting activity, so the adapter must be built while the
            // fragment is attached, as onCreateView does.
            this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public HelpSection getGroup(int groupPosition) {
            return list.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return list.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every group and child id is 0. hasStableIds returns false, so the list does not rely
            // on these ids.
            return 0;
        }

        @Override
        public HelpSection.Item getChild(int groupPosition, int childPosition) {
            return list.get(groupPosition).getItem(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return list.get(groupPosition).size();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled header view is reused, and only its text is rewritten.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.item_help_header, parent, false);
            }
            TextView header = convertView.findViewById(R.id.title);
            // The title is upper-cased with the device's default locale, so "Contact station" is
            // shown as "CONTACT STATION".
            header.setText(getGroup(groupPosition).title.toUpperCase(Locale.getDefault()));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.item_help, parent, false);
            }
            TextView title = convertView.findViewById(R.id.title);
            title.setText(getChild(groupPosition, childPosition).title);
            TextView subtitle = convertView.findViewById(R.id.subtitleTextView);
            String subtitleText = getChild(groupPosition, childPosition).subtitle;
            // Visibility is set in both branches because a recycled row may have been hidden for
            // an earlier child. A null or empty subtitle uses GONE, so the row shrinks to just the
            // title.
            if(isNotEmpty(subtitleText)) {
                subtitle.setText(subtitleText);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
