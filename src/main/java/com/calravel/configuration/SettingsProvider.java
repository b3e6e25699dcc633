/*
 * Stores and reads the app's settings in one preferences file named "settings": favourite station,
 * alarm and sleep-timer state, tab state, station id lists, cache and service timestamps, and
 * login credentials. A single lazily built instance is shared through getInstance. Dates are kept
 * as strings formatted by TimeUtils, and id lists as comma-joined text. Credentials are read back
 * through restoreCreds or a CredentialsProvider view. On each password read, a password kept under
 * the legacy encrypted keys is moved to the newer plain key if that key is still absent.
 */
package com.calravel.configuration;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.calravel.commons.android.app.SimplePreferences;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.CredentialsProvider;
import com.calravel.rbm.impl.TimeUtils;
import com.calravel.utils.EncryptionUtils;
import com.calravel.utils.LogUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SettingsProvider extends SimplePreferences {
    @SuppressWarnings("WeakerAccess")
	public static final int NO_STATION_ID = 0;

    private static final String TAG = "SettingsProvider";

    /**
     * Used both to join and to split the id lists, so ints2str and str2ints must keep using the
     * same character.
     */
    private static final char DEFAULT_SEPARATOR = ',';
    
    private static final String USER_LOGIN = "user-login";
    /**
     * The two deprecated keys are read only by oldPassword, to move a legacy password to
     * USER_PASSWORD_V2.
     */
    @Deprecated
    private static final String MASTER_PASSWORD = "master-password";
    @Deprecated
    private static final String USER_PASSWORD = "user-password";
    private static final String USER_PASSWORD_V2 = "user-password-v2";
    private static final String LIVE_STATION_IDS = "live-stations";
    private static final String FAVOURITE_STATION = "favourite-station";
    private static final String FAVOURITE_STATION_NAME = "favourite-station-name";
    private static final String DEFAULT_LIVE_STATION_IDS =
            "default-live-stations";
    private static final String SLEEP_TIMER_ENABLED = "sleep-timer-enabled";
    private static final String SLEEP_TIMER_TIME = "sleep-timer-time";
    private static final String ALARM_ENABLED = "alarm-enabled";
    private static final String ALARM_TIME = "alarm-time";
    private static final String LAST_SELECTED_TAB = "last-selected-tab";
    private static final String PROGRAMS_SORTING = "programs-sorting";
    private static final String UNDERWRITING_POSITION = "underwriting-position";
    private static final String PBS_COVE_PASSPORT_AUTHORIZED = "pbs_cove_passport_authorized";
    private static final String PBS_MVAULT_LAST_REQUEST_TIME = "pbs_cove_mvault_last_request_time";


    private static final String CLEAR_CACHE_TIME = "clear-cache-time";

	private static final String NOTIFICATION_KEY = "notification_key";
    private static final String STATE_SELECTED_STATION = "state-live-tab-station";

    private static final String UNDERWRITINGS = "underwriting";

    /**
     * Suppliers.memoize builds the instance on the first get and returns that same object on every
     * later call, also across threads.
     */
    private static final Supplier<SettingsProvider> INSTANCE = Suppliers.memoize(SettingsProvider::new);

    private final SharedPreferences preferences;

    public final PrefLong sleepTimerTime = prefLong(SLEEP_TIMER_TIME, 0L);

    public final PrefInt sleepTimerUserInputMinutes = prefInt("sleepTimerUserInput", 0);

    /**
     * -1 is the value read back when nothing has been stored under the key.
     */
    public final PrefLong notificationStatus = prefLong(NOTIFICATION_KEY, -1);

    private SettingsProvider() {
        super("settings");
        // getPrefs is called after super("settings") so that the field points at the file the base
        // class opened.
        this.preferences = getPrefs();
    }

    public static SettingsProvider getInstance() {
        return INSTANCE.get();
    }

    public CredentialsProvider getCredentialsProvider() {
        // Each call returns a new view that reads the stored values on every call, so credentials
        // saved later with storeCreds are seen without asking for a new provider.
        return new CredentialsProvider() {
            @Override
            public String getLogin() {
                return SettingsProvider.this.getLogin();
            }

            @Override
            public String getPassword() {
                return SettingsProvider.this.getPassword();
            }

            @Override
            public boolean isValidCredentials() {
                String login = getLogin();
                String password = getPassword();
                // Rejects empty strings as well as missing values, a stricter check than
                // restoreCreds, which accepts empty strings.
                return login != null && !(login.length() == 0) && password != null && !(password.length() == 0);
            }
        };
    }

    public int getStationId() {
        return preferences.getInt(FAVOURITE_STATION, NO_STATION_ID);
    }

    public void setStationId(int stationId) {
        preferences.edit().putInt(FAVOURITE_STATION, stationId).apply();
    }

    public String getStationName() {
        return preferences.getString(FAVOURITE_STATION_NAME, null);
    }

    public void setStationName(String stationName) {
        preferences.edit().putString(FAVOURITE_STATION_NAME, stationName).apply();
    }

    public boolean isAlarmEnabled() {
        return preferences.getBoolean(ALARM_ENABLED, false);
    }

    public void setAlarmEnabled(boolean alarmEnabled) {
        preferences.edit().putBoolean(ALARM_ENABLED, alarmEnabled).apply();
    }

    public boolean isSleepTimerEnabled() {
        return preferences.getBoolean(SLEEP_TIMER_ENABLED, false);
    }

    public void setSleepTimerEnabled(boolean sleepTimerEnabled) {
        preferences.edit().putBoolean(SLEEP_TIMER_ENABLED,
                sleepTimerEnabled).apply();
    }

    public Date getAlarmTime() {
        // Yields null when no alarm time is stored or the stored text does not parse.
        return str2date(preferences.getString(ALARM_TIME, null));
    }

    public void setAlarmTime(Date time) {
        preferences.edit().putString(ALARM_TIME, date2str(time)).apply();
    }

    public int getSelectedTabStationIndex() {
        // -1 means that no tab index has been saved yet.
        return preferences.getInt(STATE_SELECTED_STATION, -1);
    }

    public void setSelectedTabStationIndex(int index) {
        preferences.edit().putInt(STATE_SELECTED_STATION, index).apply();
    }

    public List<Integer> getAllStationIds() {
        // A missing key reads as "", which str2ints turns into an empty list.
        String string = preferences.getString(LIVE_STATION_IDS, "");
        return str2ints(string);
    }

    public void setAllStationIds(List<Integer> stationIds) {
        preferences.edit().putString(LIVE_STATION_IDS,
                ints2str(stationIds)).apply();
    }

    public List<Integer> getGroupStationIds() {
        String str = preferences.getString(DEFAULT_LIVE_STATION_IDS, "");
        return str2ints(str);
    }

    public void setGroupStationIds(List<Integer> groupStationIds) {
        preferences.edit().putString(DEFAULT_LIVE_STATION_IDS,
                ints2str(groupStationIds)).apply();
    }

    public Date getLastClearCacheTime() {
        Date date = str2date(preferences.getString(CLEAR_CACHE_TIME, null));
        // When nothing is stored or the text fails to parse, the current time is returned, so
        // callers always get a non-null date.
        return date != null ? date : Calendar.getInstance().getTime();
    }

    public void setLastClearCacheTime(Date time) {
        preferences.edit().putString(CLEAR_CACHE_TIME,
                date2str(time)).apply();
    }

    private static Date str2date(String str) {
        if (str != null) {
            try {
                return TimeUtils.getSettingsDateTimeFormat().parse(str);
            } catch (ParseException e) {
                // A parse failure is logged, and the method falls through to return null.
                LogUtils.d(TAG, "Invalide time format: " + str);
            }
        }
        return null;
    }

    private static String date2str(Date date) {
        // A null date becomes a null string, and putString with null removes the key from
        // SharedPreferences.
        return date == null ? null : TimeUtils.getSettingsDateTimeFormat().format(date);
    }

    private static List<Integer> str2ints(String string) {
        return stringToListOfInteger(string);
    }

    private static String ints2str(List<Integer> ints) {
        // For example, [3, 7, 12] is stored as "3,7,12".
        return Joiner.on(DEFAULT_SEPARATOR).join(ints);
    }

    // Entries that are not valid integers are logged and skipped.
    private static List<Integer> stringToListOfInteger(String str) {
        LogUtils.v(TAG, "stringToListOfInteger: " + str);

        // Null or empty input gives an empty, mutable list rather than null.
        if (LangUtils.isEmpty(str)) {
            return new ArrayList<>(0);
        } else {
            // The splitter does not trim, so " 2" fails Integer.valueOf and is dropped; "1,,3"
            // yields [1, 3].
            List<String> parts = Splitter.on(DEFAULT_SEPARATOR).splitToList(str);
            List<Integer> ids = new ArrayList<>(parts.size());
            for (String part : parts) {
                try {
                    ids.add(Integer.valueOf(part));
                } catch (NumberFormatException e) {
                    LogUtils.w(TAG, "Invalid station id: " + part);
                }
            }
            return ids;
        }
    }

    public String getPbsCovePassportAuthorizedEmail() {
        return preferences.getString(PBS_COVE_PASSPORT_AUTHORIZED, null);
    }

    @SuppressLint("ApplySharedPref")
    public void setPbsCovePassportAuthorizedEmail(final String email) {
        if (email == null) {
            preferences.edit().remove(PBS_COVE_PASSPORT_AUTHORIZED).commit();
        } else {
            preferences.edit().putString(PBS_COVE_PASSPORT_AUTHORIZED, email).commit();
        }
    }

    public long getPbsMvaultLastRequestTime() {
        // 0 means that no request time has been recorded.
        return preferences.getLong(PBS_MVAULT_LAST_REQUEST_TIME, 0);
    }

    @SuppressLint("ApplySharedPref")
    public void setPbsMvaultLastRequestTime(final long lastRequestTime) {
        preferences.edit().putLong(PBS_MVAULT_LAST_REQUEST_TIME, lastRequestTime).commit();
    }


    public void storeCreds(Credentials creds) {
        // creds must be non-null; the two fields are written with separate apply calls.
        setLogin(creds.username);
        setPassword(creds.password);
    }
    
    public Credentials restoreCreds() {
        String login = getLogin();
        String pass = getPassword();
        
        // Null when either value is missing; empty strings still produce a Credentials object.
        return login != null && pass != null
                ? new Credentials(login, pass) : null;
    }
    
    private String getLogin() {
        return preferences.getString(USER_LOGIN, null);
    }

    private void setLogin(String login) {
        preferences.edit().putString(USER_LOGIN, login).apply();
    }

    private String getPassword() {
        // If the new key is absent, the password is taken from the legacy encrypted keys and
        // stored under the new key. apply updates memory at once, so the read below sees the
        // stored value. If the legacy lookup yields null, putString(null) leaves the key absent,
        // and this step runs again on the next read.
        if (!preferences.contains(USER_PASSWORD_V2)) {
            setPassword(oldPassword());
        }

        return preferences.getString(USER_PASSWORD_V2, null);
    }

    @SuppressWarnings("deprecation")
    private String oldPassword() {
        String key = preferences.getString(SettingsProvider.MASTER_PASSWORD, null);
        String enc = preferences.getString(SettingsProvider.USER_PASSWORD, null);

        // The legacy password text is decrypted with the key text stored next to it under
        // MASTER_PASSWORD.
        return EncryptionUtils.decryptSilently(key, enc);
    }

    private void setPassword(String password) {
        preferences.edit().putString(USER_PASSWORD_V2, password).apply();
    }
}
