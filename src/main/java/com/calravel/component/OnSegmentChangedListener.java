package com.calravel.component;

import com.calravel.rbm.data.Segment;

/**
 * Told by the player when the on-demand segment it plays changes.
 */
public interface OnSegmentChangedListener {
    void onSegmentChanged(Segment segment);
}
