/*
 * Decodes Volley response bytes as UTF-8 into a JSONObject and keeps the server's cache headers.
 * Bad encoding or bad JSON becomes a ParseError for the error listener.
 */
package com.syvovo.cbsyourday.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request whose answer is read as UTF-8 whatever charset the server names.
 */
public class JSONUTF8Request extends JsonObjectRequest {

    public JSONUTF8Request(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The Content-Type charset is ignored. parseCacheHeaders still lets Volley cache the
            // answer.
            return Response.success(new JSONObject(new String(response.data, "UTF-8")),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Both failures reach the caller's ErrorListener.
            return Response.error(new ParseError(e));
        }
    }
}
