/*
 * Displays one media manager show as the passive view of a ShowPresenter. onCreate reads the show
 * id from the intent and builds a hidden section with a horizontal list for each Gallery value,
 * then asks the presenter to load the show. The presenter pushes title, description, header,
 * links, seasons and gallery lists back through the ShowScreen.View methods. Taps on the header,
 * season picker, gallery tiles and more tiles go back to it as selectAsset, loadRecent,
 * selectSeason or loadMore. gotoVideo then launches the player using the show title and
 * child-security flag kept from earlier calls.
 */
package com.calravel.pra.pbs.mm.ui.show;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.VideoPlayerActivity;
import com.calravel.app.BaseActivity;
import com.calravel.app.BaseIntentBuilder;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.pbs.mm.domain.service.data.Link;
import com.calravel.pra.pbs.mm.ui.show.ShowScreen.Gallery;
import com.calravel.pra.pbs.mm.ui.show.data.ViewInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Screen of one show of the media manager: header video, title, description, links, a season
 * picker ("Recent" first) and galleries of episodes, extras and specials. A tapped item plays
 * after the passport check.
 */
public class ShowActivity extends BaseActivity implements ShowScreen.View {

    /**
     * Intent extra key under which Starter stores the show id and onCreate reads it back.
     */
    private static final String EXTRA_SHOW_ID = App.keys.extra("SHOW_ID");

