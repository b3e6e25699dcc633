/*
 * create stores the drawable base name in the arguments, so it survives when the fragment is
 * recreated. onCreateView looks the drawable up by name at runtime and shows it scaled to fit
 * inside the page.
 */
package com.calravel.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * One tutorial page: the drawable "&lt;name&gt;_portrait" or, in landscape and when present,
 * "&lt;name&gt;_landscape", filling the page.
 */
public class TutorialFragment extends Fragment {
    private static final String ARG_DRAWABLE_NAME = "drawableName";

    public static TutorialFragment create(String drawableBaseName) {
        final Bundle args = new Bundle();
        args.putString(ARG_DRAWABLE_NAME, drawableBaseName);
        final TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // requireArguments throws if the fragment was built without the arguments that create
        // sets.
        final String name = requireArguments().getString(ARG_DRAWABLE_NAME);
        // getIdentifier returns 0 for a missing resource, so 0 means "not found" through the steps
        // below.
        int resId = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resId = getResources().getIdentifier(name + "_landscape", "drawable", context.getPackageName());
        }
        // Reached in portrait, or in landscape when no landscape image exists. For example, the
        // base name "intro" in landscape tries intro_landscape first, then intro_portrait.
        if (resId == 0) {
            resId = getResources().getIdentifier(name + "_portrait", "drawable", context.getPackageName());
        }
        // When neither drawable exists, the page stays an empty ImageView.
        if (resId != 0) {
            imageView.setImageResource(resId);
        }
        return imageView;
    }
}
