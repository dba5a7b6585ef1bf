package com.parse;

/** Parse keeps static state across the tests of one sandbox; this clears it after each test. */
public class ParseReset {
	public static void reset() {
		try {
			Parse.destroy();
		} catch (NullPointerException e) {
			// If destroy() throws, the plugin registries are cleared directly.
			ParseCorePlugins.getInstance().reset();
			ParsePlugins.reset();
		}
	}
}
