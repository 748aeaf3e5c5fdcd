package com.parse;

/**
 * Parse keeps its set-up in static state; a new app in the same test process needs it cleared.
 */
public final class ParseReset {

	private ParseReset() {
	}

	public static void reset() {
		ParsePlugins.reset();
	}
}
