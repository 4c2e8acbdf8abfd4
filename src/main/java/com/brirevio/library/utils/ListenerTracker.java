/*
 * Tracks the track playing on a station and reports its play history to remote status URLs, while
 * keeping a periodic ping to the listener tracker running. initStation sends a first ping on a
 * background task, and that reply sets the ping interval and uid before a daemon Timer repeats the
 * ping. updateTrack and updateTrackStop report how long the previous track played, and a report
 * needs a userID. The userID is fetched from the login URL (along with its cookies) on another
 * background task, after which the queued report runs. Timer threads, AsyncTask threads and
 * callers all read and write the shared fields, and the 30-second report and the periodic ping are
 * only scheduled after initStation has created the timer.
 */
package com.brirevio.library.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.brirevio.library.xml.ListenerIDSAXHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Requests and processes data from the ping listener tracker.
 * This class pings the tracker periodically and reports the
 * play history status of tracks.
 */
public class ListenerTracker {
  
    /**
     * OnClose sends the report to the on-close URL with a nextTrackId; OnUpdate sends it to the
     * update URL with the skipped flag.
     */
    public enum UpdateStatusType {
      OnClose,
      OnUpdate
    }
        
    private static final String LOG_TAG = "ListenerTracker";
    private Timer timer;
    private boolean paused;
    /**
     * Ping period in seconds: it starts at 60, takes the first field of a valid ping reply, and
     * falls back to 60 whenever it ends up zero or negative.
     */
    private int interval;
    private Random random;
    /**
     * uid is the second field of a ping reply and is sent as guid by the periodic ping; userID
     * comes from getUserID and decides whether a report can go out at once.
     */
    private String uid, userID, distribution, src, target, loginURL;
    /**
     * Taken from the login response headers and sent with every status report.
     */
    private List<String> cookies;
    /**
     * A non-null value means a track is current; together with lastTrackTime it gives the seconds
     * played in the next report.
     */
    private String lastTrackID;
    private int lastStationID;
    private int lastAndoID;
    private Date lastTrackTime;
    private String listenerTrackerURL;
    private String updateStatusURL;
    private String updateStatusOnCloseURL;
    


    public ListenerTracker(String distribution, String src, String target, String listenerTrackerURL, String updateStatusURL, String updateStatusOnCloseURL, String loginURL) {
      lastTrackID = null;
      lastStationID = 0;
      interval = 60;
      this.listenerTrackerURL = listenerTrackerURL;
      this.updateStatusURL = updateStatusURL;
      this.updateStatusOnCloseURL = updateStatusOnCloseURL;
      this.loginURL = loginURL;
      this.distribution = distribution;
      this.src = src;
      this.target = target;
    }
    
    /**
     * Any running timer is cancelled, so only one periodic ping chain exists, for the new station.
     * The new timer is a daemon, and a fresh Random supplies the cb values.
     */
    public void initStation(int stationID, int andoID) {
      lastAndoID = andoID;
      lastStationID = stationID;
      random = new Random();
      if (timer != null) {
        timer.cancel();
      }
      timer = new Timer(true);
      paused = false;
      String andoStringId = andoID + "";
 
      // The station id is sent as sid, and cb gets a new random int on each call, e.g.
      // cb=random-1234.
      String urlString = String.format(Locale.US, "%s?sid=%s&dev=&dist=%s&ss=%s&ps=%s&vid=&cb=random%d&avid=%s" ,
          listenerTrackerURL, andoStringId, distribution, src, target, random.nextInt(), "6422.2379056.1303930712.1326216528.1326216528.156");
      
      (new PingAsyncTask()).execute(urlString);
    }
    
