/*
 * Shows either a login form or, when the model reports the user as authorized, a logout panel with
 * the saved login name. When the view is created, LoadingTask scans the live stations in the
 * background to fill stationWithAC, stationId and phone, and then udpateViews picks which panel to
 * show. Logging in reads both fields, rejects empty ones with a toast, and runs CheckCredsTask; on
 * success it saves the values and restarts the app. Logging out clears the saved values, removes
 * the Httpx basic authenticator and restarts. CheckCredsTask depends on the fields that
 * LoadingTask set, so while stationWithAC is still null any check fails.
 */
package com.calravel.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.android.util.Ui;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.Credentials;
import com.calravel.rbm.data.LogingData;
import com.calravel.rbm.data.Station;
import com.calravel.rbm.data.StationLayout;
import com.calravel.rbm.impl.RadioBookmarkClient;
import com.calravel.utils.SavedValues;
import com.calravel.utils.UiUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.HttpUrl;
import okhttp3.Response;

public class LoginFragment extends BaseBookmarkFragment implements OnClickListener {
    protected static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * Set by LoadingTask to the donation phone of the station whose id equals the stationId
     * resource; otherwise it stays empty.
     */
    private String phone = "";

    private EditText loginName;
    private EditText password;
    private View contentView;
    /**
     * Set by LoadingTask to the last live station that has authenticated live content. It stays
     * null if none has, and CheckCredsTask then treats the check as failed.
     */
    private Station stationWithAC;
    /**
     * Read from an integer resource in LoadingTask and sent as station-id in the XML login body.
     */
    private int stationId;
    private RelativeLayout mLayoutLogin;
    private RelativeLayout mLayoutLogout;
    private ProgressBar mProgressBar;
    /**
     * Holds the saved login at first, then the typed text after login(), and an empty string after
     * logout(); udpateViews reloads it from SavedValues.
     */
    private String mUserName;
    private String userPassword;
    private TextView mCurrentLoginTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserName = SavedValues.getUserLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initActionBar();

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        contentView = view.findViewById(R.id.content);

        view.findViewById(R.id.login_button).setOnClickListener(this);
        view.findViewById(R.id.logout_button).setOnClickListener(this);

        loginName = (EditText) view.findViewById(R.id.login_name);
        mLayoutLogin = Ui.find(view, R.id.login_view);
        mLayoutLogout = Ui.find(view, R.id.logout_view);
        mProgressBar = Ui.find(view, R.id.progress_bar);
        mCurrentLoginTextView = Ui.find(view, R.id.email_text_view);

