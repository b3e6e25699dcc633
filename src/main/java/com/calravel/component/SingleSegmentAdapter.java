/*
 * Adapts a list of segments to rows showing an HTML-rendered title and a description of the
 * segment's length and air date. Row views are recycled, and their two text views are cached in a
 * Holder kept in the view's tag.
 */
package com.calravel.component;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.rbm.data.Segment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class SingleSegmentAdapter extends ArrayAdapter<Segment> {

    /**
     * A single SimpleDateFormat shared by all callers: full month name, day without padding, then
     * four-digit year, in the default locale. SimpleDateFormat keeps internal state, so it is
     * meant for one thread at a time.
     */
    public final static DateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d, yyyy");
    private final LayoutInflater inflater;

    public SingleSegmentAdapter(Context context, int textViewResourceId, List<Segment> segments) {
        super(context, textViewResourceId, segments);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_segment, parent, false);

        final Holder holder = Holder.from(convertView);

        final Segment segment = getItem(position);
        // A null item clears both texts so a recycled row does not keep the previous segment's
        // text.
        if (segment != null)
            SingleSegmentAdapter.bindData(holder, segment);
        else {
            holder.titleView.setText("");
            holder.descriptionView.setText("");
        }
        return convertView;
    }

    static void bindData(Holder holder, Segment segment) {

        // The title is parsed as HTML, so markup and entities in it are rendered, not shown
        // literally.
        holder.titleView.setText(Html.fromHtml(segment.getTitle()));

        final String airDate = SingleSegmentAdapter.DATE_FORMAT.format(segment.getAirDate());
        final Integer originalLength = segment.getOriginalLength();
        final String description;

        if (originalLength == null) {
            description = String.format("%s", airDate);
        } else {
            // The length is in seconds and each part is padded with spaces to width 2: 125 seconds
            // gives " 2 min.  5 sec., " followed by the date. A null length shows only the date.
            description = String.format("%2d min. %2d sec., %s",
                    originalLength / 60, originalLength % 60,
                    airDate);
        }

        holder.descriptionView.setText(description);
    }

    static class Holder {
        final TextView titleView;
        final TextView descriptionView;

        private Holder(final View container) {
            titleView = (TextView) container
                    .findViewById(R.id.segment_title);
            descriptionView = (TextView) container
                    .findViewById(R.id.segment_description);
        }

        /**
         * Any existing tag is taken to be a Holder, so nothing else may set a tag on these row
         * views.
         */
        static Holder from(View containerView) {
            final Holder holder;
            if (containerView.getTag() == null) {
                holder = new Holder(containerView);
                containerView.setTag(holder);
            } else {
                holder = (Holder) containerView.getTag();
            }
            return holder;
        }
    }
}
