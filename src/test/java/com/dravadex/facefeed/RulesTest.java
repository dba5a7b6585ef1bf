/*
 * Checks two helpers: TimeHelper's wording of a past Unix-second timestamp, and ImageLoader's
 * showing of a picture from a URL. The picture test loads one file, deletes it, and still expects
 * the second display to show it at once, then expects a missing file to leave its view empty.
 */
package com.dravadex.facefeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import Model.ImageLoader;
import Model.TimeHelper;

public class RulesTest extends AppHarness {
	@Test
	public void timeWordsGiveTheLargestUnitAndExactTheTwoLargest() {
		long now = System.currentTimeMillis() / 1000L;
		assertEquals("just now", TimeHelper.timestampToWords(now - 30));
		assertEquals("1 minute ago", TimeHelper.timestampToWords(now - 61));
		assertEquals("3 hours ago", TimeHelper.timestampToWords(now - 3 * 3600 - 5 * 60));
		assertEquals("3 hours 5 minutes ago", TimeHelper.timestampToWordsExact(now - 3 * 3600 - 5 * 60));
		assertEquals("2 days ago", TimeHelper.timestampToWordsExact(now - 2 * 86400 - 30));
		assertEquals("45 seconds ago", TimeHelper.timestampToWordsExact(now - 45));
	}

	/**
	 * Polls up to 200 times, 10 ms apart, idling the main looper each time so posted results get
	 * applied; it returns the view either way and callers assert.
	 */
	static ImageView waitForPicture(ImageView view) throws InterruptedException {
		for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return view;
	}

	@Test
	public void picturesAreDownloadedOnceThenShownFromTheCache() throws Exception {
		File picture = File.createTempFile("face", ".png");
		Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
		ImageView first = new ImageView(RuntimeEnvironment.getApplication());
		loader.DisplayImage(picture.toURI().toString(), first);
		assertNotNull(waitForPicture(first).getDrawable());

		// A cache hit is shown at once, without the source.
		picture.delete();
		ImageView second = new ImageView(RuntimeEnvironment.getApplication());
		loader.DisplayImage(picture.toURI().toString(), second);
		assertNotNull(second.getDrawable());

		ImageView failed = new ImageView(RuntimeEnvironment.getApplication());
		// Even after the full wait, a file that does not exist leaves no drawable.
		loader.DisplayImage(new File(picture.getParent(), "missing.png").toURI().toString(), failed);
		assertNull(waitForPicture(failed).getDrawable());
	}
}
