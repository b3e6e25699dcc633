/*
 * Backs the member benefits list. Each row shows the merchant name, validity text, distance in
 * miles from the device's last known location, and a default thumbnail. Rows are recycled through
 * a holder kept as the view's tag. Callers append pages with addBusiness, reorder with
 * sortByDistance and empty the list with clear. Only clear calls notifyDataSetChanged, so after
 * the other two the caller must notify the list itself.
 */
package com.calravel.memberBenefits.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.commons.android.location.LocationProvider;
import com.calravel.commons.lang.LangUtils;
import com.calravel.pra.memberbenefits.api.MemberCardBenefit;

import java.util.ArrayList;
import java.util.Collections;

public class MemberCardAdapter extends BaseAdapter {
    private static final String TAG = "MemberCardAdapter";
    /**
     * Converts meters to miles. For example, 1609.34 m times this factor is about 1.0 mi.
     */
    private static final double MILES_PER_METER = 0.00062137119;
    private final LayoutInflater inflater;

    private final ArrayList<MemberCardBenefit> items;
    private final Context context;

    public MemberCardAdapter(Context context, ArrayList<MemberCardBenefit> businessData) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null list becomes an empty one. A non-null list is used as is, so adding to it or
        // clearing it also changes the caller's list.
        this.items = businessData == null ? new ArrayList<>() : businessData;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public MemberCardBenefit getItem(int index) {
        return items.get(index);
    }

    public long getItemId(int index) {
        // The position doubles as the id, so ids don't follow a benefit through sortByDistance.
        return index;
    }

    public View getView(int index, View view, ViewGroup parent) {
        BusinessRowHolder holder;
        MemberCardBenefit benefit = getItem(index);
        if (view == null) {
            holder = new BusinessRowHolder();
            holder.view = inflater.inflate(R.layout.item_member_benefits, null);
            holder.view.setTag(holder);
        } else {
            // A recycled view brings back the holder that was attached when it was first inflated.
            holder = (BusinessRowHolder) view.getTag();
        }

        TextView title = holder.view.findViewById(R.id.memberBenefitsTitle);
        TextView subTitle = holder.view.findViewById(R.id.memberBenefitsSubTitle);
        TextView distance = holder.view.findViewById(R.id.memberBenefitsDistance);
        title.setText(benefit.merchname);
        // A missing or empty validity clears the text, so a recycled row never shows the previous
        // benefit's value.
        if (LangUtils.isNotEmpty(benefit.valid)) {
            subTitle.setText(benefit.valid);
        } else {
            subTitle.setText("");
        }

        final Location deviceLocation = LocationProvider.getLastKnown();
        // The distance text is cleared first, so without a location or with an unparsable
        // coordinate, a recycled row shows no distance.
        distance.setText("");
        if (deviceLocation != null) {
            try {
                Location benefitLocation = new Location("location");
                // A null coordinate also throws here and is caught below, leaving the distance
                // blank.
                benefitLocation.setLatitude(Double.valueOf(benefit.latitude));
                benefitLocation.setLongitude(Double.valueOf(benefit.longitude));
                float benefitDistance = deviceLocation.distanceTo(benefitLocation);
                // distanceTo returns meters. For example, 4828 m becomes "3.0 mi". String.format
                // uses the default locale, so the decimal mark may be a comma.
                distance.setText(String.format("%.1f mi", MILES_PER_METER * benefitDistance));
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse benefit location", e);
            }
        }

        // Both views are hidden and the placeholder is set on every bind, so each row shows the
        // same default thumbnail.
        holder.view.findViewById(R.id.memberBenefitsThumbnailProgressBar).setVisibility(View.GONE);
        holder.view.findViewById(R.id.featuredImageView).setVisibility(View.GONE);
        ((ImageView) holder.view.findViewById(R.id.memberBenefitsThumbnail)).setImageDrawable(context.getResources().getDrawable(R.drawable.membercard_default));

        return holder.view;
    }

    public void addBusiness(ArrayList<MemberCardBenefit> list) {
        if (list != null) {
            // New items go after the existing rows, so earlier pages are kept. A null page is
            // ignored.
            items.addAll(list);
        }
    }

    public void sortByDistance() {
        // The order comes from MemberCardBenefit.ComparatorByDistance. The list is sorted in
        // place.
        Collections.sort(items, new MemberCardBenefit.ComparatorByDistance());
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    private class BusinessRowHolder {
        View view;
    }
}
