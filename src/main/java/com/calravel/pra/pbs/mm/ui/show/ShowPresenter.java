/*
 * Drives the show screen by forwarding user actions to a ShowInteractor and turning its
 * asynchronous callbacks into View updates. Each Gallery keeps its own item list and paging token.
 * The first page of a gallery hands that same list to the View through connectGallery, and later
 * pages append to it and only call refreshGallery. Picking a season or loading recent items first
 * empties the EPISODES and EXTRAS galleries.
 */
package com.calravel.pra.pbs.mm.ui.show;

import android.util.Log;

import com.calravel.pra.pbs.mm.domain.service.data.Link;
import com.calravel.pra.pbs.mm.ui.show.ShowScreen.Gallery;
import com.calravel.pra.pbs.mm.ui.show.ShowScreen.Interactor;
import com.calravel.pra.pbs.mm.ui.show.ShowScreen.Interactor.Next;
import com.calravel.pra.pbs.mm.ui.show.ShowScreen.Presenter;
import com.calravel.pra.pbs.mm.ui.show.ShowScreen.View;
import com.calravel.pra.pbs.mm.ui.show.data.ViewInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static com.calravel.App.toast;
import static com.calravel.commons.lang.LangUtils.isNotEmpty;
import static com.calravel.pra.pbs.mm.ui.show.ShowScreen.Gallery.EPISODES;
import static com.calravel.pra.pbs.mm.ui.show.ShowScreen.Gallery.EXTRAS;

public class ShowPresenter implements Presenter, Interactor.Callbacks {
    private static final String TAG = "ShowPresenter";
    private final Interactor mInteractor;
    private final View mView;
    /**
     * Holds one entry per Gallery. getGalleryData creates each entry on first access, so a lookup
     * through it never yields null.
     */
    private final Map<Gallery, GalleryData> mGalleries = new EnumMap<>(Gallery.class);


    public ShowPresenter(View view) {
        mView = view;
        // The interactor receives this presenter as its Callbacks, so every result comes back
        // through the on methods below.
        mInteractor = new ShowInteractor(this);

        // Resets every View field before any load, so nothing from an earlier show stays on
        // screen.
        cleanScreen();
    }


    @Override
    public void loadShow(final String showId) {
        mInteractor.loadShow(showId);
    }

    @Override
    public void loadRecent(final String id) {
        // Clearing first makes the incoming result count as a fresh first page instead of being
        // appended to the previous season's items.
        clearSeasonsGalleries();

        mInteractor.loadRecent(id);
    }

    @Override
    public void selectSeason(final String id) {
        clearSeasonsGalleries();

        mInteractor.loadSeason(id);
    }

    @Override
    public void selectAsset(final String id) {
        mInteractor.getVideo(id);
    }

    @Override
    public void loadMore(final Gallery g) {
        // Passes the token kept from this gallery's last result; it is null if nothing was loaded
        // yet or the last page reported no more.
        mInteractor.loadMore(nextOf(g));
    }


    @Override
    public void onShowResult(ViewInfo viewInfo, List<Link> links, boolean showChildSecurity) {
        mView.setTitle(viewInfo.title);
        mView.setDescription(viewInfo.description);
        mView.setLinks(links, viewInfo.title);
        mView.enableChildSecurity(showChildSecurity);
    }

    @Override
    public void onShowError(Throwable error) {
        showError(error);
    }

    @Override
    public void onSeasonsResult(List<ViewInfo> seasons, int selectedIndex) {
        mView.setSeasons(seasons, selectedIndex);
    }

    @Override
    public void onSeasonsError(Throwable error) {
        showError(error);
    }

    @Override
    public void onGenericResult(Object switcher, List<ViewInfo> result, Next next) {
        // Results whose tag is not a Gallery are dropped without any View update.
        if (!(switcher instanceof Gallery))
            return;

        final Gallery g = (Gallery) switcher;
        boolean hasMore = next != null;
        List<ViewInfo> vis = visOf(g);
        // Example: a first page of 10 items finds the list empty, so the list is connected. A
        // second page grows the same list to 20, and the View only refreshes because it already
        // holds this list instance.
        boolean wasEmpty = vis.isEmpty();
        vis.addAll(result);
        if (wasEmpty) {
            mView.connectGallery(g, vis, hasMore);
        }
        else {
            mView.refreshGallery(g, hasMore);
        }

        // Saving the token here means the next loadMore asks for the page after the one just
        // shown; a null token marks the end.
        final GalleryData data = getGalleryData(g);
        data.next = next;
    }

    @Override
    public void onGenericError(Object senderTag, Throwable error) {
        showError(error);
    }

    @Override
    public void onGetVideoResult(ViewInfo vi) {
        mView.gotoVideo(vi);
    }

    @Override
    public void onGetVideoError(Throwable error) {
        showError(error);
    }

    @Override
    public void onHeaderInfo(ViewInfo vi) {
        mView.setHeader(vi);
    }


    private Next nextOf(final Gallery g) {
        return getGalleryData(g).next;
    }

    private List<ViewInfo> visOf(final Gallery g) {
        return getGalleryData(g).vis;
    }


    private GalleryData getGalleryData(Gallery g) {
        GalleryData res = mGalleries.get(g);
        if (res == null) {
            res = new GalleryData();
            mGalleries.put(g, res);
        }
        return res;
    }

    private void cleanScreen() {
        mView.setTitle("");
        mView.setDescription("");
        mView.setHeader(new ViewInfo());
        mView.setLinks(Collections.<Link>emptyList(), "");
        mView.setSeasons(Collections.<ViewInfo>emptyList(), 0);
        clearSeasonsGalleries();
    }

    /**
     * Only these two galleries depend on the selected season; SHOW_EXTRAS and SPECIALS keep their
     * items. The View gets a shared empty list, not the cleared one, so the next result finds the
     * list empty and connects it again.
     */
    private void clearSeasonsGalleries() {
        {
            final List<ViewInfo> v = visOf(EPISODES);
            v.clear();
            mView.connectGallery(EPISODES, Collections.<ViewInfo>emptyList(), false);
        }
        {
            final List<ViewInfo> v = visOf(EXTRAS);
            v.clear();
            mView.connectGallery(EXTRAS, Collections.<ViewInfo>emptyList(), false);
        }
    }

    /**
     * Toasts the message when there is one; a null error, or one without a usable message, is only
     * logged.
     */
    private static void showError(final Throwable error) {
        if (error == null || !isNotEmpty(error.getMessage()))
            Log.i(TAG, "showError with no proper info");
        else
            toast(error.getMessage());
    }


    private static List<ViewInfo> createEmptyGallery() {
        // 25 is just the starting capacity; the list grows as pages are appended.
        return new ArrayList<>(25);
    }

    /*internal class*/static class GalleryData {
        /**
         * Opaque paging token from the interactor, returned unchanged to it by loadMore.
         */
        public Next next;
        final List<ViewInfo> vis = createEmptyGallery();
    }
}
