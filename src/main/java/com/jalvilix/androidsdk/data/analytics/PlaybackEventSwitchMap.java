/*
 * Fills, once when the class is initialized, a table that maps each listed PlaybackEventKind
 * constant to a fixed case number from 1 to 21. The numbers follow the order session init, play,
 * the ad lifecycle, pause, resume, play end, error, seek, bitrate, buffering, then background and
 * foreground. Code that branches on a kind looks up kindOrdinals[kind.ordinal()] and switches on
 * that int, so its case numbers do not depend on the enum's declaration order.
 */
package com.jalvilix.androidsdk.data.analytics;

/**
* Ordinal lookup table used when switching on PlaybackEventType.PlaybackEventKind.
*/
class PlaybackEventSwitchMap {

	/**
	 * Indexed by PlaybackEventKind ordinal. It holds 1 to 21 for the kinds assigned below and 0
	 * for any other kind, so unlisted kinds match no case label.
	 */
	static final int[] kindOrdinals;

	static {
		// Sized from values() so every ordinal of the enum as loaded at runtime is a valid index.
		kindOrdinals = new int[PlaybackEventType.PlaybackEventKind.values().length];
		// Each assignment has its own try block. If a named constant is absent from the enum at
		// runtime, the NoSuchFieldError skips only that entry and leaves it 0.
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.SESSION_INIT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.PLAY.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.AD_LOADED.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.AD_STARTED.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.AD_FIRST_QUART.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.AD_MID_POINT.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.AD_THIRD_QUART.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.AD_COMPLETE.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.AD_STOPPED.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.PAUSE.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.RESUME.ordinal()] = 11;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.PLAY_END.ordinal()] = 12;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.ERROR.ordinal()] = 13;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.SEEK_START.ordinal()] = 14;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.SEEK_END.ordinal()] = 15;
		} catch (NoSuchFieldError ignored) {
		}

		try {
            // If BITRATE_SWITCH_REQUESTED has ordinal k, then kindOrdinals[k] is 16, whatever the
            // value of k.
            kindOrdinals[PlaybackEventType.PlaybackEventKind.BITRATE_SWITCH_REQUESTED.ordinal()] = 16;
		} catch (NoSuchFieldError ignored) {
		}
		try {
            kindOrdinals[PlaybackEventType.PlaybackEventKind.BITRATE_SWITCHED.ordinal()] = 17;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.BUFFER_START.ordinal()] = 18;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.BUFFER_END.ordinal()] = 19;
		} catch (NoSuchFieldError ignored) {
		}

		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.BACKGROUND.ordinal()] = 20;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			kindOrdinals[PlaybackEventType.PlaybackEventKind.FOREGROUND.ordinal()] = 21;
		} catch (NoSuchFieldError ignored) {
		}
	}
}
