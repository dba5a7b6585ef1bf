/*
 * Shows a friends ranking as a list of full-screen pages. Position 0 shows the user's own rank
 * from the stats object, positions 1 to n show one friend each from the JSON array, and position
 * n+1 is a closing page that invites more friends. Every page's size and margins come from the
 * default display's height, and each getView call inflates a new view. A friend page opens a
 * compose screen for that friend, or sends a follow request through the inner AsyncTask after a
 * confirmation dialog. If the request fails, the task clears the friend's "following" flag and
 * refreshes the list.
 */
package FenriLio;

import Helpers.FeedAPIClient;

import Model.ImageLoader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravadex.facefeed.ComposeActivity;
import com.dravadex.facefeed.MyApplication;
import com.dravadex.facefeed.R;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class FriendsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Page size shared by every dimmer view and friend image, built once in the constructor from
	 * the display's width and a height that depends on the platform.
	 */
	private RelativeLayout.LayoutParams llp;

	/**
	 * Friend entries; the entry at index i is shown at list position i+1. The keys read are
	 * "last_picture", "score", "rank", "uid", "following" and "sender_id".
	 */
	private JSONArray rank_faces;
	/**
	 * The user's own entry, read for "rank" and "score" on the first page.
	 */
	private JSONObject stats;

	/**
	 * A single loader serves both the visible friend images and the hidden preloads.
	 */
	public ImageLoader imageLoader; 
	public Context current_context;
	MyApplication app;

	public FriendsAdapter(Context context, JSONArray friends, JSONObject stats) {
		this.rank_faces = friends;
		this.stats = stats;
		this.inflater = LayoutInflater.from(context);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// With a display height of 1280 and a 50 px status bar, SDK below 19 gives 1280-50+1 =
		// 1231. On newer SDKs the "htc" brand gives 1281, and any other brand gives 1280+145 =
		// 1425.
		if (android.os.Build.VERSION.SDK_INT < 19){
			llp = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight()-SizeUtil.getStatusBarHeight(context)+1);
		} else if (android.os.Build.BRAND.equals("htc")) {
			llp = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight()+1);
		} else {
			llp = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight()+145);
		}

		imageLoader=new ImageLoader(context);

		this.current_context = context;
		// The cast requires the application object to be a MyApplication; any other type throws
		// ClassCastException here. It supplies the typefaces and the preferences holding the
		// token.
		app = (MyApplication) context.getApplicationContext();
	}

	/**
	 * Both references are replaced, not copied, and the list then asks again for the count and
	 * views. A FriendRequest started before this call still holds the entry from the old array, so
	 * its rollback changes that entry.
	 */
	public void update_friends(JSONArray new_friends, JSONObject new_stats) {
		rank_faces = new_friends;
		stats = new_stats;

		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View reuseInstance, final ViewGroup parent) {
		View view = null;
		if (position == 0) {
			view = inflater.inflate(R.layout.ranking_page, null);

			TextView rank_text = (TextView) view.findViewById(R.id.rank);
			View red_bg = view.findViewById(R.id.dimmer);
			red_bg.setLayoutParams(llp);
			rank_text.setTypeface(app.boldDIN);
			Button writebutton = (Button)view.findViewById(R.id.write_button);
			writebutton.setBackgroundResource(R.drawable.communities_button);

			final int px;
			Resources r =  current_context.getResources();
			// 145 dp in pixels, less the status bar on SDK 19 and up. At density 2.0 this is 290
			// px, so on a 1280 px display below SDK 19 the button's top margin is 990.
			if (android.os.Build.VERSION.SDK_INT < 19){
				px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						145,
						r.getDisplayMetrics()
						);
			} else{
				px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						145,
						r.getDisplayMetrics()
						)-SizeUtil.getStatusBarHeight(current_context);
			}
			WindowManager wm = (WindowManager) current_context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();   
			RelativeLayout.LayoutParams p5 = new RelativeLayout.LayoutParams(writebutton.getLayoutParams());
			p5.topMargin = display.getHeight()-px;
			p5.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			writebutton.setLayoutParams(p5);
			writebutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
				}
			});

			ProgressBar progressB = (ProgressBar) view.findViewById(R.id.progressBar1);
			progressB.setVisibility(View.GONE);

			// If "rank" is missing, only the suffix remains. The suffix is always "th", so rank
			// "12" shows "12th".
			StringBuilder sb = new StringBuilder();
			try {
				sb.append(stats.getString("rank"));
			} catch (JSONException e2) {
			}
			sb.append("th");
			rank_text.setText(sb.toString());
			// A rank of "-1" replaces the text with "LEAST". A missing key only prints a stack
			// trace and keeps the text built above.
			try {
				if (stats.getString("rank").equals("-1")) {
					rank_text.setText("LEAST");
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			TextView youare = (TextView) view.findViewById(R.id.youare);
			youare.setTypeface(app.regularDIN);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(youare.getLayoutParams());
			// Text rows sit at fixed fractions of the display height: 3/10, 4/10, 6/10 and 8/10.
			// Multiplying before dividing keeps integer precision, for example 1280*3/10 = 384.
			p.topMargin = display.getHeight()*3/10;
			p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			youare.setLayoutParams(p);   

			RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(rank_text.getLayoutParams());
			p4.topMargin = display.getHeight()*4/10;
			p4.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			rank_text.setLayoutParams(p4);   

			TextView most = (TextView) view.findViewById(R.id.most);
			most.setTypeface(app.regularDIN);
			RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(most.getLayoutParams());
			p2.topMargin = display.getHeight()*6/10;
			p2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			most.setLayoutParams(p2);   

			TextView score = (TextView) view.findViewById(R.id.score);
			score.setTypeface(app.regularDIN);
			RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(score.getLayoutParams());
			p3.topMargin = display.getHeight()*8/10;
			p3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			score.setLayoutParams(p3);   
			// The score line is filled in but then hidden, so a missing "score" only changes
			// hidden text.
			StringBuilder sb2 = new StringBuilder();
			sb2.append("( your score: ");
			try {
				sb2.append(stats.getString("score"));
			} catch (JSONException e1) {
			}
			sb2.append(" )");
			score.setText(sb2.toString());
			score.setVisibility(View.GONE);

		} else if (position == rank_faces.length()+1) {
			view = inflater.inflate(R.layout.inbox_no_messages, null);
			View red_bg = view.findViewById(R.id.dimmer);
			red_bg.setLayoutParams(llp);  			
			TextView rank_text = (TextView) view.findViewById(R.id.loading_text);
			rank_text.setTypeface(app.boldDIN);
			// The closing page's message depends only on whether the array has any friends.
			if (rank_faces.length() > 0) {
				rank_text.setText("NO MORE FRIENDS.\nINVITE YOURS!");
			} else {
				rank_text.setText("NO FRIENDS YET.\nINVITE YOURS!");
			}
		} else {
			view = inflater.inflate(R.layout.friend, null);

			ImageView imageView = (ImageView) view.findViewById(R.id.item_paging_list_image);
			imageView.setLayoutParams(llp);

			// The holder is final so that the click listeners below can reach this page's buttons
			// after getView returns.
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.imageView = imageView;
			TextView scoreText = (TextView) view.findViewById(R.id.score);
			viewHolder.score = scoreText;
			Button replyB = (Button) view.findViewById(R.id.write_button);
			viewHolder.replyButton = replyB;
			Button friendB = (Button) view.findViewById(R.id.friend_button);
			TextView message = (TextView) view.findViewById(R.id.friend_name);
			viewHolder.messageText = message;
			view.setTag(viewHolder);

			// px places the reply button and px2 the score line, both measured up from the
			// display's bottom edge. At density 2.0 and below SDK 19 these are 290 and 110 px, so
			// the score sits under the button.
			final int px, px2;
			Resources r =  current_context.getResources();
			if (android.os.Build.VERSION.SDK_INT < 19){
				px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						145,
						r.getDisplayMetrics()
						);
				px2 = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						55,
						r.getDisplayMetrics()
						);
			} else{
				px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						145,
						r.getDisplayMetrics()
						)-SizeUtil.getStatusBarHeight(current_context);
				px2 = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						55,
						r.getDisplayMetrics()
						)-SizeUtil.getStatusBarHeight(current_context);
			}
			WindowManager wm = (WindowManager) current_context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();  

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(replyB.getLayoutParams());
			p.topMargin = display.getHeight()-px;
			p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			replyB.setLayoutParams(p);   

			RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(scoreText.getLayoutParams());
			p2.topMargin = display.getHeight()-px2;
			p2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			scoreText.setLayoutParams(p2);   

			View dim = view.findViewById(R.id.dimmer);
			dim.setLayoutParams(llp);  

			// If "last_picture" is missing, the exception skips both the visible load and the
			// preload.
			String imageurl = null;            	
			try {
				imageurl = FeedAPIClient.picturesURL+rank_faces.getJSONObject(position-1).getString("last_picture");
				imageLoader.DisplayImage(imageurl, viewHolder.imageView);
				// Only a friend with a following entry has a next picture; the last friend, at
				// position length(), preloads nothing.
				if (position < rank_faces.length()) {
					// preload the next friend's picture into a hidden view so it is cached: the
					// row at position 3 shows index 2 and preloads index 3.
					imageurl = FeedAPIClient.picturesURL+rank_faces.getJSONObject(position).getString("last_picture");
					ImageView iView = new ImageView(current_context);
					iView.setVisibility(View.GONE);
					imageLoader.DisplayImage(imageurl, iView);
				}
			} catch (JSONException e1) {
			}

			viewHolder.score.setTypeface(app.regularDIN);
			// If "score" is missing, score stays null and StringBuilder appends "null", so the
			// text reads "score: null".
			String score = null;
			try {
				score = rank_faces.getJSONObject(position-1).getString("score");
			} catch (JSONException e) {
			}
			StringBuilder scoresb = new StringBuilder();
			scoresb.append("score: ");
			scoresb.append(score);
			viewHolder.score.setText(scoresb.toString());

			viewHolder.messageText.setTypeface(app.regularDIN);
			// The name line shows the friend's "rank" field.
			String name = null;
			try {
				name = rank_faces.getJSONObject(position-1).getString("rank");
			} catch (JSONException e) {
			}
			viewHolder.messageText.setText(name);

			viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A missing or non-numeric score only prints a stack trace; the compose screen
					// opens either way.
					try {
						Integer.parseInt(stats.getString("score"));
						Integer.parseInt(rank_faces.getJSONObject(position-1).getString("score"));
					} catch (NumberFormatException e2) {
						e2.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The compose screen receives type "feed_hi" and the friend's "uid". If "uid"
					// is missing, the extra is left out but the screen still starts.
					Intent myIntent = new Intent(current_context,ComposeActivity.class );
					myIntent.putExtra("compose_type", "feed_hi");
					try {
						myIntent.putExtra("user_id", rank_faces.getJSONObject(position-1).getString("uid"));
					} catch (JSONException e) {
					}
					current_context.startActivity(myIntent);
				}
			});

			viewHolder.friendButton = friendB;
			viewHolder.friendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A missing "following" key throws before the dialog is built, so a tap
						// then does nothing.
						Boolean follow = rank_faces.getJSONObject(position-1).getBoolean("following");
						String message = "";
						if (!follow) message = "Follow?";

						AlertDialog.Builder builder = new AlertDialog.Builder(current_context);
						builder.setMessage(message);
						builder.setCancelable(true);
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								viewHolder.friendButton.setBackgroundResource(R.drawable.follow);
								try {
									// The follow request uses "sender_id" and runs off the UI
									// thread. The local entry is marked "following" before any
									// server reply arrives, and unmarked if the request fails; the
									// button image changes immediately.
									new FriendRequest(rank_faces.getJSONObject(position-1)).execute(rank_faces.getJSONObject(position-1).getString("sender_id"));
									rank_faces.getJSONObject(position-1).put("following", true);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.cancel();
							}
						});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert11 = builder.create();
						alert11.show();
					} catch (JSONException e1) {
					}
				}
			});

			// Initial button state: a friend not yet followed shows the add image, a followed
			// friend hides the button, and a missing key keeps the layout's default.
			try {
				if (!rank_faces.getJSONObject(position-1).getBoolean("following")) {
					viewHolder.friendButton.setBackgroundResource(R.drawable.friend_add);
				} else {
					viewHolder.friendButton.setVisibility(View.GONE);
				}
			} catch (JSONException e1) {
			}
		}

		return view;
	} 

	@Override
	public int getCount() {
		// Two extra slots: the rank page at position 0 and the closing page at length+1.
		return rank_faces.length()+2;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject current_item;
		try {
			current_item = rank_faces.getJSONObject(position);
		} catch (JSONException e) {
			current_item = new JSONObject();
		}
		return current_item;
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they change when update_friends swaps the data.
		return position;
	}

	/**
	 * Views of one friend page, kept as the view's tag and captured by that page's click
	 * listeners.
	 */
	private static class ViewHolder {
		private TextView score;
		private ImageView imageView;
		private TextView messageText;
		private Button replyButton;
		private Button friendButton;
	}

	/**
	 * Posts a follow request for one user id. A null result, a failure, takes the friend's follow
	 * back.
	 */
	class FriendRequest extends AsyncTask<String, String, String> {
		/**
		 * The same JSONObject instance held in the array, so the rollback changes the shown entry
		 * in place.
		 */
		private final JSONObject friend;

		FriendRequest(JSONObject friend) {
			this.friend = friend;
		}

		@Override
		protected String doInBackground(String... conversation_id) {
			String response = null;
			String conversationId = "";
			if (conversation_id != null) for(String id: conversation_id) conversationId = id;
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost(FeedAPIClient.followURL);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("token", app.preferences.getString("token",".")));
				nameValuePairs.add(new BasicNameValuePair("user_id", conversationId));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpresponse = httpclient.execute(httppost);
				StatusLine statusLine = httpresponse.getStatusLine();
				// Only HTTP 200 counts as success, and its body is returned whatever it says. Any
				// other status closes the stream and throws IOException. That exception and
				// protocol errors are both caught, so the method returns null.
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					httpresponse.getEntity().writeTo(out);
					out.close();
					response = out.toString();
				} else{
					//Closes the connection.
					httpresponse.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return response;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// This runs on the UI thread after doInBackground. Clearing the flag and refreshing
			// makes getView show the add image again for that friend.
			if (result == null) {
				try {
					friend.put("following", false);
				} catch (JSONException e) {
				}
				notifyDataSetChanged();
			}
		}
	}
}
