package com.brirevio.library.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asynchronously fetch an Podcast Audio file.
 *
 */
public class PodcastDownloadTask extends AsyncTask<String, Integer, File> {
    
    private static final int sUpdateDefaultTimes=100;

    public static final String LOG_TAG = "PodcastDownloadTask";

    public interface PodcastDownloadListener {
        void onUpdate(int downloaded, int length);
        
        void onDownloadFinished(File podcastFile);  
    }

    private PodcastDownloadListener mDownloadListener;
    private File mFolder;
    private File mTempFile;
    private int mUpdateFrequency = 0;
    private int mContentLength = 0;

    /**
     * Construct the task with a listener and the folder for the temporary file.
     *
     * @param listener
     * @param cacheFolder
     */
    public PodcastDownloadTask(PodcastDownloadListener listener,File cacheFolder) {
        mDownloadListener = listener;
        mFolder=cacheFolder;
    }

    public int getUpdateFrequency() {
        return mUpdateFrequency;
    }

    public void setUpdateFrequency(int frequency) {
        mUpdateFrequency = frequency;
    }

    @Override
    protected void onPreExecute() {
        // Zero means unset and is replaced by 100 before doInBackground divides by it.
        if (getUpdateFrequency()==0) {
            setUpdateFrequency(sUpdateDefaultTimes);
        }
    }

    @Override
    protected void onPostExecute(File result) {
        // Only a download that ran to its end gets here (a failed one is cancelled); without a
        // listener the file is deleted.
        if (mDownloadListener != null) {
            mDownloadListener.onDownloadFinished(mTempFile);
        } else if (mTempFile!=null){
            mTempFile.delete();
            mTempFile=null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mDownloadListener != null) {
            mDownloadListener.onUpdate(values[0],mContentLength);
        }
    }

    @Override
    protected File doInBackground(String... params) {
        Log.d(LOG_TAG, "Start podcast download...");
        FileOutputStream fos = null;
        InputStream inputStream = null;
        try {
            
            Log.d(LOG_TAG, "prepare temp file..");
            mTempFile = File.createTempFile("rc2", ".dat", mFolder);
            
            fos = new FileOutputStream(mTempFile);
            
            URL url = new URL(params[0]);
            
            URLConnection conn = url.openConnection();
            
            mContentLength = conn.getContentLength();
            
            // this will be useful so that you can show a typical 0-100% progress bar
           
            inputStream = conn.getInputStream();
            
            OutputStream outputStream = new BufferedOutputStream(fos, 1024);
            
            int progressUpdate=0;
            this.publishProgress(0);
            byte[] buffer = new byte[16384];
            int bytesRead = 0;
            int bytesReadSinceChunk=0;
            // Progress is published about getUpdateFrequency() times; e.g. 1,000,000 bytes at 100
            // updates gives a chunk of 10,000 bytes. With unknown length (-1) the chunk is 0, so
            // every read publishes.
            int chunkSize=mContentLength/getUpdateFrequency();
            // Cancellation is checked only between reads, so one more buffer may be written after
            // cancel().
            while ((bytesRead = inputStream.read(buffer)) != -1 &&!this.isCancelled()) {
                if (bytesRead>0) {
                    outputStream.write(buffer, 0, bytesRead);
                    progressUpdate += bytesRead;
                    bytesReadSinceChunk+=bytesRead;
                    if (bytesReadSinceChunk > chunkSize) {
                        this.publishProgress(progressUpdate);
                        bytesReadSinceChunk=0;
                    }
                }

            }
            
            if (!isCancelled()) {
                Log.d(LOG_TAG, "Done downloading normally, flushing outputstream");
            } else {
                Log.d(LOG_TAG, "Done downloading onCancel, flushing outputstream");
            }
            outputStream.flush();
            
            
        } catch (IOException e) {
            Log.d(LOG_TAG, "Error in download");
            // The partial file is dropped as on cancel, and no finished download is reported.
            cancel(false);
        } finally {
            try {
                if (fos != null) fos.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                Log.d(LOG_TAG, "Error closing the download streams");
            }
        }
        
        // If cancelled, delete temp file
        if (this.isCancelled() && mTempFile != null) {
            mTempFile.delete();
            mTempFile = null;
        }
        
        return mTempFile;
    }
}
