package com.calravel.player.remote.cast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * Full-screen Cast controls, opened from the Cast notification and mini controller.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
