/*
 * Maps a menu key string to a MenuItem that says which fragment or action the entry opens and
 * which title and icon it shows. A key is split at its first "@" into a selector and an optional
 * extra. The selector picks a fixed entry, and selector plus extra form a resource-name prefix
 * used to look up per-entry overrides. BundleContructor reads those prefixed resources into a
 * Bundle, which becomes the args of the Live and OnDemand entries, and their MenuItem constructor
 * then prefers the name and icon ids found there. Web entries instead read their title, icon, URL
 * and browser flag from numbered resources.
 */
package com.calravel.pma.app.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.annimon.stream.OptionalInt;
import com.google.common.base.Strings;
import com.calravel.R;
import com.calravel.commons.android.app.Res;
import com.calravel.commons.lang.LangUtils;
import com.calravel.fragments.BookmarksFragment;
import com.calravel.fragments.EditStationsFragment;
import com.calravel.fragments.FavoriteSettingFragment;
import com.calravel.fragments.HelpAndSupportFragment;
import com.calravel.fragments.LiveFragment;
import com.calravel.fragments.LoginFragment;
import com.calravel.fragments.OnDemandFragment;
import com.calravel.fragments.SettingsFragment;
import com.calravel.fragments.WebFragment;
import com.calravel.memberBenefits.MemberBenefitsFragment;
import com.calravel.news.NewsFragment;
import com.calravel.pma.alarm.AlarmFragment;
import com.calravel.pra.search.SearchFragment;

public class NavigationDatasource {
    /**
     * Keys for entries that are not fragment class names; each constant serves both as a switch
     * label and as the resulting MenuItem key.
     */
    public static final String PARTNER_APP = "PartnerApp";
    public static final String DONATION_CLASS = "DonationClass";
    public static final String ALLEGSW_MEMBERSHIP_LOGIN = "AllegswMembershipLogin";
    public static final String PBS_PASSPORT_LOGIN = "PbsPassportLogin";
    public static final String VOICE_RECORDING = "VoiceRecording";

