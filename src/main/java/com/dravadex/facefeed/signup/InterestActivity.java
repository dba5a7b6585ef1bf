/*
 * Runs the interest step of signup: three buttons write "a", "m" or "w" under the "interest"
 * preference and then open ComposeActivity in first-time profile picture mode. Each click saves
 * first and then navigates, and the activity finishes itself so it is not left on the back stack.
 * All views take the application's bold typeface, and the title reuses the age_title id.
 */
package com.dravadex.facefeed.signup;

import Helpers.PreferencesHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dravadex.facefeed.ComposeActivity;
import com.dravadex.facefeed.MyApplication;
import com.dravadex.facefeed.R;

public class InterestActivity extends Activity {
    Button titleBar;
    Button anyoneButton;
    Button menButton;
    Button womenButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest);
        MyApplication app = (MyApplication)getApplicationContext();
        titleBar = (Button)findViewById(R.id.age_title);
        anyoneButton = (Button)findViewById(R.id.anyone_button);
        menButton = (Button)findViewById(R.id.men_button);
        womenButton = (Button)findViewById(R.id.women_button);
        titleBar.setTypeface(app.boldDIN);
        anyoneButton.setTypeface(app.boldDIN);
        menButton.setTypeface(app.boldDIN);
        womenButton.setTypeface(app.boldDIN);

        anyoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anyone choice writes the same code "a" that the age screen writes, but under
                // the "interest" key, so the two values are kept apart.
                PreferencesHelper.writeStringPreference("interest", "a", InterestActivity.this);
                launchProfilePicActivity();
            }

        });
        menButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesHelper.writeStringPreference("interest", "m", InterestActivity.this);
                launchProfilePicActivity();
            }

        });
        womenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesHelper.writeStringPreference("interest", "w", InterestActivity.this);
                launchProfilePicActivity();
            }

        });
    };
    /**
     * Same launch as on the age screen: the "compose_type" extra carries "first_time_profilepic"
     * to ComposeActivity.
     */
    public void launchProfilePicActivity() {
        Intent myIntent = new Intent(this, ComposeActivity.class);
        myIntent.putExtra("compose_type", "first_time_profilepic");
        this.startActivity(myIntent);
        finish();
    }
}
