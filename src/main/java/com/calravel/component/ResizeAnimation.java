/*
 * Animates a view's layout height from one value to another over 300 ms by rewriting its layout
 * params on each frame.
 */
package com.calravel.component;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation{
	
	private float mFromHeight;
	private float mToHeight;
	private View mView;
	
	public ResizeAnimation(View v, float fromHeight, float toHeight) {
		mToHeight = toHeight;
		mFromHeight = fromHeight;
		mView = v;
		setDuration(300);
	}
	
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear between the two heights. Example: 100 to 300 at interpolatedTime 0.5 gives 200.
		// The int cast drops any fraction.
		float height =
				(mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
			ViewGroup.LayoutParams p = mView.getLayoutParams();
			p.height = (int) height;
			// Changing the params alone does not resize the view. A layout pass is needed to apply
			// the new height.
			mView.requestLayout();
	}
	
}
