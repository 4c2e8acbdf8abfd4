/*
 * Fetches text over HTTP on an AsyncTask and blocks the calling thread with get() until the task
 * finishes, so each call is synchronous. JalvilixNetwork.wgetText does the request, using the
 * given timeout for both of its timeout arguments. If the wait is interrupted or the task fails,
 * the exception is printed and null is returned.
 */
package com.jalvilix.androidsdk.util;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

public class JalvilixAsyncUtil {

    public static String asyncWget(String url, int timeout) {
        String text = null;
        try {
            text = new JalvilixAsyncUtilNetwork(timeout).execute(url).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * A null user agent becomes an empty string, so this overload always sends two arguments and
     * always uses the wgetText variant that takes a user agent.
     */
    public static String asyncWget(String url, int timeout, String userAgent) {
        String text = null;
        try {
            String[] args;
            if (userAgent != null) {
                args = new String[2];
                args[1] = userAgent;
            } else {
                args = new String[2];
                args[1] = "";
            }
            args[0] = url;

            text = new JalvilixAsyncUtilNetwork(timeout).execute(args).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return text;
    }

    private static class JalvilixAsyncUtilNetwork extends AsyncTask<String, Void, String> {

        private int timeoutMs;

        @Override
        protected String doInBackground(String... urls) {
            return wget(urls);
        }

        @Override
        protected void onPostExecute(String s) {
            // deliverResult does nothing here, so the text reaches callers only through get() in
            // asyncWget.
            deliverResult(s);
        }

        protected JalvilixAsyncUtilNetwork(int timeoutMs){
            this.timeoutMs = timeoutMs;
        }

        protected String wget(String... urls) {

            String text;
            // With one argument no user agent is sent. With two arguments, urls[1] is passed as
            // the user agent.
            if (urls.length == 1)
                text = JalvilixNetwork.wgetText(urls[0], 3, timeoutMs, timeoutMs);
            else
                text = JalvilixNetwork.wgetText(urls[0], 3, timeoutMs, timeoutMs, urls[1]);


            return text;
        }

        protected void deliverResult(String str) {
        }
    }
}
