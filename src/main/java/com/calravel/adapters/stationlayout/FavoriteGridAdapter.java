/*
 * Shows a station's favorite items as thumbnail cells followed by one trailing cell for adding a
 * new favorite. setItems copies the given favorites and appends a shared sentinel, and
 * getItemViewType picks the add cell by position alone: it is whatever sits last. Both holder
 * kinds size their root from the given Size plus horizontal margins and send clicks to the one
 * listener. The favorite cell reports the item it was last bound to, and the add cell reports an
 * add request.
 */
package com.calravel.adapters.stationlayout;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.model.FavoriteItem;
import com.calravel.rbm.data.Station;
import com.calravel.utils.Size;
import com.calravel.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FavoriteGridAdapter extends RecyclerView.Adapter<FavoriteGridAdapter.Holder> {
	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_ADD_NEW = 1;
	/**
	 * Sentinel appended by setItems. Its contents are never read, because the last position is
	 * recognized by index and AddFavoriteHolder.update ignores its argument.
	 */
	private static final FavoriteItem ITEM_ADD_NEW = new FavoriteItem(null, null, null);

	private final LayoutInflater mInflater;
	private final Station mStation;
	private final List<FavoriteItem> mItems;
	private final Size mSize;
	private final OnFavoriteItemSelectedListener mListener;

	public FavoriteGridAdapter(LayoutInflater inflater, Station station, Size size, OnFavoriteItemSelectedListener listener) {
		mInflater = inflater;
		mStation = station;
		mItems = new ArrayList<>(10);
		mSize = size;
		mListener = listener;
	}

	/**
	 * Replaces the whole list. With 3 favorites the list becomes 4 entries: positions 0 to 2 are
	 * items and position 3 is the add cell. Before the first call the list is empty and the
	 * adapter shows nothing, not even the add cell.
	 */
	public void setItems(final Collection<FavoriteItem> items) {
		mItems.clear();
		mItems.addAll(items);
		mItems.add(ITEM_ADD_NEW);
	}

	@Override
	public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == VIEW_TYPE_ITEM) {
			return new FavoriteItemHolder(mInflater, parent, mSize, mListener);
		} else {
			return new AddFavoriteHolder(mInflater, parent, mSize, mListener);
		}
	}

	@Override
	public void onBindViewHolder(@NonNull Holder holder, int position) {
		FavoriteItem item = mItems.get(position);
		holder.update(item);
	}

	@Override
	public int getItemViewType(int position) {
		// With 4 entries, positions 0 to 2 give VIEW_TYPE_ITEM and position 3 gives
		// VIEW_TYPE_ADD_NEW.
		return (position != (getItemCount() - 1)) ? VIEW_TYPE_ITEM : VIEW_TYPE_ADD_NEW;
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	/**
	 * Exposes the station passed to the constructor to code in this package; the adapter itself
	 * never reads it.
	 */
	Station getStation() {
		return mStation;
	}

	/**
	 * Inflates without attaching to the parent, so RecyclerView does the attaching and subclasses
	 * can read RecyclerView.LayoutParams right away.
	 */
	public static abstract class Holder extends RecyclerView.ViewHolder {
		protected Holder(LayoutInflater inflater, @LayoutRes int layoutId, ViewGroup parent) {
			super(inflater.inflate(layoutId, parent, false));
		}

		protected abstract void update(FavoriteItem item);
	}

	private static class AddFavoriteHolder extends Holder implements View.OnClickListener {
		private final OnFavoriteItemSelectedListener mListener;

		AddFavoriteHolder(LayoutInflater inflater, ViewGroup parent, Size size, OnFavoriteItemSelectedListener listener) {
			super(inflater, R.layout.thumbnail_add_new, parent);

			// The root is widened by twice the 5dp margin, and that margin is set on both sides,
			// so a Size 100px wide gets a layout width of 100px plus two margins.
			final int marginPx = UiUtils.dp2px(5);
			RecyclerView.LayoutParams thisLayoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
			thisLayoutParams.height = size.height;
			thisLayoutParams.width = size.width + marginPx + marginPx;
			thisLayoutParams.leftMargin = marginPx;
			thisLayoutParams.rightMargin = marginPx;

			mListener = listener;

			createView(itemView, size);
			itemView.setOnClickListener(this);
		}

		/**
		 * Styles the add cell from the smaller side of the Size. The icon text size is that side
		 * divided by 1.5, in pixels, and the label style switches above 200px. For 100x80, minSize
		 * is 80, the icon text is about 53.3px, the padding is 80/40 = 2px and the label is 10dip.
		 * For 300x250, the padding is 250/25 = 10px and the label is 14dip.
		 */
		public static View createView(View root, Size size) {
			final int minSize = Math.min(size.width, size.height);
			root.setBackgroundColor(Color.parseColor("#DCDCDC"));
			TextView icon = Ui.findView(root, android.R.id.icon);
			icon.setTextColor(Color.parseColor("#B4B4B4"));
			icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize / 1.5f);
			TextView text = Ui.findView(root, android.R.id.text1);
			text.setTextColor(Color.parseColor("#B4B4B4"));
			if (minSize > 200) {
				int padding = minSize / 25;
				text.setPadding(padding, padding, padding, padding);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			} else {
				int padding = minSize / 40;
				text.setPadding(padding, padding, padding, padding);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			}
			return root;
		}

		@Override
		protected void update(FavoriteItem item) { }

		@Override
		public void onClick(View view) {
			mListener.onAddFavoriteSelected();
		}
	}

	private static class FavoriteItemHolder extends Holder implements View.OnClickListener {
		private final OnFavoriteItemSelectedListener mListener;
		private final ImageView mImageView;
		private final TextView mTextView;

		private FavoriteItem mFavoriteItem;

		FavoriteItemHolder(LayoutInflater inflater, ViewGroup parent, Size size, OnFavoriteItemSelectedListener listener) {
			super(inflater, R.layout.thumbnail, parent);

			mListener = listener;

			// Same sizing as the add cell, so both cell kinds take the same width and height.
			final int marginPx = UiUtils.dp2px(5);
			RecyclerView.LayoutParams thisLayoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
			thisLayoutParams.height = size.height;
			thisLayoutParams.width = size.width + marginPx + marginPx;
			thisLayoutParams.leftMargin = marginPx;
			thisLayoutParams.rightMargin = marginPx;

			mImageView = Ui.findView(itemView, android.R.id.background);
			mTextView = Ui.findView(itemView, android.R.id.title);
			itemView.setOnClickListener(this);
		}

		@Override
		protected void update(FavoriteItem item) {
			// Kept so that onClick reports the item currently shown, since a holder is reused for
			// different positions.
			mFavoriteItem = item;

			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(item.thumbUrl, mImageView);
		}

		@Override
		public void onClick(View view) {
			mListener.onFavoriteItemSelected(mFavoriteItem);
		}
	}

	public interface OnFavoriteItemSelectedListener {
		void onFavoriteItemSelected(FavoriteItem favoriteItem);
		void onAddFavoriteSelected();
	}
}
