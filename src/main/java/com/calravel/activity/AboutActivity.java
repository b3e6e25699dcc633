/*
 * Builds the About screen: places two link text views with margins scaled to the current screen
 * height, makes each one open its own text as a web address, and shows the app's version name.
 * updateLinks runs in onCreate and again on every configuration change, so the margins are
 * recomputed from the new display size after a rotation.
 */
package com.calravel.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.app.BaseActivity;

public class AboutActivity extends BaseActivity {

    public static final String TAG = AboutActivity.class.getSimpleName();

    /**
     * Kept so onConfigurationChanged can reload the background drawable.
     */
    private ImageView mBackgroundImageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about);
        mBackgroundImageView = findViewById(R.id.image);
        getSupportActionBar().setTitle(R.string.about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        updateLinks();
    }

    private void updateLinks() {

        // getSize fills the point with the display's width and height in pixels; only the height
        // is used below.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        float h = (float) size.y;
        float density = getResources().getDisplayMetrics().density;

        // Dividing the pixel dimension by density turns it back into dp; a 48px resource at
        // density 2.0 gives 24.
        final float topMarginPortrait  = getResources().getDimension(R.dimen.stationTop)/density;
        final float botMarginPortrait  = getResources().getDimension(R.dimen.publicMediaAppsBottom)/density;

        // margins are defined for an 800px high screen and scaled to the actual height
        final float ratioY = (h / 800f);


        TextView link_1 = (TextView) getActivity().findViewById(R.id.link_1);
        RelativeLayout.LayoutParams trp = (RelativeLayout.LayoutParams) link_1.getLayoutParams();
        // With a 30dp resource and a 1600px-high display, ratioY is 2.0 and the margin becomes 60;
        // the int cast drops any fraction.
        trp.topMargin = (int) (topMarginPortrait * ratioY);
        link_1.setLayoutParams(trp);
        // Each listener holds its own TextView, so a tap opens whatever text that link currently
        // shows.
        link_1.setOnClickListener(new LinkClickListener(link_1));

        TextView link_2 = (TextView) getActivity().findViewById(R.id.link_2);
        RelativeLayout.LayoutParams brp = (RelativeLayout.LayoutParams) link_2.getLayoutParams();
        brp.bottomMargin = (int) (botMarginPortrait * ratioY);
        link_2.setLayoutParams(brp);
        link_2.setOnClickListener(new LinkClickListener(link_2));

        TextView versionText = (TextView) getActivity().findViewById(R.id.versionText);

        try {
            // Flag 0 asks for no extra package details; only the version name is read.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText.setText(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to get version name", e);
            // On failure the version field is blanked instead of keeping the layout's text.
            versionText.setText("");
        }
    }

    private class LinkClickListener implements View.OnClickListener {
        private final TextView link;

        LinkClickListener(TextView link) {
            this.link = link;
        }

        @Override
        public void onClick(View v) {
            String url = link.getText().toString();
            if (!url.startsWith("http://")) {
                url = "http://" + url;
            }
            // ACTION_VIEW with an http URI lets the system choose an app to open it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // setImageResource reloads the drawable from resources, so a variant for the new
        // configuration is picked up.
        mBackgroundImageView.setImageResource(R.drawable.splash_screen_bg);
        updateLinks();
        super.onConfigurationChanged(newConfig);
    }


}
