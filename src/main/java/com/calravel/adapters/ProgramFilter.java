/*
 * Narrows a list of programs by title for an Android Filter. The subclass supplies the full list
 * through getOrigin and applies the results in Filter's publishResults.
 */
package com.calravel.adapters;

import android.widget.Filter;

import com.google.common.collect.FluentIterable;
import com.calravel.rbm.data.Program;

import java.util.ArrayList;
import java.util.List;

public abstract class ProgramFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence constraintSequence) {
        String constraint;
        if (constraintSequence == null) {
            constraint = "";
        }
        else {
            // Trimming and lowercasing makes the match case-insensitive, so "Jazz " matches the
            // title "Late Jazz".
            constraint = constraintSequence.toString().trim().toLowerCase();
        }

        List<?> filteredList;
        if (constraint.isEmpty()) {
            filteredList = new ArrayList<>(getOrigin());
        }
        else {
            // Items that are not Program instances are dropped here, though an empty constraint
            // keeps them.
            filteredList = FluentIterable.from(getOrigin())
                .filter(Program.class)
                .filter(program -> program.getTitle().toLowerCase().contains(constraint))
                .toList();
        }

        FilterResults results = new FilterResults();
        results.count = filteredList.size();
        results.values = filteredList;

        return results;
    }

    protected abstract List<?> getOrigin();
}
