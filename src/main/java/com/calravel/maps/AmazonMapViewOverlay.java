package com.calravel.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Marker layer of AmazonMapViewActivity: each item is drawn with the given marker; tapping one
 * shows its title and snippet (location name and address) in a dialog.
 */
public class AmazonMapViewOverlay extends ItemizedOverlay<OverlayItem> {
    private final List<OverlayItem> mOverlays = new ArrayList<>();
    private final Context mDialogContext;

    public AmazonMapViewOverlay(Drawable defaultMarker, Context dialogContext) {
        super(boundCenterBottom(defaultMarker));
        mDialogContext = dialogContext;
    }

    public void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

    @Override
    protected boolean onTap(int index) {
        final OverlayItem item = mOverlays.get(index);
        new AlertDialog.Builder(mDialogContext)
                .setTitle(item.getTitle())
                .setMessage(item.getSnippet())
                .show();
        return true;
    }
}
