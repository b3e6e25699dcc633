/*
 * Base holder for station-layout rows that can be told to bind only once. With
 * setDoNotUpdate(true), bind passes the first item it gets to update and ignores every later call.
 * Otherwise every bind reaches update.
 */
package com.calravel.adapters.stationlayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.rbm.data.StationLayout;

public abstract class Holder extends RecyclerView.ViewHolder {
	private boolean mDoNotUpdate;
	private boolean mUpdated;

	protected Holder(View itemView) {
		super(itemView);
	}

	protected Holder(@LayoutRes int layoutId, ViewGroup parent) {
		this(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
	}

	protected void onAttachedToWindow() {}

	protected void onDetachedFromWindow() {}

	public void bind(ListItem<StationLayout> item) {
		if (mDoNotUpdate) {
			// mUpdated is never cleared. After the first bind in do-not-update mode, later binds
			// stay skipped even if the flag is switched off and then on again.
			if (mUpdated)
				return;
			else
				mUpdated = true;
		}
		update(item);
	}

	protected void setDoNotUpdate(boolean doNotUpdate) {
		mDoNotUpdate = doNotUpdate;
	}

	public abstract void update(ListItem<StationLayout> item);
}
