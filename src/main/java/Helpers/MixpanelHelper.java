package Helpers;

public class MixpanelHelper {
	/**
	 * These are compile-time constants, so callers get the values inlined and must be recompiled
	 * after a change.
	 */
	public static final String mixpanel_token = "YOUR_MIXPANEL_TOKEN";
	/** Event tracked when the sign-up screen is shown to a user without a token. */
	public static final String first_time = "First Time";
}
