/*
 * Acts as the signup entry point: when a "token" preference already exists the user goes straight
 * to ScrollViewActivity; otherwise a first-time event goes to Mixpanel and a name field and button
 * are shown. A non-empty name, sent by the button or the keyboard Done action, is form-posted to
 * the signup URL in an AsyncTask. Back on the main thread, status "OK" stores the returned token
 * and name and opens AgeActivity, while any other outcome puts a failure label on the button.
 */
package com.dravadex.facefeed.signup;

import Helpers.FeedAPIClient;
import Helpers.MixpanelHelper;
import Helpers.PreferencesHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravadex.facefeed.MyApplication;
import com.dravadex.facefeed.R;
import com.dravadex.facefeed.ScrollViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NameSignupActivity extends Activity {
    Button signupButton;
    EditText editText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_signup);

        MyApplication app = (MyApplication)getApplicationContext();
        // The token is written only after a successful signup below, so its presence skips this
        // screen, and the views are never bound on that path.
        if (app.preferences.contains("token")) {
            Intent myIntent = new Intent(NameSignupActivity.this, ScrollViewActivity.class);
            NameSignupActivity.this.startActivity(myIntent);
            NameSignupActivity.this.finish();
        } else {
            app.mixpanel.track(MixpanelHelper.first_time, null);
            signupButton = (Button) findViewById(R.id.signupButton);
            editText = (EditText) findViewById(R.id.editText);
            signupButton.setTypeface(app.boldDIN);
            editText.setTypeface(app.boldDIN);
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name only moves focus back to the field, and no request is sent.
                    if (editText.getText().toString().equals("") || editText.getText() == null) {
                        editText.requestFocus();
                    } else {
                        doSignupRequest();
                    }
                }

            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
               @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                   // Only the Done action submits. Returning false leaves the action unconsumed,
                   // so the system's default handling still runs.
                   if (actionId != EditorInfo.IME_ACTION_DONE) {
                   } else {
                       if (editText.getText().toString().equals("") || editText.getText() == null) {
                           editText.requestFocus();
                       } else {
                           doSignupRequest();
                       }
                   }
                    return false;
                }
            });
        }
    }

    public void doSignupRequest() {
        signupButton.setText("LOADING...");
        // The "." argument is ignored; doInBackground reads the name from editText itself.
        new UsernameSignup().execute(".");
    }

    class UsernameSignup extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            // Stays null unless the server answers 200, so a non-200 status, a network error or a
            // protocol error all reach onPostExecute as null.
            String responseString = null;
            try {
                HttpPost httppost = new HttpPost(FeedAPIClient.signupURL);
                List < NameValuePair > nameValuePairs = new ArrayList < NameValuePair > (1);
                // The single pair is URL-form-encoded as name=<typed text>, read when the
                // background task runs.
                nameValuePairs.add(new BasicNameValuePair("name", editText.getText().toString()));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // Throwing here sends a non-200 reply into the IOException catch below, which
                    // leaves the result null.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null) {
                    JSONObject mainObject = new JSONObject(result);
                    // getString throws JSONException if "status" is absent; the catch below shows
                    // the failure on the button.
                    String status = mainObject.getString("status");

                    if (status.equals("OK")) {

                        // The saved token is what makes a later launch of this screen skip
                        // straight to ScrollViewActivity.
                        PreferencesHelper.writeStringPreference("token", mainObject.getString("token"), NameSignupActivity.this);
                        PreferencesHelper.writeStringPreference("name", editText.getText().toString(), NameSignupActivity.this);

                        Intent myIntent = new Intent(NameSignupActivity.this, AgeActivity.class);
                        NameSignupActivity.this.startActivity(myIntent);


                        finish();
                    } else {
                        signupButton.setText("FAILED :( TRY AGAIN");
                    }
                } else {
                    signupButton.setText("FAILED :( TRY AGAIN");
                }
            } catch (JSONException e) {
                // Malformed JSON, or a missing "status" or "token" field, lands here and shows the
                // same failure label.
                e.printStackTrace();
                signupButton.setText("FAILED :( TRY AGAIN");
            }
        }

    }
}
