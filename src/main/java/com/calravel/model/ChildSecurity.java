/*
 * Keeps a persisted child-protection flag and notifies listeners when protection is violated. When
 * the app__child_protection resource enables the feature and the reported state differs from the
 * stored one, check either activates protection (true) or calls onViolateChildSecurity on every
 * listener (false). unlock suspends protection only for a code whose MMyy month and year match the
 * current ones.
 */
package com.calravel.model;

import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.android.app.SimplePreferences;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChildSecurity {

    private static final String MMYY_PATTERN = "MMyy"; //$NON-NLS-1$
    private static final String ACTIVE = "active"; //$NON-NLS-1$
    private static final String PREF_NAME = "ChildSecurity"; //$NON-NLS-1$

    /**
     * Listeners run in the order they were added, and a listener added twice is called twice.
     */
    private final List<OnChildSecurityCheck> mListeners = new LinkedList<>();
    private final Prefs mPref = new Prefs();

    public boolean isActivated() {
        return mPref.active.get();
    }

    public void suspendChildSecurity() {
        mPref.active.set(false);
    }

    public void activateChildSecurity() {
        mPref.active.set(true);
    }

    public void check(boolean activated) {
        if (!isEnabled()) {
            return;
        }

        if (activated == isActivated()) {
            return;
        }

        // Firing does not change the stored flag, so protection stays active until unlock suspends
        // it.
        if (activated) {
            activateChildSecurity();
        } else {
            fireChildSecurityViolated();
        }
    }

    public void addListener(OnChildSecurityCheck listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnChildSecurityCheck listener) {
        mListeners.remove(listener);
    }

    public boolean unlock(String code) {
        boolean validCode = checkForCurrentDate(code);
        if (validCode) {
            suspendChildSecurity();
        }
        return validCode;
    }

    public static boolean isEnabled() {
        return Res.bool(R.bool.app__child_protection);
    }

    private void fireChildSecurityViolated() {
        for (OnChildSecurityCheck listener : mListeners) {
            listener.onViolateChildSecurity();
        }
    }

    private static boolean checkForCurrentDate(String pass) {
        // Codes under four characters are rejected without parsing.
        if (pass.length() < 4) {
            return false;
        }

        // The code is valid if it parses as MMyy and its month and year
        // match the current month and year
        DateTimeFormatter formatter = DateTimeFormat.forPattern(MMYY_PATTERN);

        boolean validCode = false;
        try {
            DateTime birthdayCandidate = formatter.parseDateTime(pass);
            DateTime currentDate = new DateTime();

            boolean monthsMatch = currentDate.getMonthOfYear() == birthdayCandidate.getMonthOfYear();
            // Comparing the year of century checks only the last two digits, which is all a yy
            // field carries.
            boolean yearsMatch = currentDate.getYearOfCentury() == birthdayCandidate.getYearOfCentury();
            validCode = monthsMatch && yearsMatch;
        } catch (IllegalArgumentException e) {
            // Exception during parsing. We don't need to log it
        }
        // Unparsable input leaves this false.
        return validCode;
    }

    private static class Prefs extends SimplePreferences {
        /**
         * Stored under "active" and false when never set, so isActivated starts out false.
         */
        final Pref<Boolean> active = pref(ACTIVE, Boolean.class, false);

        Prefs() {
            super(PREF_NAME);
        }
    }

    public interface OnChildSecurityCheck {
        void onViolateChildSecurity();
    }
}
