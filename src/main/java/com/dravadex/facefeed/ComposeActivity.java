/*
 * The camera is opened in onResume and released in onPause, while the preview surface comes and
 * goes through the SurfaceHolder callbacks; surfaceReady lets whichever of the two arrives second
 * start the preview. A tap on the camera button takes the picture, and sendPicture builds the
 * form, marks the face or inbox row as sending, starts a SendPicture task and closes the screen at
 * once. The task posts the form off the main thread and afterwards reports the result through
 * static methods of Facefeed and Inbox, so it needs nothing from the closed activity.
 */
package com.dravadex.facefeed;

import Helpers.FeedAPIClient;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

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

/**
 * Takes a picture with the front camera and sends it. The extra "compose_type" says what for:
 * "first_time_profilepic" (the user's profile picture), "feed_hi" with "user_id" (a message to
 * that user) or "reply" with "message", the message object as JSON (a reply to its sender).
 */
public class ComposeActivity extends Activity implements SurfaceHolder.Callback {
	MyApplication app;
	Camera camera;
	SurfaceView preview;
	boolean surfaceReady;
	View whiteView;
	EditText editText;
	Button cameraButton;
	Button closeButton;
	String composeType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compose);
		app = (MyApplication) getApplicationContext();
		composeType = getIntent().getStringExtra("compose_type");

		whiteView = findViewById(R.id.white_view);
		editText = (EditText) findViewById(R.id.editText);
		cameraButton = (Button) findViewById(R.id.camera_button);
		closeButton = (Button) findViewById(R.id.close_button);
		editText.setTypeface(app.boldDIN);
		// A profile picture goes without a message.
		if ("first_time_profilepic".equals(composeType))
			editText.setVisibility(View.GONE);

		preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		((FrameLayout) findViewById(R.id.camera_preview)).addView(preview);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so that a second tap cannot start another capture before the screen
				// closes.
				cameraButton.setEnabled(false);
				whiteView.setVisibility(View.VISIBLE);
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera c) {
						sendPicture(data);
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stays 0 when no camera faces front; otherwise the loop keeps the last front camera's
		// index, so with a back camera at 0 and a front one at 1 it opens 1.
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				cameraId = i;
		}
		camera = Camera.open(cameraId);
		camera.setDisplayOrientation(90);
		// When the surface lived through the pause, surfaceCreated does not run again, so the new
		// camera's preview has to start here.
		if (surfaceReady)
			startPreview(preview.getHolder());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Released on every pause; the next onResume opens a new Camera object.
		camera.stopPreview();
		camera.release();
	}

	void startPreview(SurfaceHolder holder) {
		// If setPreviewDisplay throws, the screen shows no preview and nothing else happens.
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Until the next surfaceCreated, onResume must not start a preview.
		surfaceReady = false;
	}

	/**
	 * Sends the picture off and closes the screen; the face, the inbox message or the feed's
	 * alert tells the outcome.
	 */
	void sendPicture(byte[] data) {
		// Room for the four fields at most: token, picture, and for messages user_id and body.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		// "." is the token read when none is stored, the same default ScrollViewActivity uses.
		nameValuePairs.add(new BasicNameValuePair("token", app.preferences.getString("token", ".")));
		// NO_WRAP keeps the base64 text on one line inside the form value.
		nameValuePairs.add(new BasicNameValuePair("picture", Base64.encodeToString(data, Base64.NO_WRAP)));
		String url = FeedAPIClient.sendMessageURL;
		// For "feed_hi" this is the receiver; for "reply" it is replaced by the sender of the
		// answered message.
		String userId = getIntent().getStringExtra("user_id");
		JSONObject message = null;
		try {
			if ("reply".equals(composeType)) {
				message = new JSONObject(getIntent().getStringExtra("message"));
				userId = message.getString("sender_id");
				setReplyStatus(message, "sending");
			} else if ("feed_hi".equals(composeType)) {
				Facefeed.updateFaceWithStatus(userId, "sending");
			}
		} catch (JSONException e) {
		}
		if ("first_time_profilepic".equals(composeType)) {
			url = FeedAPIClient.profilePictureURL;
			// The main screen opens before the upload ends; the alert appears there when the task
			// finishes.
			startActivity(new Intent(this, ScrollViewActivity.class));
		} else {
			nameValuePairs.add(new BasicNameValuePair("user_id", userId));
			nameValuePairs.add(new BasicNameValuePair("body", editText.getText().toString()));
		}
		// The task keeps its own references to the compose type, receiver, message and form,
		// because finish() follows immediately.
		new SendPicture(composeType, userId, message, nameValuePairs).execute(url);
		finish();
	}

	/**
	 * Marks the inbox message that is answered (same sender and time) and redraws the inbox.
	 */
	static void setReplyStatus(JSONObject message, String status) throws JSONException {
		// Works on the Inbox page's static array itself, marking each entry whose sender and
		// created_at match and stamping timesending in Unix seconds.
		JSONArray messages = Inbox.messages;
		for (int i = 0; i < messages.length(); i++) {
			JSONObject m = messages.getJSONObject(i).getJSONObject("message");
			if (m.getString("sender_id").equals(message.getString("sender_id"))
					&& m.getString("created_at").equals(message.getString("created_at"))) {
				messages.getJSONObject(i).put("status", status);
				messages.getJSONObject(i).put("timesending", System.currentTimeMillis() / 1000L);
			}
		}
		Inbox.updateMessagesandRefresh(messages);
	}

	static class SendPicture extends AsyncTask<String, String, String> {
		String composeType;
		String userId;
		JSONObject message;
		List<NameValuePair> nameValuePairs;

		SendPicture(String composeType, String userId, JSONObject message, List<NameValuePair> nameValuePairs) {
			this.composeType = composeType;
			this.userId = userId;
			this.message = message;
			this.nameValuePairs = nameValuePairs;
		}

		/**
		 * Gives null on a transport error or a status other than 200; the IOException thrown for a
		 * bad status is caught just below and only serves to reach the null return.
		 */
		@Override
		protected String doInBackground(String... url) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = null;
			try {
				HttpPost httppost = new HttpPost(url[0]);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				response = httpclient.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					// The whole body is read into memory; toString decodes it with the platform's
					// default charset.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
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
			boolean ok = false;
			try {
				// ok needs a JSON body whose "status" is "OK"; a body that is not JSON throws and
				// skips every status update below.
				ok = result != null && new JSONObject(result).getString("status").equals("OK");
				if ("first_time_profilepic".equals(composeType)) {
					if (ok)
						Facefeed.showProfilePicUpdatedAlert();
				} else if ("reply".equals(composeType)) {
					if (ok)
						setReplyStatus(message, "sent");
				} else {
					// On failure the status is cleared so that the user can write again.
					Facefeed.updateFaceWithStatus(userId, ok ? "sent" : "");
				}
			} catch (JSONException e) {
			}
		}
	}
}