    public static MenuItem menuItem(Context context, String key){
        // A limit of 2 keeps any later "@" inside the extra, so "WebPage@a@b" gives "WebPage" and
        // "a@b". A key without "@" yields one element.
        String[] splits = key.split("@", 2);
        String begin = splits[0];
        String extra = Strings.nullToEmpty(splits.length == 2? splits[1] : null);

        // For example, "Live@2" gives "menuItem_Live_2_" and a plain "Live" gives
        // "menuItem_Live__". The trailing underscore separates the prefix from suffixes such as
        // "name".
        String contextName = "menuItem" + ("_"+begin) + ("_"+extra) + "_";

        BundleContructor contructor = new BundleContructor(context, contextName);
        Resources resources = context.getResources();
        Res res = Res.get(context);
        String pkgName = context.getPackageName();
        MenuItem result = null;

        // The "name" and "icon" ids are always recorded, 0 when absent. The bundle is passed on
        // only for Live and OnDemand, so only those entries take these overrides.
        contructor
                .copyResId("name", "string")
                .copyResId("icon", "drawable");

        switch (begin) {
            case "com.calravel.fragments.WebFragment1":
            case "com.calravel.fragments.WebFragment2":
            case "com.calravel.fragments.WebFragment3":
            case "com.calravel.fragments.WebFragment4":
            case "com.calravel.fragments.WebFragment5":
            case "com.calravel.fragments.WebFragment6":
            case "com.calravel.fragments.WebFragment7":
            case "com.calravel.fragments.WebFragment8":
            case "com.calravel.fragments.WebFragment9": {
                // Strips the class prefix to leave the digit, e.g.
                // "com.calravel.fragments.WebFragment3" gives 3 and the resources menuItem3_name,
                // menuItem3_icon, menuItem3_url and menuItem3_browser.
                int menuIdx = LangUtils.parseIntQuietly(begin.replace("com.calravel.fragments.WebFragment", ""), 0);
                // getIdentifier returns 0 for a missing resource, which leaves the title or icon
                // at 0. getString and getBoolean throw Resources.NotFoundException for id 0, so
                // the url and browser resources must exist for the index.
                result = new MenuItem(WebFragment.class.getName(),
                        resources.getIdentifier("menuItem" + menuIdx + "_name", "string", pkgName),
                        resources.getIdentifier("menuItem" + menuIdx + "_icon", "drawable", pkgName),
                        resources.getString(resources.getIdentifier("menuItem" + menuIdx + "_url", "string", pkgName)),
                        resources.getBoolean(resources.getIdentifier("menuItem" + menuIdx + "_browser", "bool", pkgName)));
            }break;
            case "WebPage": {
                // Names are built from the extra without an underscore, e.g. "WebPage@5" reads
                // menuItem5_name, the same names as the numbered WebFragment cases. URL and
                // browser flag fall back to "" and false when missing.
                result = new MenuItem(WebFragment.class.getName(),
                        resources.getIdentifier("menuItem" + extra + "_name", "string", pkgName),
                        resources.getIdentifier("menuItem" + extra + "_icon", "drawable", pkgName),
                        res.getString("menuItem" + extra + "_url").orElse(""),
                        res.getBoolean("menuItem" + extra + "_browser").orElse(false));
            }break;
            case "Live":
            case "com.calravel.fragments.LiveFragment": {
                // stationId is copied from the prefixed integer resource, e.g.
                // menuItem_Live__stationId, and is left out of the bundle when that resource is
                // absent.
                result = new MenuItem(LiveFragment.class.getName(),
                        R.string.menu_live_title,
                        R.drawable.menu_live_icon, null, false, contructor
                        .copyInt("stationId")
                        .build());
            }break;
            case "OnDemand":
            case "com.calravel.fragments.OnDemandFragment": {
                result = new MenuItem(OnDemandFragment.class.getName(),
                        R.string.menu_on_demand_title,
                        R.drawable.menu_on_demand_icon, null, false, contructor
                        .copyInt("stationId")
                        .build());
            }break;
            case "Bookmarks":
            case "com.calravel.fragments.BookmarksFragment": {
                result = new MenuItem(BookmarksFragment.class.getName(),
                        R.string.menu_bookmarks_title,
                        R.drawable.menu_bookmarks_icon);
            }break;
            case "Search":
            case "com.calravel.pra.search.SearchFragment": {
                result = new MenuItem(SearchFragment.class.getName(),
                        R.string.menu_search_title,
                        R.drawable.menu_search_icon);
            }break;
            case "Alarm":
            case "com.calravel.fragments.AlarmFragment":
            case "com.calravel.pma.alarm.AlarmFragment": {
                result = new MenuItem(AlarmFragment.class.getName(),
                        R.string.menu_alarm_clock_title,
                        R.drawable.menu_alarm_icon);
            }break;
            case "Settings":
            case "com.calravel.fragments.SettingsFragment": {
                result = new MenuItem(SettingsFragment.class.getName(),
                        R.string.menu_settings_title,
                        R.drawable.menu_settings_icon);
            }break;
            case "Help":
            case "com.calravel.fragments.HelpAndSupportFragment": {
                result = new MenuItem(HelpAndSupportFragment.class.getName(),
                        R.string.menu_help_and_support_title,
                        R.drawable.menu_help_icon);
            }break;
            case "News":
            case "com.calravel.news.NewsFragment": {
                result = new MenuItem(NewsFragment.class.getName(),
                        R.string.menu_news_title,
                        R.drawable.menu_news_icon);
            }break;
            case "MemberBenefits":
            case "com.calravel.memberBenefits.MemberBenefitsFragment": {
                result = new MenuItem(MemberBenefitsFragment.class.getName(),
                        R.string.menu_member_benefits_title,
                        R.drawable.menu_member_benefits_icon);
            }break;
            case "EditStations":
            case "com.calravel.fragments.EditStationsFragment": {
                result = new MenuItem(EditStationsFragment.class.getName(),
                        R.string.menu_edit_stations_title,
                        R.drawable.menu_add_icon);
            }break;
            case "Donation":
            case DONATION_CLASS: {
                result = new MenuItem(DONATION_CLASS,
                        R.string.menu_donation_title,
                        R.drawable.menu_support_icon);
            }break;
            case PARTNER_APP: {
                result = new MenuItem(PARTNER_APP,
                        R.string.menu_partner_app_title,
                        R.drawable.menu_partner_app_icon);
            }break;
            case "Login":
            case "com.calravel.fragments.LoginFragment": {
                result = new MenuItem(LoginFragment.class.getName(),
                        R.string.menu_login_title,
                        R.drawable.menu_authorization_icon);
            }break;
            case "FavoriteSettings":
            case "com.calravel.fragments.FavoriteSettingFragment": {
                result = new MenuItem(FavoriteSettingFragment.class.getName(),
                        R.string.menu_favorite_settings,
                        R.drawable.menu_settings_icon);
            } break;
            case PBS_PASSPORT_LOGIN:{
                result = new MenuItem(PBS_PASSPORT_LOGIN,
                        R.string.menu_pbs_login_title,
                        R.drawable.menu_passport_icon);
            }break;
            case ALLEGSW_MEMBERSHIP_LOGIN: {
                result = new MenuItem(ALLEGSW_MEMBERSHIP_LOGIN,
                        R.string.allegsw__navigation_menu_login_title,
                        R.drawable.allegsw__navigation_menu_login_icon);
            }break;
            case VOICE_RECORDING: {
                // Unlike the other cases, this keeps the full key including any "@" extra, e.g.
                // "VoiceRecording@x".
                result = new MenuItem(key,
                        R.string.voicerecording__menu_title,
                        R.drawable.voicerecording__ic_menu);
            }
        }

        // Null for any selector not matched above.
        return result;
    }

    /**
     * Accumulates values from resources named prefix plus name into one Bundle; each copy method
     * returns this for chaining.
     */
    private static class BundleContructor {
        private final String prefix;
        private final Res res;
        private final Bundle bundle;

        BundleContructor(Context context, String prefix) {
            this.prefix = prefix;
            this.res = Res.get(context);
            this.bundle = new Bundle();
        }

        /**
         * Uses the resource value if present, else defValue, and puts nothing when both are
         * missing. The value is stored under newName, or under name when newName is null.
         */
        public BundleContructor copyInt(String name, String newName, Integer defValue){
            res.getInt(fullResName(name))
                    .or(() -> OptionalInt.ofNullable(defValue))
                    .ifPresent(v -> bundle.putInt( newName == null? name : newName, v));
            return this;
        }

        public BundleContructor copyInt(String name){
            return copyInt(name, null, null);
        }

        /**
         * newName is both the resource suffix and the bundle key. A missing resource stores 0,
         * which MenuItem treats as no override.
         */
        public BundleContructor copyResId(String newName, String resType){
            bundle.putInt(newName, res.getIdentifier(fullResName(newName), resType).orElse(0));
            return this;
        }

        /**
         * Returns a new Bundle copied from the accumulated one, so later chained calls do not
         * change bundles that were already built.
         */
        public Bundle build(){
            return new Bundle(bundle);
        }

        private String fullResName(String name){
            return prefix+ name;
        }
    }
}
