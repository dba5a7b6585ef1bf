/*
 * Shows a swipeable list of friend entries together with a stats object, both cached in
 * preferences under "friends2" and "stats2". onActivityCreated starts DownloadStats and
 * DownloadFriends, then immediately fills the adapter from the cache so older data shows until the
 * downloads finish. Each finished download replaces its static field, writes it back to the cache
 * and redraws the adapter. Swiping past page 1 posts NotificationRead for the first entry's uid,
 * removes that entry, resets the list and rewrites the cache. The static friends, stats and
 * adapter fields let updateBlastWithStatus redraw without an instance.
 */
package com.dravadex.facefeed;

import Helpers.FeedAPIClient;

import FenriLio.FriendsAdapter;
import FenriLio.PagingListView;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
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
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends extends Fragment {
	private static FriendsAdapter adapter;
	MyApplication app;
	
	/**
	 * Replaced wholesale by DownloadFriends, and shortened by one entry on each swipe.
	 */
	static	JSONArray friends;
	static	JSONObject stats;
	Button inboxButton;
	Button settingsButton;
	TextView titleBar;
	

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_friends, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		app = (MyApplication) getActivity().getApplicationContext();

		init();
		
		// Empty defaults are kept if the cache is missing or unparsable.
		friends = new JSONArray();
		stats = new JSONObject();
		
		// Both tasks use adapter in onPostExecute, which runs on the UI thread only after this
		// method returns, so the adapter created below is already set by then.
		new DownloadStats().execute(".");

		new DownloadFriends().execute(".");
		
		try {
			// Both values share one try, so an unparsable friends cache also skips loading the
			// stats cache; a missing key gives "", which fails to parse.
			friends = new JSONArray(app.preferences.getString("friends2", ""));
			stats = new JSONObject(app.preferences.getString("stats2", ""));
		} catch (JSONException e) {
		}
		
		adapter = new FriendsAdapter(getActivity(), friends, stats);
		listView.setAdapter(adapter);
		titleBar = (TextView)getView().findViewById(R.id.title);	
		settingsButton = (Button)getView().findViewById(R.id.settings_button);
		inboxButton = (Button)getView().findViewById(R.id.inbox_button);		

		
		// Below API 19 the header margins are set in code instead.
		if (android.os.Build.VERSION.SDK_INT < 19) { //for Android versions less than Kitkat
			alignButtons();
		}

		titleBar.setTypeface(app.boldDIN);
				

			
			// Moves the pager to the middle page; the inbox button below only gets a background
			// and does nothing when clicked.
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ScrollViewActivity.viewPager.setCurrentItem(1);
				}
			});
			settingsButton.setBackgroundResource(R.drawable.facefeed_button);
			
			inboxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			inboxButton.setBackgroundResource(R.drawable.trending_button);
		
	}
	
	void alignButtons(){
		// 10dp in pixels; at a density of 3.0 this is 30, giving both buttons 30px margins and the
		// title a 15px top margin.
		final int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(settingsButton.getLayoutParams());
		p.topMargin = px;
		p.leftMargin = px;
		settingsButton.setLayoutParams(p);
		
		RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(inboxButton.getLayoutParams());
		p2.topMargin = px;
		p2.rightMargin = px;
		p2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		inboxButton.setLayoutParams(p2);
		
		RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(titleBar.getLayoutParams());
		p3.topMargin = px/2;
		titleBar.setLayoutParams(p3);
	}
	
	private PagingListView listView;
	
	private void init() {
		listView = (PagingListView) getView().findViewById(R.id.main_list);
		listView.setPagingListener(new PagingListView.OnPagingListener() {
			@Override
			public void onScrollStart(int _nowPage) {

			}
			
			@Override
			public void onNextListLoad(int _nowPage) {

			}

			@Override
			public void onScrollFinish(int _nowPage) {

				// Page 1 is the resting position here, so only a page above 1 counts as a swipe
				// past the first entry.
				if(_nowPage > 1){
		            
					
			        try {
						// Marks the first entry as read by its uid before it is dropped; if the
						// list is empty or the entry has no uid, the error is printed and no
						// request is sent.
						new NotificationRead().execute(friends.getJSONObject(0).getString("uid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				       friends = RemoveJSONArray(friends, 0);
					adapter.update_friends(friends, stats);

			            // Returns the list to position 1, matching the resting page of 1 used
			            // above.
			            listView.setSelection(1);
			            listView.setNowPage(1);
					
					
					// The shortened list is cached so that a restart does not bring the removed
					// entry back.
					SharedPreferences.Editor editor2 = app.preferences.edit();
		            String friends2 = friends.toString();
		            editor2.putString("friends2", friends2);
		            editor2.commit();
				}
			}
		});
		
		
	}
	
	/**
	 * Redraws the list; the adapter has no use for the status. Requires the adapter created in
	 * onActivityCreated.
	 */
	public static void updateBlastWithStatus(String status){
		adapter.update_friends(friends, stats);
	}
	
    /**
     * Builds a new array without the entry at pos; an out-of-range pos yields a full copy, and on
     * a read error the entries copied so far are returned.
     */
    public static JSONArray RemoveJSONArray(JSONArray jarray,int pos) {
        JSONArray Njarray=new JSONArray();
        try {
            for(int i=0;i<jarray.length();i++){
                if(i!=pos)
                    Njarray.put(jarray.get(i));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return Njarray;
    }
	
	/**
	 * Fetches the notifications list with the token held in ScrollViewActivity.token; network and
	 * status errors are swallowed and leave the result null.
	 */
	public class DownloadFriends extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				HttpGet request = new HttpGet(
						FeedAPIClient.notificationsURL + "?token="
								+ ScrollViewActivity.token);

				response = httpclient.execute(request);

				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			
            // Nothing is updated when the request failed or the fragment is no longer attached.
            if(result != null && getActivity() != null)
		    	getActivity().runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
						// one object
						JSONObject mainObject;
						try {
							mainObject = new JSONObject(result);

							// If parsing fails, the previous friends array is kept, yet it is
							// still cached and redrawn below.
							friends = mainObject.getJSONArray("feed");

						} catch (JSONException e1) {
						}
						SharedPreferences.Editor editor2 = app.preferences.edit();
			            String friends2 = friends.toString();
			            editor2.putString("friends2", friends2);
			            editor2.commit();
						
						adapter.update_friends(friends, stats);
					}
	            });	
		}
	}

	/**
	 * Fetches the stats object, adding location only when a latitude other than the "." default is
	 * stored.
	 */
	public class DownloadStats extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {

			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				// Build URL
				StringBuilder sb = new StringBuilder();
				sb.append(FeedAPIClient.statsURL + "?token=");
				sb.append(ScrollViewActivity.token);

				if (!app.preferences.getString("latitude", ".").equals(".")) {
					// Location goes out as bracketed keys, unlike the lat and lon keys used by the
					// feed request.
					sb.append("&location[latitude]=");
					sb.append(app.preferences.getString("latitude", "."));
					sb.append("&location[longitude]=");
					sb.append(app.preferences.getString("longitude", "."));
					sb.append("&location_name=");
					sb.append(Uri.encode(app.preferences.getString("location_name", ".")));
				}

				HttpGet request = new HttpGet(sb.toString());

				response = httpclient.execute(request);

				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			
								JSONObject mainObject;
								// A failed request changes nothing, while an unparsable body keeps
								// the old stats but still rewrites the cache and redraws.
								if (result != null) {
									try {
										mainObject = new JSONObject(result);
										stats = mainObject;
									} catch (JSONException e) {
									}
									
									SharedPreferences.Editor editor2 = app.preferences.edit();
						            String stats2 = stats.toString();
						            editor2.putString("stats2", stats2);
						            editor2.commit();

									adapter.update_friends(friends, stats);
								}

		}
	}
	
	
	/**
	 * Sends the stored token and a user id as a form POST; the response is only logged.
	 */
	class NotificationRead extends AsyncTask<String, String, String> {
		 

	    @Override
	    protected String doInBackground(String... conversation_id) {
	    	
	    		String conversationID = "";
	    		// Only the last argument is used; with no arguments, the id is sent as an empty
	    		// string.
	    		for(String s: conversation_id){
	    			conversationID = s;
	    		}
	    	
	          HttpClient httpclient = new DefaultHttpClient();
	          HttpResponse response;
	          String responseString = null;
	          try {
	              HttpPost httppost = new HttpPost(FeedAPIClient.notificationReadURL);
	              List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

	              nameValuePairs.add(new BasicNameValuePair("token", app.preferences.getString("token", ".")));
	              nameValuePairs.add(new BasicNameValuePair("user_id", conversationID));

	              // The two pairs are sent as a URL-encoded form body rather than in the query
	              // string.
	              httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	              // Execute HTTP Post Request
	              response = httpclient.execute(httppost);
	              StatusLine statusLine = response.getStatusLine();
	              if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	                  ByteArrayOutputStream out = new ByteArrayOutputStream();
	                  response.getEntity().writeTo(out);
	                  out.close();
	                  responseString = out.toString();
	                } else{
	                    //Closes the connection.
	                  response.getEntity().getContent().close();
	                  throw new IOException(statusLine.getReasonPhrase());
	                }

	          } catch (ClientProtocolException e) {
	          } catch (IOException e) {
	          }
			  
			  return responseString;
	    }
	  
	  @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
        	Log.i("facefeed", "stfu");

	    }
	}

}