        password = (EditText) view.findViewById(R.id.password);
        // The keyboard's done action runs the same checks as the login button; returning false
        // leaves the event unconsumed.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
            }
            return false;
        });

        // Runs on every view creation, and its onPreExecute hides the content while the stations
        // are scanned.
        new LoadingTask().execute();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The extra text is HTML, and LinkMovementMethod makes its links tappable; an empty
        // resource skips this block.
        String additionalText = getString(R.string.authenticated_additional_text);
        if (LangUtils.isNotEmpty(additionalText)) {
            TextView textView = (TextView) findView(R.id.login_additional_text);
            textView.setText(Html.fromHtml(additionalText));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first removes items that other screens added, so only the login menu
        // remains.
        menu.clear();
        inflater.inflate(R.menu.login_menu, menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                UiUtils.hideKeyboard(password);
                login();
                break;
            case R.id.logout_button:
                logout();
                break;
        }
    }

    private void initActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.menu_login_title);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Persists whatever the two fields hold; logout() calls it after blanking them, which clears
     * the stored login.
     */
    private void saveAuthentication() {
        SavedValues.setUserLogin(mUserName);
        SavedValues.setUserPassword(userPassword);
    }

    private void login() {
        mUserName = loginName.getText().toString();
        userPassword = password.getText().toString();

        // The username is checked first, so when both fields are empty only the username message
        // appears.
        if (TextUtils.isEmpty(mUserName)) {
            showMessage(getString(R.string.authenticated_username_is_empty));
            return;
        }

        if (TextUtils.isEmpty(userPassword)) {
            showMessage(getString(R.string.authenticated_password_is_empty));
            return;
        }
        new CheckCredsTask().execute();
    }

    /**
     * The progress bar hides both panels, so nothing can be tapped while the restart is pending.
     */
    private void logout() {
        showProgressBar();

        mUserName = "";
        userPassword = "";
        saveAuthentication();

        Httpx.uninstallBasicAuthenticator();
        reloadApp();
    }

    private void reloadApp() {
        App.restart(requireContext());
    }

    /**
     * A true result saves the credentials and restarts the app; false shows the failure toast and
     * restores the panel that udpateViews chooses.
     */
    private class CheckCredsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            showProgressBar();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (stationWithAC == null) {
                return false;
            }
            // Two different station checks apply: hasAuthenticatedLiveContent chose the station,
            // while isAuthenticatedLiveContent picks the route, either the XML endpoint or a feed
            // HEAD request.
            if (stationWithAC.isAuthenticatedLiveContent()) {
                return loginViaStationEndpoint();
            } else {
                return checkCredsViaSomeFeedEndpoint();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                saveAuthentication();
                reloadApp();
            } else {
                showErrorMessage();
                udpateViews();
            }
        }

        private boolean loginViaStationEndpoint() {
            // Basic auth uses the registration credentials from the model, not the typed ones. The
            // typed values travel in the XML body as email and code.
            Credentials creds = getModel().registration().getCreds().get();
            String name = creds.username;
            String pass = creds.password;

            // For station id 12 the URL becomes BACKEND_URL/stations/12/authenticated_content.xml.
            // The path takes stationWithAC's id, but the body's station-id takes the stationId
            // resource.
            HttpUrl.Builder baseUrlBuilder = HttpUrl.parse(com.calravel.BuildConfig.BACKEND_URL).newBuilder();
            baseUrlBuilder.addPathSegment("stations")
                    .addPathSegment(String.valueOf(stationWithAC.getId()))
                    .addPathSegment("authenticated_content.xml");
            HttpUrl url = baseUrlBuilder.build();
            Log.d(TAG, "#loginViaStationEndpoint url =" + url);

            // htmlEncode escapes characters such as < and & so that typed values cannot break the
            // XML.
            final String requestString = String.format(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                            "<authenticated-content>\n" +
                            "<station-id type=\"integer\">%s</station-id>\n" +
                            "<content-type>LiveStream</content-type>\n" +
                            "<authentication-email>%s</authentication-email>\n" +
                            "<authentication-code>%s</authentication-code>\n" +
                            "</authenticated-content>",
                    stationId, TextUtils.htmlEncode(mUserName), TextUtils.htmlEncode(userPassword));

            // Try-with-resources closes the response. Any failure falls through to false.
            try (Response response = Httpx.request(url)
                        .authBasic(name, pass)
                        .post(Httpx.MEDIA_TYPE_XML, requestString)
                        .execute()) {
                Log.d(TAG, "#loginViaStationEndpoint response = " + response);
                if (response.isSuccessful()) {
                    LogingData data = RadioBookmarkClient.parseLogin(response.body().byteStream());
                    // Success needs both an HTTP success code and parsed login data that reports
                    // authenticated.
                    return data != null && data.getAuthenticated();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        private boolean checkCredsViaSomeFeedEndpoint() {
            // Chooses the first layout whose mode is displayAuthenticated and whose feed URL is
            // not empty; if there is none, the check fails.
            StationLayout sl =
                    FluentIterable.from(stationWithAC.getStationLayouts()).firstMatch(new Predicate<StationLayout>() {
                        public boolean apply(StationLayout sl) {
                            return StationLayout.AuthenticateMode.displayAuthenticated == sl.getAuthenticateMode()
                                    && !TextUtils.isEmpty(sl.getFeedUrl());
                        }
                    }).orNull();

            if (sl == null) {
                return false;
            }

            try {
                // A HEAD request with the typed credentials tests access without downloading the
                // feed.
                Response response = Httpx.request(sl.getFeedUrl())
                        .head()
                        .authBasic(mUserName, userPassword)
                        .addHeader("Accept-Encoding", "") // disable auto gzip
                        .execute();
                response.close();
                // Only status 200 counts as valid. The code comes from the status line, so it can
                // still be read after close().
                return response.code() == 200;
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    void showErrorMessage() {
        showMessage(getString(R.string.authenticated_failed));
    }

    /**
     * If several live stations have authenticated live content, the last one in list order wins.
     */
    private class LoadingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            stationId = getActivity().getResources().getInteger(R.integer.stationId);

            for (Station station : getModel().getLiveStations()) {
                if (station.hasAuthenticatedLiveContent()) {
                    stationWithAC = station;
                }
                if (station.getId() == stationId) {
                    phone = station.getDonationPhone();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);

            udpateViews();
        }
    }

    /**
     * Whether the user is authorized comes from the model, not from stationWithAC. The method also
     * hides the progress bar that showProgressBar or LoadingTask showed.
     */
    private void udpateViews() {
        mUserName = SavedValues.getUserLogin();

        mProgressBar.setVisibility(View.GONE);
        if (getModel().isRbmUserAuthorized()) {
            mLayoutLogin.setVisibility(View.GONE);
            mLayoutLogout.setVisibility(View.VISIBLE);
            mCurrentLoginTextView.setText(mUserName);
        } else {
            mLayoutLogin.setVisibility(View.VISIBLE);
            mLayoutLogout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides both panels; one of them returns only through udpateViews or a restart.
     */
    void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mLayoutLogin.setVisibility(View.GONE);
        mLayoutLogout.setVisibility(View.GONE);
    }

    private void showMessage(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }
}
