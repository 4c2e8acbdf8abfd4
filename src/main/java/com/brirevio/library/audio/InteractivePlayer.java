/*
 * Feeds an FFMPEGPlayer-based player through its read() override. For remote URLs (except podcasts
 * that are not streams) a Downloader thread copies the HTTP body into a temp file while read()
 * reads the same file through a second stream. downloadedBytes, readBytes and contentLength keep
 * the reader behind the writer and mark the end. Local paths are opened directly and count as
 * fully downloaded. Errors move through track.fallbackURLs in order; when none remain, failed is
 * set and startInteractive refuses to start, while onPrepared only records readiness in a flag.
 */
package com.brirevio.library.audio;

import android.util.Log;

import com.brirevio.library.containers.InteractiveTrack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plays a single interactive track, either from a local file or from a remote URL
 * that is downloaded into a temporary file while playing.
 * <p/>
 * When it is prepared, a flag is set to indicate this, so that it may start if there is time.
 */

public class InteractivePlayer extends FFMPEGPlayer implements MediaPlayerInterface.OnErrorListener, MediaPlayerInterface.OnPreparedListener {

    // ============================
    // statics

    private static final int SLEEP_TIME = 50;
    private static final String LOG_TAG = "InteractivePlayer";
    /**
     * Size of each network read the Downloader copies into the temp file.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 16 * 1024;
    private static final int RETRY_DELAY = 10000;

    // ============================
    // private fields

    private File tempFolder;
    private InteractiveTrack track;
    private File tempFile;
    /**
     * Written by the Downloader thread and polled by read() to know how far it may read.
     */
    private int downloadedBytes = 0;
    /**
     * Bytes already returned by read(); end of stream is reached when this equals contentLength.
     */
    private int readBytes = 0;
    private int contentLength = 0;
    private boolean failed = false;
    /**
     * Index of the next fallback URL; it advances on each error and is never reset.
     */
    private int fallbackIndex = 0;
    private boolean mInteractivePlayerPrepared;

    // ============================
    // constructor

    public InteractivePlayer(InteractiveTrack track, File tempFolder) {
        // Must be set before setTrack, because setTrack begins the download at once and the temp
        // file is created in this folder.
        this.tempFolder = tempFolder;
        this.setOnPreparedListener(this);
        setTrack(track);

        // indicate this is interactive player:
        setIsInteractive(true);
    }

    // ============================
    // public accessors

    public InteractiveTrack getTrack() {
        return track;
    }

    // ============================
    // private methods

