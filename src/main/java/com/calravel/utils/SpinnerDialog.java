/*
 * A dialog styled with its own theme whose only content is a progress spinner. The shorter show
 * overloads fill in defaults (not indeterminate, not cancelable, no cancel listener) and all end
 * in the six-argument version, which builds, shows and returns the dialog.
 */
package com.calravel.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calravel.R;

public class SpinnerDialog extends Dialog {

	public SpinnerDialog(Context context) {
		super(context, R.style.Widget_PRA_SpinnerDialog);
	}


	public static SpinnerDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static SpinnerDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	public static SpinnerDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		return SpinnerDialog.show(context, title, message, indeterminate, cancelable, null);
	}

	/**
	 * The spinner is added as wrap-sized content; the cancel listener fires only if cancelable is
	 * true.
	 */
	public static SpinnerDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {


		SpinnerDialog dialog = new SpinnerDialog(context);
		dialog.setTitle(title);

		dialog.setCancelable(cancelable);

		dialog.setOnCancelListener(cancelListener);
		dialog.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		dialog.show();
		return dialog;	   
	}

	/**
	 * Any exception from the base dismiss is printed and not rethrown, so callers need no guard
	 * around it.
	 */
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
