/*
 * Keeps the membership login state, a username and a check timestamp, in the "settings"
 * preferences. All of it is gated on whether the login item appears in the app's menu key arrays.
 * Callers read or change the username through the static methods, and ensureUserStatusOnDaylyBasis
 * revalidates a stored username against the membership service at most once a day.
 */
package com.calravel.pra.allegsw.membership;

import com.annimon.stream.Stream;
import com.calravel.R;
import com.calravel.commons.android.app.Ctx;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.allegsw.membership.model.MembershipInfo;
import com.calravel.pra.allegsw.membership.model.Model;
import com.calravel.rbm.impl.TimeUtils;

import java.io.IOException;

import retrofit2.Call;

public class AllegswLoginIntegration {

    /**
     * Runs the service call synchronously, so it blocks the calling thread and may throw
     * IOException.
     */
    public static void ensureUserStatusOnDaylyBasis() throws IOException {
        if (!isAllegswEnabled()) {
            // allegsw disabled
            return;
        }
        // check for eligible member status
        final Store store = new Store();

        final String username = store.username.get();
        final long now = System.currentTimeMillis();
        // With no username, the timestamp is just moved to now. Otherwise a check runs once more
        // than a day has passed; with the default timestamp of 0, the first check runs at once. An
        // eligible member keeps the username and the clock restarts; any other result clears the
        // username.
        if (username.isEmpty()) {
            store.timestamp.set(now);
        } else {
            final long timePassed = now - store.timestamp.get();
            if (TimeUtils.days(1) < timePassed) {
                final Call<MembershipInfo> call = Model.requestUserInfo(username);
                final MembershipInfo memberhipInfo = call.execute().body();

                if (Model.isEligible(memberhipInfo)) {
                    store.timestamp.set(now);
                } else {
                    store.username.clear();
                }
            }
        }
    }

    public static boolean isAuthorized() {
        return isAllegswEnabled() && LangUtils.isNotEmpty(getUsername());
    }

    public static String getUsername() {
        return new Store().username.get();
    }

    public static void setUsername(String username) {
        new Store().username.setForce(username);
    }

    public static void logout() {
        // reset state
        setUsername("");
    }

    private static boolean isAllegswEnabled() {
        // The feature counts as enabled when the key "AllegswMembershipLogin" is present in either
        // the main or the more menu key array.
        return Stream.concat(Stream.of(Ctx.res().getStringArray(R.array.menuMainItemKeys)),
                Stream.of(Ctx.res().getStringArray(R.array.menuMoreItemKeys)))
                .anyMatch("AllegswMembershipLogin"::equals);
    }

    public static class Store extends SimplePreferences {

        public final Pref<Long> timestamp = pref("allegsw_timestamp", Long.class, 0L);
        public final Pref<String> username = pref("allegsw_username", String.class, "");

        Store() {
            super("settings");
        }
    }
}
