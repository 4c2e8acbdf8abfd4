package com.syvovo.cbsyourday.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows the redirects of a short link to the address it ends at.
 */
public class ShortUrlResolver {

    /**
     * Caps the hops so a redirect loop ends. A chain longer than this gives null.
     */
    private static final int MAX_REDIRECTS = 10;

    public interface EndUrlResolvedListener {
        /** Called on the main thread with the end address, or null when the link can't be followed. */
        void handleUrlResolve(String endUrl);
    }

    public static void resolveEndUrl(final String url, final EndUrlResolvedListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return followRedirects(url);
            }

            @Override
            protected void onPostExecute(String endUrl) {
                listener.handleUrlResolve(endUrl);
            }
        }.execute();
    }

    private static String followRedirects(String url) {
        try {
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are followed by hand, so each hop's address is known, including hops
                // between http and https that HttpURLConnection will not follow itself.
                connection.setInstanceFollowRedirects(false);
                // HEAD asks only for the headers.
                connection.setRequestMethod("HEAD");
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // Any status outside 3xx, or a 3xx with no Location, ends the chain at the current
                // address, error statuses included.
                if (status < 300 || status >= 400 || location == null) {
                    return url;
                }
                // A relative Location is resolved against the address that sent it.
                url = new URL(new URL(url), location).toString();
            }
        } catch (IOException e) {
            // A failed connection or a malformed address gives null.
            e.printStackTrace();
        }
        return null;
    }
}
