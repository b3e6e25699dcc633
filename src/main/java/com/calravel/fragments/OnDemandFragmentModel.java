/*
 * Holds the saved sort choice and the program loading for the on-demand screen. The sort method is
 * stored in a SimplePreferences file named "OnDemandFragment" and defaults to ALL. Each SortMethod
 * works as a function that returns a sorted copy of a program list. loadPrograms wraps a
 * station-service call in a Single, so the call runs only when the Single is subscribed.
 */
package com.calravel.fragments;

import androidx.annotation.StringRes;

import com.google.common.collect.Ordering;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.data.Program;
import com.calravel.refactoring.persistence.mem.MemoryStorage;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OnDemandFragmentModel {
    private final Preferences preferences = new Preferences();

    public SortMethod getSortMethod() {
        return preferences.sortType.get();
    }

    /**
     * position is the spinner index and maps to a SortMethod by ordinal. A position outside the
     * enum's range throws ArrayIndexOutOfBoundsException. The chosen method is saved before it is
     * returned.
     */
    public SortMethod selectSortMethod(int position) {
        SortMethod method = SortMethod.values()[position];
        preferences.sortType.set(method);
        return method;
    }

    /**
     * A station id of 0 loads the combined on-demand list; any other id loads that one station's
     * programs.
     */
    public Single<List<Program>> loadPrograms(int stationId) {
        return Single.fromCallable(() -> stationId == 0 ? App.getStationsService().getOnDemandPrograms()
                : App.getStationsService().getIndividualOnDemandPrograms(stationId, false));
    }

    static class Preferences extends SimplePreferences {
        final SimplePreferences.Pref<SortMethod> sortType = pref("SortMethod", SortMethod.class, SortMethod.ALL);

        Preferences() {
            super("OnDemandFragment");
        }
    }

    enum SortMethod implements Function<List<Program>, List<Program>> {
        // Order by descending display order and then title order
        ALL(R.string.button_all, Ordering.from((Program p1, Program p2) -> LangUtils.compare(p2.getDisplayOrder(), p1.getDisplayOrder())).compound((p1, p2) -> p1.getTitle().compareToIgnoreCase(p2.getTitle()))),
        /**
         * The arguments are swapped so that the highest popularity score comes first.
         */
        POPULAR(R.string.button_popular, (p1, p2) -> LangUtils.compare(p2.getPopularityScore(), p1.getPopularityScore())),
        /**
         * Viewed programs come first, most recently viewed at the top. Programs never viewed
         * follow in case-sensitive title order, unlike the case-insensitive titles in ALL.
         */
        RECENT(R.string.button_recent, (p1, p2) -> {
            Date date1 = MemoryStorage.Daos.programViewDate.get(p1.getId());
            Date date2 = MemoryStorage.Daos.programViewDate.get(p2.getId());
            int ret;

            boolean p1Valid = date1 != null;
            boolean p2Valid = date2 != null;

            // Either use the date for sorting or fall back to name order.
            if (p1Valid && p2Valid) {
                ret = date2.compareTo(date1);
            } else if (p1Valid) {
                // Force p1 to top
                ret = -1;
            } else if (p2Valid) {
                // Force p2 to top
                ret = 1;
            } else {
                // Revert to alpha when both p1 and p2 dates are null.
                ret = p1.getTitle().compareTo(p2.getTitle());
            }
            return ret;
        });

        public final String title;
        private final Comparator<Program> comparator;

        /**
         * Titles are resolved once, from the app context, when the enum class is first
         * initialised.
         */
        SortMethod(@StringRes int titleResId, Comparator<Program> comparator) {
            this.title = App.ctx().getString(titleResId);
            this.comparator = comparator;
        }

        /**
         * A null or empty input gives an immutable empty list. Otherwise the input is copied, so
         * the caller's list is never reordered.
         */
        @Override
        public List<Program> apply(List<Program> programs) {
            if (LangUtils.isEmpty(programs)) {
                return Collections.emptyList();
            }
            List<Program> rtn = new ArrayList<>(programs);
            Collections.sort(rtn, comparator);

            return rtn;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
