/*
 * Downloads an animated GIF from the URL given to newInstance and plays it in the content view.
 * onCreateView pads the root, shows the waiting view, and starts a DownloadFileTask. Its callback
 * hides the waiting view, decodes the bytes into a Movie and hands it to the GifView returned by
 * getContentView. The callback can run after the fragment is detached, which is why it checks
 * isAdded first.
 */
package com.syvovo.cbsyourday.fragments;

import android.graphics.Movie;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.network.DownloadFileTask;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.widgets.GifView;

public class WeatherMapFragment extends BaseFragment {
    private static final String BUNDLE_URL = "bundle.url";

    public static WeatherMapFragment newInstance(String url) {
        WeatherMapFragment fragment = new WeatherMapFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    private String getUrl() {
        return getArguments().getString(BUNDLE_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        int margin = getResources().getDimensionPixelSize(R.dimen.weather_view_margin);
        // The margin is applied on the left, right and bottom only; the top stays flush.
        view.setPadding(margin, 0, margin, margin);

        toggleWaitingView(true);

        // download the gif from the server
        DownloadFileTask downloadFileTask = new DownloadFileTask(new DownloadFileTask.OnTaskCompleted() {
            @Override
            public void OnTaskFinishedEvent(byte[] fileStream) {
                // Returns early once the fragment is no longer attached, because the waiting view
                // and content view belong to a host that is gone.
                if(!isAdded()) { return; }

                toggleWaitingView(false);

                // A null or empty download hides the spinner but leaves the view without a movie.
                if (fileStream != null && fileStream.length > 0) {
                    // convert the gif into a movie
                    Movie mGif = Movie.decodeByteArray(fileStream, 0, fileStream.length);

                    // find the gif view and play the movie
                    GifView imageView = (GifView) getContentView();
                    if (imageView != null) {
                        imageView.setMovie(mGif);
                    }
                }
            }
        });

        // The URL is read from the arguments when the task starts and is passed through unchanged.
        downloadFileTask.execute(getUrl());

        return view;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_weather_map;
    }

    @Override
    public String getActionBarTitle() {
        return "Weather";
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AnalyticsUtils.getInstance().trackView("Weather Map", "Weather", "Weather");
        }
    }
}
