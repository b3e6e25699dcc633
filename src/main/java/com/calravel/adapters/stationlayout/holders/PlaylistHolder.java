package com.calravel.adapters.stationlayout.holders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.PlaylistDatasource;

/**
 * Base of the now-playing rows. A bind is an update with tag SONG; while the row is attached it
 * also receives PlaylistDatasource.UPDATE_PLAYLIST_BROADCAST and passes the broadcast's recipient
 * (SONG or NOT_SONG) on as the tag, with the last bound item.
 */
public abstract class PlaylistHolder extends Holder {
    private ListItem<StationLayout> mItem;

    private final BroadcastReceiver mPlaylistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(mItem, intent.getIntExtra(PlaylistDatasource.EXTRA_RECIPIENT, PlaylistDatasource.NOT_SONG));
        }
    };

    protected PlaylistHolder(@LayoutRes int layoutId, ViewGroup parent) {
        super(layoutId, parent);
        listenWhileAttached();
    }

    protected PlaylistHolder(View itemView) {
        super(itemView);
        listenWhileAttached();
    }

    @Override
    public void update(ListItem<StationLayout> item) {
        mItem = item;
        update(item, PlaylistDatasource.SONG);
    }

    public abstract void update(ListItem<StationLayout> item, int tag);

    /**
     * Follows the item view itself, so rows placed without a RecyclerView
     * (StationLayoutAdapter.populateAtopOf) are updated too.
     */
    private void listenWhileAttached() {
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                LocalBroadcastManager.getInstance(v.getContext())
                        .registerReceiver(mPlaylistReceiver, new IntentFilter(PlaylistDatasource.UPDATE_PLAYLIST_BROADCAST));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                LocalBroadcastManager.getInstance(v.getContext()).unregisterReceiver(mPlaylistReceiver);
            }
        });
    }
}
