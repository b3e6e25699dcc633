/*
 * Shows account settings: login fields prefilled from stored credentials, the favourite station,
 * and a save menu action. Saving calls loginOrRegister on a background thread, and the credentials
 * are stored only if that call returns without throwing; a failure goes to
 * ExceptionHandler.handleAuthentication. Changing the favourite clears the stored station id and
 * restarts InitialActivity in a fresh task. onActivityResult applies a station picked in
 * AddStationActivity when the result comes back under SET_FAVOURITE_STATION.
 */
package com.calravel.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.commons.func.trycatch.Try;
import com.calravel.configuration.SettingsProvider;
import com.calravel.exception.ExceptionHandler;
import com.calravel.model.StationUtils;
import com.calravel.pra.registration.app.InteractorImpl;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.data.Station;
import com.calravel.utils.DialogUtils;
import com.calravel.utils.LogUtils;
import com.calravel.utils.UiUtils;

public class AccountSettingsActivity extends BaseActivity {

    /**
     * Request code checked in onActivityResult before reading a station from AddStationActivity's
     * result.
     */
    private static final int SET_FAVOURITE_STATION = 1;
    private static final String TAG = "SettingsActivity";

    /**
     * Set by initPage; hideKeyboard and the save action read email and password, so initPage must
     * run first.
     */
    private EditText email;
    private EditText password;
    private TextView favouriteStation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_account_settings);
        getSupportActionBar().setTitle(R.string.account_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        initPage();
        initFavouriteSelection();
        initHideKeyboardAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_save:
                LogUtils.d(TAG, "Register user");
                hideKeyboard();
                // Both values are trimmed, so surrounding spaces never reach the login call or the
                // stored credentials.
                saveInBackground(email.getText().toString().trim(),
                        password.getText().toString().trim());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initPage() {
        // One boolean resource sets all four login views, fields and labels, to VISIBLE or GONE
        // together.
        final int LOGIN_VISIBILTY_FLAG = getResources().getBoolean(R.bool.displayAccountSettingsLoginId) ?
                View.VISIBLE : View.GONE;

        email = (EditText) getActivity().findViewById(R.id.email);

        // With no stored credentials both fields start with empty strings.
        Credentials creds = getModel().registration().getCreds().orElse(
                new Credentials("", ""));

        email.setText(creds.username);
        email.setVisibility(LOGIN_VISIBILTY_FLAG);

        getActivity().findViewById(R.id.email_label).setVisibility(LOGIN_VISIBILTY_FLAG);

        password = (EditText) getActivity().findViewById(R.id.password);
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.setText(creds.password);
        password.setVisibility(LOGIN_VISIBILTY_FLAG);

        getActivity().findViewById(R.id.password_label).setVisibility(LOGIN_VISIBILTY_FLAG);
    }

    private void initFavouriteSelection() {

        favouriteStation = (TextView) getActivity().findViewById(R.id.favorite_station);

        Button changeFavouriteButton = (Button) getActivity().findViewById(R.id.change_favourite_button);

        String stationName = App.getSettings().getStationName();

        // A non-zero brand station locks the choice: the editable name and button are hidden, the
        // name is shown in a read-only view, and no click listener is attached.
        if (StationUtils.getBrandStation(getActivity()) != 0) {
            favouriteStation.setVisibility(View.GONE);
            changeFavouriteButton.setVisibility(View.GONE);

            TextView defaultValue = (TextView) getActivity().findViewById(R.id.default_favourite_station);
            defaultValue.setText(stationName);
            defaultValue.setVisibility(View.VISIBLE);

            return;
        }

        favouriteStation.setText(stationName);

        changeFavouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the station id to NO_STATION_ID and restarting InitialActivity in a fresh task
                // makes the user choose a station again; the current activity stack is discarded.
                SettingsProvider.getInstance().setStationId(SettingsProvider.NO_STATION_ID);
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.setClass(getActivity(), InitialActivity.class);
                startActivity(i);
            }
        });

    }
    

    private void saveInBackground(final String username, final String password) {
        // The dialog is shown on the UI thread before the task starts and dismissed in
        // onPostExecute.
        final ProgressDialog progressDialog = DialogUtils.showProgressDialog(getActivity());
        new AsyncTask<Void, Void, Try<Void>>() {
            @Override
            protected Try<Void> doInBackground(Void... params) {
                // Try.run turns any exception thrown in the lambda into a failed result instead of
                // letting it escape the background thread.
                return Try.run(()->{
                    // The username is passed as both the first and third arguments, with the
                    // current station id last.
                    new InteractorImpl().loginOrRegister(
                            username,
                            password,
                            username,
                            App.getSettings().getStationId());

                    LogUtils.d(TAG, "Registered user: " + username);



                    // Runs only after loginOrRegister returns, so a thrown error leaves the stored
                    // credentials unchanged.
                    getModel().registration().storeCreds(new Credentials(username, password));
                });
            }

            @Override
            protected void onPostExecute(Try<Void> result) {
                if (progressDialog != null) {
                    // Errors from dismiss are printed and swallowed so the failure check below
                    // still runs.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only failures produce feedback here; a successful save shows nothing beyond the
                // closed dialog.
                if (result.isFailure()) {
                    ExceptionHandler.handleAuthentication(AccountSettingsActivity.this, result.getException());
                }
            }
        }.execute();
    }

    private void initHideKeyboardAction() {
        // Tapping the page background hides the keyboard.
        LinearLayout accountSettingsPage = (LinearLayout) getActivity().findViewById(R.id.accountSettingsPage);
        accountSettingsPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    private void hideKeyboard() {
        // Both fields are passed since either may hold the keyboard focus.
        UiUtils.hideKeyboard(email);
        UiUtils.hideKeyboard(password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Clearing first keeps items from being added twice when the menu is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.account_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SET_FAVOURITE_STATION && Activity.RESULT_OK == resultCode) {
            // The picked station's id and name are saved to settings and the name is shown at
            // once.
            Station station = AddStationActivity.getSelectedStation(data);
            App.getSettings().setStationId(station.getId());
            App.getSettings().setStationName(station.getName());
            this.favouriteStation.setText(station.getName());
        }

    }
}
