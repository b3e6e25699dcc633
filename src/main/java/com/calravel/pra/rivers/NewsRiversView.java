/*
 * Hosts a news list for one station, with static station-layout rows and progress and error states
 * driven by the activity-scoped NewsRiversViewModel. The constructor only queues three LiveData
 * observers; they are registered in onAttachedToWindow and removed in onDetachedFromWindow, so the
 * view listens only while it is attached. Segment results update the progress bar, the error text
 * or the article RecyclerView. Scroll-position values scroll that list, and layout values rebuild
 * the station rows and their StationLayoutAdapter. updateWith passes a station to the view model,
 * and results arrive back through those observers.
 */
package com.calravel.pra.rivers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.adapters.stationlayout.OnSegmentClickHelper;
import com.calravel.adapters.stationlayout.StationLayoutAdapter;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.util.Ui;
import com.calravel.rbm.data.AiringState;
import com.calravel.rbm.data.Segment;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;

import java.util.ArrayList;
import java.util.List;

public class NewsRiversView extends LinearLayout {

	private final RecyclerView mRecyclerView;
	private final ProgressBar mProgress;
	private final TextView mEmpty;

	private StationLayoutAdapter mStationLayoutAdapter;
	private final NewsRiversViewModel viewModel;
	/**
	 * These two lists are filled in pairs by observeWhileAttached and replayed on every attach and
	 * detach, so each registration has a matching removal.
	 */
	private final List<Runnable> mOnAttach = new ArrayList<>();
	private final List<Runnable> mOnDetach = new ArrayList<>();

	public NewsRiversView(Context context) {
		this(context, null);
	}

	public NewsRiversView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NewsRiversView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.view_news_rivers, this);
		setOrientation(VERTICAL);

		mProgress = findViewById(android.R.id.progress);
        mEmpty = findViewById(android.R.id.empty);
        mRecyclerView = findViewById(android.R.id.content);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        setBackgroundColor(getResources().getColor(R.color.river_view_background));

        FragmentActivity activity = Ctx.fragmentActivity(context);
		// ViewModelProviders.of(activity) scopes the view model to the activity, so every
		// NewsRiversView in the same activity gets the same instance and its state outlives the
		// view.
		NewsRiversViewModel viewModel = ViewModelProviders.of(activity).get(NewsRiversViewModel.class);
		// Observers are tied to the activity's lifecycle and are registered only while this view
		// is attached to a window.
		observeWhileAttached(activity, viewModel.getSegments(), segmentsC -> segmentsC
				.doIfRunning(this::showProgress)
				.doIfFailure(this::showError)
				.doIfSuccess(this::setNewsRiverItems));
		observeWhileAttached(activity, viewModel.getScrollPos(), mRecyclerView::scrollToPosition);
		observeWhileAttached(activity, viewModel.getLayouts(),
				ss -> showStaticStationLayouts(ss.first, ss.second));
		this.viewModel = viewModel;
	}

	/**
	 * Registration is deferred, so nothing is observed between construction and the first attach;
	 * on each re-attach, LiveData delivers its latest value again once the owner is active.
	 */
	private <T> void observeWhileAttached(LifecycleOwner owner, LiveData<T> data, Observer<? super T> observer) {
		mOnAttach.add(() -> data.observe(owner, observer));
		mOnDetach.add(() -> data.removeObserver(observer));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		for (Runnable r : mOnAttach) {
			r.run();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Observers are removed before the superclass detach runs, so no update reaches a detached
		// view.
		for (Runnable r : mOnDetach) {
			r.run();
		}
		super.onDetachedFromWindow();
	}

	public void updateWith(Station station) {
		viewModel.loadScreen(station);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only VISIBLE and GONE reach the adapter, so an INVISIBLE window leaves it in its current
        // resumed or paused state.
        switch (visibility) {
            case VISIBLE:
                if (mStationLayoutAdapter != null) {
                    mStationLayoutAdapter.onResume();
                }
                break;
            case GONE:
                if (mStationLayoutAdapter != null) {
                    mStationLayoutAdapter.onPause();
                }
                break;
            default:
                // ignore
        }
    }

	private void showProgress(boolean displaying) {
		Ui.setDisplaying(mProgress, displaying);
	}

	private void setNewsRiverItems(NewsRiversViewModel.Segments segments) {
		Context context = getContext();
		// The error text from an earlier failure may still be showing, so it is hidden before the
		// new list is shown.
		mEmpty.setVisibility(GONE);
		mRecyclerView.setVisibility(VISIBLE);
		ArticleAdapter articleAdapter = getArticleAdapter(context, segments.getStationLayout(), segments.getShortInfos());
		mRecyclerView.setAdapter(articleAdapter);
	}

	private void showError(String errorMessage) {
		mEmpty.setVisibility(VISIBLE);
		mEmpty.setText(errorMessage);
	}

	private void showStaticStationLayouts(Station station, List<StationLayout> stationLayouts) {
		// This removes every child except the last; for example, with four children,
		// removeViews(0, 3) drops indices 0 to 2, discarding the rows added by the previous call.
		removeViews(0, getChildCount()-1);

		// The old adapter is paused before it is replaced, so it does not keep running after its
		// rows are gone.
		if (mStationLayoutAdapter != null) {
			mStationLayoutAdapter.onPause();
		}

		mStationLayoutAdapter = new StationLayoutAdapter(getContext(), station, stationLayouts);
		mStationLayoutAdapter.onResume();
		mStationLayoutAdapter.populateAtopOf(this);
	}

	/**
	 * Builds the list adapter; the aspect ratio comes from the layout's display style, and each
	 * click is filtered by airing state before it is delegated.
	 */
	public static ArticleAdapter getArticleAdapter(Context context, StationLayout layout, List<Segment.ShortInfo> shortInfos) {
		ArticleAdapter.OnItemClickListener onItemClickListener = shortInfo -> {
			// If AiringState.now yields a state other than ENABLED, a toast is shown and the click
			// goes no further; with no state, or ENABLED, the click falls through to the segment
			// helper.
			if (AiringState.now(shortInfo)
					.filterNot(AiringState.ENABLED::equals)
					.executeIfPresent(airingState ->
							App.toast(R.string.river_card_not_enabled_message))
					.isPresent()) {
				return;
			}
			OnSegmentClickHelper.handleSegmentClick(context, layout, shortInfo);
		};

		StationLayout.DisplayStyle.AspectRatio aspectRatio =
				layout.getDisplayStyle().getDisplayStyle().aspectRatio;
		return new ArticleAdapter(shortInfos, aspectRatio, onItemClickListener);
	}
}
