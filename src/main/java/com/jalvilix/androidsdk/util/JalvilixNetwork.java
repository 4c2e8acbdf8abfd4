/*
 * Static wget-style HTTP helpers on Apache HttpClient that fetch URLs as text, bytes, files or
 * streams, post string bodies, and probe status with HEAD. Every GET helper ends in the
 * six-argument getInputStream, which builds a client per attempt with automatic redirects off,
 * follows Location headers itself, retries only unknown-host failures, rejects status 400 and
 * above, and unwraps gzip bodies; POSTs go through postStream and executeRequest. A single static
 * cookie store is shared: each request installs it when set, and calls with storeCookie replace it
 * afterwards. Network and I/O failures are logged or printed and come back as null, false or -1.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.jalvilix.androidsdk.integration.JalvilixSDK;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Simple network utility to do wget like GET and POST
 */
public class JalvilixNetwork {
    /**
     * Sent with userAgentX by getInputStream, postStream and getHead, so the server sees the SDK
     * identity even when a caller replaces User-Agent.
     */
    public static final String USERAGENT_X = "X-Jalvilix-User-Agent";
    private static final String TAG = "Util.JalvilixNetwork";

    /**
     * Null until the first call with storeCookie true; after that each new client is handed this
     * same store object, so cookies gathered by one request are sent on later GET, HEAD and POST
     * requests.
     */
    private static CookieStore cookieStore;

    // User-Agent
    public static String userAgent = System.getProperty("http.agent");
    /**
     * Both start as the SDK version, Android release and device model; userAgentX is read at each
     * request, so reassigning it changes the header of later requests.
     */
    public static String userAgentX = getDefaultUserAgent();
    public static String proxyServerUserAgent = getDefaultUserAgent();

    /**
     * wget URL and return the result body in String.
     * If error occurs during the network communication, return null.
     *
     * @param url         to GET
     * @param numMaxTries is max number of tries to GET
     */
    public static String wgetText(String url, int numMaxTries) {
        // Ten-second read and connect timeouts, in milliseconds, with the static userAgent as
        // User-Agent.
        return wgetText(url, numMaxTries, 10000, 10000);
    }

    public static String wgetText(String url, int numMaxTries, int readTimeoutMs, int connectionTimeoutMs) {
        return wgetText(url, numMaxTries, readTimeoutMs, connectionTimeoutMs, userAgent);
    }

    public static String wgetText(String url, int numMaxTries, int readTimeoutMs, int connectionTimeoutMs, String userAgent) {
        List<NameValuePair> header = new ArrayList<>();
        // This pair is applied after the defaults inside getInputStream, and setHeader replaces
        // the earlier value, so this agent is the one sent.
        header.add(new BasicNameValuePair("User-Agent", userAgent));

        return wgetText(url, numMaxTries, readTimeoutMs, connectionTimeoutMs, header);
    }

