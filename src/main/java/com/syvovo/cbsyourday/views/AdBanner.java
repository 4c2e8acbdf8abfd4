/*
 * Wraps a Google publisher banner with an Amazon bidding step. load() first asks the Amazon loader
 * for a bid. Whether the bid succeeds or fails, createAd turns the outcome into a request builder,
 * lets the caller's RequestCreator finish the request, and loads it into the banner view. Each
 * constructor creates both components together in setupAdComponents, and setAdSize keeps them on
 * the same size. A RequestCreator must be set before load(); resume, pause and destroy only
 * forward to the Google view.
 */
package com.syvovo.cbsyourday.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdLoader;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class AdBanner extends FrameLayout {

    public static final String LOG_TAG = "AdBanner";

    private DTBAdLoader mDTBAdLoader;
    private PublisherAdView mPublisherAdView;
    private RequestCreator mRequestCreator;

    public RequestCreator getRequestCreator() {
        return mRequestCreator;
    }

    public void setRequestCreator(RequestCreator requestCreator) {
        mRequestCreator = requestCreator;
    }

    /**
     * Gives both components one size so the Amazon bid is for the slot the Google view will show.
     * The Amazon size also carries the slot key from resources.
     */
    public void setAdSize(AdSize adSize) {
        mPublisherAdView.setAdSizes(adSize);
        mDTBAdLoader.setSizes(new DTBAdSize(adSize.getWidth(), adSize.getHeight(), getResources().getString(R.string.amazon_slot_ads_key)));
    }

    public AdBanner(Context context) {
        super(context);
        setupAdComponents(context);
    }

    public AdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAdComponents(context);
    }

    public AdBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAdComponents(context);
    }

    /**
     * Fails fast without a RequestCreator, because createAd would otherwise skip the Google
     * request without any sign once the bid returns.
     */
    public void load() {
        // check if mRequestCreator is instantiated
        if (mRequestCreator == null) {
            throw new NullPointerException("A 'RequestCreator' is necessary to build a 'PublisherAdRequest'");
        }

        // Both callbacks end in createAd, so a failed bid still shows a Google ad, only without
        // Amazon bid data.
        mDTBAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError e) {
                // Call google banner ad here (without bidding config)
                Log.d(LOG_TAG, "Creating ad with null");
                createAd(null);
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                Log.d(LOG_TAG, "Creating ad with response");
                createAd(dtbAdResponse);
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        mPublisherAdView.setAdListener(adListener);
    }

    public void resume() {
        mPublisherAdView.resume();
    }

    public void pause() {
        mPublisherAdView.pause();
    }

    public void destroy() {
        mPublisherAdView.destroy();
    }

    /**
     * Runs from every constructor. The ad unit id is read from RemoteConfigHelper once here, and
     * the setup ends by applying the default banner size to both components.
     */
    private void setupAdComponents(Context context) {
        mDTBAdLoader = DTBAdLoader.Factory.createAdLoader(context);
        mPublisherAdView = new PublisherAdView(context);
        mPublisherAdView.setAdUnitId(RemoteConfigHelper.getDFPSiteId());
        setAdSize(AdSize.BANNER);
    }

    private void createAd(DTBAdResponse dtbAdResponse) {
        // pass the Amazon Response to the google to fetchAd
        if (getRequestCreator() != null) {
            PublisherAdRequest publisherAdRequest = mRequestCreator.createAdFromBuilder(
                    getAdRequestBuilder(dtbAdResponse)
            );
            mPublisherAdView.loadAd(publisherAdRequest);
            // Added on the first load only; a later load reuses the view.
            if (mPublisherAdView.getParent() == null) addView(mPublisherAdView);
        }
    }

    /**
     * A bid response yields a builder prepared by the Amazon utility from that response; null,
     * from a failed bid, yields an empty builder.
     */
    private static PublisherAdRequest.Builder getAdRequestBuilder(DTBAdResponse dtbAdResponse) {
        return dtbAdResponse != null ?
                DTBAdUtil.INSTANCE.createPublisherAdRequestBuilder(dtbAdResponse) :
                new PublisherAdRequest.Builder();
    }

    /**
     * Receives the builder from getAdRequestBuilder so the caller can add its own settings and
     * build the request that createAd loads.
     */
    public interface RequestCreator {
        PublisherAdRequest createAdFromBuilder(PublisherAdRequest.Builder builder);
    }
}
