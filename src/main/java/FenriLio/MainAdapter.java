/*
 * Feeds a list view with one full-screen row per face from a JSON array, plus a trailing footer
 * row that shows a spinner or a failure text. getView builds each row from the JSON object at its
 * position. It loads the picture through ImageLoader, places views from the display size and OS
 * level, and wires buttons that open ComposeActivity or confirm a follow. The follow path sets the
 * row's "following" flag at once and hands the same JSONObject to FriendRequest, whose background
 * POST clears it and redraws the list when no body comes back. The faces array is read by all of
 * this and is replaced through updates_faces.
 */
package FenriLio;

import Helpers.FeedAPIClient;

import Model.ImageLoader;
import Model.TimeHelper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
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
public class MainAdapter extends BaseAdapter {

	/**
	 * Each element is a face object. getView reads its "blast" object (picture, replies, message),
	 * "last_online", "uid", "following" and "status". The follow dialog and FriendRequest change
	 * these objects in place.
	 */
	private JSONArray faces;
	private LayoutInflater inflater;
	public ImageLoader imageLoader;
	public Context current_context;
	/**
	 * When true, the footer row shows the failure text and hides its spinner. It is read on every
	 * footer render, so a change shows only after a redraw.
	 */
	public Boolean failed_loading;
	MyApplication app;
	/**
	 * Full-screen size computed once in the constructor and shared by every row's image and
	 * dimmer.
	 */
	private android.widget.RelativeLayout.LayoutParams llp;
	
