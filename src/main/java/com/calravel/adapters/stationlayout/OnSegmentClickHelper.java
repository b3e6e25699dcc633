/*
 * Decides what a tap on a station-layout segment opens and starts that screen. handleSegmentClick
 * tries handlers in a fixed order, each returning true once it has acted: a select-navigation
 * overlay on the layout, a PbsMediaManager show or asset id, a video URL, the segment's on-demand
 * source, the segment's own navigation target, and finally the display method resolved from the
 * segment and any display-method overlay. Between the video and on-demand steps it attaches a
 * Program to the segment or retitles it with the layout header title, and the on-demand step
 * depends on that. navigate can switch screens only when the context is a MainActivity.
 */
package com.calravel.adapters.stationlayout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.annimon.stream.Stream;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.MainActivity;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.activity.WebActivity;
import com.calravel.app.BaseIntentBuilder;
import com.calravel.commons.lang.LangUtils;
import com.calravel.fragments.BookmarksFragment;
import com.calravel.fragments.EditStationsFragment;
import com.calravel.fragments.HelpAndSupportFragment;
import com.calravel.fragments.LiveFragment;
import com.calravel.fragments.LoginFragment;
import com.calravel.fragments.OnDemandFragment;
import com.calravel.memberBenefits.MemberBenefitsFragment;
import com.calravel.messaging.GoogleServices;
import com.calravel.model.StationLayouts;
import com.calravel.news.NewsFragment;
import com.calravel.pma.alarm.AlarmFragment;
import com.calravel.pma.app.navigation.NavigationRequest;
import com.calravel.pra.allegsw.membership.AllegswMembershipLoginActivity;
import com.calravel.pra.metrics.MetricsHelper;
import com.calravel.pra.metrics.google.OpenSectionItemParams;
import com.calravel.pra.pbs.mm.domain.service.PbsMediaManager;
import com.calravel.pra.pbs.mm.ui.asset.PbsMmAssetLaunchHelper;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.pra.search.SearchFragment;
import com.calravel.pra.voicerecording.view.VoiceRecordingFragment;
import com.calravel.rbm.data.ElementOverlay;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.impl.Converters;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

public class OnSegmentClickHelper {
    private static final String TAG = "OnSegmentClickHelper";

    /**
     * Entry point for the short form of a segment, and the only place the authentication check
     * runs. The full Segment is then looked up from the app model; a null result is logged and the
     * click is dropped.
     */
    public static void handleSegmentClick(Context context, StationLayout stationLayout, Segment.ShortInfo segmentShort) {
        if (checkAuthentication(context, stationLayout)) return;

        Segment segment = App.ctx().model().getSegment(segmentShort);
        if (segment == null) {
            Log.e(TAG, "Segment cache is invalidated");
            return;
        }

        handleSegmentClick(context, stationLayout, segment);
    }

