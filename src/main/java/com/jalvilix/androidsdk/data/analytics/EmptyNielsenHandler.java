/*
 * Implements every NielsenEventHandler callback as a no-op. Each event callback returns false,
 * initialize, reset and release do nothing, and handleNielsenRequest returns null.
 * MobileTestReporter extends it and overrides only the callbacks it needs.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixEvents;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import org.json.JSONObject;

/**
 * No-op implementation of NielsenEventHandler.
 */
public class EmptyNielsenHandler implements NielsenEventHandler
{

	@Override
	public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle bundle) {
		return false;
	}

	@Override
	public boolean onInternalEvent(JalvilixEvents.InternalEvent event, Bundle data) {
		return false;
	}

	@Override
	public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String mcpJsonString, Bundle bundle) {
		return false;
	}

	@Override
	public void reset() {

	}

	@Override
	public void release() {

	}

	@Override
	public JSONObject handleNielsenRequest(NielsenEventHandler.NielsenUrlType type, JSONObject configJsonObj) {
		// Both opt-out request types get null here rather than a JSON object.
		return null;
	}

	@Override
	public void initialize() {
	}
}
