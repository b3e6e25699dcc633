/*
 * Hosts a VoiceRecordingView as its entire content, labelled by optional arguments: ARG_TITLE sets
 * the action bar title and ARG_SUBTITLE sets the view's text. When the view is torn down it is
 * reset, so recording, playback and the cached clip do not outlive the screen.
 */
package com.calravel.pra.voicerecording.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.commons.lang.LangUtils;

public class VoiceRecordingFragment extends BaseFragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_SUBTITLE = "subtitle";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            Bundle bundle = getArguments();
            String title = bundle != null ? bundle.getString(ARG_TITLE) : null;
            // Without arguments or a usable title, the default title resource is used.
            if (LangUtils.isNotEmpty(title)) {
                actionBar.setTitle(title);
            } else {
                actionBar.setTitle(R.string.voicerecording__menu_title);
            }
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        VoiceRecordingView result = new VoiceRecordingView(requireContext());
        Bundle bundle = getArguments();
        if (bundle != null) {
            result.setText(bundle.getString(ARG_SUBTITLE));
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        // The cast holds because onCreateView returns a VoiceRecordingView as the root view.
        VoiceRecordingView view = (VoiceRecordingView) getView();
        if (view != null) {
            // reset runs before super.onDestroyView, so the view is cleaned up before the fragment
            // finishes tearing it down.
            view.reset();
        }
        super.onDestroyView();
    }
}
