/*
 * RecyclerView view holder carrying one mutable state object whose type each subclass chooses.
 */
package com.calravel.async;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AsyncAwareHolder<AsynState> extends RecyclerView.ViewHolder {
    protected AsynState mState;
    protected AsyncAwareHolder(View itemView) {
        super(itemView);
    }
}
