/*
 * Declares the two CellJournalist endpoints for Retrofit to implement; both return void and
 * deliver their result asynchronously through the Callback argument.
 */
package com.syvovo.cbsyourday.network.CellJournalist;

import com.google.gson.internal.LinkedTreeMap;

import java.util.LinkedHashMap;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public interface CellJournalistService
{
    @GET("/services/channels/{id}")
    void getChannelList(@Path("id") String partitionId, @Query("format") String format, Callback<LinkedTreeMap<Object, Object>> callback);

    /**
     * Only the photo is sent as a multipart part; every map entry is appended to the URL query
     * string.
     */
    @Multipart
    @POST("/Media/VendorUpload")
    void submitPhoto(@Part("photo") TypedFile file, @QueryMap LinkedHashMap parts, Callback<Object> callback);
}
