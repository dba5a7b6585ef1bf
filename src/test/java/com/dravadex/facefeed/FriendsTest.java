/*
 * Checks the friends page, page 2 of the main pager: each test seeds users, follows and messages,
 * or a cached list, then starts the main activity. It reads the rendered pages, the "friends2" and
 * "stats2" entries in shared preferences, and the intents that row buttons start. The list holds a
 * rank page, one page per friend and a closing page, so an empty friend list still gives a count
 * of 2.
 */
package com.dravadex.facefeed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import FenriLio.PagingListView;

public class FriendsTest extends AppHarness {
	/**
	 * Queued tasks run before the pager moves, and the main looper is idled after, so work posted
	 * by the page switch is done before the list is read.
	 */
	PagingListView openFriendsPage(ScrollViewActivity main) {
		runTasks();
		ScrollViewActivity.viewPager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		return FeedTest.list(main, 2);
	}

	@Test
	public void rankThenFriendsSwipingPastOneMarksItRead() throws Exception {
		String me = FeedTest.signedIn("m", "a");
		String ann = otherUser("Ann", "w");
		otherUser("Bob", "m");
		// Ids 2 and 3 hold only because the signed-in user, Ann and Bob are created in that order,
		// which also makes the signed-in user id 1.
		call("/follow", "token", me, "user_id", "2");
		call("/follow", "token", me, "user_id", "3");
		// These give the signed-in user and Bob one received message each and Ann none, which the
		// score and rank checks below expect.
		call("/message", "token", ann, "user_id", "1", "body", "hello", "picture", PICTURE);
		call("/message", "token", me, "user_id", "3", "body", "hi", "picture", "");

		ScrollViewActivity main = start(ScrollViewActivity.class);
		PagingListView list = openFriendsPage(main);
		assertEquals("1th", FeedTest.text(list.getChildAt(0), R.id.rank));
		// Four pages: rank, Ann, Bob and the closing page.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(2, new JSONArray(prefs().getString("friends2", "")).length());
		assertEquals(1, new JSONObject(prefs().getString("stats2", "")).getInt("rank"));

		swipe(list, 400);
		View annRow = list.getChildAt(0);
		assertEquals("Ann", FeedTest.text(annRow, R.id.friend_name));
		assertEquals("score: 0", FeedTest.text(annRow, R.id.score));
		annRow.findViewById(R.id.write_button).performClick();
		Intent compose = shadowOf(main).getNextStartedActivity();
		assertEquals("feed_hi", compose.getStringExtra("compose_type"));
		assertEquals("2", compose.getStringExtra("user_id"));

		// Passing Ann's page marks her read: after the queued tasks run, the cache keeps one
		// friend and notifications start with Bob's uid.
		swipe(list, 400);
		runTasks();
		assertEquals("Bob", FeedTest.text(list.getChildAt(0), R.id.friend_name));
		assertEquals("score: 1", FeedTest.text(list.getChildAt(0), R.id.score));
		assertEquals(1, new JSONArray(prefs().getString("friends2", "")).length());
		assertEquals("3", call("/notifications", "token", me).getJSONArray("feed").getJSONObject(0).getString("uid"));
		// The closing page is built straight from the adapter, since it is not a visible child.
		View closing = list.getAdapter().getView(2, null, list);
		assertEquals("NO MORE FRIENDS.\nINVITE YOURS!", FeedTest.text(closing, R.id.loading_text));
	}

	@Test
	public void withNoScoreAndNoFriendsRankReadsLeastAndTheClosingPageShows() throws Exception {
		FeedTest.signedIn("m", "a");
		PagingListView list = openFriendsPage(start(ScrollViewActivity.class));
		assertEquals("LEAST", FeedTest.text(list.getChildAt(0), R.id.rank));
		assertEquals(2, list.getAdapter().getCount());
		swipe(list, 400);
		assertEquals("NO FRIENDS YET.\nINVITE YOURS!", FeedTest.text(list.getChildAt(0), R.id.loading_text));
	}

	@Test
	public void followingACachedFriendMarksItFollowed() throws Exception {
		FeedTest.signedIn("m", "a");
		// Following is false, so the row shows its follow button.
		JSONObject ann = new JSONObject().put("uid", "2").put("sender_id", "2").put("last_picture", "p.jpg")
				.put("score", "0").put("rank", "Ann").put("following", false);
		prefs().edit().putString("friends2", new JSONArray().put(ann).toString()).commit();
		// No tasks run, so the page comes from this cached entry alone.
		PagingListView list = FeedTest.list(start(ScrollViewActivity.class), 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.friend_button).performClick();
		assertEquals("Follow?", FeedTest.answer(true));
		shadowOf(Looper.getMainLooper()).idle();
		// The row is built again to read what the confirmed follow changed.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.friend_button).getVisibility());
	}
}
