/*
 * Shows the inbox as a paged list of JSON messages held in a static array shared with the adapter,
 * other classes and saved preferences. Setup loads the saved list, wires the title bar and two
 * navigation buttons, and starts a download. Later resumes, and a scroll that settles on the first
 * page, start more downloads unless one is already running. Each download fetches messages newer
 * than the stored timestamp, merges and sorts them, drops sent ones, and saves the list and the
 * new timestamp. It then refreshes the adapter, the title and the count button. Scrolling past the
 * top message removes it and saves the shorter list.
 */
package com.dravadex.facefeed;

import Helpers.FeedAPIClient;

import FenriLio.InboxAdapter;
import FenriLio.PagingListView;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inbox extends Fragment {

	/**
	 * Static, so the static update methods can reach the adapter without an instance; it is null
	 * until onActivityCreated runs.
	 */
	private static InboxAdapter adapter;
	private PagingListView listView;
	MyApplication app;
	int previousPage;

	/**
	 * Set while a download task runs; each trigger checks it before starting another download.
	 */
	Boolean downloadingNewMessages;
	/**
	 * True only until the first onResume, which skips downloading because onActivityCreated has
	 * already started one.
	 */
	Boolean firstLoad;

	Button facefeedButton;
	Button friendsButton;

	/**
	 * Current message list, shared by the static methods, the adapter and the download task;
	 * onActivityCreated fills it from preferences, and the static methods that read it need that
	 * to have run.
	 */
	static JSONArray messages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_inbox, container, false);
		return view;
	}

	public static TextView titleBar;

	/**
	 * Shows the count in the title, e.g. three messages give "INBOX (3)"; needs titleBar and
	 * messages to be set.
	 */
	public static void updateTitle() {
		if (messages.length() > 0) {
			int length = messages.length();
			titleBar.setText("INBOX (" + length +")");
		} else {
			titleBar.setText("INBOX");
		}
		
		
	}

	/**
	 * Does nothing while Facefeed's count button does not exist; a count of 0 hides the button
	 * rather than showing 0.
	 */
	public static void updateFacefeedMessageCount(int msgs) {
		if (Facefeed.countButton != null){
			if (msgs > 0){
				Facefeed.countButton.setText(""+msgs);
				Facefeed.countButton.setVisibility(View.VISIBLE);
			}else{
				Facefeed.countButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Replaces the list without touching the adapter, so the screen keeps showing the old rows
	 * until something else refreshes it.
	 */
	public static void updateMessages(JSONArray new_messages) {

		messages = new_messages;
	
	}
	
	/**
	 * The adapter is skipped while the fragment has not built it; the new list is still kept for
	 * when it does.
	 */
	public static void updateMessagesandRefresh(JSONArray new_messages) {

		messages = new_messages;
		if (adapter != null){
			adapter.update_messages(messages);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Fragment lifecycle runs onActivityCreated before the first onResume, so the first resume
		// only clears firstLoad instead of starting a second download.
		if (downloadingNewMessages || firstLoad) {
			firstLoad = false;
		} else {
			downloadMessages();
		}
	}

	void downloadMessages() {
		// The title keeps this text until onPostExecute calls updateTitle. The argument passed to
		// execute is not read by doInBackground.
		titleBar.setText("LOADING...");
		downloadingNewMessages = true;
		new DownloadNewMessages().execute(".");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (MyApplication) getActivity().getApplicationContext();

		previousPage = 0;
		downloadingNewMessages = false;
		firstLoad = true;
		// init must run before setAdapter below, because it assigns listView.
		init();

		messages = new JSONArray();
		try {
			// If the stored value does not parse, the empty array from the line above is kept.
			messages = new JSONArray(app.preferences.getString("messages2", ""));
		} catch (JSONException e1) {
		}

		adapter = new InboxAdapter(getActivity(), messages);
		listView.setAdapter(adapter);
		updateFacefeedMessageCount(messages.length());
		// The title and buttons are looked up here, before adjustButtons and updateTitle, which
		// both use them.
		titleBar = (TextView) getView().findViewById(R.id.title);
		friendsButton = (Button) getView().findViewById(R.id.friends_button);
		facefeedButton = (Button) getView().findViewById(R.id.facefeed_button);

		// Margins around the buttons and title are added only on API levels below 19.
		if (Build.VERSION.SDK_INT < 19) {
			adjustButtons();
		}

		titleBar.setTypeface(app.boldDIN);
		updateTitle();

		friendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves the pager to the first page before opening settings.
				ScrollViewActivity.viewPager.setCurrentItem(0);
				Intent myIntent = new Intent(getActivity(),
						SettingsActivity.class);
				getActivity().startActivity(myIntent);
			}
		});

		friendsButton
				.setBackgroundResource(R.drawable.settings_button);
		facefeedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScrollViewActivity.viewPager.setCurrentItem(1);
			}
		});

		// The flag was cleared above, so this always starts the first download.
		if (!downloadingNewMessages) {
			downloadMessages();
		}

	}

	/**
	 * Converts 10 dp to pixels for the device, e.g. 20 px at density 2. Both buttons get that as
	 * top and side margin, and the title gets half of it as top margin. The new params start
	 * without layout rules, so right alignment is added again.
	 */
	void adjustButtons() {
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				friendsButton.getLayoutParams());
		p.topMargin = px;
		p.leftMargin = px;
		friendsButton.setLayoutParams(p);

		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(
				facefeedButton.getLayoutParams());
		p2.topMargin = px;
		p2.rightMargin = px;
		p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		facefeedButton.setLayoutParams(p2);

		RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(
				titleBar.getLayoutParams());
		p3.topMargin = px / 2;
		titleBar.setLayoutParams(p3);

	}

	/**
	 * Returns a new array holding every element except the one at pos, e.g. length 3 and pos 0
	 * give elements 1 and 2. A pos outside the range gives a full copy. If reading fails, the
	 * elements copied so far are returned.
	 */
	public static JSONArray RemoveJSONArray(JSONArray jarray, int pos) {

		JSONArray Njarray = new JSONArray();
		try {
			for (int i = 0; i < jarray.length(); i++) {
				if (i != pos)
					Njarray.put(jarray.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Njarray;
	}

	private void init() {

		listView = (PagingListView) getView().findViewById(R.id.main_list);

		listView.setPagingListener(new PagingListView.OnPagingListener() {
			@Override
			public void onScrollStart(int _nowPage) {

			}

			@Override
			public void onScrollFinish(int _nowPage) {
				// Finishing on any page after the first means the user moved past the top message.
				// It is removed, the list goes back to page 0, and the shorter list is saved so
				// the message stays gone after a restart.
				if (_nowPage > 0) {

					messages = RemoveJSONArray(messages, 0);
					adapter.update_messages(messages);
					listView.setSelectionAfterHeaderView();
					listView.setNowPage(0);
					updateTitle();
					SharedPreferences.Editor editor = app.preferences.edit();
					String str = messages.toString();	
					editor.putString("messages2", str);
					editor.commit();

				}

				// A scroll that settles on page 0 right after another at page 0 fetches new
				// messages. For example, after a removal previousPage becomes 1, so the next
				// finish at page 0 only resets it, and the one after that downloads.
				if (_nowPage == previousPage && previousPage == 0) {
					if (!downloadingNewMessages) {
						downloadMessages();
					}
				}

				previousPage = _nowPage;
			}

			@Override
			public void onNextListLoad(int _nowPage) {

			}

		});

	}

	/**
	 * Fetches new messages off the main thread, then merges them into the static list on the main
	 * thread in onPostExecute.
	 */
	public class DownloadNewMessages extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				// Default lower bound when nothing is stored: six hours (21600 seconds) before
				// now, in Unix seconds.
				long hourago = System.currentTimeMillis() / 1000L - 3600L * 6;
				String last_timestamp = app.preferences.getString("timestamp",
						"" + hourago);
				Long timestampLong = Long.parseLong(last_timestamp);
				StringBuilder sb = new StringBuilder();
				sb.append(FeedAPIClient.inboxURL + "?timestamp=");
				// One past the stored value is sent, e.g. a stored 1000 sends timestamp=1001.
				sb.append(timestampLong + 1);
				sb.append("&token=");
				sb.append(ScrollViewActivity.token);

				HttpGet request = new HttpGet(sb.toString());
				Log.v("facefeed", FeedAPIClient.inboxURL);
				response = httpclient.execute(request);
				StatusLine statusLine = response.getStatusLine();
				// Only a 200 response yields a body. Any other status clears the flag, closes the
				// body and throws, and the catch below turns that into a null result.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					downloadingNewMessages = false;
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// Null means the request failed; onPostExecute then leaves the list as it is.
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			JSONObject temp;
			JSONArray new_messages = new JSONArray();
			try {
				temp = new JSONObject();
				Boolean not_null = false;
				// A null result skips all merging. A body without an "inbox" array throws
				// JSONException, which is caught below and also leaves the list unchanged.
				if (result != null) {
					temp = new JSONObject(result);
					not_null = true;
				}

				if (not_null) {
					if (temp.getJSONArray("inbox").length() != 0) {

						new_messages = temp.getJSONArray("inbox");

						// New messages are appended to the existing list before sorting, so old
						// and new are ordered together.
						for (int i = 0; i < new_messages.length(); i++) {
							messages.put(new_messages.getJSONObject(i));
						}

						// Create an array
						ArrayList<JSONObject> messagesValues = new ArrayList<JSONObject>();
						for (int m = 0; m < messages.length(); m++) {
							messagesValues.add(messages.getJSONObject(m));
						}
						// Sort the array
						Collections.sort(messagesValues,
								new MessagesComparator());
						// put the sort array to json
						JSONArray sortedMessages = new JSONArray();
						// Filters the sorted list: a "sending" message older than 60 seconds is
						// reset to an empty status and kept, and a "sent" message is dropped.
						// Every other status is kept, including a missing one read as "". If
						// status reads but timesending is missing, timeSending stays 0, so a
						// "sending" message is always reset.
						for (int n = 0; n < messages.length(); n++) {
							String status = "";
							Integer timeSending = 0;
							try {
								status = messagesValues.get(n).getString(
										"status");
								timeSending = messagesValues.get(n).getInt(
										"timesending");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							if (status.equals("sending")
									&& timeSending < System
											.currentTimeMillis() / 1000L - 60) {
								// new item is sending for more than 1 minute.
								// something probably went wrong.
								// change status to nothing to allow user to
								// reply again.
								messagesValues.get(n).put("status", "");
								sortedMessages.put(messagesValues.get(n));
							} else {
								if (!status
										.equals("sent")) /*
														 * anything except sent
														 * goes in here
														 */{
									sortedMessages.put(messagesValues.get(n));
								}
							}

						}
						messages = sortedMessages;

						updateFacefeedMessageCount(messages.length());
						SharedPreferences.Editor editor = app.preferences
								.edit();
						String str = messages.toString();		
						editor.putString("messages2", str);
						// Index 0 of the sorted list is the newest message, kept or dropped, so
						// its created_at becomes the next request's lower bound.
						editor.putString("timestamp",
								messagesValues.get(0).getJSONObject(
										"message").getString("created_at"));
						editor.commit();

						adapter.update_messages(messages);

					} else {
						// With no new messages, the same status filter runs on the current list,
						// unsorted, and the stored timestamp is left as it was.
						JSONArray sortedMessages = new JSONArray();
						for (int n = 0; n < messages.length(); n++) {
							String status = "";
							Integer timeSending = 0;
							try {
								status = messages.getJSONObject(n).getString(
										"status");
								timeSending = messages.getJSONObject(n).getInt(
										"timesending");
							} catch (JSONException e) {
							}

							if (status.equals("sending")
									&& timeSending < System
											.currentTimeMillis() / 1000L - 60) {
								// new item is sending for more than 1 minute.
								// something probably went wrong.
								// change status to nothing to allow user to
								// reply again.
								messages.getJSONObject(n).put("status", "");
								sortedMessages.put(messages.getJSONObject(n));
							} else {
								if (!status
										.equals("sent")) /*
														 * anything except sent
														 * goes in here
														 */{
									sortedMessages.put(messages.getJSONObject(n));
								}
							}

						}
						messages = sortedMessages;

						updateFacefeedMessageCount(messages.length());
						SharedPreferences.Editor editor = app.preferences
								.edit();
						String str = messages.toString();		
						editor.putString("messages2", str);
						editor.commit();

						adapter.update_messages(messages);

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// On every outcome, including a failed download or a parse failure, the title leaves
			// the loading text and the flag is cleared, so later scrolls and resumes can download
			// again.
			updateTitle();
			downloadingNewMessages = false;

		}

		/**
		 * Orders newest first by message.created_at, e.g. 200 before 100; a message missing that
		 * field counts as 0 and sorts after any with a positive created_at.
		 */
		class MessagesComparator implements Comparator<JSONObject> {

			@Override
			public int compare(JSONObject a, JSONObject b) {
				Long valA = 0l;
				Long valB = 0l;

				try {
					valA = a.getJSONObject("message").getLong("created_at");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					valB = b.getJSONObject("message").getLong("created_at");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (valA > valB) {
					return -1;
				} else if (valA < valB) {
					return 1;
				} else {
					return 0;
				}
			}

		}
	}
}
