/*
 * Combines the internal, data and video event listener contracts with the lifecycle calls
 * initialize, reset and release. It also adds a JSON request hook for getting or setting the
 * Nielsen opt-out URL.
 */
package com.jalvilix.androidsdk.data.analytics;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import org.json.JSONObject;

public interface NielsenEventHandler extends JalvilixEvents.InternalEventListener, JalvilixGlobals.JalvilixDataEventListener, JalvilixGlobals.JalvilixVideoEventListener
{

	/**
	 * Nielsen opt-out URL request types.
	 */
	enum NielsenUrlType {
		NIELSEN_SET_OPT_OUT_URL,
		NIELSEN_GET_OPT_OUT_URL
	}

	void initialize();

	void reset();

	void release();

	JSONObject handleNielsenRequest(NielsenUrlType type, JSONObject content);

}
