/*
 * Hooks into Universal Image Loader callbacks to show a progress bar in place of the target view
 * while an image loads. When loading completes, fails or is cancelled, it swaps back. Either the
 * bar or the view may be null, and each callback checks both.
 */
package com.calravel.component;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ProgressImageLoaderListener extends SimpleImageLoadingListener {

    private final ProgressBar mProgressBar;

    public ProgressImageLoaderListener(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        if (view != null) {
            // GONE removes the view from layout while loading, leaving the space to the progress
            // bar.
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        // Cancel, complete and failure all restore the same state, so the target view comes back
        // even when no bitmap arrived.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap b) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

    }

}
