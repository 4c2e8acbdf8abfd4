/*
 * Models one article item of the flow: it is filled from a JSON entry or restored from a Parcel,
 * tells whether its link points to the app's own site, and renders itself as a list row.
 * generatePreview inflates the row and caches its child views in the view's tag; setPreviewValues
 * reads that tag back, so it must only receive views built by this class. Reading the thumbnail
 * through getImgSource with a positive width rewrites the stored image URL itself, and
 * writeToParcel then sends that rewritten value.
 */
package com.syvovo.cbsyourday.models.flow;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.JSONHelper;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;

import org.json.JSONObject;

public class Article extends FlowItem implements Parcelable {

    /**
     * Caches the row's child views in the view tag so that binding a recycled row skips repeated
     * lookups.
     */
    private static class ViewHolder {
        private ImageView imageView;
        private TextView titleView;
        private TextView contentView;
    }

    public static String LOG_TAG = "Article";

    private String title;
    private String content;
    private String imgSource;
    private String itemUrl;
    private String feedUrl;
    private String categories;
    private long timestamp;
    /**
     * Defaults to true; only setShowThumbnail turns the image off for a row.
     */
    private boolean showThumbnail = true;

    public Article() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, ending with the Feed;
     * reordering either side shifts every field read after the change.
     */
    private Article(Parcel parcel){
        title = parcel.readString();
        content = parcel.readString();
        itemUrl = parcel.readString();
        timestamp = parcel.readLong();
        imgSource = parcel.readString();
        showThumbnail = (parcel.readByte() != 0);
        categories = parcel.readString();
        setFeed(Feed.CREATOR.createFromParcel(parcel));
    }

    public Article(JSONObject jsonObject){
        super();
        title = JSONHelper.getString(jsonObject, "elems.title");
        content = JSONHelper.getString(jsonObject, "elems.content");
        imgSource = JSONHelper.getString(jsonObject, "elems.thumbnail");
        itemUrl = JSONHelper.getString(jsonObject, "elems.link");
        // The JSON date is in seconds and is scaled to milliseconds, e.g. 1500000000 becomes
        // 1500000000000.
        timestamp = 1000 * JSONHelper.getLong(jsonObject, "elems.publicationDate");
        feedUrl = JSONHelper.getString(jsonObject, "fhash");
        // JSON-built articles start with empty categories rather than null.
        categories = "";
    }

    /**
     * If the article has a CBSL link, it is a CBSL article
     *
     * @return true if the article is from a CBSL site
     */
    public boolean isCBSArticle() {
        if (itemUrl != null) {
            Uri url = Uri.parse(itemUrl);

            // && binds tighter than ||, so the result is true for a short link or for any host
            // containing "syvovo.com"; a URL with no host gives false.
            return isShortUrlArticle() || url.getHost() != null && url.getHost().contains("syvovo.com");
        } else {
            return false;
        }
    }

    /**
     * Determines if the link is a shortened link.
     *
     * @return true if the link is a shortened CBS link
     */
    public boolean isShortUrlArticle() {
        // Both the item link and the feed hash must be set, so an article without an fhash never
        // counts as shortened.
        if (itemUrl != null && feedUrl != null) {
            Uri uri = Uri.parse(itemUrl);
            if (uri.getHost() != null) {
                // Exact host match against the remotely configured short-link host, so a subdomain
                // of it does not match.
                return uri.getHost().equals(RemoteConfigHelper.getShortenedHost());
            }
        }
        return false;
    }

    @Override
    public View generatePreview(LayoutInflater inflater, ViewGroup parent){
        // attachToRoot is false so the adapter, not the inflater, adds the row to the parent.
        View view = inflater.inflate(R.layout.flow_article, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.titleView = (TextView) view.findViewById(R.id.textview_flow_title);
        viewHolder.contentView = (TextView) view.findViewById(R.id.textview_flow_content);
        viewHolder.imageView = (ImageView) view.findViewById(R.id.imageview_flow_article);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void setPreviewValues(View view){
        // The tag was set by generatePreview; a view from another item type would fail this cast.
        ViewHolder viewHolder = (ViewHolder)view.getTag();

        viewHolder.titleView.setText(title);

        if (content != null) {
            // fromHtml drops tags and decodes entities, leaving embedded images as
            // object-replacement characters.
            String strippedContent = Html.fromHtml(content).toString();

            // Newlines, non-breaking spaces and object-replacement characters all become plain
            // spaces and the ends are trimmed, so the preview reads as one run of text.
            strippedContent = strippedContent.replace('\n', ' ');
            strippedContent = strippedContent.replace('\u00A0', ' ');
            strippedContent = strippedContent.replace('\uFFFC', ' ');
            strippedContent = strippedContent.trim();

            viewHolder.contentView.setText(strippedContent);
        } else {
            viewHolder.contentView.setText("");
        }

        // Clears the previous picture so a recycled row does not show another article's image
        // while the new one loads.
        viewHolder.imageView.setImageDrawable(null);

        if (showThumbnail) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            // The thumbnail width dimension, in pixels, becomes the w query parameter through
            // getImgSource.
            int width = SyvoVoApplication.getContext().getResources().getDimensionPixelSize(R.dimen.article_thumbnail_width);
            String url = this.getImgSource(width);
            SystemUtils.loadImageIntoImageView(view.getContext(), url, viewHolder.imageView);
        } else {
            // A recycled row shows it again for an article with a thumbnail.
            viewHolder.imageView.setVisibility(View.GONE);
        }
    }

    public String getTitle(){
        return title;
    }

    public String getContent(){
        return content;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public String getCategories() {
        return categories;
    }

    public long getTimestamp(){
        return timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImgSource(String imageSource) {
        this.imgSource = imageSource;
    }

    public void setItemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setShowThumbnail(boolean showThumbnail) {
        this.showThumbnail = showThumbnail;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * A width of zero or less returns the stored URL untouched; a positive width rewrites the
     * field itself, so later calls and the parcel see the new URL.
     */
    public String getImgSource(int width){
        if(width <= 0){
            return imgSource;
        }
        if (imgSource != null) {
            Uri uri = Uri.parse(imgSource);

            if (uri != null) {
                String oldWidth = uri.getQueryParameter("w");

                if (oldWidth != null) {
                    imgSource = imgSource.replace("w=" + oldWidth, "w=" + String.valueOf(width));
                } else {
                    imgSource += "?w=" + String.valueOf(width);
                }
            }

            // Inserts "s" after the first four characters, turning "http:" into "https:".
            if (imgSource.startsWith("http:")) {
                imgSource = imgSource.substring(0, 4) + "s" + imgSource.substring(4, imgSource.length());
            }

            if(imgSource.length() == 0){
                imgSource = null;
            }
        }

        return imgSource;
    }

    @Override
    public Flow.FlowType getFlowType() {
        return Flow.FlowType.ARTICLE;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags){

        parcel.writeString(title);
        parcel.writeString(content);
        parcel.writeString(itemUrl);
        parcel.writeLong(timestamp);
        parcel.writeString(imgSource);
        parcel.writeByte((byte) (showThumbnail ? 1 : 0));
        parcel.writeString(categories);
        // Requires a Feed to be set; the Feed's own fields follow the article's in the same
        // parcel.
        getFeed().writeToParcel(parcel, flags);
    }

    /**
     * Lets Android rebuild Articles from parcels through the private Parcel constructor.
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        public Article createFromParcel(Parcel parcel) {
            return new Article(parcel);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