    public static void handleSegmentClick(Context context, StationLayout stationLayout, Segment segment) {
        // Read up front but used only for the analytics event of the in-app web link.
        final Station station = App.getAudioService().getStation();

        // Returns true whenever the layout has a select-navigation overlay, even if navigate ends
        // up doing nothing, so none of the later steps run for that layout.
        if (performOverwrittenNavigation(context, stationLayout, segment))
            return;

        if (showPbsMM(context, stationLayout, segment))
            return;

        // Any non-empty video URL opens the player here, before the program fix-up below.
        if (showVideo(context, stationLayout, segment))
            return;

        final String title = stationLayout.getHeaderTitle();
        Program program = segment.getProgram();

        // Trace: with no program and no on-demand source, a new Program titled with the header is
        // attached. With no program, an on-demand source and no id, the program stays null, and
        // handleOnDemandSource turns that into a switch to the on-demand screen. An existing
        // program is always retitled with the header title.
        if (program == null) {
            if (segment.getOnDemandSource() == null || segment.getId() != null) {
                program = new Program(title);
                segment.setProgram(program);
            }
        } else {
            program.setTitle(title);
        }

        // Must come after the program fix-up, because it branches on whether the program and the
        // id are null.
        if (handleOnDemandSource(context, stationLayout, segment))
            return;

        // Reached only when the layout has no select-navigation overlay, since
        // performOverwrittenNavigation would already have returned true.
        if (performRegularNavigation(context, stationLayout, segment))
            return;

        final Segment.DisplayMethod method = resolveDisplayMethod(stationLayout, segment);
        final String url = segment.getUrl();
        // Each case ends the click. IN_BROWSER_LINK with an empty URL does nothing.
        switch (method) {
            case IN_BROWSER_LINK:
                if (LangUtils.isNotEmpty(url))
                    context.startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                break;
            case IN_NEWS_RIVER_LINK:
            case IN_APP_DESCRIPTION:
            case UNSPECIFIED:
                SegmentDetailsActivity.start(context, segment, stationLayout);
                break;
            case IN_APP_LINK: {
                final String videoUrl = segment.getVideoUrl();
                if (videoUrl != null && videoUrl.equals(url)) {
                    SegmentDetailsActivity.segmentVideoLauncher(segment)
                            .childSecurity(true)
                            .parentType(LiveFragment.class.getSimpleName())
                            .parentName(StationLayouts.getNameForAnalytic(stationLayout))
                            .start(context);
                } else {
                    // Opens the web screen for the link. The player shows with the segment's audio
                    // unless the segment hides it.
                    final Intent intent = new Intent(context, WebActivity.class)
                            .putExtra("urlKey", Uri.parse(url))
                            .putExtra("title", segment.getTitle());
                    if (!segment.isHidePlayer()) {
                        intent.putExtra("audioUrl", segment.getAudioUrl())
                                .putExtra("showPlayer", true);
                    } else {
                        intent.putExtra("showPlayer", false);
                    }

                    intent.putExtra(MetricsHelper.EXTRA_OVERRIDE_SCREEN_NAME, "Home View");

                    context.startActivity(intent);

                    // Logged after the activity starts, with the station's id and name, the layout
                    // header title and the segment title.
                    App.ctx().metrics().analytics().openSectionItem(new OpenSectionItemParams(String.valueOf(station.getId()), station.getName(), title, segment.getTitle(), null, null));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows a dialog with only an OK button and returns true when the layout is marked
     * displayAuthenticated and the user is not authorized; the caller then stops.
     */
    private static boolean checkAuthentication(Context context, StationLayout stationLayout) {
        final boolean showAuthenticated = stationLayout.getAuthenticateMode() == StationLayout.AuthenticateMode.displayAuthenticated;
        final boolean notAuthorized = !App.ctx().model().isUserAuthorized();
        if (showAuthenticated && notAuthorized) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.displayAuthenticatedContentMessage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses only the first select-navigation overlay. The overlay's value wins when the overlay is
     * marked forceOverride or the segment's own navigation is UNKNOWN. Otherwise the segment's
     * navigation is used, so an unforced overlay only fills the gap.
     */
    private static boolean performOverwrittenNavigation(Context context, StationLayout stationLayout, Segment segment) {
        return Stream.ofNullable(stationLayout.getElementOverlays())
                .filter(ElementOverlay::isTypeSelectNavigation)
                .findFirst()
                .executeIfPresent(eo -> {
                    final Segment.Navigation nativeNavigation = segment.getSelectNavigation();
                    final Segment.Navigation navigation;
                    if (eo.forceOverride || nativeNavigation == Segment.Navigation.UNKNOWN) {
                        navigation = new Converters.SegmentNavigationConverter().deserialize(eo.value);
                    } else {
                        navigation = nativeNavigation;
                    }
                    navigate(context, navigation, stationLayout, segment);
                })
                .isPresent();
    }

    /**
     * UNKNOWN means the segment has no navigation target, so the click falls through to the
     * display method.
     */
    private static boolean performRegularNavigation(Context context, StationLayout stationLayout, Segment segment) {
        final Segment.Navigation navigation = segment.getSelectNavigation();
        if (navigation == Segment.Navigation.UNKNOWN)
            return false;
        navigate(context, navigation, stationLayout, segment);
        return true;
    }

    /**
     * Skipped entirely when PbsMediaManager is not configured. The show id is checked before the
     * asset id, so a segment with both opens the show.
     */
    private static boolean showPbsMM(Context context, StationLayout stationLayout, Segment segment) {
        if (!PbsMediaManager.isConfigured())
            return false;

        final String pbsMmShowId = segment.getPbsMmShowId();
        if (LangUtils.isNotEmpty(pbsMmShowId)) {
            ShowActivity.starter(pbsMmShowId)
                    .start(context);
            return true;
        }

        final String pbsMmAssetId = segment.getPbsMmAssetId();
        if (LangUtils.isNotEmpty(pbsMmAssetId)) {
            PbsMmAssetLaunchHelper.open(
                    context,
                    pbsMmAssetId,
                    new PbsMmAssetLaunchHelper.AnalyticData(
                            StationLayouts.getNameForAnalytic(stationLayout),
                            LiveFragment.class.getSimpleName()
                    )
            );
            return true;
        }

        return false;
    }

    /**
     * The description is the segment description with the link block for its URL appended, or with
     * nothing appended when linkBlock is empty, rendered from HTML.
     */
    private static boolean showVideo(Context context, StationLayout stationLayout, Segment segment) {
        if (LangUtils.isEmpty(segment.getVideoUrl()))
            return false;

        new VideoPlayerActivity.Launcher()
                .segment(segment)
                .imageUrl(segment.getImageUrl())
                .videoPath(segment.getVideoUrl())
                .videoTitle(Html.fromHtml(segment.getTitle()).toString())
                .description(
                        Html.fromHtml(
                                segment.getSegmentDescription()
                                        + SegmentDetailsActivity.linkBlock(segment.getUrl()).orElse("")
                        )
                )
                .videoSubtitle(segment.formatAuthors())
                .parentType(LiveFragment.class.getSimpleName())
                .parentName(StationLayouts.getNameForAnalytic(stationLayout))
                .accept(SegmentDetailsActivity.shareInfoBuilder(segment))
                .start(context);
        return true;
    }

    /**
     * Returns true for any segment with an on-demand source, even when none of the three branches
     * applies. No program and no id opens the on-demand screen. A program without an id opens
     * either the last-episode details or a preloaded program. A program with an id opens the
     * segment details.
     */
    private static boolean handleOnDemandSource(Context context, StationLayout stationLayout, Segment segment) {
        if (segment.getOnDemandSource() == null)
            return false;

        if (segment.getProgram() == null && segment.getId() == null) {
            ((MainActivity) context).switchMenuFragment(NavigationRequest.fromFragmentClassName(OnDemandFragment.class.getName()));
        } else if (segment.getProgram() != null && segment.getId() == null) {
            if (segment.isRBMOnDemandLastEpisode()) {
                SegmentDetailsActivity.start(context, segment.getProgram().getId(), stationLayout);
            } else {
                startProgramWithPreload(context, segment);
            }
        } else if (segment.getProgram() != null && segment.getId() != null) {
            SegmentDetailsActivity.start(context, segment, stationLayout);
        }
        return true;
    }

    /**
     * Outside MainActivity only a warning is logged, and callers still treat the click as handled.
     */
    private static void navigate(Context context, Segment.Navigation navigation, StationLayout stationLayout,
                                 Segment segment) {
        if (!(context instanceof MainActivity)) {
            Log.w(TAG, "Can navigate only from MainActivity");
            return;
        }

        final MainActivity activity = (MainActivity) context;
        switch (navigation) {
            case LIVE_SCREEN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(LiveFragment.class.getName()));
                break;
            case NEWS_SCREEN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(NewsFragment.class.getName()));
                break;
            case ONDEMAND_SCREEN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(OnDemandFragment.class.getName()));
                break;
            case MEMBER_BENEFITS_SCREEN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(MemberBenefitsFragment.class.getName()));
                break;
            case BOOKMARKS_SCREEN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(BookmarksFragment.class.getName()));
                break;
            case SEARCH_SCREEN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(SearchFragment.class.getName()));
                break;
            case STATIONS_SCREEN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(EditStationsFragment.class.getName()));
                break;
            case ALARM_SCREEN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(AlarmFragment.class.getName()));
                break;
            case SLEEP_TIMER_SCREEN:
                // The sleep timer is reached through the alarm screen
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(AlarmFragment.class.getName()));
                break;
            case HELP_AND_SUPPORT_SCREEN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(HelpAndSupportFragment.class.getName()));
                break;
            case AUTHORIZED_LOGIN:
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(LoginFragment.class.getName()));
                break;
            // The only case that starts a separate activity instead of switching a MainActivity
            // menu entry.
            case ALLEGIANCE_AUTHORIZED_LOGIN:
                BaseIntentBuilder.on(AllegswMembershipLoginActivity.class).start(context);
                break;
            // The voice recording screen receives the layout header title as its title argument
            // and the segment title as its subtitle argument.
            case VOICE_RECORDING:
                final Bundle args = new Bundle();
                args.putString("title", stationLayout.getHeaderTitle());
                args.putString("subtitle", segment.getTitle());
                activity.switchMenuFragment(NavigationRequest.fromFragmentClassName(VoiceRecordingFragment.class.getName(), args));
                break;
            case DONATION:
                activity.switchMenu(NavigationRequest.fromKey("DonationClass"));
                break;
            // An UNKNOWN target is reported through GoogleServices.reportCrash, and nothing is
            // opened.
            case UNKNOWN:
                GoogleServices.reportCrash(LangUtils.error("Navigation destination is unknown"));
                break;
            default:
                break;
        }
    }

    /**
     * Takes the first display-method overlay, or ElementOverlay.NO_OVERLAY when the layout has
     * none. It then lets that overlay resolve against the segment's own display method, passing a
     * test for UNSPECIFIED and a converter for the overlay value.
     */
    private static Segment.DisplayMethod resolveDisplayMethod(StationLayout stationLayout, Segment segment) {
        final ElementOverlay eo = Stream.ofNullable(stationLayout.getElementOverlays())
                .filter(ElementOverlay::isTypeSelectDisplayMathod)
                .findFirst()
                .orElse(ElementOverlay.NO_OVERLAY);
        return eo.resolve(
                segment.getDisplayMethod(),
                dm -> dm == Segment.DisplayMethod.UNSPECIFIED,
                m -> new Converters.DisplayMethodConverter().deserialize(m)
        );
    }

    /*
     * Displays progress dialog, loads program segments, displays received program and dismiss progress
     */
    private static void startProgramWithPreload(Context context, Segment segment) {
        // Shown on the calling thread before the work starts. The lookup itself runs on the io
        // scheduler, and its result is delivered on the main thread.
        final Dialog progressDialog = ProgressDialog.show(context, null, "Loading program...");
        Single.fromCallable(() -> {
            // Read inside the callable, so it runs off the main thread. The segment's program must
            // be set, which handleOnDemandSource ensures for this branch.
            int programId = segment.getProgram().getId();

            // Look the program up among the station's on-demand programs,
            // otherwise load its segments directly
            return Stream.of(
                    App.getStationsService().getIndividualOnDemandPrograms(
                            App.ctx().model().getLiveSelectedStation().getId(),
                            false
                    )
            )
                    .filter(p -> p.getId() == programId)
                    .findFirst()
                    .orElseGet(() ->
                            App.getStationsService().getOnDemandProgramSegments(
                                    programId,
                                    new Date(),
                                    new Date()
                            )
                    );
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(progressDialog::dismiss)
                .onErrorReturn(e -> {
                    // If the lookup fails, the segment's own program opens instead, retitled with
                    // the segment title and grouped by month. The dialog has already been
                    // dismissed by doOnTerminate, which sits upstream of this fallback.
                    Program program = segment.getProgram();
                    program.setTitle(segment.getTitle());
                    program.setGroupingStyle(Program.ProgramGroupingStyle.MONTH);
                    return program;
                })
                .subscribe(
                        program -> ProgramDetailsActivity.start(context, program),
                        e -> Log.wtf(TAG, "loading program")
                );
    }
}
