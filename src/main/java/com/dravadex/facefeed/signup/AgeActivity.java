/*
 * Presents the age step of signup as a title and three buttons, all set in the application's
 * shared bold typeface. A tap writes an age code under the "age" preference and then moves
 * straight to ComposeActivity in first-time profile picture mode, closing this screen. The teen
 * button stores "t" while both adult buttons store "a", so the two adult buttons behave the same
 * way.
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

public class AgeActivity extends Activity {
    Button titleBar;
    Button teenButton;
    Button adultButton;
    Button adultButton2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_age);
        // The cast succeeds only when MyApplication is the running application class, otherwise a
        // ClassCastException is thrown; its boldDIN field supplies the typeface for every control
        // here.
        MyApplication app = (MyApplication)getApplicationContext();
        titleBar = (Button)findViewById(R.id.age_title);
        teenButton = (Button)findViewById(R.id.teen_button);
        adultButton = (Button)findViewById(R.id.adult_button);
        adultButton2 = (Button)findViewById(R.id.adult_button2);
        titleBar.setTypeface(app.boldDIN);
        teenButton.setTypeface(app.boldDIN);
        adultButton.setTypeface(app.boldDIN);
        adultButton2.setTypeface(app.boldDIN);

        teenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before navigating, so the choice is saved before
                // finish() closes this activity.
                PreferencesHelper.writeStringPreference("age", "t", AgeActivity.this);
                launchProfilePicActivity();
            }

        });
        adultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesHelper.writeStringPreference("age", "a", AgeActivity.this);
                launchProfilePicActivity();
            }

        });
        adultButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesHelper.writeStringPreference("age", "a", AgeActivity.this);
                launchProfilePicActivity();
            }

        });
    };
    /**
     * Opens GenderActivity and finishes this screen, so Back does not return to the age choice.
     */
    public void launchGenderActivity(){
        Intent myIntent = new Intent(this, GenderActivity.class);
        this.startActivity(myIntent);
        finish();
    }
    /**
     * Sends compose_type "first_time_profilepic" as an Intent extra, and finish() drops this
     * screen from the back stack so the age choice is not shown again on Back.
     */
    public void launchProfilePicActivity() {
        Intent myIntent = new Intent(this, ComposeActivity.class);
        myIntent.putExtra("compose_type", "first_time_profilepic");
        this.startActivity(myIntent);
        finish();
    }
}
