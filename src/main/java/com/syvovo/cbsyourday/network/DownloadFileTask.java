/*
 * Fetches one URL with HttpURLConnection in doInBackground, buffering the whole body in memory.
 * onPostExecute passes the bytes, or null, to the listener given at construction. Both a non-200
 * status and an IOException are logged and give null.
 */
package com.syvovo.cbsyourday.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the body of a URL off the main thread and hands the bytes to the listener on the
 * main thread; null when the download fails or the server answers with an error.
 */
public class DownloadFileTask extends AsyncTask<String, Void, byte[]> {

    private static final String LOG_TAG = "DownloadFileTask";

    public interface OnTaskCompleted {
        void OnTaskFinishedEvent(byte[] fileStream);
    }

    private final OnTaskCompleted mListener;

    public DownloadFileTask(OnTaskCompleted listener) {
        mListener = listener;
    }

    @Override
    protected byte[] doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first URL passed to execute is fetched; any others are ignored.
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Any status other than 200, including redirects and 204, counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(LOG_TAG, "download failed with " + connection.getResponseCode() + ": " + urls[0]);
                return null;
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8192-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(LOG_TAG, "download failed: " + urls[0], e);
            return null;
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(byte[] fileStream) {
        // With no listener the result is dropped.
        if (mListener != null) {
            mListener.OnTaskFinishedEvent(fileStream);
        }
    }
}
