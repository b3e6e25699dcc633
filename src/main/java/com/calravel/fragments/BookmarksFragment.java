/*
 * Shows the user's bookmarks in a paged list and opens a bookmark's segment details on tap.
 * Long-press or tap while selecting marks rows for deletion through a contextual action bar.
 * Bookmarks are fetched on background tasks from the stations service, always asking for one more
 * than the page size so the adapter knows whether to append a "more bookmarks" row. The bookmark
 * list and list view are static, so they are shared between instances and exposed through
 * getBookmarks and getBookmarksList. BookmarkAdapter reads that list and the fragment's selection
 * array, and the refresh menu, first load and "more" row each replace or edit them.
 */
package com.calravel.fragments;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.SegmentDetailsActivity;
import com.calravel.exception.ExceptionHandler;
import com.calravel.model.StationUtils;
import com.calravel.pra.metrics.Metrics;
import com.calravel.rbm.BookmarkDAOException;
import com.calravel.rbm.data.Bookmark;
import com.calravel.rbm.data.metrics.Action;
import com.calravel.utils.DialogUtils;

import java.util.List;

/**
 * Provide UI for the view with Bookmarks
 */
public class BookmarksFragment extends BaseBookmarkFragment {

	private BookmarkAdapter mAdapter;
	/**
	 * Static, so any instance and outside callers through getBookmarksList see the last list view
	 * assigned in onActivityCreated, until that view is destroyed.
	 */
	private static ListView mListView;
	/**
	 * Static and edited in place by the "more" loader and by deletions; refresh and first load
	 * replace it outright on the UI thread once their load finishes.
	 */
	private static List<Bookmark> mBookmarks;
	private ActionMode mActionMode;
	/**
	 * Selected list positions during action mode; only true entries are stored, so its size is the
	 * selected count. Each new BookmarkAdapter resets it.
	 */
	private SparseBooleanArray mSelectedItemsIds;

	public BookmarksFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_bookmarks, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Sends bookmark tab view action to metrics
		Metrics.getInstance().sendMetrics(
				getActivity(),
				Action.Type.UserAction,
				Action.User.SelectBookmark, 1);

		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getActionBar().setTitle(R.string.menu_bookmarks_title);

		// The click listeners are attached on every call because the view is new each time the
		// activity is created.
		mListView = (ListView) getView().findViewById(R.id.bookmarks_list);

		mListView.setOnItemClickListener(onBookmarkClicked);
		mListView.setOnItemLongClickListener(onBookmarkLongClicked);

