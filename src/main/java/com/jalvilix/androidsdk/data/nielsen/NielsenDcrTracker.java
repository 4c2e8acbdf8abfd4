/*
 * Forwards player and data events to a Nielsen AppSdk instance for DCR measurement, and switches
 * between channel and ad metadata. The constructor builds the SDK from config parameters.
 * onDataEvent refreshes the metadata strings held by the inner MetadataBuilder. onVideoEvent
 * starts and stops the SDK through startSdk and stopSdk, which keep sdkStarted in step with the
 * play and stop calls. Playhead events feed setPlayheadPosition with stream seconds for content
 * video, wall-clock seconds otherwise, and a per-break counter starting at 0 inside ad breaks. The
 * inAdBreak flag is toggled by stream-info events and decides which metadata string is loaded.
 */
package com.jalvilix.androidsdk.data.nielsen;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.analytics.EmptyNielsenHandler;
import com.jalvilix.androidsdk.data.analytics.NielsenEventHandler;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenDcrTracker extends EmptyNielsenHandler implements IAppNotifier {
	private final static String TAG = "a";

	/**
	 * Held weakly so the tracker does not keep the Context alive; createSdk reads it once, from
	 * the constructor.
	 */
	private final WeakReference<Context> contextRef;
	private final MacroManager macroManager;
	private MetadataBuilder metadata = new MetadataBuilder();
	private AppSdk nielsenSdk;
	/**
	 * True between a play call in startSdk and a stop in stopSdk; playhead reports and the
	 * stream-info metadata loads are skipped while it is false.
	 */
	private boolean sdkStarted = false;

	/**
	 * True unless the loaded video's video_type is "2"; it picks stream-time or wall-clock
	 * playheads and decides whether VIDEO_STARTED starts the SDK.
	 */
	private boolean contentVideo = false;
	private boolean inAdBreak = false;
	/**
	 * Last stream second seen outside an ad break; a playhead whose ts second equals it is not
	 * reported again.
	 */
	private long lastChannelPlayhead = 0;
	/**
	 * Offset second at which the current ad break began, rebased on the first playhead of the
	 * break.
	 */
	private long adStartPosition = 0;
	/**
	 * Last counter value computed in the current ad break; 0 means no playhead has been seen in
	 * this break yet.
	 */
	private long lastAdPlayhead = 0;

	public NielsenDcrTracker(Context context) {
		contextRef = new WeakReference<>(context);
		macroManager = MacroManager.getInstance();
		createSdk();
	}

	private void createSdk() {
		if (contextRef == null || contextRef.get() == null) {
			AnvtLog.e(TAG, "Invalid context has been passed!");
			return;
		}

		Context context = contextRef.get();
		// Builds the AppSdk config JSON from the app name, version, sfcode and app id in the DCR
		// section of JalvilixConfig.
		String config = "{\"appname\":\"" + JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.app_name.toString()) + "\"," +
			"\"appversion\":\"" + JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.app_version.toString()) + "\"," +
			"\"sfcode\":\"" + JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.sf_code.toString()) + "\"," +
			"\"appid\":\"" + JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.app_id.toString()) + "\"}";
		AnvtLog.d(TAG, "Nielsen DCR Config: " + config);
		nielsenSdk = new AppSdk(context, config, this);
		// An invalid SDK is still kept and only logged, so later calls still reach it.
		if(!nielsenSdk.isValid()) {
			AnvtLog.e(TAG, "Failed in creating the App SDK framework");
		}
	}

	@Override
	public boolean onDataEvent(JalvilixGlobals.DataEvent event, String eventData, Bundle bundle) {
		if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
			try {
				JSONObject videoJson = new JSONObject(bundle.getString("videoJson"));
				// Any video_type other than "2", including a missing one (optString gives an empty
				// string), counts as content; if parsing fails, the previous value is kept.
				contentVideo = !videoJson.optString("video_type").equalsIgnoreCase("2");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Channel info comes from config rather than from the video, and both metadata strings
			// are then rebuilt with macros replaced.
			metadata.setChannelInfo(JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.channel.toString()));
			metadata.updateChannelMetadata();
			metadata.updateAdMetadata();
		} else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
			// Stops before rebuilding and restarts after, so the SDK gets a fresh play with the
			// rebuilt metadata; both calls do nothing when the SDK was never created.
			stopSdk();
			metadata.updateChannelMetadata();
			metadata.updateAdMetadata();
			startSdk();
		}
		return false;
	}

	@Override
	public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
		if (event == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
			// Non-content video is not started here; it starts on VIDEO_RESUMED or
			// NEW_PROGRAM_METADATA.
			if (contentVideo) {
				startSdk();
			}
		} else if (event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
			startSdk();
		} else if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED || event == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED ||
			event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED || event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
			stopSdk();
		} else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
			if (!sdkStarted || nielsenSdk == null) return false;
			// Times arrive in milliseconds and are cut to whole seconds; the stream time defaults
			// to 0 without ts, and the offset falls back to ts when ots is absent.
			long currentStreamTime = bundle.containsKey("ts") ? bundle.getLong("ts") / 1000 : 0;
			long currentOffsetTime = bundle.getLong(bundle.containsKey("ots") ? "ots" : "ts") / 1000;
			// Inside an ad break the ad counter is reported; outside one, a repeated stream second
			// is dropped.
			if (inAdBreak || currentStreamTime == lastChannelPlayhead) {
				if (inAdBreak) {
					if (lastAdPlayhead == 0) {
						//First playhead of the ad break: take it as the start and report 0
						adStartPosition = currentOffsetTime;
						nielsenSdk.setPlayheadPosition(0);
					}
					// Example: a break starting at offset 120 s sends 0, then 1 at 120, then 2 at
					// 121; a repeated second gives the same value and is not resent.
					long playhead = (currentOffsetTime - adStartPosition) + 1;
					if (playhead != lastAdPlayhead) {
						nielsenSdk.setPlayheadPosition(playhead);
					}
					lastAdPlayhead = playhead;
				}
			} else {
				if (contentVideo) {
					long playhead = bundle.getLong("ts") / 1000;
					nielsenSdk.setPlayheadPosition(playhead);
				} else {
					// Non-content streams report the device clock as epoch seconds instead of
					// stream time.
					long playhead = Calendar.getInstance().getTimeInMillis() / 1000;
					nielsenSdk.setPlayheadPosition(playhead);
				}
				// Recorded after each content report so the equality check above drops the next
				// playhead if its ts second has not changed.
				lastChannelPlayhead = currentStreamTime;
			}
		} else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
			// Leaving an ad break reloads channel metadata; a content start outside a break does
			// nothing.
			if (inAdBreak) {
				inAdBreak = false;
				if (sdkStarted && nielsenSdk != null) {
					nielsenSdk.loadMetadata(metadata.channelMetadata);
				}
			}
		} else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
			// Ad metadata is rebuilt with macros replaced again at each ad start, before it is
			// loaded.
			metadata.updateAdMetadata();
			inAdBreak = true;
			if (sdkStarted && nielsenSdk != null) {
				AnvtLog.d(TAG, "adMetadata: " + metadata.adMetadata);
				nielsenSdk.loadMetadata(metadata.adMetadata);
			}
			adStartPosition = bundle.getLong(bundle.containsKey("ots") ? "ots" : "ts") / 1000;
			// Reset so the first playhead in the break rebases adStartPosition and reports 0.
			lastAdPlayhead = 0;
		} else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_SLATE_STARTED) {
			// A slate ends an ad break the same way a content start does.
			if (inAdBreak) {
				inAdBreak = false;
				if (sdkStarted && nielsenSdk != null) {
					nielsenSdk.loadMetadata(metadata.channelMetadata);
				}
			}
		}
		return false;
	}

	/**
	 * Answers opt-out requests: a get returns {"optOutUrl": url}, or null when the SDK has none; a
	 * set passes the given URL to userOptOut and returns null.
	 */
	@Override
	public JSONObject handleNielsenRequest(NielsenEventHandler.NielsenUrlType type, JSONObject bundle) {
		if (type == NielsenEventHandler.NielsenUrlType.NIELSEN_GET_OPT_OUT_URL) {
			//If it's a get type request, return the string for the optOutUrl
			String url = nielsenSdk.userOptOutURLString();
			if (url == null) {
				// nielsenSdk didn't have a optOutUrl
				return null;
			}
			JSONObject json = new JSONObject();
			try {
				json.put("optOutUrl", url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
			//If it's a set type request, take the string and set it in the nielsenSdk
		} else if (type == NielsenEventHandler.NielsenUrlType.NIELSEN_SET_OPT_OUT_URL && bundle.has("optOutUrl")) {
			try {
				String optOutUrl = bundle.getString("optOutUrl");
				nielsenSdk.userOptOut(optOutUrl);
				// For this opt-out value the channel metadata is loaded again right after
				// userOptOut, whether or not the SDK is started.
				if (optOutUrl.equals("nielsenappsdk://0")) {
					AnvtLog.d(TAG, "channelMetadata: " + metadata.channelMetadata);
					nielsenSdk.loadMetadata(metadata.channelMetadata);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * SDK callbacks are received but ignored.
	 */
	@Override
	public void onAppSdkEvent(long contentID, int errCode, String errMssg) {
	}

	private void startSdk() {
		// Returns without effect if already started or if the SDK was not created.
		if (sdkStarted || nielsenSdk == null) return;
		AnvtLog.d(TAG, "Nielsen DCR starting! channelInfo:" + metadata.channelInfo +
			" channelMetadata:" + metadata.channelMetadata);
		nielsenSdk.play(metadata.channelInfo);
		// A resume inside an ad break loads ad metadata so the SDK matches the current segment.
		if (!inAdBreak) {
			nielsenSdk.loadMetadata(metadata.channelMetadata);
		} else {
			nielsenSdk.loadMetadata(metadata.adMetadata);
		}
		sdkStarted = true;
	}

	private void stopSdk() {
		// Always ends with sdkStarted false; stop is sent only if a play was.
		if (nielsenSdk == null) return;
		if (sdkStarted) {
			AnvtLog.d(TAG, "Nielsen DCR stopping! channelInfo:" + metadata.channelInfo +
				" channelMetadata:" + metadata.channelMetadata);
			nielsenSdk.stop();
		}
		sdkStarted = false;
	}

	/**
	 * Holds the three JSON strings handed to the SDK; each stays empty until its setter or update
	 * method runs.
	 */
	private class MetadataBuilder {
		private String channelInfo = "";
		private String channelMetadata = "";
		private String adMetadata = "";

		private void setChannelInfo(String channel) {
			channelInfo = "{ \"channelName\" : \"" + channel + "\" }";
		}

		private void updateChannelMetadata() {
			// Without content context data in config, the earlier string (initially empty) is
			// kept.
			if (JalvilixConfig.getInstance().nielsenDCR.mContentContextData != null) {
				HashMap<String, String> tempMap = macroManager.replaceMacrosCopy(JalvilixConfig.getInstance().nielsenDCR.mContentContextData);
				channelMetadata = new JSONObject(tempMap).toString();
			}
		}

		private void updateAdMetadata() {
			// Without ad context data in config, the earlier ad string is kept.
			if (JalvilixConfig.getInstance().nielsenDCR.mAdContextData != null) {
				HashMap<String, String> tempMap = macroManager.replaceMacrosCopy(JalvilixConfig.getInstance().nielsenDCR.mAdContextData);
				adMetadata = new JSONObject(tempMap).toString();
			}
		}
	}
}