    /**
     * Returns null when the fetch fails or reading breaks; otherwise the body decoded with the
     * platform default charset, line by line, with every line ending in "\n", so a body lacking a
     * final newline gains one and "\r\n" becomes "\n". Cookies are stored.
     */
    public static String wgetText(String url, int numMaxTries, int readTimeMs, int connectionTimeMs, List<NameValuePair> header) {
        Tuple<InputStream, HttpResponse> resp = getInputStream(
                url,
                numMaxTries,
                true,
                readTimeMs,
                connectionTimeMs,
                header);
        if (resp == null) {
            return null;
        }

        // The HttpResponse half of the tuple is not needed here.
        InputStream stm = resp.x;

        StringBuffer contentText = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stm));
            String line = "";
            while ((line = reader.readLine()) != null) {
                contentText.append(line + "\n");
            }
        } catch (IOException e) {
            AnvtLog.e(TAG, "fetchURLAsText() IO exception while reading content: " + e.getMessage());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the reader also closes the response stream it wraps; a failure to close is
            // ignored, so the text already read is still returned.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Do nothing
            }
        }

        return contentText.toString();
    }

    /**
     * wget URL
     *
     * @param url     to GET
     * @param outFile saves the data
     * @return successful if true
     */
    public static boolean wgetDataToFile(String url, File outFile) {
        // A null user agent adds no header pair, so the default userAgent set in getInputStream is
        // sent; three tries, cookies not stored.
        return wgetDataToFile(url, outFile, 10000, 10000, null);
    }

    public static boolean wgetDataToFile(String url, File outFile, int readTimeoutMs, int connectionTimeoutMs, String userAgent) {
        InputStream input = fetchStream(url, 3, false, readTimeoutMs, connectionTimeoutMs, userAgent);

        if (input == null)
            return false;

        // 2096 * 1024 gives 2,146,304 bytes per read call.
        int bufferSize = 2096 * 1024; // around 2Mb
        byte[] data;
        try {
            data = new byte[bufferSize];
        } catch (RuntimeException e) {
            // Instance can't be created
            AnvtLog.e(TAG, "The application is out of memory.");
            return false;
        }

        try {
            // Read data
            OutputStream output = null;
            int count;
            // Creates outFile or truncates an existing one before any data is copied.
            output = new FileOutputStream(outFile);
            // read returns -1 only at end of stream; a zero count writes nothing.
            while ((count = input.read(data)) != -1) {
                if (count > 0) {
                    output.write(data, 0, count);
                }
            }

            // Flushing output
            output.close();
            output = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // A return inside finally overrides the earlier result, so a failed close reports
            // false even after a complete copy.
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * wpost URL and return the result body in String.
     * If error occurs during the network communication, return null.
     *
     * @param url         to POST
     * @param contentText is the content body to be posted
     */
    public static String wpostString(String url, String contentText) {
        // contentText is sent as is, so for this type the caller must already have form-encoded
        // it.
        String contentType = "application/x-www-form-urlencoded";
        return wpostString(url, contentText, contentType);
    }

    public static String wpostString(String url, String content, String contentType) {
        List<NameValuePair> header = new ArrayList<NameValuePair>();
        // Only the content type goes in the list; postStream adds the user agent headers.
        header.add(new BasicNameValuePair("Content-Type", contentType));
        return wpostString(url, content, header);
    }

    public static String wpostString(String url, String content, List<NameValuePair> header) {
        // Cookies are stored, so each call here replaces the shared cookie store; null means the
        // post or its status check failed.
        InputStream stm = postStream(url, content, header, true);
        if (stm == null) {
            return null;
        }

        // Same line-by-line reading as wgetText: platform charset, "\n" after every line.
        StringBuffer contentText = new StringBuffer();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stm));
            String line = "";
            while ((line = reader.readLine()) != null) {
                contentText.append(line + "\n");
            }
            reader.close();

        } catch (IOException e) {
            AnvtLog.e(TAG, "fetchURLAsText() IO exception while reading content: " + e.getMessage());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return contentText.toString();
    }

    /**
     * wget URL and return the result body in InputStream.
     *
     * @param url to GET
     */
    public static InputStream getInputStream(String url) {
        // The trailing numbers are milliseconds: a ten second read and connect timeout.
        return getInputStream(url, 3, true, 10000, 10000); // default
    }

    /**
     * user_agent replaces the default User-Agent; three tries, cookies stored, ten-second
     * timeouts.
     */
    public static InputStream getInputStream(String url, String user_agent) {
        return fetchStream(url, 3, true, 10000, 10000, user_agent);
    }

    /**
     * wget URL and return the result body in byte array.
     *
     * @param url               to GET
     * @param readTimeoutMs    is timeout for reading byte streams, in milliseconds
     * @param connectTimeoutMs is timeout for connection, in milliseconds
     */
    public static byte[] wgetByteArray(String url, int readTimeoutMs, int connectTimeoutMs) {
        // Three tries, cookies not stored; the whole body is gathered in memory through 2048-byte
        // reads.
        InputStream st = getInputStream(url, 3, false, readTimeoutMs, connectTimeoutMs);
        if (st == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[2048];
        int nRead;
        try {
            while ((nRead = st.read(bytes)) != -1) {
                buffer.write(bytes, 0, nRead);
            }
            // An empty body yields a zero-length array, not null.
            return buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the static userAgent as an explicit header pair.
     */
    public static InputStream getInputStream(String url, int numMaxTries, boolean storeCookie, int readTimeoutMs, int connectTimeoutMs) {
        return fetchStream(url, numMaxTries, storeCookie, readTimeoutMs, connectTimeoutMs, userAgent);
    }

    /**
     * Returns only the body stream of the tuple, or null on any failure there.
     */
    private static InputStream fetchStream(String url, int numMaxTries, boolean storeCookie, int readTimeoutMs, int connTimeoutMs, String user_agent) {

        List<NameValuePair> headerValue = new ArrayList<NameValuePair>();
        // Adding user agent Information, if available
        if (user_agent != null) {
            // Only added when user_agent is non-null; otherwise the default set inside
            // getInputStream is sent.
            headerValue.add(new BasicNameValuePair("User-Agent", user_agent));
        }

        Tuple<InputStream, HttpResponse> tuple = getInputStream(url, numMaxTries, storeCookie,
                                                                readTimeoutMs,
                                                                connTimeoutMs,
                                                                headerValue);
        if (tuple == null) {
            return null;
        } else {
            return tuple.x;
        }
    }

    /**
     * Returns the body stream, gunzipped when the server says so, paired with the final response,
     * or null on bad input, too many redirects, status 400 or above, no entity or a caught error.
     * The caller owns the stream and should close it.
     */
    public static Tuple<InputStream, HttpResponse> getInputStream(String url, int numMaxTry, boolean storeCookie, int readTimeoutMs, int connectTimeoutMs, List<NameValuePair> headerValue) {
        InputStream stream = null;
        DefaultHttpClient httpClient = null;
        HttpResponse response = null;

        // numMaxTry counts attempts, so it must be at least 1.
        if (numMaxTry < 1) {
            AnvtLog.e(TAG, "Zero or less numMaxTry?? " + numMaxTry);
            return null;
        }

        // Only a prefix test: both http and https addresses pass, and relative addresses are
        // refused before any parsing.
        if (!url.startsWith("http")) {
            AnvtLog.e(TAG, "Bad URL: no http: " + url);
            return null;
        }

        // Http params
        HttpParams params = new BasicHttpParams();
        // The client's own redirect handling is off so that the loop below sees each Location
        // header, resolves relative targets and can store cookies from every hop.
        params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        // Zero or negative values leave the library default in place.
        if (connectTimeoutMs > 0) {
            HttpConnectionParams.setConnectionTimeout(params, connectTimeoutMs);
        }
        if (readTimeoutMs > 0) {
            HttpConnectionParams.setSoTimeout(params, readTimeoutMs);
        }
        try {
            // Redirects do not count as tries; they are followed up to the client's redirect limit
            for (int i = 0, redirects = 0; i < numMaxTry; ) {
                try {
                    URI uriRemap;
                    try {
                        // Parsed again on each pass because a redirect replaces url; a syntax
                        // error returns null without retrying.
                        URI uri = new URI(url);
                        uriRemap = fixUriHost(uri, url);
                    } catch (URISyntaxException e) {
                        return null;
                    }

                    // A fresh client per pass, all sharing the same timeout and redirect
                    // parameters.
                    httpClient = new DefaultHttpClient(params);

                    // Set cookie store
                    if (cookieStore != null)
                        httpClient.setCookieStore(cookieStore);

                    HttpGet request = new HttpGet(uriRemap);

                    // Gzip is decoded below only when the response declares Content-Encoding gzip.
                    request.setHeader("Accept-Encoding", "gzip");
                    request.setHeader("User-Agent", userAgent);
                    // Caller headers are set next with setHeader, which replaces same-named
                    // defaults, so a caller's User-Agent wins over the static one.
                    request.setHeader(USERAGENT_X, userAgentX);

                    if (headerValue != null) {
                        Iterator<NameValuePair> iter = headerValue.iterator();
                        while (iter.hasNext()) {
                            NameValuePair nv = iter.next();
                            request.setHeader(nv.getName(), nv.getValue());
                        }
                    }

                    response = httpClient.execute(request);

                    // Handle redirect
                    Header locationHeader = response.getFirstHeader("location");
                    // Taken after every response, redirects included, so cookies set by an
                    // intermediate hop are sent on the next hop through the shared store.
                    if (storeCookie) {
                        cookieStore = httpClient.getCookieStore(); // store cookies
                    }
                    // Any response with a Location header is followed, whatever its status code.
                    if (locationHeader != null) { // if redirect
                        url = resolveUrl(url, locationHeader.getValue());
                        // MAX_REDIRECTS is never set on these params, so getIntParameter yields
                        // its fallback of 100: the 100th hop is followed and the 101st returns
                        // null, as does a target resolveUrl cannot parse.
                        if (url != null && ++redirects <= params.getIntParameter(ClientPNames.MAX_REDIRECTS, 100)) {
                            continue;
                        } else {
                            AnvtLog.e(TAG, "Unable to redirect request. " + locationHeader.getValue());
                            return null;
                        }
                    }
                    // A response without Location ends the loop; its status is checked after it.
                    break;
                } catch (SocketTimeoutException e) {
                    AnvtLog.e(TAG, "Socket timed out while downloading: " + url);
                    e.printStackTrace();
                    return null;
                } catch (UnknownHostException e) {
                    AnvtLog.e(TAG, "Request has failed: " + e.getMessage());
                    if (i >= numMaxTry) {
                        return null;
                    }
                    // Pauses through UtilityFunctions.sleep before the next attempt, including
                    // after the last one.
                    UtilityFunctions.sleep(500);
                    AnvtLog.d(TAG, "Retrying...");
                    ++i;
                } catch (IllegalArgumentException e) {
                    AnvtLog.e(TAG, "Invalid address: " + url);
                    return null;
                }
            }

            // Still null when every attempt failed with an unknown host before any response.
            if (response == null) {
                return null;
            }

            if (httpClient == null) {
                return null;
            }

            HttpEntity entity = response.getEntity();

            // Status 400 and above returns null; 1xx, 2xx and a 3xx without Location fall through
            // and may return a body.
            if (response.getStatusLine().getStatusCode() >= 400) {
                AnvtLog.d(TAG, "Request has failed: HTTP " +
                                   response.getStatusLine().getStatusCode() + " from: " + url);
                return null;
            }

            // Received content
            if (entity != null) {
                // The stream stays tied to the open connection, so the caller must read and close
                // it.
                stream = entity.getContent();

                // Process gzip
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // The whole header value must equal gzip, ignoring case; other encodings are
                // returned undecoded.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    InputStream unzippedStream = new GZIPInputStream(stream);
                    return new Tuple<InputStream, HttpResponse>(unzippedStream, response); // location null (no redir) and body
                }

                return new Tuple<InputStream, HttpResponse>(stream, response); // location null (no redir) and body
            }

            return null;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Single attempt on a client with default parameters, so none of the timeouts or redirect
     * handling of getInputStream apply; header must not be null because it is iterated directly.
     */
    private static InputStream postStream(String url, String contentText, List<NameValuePair> header, boolean storeCookie) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Set cookie store
        if (cookieStore != null) {
            httpClient.setCookieStore(cookieStore);
        }

        HttpPost request = new HttpPost(url);
        // Setting up header
        request.setHeader("User-Agent", userAgent);
        request.setHeader(USERAGENT_X, userAgentX);
        // Caller headers go after the defaults and replace any with the same name.
        Iterator<NameValuePair> it = header.iterator();
        while (it.hasNext()) {
            NameValuePair nvp = it.next();
            request.setHeader(nvp.getName(), nvp.getValue());
        }

        // Posting text
        try {
            // The body is encoded as UTF-8 bytes.
            request.setEntity(new StringEntity(contentText, "UTF-8"));
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            e.printStackTrace();
            return null;
        }

        // Null for status 400 and above, a missing entity or a caught error; the returned stream
        // is not gunzipped.
        InputStream stm = executeRequest(httpClient, request);

        // The store is taken even when the request failed.
        if (storeCookie) {
            cookieStore = httpClient.getCookieStore(); // store cookies
        }

        return stm;
    }

    /**
     * Sets the host of the URI from the original address when the URI has no host.
     *
     * @param jdkUri uri object in JDK
     * @param uri    original address
     * @return URI including fixed host name
     */
    private static URI fixUriHost(URI jdkUri, String uri) {
        // Only a URI without a host is touched. java.net.URI leaves the host null for authorities
        // it cannot parse as a server, such as names with underscores, while java.net.URL still
        // extracts one; that host is then written into the URI's private field. Any failure is
        // logged and the URI is returned unchanged.
        try {
            if (jdkUri.getHost() == null) {
                // Depends on the runtime's URI class declaring a field named host; if not,
                // NoSuchFieldException is logged.
                Field f = URI.class.getDeclaredField("host");
                f.setAccessible(true);
                f.set(jdkUri, new URL(uri).getHost());
            }
        } catch (IllegalArgumentException e) {
            AnvtLog.d(TAG, "Currupted URI class \n" + Log.getStackTraceString(e));
        } catch (IllegalAccessException e) {
            AnvtLog.d(TAG, "Currupted URI class \n" + Log.getStackTraceString(e));
        } catch (NoSuchFieldException e) {
            AnvtLog.d(TAG, "Currupted URI class \n" + Log.getStackTraceString(e));
        } catch (MalformedURLException e) {
            AnvtLog.d(TAG, "Currupted URL \n" + Log.getStackTraceString(e));
        }
        return jdkUri;
    }

    private static String resolveUrl(String oldUrl, String newUrl) {
        try {
            // Check url containes host name
            if (newUrl.startsWith("/")) { // absolute path
                URL basePart = new URL(oldUrl);
                URL aurl = new URL(basePart.getProtocol(), basePart.getHost(), newUrl);
                return aurl.toString();
            } else if (newUrl.startsWith(".")) { // relative path
                URL basePart = new URL(oldUrl);
                URL aurl = new URL(basePart.getProtocol(), basePart.getHost(), basePart.getPath() + "/" + newUrl);
                return aurl.toString();
            } else {
                URL url = new URL(newUrl);
                return url.toString();
            }
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Sends one request and returns the raw body stream, or null for a null client, no response,
     * status 400 or above, no entity, or a caught protocol or I/O error.
     */
    private static InputStream executeRequest(DefaultHttpClient httpClient, HttpUriRequest request) {
        if (httpClient == null) {
            AnvtLog.e(TAG, "Null http client?");
            return null;
        }
        try {
            HttpResponse response = httpClient.execute(request);
            if (response == null) {
                return null;
            }
            HttpEntity entity = response.getEntity();

            // The request line, not a URL string, names the failed request in the log.
            if (response.getStatusLine().getStatusCode() >= 400) {
                AnvtLog.d(TAG, "Request has failed: HTTP " +
                                   response.getStatusLine().getStatusCode() +
                                   " from: " + request.getRequestLine());
                return null;
            }

            if (entity != null) {
                return entity.getContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get HEAD of a file.
     *
     * @param url Address of file to get HEAD
     * @return HTTP status code.
     */
    public static Integer getHead(String url) {

        // Returns the status of the first response without a Location header, or -1 when parsing,
        // redirecting or the exchange fails. Unlike getInputStream, one client serves every hop,
        // no timeouts are set, there is a single attempt, and cookieStore is never reassigned
        // here.
        try {
            HttpParams params = new BasicHttpParams();
            params.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

            DefaultHttpClient httpClient = new DefaultHttpClient(params);

            // Set cookie store, if applicable
            if (cookieStore != null) {
                httpClient.setCookieStore(cookieStore);
            }

            // Follow redirects, up to the client's redirect limit
            for (int redirects = 0; ; ) {
                URI uri;
                try {
                    // Rebuilt each hop from the current url, with the same host repair as the GET
                    // path.
                    uri = fixUriHost(new URI(url), url);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return -1;
                }

                HttpHead head = new HttpHead(uri);
                head.setHeader("Accept-Encoding", "gzip");
                head.setHeader("User-Agent", userAgent);
                head.setHeader(USERAGENT_X, userAgentX);

                HttpResponse response = httpClient.execute(head);

                // Redirect?
                Header locationHeader = response.getFirstHeader("location");
                // Same Location rule and 100-hop limit as getInputStream.
                if (locationHeader != null) {
                    url = resolveUrl(url, locationHeader.getValue());
                    if (url != null && ++redirects <= params.getIntParameter(ClientPNames.MAX_REDIRECTS, 100)) {
                        continue;
                    } else {
                        AnvtLog.e(TAG, "Unable to redirect request. " + locationHeader.getValue());
                        return -1;
                    }
                }

                // Return status code
                return response.getStatusLine().getStatusCode();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Default to fail
        return -1;
    }

    /**
     * Retrieves system's default user agent
     *
     * @return User agent string
     */
    public static String getDefaultUserAgent() {
        // The long SDK version followed by (Linux; Android <release>; <model>) with a trailing
        // space.
        return JalvilixSDK.getSDKVersionLong() + " (Linux; Android " +
               android.os.Build.VERSION.RELEASE +
               "; " + Build.MODEL + ") ";
    }

    /**
     * Helper function to clean up URI problem in Java.
     *
     * @param uriString uri String to be encoded
     * @return URI String after encoding
     */
    public static String encodeURI(String uriString) {
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        String query = uri.getQuery();
        String fragment = uri.getFragment();
        URI newUri = null;
        try {
            newUri = new URI(scheme, authority, path, query, fragment);
        } catch (URISyntaxException e) {
            AnvtLog.d(TAG, "Unable to encode string, return original address");
            e.printStackTrace();
            return uriString;
        }
        return newUri.toString();
    }

    /**
     * For testing network connectivity before each API calls.
     */
    public static boolean checkInternetConnection(Context context) {

        // Only this label is logged; no network details.
        String logTag = "JalvilixSDK::checkInternetConnection: ";

        AnvtLog.d(TAG, logTag);
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A network that is still connecting counts as available; no active network gives false.
        // Reading it needs the ACCESS_NETWORK_STATE permission.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * @param context The android Context
     * @return the network type reported by UtilityFunctions.getNetworkType
     */
    public static int getConnectionType(Context context) {

        String logTag = "JalvilixSDK::getConnectionType: ";

        AnvtLog.d(TAG, logTag);

        // Logs a label, then returns UtilityFunctions.getNetworkType unchanged.
        return UtilityFunctions.getNetworkType(context);
    }

    /**
     * Like postStream, but builds a form-encoded body from name-value pairs and sets the
     * Content-Type header directly; cookie handling is the same.
     */
    @SuppressWarnings("unused")
    private InputStream postFormStream(String urlInput, List<NameValuePair> urlParameters, String contentType, boolean storeCookie) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // Set cookie store
        if (cookieStore != null) {
            httpClient.setCookieStore(cookieStore);
        }

        HttpPost request = new HttpPost(urlInput);
        request.setHeader("Content-Type", contentType);
        request.setHeader("User-Agent", userAgent);
        request.setHeader("X-Jalvilix-User-Agent", userAgentX);

        // Making post form.
        try {
            // UrlEncodedFormEntity encodes each pair; an unsupported encoding returns null before
            // any request is sent.
            request.setEntity(new UrlEncodedFormEntity(urlParameters));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        InputStream stm = executeRequest(httpClient, request);

        if (storeCookie) {
            cookieStore = httpClient.getCookieStore(); // store cookies
        }

        return stm;
    }
}