    /**
     * One options object shared by the header and every gallery tile: images are cached in memory
     * and on disk, and a missing or failed image shows the no-image drawable.
     */
    private final DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true)
            .showImageForEmptyUri(R.drawable.pbs_no_image_available)
            .showImageOnFail(R.drawable.pbs_no_image_available)
            .build();

    /**
     * EnumMaps keyed by Gallery; onCreate adds an entry for every value, so the lookups in
     * connectGallery and refreshGallery always find one.
     */
    private final Map<Gallery, GalleryAdapter> mGalleries = new EnumMap<>(Gallery.class);
    private final Map<Gallery, View> mGallerySections = new EnumMap<>(Gallery.class);

    private String mShowId;
    /**
     * Kept from setTitle for gotoVideo, which passes it as the video collection and parent name.
     */
    private String mShowTitle;
    private boolean mChildSecurity;
    /**
     * Last list from setSeasons, used to map a picker position back to a season id.
     */
    private List<ViewInfo> mSeasons = new ArrayList<>();
    /**
     * Picker index now shown. setSeasons stores it before calling setSelection, so the spinner's
     * own selection callback sees an unchanged position and loads nothing.
     */
    private int mSelectedSeason;

    private ImageView mHeaderImage;
    private TextView mHeaderTitle;
    private TextView mTitle;
    private TextView mDescription;
    private LinearLayout mLinks;
    private Spinner mSeasonPicker;
    private LinearLayout mGalleriesView;

    private ShowScreen.Presenter mPresenter;

    public static Starter starter(String showId) {
        return new Starter(showId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, setup stops here, so no
        // layout is inflated and no load starts.
        if (isFinishing()) return;
        mShowId = getIntent().getStringExtra(EXTRA_SHOW_ID);

        setContentView(R.layout.pbs_mm_activity_show);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mHeaderImage = findViewById(R.id.pbs_mm_show_header_image);
        mHeaderTitle = findViewById(R.id.pbs_mm_show_header_title);
        mTitle = findViewById(R.id.pbs_mm_show_title);
        mDescription = findViewById(R.id.pbs_mm_show_description);
        mLinks = findViewById(R.id.pbs_mm_show_links);
        mSeasonPicker = findViewById(R.id.pbs_mm_show_seasons);
        mGalleriesView = findViewById(R.id.pbs_mm_show_galleries);
        mSeasonPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSeasonSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Every gallery gets its hidden section before the presenter exists, so any gallery data
        // it delivers finds an adapter.
        for (Gallery g : Gallery.values()) {
            addGallerySection(g);
        }

        // The presenter is created and asked to load only after every view and gallery is in
        // place, since its callbacks write into them.
        mPresenter = new ShowPresenter(this);
        mPresenter.loadShow(mShowId);
    }

    /**
     * Index 0 is the "Recent" entry whenever the show has seasons; only a change of selection
     * loads anything, since the show's first load already brought the recent galleries.
     */
    private void onSeasonSelected(int position) {
        // With seasons [Recent, S1, S2] and S2 shown (2), choosing 1 stores 1 and calls
        // selectSeason with S1's id; choosing 2 again does nothing.
        if (position == mSelectedSeason || position >= mSeasons.size()) {
            return;
        }
        mSelectedSeason = position;
        if (position == 0) {
            mPresenter.loadRecent(mShowId);
        } else {
            mPresenter.selectSeason(mSeasons.get(position).id);
        }
    }

    @Override
    public void setTitle(String value) {
        mShowTitle = value;
        // The cast selects the activity's CharSequence title setter for the window title, while
        // mTitle shows the same text in the layout.
        super.setTitle((CharSequence) value);
        mTitle.setText(value);
    }

    @Override
    public void setDescription(CharSequence value) {
        mDescription.setText(value);
    }

    @Override
    public void setSeasons(List<ViewInfo> seasons, int selectedIndex) {
        mSeasons = seasons;
        mSelectedSeason = selectedIndex;
        mSeasonPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, seasons));
        // An empty list has no position to select.
        if (!seasons.isEmpty()) {
            mSeasonPicker.setSelection(selectedIndex);
        }
        // The picker shows only with two or more entries; a single entry offers no choice.
        Ui.setDisplaying(mSeasonPicker, seasons.size() > 1);
    }

    @Override
    public void setHeader(final ViewInfo vi) {
        ImageLoader.getInstance().displayImage(vi.image, mHeaderImage, mImageOptions);
        mHeaderTitle.setText(vi.title);
        Ui.setDisplaying(mHeaderTitle, LangUtils.isNotEmpty(vi.title));
        // The header tap plays the header's asset only when it has an id; otherwise any earlier
        // click listener is removed.
        mHeaderImage.setOnClickListener(vi.id == null ? null : v -> mPresenter.selectAsset(vi.id));
    }

    @Override
    public void setLinks(List<Link> links, String title) {
        // Old buttons are removed first, so repeated calls replace the links instead of stacking
        // them.
        mLinks.removeAllViews();
        for (final Link link : links) {
            final Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
            button.setText(link.profile().name());
            // Screen readers hear the given title followed by the link's profile name.
            button.setContentDescription(title + " " + link.profile().name());
            // Each link opens its URL in whatever app handles ACTION_VIEW.
            button.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url()))));
            mLinks.addView(button);
        }
    }

    @Override
    public void enableChildSecurity(boolean enable) {
        mChildSecurity = enable;
    }

    @Override
    public void connectGallery(Gallery g, List<ViewInfo> vis, boolean canLoadMore) {
        // The section is shown only when the list has items; an empty gallery stays hidden.
        mGalleries.get(g).connect(vis, canLoadMore);
        Ui.setDisplaying(mGallerySections.get(g), !vis.isEmpty());
    }

    @Override
    public void refreshGallery(Gallery g, boolean canLoadMore) {
        // No list is passed: the adapter redraws the list it got from connectGallery. Visibility
        // follows its item count, which includes the more tile, so a gallery with no videos but
        // another page still shows.
        final GalleryAdapter adapter = mGalleries.get(g);
        adapter.refresh(canLoadMore);
        Ui.setDisplaying(mGallerySections.get(g), adapter.getItemCount() > 0);
    }

    @Override
    public void gotoVideo(ViewInfo vi) {
        // Item fields come from the tapped item; the show title and child-security flag come from
        // earlier presenter calls.
        new VideoPlayerActivity.Launcher()
                .videoPath(vi.video)
                .videoTitle(vi.title)
                .videoSubtitle(vi.subtitle)
                .videoCollection(mShowTitle)
                .description(vi.description)
                .imageUrl(vi.image)
                .chapters(vi.chapters)
                .shareUrl(vi.webPage)
                .childSecurity(mChildSecurity)
                .parentType(ShowActivity.class.getSimpleName())
                .parentName(mShowTitle)
                .startWithPassportCheck(this, vi.passport);
    }

    private void addGallerySection(Gallery g) {
        // Inflated without attaching, so addView below attaches it; it stays hidden until a
        // gallery call shows it.
        final View section = LayoutInflater.from(this).inflate(R.layout.pbs_mm_show_gallery, mGalleriesView, false);
        final TextView header = Ui.find(section, R.id.pbs_mm_gallery_title);
        header.setText(galleryTitle(g));
        final RecyclerView list = Ui.find(section, R.id.pbs_mm_gallery_list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        final GalleryAdapter adapter = new GalleryAdapter(g);
        list.setAdapter(adapter);
        mGalleries.put(g, adapter);
        mGallerySections.put(g, section);
        Ui.setDisplaying(section, false);
        mGalleriesView.addView(section);
    }

    private static int galleryTitle(Gallery g) {
        switch (g) {
            case EPISODES:
                return R.string.pbs_mm_gallery_episodes;
            case EXTRAS:
                return R.string.pbs_mm_gallery_extras;
            case SHOW_EXTRAS:
                return R.string.pbs_mm_gallery_show_extras;
            // Any Gallery value not listed above gets the specials title.
            default:
                return R.string.pbs_mm_gallery_specials;
        }
    }

    /**
     * The presenter's own list of a gallery; a last "more" tile asks for the next page while one
     * exists.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_VIDEO = 0;
        private static final int TYPE_MORE = 1;

        private final Gallery mGallery;
        private List<ViewInfo> mItems = new ArrayList<>();
        private boolean mCanLoadMore;

        GalleryAdapter(Gallery gallery) {
            mGallery = gallery;
        }

        void connect(List<ViewInfo> items, boolean canLoadMore) {
            mItems = items;
            mCanLoadMore = canLoadMore;
            notifyDataSetChanged();
        }

        void refresh(boolean canLoadMore) {
            mCanLoadMore = canLoadMore;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One extra position for the more tile while another page exists; for example, 5 items
            // with more give 6 positions, position 5 being the tile.
            return mItems.size() + (mCanLoadMore ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return position < mItems.size() ? TYPE_VIDEO : TYPE_MORE;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Both view types share one layout, and onBindViewHolder reshapes it, so each bind
            // sets every view it touches.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pbs_mm_item_video, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final View view = holder.itemView;
            final ImageView image = Ui.find(view, R.id.pbs_mm_video_image);
            final TextView title = Ui.find(view, R.id.pbs_mm_video_title);
            final TextView subtitle = Ui.find(view, R.id.pbs_mm_video_subtitle);
            if (getItemViewType(position) == TYPE_MORE) {
                image.setImageDrawable(null);
                Ui.setDisplaying(image, false);
                title.setText(R.string.pbs_mm_gallery_more);
                subtitle.setText(null);
                // Tapping the tile asks the presenter for this gallery's next page.
                view.setOnClickListener(v -> mPresenter.loadMore(mGallery));
                return;
            }
            final ViewInfo vi = mItems.get(position);
            Ui.setDisplaying(image, true);
            ImageLoader.getInstance().displayImage(vi.image, image, mImageOptions);
            title.setText(vi.title);
            subtitle.setText(vi.subtitle);
            view.setOnClickListener(v -> mPresenter.selectAsset(vi.id));
        }
    }

    public static class Starter extends BaseIntentBuilder<Starter> {

        Starter(String showId) {
            super(ShowActivity.class);
            extras().putString(EXTRA_SHOW_ID, showId);
        }

        /**
         * Builds the intent from the fragment's context and starts it through the fragment.
         */
        public void start(Fragment fragment) {
            fragment.startActivity(intent(fragment.requireContext()));
        }
    }
}
