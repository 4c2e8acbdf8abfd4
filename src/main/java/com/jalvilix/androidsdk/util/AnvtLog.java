/*
 * Static Android logging helpers that put "[ANVT]" before each message; debug and error text is
 * split into 2000-character pieces, info text is also passed to the video session given to
 * setPlayer, and errors first log a header naming a frame from the current stack.
 */
package com.jalvilix.androidsdk.util;

import android.util.Log;

import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.VideoSession;

/**
 * For debugging and logging
 */
public class AnvtLog 
{
	/**
	 * Shared by all callers; while null, info messages go only to the Android log.
	 */
	private static VideoSession player;
	private static int maxChunkLength = 2000;
	
	public static void setPlayer(VideoSession p) {
		player = p;
		AnvtLog.i("Jalvilix SDK", JalvilixSDK.getSDKVersionLong());
	}
	
	public static void i(String logTag, String msg) {
		if (player != null) {
			player.printDebug(msg);
		}
		d(logTag, msg);
	}
	
	public static void d(String logTag, String msg) {
		// Logs length/2000 + 1 pieces: 4500 characters give 0-2000, 2000-4000 and 4000-4500; a
		// null message throws.
		for (int i = 0; i<= msg.length()/maxChunkLength; ++i) 
			Log.d(logTag, "[ANVT] " + msg.substring(i*maxChunkLength, ((i+1)*maxChunkLength >= msg.length())?msg.length():(i+1)*maxChunkLength));
	}
	
	public static void e(String logTag, String msg) {
		
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();                
		Log.e(logTag, "[ANVT] " + "DEBUG "  
							   + "at " + trace[3].getClassName() + "(" + trace[3].getFileName()+":" + trace[3].getLineNumber() + ") "
							   + "\n");
		
		for (int i = 0; i<= msg.length()/maxChunkLength; ++i) 
			Log.e(logTag, "[ANVT] " + msg.substring(i*maxChunkLength, ((i+1)*maxChunkLength >= msg.length())?msg.length():(i+1)*maxChunkLength));
	}

	public static void w(String logTag, String msg) {
		Log.w(logTag, "[ANVT] " + msg);
	}
}
