package Helpers;

/**
 * Addresses of the app's API server. They are all built from one server address, which is the
 * "facefeed.server" system property; by default the stand-in server (stubs/) on this machine.
 */
public class FeedAPIClient {
	/**
	 * The property is read once, when the class loads. Setting it later changes none of the
	 * addresses below.
	 */
	public static final String server = System.getProperty("facefeed.server", "http://127.0.0.1:8642");

	public static final String signupURL = server + "/signup";
	public static final String facefeedURL = server + "/facefeed";
	public static final String followURL = server + "/follow";
	public static final String removefriendURL = server + "/removefriend";
	public static final String notificationsURL = server + "/notifications";
	public static final String notificationReadURL = server + "/notification_read";
	public static final String statsURL = server + "/stats";
	public static final String inboxURL = server + "/inbox";
	// Used by ComposeActivity: a picture message to a user, and a new profile picture.
	public static final String sendMessageURL = server + "/message";
	public static final String profilePictureURL = server + "/profile_picture";
	// Base address of the pictures; the adapters add a picture's name to it.
	public static final String picturesURL = server + "/pictures/";
}