		// Fetches when nothing is cached or this instance has no adapter yet; otherwise it
		// reattaches the existing adapter and redraws.
		if (mBookmarks == null || mBookmarks.size() == 0 || mAdapter == null) {
			retrieveBookmarks();

		} else {
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.bookmarks_menu, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_refresh);
		Drawable drawable = item.getIcon();
		// mutate() gives this icon its own drawable state, so the tint does not spread to other
		// drawables loaded from the same resource.
		drawable.mutate();
		drawable.setColorFilter(getResources().getColor(R.color.actionbar_icons), PorterDuff.Mode.MULTIPLY);
		item.setIcon(drawable);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// Refreshing does not consume the event, so super still sees the item.
			refreshBookmarks();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reloads from the start with the current page size and rebuilds the adapter, showing a modal
	 * progress dialog while the request runs.
	 */
	private void refreshBookmarks() {
		final ProgressDialog progressDialog = DialogUtils.showProgressDialog(getActivity());

		// Keeps a page size grown by the "more" row; for example, after two extra loads maxCount
		// is 75, so 75 stay visible. Without an adapter it uses the default 25.
		final int count = (mAdapter != null) ?
				mAdapter.getMaxCount() : 25;

		new AsyncTask<Void, Void, Exception>() {
			private List<Bookmark> loaded;

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					// Asking for count + 1 detects a further page: if 26 come back for a count of
					// 25, one more exists.
					loaded = App.getStationsService().retrieveBookmarks(count + 1, 0);
				} catch (BookmarkDAOException exc) {
					return exc;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Exception result) {
				// A null activity means the fragment was detached while loading, so no views are
				// touched.
				if (getActivity() != null) {
					if (result == null) {
						mBookmarks = loaded;
						boolean needMore = mBookmarks.size() > count;

						if (needMore) {
							// The probe bookmark is dropped, so at most count are shown and
							// needMore makes the adapter add the "more" row.
							mBookmarks.remove(mBookmarks.size() - 1);
						}

						mAdapter = new BookmarkAdapter(getActivity(), count, needMore);
						if (mListView != null) {
							mListView.setAdapter(mAdapter);
						}
					} else {
						ExceptionHandler.handle(getActivity(), result);
					}

					if (progressDialog != null) {
						// Dismiss can fail if the dialog's window is already gone, so a failure is
						// only logged.
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();

		mListView.invalidate();
		// Redraws existing rows so their selection highlight and enabled state reflect the current
		// data.
		mListView.invalidateViews();
	}

	@Override
	public void onDestroyView() {
		// Drops the shared reference to this instance's list view so it does not outlive its
		// activity.
		if (getView() != null && mListView == getView().findViewById(R.id.bookmarks_list)) {
			mListView = null;
		}
		super.onDestroyView();
	}

	/**
	 * First load, with a fixed page of 25 (26 requested) and the inline progress bar instead of a
	 * dialog.
	 */
	private void retrieveBookmarks() {
		final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
		progressBar.setVisibility(ProgressBar.VISIBLE);

		new AsyncTask<Void, Void, Exception>() {
			private List<Bookmark> loaded;

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					loaded = App.getStationsService().retrieveBookmarks(25 + 1, 0);
				} catch (BookmarkDAOException exc) {
					return exc;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Exception result) {
				if (getActivity() != null) {
					if (result == null) {
						mBookmarks = loaded;
						boolean needMore = mBookmarks.size() > 25;

						if (needMore) {
							mBookmarks.remove(mBookmarks.size() - 1);
						}

						mAdapter = new BookmarkAdapter(getActivity(), 25, needMore);
						if (mListView != null) {
							mListView.setAdapter(mAdapter);
						}

					} else {
						ExceptionHandler.handle(getActivity(), result);
					}

					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		}.execute();
	}

	AdapterView.OnItemClickListener onBookmarkClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mActionMode == null) { // if have been no cliked items, we handle clicked as usually
				// Only real bookmark rows open details; the trailing "more" row sits at a position
				// equal to the list size and is excluded.
				if (position >= 0 && position < mAdapter.getMaxCount() && position < mBookmarks.size()) { // bypass "Show more bookmarks"
					Bookmark bookmark = mBookmarks.get(position);
					if (bookmark.getSegment() != null) {
						SegmentDetailsActivity.start(getActivity(), bookmark.getSegment());
					}
				}
			} else { // otherwise we handle selection for deleting purpose
				onListItemSelect(position);
			}
		}
	};

	AdapterView.OnItemLongClickListener onBookmarkLongClicked = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			onListItemSelect(position);
			// Returning true consumes the long press, so no ordinary click fires after it.
			return true;
		}
	};

	/**
	 * Handles on select item in list view for deleting purpose: - when list
	 * item cliked </br> - when list has at least one selected item start
	 * context action bar
	 * 
	 * @param position
	 */
	private void onListItemSelect(int position) {
		// Toggling updates the shared selection and redraws, after which the count decides whether
		// action mode starts or ends.
		mAdapter.toggleSelection(position);
		boolean hasCheckedItems = mAdapter.getSelectedCount() > 0;

		if (hasCheckedItems && mActionMode == null) {
			// there are some selected items and action mode is null - start
			// action mode
			mActionMode = getActivity().startActionMode(new ActionModeCallback());
		} else if (!hasCheckedItems && mActionMode != null) {
			// there no selected items and action mode still exist - finish
			// action mode
			mActionMode.finish();
		}

		if (mActionMode != null) {
			// set action mode title with selected items quantity
			mActionMode.setTitle(String.valueOf(mAdapter.getSelectedCount()) + getString(R.string.bookmarks_fragment_selected));
		}
	}

	/**
	 * Deletes bookmark.
	 * 
	 * @param bookmark
	 */
	private void deleteBookmark(Bookmark bookmark) {
		// Deletes on the service by bookmark id in the background and only reports a failure.
		// Removing the row from the list is left to the caller.
		new AsyncTask<Integer, Void, BookmarkDAOException>() {

			@Override
			protected BookmarkDAOException doInBackground(Integer... params) {
				try {
					App.getStationsService().deleteBookmark(params[0]);
				} catch (BookmarkDAOException e) {
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(BookmarkDAOException result) {
				if (result != null) {
					ExceptionHandler.handle(getActivity(), result);
				}
			}
		}.execute(bookmark.getId());
	}

	/**
	 * One row per bookmark, capped at maxCount, plus a trailing "more bookmarks" row when needMore
	 * is set. The rows read the static bookmark list directly, so edits to it show after
	 * notifyDataSetChanged.
	 */
	public class BookmarkAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private int maxCount;
		private boolean needMore;

		BookmarkAdapter(Context context, int maxCount, boolean needMore) {
			this.maxCount = maxCount;
			this.needMore = needMore;

			inflater = LayoutInflater.from(context);
			// Creating an adapter clears any previous selection.
			mSelectedItemsIds = new SparseBooleanArray();
		}

		@Override
		public int getCount() {
			// For example, 25 bookmarks with needMore gives 26 rows, the last being "more".
			return mBookmarks.size() + (needMore ? 1 : 0);
		}

		@Override
		public Bookmark getItem(int position) {
			// Valid only for bookmark rows; the "more" row has no bookmark behind it.
			return mBookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, matching the position keys in the selection array.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bookmark_item, null);
			}

			final TextView segmentName = (TextView) convertView.findViewById(R.id.segment_name);
			final TextView programName = (TextView) convertView.findViewById(R.id.program_name);
			final ImageView itemButton = (ImageView) convertView.findViewById(R.id.item_button);

			// Rows inside both the page limit and the list show a bookmark; anything past them
			// renders as the "more" row.
			if (position < maxCount && position < mBookmarks.size()) {
				Bookmark bookmark = mBookmarks.get(position);
				boolean hasLink = bookmark.getSegment() != null;
				// A bookmark without a segment is shown greyed and without the row button, since
				// there is nothing to open.
				convertView.setEnabled(hasLink);
				itemButton.setVisibility(hasLink ? View.VISIBLE : View.INVISIBLE);
				segmentName.setText(StationUtils.getSegmentName(bookmark, getActivity()));
				segmentName.setTextColor(getResources().getColor(hasLink ? R.color.bookmark_text_color : R.color.disabled_bookmark_text_color));

				programName.setText(StationUtils.getProgramName(bookmark));
				// Rows are recycled, so a view that was once the "more" row would keep its click
				// listener; clearing it returns clicks to the list's item listener.
				convertView.setOnClickListener(null);
				convertView.setClickable(false);
			} else { // if count of bookmarks greater than max, need to show more
				segmentName.setText(getString(R.string.more_bookmarks));
				segmentName.setTextColor(getResources().getColor(R.color.bookmark_text_color));
				programName.setText(""); // no description
				itemButton.setVisibility(View.VISIBLE);
				convertView.setEnabled(true);

				final View moreBookmarkView = convertView;
				// The "more" row loads the next page itself, showing progress text and disabling
				// the row until it is redrawn.
				moreBookmarkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						segmentName.setText(getString(R.string.progress_bar_title));
						moreBookmarkView.setEnabled(false);

						// Grows the page only when close to full. With maxCount 25 and
						// 25 bookmarks, 0 < 5 gives 50, so 51 are requested.
						if ((maxCount - mBookmarks.size()) < 5) {
							// if load final page of items we expand page size
							maxCount += 25;
						}
						final int requested = maxCount;

						new AsyncTask<Void, Void, Exception>() {
							private List<Bookmark> bookmarks;

							@Override
							protected Exception doInBackground(Void... params) {
								try {
									bookmarks = App.getStationsService().retrieveBookmarks(requested + 1, 0);
								} catch (BookmarkDAOException exc) {
									return exc;
								}

								return null;
							}

							@Override
							protected void onPostExecute(Exception result) {
								if (result == null) {
									// Refills the existing list in place, so the static reference
									// and getBookmarks keep pointing at the same object.
									mBookmarks.clear();
									mBookmarks.addAll(bookmarks);

									// Same one-extra probe as the first load: more than maxCount
									// results means another page exists.
									needMore = mBookmarks.size() > maxCount;

									if (needMore) {
										mBookmarks.remove(mBookmarks.size() - 1);
									}
									// A redraw then shows the new rows and "more" state.
									mAdapter.notifyDataSetChanged();
								} else {
									ExceptionHandler.handle(getActivity(), result);
								}
							}
						}.execute();
					}
				});
			}

			if (mSelectedItemsIds.get(position)) {
				convertView.setBackgroundColor(getActivity().getResources().getColor(R.color.selected_item_color));
			} else {
				// A colour of 0 is fully transparent, clearing the highlight left on a recycled
				// view.
				convertView.setBackgroundColor(0);
			}
			return convertView;
		}

		public int getMaxCount() {
			return maxCount;
		}

		public void toggleSelection(int position) {
			selectView(position, !mSelectedItemsIds.get(position));
		}

		public void removeSelection() {
			// A fresh array replaces the old one, so anything still holding the old selection from
			// getSelectedIds no longer sees changes.
			mSelectedItemsIds = new SparseBooleanArray();
			notifyDataSetChanged();
		}

		public void selectView(int position, boolean value) {
			if (value) {
				// Deselection deletes the key rather than storing false, which keeps
				// getSelectedCount equal to the number of selected rows.
				mSelectedItemsIds.put(position, value);
			} else {
				mSelectedItemsIds.delete(position);
			}
			notifyDataSetChanged();
		}

		public int getSelectedCount() {
			return mSelectedItemsIds.size();
		}

		public SparseBooleanArray getSelectedIds() {
			return mSelectedItemsIds;
		}

		public void removeItem(Bookmark bookmark) {
			// Removes by equality, not position, and does not notify; callers redraw afterwards.
			mBookmarks.remove(bookmark);
		}

	}

	public static List<Bookmark> getBookmarks() {
		return mBookmarks;
	}

	public static ListView getBookmarksList() {
		return mListView;
	}

	/**
	 * Controls context action bar workflow.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Nothing in the menu changes after creation, so it reports no update.
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_edit_stations_menu, menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_delete:
					SparseBooleanArray selected = mAdapter.getSelectedIds();
					// Keys come back in ascending order, so walking from the last one removes
					// higher positions first. The lower positions still to be read therefore keep
					// pointing at the same bookmarks.
					for (int i = (selected.size() - 1); i >= 0; i--) {
						if (selected.valueAt(i)) {
							Bookmark bookmark = mAdapter.getItem((selected.keyAt(i)));
							deleteBookmark(bookmark); // delete bookmark
							mAdapter.removeItem(bookmark); // remove item from adapter
						}
					}

					mAdapter.notifyDataSetChanged();
					// Raises LiveFragment's updateStationsTable flag after bookmarks change.
					LiveFragment.updateStationsTable = true;
					// Finishing triggers onDestroyActionMode, which clears the selection and the
					// mode reference.
					mode.finish();
					return true;
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the selection here also covers the user dismissing the bar without
			// deleting, so stale highlights never remain.
			mAdapter.removeSelection();
			mActionMode = null;
		}

	}

}
