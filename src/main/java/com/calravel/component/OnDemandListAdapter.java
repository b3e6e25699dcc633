/*
 * Backs a filterable list that mixes Program rows with plain header rows. setItems stores the full
 * set in origs and shows all of it in items. The ProgramFilter reads origs through getOrigin and
 * publishes its result back into items, so a filter always starts from the full set and never from
 * the list already narrowed. getView picks a layout per item: a bare TextView for Program, and a
 * header layout for anything else.
 */
package com.calravel.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.adapters.ProgramFilter;
import com.calravel.rbm.data.Program;

import java.util.ArrayList;
import java.util.List;

public class OnDemandListAdapter extends BaseAdapter implements Filterable {
    private final LayoutInflater inflater;
    /**
     * Rows now shown. Every position-based method reads this list, not origs.
     */
    private final ArrayList<Object> items;
    /**
     * Full set from the last setItems call. It is the filter's source.
     */
    private final ArrayList<Object> origs;
    private final Filter filter;


    public OnDemandListAdapter(final Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = new ArrayList<>();
        this.origs = new ArrayList<Object>();
        this.filter = new ProgramFilter() {
            @Override
            protected List<?> getOrigin() {
                return origs;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {
                // results.values is cast to List<Object> unchecked. It is expected to be a list
                // taken from origs.
                setItemToDisplay((List<Object>) results.values);
            }

        };
    }

    public void setItems(final List<? extends Object> newItems) {
        this.origs.clear();
        this.origs.addAll(newItems);
        // origs is passed in, but setItemToDisplay copies its elements into the separate items
        // list, so clearing items does not touch origs.
        setItemToDisplay(origs);
    }

    void setItemToDisplay(final List<? extends Object> items) {
        this.items.clear();
        this.items.addAll(items);
        // Listeners are told about the change after both the clear and the refill, so they never
        // see the empty state in between.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is the position in the current, possibly filtered, list, so it changes when the
        // filter changes.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Object item = getItem(position);
        final View rowView;
        if (item instanceof Program) {
            // The program_list_item layout root is cast to TextView, so that layout must be a
            // single TextView.
            rowView = inflater.inflate(R.layout.program_list_item, null);
            final TextView textView = (TextView) rowView;
            final Program p = (Program) item;
            textView.setText(p.toString());
        } else {
            rowView = inflater.inflate(R.layout.item_news_header, null);
            final TextView title = (TextView) rowView.findViewById(R.id.rowTitle);
            title.setText((item != null) ? item.toString() : "");
        }
        return rowView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

}
