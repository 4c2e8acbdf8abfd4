/*
 * Collects the system's available memory and its CPU usage, adds them to the caller's parameters,
 * and posts the result to a diagnostics URL on a background task. getInstance keeps one shared
 * Reporter, and CPU usage is measured between two reportParams calls, so the first report always
 * carries 0.
 */
package com.brirevio.library.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/*
 *	Capture application behavior, statistics and send to server.
 */
public class Reporter {

	private Context mContext;
	private String mLastStat;

	private static final String LOG_TAG = "Reporter";	
	private static Reporter mInstance = null;

	public Reporter(Context context) {
		mContext = context;
	}
	
	public static Reporter getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Reporter(context);
		}
		return mInstance;
	}

	/**
	 * Returns MemoryInfo.availMem, the memory available to the whole system in bytes, not this
	 * app's usage.
	 */
	private long getMemoryUsage(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		return  mi.availMem;
	}

	/**
	 * The current stat is compared with the one saved by the previous call and then kept for the
	 * next call.
	 */
	private float getCpuUsage() {
		// get current system stats
		String curStat = LinuxUtils.readSystemStat(); 
		float cpuUsage = 0;
		if (mLastStat != null) {
			cpuUsage = LinuxUtils.getSystemCpuUsage(mLastStat, curStat);
		} 
		// prepare next report
		mLastStat = curStat;
		return cpuUsage;
	}

	/**
	 * The caller's map is changed in place, and any existing "memory" or "cpu" entries are
	 * overwritten. Send errors are handled inside the task, not thrown from here.
	 */
	public void reportParams(Map<String, String> params) throws IOException {

		// report memory usage
		params.put("memory", Long.toString(getMemoryUsage(mContext)));

		// report cpu usage
		params.put("cpu", Float.toString(getCpuUsage()));

		JSONObject data = new JSONObject(params);

		// send the data on a background thread
		WriteToStreamTask task = new WriteToStreamTask();
		task.execute(data);
	}

	private class WriteToStreamTask extends AsyncTask<JSONObject, Void, Void> {

		@Override
		protected Void doInBackground(JSONObject... params) {
			try {
				String exceptionHandlerUrl = "http://diagnostics.example/";
				
				URL url = new URL(exceptionHandlerUrl);
				Log.d(LOG_TAG, String.format("Calling diagnostic data ping url: %s", exceptionHandlerUrl));
				
				HttpURLConnection connection =  (HttpURLConnection) url.openConnection();
				
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				
				OutputStream os = connection.getOutputStream();
			    BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8"));
			    // The body is the JSON turned into query-style parameters by SystemUtils, not raw
			    // JSON.
			    writer.write(SystemUtils.jsonToQueryParms(params[0]));
			    
			    writer.flush();
			    writer.close();
			    os.close();
			    
			    connection.connect();
			    
			    // Reading the response code makes the request complete; the response body is never
			    // read.
			    int respCode = connection.getResponseCode();
			    Log.d(LOG_TAG, "Diagnostic data response code is: " + respCode);
				
			} catch (Exception e) {
				// Any failure, including a connection error, is only printed, and the report is
				// lost.
				e.printStackTrace();
			} 

			return null;
		}
	}
}
