package com.dravadex.facefeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dravadex.facefeed.signup.GenderActivity;

/**
 * Settings, opened from the Inbox page. Its one button runs the gender and interest steps again,
 * which decide whom the face feed shows.
 */
public class SettingsActivity extends Activity {
	Button genderButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		MyApplication app = (MyApplication) getApplicationContext();
		genderButton = (Button) findViewById(R.id.button1);
		genderButton.setTypeface(app.boldDIN);
		genderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, GenderActivity.class));
				finish();
			}
		});
	}
}
