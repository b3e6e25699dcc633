/*
 * Shows a station's favorites as a single horizontally scrolling row with a header button, and
 * routes taps to the screens that pick or open favorites. The constructor wires the views once,
 * sizes the row from a display style read from a string resource, and installs a
 * FavoriteGridAdapter that reports item taps back to this holder. The holder is both the button's
 * click listener and the adapter's item listener. Each bind reloads the favorites for the same
 * station and redraws the whole row, and selecting an item opens either a show screen or program
 * details, depending on the program.
 */
package com.calravel.adapters.stationlayout.holders;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.activity.FavoriteSelectActivity;
import com.calravel.activity.ProgramDetailsActivity;
import com.calravel.adapters.stationlayout.FavoriteGridAdapter;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.model.FavoriteItem;
import com.calravel.pra.pbs.mm.ui.show.ShowActivity;
import com.calravel.rbm.data.Program;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.utils.LogUtils;
import com.calravel.utils.Size;
import com.calravel.utils.UiUtils;

public class FavoritesHolder extends Holder implements View.OnClickListener, FavoriteGridAdapter.OnFavoriteItemSelectedListener {

    private static final String TAG = "FavoritesHolder";

    /**
     * Station taken from the holder context at construction; used for the favorites lookup, the
     * adapter and each screen this holder launches.
     */
    private final Station mStation;

    private final TextView mButton;

    private final RecyclerView mGridView;

    public FavoritesHolder(final ViewGroup parent, HolderContext context) {
        super(R.layout.station_layout_favorites, parent);
        mStation = context.station;
        Context ctx = parent.getContext();
        Resources res = parent.getResources();

        TextView titleView = Ui.findView(itemView, R.id.title);
        mButton = Ui.findView(itemView, R.id.button);
        mGridView = Ui.findView(itemView, R.id.grid);

        titleView.setText(ctx.getString(R.string.favorites_holder_title));

        // Fixed button width of 75 dp, converted to pixels because setWidth takes pixels.
        mButton.setWidth(UiUtils.dp2px(75));
        mButton.setOnClickListener(this);

        // One span in horizontal orientation gives a single row that scrolls sideways.
        mGridView.setLayoutManager(new GridLayoutManager(ctx, 1, GridLayoutManager.HORIZONTAL, false));

        StationLayout.DisplayStyle displayStyle = StationLayout.DisplayStyle.parse(res.getString(R.string.favorites_display_style));
        Size size = calculateSize(ctx, displayStyle);
        // The grid is made as tall as one tile, so the single row fits without extra vertical
        // space.
        mGridView.getLayoutParams().height = size.height;

        LayoutInflater inflater = LayoutInflater.from(ctx);
        // The same size is handed to the adapter, and this holder is passed as its listener so
        // taps arrive in onFavoriteItemSelected and onAddFavoriteSelected.
        mGridView.setAdapter(new FavoriteGridAdapter(inflater, mStation, size, this));
    }

    @Override
    public void update(ListItem<StationLayout> listItem) {
        // The cast holds because the constructor installs a FavoriteGridAdapter on this grid.
        final FavoriteGridAdapter adapter = (FavoriteGridAdapter) mGridView.getAdapter();
        // Favorites are fetched again on each bind, and notifyDataSetChanged redraws every tile
        // rather than diffing the old and new lists.
        adapter.setItems(App.ctx().model().getFavoriteManger(mStation).getFavorites());
        adapter.notifyDataSetChanged();
    }

    /**
     * Height comes from a dimension resource chosen by aspect ratio and relative size; width is
     * then derived from that height by the same aspect ratio.
     */
    private static Size calculateSize(Context ctx, StationLayout.DisplayStyle displayStyle) {
        Resources res = ctx.getResources();
        int height = getHeightForDisplayStyle(res, displayStyle);
        int width = displayStyle.aspectRatio.applyToHeight(height);

        return new Size(width, height);
    }

    private static int getHeightForDisplayStyle(Resources res, StationLayout.DisplayStyle displayStyle) {
        int height;
        // A 1x1 ratio uses the box sizes, 16x9 its own sizes, and every other ratio falls through
        // to the 4x3 sizes.
        switch (displayStyle.aspectRatio){
            case RATIO_1x1:
                height = getHeightForBox(res, displayStyle.size);
                break;

            case RATIO_16x9:
                height = getHeightFor16x9(res, displayStyle.size);
                break;

            default:
                height = getHeightFor4x3(res, displayStyle.size);
        }
        return height;
    }

    /**
     * Maps SMALL, MEDIUM and LARGE to their 4x3 height resources; an unlisted size is logged and
     * gets the medium height. The 16x9 and box helpers below follow the same pattern with their
     * own resources.
     */
    private static int getHeightFor4x3(Resources res, StationLayout.DisplayStyle.RelativeSize size) {
        int height;
        switch (size){
            case SMALL:
                height = res.getDimensionPixelSize(R.dimen.small_4x3_height);
                break;

            case MEDIUM:
                height = res.getDimensionPixelSize(R.dimen.medium_4x3_height);
                break;

            case LARGE:
                height = res.getDimensionPixelSize(R.dimen.big_4x3_height);
                break;

            default:
                LogUtils.i(TAG, "Unknown size: Medium 4x3 height used instead.");
                height = res.getDimensionPixelSize(R.dimen.medium_4x3_height);
        }
        return height;
    }

    private static int getHeightFor16x9(Resources res, StationLayout.DisplayStyle.RelativeSize size) {
        int height;
        switch (size){
            case SMALL:
                height = res.getDimensionPixelSize(R.dimen.small_16x9_height);
                break;

            case MEDIUM:
                height = res.getDimensionPixelSize(R.dimen.medium_16x9_height);
                break;

            case LARGE:
                height = res.getDimensionPixelSize(R.dimen.big_16x9_height);
                break;

            default:
                LogUtils.i(TAG, "Unknown size: Medium 16x9 height used instead.");
                height = res.getDimensionPixelSize(R.dimen.medium_16x9_height);
        }
        return height;
    }

    private static int getHeightForBox(Resources res, StationLayout.DisplayStyle.RelativeSize size) {
        int height;
        switch (size){
            case SMALL:
                height = res.getDimensionPixelSize(R.dimen.small_box_size);
                break;

            case MEDIUM:
                height = res.getDimensionPixelSize(R.dimen.medium_box_size);
                break;

            case LARGE:
                height = res.getDimensionPixelSize(R.dimen.big_box_size);
                break;

            default:
                LogUtils.i(TAG, "Unknown size: Medium box height used instead.");
                height = res.getDimensionPixelSize(R.dimen.medium_box_size);
        }
        return height;
    }

    /**
     * The header button opens the favorite selection screen through startWithList for this
     * station.
     */
    @Override
    public void onClick(View v) {
        FavoriteSelectActivity.startWithList(v.getContext(), mStation);
    }

    @Override
    public void onFavoriteItemSelected(FavoriteItem item) {
        openListOfEpisodes(itemView.getContext(), item.program);
    }

    @Override
    public void onAddFavoriteSelected() {
        // The grid's add entry opens the same selection screen through start rather than
        // startWithList.
        FavoriteSelectActivity.start(itemView.getContext(), mStation);
    }

    /**
     * Shows open their screen by show id; any other program opens the program details screen with
     * the whole program object.
     */
    private static void openListOfEpisodes(Context context, Program program) {
        if (program.isShow()){
            ShowActivity.starter(program.getShowId()).start(context);
        } else {
            ProgramDetailsActivity.start(context, program);
        }
    }
}
