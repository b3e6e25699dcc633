/*
 * Shows the detail lines of one help topic. It reads the topic number and title from the intent,
 * sets the title in the action bar, and fills the list from a string array that it finds by name
 * at runtime. onResume reports the screen to metrics using the title.
 */
package com.calravel.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.pra.metrics.MetricsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HelpDetailsActivity extends BaseActivity {
    public static final String HELP_POSITION = "help_position";
    public static final String HELP_TITLE = "help_title";

    private ListView listView;
    private String title;

    private static final String ATTRIBUTE_NAME_TITLE = "itemTitle";

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.layout_help_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // This is the 1-based topic number sent by HelpActivity.
        int position = getIntent().getExtras().getInt(HELP_POSITION);

        title = getIntent().getExtras().getString(HELP_TITLE);
        getSupportActionBar().setTitle(title);

        listView = findViewById(R.id.listView);
        listView.setAdapter(createAdapter(position));
    }

    @Override
    protected void onResume() {
        super.onResume();
        metrics().setScreenName(this, MetricsHelper.helpFeaturesScreenName(title));
    }

    /**
     * Builds the array name from the number. For example, 3 gives "help_item3". getIdentifier
     * returns 0 when no such array exists, and then the list is left empty.
     */
    private SimpleAdapter createAdapter(int buttonIndex) {
        int controlLabelID = buttonIndex;
        int arrayId = this.getResources().getIdentifier("help_item" + controlLabelID, "array", getPackageName());
        String[] lables;
        if (arrayId != 0) {
            lables = this.getResources().getStringArray(arrayId);
        } else {
            lables = new String[0];
        }

        // Each line is wrapped in a map with a single key, because SimpleAdapter copies map values
        // into views through the from and to arrays.
        ArrayList<Map<String, String>> masterList = new ArrayList<Map<String, String>>(lables.length);

        for (String item : lables) {
            Map<String, String> m;
            m = new HashMap<String, String>();
            m.put(ATTRIBUTE_NAME_TITLE, item);
            masterList.add(m);
        }

        String[] from = {ATTRIBUTE_NAME_TITLE};
        int[] to = {R.id.itemTextView};
        SimpleAdapter adapter = new SimpleAdapter(this, masterList, R.layout.help_details_list_item, from, to) {
            // Every row is disabled, so the lines are shown as plain text and cannot be clicked.
            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        };
        return adapter;
    }
}