	public MainAdapter(Context context, JSONArray faces, Boolean failedLoading) throws JSONException {

		this.faces = faces;
		this.inflater = LayoutInflater.from(context);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Below API 19 the height is the display height minus SizeUtil's status bar height, plus
		// one. From API 19, brands equal to "htc" (case-sensitive) get height+1 and all others
		// height+145 pixels. For example, a 1080x1920 display gives 1080x2065 on a non-htc API 19
		// device.
		if (android.os.Build.VERSION.SDK_INT < 19)
			llp = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight()-SizeUtil.getStatusBarHeight(context) + 1);
		else
		{
			Log.i("facefeed", Build.BRAND);
			if(Build.BRAND.equals("htc") )
				llp = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight()+1);
			else
				llp = new RelativeLayout.LayoutParams(display.getWidth(), display.getHeight()+145);
		}

		imageLoader = new ImageLoader(context);
		current_context = context;
		failed_loading = failedLoading;
		
		// Throws ClassCastException unless the application is a MyApplication. Rows use its DIN
		// typefaces and the request tasks use its preferences.
		this.app = (MyApplication)context.getApplicationContext();

	}

	/**
	 * Replaces the whole array with no merge and asks the list to redraw; failed_loading is left
	 * as it was.
	 */
	public void updates_faces(JSONArray new_faces)
	{
		this.faces = new_faces;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view;
		// getCount reports one more than faces.length(), so the last position is the footer. With
		// 3 faces, positions 0-2 are faces and 3 is the footer.
		if ( position==( faces.length() ))
		{
			// load_more
			view = inflater.inflate(R.layout.feed_loading_status, null);
			TextView t = (TextView) view.findViewById(R.id.loading_text);
			if (failed_loading)
			{
				t.setText("       FAILED LOADING");
			}
			else
			{
				t.setText("");
			}
			t.setTypeface(app.boldDIN);
			
			ProgressBar progressB = (ProgressBar) view.findViewById(R.id.progressBar1);
			if (failed_loading)
			{
				progressB.setVisibility(View.GONE);
			}
			else
			{
				progressB.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// normal
			view = inflater.inflate(R.layout.item_paging_list, null);

			// convertView is never reused: every call inflates a fresh row, so the holder tagged
			// below describes only this view.
			final ImageView imageView = (ImageView) view.findViewById(R.id.item_paging_list_image);
			imageView.setLayoutParams(llp);

			final ViewHolder holder = new ViewHolder();
			holder.imageView = imageView;
			TextView m = (TextView) view.findViewById(R.id.message_text);
			holder.messageText = m;
			Button f = (Button) view.findViewById(R.id.friend_button);
			holder.friendButton = f;

			// we adjust the positions of things depending on the display dimensions

			Resources r = current_context.getResources();
			// applyDimension scales dip by screen density, so at density 2.0, 75 dip is 150 px.
			// Both branches below overwrite this first px value.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, r.getDisplayMetrics());
			int px4 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
			int px5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, r.getDisplayMetrics());
			
			// For "htc" the label offset becomes negative, pulling the location and timestamp
			// labels up instead of down. At density 2.0, px5 is -30 instead of 70.
			if(Build.BRAND.equals("htc") )
					px5 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -15, r.getDisplayMetrics());
			
			int px2;
			// From API 19 the status bar height is subtracted from both offsets, which raises each
			// derived topMargin by that amount.
			if (android.os.Build.VERSION.SDK_INT < 19)
			{
				px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
				px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, r.getDisplayMetrics());
			}
			else
			{
				px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics()) - SizeUtil.getStatusBarHeight(current_context);
				px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, r.getDisplayMetrics()) - SizeUtil.getStatusBarHeight(current_context);
			}
			Button writebutton = (Button) view.findViewById(R.id.write_button);
			WindowManager wm = (WindowManager) current_context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(writebutton.getLayoutParams());
			// At density 2.0 on a 1920 px display below API 19, px is 290, so the write button
			// sits 1630 px from the top, centred horizontally.
			p.topMargin = display.getHeight() - px;
			p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			writebutton.setLayoutParams(p);

			TextView t = (TextView) view.findViewById(R.id.timestamp);
			holder.timestamp = t;
			TextView t2 = (TextView) view.findViewById(R.id.location_name);
			holder.locationName = t2;

			RelativeLayout.LayoutParams p6 = new RelativeLayout.LayoutParams(t2.getLayoutParams());
			// Below API 19 both labels sit at height - px2 (1920 - 104 = 1816 at density 2.0).
			// From API 19 they sit at height - px4 + px5 (1920 - 20 + 70 = 1970, or 1870 on htc).
			if (android.os.Build.VERSION.SDK_INT < 19)
				p6.topMargin = display.getHeight() - px2;
			else
				p6.topMargin = display.getHeight() - px4 + px5;
			p6.leftMargin = px4;
			p6.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			t2.setLayoutParams(p6);

			// Mirrors p6 for the timestamp, anchored to the right edge instead of the left.
			RelativeLayout.LayoutParams p7 = new RelativeLayout.LayoutParams(t.getLayoutParams());
			if (android.os.Build.VERSION.SDK_INT < 19)
				p7.topMargin = display.getHeight() - px2;
			else
				p7.topMargin = display.getHeight() - px4 + px5;
			p7.rightMargin = px4;
			p7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			t.setLayoutParams(p7);

			// end of adjustments

			t2.setVisibility(View.VISIBLE);
			holder.button = writebutton;

			View dimmer = view.findViewById(R.id.dimmer);
			dimmer.setLayoutParams(llp);

			holder.dimmer = dimmer;
			view.setTag(holder);

			String imageurl;

			try {
				// Any missing key here throws and skips the rest of the block. The picture,
				// timestamp, reply count and message then stay unset for this row.
				imageurl = FeedAPIClient.picturesURL + faces.getJSONObject(position).getJSONObject("blast").getString("picture");

				imageLoader.DisplayImage(imageurl, holder.imageView);
				
				// preload the next picture into a hidden view
				if ((position+1) < faces.length())
				{
					imageurl = FeedAPIClient.picturesURL + faces.getJSONObject(position+1).getJSONObject("blast").getString("picture");
	
					ImageView iView = new ImageView(current_context);
					iView.setVisibility(View.GONE);
					// The view is never attached to a layout; it only serves as a target for
					// DisplayImage.
					imageLoader.DisplayImage(imageurl, iView);
				}
								
				long timestamp = faces.getJSONObject(position).getLong("last_online");
				holder.timestamp.setText(TimeHelper.timestampToWords(timestamp));

				String nb_replies = faces.getJSONObject(position).getJSONObject("blast").getString("replies");
				// The count is compared as a string: "1" gives "1 reply", and any other value such
				// as "0" or "5" gives "0 replies" or "5 replies".
				if (nb_replies.equals("1"))
					holder.locationName.setText(faces.getJSONObject(position).getJSONObject("blast").getString("replies") + " reply");
				else
					holder.locationName.setText(faces.getJSONObject(position).getJSONObject("blast").getString("replies") + " replies");
				holder.messageText.setText(faces.getJSONObject(position).getJSONObject("blast").getString("message"));

			} catch (JSONException e) {
			}

			// These fonts are applied after the try, so labels get the DIN font even when a JSON
			// read threw.
			holder.timestamp.setTypeface(app.regularDIN);
			holder.locationName.setTypeface(app.regularDIN);
			holder.messageText.setTypeface(app.regularDIN);
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// position is captured as final, so a tap reads whatever object sits at that
					// index when tapped, which can differ after updates_faces. If "uid" is
					// missing, the activity starts without a user_id extra.
					Intent composeView = new Intent(current_context, ComposeActivity.class);
					composeView.putExtra("compose_type", "feed_hi");
					try {
						composeView.putExtra("user_id", faces.getJSONObject(position).getString("uid"));
					} catch (JSONException e) {
					}

					current_context.startActivity(composeView);
				}
			});

			try {
				// A missing "following" key throws, leaving the button visible with its layout's
				// default background.
				if (!faces.getJSONObject(position).getBoolean("following")) 
				{
					holder.friendButton.setBackgroundResource(R.drawable.friend_add);
				}
				else
				{
					holder.friendButton.setVisibility(View.GONE);
				}

			}
			catch (JSONException e) {
			}

			holder.friendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					boolean following;
					try {
						following = faces.getJSONObject(position).getBoolean("following");
						String alert_message = "";
						// When following is already true, the dialog message stays empty.
						if (following == false)
							alert_message = "Follow?";
						AlertDialog.Builder builder1 = new AlertDialog.Builder(current_context);
						builder1.setMessage(alert_message);
						builder1.setCancelable(true);
						builder1.setPositiveButton(
								"Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

										holder.friendButton.setBackgroundResource(R.drawable.follow);
										// The request runs off the main thread. The local flag is
										// set to true right away, and set back if the request fails.
										try {		
											// execute is called before put, but onPostExecute runs
											// on the main thread after this handler returns. So a
											// failed request's reset to false lands after the true
											// set here.
											new FriendRequest(faces.getJSONObject(position)).execute(faces.getJSONObject(position).getString("uid"));
											faces.getJSONObject(position).put("following", true);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
										dialog.cancel();
									}
								});
						builder1.setNegativeButton(
								"No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert11 = builder1.create();
						alert11.show();

					} catch (JSONException e) {
					}

				}
			});

			try {

				// Only "sending" and "sent" restyle the row, and any other status leaves it as
				// styled above. A missing "status" key lands in the catch, which resets the font,
				// sets size 30 and shows the write button.
				String status = faces.getJSONObject(position).getString("status");

				if (status.equals("sending") || status.equals("sent")) {

					holder.messageText.setText(status.toUpperCase());
					Typeface tf = Typeface.createFromAsset(current_context.getAssets(), "fonts/ff_din_condensed_bold.ttf");
					holder.messageText.setTypeface(tf);
					holder.messageText.setTextSize(70);
					holder.button.setVisibility(View.GONE);

				}
			} catch (JSONException e) {

				holder.messageText.setTypeface(app.regularDIN);
				holder.messageText.setTextSize(30);
				holder.button.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	@Override
	public int getCount() {
		// The extra slot is the footer row drawn by getView.
		return faces.length()+1;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject item;
		try {
			// For the footer position, JSONArray throws on the out-of-range index, so callers get
			// an empty object rather than null.
			item = faces.getJSONObject(position);
		} catch (JSONException e) {
			item = new JSONObject();
		}

		return item;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not follow a face when the array is replaced.
		return position;
	}

	/**
	 * Groups a row's child views; it is set as the row tag but not read back in getView.
	 */
	private static class ViewHolder {
		private ImageView imageView;
		private Button button;
		private Button friendButton;
		private View dimmer;
		private TextView timestamp;
		private TextView messageText;
		private TextView locationName;
	}

	/**
	 * Same request shape as FriendRequest, but it posts the token and a conversation_id to the
	 * remove-friend URL. onPostExecute does nothing with the result.
	 */
	class UnFriendRequest extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... conversation_id_set) {
			String conversation_id = "";
			// With several arguments only the last is sent; with none, an empty id is posted.
			if (conversation_id_set != null)
				for (String element : conversation_id_set) {
					conversation_id = element;
				}

			HttpClient httpclient = new DefaultHttpClient();
			// Prepare a request object
			String responseString = null;
			HttpResponse response;
			HttpPost httppost = null;
			try {
				httppost = new HttpPost(FeedAPIClient.removefriendURL);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Falls back to "." when no token is stored.
				nameValuePairs.add(new BasicNameValuePair("token", app.preferences.getString("token", ".")));
				nameValuePairs.add(new BasicNameValuePair("conversation_id", conversation_id));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				response = httpclient.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				// Any status other than 200 closes the body stream and throws, and the catch below
				// leaves null as the result.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// Decoded with the platform default charset.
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}

	/**
	 * Posts the token and the user ID passed by the dialog to the follow endpoint. The result is
	 * the response body, or null on any failure, which takes the face's follow back.
	 */
	class FriendRequest extends AsyncTask<String, String, String> {
		/**
		 * This is the same JSONObject held in faces, so writing to it changes what the next render
		 * shows.
		 */
		private final JSONObject face;

		FriendRequest(JSONObject face) {
			this.face = face;
		}

		@Override
		protected String doInBackground(String... conversation_id2) {
			String conversation_id = "";
			// Only the last argument is kept; the dialog passes a single uid.
			if (conversation_id2 != null) {
				for (String element : conversation_id2) {
					conversation_id = element;
				}
			}

			HttpClient httpclient = new DefaultHttpClient();
			// Prepare a request object
			String responseString = null;
			HttpResponse response;

			HttpPost httppost = null;
			try {
				httppost = new HttpPost(FeedAPIClient.followURL);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("token", app.preferences.getString("token", ".")));
				nameValuePairs.add(new BasicNameValuePair("user_id", conversation_id));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				response = httpclient.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				// A non-200 reply is turned into an IOException, so it gives the same null result
				// as a network error.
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A non-null body is otherwise ignored, and the true set by the dialog stays.
			if (result == null) {
				try {
					face.put("following", false);
				} catch (JSONException e) {
				}
				// The freshly inflated row shows the add-friend button again, since the flag is
				// now false.
				notifyDataSetChanged();
			}
		}

	}
}
