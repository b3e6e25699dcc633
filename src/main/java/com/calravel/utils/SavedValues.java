/*
 * Static wrapper over one SharedPreferences file that gives typed getters and setters for app
 * state such as start counts, rate-dialog timing, stored login values and per-station play times.
 * setContext must run before any other method, because every accessor reads the static field it
 * sets and that field starts as null. Every setter except setLargeVisualPlayTime writes with
 * commit, which is synchronous. setLargeVisualPlayTime uses apply, which writes in the background.
 * Each getter returns a fixed default when its key is absent.
 */
package com.calravel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravel.rbm.data.Station;

public class SavedValues {

    /**
     * Name of the preferences file. Changing it would leave previously stored values unread.
     */
    public static final String PREFS = "SelfExpPrefs";

    public static final String APP_VERSION = "app_version";
    public static final String MISSED_TIMES = "missed_times";
    private static final String STARTS_COUNT = "starts_count";
    public static final String USER_LOGIN = "user_login";
    public static final String FACEBOOK_USER_ID = "facebook_user_id";
    private static final String USER_PSWD = "user_pswd";
    public static final String FIRST_START = "first_start";
    public static final String RATE_DIALOG_COUNTER = "rate_dialog_counter";
    public static final String RATE_DIALOG_LAST_SHOW_TIME = "rate_dialog_last_show_time";
    public static final String UPDATE_STATION_INFO_TIME = "update_station_info_time";
    public static final String LARGE_VISUAL_PLAY_TIME = "large_visual_play_time";
    public static final String MEMBER_CARD_SHOWED = "member_card_showed";
    public static final String GO_TO_BACKGROUND_TIME = "go_to_background_time";


    /**
     * Stays null until setContext runs, and every other method dereferences it.
     */
    private static SharedPreferences mySharedPreferences = null;

    public static void setContext(Context context) {
        // MODE_PRIVATE limits the file to this app. Calling setContext again replaces the shared
        // instance.
        mySharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setLargeVisualPlayTime(Station station, long playTime) {
        final SharedPreferences.Editor e = mySharedPreferences.edit();
        // Each station gets its own key. For example, a station with id 7 is stored under
        // "large_visual_play_time7".
        e.putLong(SavedValues.LARGE_VISUAL_PLAY_TIME + station.getId(), playTime);
        // apply returns before the write reaches disk, unlike the commit used by the other
        // setters.
        e.apply();
    }

    public static long getLargeVisualPlayTime(Station station) {
        // Returns 0 for a station that has no stored time.
        return mySharedPreferences.getLong(SavedValues.LARGE_VISUAL_PLAY_TIME + station.getId(), 0);
    }

    public static void setStationInfoUpdateTime(Long time) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        // The Long is unboxed here, so passing null throws NullPointerException.
        prefsEditor.putLong(UPDATE_STATION_INFO_TIME, time);
        prefsEditor.commit();
    }


    public static Long getStationInfoUpdateTime() {
        // The result is boxed into a Long, with 0 when the key is unset.
        return mySharedPreferences.getLong(UPDATE_STATION_INFO_TIME, 0);
    }

    public static void setGoToBackgroundTime(Long time) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putLong(GO_TO_BACKGROUND_TIME, time);
        prefsEditor.commit();
    }

    public static long getGoToBackgroundTime() {
        return mySharedPreferences.getLong(GO_TO_BACKGROUND_TIME, 0);
    }

    public static void setMemberCardShowed(boolean isToShow) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putBoolean(MEMBER_CARD_SHOWED, isToShow);
        prefsEditor.commit();
    }

    public static boolean getMemberCardShowed() {
        return mySharedPreferences.getBoolean(MEMBER_CARD_SHOWED, false);
    }


    public static int getMissedTimes() {
        return mySharedPreferences.getInt(MISSED_TIMES, 0);
    }

    public static void setMissedTimes(int value) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putInt(MISSED_TIMES, value);
        prefsEditor.commit();
    }

    public static void setFirstStart(boolean firstStart) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putBoolean(FIRST_START, firstStart);
        prefsEditor.commit();
    }

    public static boolean isFirstStart() {
        // The default is true, so a fresh install reads true until setFirstStart stores a value.
        return mySharedPreferences.getBoolean(FIRST_START, true);
    }

    public static void increaseStartsCount() {
        // Reads the current count, then stores it plus one. The first call on an empty file stores
        // 1.
        mySharedPreferences.edit().putInt(STARTS_COUNT, getStartsCount() + 1).commit();
    }

    public static int getStartsCount() {
        return mySharedPreferences.getInt(STARTS_COUNT, 0);
    }

    public static void setRateDialogLastShowTime(Long time) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putLong(RATE_DIALOG_LAST_SHOW_TIME, time);
        prefsEditor.commit();
    }

    public static Long getRateDialogLastShowTime() {
        return mySharedPreferences.getLong(RATE_DIALOG_LAST_SHOW_TIME, 0);
    }

    public static void setRateDialogCounter(int value) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putInt(RATE_DIALOG_COUNTER, value);
        prefsEditor.commit();
    }

    public static int getRateDialogCounter() {
        return mySharedPreferences.getInt(RATE_DIALOG_COUNTER, 0);
    }

    public static void setAppVersion(String version) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putString(APP_VERSION, version);
        prefsEditor.commit();
    }

    public static String getAppVersion() {
        // "0" is returned when no version has been stored.
        return mySharedPreferences.getString(APP_VERSION, "0");
    }

    public static void setFacebookUserId(String userId) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putString(FACEBOOK_USER_ID, userId);
        prefsEditor.commit();
    }

    public static String getFacebookUserId() {
        // An empty string means no id has been stored.
        return mySharedPreferences.getString(FACEBOOK_USER_ID, "");
    }

    public static void setUserLogin(String userLogin) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putString(USER_LOGIN, userLogin);
        prefsEditor.commit();
    }

    public static String getUserLogin() {
        return mySharedPreferences.getString(USER_LOGIN, "");
    }

    public static void setUserPassword(String userPsw) {
        SharedPreferences.Editor prefsEditor = mySharedPreferences.edit();
        prefsEditor.putString(USER_PSWD, userPsw);
        prefsEditor.commit();
    }

    public static String getUserPassword() {
        // Like the login, an unset password reads as an empty string rather than null.
        return mySharedPreferences.getString(USER_PSWD, "");
    }

}
