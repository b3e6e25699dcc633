/*
 * Shows favorite items in a list that can be reordered by drag and trimmed by swipe, with a short
 * timed undo before removal. After each removal or move it reports the list to the host activity
 * if the activity implements Callback. mItemList is the one list that the inner adapter reads and
 * that updateWith, swapItems and onDismiss change in place. onAttach builds the adapter and
 * onCreateView attaches it to a new DynamicListView, so onAttach must run first, as it does in the
 * fragment lifecycle.
 */
package com.calravel.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.nhaarman.listviewanimations.util.Swappable;
import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.android.view.SimpleAdapter;
import com.calravel.commons.android.view.UpdatableWith;
import com.calravel.commons.android.view.ViewUpdater;
import com.calravel.commons.lang.LangUtils;
import com.calravel.model.FavoriteItem;
import com.calravel.rbm.impl.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment for showing list of FavoriteItem;
 * It allows: swap items, undo delete, delete item.
 * Holder allows update any item from list.
 * Callback allows catch list changes.
 */
public class FavoriteListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		UpdatableWith<List<FavoriteItem>>, OnDismissCallback, OnItemMovedListener {
		/**
		 * Undo wrapper around FavoriteItemAdapter; built in onAttach and used by onCreateView.
		 */
		private TimedUndoAdapter mAdapter;
        /**
         * Backing list handed to FavoriteItemAdapter; it is final and only changed in place, so
         * adapter and fragment always share it.
         */
        private final List<FavoriteItem> mItemList = new ArrayList<FavoriteItem>(10);
		/**
		 * Null when the activity does not implement Callback; changes are then not reported.
		 */
		private Callback mCallback;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            if (activity instanceof Callback) {
                mCallback = (Callback) activity;
            }

            // Row layout and Holder class the adapter uses to show each FavoriteItem.
            ViewUpdater<FavoriteItem, Holder> updater = ViewUpdater.factory(activity).create(R.layout.list_item_dragndrpp, Holder.class);

            TimedUndoAdapter undoAdapter = new TimedUndoAdapter(new FavoriteItemAdapter(updater), activity, this);
            // A swiped row shows the undo view for two seconds; onDismiss runs only if the user
            // does not undo.
            undoAdapter.setTimeoutMs(TimeUtils.seconds(2));
            mAdapter = undoAdapter;
        }

        @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final DynamicListView view = new DynamicListView(inflater.getContext());

			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The undo wrapper is given the list before the list gets the adapter.
			mAdapter.setAbsListView(view);
            view.setAdapter(mAdapter);
            view.enableDragAndDrop();
            view.enableSimpleSwipeUndo();
            // Dragging starts only from the R.id.grip view in a row.
            view.setDraggableManager(new TouchViewDraggableManager(R.id.grip));
            view.setOnItemClickListener(this);
            view.setOnItemMovedListener(this);

			return view;
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Clears the menu; this screen adds no items of its own.
			menu.clear();
		}
		
		@Override
		public void updateWith(List<FavoriteItem> data) {
            mItemList.clear();
            // listOrEmpty lets a null list empty the favorites instead of throwing.
            mItemList.addAll(LangUtils.listOrEmpty(data));
            mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
			// Positions come largest first, so removing one does not shift those still to go; e.g.
			// [4, 1] removes index 4 and then index 1.
			for (int position : reverseSortedPositions) {
                mItemList.remove(position);
                }
			mAdapter.notifyDataSetChanged();
            fireOnListChanged();
		}
	
		@Override
		public void onItemMoved(int originalPosition, int newPosition) {
			// swapItems has already reordered mItemList during the drag, so this only reports it.
			fireOnListChanged();
		}
	
		private void fireOnListChanged() {
			if (mCallback != null) {
                mCallback.onListChanged(mItemList);
            }
		}	
	
		public static class Holder implements UpdatableWith<FavoriteItem> {
		    final TextView title;
	
		    public Holder(View root) {
		    	title = Ui.findView(root, android.R.id.text1);
		    	// text2 gets no text; each row shows only the title.
		    	Ui.setTextOrGone(root, android.R.id.text2, null);
		    }
	
		    @Override
			public void updateWith(FavoriteItem data) {
		        title.setText(data.title);
		    }
		}
		
		public static interface Callback {
            void onListChanged(List<FavoriteItem> favoriteList);
        	}
	
		private class FavoriteItemAdapter extends SimpleAdapter<FavoriteItem> implements Swappable, UndoAdapter {
            private final LayoutInflater mInflater;
	
		    private FavoriteItemAdapter(ViewUpdater<FavoriteItem, Holder> updater) {
		    	super(mItemList, updater);
                    this.mInflater = updater.getInflater();
		    }
	
		    @Override
			public long getItemId(int position) {
		        FavoriteItem item = getItem(position);
		        // The id comes from the item's hashCode, so with hasStableIds true, items with
		        // equal hash codes share an id.
		        return item.hashCode();
		    }
	
            @Override
			public boolean hasStableIds() {
                    return true;
            }

		    @Override
			public void swapItems(int positionOne, int positionTwo) {
                    // Swaps in the shared list that the adapter reads, so the new order needs no
                    // copy.
                    Collections.swap(mItemList, positionOne, positionTwo);
            }
	
		    @Override
			public View getUndoView(int position, View convertView, ViewGroup parent) {
                    // Reuses convertView when the list provides one and inflates the undo layout
                    // only otherwise.
                    return convertView == null
                                    ? mInflater.inflate(R.layout.list_item_undo, parent, false)
                                    : convertView;
            }
	
		    @Override
			public View getUndoClickView(View view) {
                    return view.findViewById(R.id.undo);
            }
		}
	}
