/*
 * Builds the detail screen in code from the MemberCardBenefit in the launching intent. The screen
 * is a padded vertical column of text rows inside a ScrollView, and the business name is also the
 * action bar title. addText skips empty values, so rows appear only for fields with content. join
 * merges the address parts into one line.
 */
package com.calravel.memberBenefits;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calravel.app.BaseActivity;
import com.calravel.commons.android.util.Ui;
import com.calravel.pra.memberbenefits.api.MemberCardBenefit;

/**
 * Details of one business of the member card service (extra "selectedBenefit"): name, offer,
 * validity, address, and the phone number and web site as links.
 */
public class MemberBenefitsDetailActivity extends BaseActivity {
    public static final String EXTRA_SELECTED_BENEFIT = "selectedBenefit";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after super.onCreate, the screen is not built.
        if (isFinishing()) {
            return;
        }

        final MemberCardBenefit benefit = (MemberCardBenefit) getIntent().getSerializableExtra(EXTRA_SELECTED_BENEFIT);

        // The 16 dp padding is converted to pixels for this display.
        final int padding = Ui.dp2px(this, 16);
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        addText(content, benefit.merchname, 20, 0);
        addText(content, benefit.description, 16, 0);
        addText(content, benefit.valid, 14, 0);
        // join("1 Main St", "", "Sacramento") gives "1 Main St, Sacramento"; if all three parts
        // are empty it gives "", and addText then adds no row.
        addText(content, join(benefit.address, benefit.city, benefit.state), 14, 0);
        // The phone and web site rows get clickable links for numbers and URLs found in their
        // text.
        addText(content, benefit.phone, 14, Linkify.PHONE_NUMBERS);
        addText(content, benefit.website, 14, Linkify.WEB_URLS);

        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);

        getSupportActionBar().setTitle(benefit.merchname);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shows the up arrow but not the home icon.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    /**
     * Empty values add no row.
     */
    private void addText(LinearLayout parent, String text, int sizeSp, int linkMask) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final TextView textView = new TextView(this);
        // Sizes are in sp, so the text follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setPadding(0, 0, 0, Ui.dp2px(this, 8));
        textView.setText(text);
        // A mask of 0 leaves the row as plain text.
        if (linkMask != 0) {
            Linkify.addLinks(textView, linkMask);
        }
        parent.addView(textView);
    }

    private static String join(String... parts) {
        final StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                // The separator is added only between two non-empty parts, so skipped parts leave
                // no stray commas.
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(part);
            }
        }
        return result.toString();
    }
}
