/*
 * Checks the sign-up screens under Robolectric: NameSignupActivity posts the typed name and stores
 * the name and token, then Age, Gender and Interest each store one letter in shared preferences
 * and open the next screen. The last step opens ComposeActivity with compose_type
 * "first_time_profilepic". Gender and Interest are reached from Settings, opened from the inbox
 * page.
 */
package com.dravadex.facefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Shadows;

import com.dravadex.facefeed.signup.AgeActivity;
import com.dravadex.facefeed.signup.GenderActivity;
import com.dravadex.facefeed.signup.InterestActivity;
import com.dravadex.facefeed.signup.NameSignupActivity;

public class SignupTest extends AppHarness {
	@Test
	public void nameIsPostedTokenStoredAndAgeStepOpens() throws Exception {
		NameSignupActivity activity = start(NameSignupActivity.class);
		((EditText) activity.findViewById(R.id.editText)).setText("Alice");
		activity.findViewById(R.id.signupButton).performClick();
		// The button reads "LOADING..." until the queued request has run.
		assertEquals("LOADING...", ((Button) activity.findViewById(R.id.signupButton)).getText().toString());
		runTasks();

		assertEquals("Alice", prefs().getString("name", null));
		// The stored token is one the server knows.
		assertEquals(-1, call("/stats", "token", prefs().getString("token", ".")).getInt("rank"));
		next(activity, AgeActivity.class);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void doneOnTheKeyboardSignsUpToo() {
		NameSignupActivity activity = start(NameSignupActivity.class);
		EditText name = (EditText) activity.findViewById(R.id.editText);
		name.setText("Bob");
		// The keyboard's done action starts the same sign-up as the button.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		runTasks();
		assertEquals("Bob", prefs().getString("name", null));
		next(activity, AgeActivity.class);
	}

	@Test
	public void emptyNameSendsNothingAndKeepsTheFocus() {
		NameSignupActivity activity = start(NameSignupActivity.class);
		activity.findViewById(R.id.signupButton).performClick();
		// An empty name queues no request, keeps the focus in the field and leaves the label as it
		// was.
		assertFalse(tasks.hasQueuedTasks());
		assertTrue(activity.findViewById(R.id.editText).hasFocus());
		assertEquals("SIGN UP", ((Button) activity.findViewById(R.id.signupButton)).getText().toString());
	}

	@Test
	public void refusedNameShowsTheFailure() {
		NameSignupActivity activity = start(NameSignupActivity.class);
		((EditText) activity.findViewById(R.id.editText)).setText("   ");
		activity.findViewById(R.id.signupButton).performClick();
		runTasks();
		assertEquals("FAILED :( TRY AGAIN", ((Button) activity.findViewById(R.id.signupButton)).getText().toString());
		assertFalse(prefs().contains("token"));
	}

	@Test
	public void storedTokenOpensTheMainScreen() {
		// The token's value is never checked here: the main screen starts without any task
		// running.
		prefs().edit().putString("token", "known").commit();
		NameSignupActivity activity = start(NameSignupActivity.class);
		assertEquals(ScrollViewActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ageIsStoredAndTheProfilePictureScreenOpens() {
		AgeActivity activity = start(AgeActivity.class);
		activity.findViewById(R.id.teen_button).performClick();
		// The teen button stores "t".
		assertEquals("t", prefs().getString("age", null));
		Intent compose = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
		assertEquals("first_time_profilepic", compose.getStringExtra("compose_type"));
	}

	@Test
	public void settingsFromTheInboxPageRunGenderAndInterest() throws Exception {
		// The token comes straight from a signup call, skipping the name screen.
		prefs().edit().putString("token", call("/signup", "name", "Me").getString("token")).commit();
		ScrollViewActivity main = start(ScrollViewActivity.class);
		runTasks();
		ScrollViewActivity.viewPager.setCurrentItem(0);
		// The inbox page's friends_button opens the settings screen.
		FeedTest.page(main, 0).findViewById(R.id.friends_button).performClick();

		SettingsActivity settings = next(main, SettingsActivity.class);
		settings.findViewById(R.id.button1).performClick();
		GenderActivity gender = next(settings, GenderActivity.class);
		gender.findViewById(R.id.woman_button).performClick();
		assertEquals("w", prefs().getString("gender", null));
		InterestActivity interest = next(gender, InterestActivity.class);
		interest.findViewById(R.id.men_button).performClick();
		assertEquals("m", prefs().getString("interest", null));
		Intent compose = Shadows.shadowOf(interest).getNextStartedActivity();
		assertEquals("first_time_profilepic", compose.getStringExtra("compose_type"));
	}
}
