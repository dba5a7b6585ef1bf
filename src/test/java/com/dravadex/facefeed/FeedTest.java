/*
 * Covers the main screen's pages and the face feed against the server: moving between pages with
 * the top buttons, the feed's rows and paging after a swipe, snapping back after a short swipe,
 * the footer when loading fails, and following through the confirm dialog. Each test stores a
 * token, gender and interest as a signed-in user would, adds other users through the server,
 * starts ScrollViewActivity and runs the queued tasks before reading the rows. Most of its static
 * helpers are also used by ComposeTest.
 */
package com.dravadex.facefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import FenriLio.PagingListView;
import stubs.FeedServer;

public class FeedTest extends AppHarness {
	static View page(ScrollViewActivity activity, int position) {
		// FragmentPagerAdapter tags each fragment it adds with "android:switcher:", the pager's id
		// and the position; only pages the pager has already created are found.
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
		return fragment.getView();
	}

	static PagingListView list(ScrollViewActivity activity, int position) {
		// Each page keeps its list under the same id, main_list.
		return (PagingListView) page(activity, position).findViewById(R.id.main_list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Answers the latest dialog with its positive (Yes) or negative (No) button; returns its message. */
	static String answer(boolean yes) {
		// The latest dialog is taken to be an AlertDialog so that its buttons can be pressed.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = Shadows.shadowOf(dialog).getMessage().toString();
		dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		return message;
	}

	static String signedIn(String gender, String interest) throws Exception {
		String token = call("/signup", "name", "Me").getString("token");
		// Written into the same preferences file the app reads, so the next screen started sees
		// this user as signed in.
		prefs().edit().putString("token", token).putString("gender", gender).putString("interest", interest).commit();
		return token;
	}

	@Test
	public void mainScreenOpensOnTheFeedAndTopButtonsMoveBetweenPages() throws Exception {
		signedIn("m", "w");
		ScrollViewActivity activity = start(ScrollViewActivity.class);
		runTasks();
		assertEquals(1, ScrollViewActivity.viewPager.getCurrentItem());
		page(activity, 1).findViewById(R.id.inbox_button).performClick();
		assertEquals(0, ScrollViewActivity.viewPager.getCurrentItem());
		page(activity, 0).findViewById(R.id.facefeed_button).performClick();
		assertEquals(1, ScrollViewActivity.viewPager.getCurrentItem());
		page(activity, 1).findViewById(R.id.profile_button).performClick();
		assertEquals(2, ScrollViewActivity.viewPager.getCurrentItem());
		page(activity, 2).findViewById(R.id.settings_button).performClick();
		assertEquals(1, ScrollViewActivity.viewPager.getCurrentItem());
	}

	@Test
	public void feedShowsFacesForTheInterestSwipingDropsOneAndTheNextPageLoads() throws Exception {
		String me = signedIn("m", "w");
		otherUser("Ann", "w");
		otherUser("Bob", "m");
		otherUser("Cat", "w");
		otherUser("Dee", "w");
		otherUser("Eve", "w");
		call("/message", "token", me, "user_id", "2", "body", "hi", "picture", "");

		ScrollViewActivity activity = start(ScrollViewActivity.class);
		runTasks();
		PagingListView list = list(activity, 1);
		// One page of faces plus one extra row for the footer; Bob does not appear because only
		// the "w" users match this interest.
		assertEquals(FeedServer.PAGE_SIZE + 1, list.getAdapter().getCount());
		View first = list.getChildAt(0);
		assertEquals("Ann", text(first, R.id.message_text));
		assertEquals("1 reply", text(first, R.id.location_name));
		assertEquals("just now", text(first, R.id.timestamp));
		// Waits for the image loader's download; the size 3 by 2 is that of the PNG every other
		// user uploaded.
		Bitmap face = picture((ImageView) first.findViewById(R.id.item_paging_list_image));
		assertEquals(3, face.getWidth());
		assertEquals(2, face.getHeight());

		// A long upward drag, unlike the 100 pixel drag in the next test, leaves the list on the
		// next face.
		swipe(list, 400);
		runTasks();
		// Ann is dropped; with two faces left the next page (Eve) was fetched and appended.
		ListAdapter faces = list.getAdapter();
		assertEquals(4, faces.getCount());
		// Each item is a JSON object whose "blast" holds the face's message, here the user's name.
		assertEquals("Cat", ((JSONObject) faces.getItem(0)).getJSONObject("blast").getString("message"));
		assertEquals("Eve", ((JSONObject) faces.getItem(2)).getJSONObject("blast").getString("message"));
		assertEquals("Cat", text(list.getChildAt(0), R.id.message_text));
	}

	@Test
	public void shortSwipeSettlesBackOnTheSameFace() throws Exception {
		signedIn("m", "a");
		otherUser("Ann", "w");
		otherUser("Bob", "m");
		ScrollViewActivity activity = start(ScrollViewActivity.class);
		runTasks();
		PagingListView list = list(activity, 1);
		// A short drag stays under half a row, so onScrollStateChanged rounds back to page 0 and
		// setSelection puts the row flush with the top.
		swipe(list, 100);
		assertEquals(0, list.getFirstVisiblePosition());
		assertEquals(0, list.getChildAt(0).getTop());
		assertEquals("Ann", text(list.getChildAt(0), R.id.message_text));
	}

	@Test
	public void failedLoadShowsTheFooter() {
		// A token the server does not know makes the feed download fail, leaving only the footer
		// row.
		prefs().edit().putString("token", "unknown").commit();
		ScrollViewActivity activity = start(ScrollViewActivity.class);
		runTasks();
		PagingListView list = list(activity, 1);
		assertEquals(1, list.getAdapter().getCount());
		// trim drops the spaces around the footer's text.
		assertEquals("FAILED LOADING", text(list.getChildAt(0), R.id.loading_text).trim());
	}

	@Test
	public void followAsksThenSendsTheFollowOnYesOnly() throws Exception {
		String me = signedIn("m", "a");
		otherUser("Ann", "w");
		otherUser("Bob", "m");
		ScrollViewActivity activity = start(ScrollViewActivity.class);
		runTasks();
		PagingListView list = list(activity, 1);

		list.getChildAt(0).findViewById(R.id.friend_button).performClick();
		assertEquals("Follow?", answer(false));
		// Answering No queues no request.
		assertFalse(tasks.hasQueuedTasks());

		list.getChildAt(0).findViewById(R.id.friend_button).performClick();
		assertEquals("Follow?", answer(true));
		runTasks();
		// After the server's reply the row's "following" flag is set and its button shows the
		// follow drawable.
		assertTrue(((JSONObject) list.getAdapter().getItem(0)).getBoolean("following"));
		assertEquals(R.drawable.follow, Shadows.shadowOf(list.getChildAt(0).findViewById(R.id.friend_button).getBackground()).getCreatedFromResId());
		// The server recorded it: Ann's picture is now among my notifications.
		assertEquals("2", call("/notifications", "token", me).getJSONArray("feed").getJSONObject(0).getString("uid"));
	}

	@Test
	public void aFollowThatTheServerRefusesIsTakenBack() throws Exception {
		signedIn("m", "a");
		otherUser("Ann", "w");
		ScrollViewActivity activity = start(ScrollViewActivity.class);
		runTasks();
		PagingListView list = list(activity, 1);
		// Clearing the server after the feed loaded makes it refuse the follow, so the flag and
		// the friend_add drawable are put back.
		server.reset();
		list.getChildAt(0).findViewById(R.id.friend_button).performClick();
		answer(true);
		runTasks();
		assertFalse(((JSONObject) list.getAdapter().getItem(0)).getBoolean("following"));
		assertEquals(R.drawable.friend_add, Shadows.shadowOf(list.getChildAt(0).findViewById(R.id.friend_button).getBackground()).getCreatedFromResId());
	}
}
