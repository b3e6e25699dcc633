/*
 * Builds StateListDrawables that show one drawable while a view is pressed and another otherwise.
 * The pair comes either from two resource ids or from one drawable plus a ColorFilter applied only
 * in the pressed state. For the filter case, API 21 and later use a mutated copy of the source
 * with the filter set on it. Older levels use FilterableStateListDrawable, which records a filter
 * per child index and applies it to the whole drawable each time a child is selected.
 */
package com.calravel.utils;

import android.annotation.SuppressLint;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;

public class DrawableUtils {

    private static final int[] FROM_COLOR = {255, 255, 255};
    private static final int THRESHOLD = 10;

    public static void setBackground(View v, int idSrc1, int idSrc2) {
        Drawable src1 = v.getResources().getDrawable(idSrc1);
        Drawable src2 = v.getResources().getDrawable(idSrc2);

        StateListDrawable sld = getStateListDrawable(src1, src2);

        v.setBackground(sld);
    }

    public static void setImage(ImageView v, int idSrc1, int idSrc2) {
        Drawable src1 = v.getResources().getDrawable(idSrc1);
        Drawable src2 = v.getResources().getDrawable(idSrc2);

        StateListDrawable sld = getStateListDrawable(src1, src2);

        v.setImageDrawable(sld);
    }

    public static void addPressetState(ImageView v, ColorFilter colorFilter) {
        Drawable src = v.getDrawable();
        StateListDrawable sld = getStateListDrawable(src, colorFilter);
        v.setImageDrawable(sld);
    }

    /**
     * The pressed entry must come first, because a StateListDrawable picks the first matching
     * entry and the wildcard matches every state; in the reverse order the pressed image would
     * never show.
     */
    private static StateListDrawable getStateListDrawable(Drawable src1, Drawable src2) {

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, src2);
        stateListDrawable.addState(StateSet.WILD_CARD, src1);

        return stateListDrawable;
    }

    public static StateListDrawable getStateListDrawable(Drawable src, ColorFilter colorFilter) {

        final StateListDrawable sld;
        if (Build.VERSION.SDK_INT < 21) {
            FilterableStateListDrawable filterable = new FilterableStateListDrawable();
            filterable.addState(new int[]{android.R.attr.state_pressed}, src, colorFilter);
            sld = filterable;
        } else {
            sld = new StateListDrawable();
            // Mutating the copy keeps the filter off the source drawable, which shares constant
            // state with it and is still used for the unpressed entry.
            @SuppressLint("NewApi") final Drawable clone = src.getConstantState().newDrawable().mutate();
            clone.setColorFilter(colorFilter);
            sld.addState(new int[]{android.R.attr.state_pressed}, clone);
        }
        sld.addState(StateSet.WILD_CARD, src);
        return sld;
    }

    static class FilterableStateListDrawable extends StateListDrawable {
        /**
         * Number of children added so far, which is also the index the next addState will receive.
         */
        private int childrenCount;
        private int currIdx = -1;
        private final SparseArray<ColorFilter> filterMap = new SparseArray<>();

        @Override
        public void addState(int[] stateSet, Drawable icon) {
            super.addState(stateSet, icon);
            ++childrenCount;
        }

        /**
         * With no children yet, the pressed drawable gets index 0 and its filter is stored under
         * 0. The later wildcard entry gets index 1 with no filter, so its lookup returns null and
         * selecting it clears the filter.
         */
        public void addState(int stateSet[], Drawable drawable, ColorFilter colorFilter) {
            int idxToWrite = childrenCount;
            addState(stateSet, drawable);
            filterMap.put(idxToWrite, colorFilter);
        }

        @Override
        public boolean selectDrawable(int idx) {
            if (currIdx != idx) {
                ColorFilter filter = getColorFilterForIdx(idx);
                setColorFilter(filter);
            }

            boolean superSelect = super.selectDrawable(idx);
            if (getCurrent() != null) {
                currIdx = superSelect ? idx : currIdx;
                if (!superSelect) {
                    ColorFilter filter = getColorFilterForIdx(currIdx);
                    setColorFilter(filter);
                }
            } else if (getCurrent() == null) {
                currIdx = -1;
                setColorFilter(null);
            }

            return superSelect;
        }

        private ColorFilter getColorFilterForIdx(int idx) {
            return filterMap != null ? filterMap.get(idx) : null;
        }
    };

}
