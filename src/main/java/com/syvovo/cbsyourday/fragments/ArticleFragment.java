/*
 * Shows one article in a WebView, with an ad banner that slides along the bottom edge.
 * onCreateView decides how the content is loaded. A short link is resolved first. A featured
 * non-CBS item is rendered from a local template. Otherwise the article's RSS feed is fetched,
 * parsed and rendered into another template, and any failure falls back to the local template.
 * Flags set by the ad listener, the scroll callback and the visibility hint decide when the banner
 * may hide. Page tracking runs once the page has finished loading and the fragment is visible to
 * the user.
 */
package com.syvovo.cbsyourday.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.interfaces.BackButtonListener;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.flow.Article;
import com.syvovo.cbsyourday.network.SyvoVoWebViewClient;
import com.syvovo.cbsyourday.utils.AnalyticsUtils;
import com.syvovo.cbsyourday.utils.AppRateUtils;
import com.syvovo.cbsyourday.utils.ArticleRSSParser;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.ShortUrlResolver;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.views.AdBanner;
import com.syvovo.cbsyourday.widgets.ObservableWebView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the back-press handler, so the WebView history is walked before leaving. It is also
 * the banner's request creator, so each ad request carries article targeting.
 */
public class ArticleFragment extends BaseFragment implements BackButtonListener, AdBanner.RequestCreator {

    public final static String BUNDLE_ARTICLE = "bundle.article";
    public final static String LOG_TAG = ArticleFragment.class.getSimpleName();
    @BindView(R.id.ad_container)
    AdBanner mAdBanner;
    @BindView(R.id.webview_article)
    ObservableWebView mWebView;
    private String mLongitude;
    private String mLatitude;
    private Article mArticle;
    private boolean isWebPageLoaded;
    /**
     * Becomes true five seconds after the ad is shown while the fragment is visible; until then
     * toggleAd refuses to hide the banner.
     */
    private boolean isAdTimedOut;
    /**
     * Holds the banner's current slide state so toggleAd skips repeated animations to the same
     * position.
     */
    private boolean isAdVisible;
    private boolean isAdLoaded;
    /**
     * Set only by the template-based raw load; while true, every link the page tries to open is
     * handed to an external app instead of the WebView.
     */
    private boolean isNonCBSArticle;
    private int mWebViewHeight = 0;

    public static ArticleFragment newInstance(Article article) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putParcelable(BUNDLE_ARTICLE, article);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the article from the arguments on first use and caches it; if onCreateView already
     * filled the cache from saved state, that copy is returned instead.
     */
    public Article getArticle() {
        if (mArticle == null) {
            mArticle = getArguments().getParcelable(BUNDLE_ARTICLE);
        }
        return mArticle;
    }

    @Override
    public String getActionBarTitle() {
        return SyvoVoApplication.getContext().getString(R.string.article);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppRateUtils.getInstance().setHasSeenArticle();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, view);

        toggleWaitingView(true);

        // Restoring before getArticle runs makes the saved copy win over the original arguments.
        if (savedInstanceState != null) {
            mArticle = savedInstanceState.getParcelable(BUNDLE_ARTICLE);
        }

        final Article article = getArticle();
        final Feed feed = article.getFeed();

        // Coordinates are read once here and only used later for ad targeting; each is null when
        // nothing was stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mLatitude = sp.getString("sp_lat", null);
        mLongitude = sp.getString("sp_lng", null);

