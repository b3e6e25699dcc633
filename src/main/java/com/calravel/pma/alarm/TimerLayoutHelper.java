/*
 * Wraps one row made of a label, a clickable time text and an on/off switch. User switch changes
 * go to a replaceable callback, and clicks on the time go to a runnable.
 */
package com.calravel.pma.alarm;

import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.annimon.stream.function.BooleanConsumer;
import com.calravel.R;

class TimerLayoutHelper implements CompoundButton.OnCheckedChangeListener  {

    private final TextView label;
    private final TextView time;
    private final Switch onOff;
    private BooleanConsumer onToggle;

    TimerLayoutHelper(View v) {
        label = v.findViewById(R.id.label);
        time = v.findViewById(R.id.time);
        onOff = v.findViewById(R.id.on_off);
        onOff.setOnCheckedChangeListener(this);
    }

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // With no callback set, switch changes are dropped.
        if (onToggle != null)
            onToggle.accept(isChecked);
    }

    void setLabel(CharSequence text) { label.setText(text); }

    void setOnClick(Runnable runnable) {
        time.setOnClickListener(v -> runnable.run());
    }

    void setOnToggle(BooleanConsumer onToggle) {
        this.onToggle = onToggle;
    }

    void setTime(CharSequence text) {
        time.setText(text);
    }

    void setToggleOn(boolean on) {
        // Detaching the listener stops this programmatic change from calling onToggle, which would
        // otherwise re-enter the controller's setup and its updateView.
        onOff.setOnCheckedChangeListener(null);
        onOff.setChecked(on);
        onOff.setOnCheckedChangeListener(this);
    }

    void setEnabled(boolean enabled) {
        // Disabling also blocks clicks on the time text; in that state, fixed ARGB colours with
        // low alpha dim both texts.
        if (enabled) {
            time.setEnabled(true);
            label.setTextColor(label.getResources().getColor(R.color.textPrimary));
            time.setTextColor(Color.argb(170, 68, 85, 255));
        } else {
            time.setEnabled(false);
            label.setTextColor(Color.argb(96, 96, 96, 96));
            time.setTextColor(Color.argb(32, 96, 96, 96));
        }
    }
}
