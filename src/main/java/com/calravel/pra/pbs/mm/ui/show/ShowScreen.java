/*
 * Declares the contracts of the show screen. The Presenter takes user actions, the Interactor
 * loads data and answers through its Callbacks, and the View displays the results. Gallery names
 * the paged lists the screen can hold.
 */
package com.calravel.pra.pbs.mm.ui.show;

import com.calravel.pra.pbs.mm.domain.service.data.Link;
import com.calravel.pra.pbs.mm.ui.show.data.ViewInfo;

import java.util.List;

public interface ShowScreen {

    enum Gallery {
       EPISODES,
       EXTRAS,
       SHOW_EXTRAS,
       SPECIALS
    }

    interface View {
        void setTitle(final String value);
        void setDescription(final CharSequence value);
        void setSeasons(List<ViewInfo> seasons, int selectedIndex);
        void setHeader(final ViewInfo vi);
        void setLinks(final List<Link> links, final String title);
        void enableChildSecurity(boolean enable);
        /**
         * canLoadMore tells the View whether another page may be requested; the list passed in can
         * keep growing after this call.
         */
        void connectGallery(final Gallery g, final List<ViewInfo> vis, final boolean canLoadMore);
        void refreshGallery(final Gallery g, final boolean canLoadMore);
        void gotoVideo(ViewInfo vi);
    }


    interface Presenter {
        void loadShow(String showId);
        void loadRecent(String id);
        void selectSeason(String id);
        void selectAsset(String id);
        void loadMore(Gallery g);
    }


    interface Interactor {
        void loadShow(String id);
        void loadRecent(String id);
        void loadSeason(String id);
        void getVideo(String id);
        void loadMore(Next n);

        /**
         * Marker type for a paging token; callers only keep it and hand it back to loadMore.
         */
        interface Next { }
        interface Callbacks {
            void onShowResult(ViewInfo viewInfo, List<Link> links, boolean showChildSecurity);
            void onShowError(Throwable error);
            void onSeasonsResult(List<ViewInfo> seasons, int selectedIndex);
            void onSeasonsError(Throwable error);
            /**
             * senderTag tells which list a result belongs to, and ShowPresenter only acts on
             * Gallery tags; a null nextUrl means there are no more pages.
             */
            void onGenericResult(Object senderTag, List<ViewInfo> result, Next nextUrl);
            void onGenericError(Object senderTag, Throwable error);
            void onGetVideoResult(final ViewInfo vi);
            void onGetVideoError(final Throwable error);
            void onHeaderInfo(final ViewInfo vi);
        }

    }
}
