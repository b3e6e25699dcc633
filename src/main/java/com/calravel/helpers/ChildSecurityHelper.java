/*
 * Shows a passcode dialog that unlocks child protection and reports the outcome through
 * OnChildSecurityUnlock. show builds the dialog and attaches a CurrentDateWatcher to its text
 * field, which checks every edit against the model's ChildSecurity. A match fires the success
 * callback and dismisses the dialog, while a non-matching four-character entry calls blink, which
 * flashes the text colour and then empties the field for another try. Cancelling the dialog fires
 * the cancel callback instead, and a null listener just means nothing is reported.
 */
package com.calravel.helpers;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.model.ChildSecurity;
import com.calravel.utils.UiUtils;

public final class ChildSecurityHelper {
	public static void show(final Context context, final OnChildSecurityUnlock onChildSecurityUnlock) {
		final View view = View.inflate(context, R.layout.dialog_child_security, null);

		// Cancel covers back-press and outside taps; a successful unlock ends with dismiss, which
		// does not run this listener, so a success is never also reported as a cancel.
		final AlertDialog dlg = new AlertDialog.Builder(context).setView(view).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (onChildSecurityUnlock != null) {
					onChildSecurityUnlock.onChildSecurityUnlockCancel();
				}
			}
		}).create();

		final EditText edit = Ui.findView(view, android.R.id.edit);

		// The ChildSecurity instance is taken from the model once, when the dialog is built, and
		// every later edit is checked against that same instance.
		edit.addTextChangedListener(new CurrentDateWatcher(App.ctx().model().getChildSecurity()) {

			@Override
			protected void onMatch() {
				if (onChildSecurityUnlock != null) {
					onChildSecurityUnlock.onChildSecurityUnlockSuccess();
				}

				dlg.dismiss();
			}

			@Override
			protected void onFail() {
				blink(edit);
			}
		});

		// Both the window's soft-input mode and the explicit call on show ask for the keyboard, so
		// the passcode field can be typed into as soon as the dialog appears.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				UiUtils.showKeyboard(edit);
			}
		});
		dlg.show();
	}

	/**
	 * Animates the text colour from its current value to the blink colour; with a repeat count of
	 * 3 the 220 ms run plays four times, about 880 ms in all. When it ends or is cancelled, the
	 * original colour is restored and the text cleared, and that clearing fires the watcher again
	 * with an empty string, which is too short to count as another failure.
	 */
	static void blink(final EditText edit) {
		Resources res = edit.getResources();
		final Integer colorFrom = edit.getCurrentTextColor();
		final Integer colorTo = res.getColor(R.color.childProtection_dialog_blinkColor);
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		colorAnimation.setRepeatCount(3);
		colorAnimation.setDuration(220);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animator) {
				final int color = (Integer) animator.getAnimatedValue();
				edit.setTextColor(color);
			}
		});
		colorAnimation.start();
		colorAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(final Animator animation) {
			}

			@Override
			public void onAnimationEnd(final Animator animation) {
				clearEditText();
			}

			@Override
			public void onAnimationCancel(final Animator animation) {
				clearEditText();
			}

			@Override
			public void onAnimationRepeat(final Animator animation) {
			}

			private void clearEditText() {
				edit.setTextColor(colorFrom);
				edit.setText("");
			}
		});
	}

	private static abstract class CurrentDateWatcher implements TextWatcher {
		private final ChildSecurity mChildSecurity;

		CurrentDateWatcher(final ChildSecurity childSecurity) {
			mChildSecurity = childSecurity;
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

		}

		@Override
		public void afterTextChanged(final Editable s) {
			// Every edit is tested, so a correct code unlocks the moment it is typed; a failure is
			// reported only when the text is exactly four characters long, so shorter or longer
			// text that doesn't unlock causes no callback.
			final String currentPassCode = s.toString();
			final boolean unlock = mChildSecurity.unlock(currentPassCode);
			if (unlock) {
				onMatch();
			} else if (s.length() == 4) {
				onFail();
			}
		}

		protected abstract void onMatch();

		protected abstract void onFail();
	}

	/**
	 * Callbacks for the two ways the dialog can end: a matching code or a cancel.
	 */
	public interface OnChildSecurityUnlock {
		void onChildSecurityUnlockSuccess();

		void onChildSecurityUnlockCancel();
	}

}
