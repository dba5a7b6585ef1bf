package FenriLio;

import android.content.Context;

public class SizeUtil {
	/** The platform's status bar height in pixels, or 0 where the platform has none. */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier gives 0 when the name is unknown, and ids it finds are positive.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
