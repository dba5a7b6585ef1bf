/*
 * Checks that the application sets its two fonts and its mixpanel field, and that the launcher
 * intent names NameSignupActivity. It then builds that activity from the launch intent and prints
 * every visible text, depth first, before checking the button label. An empty text is printed by
 * its hint, and a view with no hint prints "(hint) null".
 */
package com.dravadex.facefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dravadex.facefeed.signup.NameSignupActivity;

/** Starts the app as its users do, from the launcher, and prints what the first screen shows. */
public class StartAppTest extends AppHarness {
	@Test
	public void launcherOpensTheSignUpScreen() {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		assertNotNull(app.boldDIN);
		assertNotNull(app.regularDIN);
		assertNotNull(app.mixpanel);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(NameSignupActivity.class.getName(), launch.getComponent().getClassName());

		NameSignupActivity activity = Robolectric.buildActivity(NameSignupActivity.class, launch).setup().get();
		System.out.println("First screen:");
		print(activity.getWindow().getDecorView());
		assertEquals("SIGN UP", ((Button) activity.findViewById(R.id.signupButton)).getText().toString());
	}

	static void print(View view) {
		// Views that are not shown are skipped, but their children are still visited.
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			String kind = view instanceof Button ? "button" : "text";
			System.out.println("  [" + kind + "] " + (text.getText().length() > 0 ? text.getText() : "(hint) " + text.getHint()));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
