/*
 * Binds a station layout list item to a header row: the constructor inflates item_live_header and
 * looks up its title TextView once. Each update call then copies the layout's header title into
 * that view.
 */
package com.calravel.adapters.stationlayout.holders;

import android.view.ViewGroup;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.adapters.stationlayout.Holder;
import com.calravel.adapters.stationlayout.HolderContext;
import com.calravel.adapters.stationlayout.ListItem;
import com.calravel.commons.android.util.Ui;
import com.calravel.rbm.data.StationLayout;

public class TitleHolder extends Holder {
    private final TextView mTextView;

    public TitleHolder(ViewGroup parent, HolderContext context) {
        super(R.layout.item_live_header, parent);
        mTextView = (TextView) Ui.findView(itemView, R.id.title);
    }

    @Override
    public void update(ListItem<StationLayout> item) {
        mTextView.setText(item.value.getHeaderTitle());
    }
}
