/*
 * Lets a member suggest a business. The submit button checks that all five entry fields are
 * filled. It then builds an ACTION_SEND email with the entered values and hands it to an email
 * app, or shows a dialog if no app can take it. The info menu item opens a URL in
 * MemberBenefitsWebActivity. There is also an AsyncTask that POSTs a form on a background thread.
 * It reads the status and message from the first "suggest" element of the XML reply, then shows
 * the stored message in a dialog on the main thread.
 */
package com.calravel.memberBenefits;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.calravel.R;
import com.calravel.app.BaseFragment;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.pra.metrics.Metrics;
import com.calravel.rbm.data.metrics.Action;
import com.calravel.utils.DialogUtils;

import java.io.InputStream;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.FormBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MemberBenefitsSuggestFragment extends BaseFragment {
    public static final String TAG = MemberBenefitsSuggestFragment.class.getSimpleName();

    public static final String BUSINESS_NAME = "business";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String USER_NAME = "user name";
    public static final String USER_EMAIL = "user email";

    /**
     * Written by sendSuggestion on a background thread and read in SuggestTask.onPostExecute. It
     * stays null if the request or parse fails before it is assigned; it becomes an empty string
     * if the reply has no message text.
     */
    private String message;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_member_benefits_suggest, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The lookup searches the activity's view hierarchy, not this fragment's own view.
        ImageButton submitButton = (ImageButton) getActivity().findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitBusiness();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_info) {
            showInfoPage(getResources().getString(R.string.memberCardInfoButtonUrl));
        }
        return super.onOptionsItemSelected(item);
    }

    public void showInfoPage(String url) {
        String fixedUrl = url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;

        Intent intent = new Intent(getActivity(), MemberBenefitsWebActivity.class);
        Uri infoUrl = Uri.parse(fixedUrl);
        // MemberBenefitsWebActivity reads this extra as a String
        intent.putExtra(MemberBenefitsWebActivity.EXTRA_URL, infoUrl.toString());
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.member_benefits_browse_menu, menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        Metrics.getInstance().sendMetrics(getActivity(), Action.Type.UserAction, Action.User.SelectMemberBenefitsSuggest, 2);
    }

    private void submitBusiness(){
        // emptyFields has already shown the warning dialog, so this just stops here.
        if(emptyFields()){
          return;
        }

        // The same five fields are looked up again here, because emptyFields returns only a
        // boolean.
        EditText businessName = (EditText) getActivity().findViewById(R.id.businessEntry);
        EditText city = (EditText) getActivity().findViewById(R.id.cityEntry);
        EditText state = (EditText) getActivity().findViewById(R.id.stateEntry);
        EditText userName = (EditText) getActivity().findViewById(R.id.userNameEntry);
        EditText userEmail = (EditText) getActivity().findViewById(R.id.userEmailEntry);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Recommend this Business!");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"suggestions@partner.example"});
        // The body lists the values as name, email, city, state and business. That is a different
        // order from the lookups above.
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(
                "Name: %s\nEmail: %s\nCity: %s\nState: %s\nBusiness name: %s",
                userName.getText().toString(),
                userEmail.getText().toString(),
                city.getText().toString(),
                state.getText().toString(),
                businessName.getText().toString()
        ));

        // No installed app may handle the send intent. In that case startActivity throws, and a
        // dialog explains the problem.
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity found to send email", e);
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage(getString(R.string.no_email_clients));
            b.create().show();
        }
    }

    private boolean emptyFields(){
        EditText business = (EditText) getActivity().findViewById(R.id.businessEntry);
        EditText city = (EditText) getActivity().findViewById(R.id.cityEntry);
        EditText state = (EditText) getActivity().findViewById(R.id.stateEntry);
        EditText userName = (EditText) getActivity().findViewById(R.id.userNameEntry);
        EditText userEmail = (EditText) getActivity().findViewById(R.id.userEmailEntry);

        // Only zero-length text counts as empty, so a field that holds only spaces passes the
        // check.
        if( business.getText().length() == 0 || city.getText().length() ==0 || state.getText().length() == 0 || userName.getText().length() == 0 || userEmail.getText().length() == 0){
            DialogUtils.showDialog(getActivity(), "", getString(R.string.member_benefits_suggest_fill_fields));
            return true;
        }else{
            return false;
        }
    }

    /**
     * Carries the form body it was built with and takes the target URI as the first execute
     * argument. The progress dialog is on screen from onPreExecute until onPostExecute.
     */
    private class SuggestTask extends AsyncTask< URI , Void , Void > {
        private ProgressDialog progressDialog;
        private boolean success;
        FormBody parameters;

        public SuggestTask( FormBody params ) {
            this.parameters = params;
        }

        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(getActivity());
        }

        protected Void doInBackground( URI... params ) {
            try {
                URI data = params[0];
                // Any exception is logged and swallowed, so onPostExecute still runs and takes
                // down the progress dialog.
                success = sendSuggestion(data, parameters);
            } catch (Exception e) {
                Log.e(TAG, "Unable to send suggestion", e);
            }

            return null;
        }

        protected void onPostExecute( Void results ) {
            if (progressDialog != null) {
                try {
                    // A failed dismiss is only printed, so the result dialog still appears
                    // afterwards.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Shows whatever sendSuggestion left in message. If the request failed, that can be
            // null.
            DialogUtils.showDialog(getActivity(),"", message);
        }
    }

    private boolean sendSuggestion(URI url, FormBody params) {
        boolean result = false;
        try {
            // Sends params as a POST body and parses the response as a byte stream.
            InputStream ins = Httpx.request(url.toString()).post(params).execute().body().byteStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The response comes from the network, so DTDs and external entities are refused
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // not every parser supports this feature
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(ins);
            // normalize merges adjacent text nodes, so getTextValue's first child holds the whole
            // text of an element.
            document.getDocumentElement().normalize();
            NodeList rootElementList = document.getElementsByTagName("suggest");
            // If there is no "suggest" element, item(0) is null and getTextValue throws. The catch
            // below then leaves result false.
            Element rootElement = (Element) rootElementList.item(0);
            String status = getTextValue(rootElement, "status");
            message = getTextValue(rootElement, "message");

            // Any status other than "Success" is false, ignoring case. For example, "SUCCESS"
            // gives true and "error" gives false.
            result = "Success".equalsIgnoreCase(status);
        } catch (Exception e) {
            Log.e(TAG, "Unable to parse like response", e);
        }

        return result;
    }

    /**
     * Takes the first descendant with the given tag and returns its first child's node value. It
     * returns an empty string when the tag is missing, the element is empty like message/, or the
     * first child is an element whose node value is null.
     */
    private String getTextValue(Element parent, String tagName) {
        String result = null;
        NodeList nodeList = parent.getElementsByTagName(tagName);
        if (nodeList != null && nodeList.getLength() > 0) {
            Element element = (Element) nodeList.item(0);
            if (element.getFirstChild() != null) {
                result = element.getFirstChild().getNodeValue();
            }
        }

        return result != null ? result : "";
    }
}
