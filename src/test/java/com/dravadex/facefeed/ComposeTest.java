/*
 * Drives ComposeActivity for each compose type: a profile picture, a message to a face in the
 * feed, a reply from the inbox, and closing without sending. Before each test the shadow camera
 * lists a back camera as 0 and a front one as 1, so a test can check that the front one is chosen.
 * Each sending test signs the user in, has other users act through the server, takes the picture
 * with the button, then checks both the row's status text and what the server recorded for the
 * other user.
 */
package com.dravadex.facefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import FenriLio.PagingListView;

public class ComposeTest extends AppHarness {
	@Before
	public void frontAndBackCameras() {
		// Camera 0 faces back and camera 1 faces front, so choosing 1 shows the front camera was
		// picked.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}

	/** Takes the picture on the compose screen, with the message typed in, as the user does. */
	static void takePicture(ComposeActivity compose, String message) {
		((EditText) compose.findViewById(R.id.editText)).setText(message);
		// The assertion below depends on the picture callback having run inside this click, since
		// only sendPicture finishes the activity.
		compose.findViewById(R.id.camera_button).performClick();
		assertTrue(compose.isFinishing());
		// Runs the work queued on the main thread before the caller reads any rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String firstText(PagingListView list) {
		return FeedTest.text(list.getChildAt(0), R.id.message_text);
	}

	@Test
	public void profilePictureIsUploadedAndTheMainScreenShowsTheAlert() throws Exception {
		FeedTest.signedIn("m", "a");
		String ann = otherUser("Ann", "w");
		// Ann follows user "1", the id the assertions below expect to be mine, so my new picture
		// should reach her feed and her notifications.
		call("/follow", "token", ann, "user_id", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class).putExtra("compose_type", "first_time_profilepic");
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		SurfaceView preview = (SurfaceView) ((FrameLayout) compose.findViewById(R.id.camera_preview)).getChildAt(0);
		// Calls surfaceCreated on every registered callback, as the platform does once the surface
		// exists; only then does the preview start.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		assertTrue(shadowOf(compose.camera).isPreviewing());

		takePicture(compose, "");
		// Opens the main screen that sendPicture started, so the alert has a window to show on.
		next(compose, ScrollViewActivity.class);
		// Runs the upload; its onPostExecute shows the alert.
		runTasks();
		assertEquals("Profile Picture updated!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// My picture is now in Ann's feed and among her notifications.
		assertEquals("1", call("/facefeed", "token", ann, "interest", "a").getJSONArray("feed").getJSONObject(0).getString("uid"));
		assertEquals("1", call("/notifications", "token", ann).getJSONArray("feed").getJSONObject(0).getString("uid"));
	}

	@Test
	public void writingToAFaceSendsThePictureAndShowsSendingThenSent() throws Exception {
		FeedTest.signedIn("m", "a");
		String ann = otherUser("Ann", "w");
		ScrollViewActivity main = start(ScrollViewActivity.class);
		runTasks();
		PagingListView list = FeedTest.list(main, 1);
		list.getChildAt(0).findViewById(R.id.write_button).performClick();
		ComposeActivity compose = next(main, ComposeActivity.class);
		assertEquals("feed_hi", compose.getIntent().getStringExtra("compose_type"));

		takePicture(compose, "hi");
		// The row changes while the upload task is only queued, because sendPicture marks it
		// before starting the task.
		assertEquals("SENDING", firstText(list));
		runTasks();
		assertEquals("SENT", firstText(list));
		JSONArray inbox = call("/inbox", "token", ann).getJSONArray("inbox");
		assertEquals("hi", inbox.getJSONObject(0).getJSONObject("message").getString("body"));
		assertEquals("Me", inbox.getJSONObject(0).getJSONObject("message").getString("displayname"));
	}

	@Test
	public void replyGoesToTheSenderShowsSendingThenSentAndLeavesTheInbox() throws Exception {
		FeedTest.signedIn("m", "a");
		String ann = otherUser("Ann", "w");
		// Ann messages me with an empty picture, so the inbox has one row to answer.
		call("/message", "token", ann, "user_id", "1", "body", "hello", "picture", "");
		ScrollViewActivity main = start(ScrollViewActivity.class);
		runTasks();
		PagingListView list = FeedTest.list(main, 0);
		assertEquals("Ann: hello", firstText(list));
		list.getChildAt(0).findViewById(R.id.reply_button).performClick();
		ComposeActivity compose = next(main, ComposeActivity.class);

		takePicture(compose, "hey");
		assertEquals("SENDING", firstText(list));
		runTasks();
		assertEquals("SENT", firstText(list));
		assertEquals("hey", call("/inbox", "token", ann).getJSONArray("inbox").getJSONObject(0).getJSONObject("message").getString("body"));

		// The next download (a settled scroll at the top) drops it: the empty page shows.
		swipe(list, -100);
		runTasks();
		// One item is left, the empty page row, since the replied message is gone.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("INBOX", FeedTest.text(FeedTest.page(main, 0), R.id.title));
	}

	@Test
	public void closeButtonSendsNothing() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class).putExtra("compose_type", "feed_hi").putExtra("user_id", "2");
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
		compose.findViewById(R.id.close_button).performClick();
		assertTrue(compose.isFinishing());
		// Nothing queued shows that closing started no upload.
		assertFalse(tasks.hasQueuedTasks());
	}
}
