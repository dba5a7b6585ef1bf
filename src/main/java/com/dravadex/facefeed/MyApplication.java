/*
 * Sets up shared app state once at process start: saved preferences, two fonts, analytics, Parse,
 * and HockeyApp crash reporting. These are kept in public fields for screens to read.
 */
package com.dravadex.facefeed;

import Helpers.MixpanelHelper;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.Parse;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class MyApplication extends Application {
	public SharedPreferences preferences;
	public Typeface boldDIN;
	public Typeface regularDIN;
	public MixpanelAPI mixpanel;
	String hockeyId;
	public  Boolean isBeta;
	@Override
	public void onCreate() {
		super.onCreate();
		isBeta = false;
		// isBeta is set false on the line above, so the non-beta crash-reporting id is the one
		// used.
		if (isBeta){
			hockeyId = "YOUR_HOCKEYAPP_BETA_APP_ID";
		}else{
			hockeyId = "YOUR_HOCKEYAPP_APP_ID";
		}

		boldDIN = Typeface.createFromAsset(getAssets(),"fonts/ff_din_condensed_bold.ttf");
		regularDIN = Typeface.createFromAsset(getAssets(),"fonts/FF_DIN_Condensed_Regular.otf");
		// The preferences file that Inbox reads for the saved message list and timestamp.
		preferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
		mixpanel = MixpanelAPI.getInstance(this, MixpanelHelper.mixpanel_token);
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		CrashManager.register(this, hockeyId, new CrashManagerListener() {
			@Override
			public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
	}
}