        mAdBanner.setRequestCreator(this);
        mAdBanner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                isAdLoaded = true;
                toggleAd(true);
                // The five-second hide delay only starts while the page is on screen; otherwise
                // setUserVisibleHint starts it when the fragment becomes visible.
                if (getUserVisibleHint()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isAdTimedOut = true;
                        }
                    }, 5000);
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A failed ad removes the banner from layout entirely rather than leaving an empty
                // strip.
                mAdBanner.setVisibility(View.GONE);
            }
        });

        mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, new Paint());
        mWebView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t, int oldl, int oldt) {
                // The scroll range is refreshed on every scroll because the page content can grow
                // while loading.
                mWebViewHeight = mWebView.getScrollRange();
                // The banner stays put until an ad has loaded, and for scrolls that did not change
                // the vertical position.
                if (t == oldt || !isAdLoaded) {
                    return;
                }
                // Example: with a scroll range of 2000 and a 50-pixel banner, any offset from 1950
                // keeps the ad shown at the end of the page; elsewhere, scrolling down hides it
                // and scrolling up shows it.
                if (t >= (mWebViewHeight - mAdBanner.getHeight())) {
                    toggleAd(true);
                } else if (t > oldt) {
                    toggleAd(false);
                } else {
                    toggleAd(true);
                }
            }
        });

        SyvoVoWebViewClient webViewClient = new SyvoVoWebViewClient(getContext()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Page callbacks can arrive after the fragment is detached, when touching the
                // activity or views is no longer possible.
                if (!isAdded()) return;
                toggleWaitingView(false);
                // When the fragment is not yet visible, tracking is left to setUserVisibleHint,
                // which checks isWebPageLoaded.
                if (getUserVisibleHint()) {
                    trackArticle();
                }
                isWebPageLoaded = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error page is replaced with an empty page before the no-network dialog
                // appears.
                view.loadUrl("about:blank");
                SystemUtils.displayNoNetworkDialog(getActivity());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(LOG_TAG, "shouldOverrideUrlLoading " + url);
                // Returning true stops the WebView from loading the link itself.
                if (isNonCBSArticle) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(webViewClient);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Ads for pages not on screen are deferred until setUserVisibleHint requests them.
        if (getUserVisibleHint()) {
            mAdBanner.load();
        }

        // Set our WebView content to allow mixed mode
        // (i.e. we can display images from http and https hosts in one webview instance)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // A short link must be resolved before its kind is known. The resolved URL is then fetched
        // as a feed for CBS articles or loaded directly for others. A null result only shows an
        // error toast.
        if (feed != null && article.isShortUrlArticle()) {
            ShortUrlResolver.resolveEndUrl(article.getItemUrl(), new ShortUrlResolver.EndUrlResolvedListener() {
                @Override
                public void handleUrlResolve(String endUrl) {
                    article.setItemUrl(endUrl);
                    if (endUrl == null) {
                        Toast.makeText(getActivity(), getString(R.string.error_article_loading), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (article.isCBSArticle()) {
                        ArticleFragment.this.loadArticle(article);
                    } else {
                        ArticleFragment.this.loadRawArticle(endUrl);
                    }
                }
            });
        } else if (feed != null && feed.isFeatured() && !article.isCBSArticle()) {
            loadRawArticle();
        } else {
            loadArticle(article);
        }

        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the caller the press stepped back in page history; false lets
        // normal back handling run.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        if (mAdBanner != null) {
            mAdBanner.pause();
        }
        mWebView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
        if (mAdBanner != null) {
            mAdBanner.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Both views may be unbound if the view was never created.
        if (mWebView != null) {
            mWebView.destroy();
        }
        if (mAdBanner != null) {
            mAdBanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visible with an ad loaded starts the five-second timer, and visible without an ad
        // requests one now. Any other case clears the flag, so the banner must again wait for a
        // new timer before it can hide.
        if (isVisibleToUser && isAdLoaded) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAdTimedOut = true;
                }
            }, 5000);
        } else if (isVisibleToUser && !isAdLoaded && mAdBanner != null) {
            Log.i(LOG_TAG, "Loading ad on demand for " + getArticle().getTitle());
            mAdBanner.load();
        } else {
            isAdTimedOut = false;
        }

        // This covers a page that finished loading while the fragment was hidden, matching the
        // visibility check in onPageFinished.
        if (isVisibleToUser && isWebPageLoaded) {
            trackArticle();
        }
    }

    private void trackArticle() {
        String category = getArticle().getCategories();
        // Empty categories fall back to the feed name and parent name joined by a colon, for
        // example "Sports:Local".
        if (category.length() == 0 && getArticle().getFeed() != null) {
            category = String.format("%s:%s", getArticle().getFeed().getName(), getArticle().getFeed().getParentName());
        }
        AnalyticsUtils.getInstance().trackView(getArticle().getTitle(), category, "Article");
    }

    public void loadUrl(String url) {
        toggleWaitingView(false);
        mWebView.loadUrl(url, null);
    }

    private synchronized void toggleAd(boolean visible) {
        // A change to shown always proceeds, but a change to hidden is refused until isAdTimedOut
        // is set.
        if (isAdVisible == visible || (!visible && !isAdTimedOut)) return;
        isAdVisible = visible;
        mAdBanner.setVisibility(View.VISIBLE);
        // Example: in an 800-pixel WebView with a 50-pixel banner, shown puts the banner's top at
        // 750 and hidden puts it at 800, just below the visible area.
        float distance = mWebView.getHeight() - mAdBanner.getHeight();
        mAdBanner.animate().y(visible ? distance : mWebView.getHeight());
    }

    private void loadRawArticle() {
        // Renders the local non-CBS template with no base URL; a null result from
        // getNonCBSHtmlString shows a toast instead.
        toggleWaitingView(false);
        isNonCBSArticle = true;
        if (getNonCBSHtmlString() != null) {
            mWebView.loadDataWithBaseURL(null, getNonCBSHtmlString(), "text/html", "utf-8", null);
        } else {
            Toast.makeText(getContext(), "Unable to load article\nPlease try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the resolved link directly and leaves isNonCBSArticle unchanged, so links inside it
     * follow the base client's handling.
     */
    private void loadRawArticle(String url) {
        toggleWaitingView(false);
        mWebView.loadUrl(url);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the cached article, including categories copied onto it after a feed response.
        outState.putParcelable(BUNDLE_ARTICLE, getArticle());
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_article;
    }

    private String getHtmlTemplate(int resourceId) {
        // Reads a raw resource line by line and ends every line with a newline; on an IOException
        // it returns whatever was read so far, which may be empty.
        StringBuilder buf = new StringBuilder();
        InputStream json;
        try {
            json = getResources().openRawResource(resourceId);
            BufferedReader in = new BufferedReader(new InputStreamReader(json));
            String str;
            try {
                while ((str = in.readLine()) != null) {
                    buf.append(str).append("\n");
                }
            } finally {
                // Closing in finally releases the resource even when a read fails partway.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    private String getHtmlString(Article article) {
        String htmlTemplate = getHtmlTemplate(R.raw.article);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy EEE h:mm a", Locale.US);
        // The image is sized for the screen width; a null source produces no image tag at all.
        String featureImageUrl = article.getImgSource(SystemUtils.getScreenWidth(getActivity()));
        String featureImageFormat = featureImageUrl == null
                ? ""
                : String.format(Locale.US, "<img id='featured-image' src='%s'>", featureImageUrl);
        // The template is a format string filled in order with the stylesheet URL, script URL,
        // image tag, title, formatted date and content, so any literal percent sign in it must be
        // written as two.
        return String.format(Locale.US,
                htmlTemplate,
                RemoteConfigHelper.getArticleStylesheetUrl(),
                RemoteConfigHelper.getArticleJavascriptUrl(),
                featureImageFormat,
                article.getTitle(),
                sdf.format(new Date(article.getTimestamp())),
                article.getContent()
        );
    }

    private String getNonCBSHtmlString() {
        String htmlTemplate = getHtmlTemplate(R.raw.article_non_cbs);
        Article article = getArticle();
        String featureImageFormat;
        // Width zero is passed here, unlike the screen width used for the feed-based template.
        if (article.getImgSource(0) != null) {
            featureImageFormat = String.format(Locale.US, "<img id='featured-image' src='%s'>", article.getImgSource(0));
        } else {
            featureImageFormat = "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy EEE h:mm a", Locale.US);
        // The non-CBS template takes a seventh value, the item URL with added parameters; when
        // that cannot be built, the whole page is dropped and null is returned.
        if (SystemUtils.buildUrlWithAdobeParams(article.getItemUrl()) != null) {
            return String.format(Locale.US, htmlTemplate,
                    RemoteConfigHelper.getArticleStylesheetUrl(),
                    RemoteConfigHelper.getArticleJavascriptUrl(),
                    featureImageFormat,
                    article.getTitle(),
                    sdf.format(new Date(article.getTimestamp())),
                    article.getContent(),
                    SystemUtils.buildUrlWithAdobeParams(article.getItemUrl())
            );
        } else {
            return null;
        }
    }

    private void loadArticle(final Article article) {
        // "feed/" is appended directly, so an item URL ending in "/story/" becomes "/story/feed/".
        String url = String.format("%sfeed/", article.getItemUrl());
        RequestQueue queue = SyvoVoApplication.getQueue();
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The response can arrive after the fragment is detached.
                if (! isAdded()) return;

                try {
                    ArrayList<Article> articles = ArticleRSSParser.parse(new ByteArrayInputStream(response.getBytes("UTF-8")));
                    // An empty feed or any parsing exception falls back to the local template.
                    if (articles == null || articles.size() == 0) {
                        loadRawArticle();
                    } else {
                        Article responseArticle = articles.get(0);
                        String html = getHtmlString(responseArticle);
                        // Categories are copied onto the displayed article so that tracking and
                        // saved state see them. The item URL as base lets relative links in the
                        // content resolve.
                        article.setCategories(responseArticle.getCategories());
                        mWebView.loadDataWithBaseURL(article.getItemUrl(), html, "text/html", "utf-8", null);
                    }
                } catch (Exception e) {
                    loadRawArticle();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (! isAdded()) return;

                loadRawArticle();
            }
        });
        queue.add(request);
    }

    @Override
    public PublisherAdRequest createAdFromBuilder(PublisherAdRequest.Builder builder) {
        // Without an activity, the request is built with no targeting at all.
        if (getActivity() != null) {
            Article article = getArticle();
            Feed feed = article.getFeed();
            if (feed != null) {
                // The tag value joins the cleaned city key, feed parent name and feed name with
                // commas, and is only added when the article has a feed.
                builder.addCustomTargeting(
                        "tag",
                        String.format(Locale.US, "%s,%s,%s",
                                SystemUtils.cleanTagString(SyvoVoApplication.getMarket().getSelectedCity().getKey()),
                                SystemUtils.cleanTagString(feed.getParentName()),
                                SystemUtils.cleanTagString(feed.getName())
                        )
                );
            }
            builder.addCustomTargeting("idfa", SyvoVoApplication.getAdvertiserId());
            // Latitude and longitude are null when none were stored in preferences.
            builder.addCustomTargeting("lat", mLatitude);
            builder.addCustomTargeting("long", mLongitude);
            String itemUrl = article.getItemUrl();
            if (itemUrl != null) {
                builder.setContentUrl(itemUrl);
            }
        }
        return builder.build();
    }

}
