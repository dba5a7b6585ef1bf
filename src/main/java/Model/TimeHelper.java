package Model;

public class TimeHelper {
	private static final long[] UNIT_SECONDS = {86400, 3600, 60, 1};
	private static final String[] UNIT_NAMES = {"day", "hour", "minute", "second"};

	/** Unix seconds to how long ago in its largest unit, days to minutes: "3 hours ago". */
	public static String timestampToWords(long timestamp) {
		return words(timestamp, 1, 3);
	}

	/** Unix seconds to how long ago in its two largest units, down to seconds: "3 hours 5 minutes ago". */
	public static String timestampToWordsExact(long timestamp) {
		return words(timestamp, 2, 4);
	}

	private static String words(long timestamp, int parts, int units) {
		// The age is clamped at zero, so a timestamp in the future reads "just now".
		long left = Math.max(0, System.currentTimeMillis() / 1000L - timestamp);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < units && parts > 0; i++) {
			long n = left / UNIT_SECONDS[i];
			// Leading zero units are skipped without using a part, but a zero after them uses one.
			// So 1 day 0 hours 5 minutes gives "1 day ago" when exact, and under a minute gives
			// "just now" for timestampToWords.
			if (n == 0 && sb.length() == 0)
				continue;
			left -= n * UNIT_SECONDS[i];
			parts--;
			if (n > 0)
				sb.append(n).append(' ').append(UNIT_NAMES[i]).append(n == 1 ? " " : "s ");
		}
		return sb.length() == 0 ? "just now" : sb.append("ago").toString();
	}
}
