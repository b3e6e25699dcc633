/*
 * Keeps passport state in SettingsProvider as two values: the authorized email and the time of the
 * last successful vault check. MVault checks access by calling the backend membership filter with
 * basic authentication, and it accepts only an active membership within its dates. A successful
 * check stamps the time, which keeps isVaultAccessExpired false until it ages out, and logoff
 * clears both values.
 */
package com.calravel.pra.pbs.passport;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.configuration.SettingsProvider;
import com.calravel.rbm.impl.TimeUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PbsPassportManagerImpl implements PbsPassportManager {
    private static final String TAG = PbsPassportManagerImpl.class.getSimpleName();

    private final SettingsProvider mSettings;
    private final MVault mVault;

    public PbsPassportManagerImpl() {
        final Context ctx = App.ctx();

        mSettings = SettingsProvider.getInstance();
        mVault = new MVault(
                ctx.getString(R.string.pbs__mvault_station_id),
                ctx.getString(R.string.pbs__mvault_api_key),
                ctx.getString(R.string.pbs__mvault_api_secret));
    }

    @Override
    public boolean isPassportEnabled() {
        return App.ctx().getResources().getBoolean(R.bool.pbs__passport);
    }

    @Override
    public String getUserEmail() {
        return mSettings.getPbsCovePassportAuthorizedEmail();
    }

    @Override
    public boolean isUserAuthorized() {
        // Any stored email counts, including one saved by login before it was verified.
        return mSettings.getPbsCovePassportAuthorizedEmail() != null;
    }

    @Override
    public void login(final String email) {
        //can be called before email verification, only to set email to temp storage for other checks in transaction
        mSettings.setPbsCovePassportAuthorizedEmail(email);
    }

    @Override
    public void logoff() {
        // Zero is the value that isVaultAccessExpired treats as never checked.
        mSettings.setPbsMvaultLastRequestTime(0);
        mSettings.setPbsCovePassportAuthorizedEmail(null);
    }

    @Override
    public boolean isVaultAccessExpired() {
        final long lastCheckTime = mSettings.getPbsMvaultLastRequestTime();
        final long now = SystemClock.elapsedRealtime();
        final long timeSince = now - lastCheckTime;
        // Zero means never checked or logged off. Otherwise the check expires once more than
        // TimeUtils.days(1) has passed on the same elapsedRealtime clock used when the time is
        // stored.
        return lastCheckTime == 0 || timeSince > TimeUtils.days(1);
    }

    @Override
    public boolean checkVaultAccess() throws IOException {
        final String email = mSettings.getPbsCovePassportAuthorizedEmail();
        try {
            final boolean res = mVault.check(email);
            // Only a positive answer refreshes the timestamp, so a denied user is checked again on
            // the next call.
            if (res)
                mSettings.setPbsMvaultLastRequestTime(SystemClock.elapsedRealtime());
            return res;
        }
        catch (JSONException e) {
            Log.w(TAG, "MVault check error", e);
            return false;
        }
    }

    public static class MVault {
        static final String TPL_API_CALL =
                com.calravel.BuildConfig.BACKEND_URL + "/mvault/api/%s/memberships/filter/active?email=%s";


        private String mVaultStationId;
        private String mVaultApiKay;
        private String mVaultApiSecret;

        public MVault(String vaultStationId, String vaultApiKay, String vaultApiSecret) {
            mVaultStationId = vaultStationId;
            mVaultApiKay = vaultApiKay;
            mVaultApiSecret = vaultApiSecret;
        }

        boolean check(final String email) throws IOException, JSONException {
            final String encodedEmail = email != null ? URLEncoder.encode(email, "UTF-8") : null;
            // The station id fills the first placeholder and the encoded email the second;
            // encoding keeps characters such as + and @ from breaking the query.
            final String url = String.format(TPL_API_CALL, mVaultStationId, encodedEmail);

            final String json = Httpx.request(url)
                    .authBasic(mVaultApiKay, mVaultApiSecret)
                    .execute().body().string();

            final JSONObject joRes = new JSONObject(json);
            final String errors = LangUtils.optString(joRes, "errors");
            // A response that carries an errors field means no access, whatever else it contains.
            if (errors != null) {
                Log.i(TAG, "MVault check error: " + errors);
                return false;
            }
            else {
                // Only the first membership returned is examined. An empty array throws
                // JSONException, which checkVaultAccess turns into false.
                final JSONObject jo = joRes.getJSONArray("objects").getJSONObject(0);
                final String status = jo.getString("status");
                final DateTime start_date = DateTime.parse(jo.getString("start_date"));
                final DateTime grace_period = DateTime.parse(jo.getString("grace_period"));

                // Example: status On, with a start date in the past and a grace period ending in
                // the future, gives true. Any other status, or a grace period already over, gives
                // false.
                return status.equals("On") && start_date.isBeforeNow() && grace_period.isAfterNow();
            }
        }
    }

}
