/*
 * Wraps a Retrofit REST adapter for the CellJournalist API in a lazily created singleton and turns
 * its asynchronous replies into EventBus events. Both calls take the partition id from the city
 * currently selected in SyvoVoApplication's market, so a city must be selected before either is
 * called. getChannelList posts ChannelListEvent with the raw decoded map, and submitPhoto uploads
 * an image with vendor, channel and contact details and then posts PhotoSubmitEvent. Other
 * failures are only logged, so subscribers get no event for them.
 */
package com.syvovo.cbsyourday.network.CellJournalist;

import android.util.Log;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.events.ChannelListEvent;
import com.syvovo.cbsyourday.events.PhotoSubmitEvent;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.LinkedHashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;

public class CellJournalistClient
{
    private static final String LOG_TAG = CellJournalistClient.class.getSimpleName();

    private static final String CELL_JOURNALIST_ENDPOINT = "https://api.celljournalist.com";
    private static final String TEST_API_ID = "YOUR_TEST_API_ID";

    /**
     * Created on the first getInstance call and kept afterwards, so every caller shares one Gson
     * and one service proxy.
     */
    private static CellJournalistClient mInstance;

    private CellJournalistService mCellJournalistService;
    private Gson mGson;

    private CellJournalistClient()
    {
        // The dash naming policy maps a Java field such as channelId to the JSON key channel-id.
        mGson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).create();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(CELL_JOURNALIST_ENDPOINT)
                .setConverter(new GsonConverter(mGson))
                .build();

        mCellJournalistService = restAdapter.create(CellJournalistService.class);
    }

    public static CellJournalistClient getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new CellJournalistClient();
        }
        return mInstance;
    }

    public void getChannelList()
    {
        // The city's id fills the {id} path segment and "json" fills the format query; Retrofit
        // invokes exactly one of the two callbacks per request.
        mCellJournalistService.getChannelList(SyvoVoApplication.getMarket().getSelectedCity().getCellJournalistId(), "json", new Callback<LinkedTreeMap<Object, Object>>()
        {
            @Override
            public void success(LinkedTreeMap<Object, Object> list, Response response)
            {
                EventBus.getDefault().post(new ChannelListEvent(list));
            }

            @Override
            public void failure(RetrofitError error)
            {
                // A failed fetch posts no event, so anything waiting for ChannelListEvent receives
                // no signal.
                Log.d(LOG_TAG, error.getMessage());
            }
        });
    }

    public void submitPhoto(File file, String vendorId, int channelId, String email, String title, String description)
    {
        // The service binds this map with QueryMap, so these entries travel in the URL query
        // string rather than as multipart parts.
        LinkedHashMap parts = new LinkedHashMap();
        parts.put("vendorId", vendorId);
        parts.put("partitionId", SyvoVoApplication.getMarket().getSelectedCity().getCellJournalistId());
        parts.put("channelId", channelId);
        parts.put("email", email);
        parts.put("title", title);
        parts.put("description", description);

        // The file is always labelled image/png, whatever image format it actually holds.
        TypedFile typedFile = new TypedFile("image/png", file);
        mCellJournalistService.submitPhoto(typedFile, parts, new Callback<Object>()
        {
            @Override
            public void success(Object o, Response response)
            {
                Log.d(LOG_TAG, "Photo submission went successfully");
                EventBus.getDefault().post(new PhotoSubmitEvent());
            }

            @Override
            public void failure(RetrofitError error)
            {
                // A failure that still carries a 200 status is treated as a successful submission
                if((error.getResponse() != null) && (error.getResponse().getStatus() == 200))
                {
                    // Like the success callback above, this posts PhotoSubmitEvent.
                    EventBus.getDefault().post(new PhotoSubmitEvent());
                }
                else
                {
                    // Logs the message, then the HTTP status when a response came back (network
                    // errors carry none), then the error kind.
                    Log.d(LOG_TAG, error.getMessage());
                    if(error.getResponse() != null)
                    {
                        Log.d(LOG_TAG, String.valueOf(error.getResponse().getStatus()));
                    }
                    Log.d(LOG_TAG, error.getKind().toString());
                }
            }
        });
    }
}
