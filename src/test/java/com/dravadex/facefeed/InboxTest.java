/*
 * Checks the inbox page, page 0 of the main pager: the message list kept in shared preferences
 * under "messages2", the "timestamp" kept with it, how a download merges into them, and the title
 * and count text. Tests seed the cache with stored() before starting the main activity, run the
 * queued tasks, then read the cache back in order with names(). The merge tests trace which cached
 * entries survive and how their "status" changes.
 */
package com.dravadex.facefeed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import FenriLio.PagingListView;

public class InboxTest extends AppHarness {
	/**
	 * A null status leaves out both "status" and "timesending", so the entry carries only its
	 * message.
	 */
	static JSONObject stored(String name, long createdAt, String status, long timeSending) throws Exception {
		JSONObject message = new JSONObject().put("displayname", name).put("body", "old").put("created_at", createdAt)
				.put("subject", "p.jpg").put("score", "0").put("sender_id", "9").put("following", true);
		JSONObject entry = new JSONObject().put("message", message);
		return status == null ? entry : entry.put("status", status).put("timesending", timeSending);
	}

	/**
	 * Display names in list order, joined by single spaces; an empty array gives "".
	 */
	static String names(JSONArray messages) throws Exception {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < messages.length(); i++)
			names.append(messages.getJSONObject(i).getJSONObject("message").getString("displayname")).append(' ');
		return names.toString().trim();
	}

	static JSONArray storedMessages() throws Exception {
		return new JSONArray(prefs().getString("messages2", ""));
	}

	@Test
	public void inboxShowsStoredThenMergesNewMessagesAndAnswersTheUser() throws Exception {
		String me = FeedTest.signedIn("m", "a");
		String ann = otherUser("Ann", "w");
		// This earlier message to Ann is what the expanded row later quotes, and with Ann's reply
		// it makes the count of 2.
		call("/message", "token", me, "user_id", "2", "body", "earlier", "picture", "");
		// 100000 seconds back; the stored timestamp is set to the same second.
		long old = System.currentTimeMillis() / 1000L - 100000;
		prefs().edit().putString("messages2", new JSONArray().put(stored("Old", old, null, 0)).toString())
				.putString("timestamp", "" + old).commit();
		call("/message", "token", ann, "user_id", "1", "body", "hello", "picture", PICTURE);

		ScrollViewActivity main = start(ScrollViewActivity.class);
		PagingListView list = FeedTest.list(main, 0);
		View page = FeedTest.page(main, 0);
		assertEquals(2, list.getAdapter().getCount());
		runTasks();
		// Ann's new message is merged ahead of the cached one.
		assertEquals("Ann Old", names(storedMessages()));
		assertEquals("INBOX (2)", FeedTest.text(page, R.id.title));
		assertEquals("2", FeedTest.text(FeedTest.page(main, 1), R.id.count_button));
		View row = list.getChildAt(0);
		assertEquals("Ann: hello", FeedTest.text(row, R.id.message_text));

		// Each click toggles the row between the message and a summary of the conversation.
		row.findViewById(R.id.message_text).performClick();
		assertEquals("Message 2.\nYou last said: earlier", FeedTest.text(row, R.id.message_text));
		row.findViewById(R.id.message_text).performClick();
		assertEquals("Ann: hello", FeedTest.text(row, R.id.message_text));

		row.findViewById(R.id.friend_button).performClick();
		assertEquals("Follow?", FeedTest.answer(true));
		runTasks();
		// Ann's uid heading the notifications shows the follow reached the server.
		assertEquals("2", call("/notifications", "token", me).getJSONArray("feed").getJSONObject(0).getString("uid"));
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.friend_button).getVisibility());

		// Passing Ann's message drops it from the cache and the title count falls to 1.
		swipe(list, 400);
		assertEquals("Old", names(storedMessages()));
		assertEquals("INBOX (1)", FeedTest.text(page, R.id.title));
	}

	@Test
	public void mergeKeepsNewestFirstDropsSentResetsStaleSendingAndMovesTheTimestamp() throws Exception {
		FeedTest.signedIn("m", "a");
		String ann = otherUser("Ann", "w");
		long now = System.currentTimeMillis() / 1000L;
		// Sent (status "sent"), Stale (sending, timesending 120 s ago) and Recent (sending, 10 s
		// ago), with the timestamp at Recent's creation.
		JSONArray kept = new JSONArray().put(stored("Sent", now - 500, "sent", now - 400))
				.put(stored("Stale", now - 300, "sending", now - 120)).put(stored("Recent", now - 200, "sending", now - 10));
		prefs().edit().putString("messages2", kept.toString()).putString("timestamp", "" + (now - 200)).commit();
		call("/message", "token", ann, "user_id", "1", "body", "hello", "picture", PICTURE);

		start(ScrollViewActivity.class);
		runTasks();
		JSONArray messages = storedMessages();
		// Sent is dropped and the rest are ordered newest first: Ann (now), Recent (now - 200),
		// Stale (now - 300).
		assertEquals("Ann Recent Stale", names(messages));
		// Recent's send is 10 s old and stays "sending"; Stale's is 120 s old and is reset to "".
		assertEquals("sending", messages.getJSONObject(1).getString("status"));
		assertEquals("", messages.getJSONObject(2).getString("status"));
		// The timestamp moves to the newest message's created_at, stored as a string.
		assertEquals(messages.getJSONObject(0).getJSONObject("message").getString("created_at"), prefs().getString("timestamp", null));
	}

	@Test
	public void withNoNewMessagesTheStoredListIsStillFiltered() throws Exception {
		FeedTest.signedIn("m", "a");
		long now = System.currentTimeMillis() / 1000L;
		// With the timestamp at now, nothing new arrives, yet the same filtering applies to the
		// cache.
		JSONArray kept = new JSONArray().put(stored("Stale", now - 300, "sending", now - 120)).put(stored("Sent", now - 500, "sent", now - 400));
		prefs().edit().putString("messages2", kept.toString()).putString("timestamp", "" + now).commit();

		start(ScrollViewActivity.class);
		runTasks();
		JSONArray messages = storedMessages();
		assertEquals("Stale", names(messages));
		assertEquals("", messages.getJSONObject(0).getString("status"));
	}

	@Test
	public void aFailedDownloadPutsTheTitleBack() throws Exception {
		// No user signs up, so the token is not one the server knows and the download fails.
		prefs().edit().putString("token", "unknown").putString("messages2", new JSONArray().put(stored("Old", 1, null, 0)).toString()).commit();
		ScrollViewActivity main = start(ScrollViewActivity.class);
		assertEquals("LOADING...", FeedTest.text(FeedTest.page(main, 0), R.id.title));
		runTasks();
		assertEquals("INBOX (1)", FeedTest.text(FeedTest.page(main, 0), R.id.title));
	}
}