    private void startDownload(String url) {

        // set data source:
        this.setDataSource(url);

        try {

            // remote sources are downloaded into a temporary file while being read
            if (!url.startsWith("file://") && (!track.isPodcast || track.isStream)) {

                // Deleted later in stop(), or in finalize if stop() never ran.
                tempFile = File.createTempFile("rc2", ".dat", tempFolder);
                FileOutputStream fos = new FileOutputStream(tempFile);
                OutputStream outputStream = new BufferedOutputStream(fos, 1024);

                URL urlObj = new URL(url);
                URLConnection connection = urlObj.openConnection();
                // Taken from the response header and used by read() as the total length of the
                // stream.
                contentLength = connection.getContentLength();
                InputStream downloadStream = connection.getInputStream();
                // The copy runs in parallel; the temp file may still be empty when it is opened
                // for reading just below.
                Thread thread = new Thread(new Downloader(downloadStream, outputStream));
                thread.start();

                if (tempFile != null) {
                    FileInputStream fin = new FileInputStream(tempFile);
                    inputStream = new BufferedInputStream(fin);
                }

            } else {
                /*
                 * For a podcast, we don't need to download explicitly.
                 */
                if (url.startsWith("file://"))
                    url = url.substring(7);
                inputStream = new FileInputStream(url);
                // available() is taken as the whole length, and both counters match it, so read()
                // never waits on a local file.
                downloadedBytes = contentLength = inputStream.available();
            }

            if (inputStream != null) {
                // Prepares only when a readable stream was opened.
                this.prepare();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Initial clickUrl failed for interactive player, trying fallbacks");
            this.onError();
        }
    }

    @Override
    public void onError(MediaPlayerInterface mp, int what, int extra) {
        // if we have some fallbacks, have a go with them
        Log.e(LOG_TAG, "###Error before playback starts");
        if (fallbackIndex < track.fallbackURLs.size()) {
            // Overwriting track.URL means getTrack() reports the URL currently being tried.
            track.URL = track.fallbackURLs.get(fallbackIndex);
            fallbackIndex++;
            startDownload(track.URL);
        } else {
            Log.e(LOG_TAG, "We failed totally, the queue player will pick up on it");
            // Later startInteractive() calls return false and do not start.
            failed = true;
        }
    }

    @Override
    public void onPrepared(MediaPlayerInterface mp) {
        // isPrepared() reports this flag; playback is started separately through
        // startInteractive().
        mInteractivePlayerPrepared = true;
    }

    private void setTrack(InteractiveTrack track) {
        this.track = track;
        this.setOnErrorListener(this);
        startDownload(this.track.URL);
    }

    // ============================
    // public methods

    public boolean startInteractive() {
        if (!failed) {
            this.start();
            return true;
        } else {
            return false;
        }
    }

    public boolean isPrepared() {
        return mInteractivePlayerPrepared;
    }

    // ============================
    // overrides

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Covers a player that is collected without stop() having deleted its temp file.
        if (tempFile != null) {
            tempFile.delete();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (tempFile != null) {
            tempFile.delete();
            // Nulling the field stops finalize from deleting the file a second time.
            tempFile = null;
        }
    }

    @Override
    protected int read(byte[] buffer, int bufLen) {

        // Returning -1 tells the decoder the stream has ended.
        if (readBytes == contentLength) {
            Log.d(LOG_TAG, "...we are done: -1");
            if (track.isStream && track.isPodcast) {
                Log.d(LOG_TAG, "if necessary we could try and save the podcast temp file...");

            }
            return -1;
        }
        // Wait limit: 10 * 1000 / 50 = 200; the check fails until counter reaches 201, so about
        // 202 sleeps of 50 ms (about 10.1 s) pass before giving up.
        if (readBytes == downloadedBytes) {
            // wait for the downloader to provide more data, giving up after about 10 seconds
            int counter = 0;
            while (readBytes == downloadedBytes) {
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "...we were interrupted:0");
                    // An interruption returns 0 bytes rather than end of stream.
                    return 0;
                }
                if (counter > (10 * 1000 / SLEEP_TIME)) {
                    Log.e(LOG_TAG, "...something went wrong in download, error:-1");
                    return -1;
                }
                counter++;
            }
        }
        try {
            int read = inputStream.read(buffer, 0, bufLen);
            // A read may return fewer than bufLen bytes; only positive counts advance readBytes.
            if (read > 0) readBytes += read;
            return read;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("...unable to read from file:%s", e.getMessage()));
            e.printStackTrace();
        }
        Log.e(LOG_TAG, "...return error: -1");
        return -1;
    }

    // ============================
    // inner classes

    // Implementation of a temp file downloader
    private class Downloader implements Runnable {
        private InputStream downloadInputStream;
        private OutputStream downloadOutputStream;

        public Downloader(InputStream inputStream, OutputStream outputStream) {
            downloadInputStream = inputStream;
            downloadOutputStream = outputStream;
        }

        public void run() {
            // Restarts the count for this download, the value that read() compares against.
            downloadedBytes = 0;
            final byte[] buf;
            buf = new byte[DOWNLOAD_BUFFER_SIZE];
            int bytesRead = 0;
            try {
                while ((bytesRead = downloadInputStream.read(buf)) != -1) {
                    if (bytesRead > 0) {
                        downloadOutputStream.write(buf, 0, bytesRead);
                        // Counted bytes must be in the file, where read() looks for them.
                        downloadOutputStream.flush();
                        downloadedBytes += bytesRead;
                    }
                }
                Log.d(LOG_TAG, "Done downloading, flushing outputstream");
                downloadOutputStream.flush();
            } catch (IOException e) {
                Log.d(LOG_TAG, "Error in download");
            } finally {
                try {
                    // Closes the temp file writer and the HTTP body stream whether the copy ended
                    // normally or with an error.
                    downloadOutputStream.close();
                    downloadInputStream.close();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "Failed to close the download streams, ignoring");
                }
            }
        }
    }
}
