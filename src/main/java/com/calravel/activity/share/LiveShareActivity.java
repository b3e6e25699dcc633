/*
 * Checks the typed addresses on the main thread, then runs the bookmark and share calls in an
 * AsyncTask while a progress dialog is shown. Back on the main thread it either toasts the
 * recipients and finishes, or hands the error to ExceptionHandler. The station comes from the int
 * extra that start puts on the intent.
 */
package com.calravel.activity.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.exception.ExceptionHandler;
import com.calravel.rbm.BookmarkDAOException;
import com.calravel.rbm.data.Bookmark;
import com.calravel.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shares the live program "as soon as it is ready": the user enters the recipients' e-mail
 * addresses (comma separated), a message and their name; the program on air now is bookmarked and
 * the bookmark server is asked to mail it to the recipients once its recording is available.
 */
public class LiveShareActivity extends BaseActivity {
    private static final String EXTRA_STATION_ID = App.keys.extra("LIVE_SHARE_STATION_ID");

    /**
     * 0 when the extra is missing; passed unchanged to createBookmarkByTime.
     */
    private int mStationId;
    private EditText mRecipients;
    private EditText mMessage;
    private EditText mFrom;

    public static void start(Context context, int stationId) {
        context.startActivity(new Intent(context, LiveShareActivity.class).putExtra(EXTRA_STATION_ID, stationId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        setContentView(R.layout.activity_live_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.share_program_share);

        mStationId = getIntent().getIntExtra(EXTRA_STATION_ID, 0);
        mRecipients = findViewById(R.id.live_share_recipients);
        mMessage = findViewById(R.id.live_share_message);
        mFrom = findViewById(R.id.live_share_from);
        findViewById(R.id.live_share_send).setOnClickListener(v -> send());
    }

    private void send() {
        final List<String> recipients = new ArrayList<>();
        // Splits on any run of commas, semicolons or whitespace. A leading separator yields one
        // empty first token, which is skipped. Example: " a, b;c" gives "", a, b and c.
        for (String address : mRecipients.getText().toString().split("[,;\\s]+")) {
            if (address.isEmpty()) continue;
            // The first address that fails the pattern stops the send, and the field's error names
            // it; nothing is sent.
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                mRecipients.setError(getString(R.string.live_share_invalid_address, address));
                return;
            }
            recipients.add(address);
        }
        // Empty input, or input made only of separators, ends here with an error on the field.
        if (recipients.isEmpty()) {
            mRecipients.setError(getString(R.string.live_share_no_recipients));
            return;
        }
        // Read on the main thread; the background task uses only these values and the recipients
        // list.
        final String message = mMessage.getText().toString();
        final String from = mFrom.getText().toString();
        final ProgressDialog progressDialog = DialogUtils.showProgressDialog(this);

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    // Bookmarks the current moment on the station, then shares that bookmark. Only
                    // BookmarkDAOException is caught and returned, so that onPostExecute can
                    // report it.
                    final Bookmark bookmark = getStationsService().createBookmarkByTime(0, mStationId, new Date());
                    getStationsService().share(bookmark.getId(), recipients, message, from);
                    return null;
                } catch (BookmarkDAOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // the window may be gone already
                }
                // On success the toast lists the recipients joined by commas, and the screen
                // closes.
                if (error == null) {
                    App.toast(getString(R.string.live_share_sent, TextUtils.join(", ", recipients)));
                    finish();
                } else {
                    ExceptionHandler.handle(LiveShareActivity.this, error);
                }
            }
        }.execute();
    }
}
