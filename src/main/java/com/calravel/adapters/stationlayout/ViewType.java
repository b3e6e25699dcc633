/*
 * Maps each kind of station layout to the Holder class that renders it. of chooses a constant from
 * the layout type string, and for playlists also from the display style. createHolder builds the
 * holder by reflection through its (ViewGroup, HolderContext) constructor. The adapter uses the
 * ordinals as RecyclerView view types, so reordering constants changes those numbers. TITLE is
 * never returned by of; only the adapter creates title items.
 */
package com.calravel.adapters.stationlayout;

import android.util.Log;
import android.view.ViewGroup;

import com.calravel.adapters.stationlayout.holders.FavoritesHolder;
import com.calravel.adapters.stationlayout.holders.HtmlHolder;
import com.calravel.adapters.stationlayout.holders.PbsScheduleHolder;
import com.calravel.adapters.stationlayout.holders.PlaylistCenteredHolder;
import com.calravel.adapters.stationlayout.holders.PlaylistLargeHolder;
import com.calravel.adapters.stationlayout.holders.PlaylistMediumHolder;
import com.calravel.adapters.stationlayout.holders.PlaylistSmallHolder;
import com.calravel.adapters.stationlayout.holders.RssHolder;
import com.calravel.adapters.stationlayout.holders.ScheduleHolder;
import com.calravel.adapters.stationlayout.holders.TitleHolder;
import com.calravel.adapters.stationlayout.holders.UnderwritingHolder;
import com.calravel.commons.lang.LangUtils;
import com.calravel.commons.lang.Reflections;
import com.calravel.rbm.data.StationLayout;

import java.lang.reflect.InvocationTargetException;

public enum ViewType {

    TITLE(TitleHolder.class),

    HTML(HtmlHolder.class),

    UNDERWRITING(UnderwritingHolder.class),

    SCHEDULE(ScheduleHolder.class),

    PLAYLIST_CENTERED(PlaylistCenteredHolder.class),

    PLAYLIST_LARGE(PlaylistLargeHolder.class),

    PLAYLIST_MEDIUM(PlaylistMediumHolder.class),

    PLAYLIST_SMALL(PlaylistSmallHolder.class),

    PBS_SCHEDULE(PbsScheduleHolder.class),

    RSS(RssHolder.class),

    FAVORITE(FavoritesHolder.class);

    /**
     * Every class listed must declare a constructor taking (ViewGroup, HolderContext), or
     * createHolder fails.
     */
    public final Class<? extends Holder> holderClass;

    private static final String TAG = ViewType.class.getSimpleName();

    ViewType(Class<? extends Holder> holderClass) {
        this.holderClass = holderClass;
    }

    public static ViewType of(StationLayout layout) {
        ViewType type;
        // A switch on a String throws NullPointerException when the value is null, and the same
        // holds for the display style below.
        switch (layout.getLayoutType()) {
            case "HTML":
                type = HTML;
                break;
            case "Underwriting":
                type = UNDERWRITING;
                break;
            case "Schedule":
                type = SCHEDULE;
                break;
            case "Playlist":
                String displayStyle = layout.getDisplayStyle().getValue();
                switch (displayStyle) {
                    case "centeredPlaylist":
                        type = PLAYLIST_CENTERED;
                        break;
                    case "largePlaylist":
                        type = PLAYLIST_LARGE;
                        break;
                    case "medPlaylist":
                        type = PLAYLIST_MEDIUM;
                        break;
                    case "smallPlaylist":
                        type = PLAYLIST_SMALL;
                        break;
                    // An unknown playlist style, such as "tinyPlaylist", is logged and shown small
                    // instead of failing.
                    default:
                        type = PLAYLIST_SMALL;
                        Log.w(TAG, "Unknown Playlist display style: " + displayStyle);
                        break;
                }
                break;
            case "PBS Schedule":
                type = PBS_SCHEDULE;
                break;
            case "RSS":
                type = RSS;
                break;
            case "Favorite":
                type = FAVORITE;
                break;
            default:
                // An unmatched layout type is fatal, unlike an unmatched playlist style.
                throw LangUtils.error("Missed corresponding View Type");
        }
        return type;
    }

    public Holder createHolder(ViewGroup parent, HolderContext holderContext) {
        try {
            // A missing constructor is rethrown with the class name, and an exception thrown
            // inside the constructor is rethrown wrapped with its cause.
            return Reflections.create(this.holderClass, new Class[]{ViewGroup.class, HolderContext.class}, parent, holderContext);
        } catch (NoSuchMethodException e) {
            throw LangUtils.error(String.format("Constructor %s(ViewGroup, HolderContext) is absent", this.holderClass));
        } catch (InvocationTargetException e) {
            throw LangUtils.error("Exception during instantiating", e);
        }
    }
}
