/*
 * Runs the gender step of signup: two buttons write "m" or "w" under the "gender" preference and
 * then open InterestActivity, finishing this screen. The title and buttons share the application's
 * bold typeface, and the title is looked up by the same age_title id the age screen uses.
 */
package com.dravadex.facefeed.signup;

import Helpers.PreferencesHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dravadex.facefeed.MyApplication;
import com.dravadex.facefeed.R;

public class GenderActivity extends Activity {
    Button titleBar;
    Button manButton;
    Button womanButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender);
        MyApplication app = (MyApplication)getApplicationContext();
        titleBar = (Button)findViewById(R.id.age_title);
        manButton = (Button)findViewById(R.id.man_button);
        womanButton = (Button)findViewById(R.id.woman_button);
        titleBar.setTypeface(app.boldDIN);
        manButton.setTypeface(app.boldDIN);
        womanButton.setTypeface(app.boldDIN);

        manButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving comes before the launch, so the preference is written even though this
                // activity finishes right after.
                PreferencesHelper.writeStringPreference("gender", "m", GenderActivity.this);
                launchInterestActivity();
            }

        });
        womanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesHelper.writeStringPreference("gender", "w", GenderActivity.this);
                launchInterestActivity();
            }

        });
    };
    /**
     * finish() removes this screen from the back stack, so Back from the interest step does not
     * return here.
     */
    public void launchInterestActivity(){
        Intent myIntent = new Intent(this, InterestActivity.class);
        this.startActivity(myIntent);
        finish();
    }
}
