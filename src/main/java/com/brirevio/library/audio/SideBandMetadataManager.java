/*
 * Reads a line-based metadata stream from a URL on a background thread, strips each "data:"
 * prefix, and when no more input is buffered parses the collected text as JSON into a Metadata
 * passed to the listener. The listener is told when the connection opens, and gets
 * METADATA_IO_FAILED for an invalid URL, a failed connection, or a stream that ends or breaks
 * while no stop was requested. stopMetadataRequestLoop sets a volatile flag that the reading
 * thread checks between lines. Each requestSideBandMetadata call starts a new thread.
 */
package com.brirevio.library.audio;

import android.util.Log;
import android.webkit.URLUtil;

import com.brirevio.library.containers.Metadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that maintains an internal connection to the sideband stream.
 */
public class SideBandMetadataManager {

    public static final String LOG_TAG =
            SideBandMetadataManager.class.getSimpleName();
    public static final int METADATA_IO_FAILED =-2000;
    /**
     * Milliseconds a single read may block before SocketTimeoutException; reading then simply
     * retries.
     */
    private static final int sReadTimeout=20000;
    private SideBandMetadataListener mSideBandMetadataListener;
    private final String mSideBandMetadataUrl;
    /**
     * Milliseconds allowed for opening the connection.
     */
    private static final int sConnectionTimeout=10000;
    public SideBandMetadataManager(String url) {
        mSideBandMetadataUrl = url;
    }

    public void setSideBandMetadataListener(SideBandMetadataListener sideBandMetadataListener){
        mSideBandMetadataListener = sideBandMetadataListener;
    }
    /**
     * Starts a new thread that reads the sideband metadata stream, or reports
     * an error if the url is invalid.
     */
    public void requestSideBandMetadata() {
        if (URLUtil.isValidUrl(mSideBandMetadataUrl)) {
            startSideBandConnectionThread(mSideBandMetadataUrl);
        } else {
            if (mSideBandMetadataListener != null) {
                mSideBandMetadataListener.onError(METADATA_IO_FAILED,
                        "Invalid url, got: " + mSideBandMetadataUrl);
            }
        }

    }
    /**
     * Volatile so a stop requested from another thread is seen by the reading thread.
     */
    private volatile  boolean mStopReadingInputStream = false;

    public void stopMetadataRequestLoop(){
        mStopReadingInputStream=true;
    }

    private void startSideBandConnectionThread(final String sideBandResourcePath) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                InputStream inputStream=null;
                // Failures here are only printed; the finally block turns a null stream into a
                // listener error.
                try {
                    URL url = new URL(sideBandResourcePath);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(sConnectionTimeout);
                    urlConnection.setReadTimeout(sReadTimeout);
                    inputStream = urlConnection.getInputStream();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        if (mSideBandMetadataListener != null) {
                            mSideBandMetadataListener.connectionEstablished();
                        }
                        // Runs on this same background thread and blocks until a stop is requested
                        // or the stream ends.
                        readStream(inputStream);
                    } else {
                        if (mSideBandMetadataListener != null) {
                            mSideBandMetadataListener.onError(METADATA_IO_FAILED, "Stream failed to initialise sideband stream");
                        }
                    }
                }
            }


            private void readStream(InputStream stream) {
                StringBuilder responseBuilder = new StringBuilder();
                BufferedReader streamReader = new
                        BufferedReader(new InputStreamReader(stream),
                        1024);
                try {
                    while (!mStopReadingInputStream) {
                        try {
                            String line = streamReader.readLine();
                            // end of stream: the server closed the connection
                            if (line == null) {
                                break;
                            }
                            responseBuilder.append(
                                    line.replace("data:", ""));
                        } catch (SocketTimeoutException e) {
                            Log.d(LOG_TAG, "timed out on read, retrying...");
                        }

                        // ready() false means no more input is buffered, so the collected lines
                        // are treated as one event. Example: the line "data:{"a":1}" followed by
                        // an empty line leaves the builder holding {"a":1}, which is then parsed.
                        if (!mStopReadingInputStream && !streamReader.ready()
                                && responseBuilder.length() > 0) {
                            String dataJSON = responseBuilder.toString();
                            // A new builder is taken before dispatch so the next event starts
                            // empty.
                            responseBuilder = new StringBuilder();
                            onCuepointData(dataJSON);
                        }
                    }
                    if (mStopReadingInputStream) {
                        Log.d(LOG_TAG, "Stopped reading the stream normally");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        streamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Reached after the server closes the stream or an IOException, but no error
                    // is sent after a requested stop.
                    if(!mStopReadingInputStream && mSideBandMetadataListener!=null){
                        mSideBandMetadataListener.onError(METADATA_IO_FAILED,"Lost connection to the sideband!");
                    }
                }
            }

        }).start();
    }


    private void onCuepointData(String dataJSON) {
        Log.d(LOG_TAG, "Got sideband cuepoint! : " + dataJSON);
        JSONObject json;
        try {
            // Text that is not valid JSON is printed and dropped; reading continues with the next
            // event.
            json = new JSONObject(dataJSON);
            onMetadata(new Metadata(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onMetadata(Metadata data) {
        if (mSideBandMetadataListener != null) {
            mSideBandMetadataListener.onMetadata(data);
        }
    }

    /**
     * Every callback runs on the background reading thread, except the invalid-URL error, which
     * runs on the thread that called requestSideBandMetadata.
     */
    public interface SideBandMetadataListener {
        public void onMetadata(Metadata m);

        public void onError(int errorCode,String errorMessage);
        public void connectionEstablished();
    }


}