    /**
     * The previous track's play time is reported first, in whole seconds: a start at 10:00:00.900
     * and a call at 10:02:05.100 give 124 s. The new track is then recorded and a one-off
     * 30-second report is scheduled.
     */
    public void updateTrack(final String trackID, boolean skipped) {
      if (lastTrackID != null) {
        Date now = new Date();
        long diffInSeconds = (now.getTime() - lastTrackTime.getTime()) / 1000;
        updateStatus(lastStationID, lastTrackID, diffInSeconds, skipped);
      }
      
      lastTrackTime = new Date();
      lastTrackID = trackID;
            
      if (timer != null) {
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // A later updateTrack changes lastTrackID, so this report is skipped once the user has
            // moved on; the comparison ignores case.
            if (lastTrackID != null && lastTrackID.equalsIgnoreCase(trackID)) {
              updateStatus(lastStationID, lastTrackID, 30, false);
            }
          }
        }, 30000);
      }
    }
    
    /**
     * lastTrackID, lastTrackTime and the timer are left unchanged here.
     */
    public void updateTrackStop(String nextTrackID) {
      if (lastTrackID != null) {
        Date now = new Date();
        long diffInSeconds = (now.getTime() - lastTrackTime.getTime()) / 1000;
        updateStatusOnClose(lastStationID, lastTrackID, nextTrackID, diffInSeconds);
      }
    }
    
    /**
     * Cancelling the timer drops any pending 30-second reports and the periodic ping. With the
     * timer null, updateTrack schedules nothing until initStation runs again.
     */
    public void stop() {
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      
      lastTrackID = null;
      lastStationID = 0;
    }
    
    /**
     * Only ping checks this flag; status reports are still sent while paused.
     */
    public void pause() {
      paused = true;
    }
    
    public void unpause() {
      paused = false;
    }
    
    /**
     * Set update of play history, on track change
     * @param stationID
     * @param trackID
     * @param secondsPlayed
     * @param skipped whether the user explicitly clicked next
     */
    private void updateStatus(int stationID, String trackID, long secondsPlayed, boolean skipped) {
      Log.d(LOG_TAG, String.format("PlayHistory updateStatus(): stationID=%d, trackID=%s, secondsPlayed=%d, skipped=%b", stationID, trackID, secondsPlayed, skipped));
      UpdateStatusCommitTask updateStatusCommit = new UpdateStatusCommitTask();
      updateStatusCommit.setOnUpdate(stationID, trackID, secondsPlayed, skipped);
      
      // Without a userID the report is chained behind a user-id fetch. Each call made while userID
      // is still null starts its own fetch.
      if (userID != null) {
        updateStatusCommit.execute();
      } else {
        GetUserIDAsyncTask getUserIDTask = new GetUserIDAsyncTask();
        getUserIDTask.setOnFinishedTask(updateStatusCommit);
        getUserIDTask.execute();
      }
    }
    
    /**
     * Set update of play history, on close of av player
     * @param stationID
     * @param trackID
     * @param nextTrackID
     * @param secondsPlayed
     */
    private void updateStatusOnClose(int stationID, String trackID, String nextTrackID, long secondsPlayed) {
      Log.d(LOG_TAG, String.format("PlayHistory updateStatusOnClose(): stationID=%d, trackID=%s, nextTrackID=%s, secondsPlayed=%d", stationID, trackID, nextTrackID, secondsPlayed));
      UpdateStatusCommitTask updateStatusCommitTask = new UpdateStatusCommitTask();
      updateStatusCommitTask.setOnClose(stationID, trackID, nextTrackID, secondsPlayed);
      
      if (userID != null) {
        updateStatusCommitTask.execute();
      } else {
        GetUserIDAsyncTask getUserIDTask = new GetUserIDAsyncTask();
        getUserIDTask.setOnFinishedTask(updateStatusCommitTask);
        getUserIDTask.execute();
      }
    }
    
    /*
     * Ping
     */
    private void ping(String url) {
      // The reply is expected as "seconds,uid": for example, "90,abc" sets interval to 90 and uid
      // to abc. Any other shape, or a non-numeric first field, keeps both old values.
      if (paused) return;
      Log.d(LOG_TAG, url);
      String data = SystemUtils.curl(url);
      if (data != null) {
        String parts[] = data.split(",");
        if (parts.length == 2) {
          try {
            interval = Integer.parseInt(parts[0]);
            uid = parts[1];
          } catch (NumberFormatException e) {
            // not a number of seconds: both values stay as they were
          }
        }
      } else {
        Log.d(LOG_TAG, "clickUrl returns null");
      }
      if (interval <= 0) {
        interval = 60;
      }
    }
    
    /*
     * PingAsyncTask
     */
    private class PingAsyncTask extends AsyncTask<String, Void, Void> {
    
        @Override
        protected Void doInBackground(String... params) {
      
          ping(params[0]);
      
          return null;
        }
    
        @Override
        protected void onPostExecute(Void result) {
          // This runs after the first ping. The delay and period are fixed from interval at this
          // moment, so intervals from later periodic pings do not change the schedule.
          if (timer != null) {
            try {
              timer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                  // Later pings identify the listener by uid (as guid) instead of the station
                  // parameters.
                  ping(String.format("%s?guid=%s&cb=random%d", listenerTrackerURL, uid, random.nextInt()));
                }
                
              }, interval * 1000, interval * 1000);
            } catch (IllegalArgumentException ex) {
              // invalid delay or period, no periodic ping is scheduled
            }
          }
        }
    }
    
    /**
     * getUserID runs off the main thread. The attached task is executed in onPostExecute, after
     * userID has been stored, so it sees the new value.
     */
    private class GetUserIDAsyncTask extends AsyncTask<Void, Void, String> {    
      AsyncTask<Void, Void, Void> finishTask = null;
      
      public void setOnFinishedTask(AsyncTask<Void, Void, Void> task) {
        finishTask = task;
      }
      
        @Override
        protected String doInBackground(Void... params) {
      
          return getUserID();
        }
    
        @Override
        public void onPostExecute(String result) {
          userID = result;
          
          if (finishTask != null) {
            finishTask.execute();
          }
      }
    
    }

    /**
     * A cached userID is returned at once. Otherwise this does blocking network I/O on the calling
     * thread: it opens the login URL, keeps its cookies and parses the XML body for the listener
     * id. Any parser or I/O error leaves userID null and returns null.
     */
    public String getUserID() {
      if (userID == null) {
        /* Get a SAXParser from the SAXParserFactory. */
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
          // External entities are switched off so the parse does not load outside resources; a
          // parser that rejects the features keeps its defaults.
          spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
          // parser does not support these features
        }
        try {
          final SAXParser saxParser = spf.newSAXParser();
          final ListenerIDSAXHandler listenerIDHandler = new ListenerIDSAXHandler();
          
          final URLConnection conn = SystemUtils.openConnection(loginURL);
          
          // get cookies
          final Map<String, List<String>> headers = conn.getHeaderFields();
          if (headers != null) {
            // Both spellings are tried because the header map's keys may be case-sensitive.
            cookies = headers.get("set-cookie");
            if (cookies == null) {
              cookies = headers.get("Set-Cookie");
            }
          }
          
          final InputStream is = conn.getInputStream();
          /* Parse the xml-data from our URL. */
          saxParser.parse(is, listenerIDHandler);
          userID = listenerIDHandler.getListenerID();
          
        } catch (ParserConfigurationException e) {
          e.printStackTrace();
        } catch (SAXException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      
      return userID;
    }
    
    /**
     * Holds the parameters of one report. setOnClose or setOnUpdate must be called before execute,
     * or doInBackground logs an error and sends nothing.
     */
    private class UpdateStatusCommitTask extends AsyncTask<Void, Void, Void> {
    
      UpdateStatusType updateType = null;
      
      // Request parameters
      int stationID;
      String trackID;
      String nextTrackID;
      long secondsPlayed;
      boolean skipped;
      
      public void setOnClose(int stationID, String trackID, String nextTrackID, long secondsPlayed) {
        this.stationID = stationID;
        this.trackID = trackID;
        this.nextTrackID = nextTrackID;
        this.secondsPlayed = secondsPlayed;
        updateType = UpdateStatusType.OnClose;
      }
      
      public void setOnUpdate(int stationID, String trackID, long secondsPlayed, boolean skipped) {
        this.stationID = stationID;
        this.trackID = trackID;
        this.secondsPlayed = secondsPlayed;
        this.skipped = skipped;
        updateType = UpdateStatusType.OnUpdate;
      }
          
        @Override
        protected Void doInBackground(Void... params) {
          
          if (updateType == null) {
            Log.e(LOG_TAG, "No updateType set, aborting listenerTracker status update");
            return null;
          }
          
          // The user-id fetch may have failed, and then this report is dropped.
          if (userID == null) {
            Log.e(LOG_TAG, "Trying to update status with no userID");
          } else {
            if (updateType == UpdateStatusType.OnClose) {
              // Locale.US keeps the numbers as ASCII digits; the track ids are inserted as-is,
              // without URL encoding.
              SystemUtils.curl(String.format(Locale.US, "%s?stationId=%d&trackId=%s&nextTrackId=%s&secondsPlayed=%d&target=CBSRadioAndroid&userId=%s", updateStatusOnCloseURL, stationID, trackID, nextTrackID, secondsPlayed, userID), cookies);
            } else if (updateType == UpdateStatusType.OnUpdate) {
              SystemUtils.curl(String.format(Locale.US, "%s?skipped=%b&stationId=%d&trackId=%s&secondsPlayed=%d&target=CBSRadioAndroid&userId=%s", updateStatusURL, skipped, stationID, trackID, secondsPlayed, userID), cookies);
            }
            Log.d(LOG_TAG, "UpdateStatusCommitTask done");
          }

            return null;
        }
    
    }
    
}
