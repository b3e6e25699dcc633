/*
 * Lists the help topics from the help_items string array. Tapping a topic opens
 * HelpDetailsActivity and passes it a 1-based topic number and the tapped title.
 */
package com.calravel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calravel.R;
import com.calravel.app.BaseActivity;

public class HelpActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.layout_help);

        getSupportActionBar().setTitle(R.string.help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        String[] items = getResources().getStringArray(R.array.help_items);
        ListView list = findViewById(R.id.help_list);
        // Each topic string is shown in the R.id.title view of the item_help layout.
        list.setAdapter(new ArrayAdapter(this, R.layout.item_help, R.id.title, items));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent intent = new Intent(this, HelpDetailsActivity.class);
        // The position is shifted by one, so the first row sends 1, and HelpDetailsActivity turns
        // that into the array name "help_item1".
        intent.putExtra(HelpDetailsActivity.HELP_POSITION, (position + 1));
        intent.putExtra(HelpDetailsActivity.HELP_TITLE, adapterView.getItemAtPosition(position).toString());
        startActivity(intent);
    }
}
