package com.jalvilix.androidsdk.util;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * A bit more intelligent version of java URL
 */
public class AnvtUrl {
	private String logTag = "AnvtUrl";

    URL url;

    public AnvtUrl(URL url) {
    	this.url = url;
    }
    
    /**
     * Drops the query and fragment; a port of -1 means none was given and is left out.
     */
    private static String buildBaseUrl(URL url) {
    	
    	String targetUrl = "";
    	String protocol = url.getProtocol();
    	String host = url.getHost();
    	int port = url.getPort();
    	String path = url.getPath();
    	
    	// Building url
    	targetUrl += protocol + "://";
    	
    	targetUrl += host;
    	
    	if (port > 0)
    		targetUrl += ":" + port;
    	
    	targetUrl += path;
    	
    	return targetUrl;
    }
    
    /**
     * Returns a new list each time, which addParams adds to (the platform's parser gives a URL
     * without a query a shared empty list), or null when the URL cannot become a URI; values come
     * back already decoded.
     */
    public List<NameValuePair> getParams() {
    	List<NameValuePair> params = null;
    	try {
			params = new ArrayList<NameValuePair>(URLEncodedUtils.parse(url.toURI() , "UTF-8"));
		} catch (URISyntaxException e) {
			AnvtLog.e(logTag, "Err while getting parameters: " + e.getMessage());
		}
    	return params;
    }
    
    public boolean addParams(String key, String value) {
    	List<NameValuePair> params = this.getParams();
    	if (params == null) {
    		return false;
    	}

    	// Appended after any existing pairs; a key that is already present is not replaced, so it
    	// will appear twice.
    	params.add(new URLParam(key, value));

    	return rebuildUrl(params);
    }
    
    public URL getURL() {
    	return this.url;
    }

    class URLParam implements NameValuePair {
    	String name, value;
    	public URLParam(String key, String value) {
    		this.name = key;
    		this.value = value;
    	}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public String getValue() {
			return this.value;
		}
    }
    
    /**
     * Names and values are URL-encoded again, so decoded values containing '&', '=' or spaces
     * come back as they were. An empty list leaves no '?' at all.
     */
    private boolean rebuildUrl(List<NameValuePair> params) {
    	String baseUrl = buildBaseUrl(this.url);
        boolean first = true;
        for (NameValuePair param : params) {
        	if (first) {
        		baseUrl += "?";
        		baseUrl += Uri.encode(param.getName()) + "=" + Uri.encode(param.getValue());
        		first = false;
        		continue;
        	}
        	baseUrl += "&";
    		baseUrl += Uri.encode(param.getName()) + "=" + Uri.encode(param.getValue());
        }
        
        try {
			this.url = new URL(baseUrl);
	        return true;
		} catch (MalformedURLException e) {
			AnvtLog.e(logTag, "Unable to update url");
			return false;
		}
    }

}
