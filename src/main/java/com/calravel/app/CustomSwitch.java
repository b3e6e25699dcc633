/*
 * Switch that keeps one extra int beside its checked state and carries that int through view state
 * saving. onSaveInstanceState wraps the framework state in a SavedState holding the int.
 * onRestoreInstanceState unwraps it, restores the framework part first, then puts the int back.
 */
package com.calravel.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

public class CustomSwitch extends Switch {
    private int customState;

    public CustomSwitch(Context context) {
        super(context);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores an extra state kept beside the switch's checked state.
     *
     * @param extraState the extra state to keep
     */
    public void setCustomState(int extraState) {
        this.customState = extraState;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.state = customState;
        return (ss);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the state produced by onSaveInstanceState; any other Parcelable type makes this
        // cast throw ClassCastException.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        setCustomState(ss.state);
    }


    /**
     * Field order matters here: writeToParcel writes the parent state and then the int, and the
     * Parcel constructor reads them back in that same order.
     */
    static class SavedState extends View.BaseSavedState {
        int state;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    // Android calls this when rebuilding saved state. It goes through the private
                    // constructor so the int is read after the parent state.
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }

                };
    }
}
