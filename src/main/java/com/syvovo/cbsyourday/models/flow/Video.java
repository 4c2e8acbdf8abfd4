/*
 * Models a video item in the flow: the constructor reads title, content, the video.url link and
 * the thumbnail from JSON, generatePreview inflates a row whose image keeps a preset height before
 * a picture arrives, and setPreviewValues binds the thumbnail and HTML-stripped text. The feed
 * hash is not set by the JSON constructor; setFhash must be called before getFhash, which shortens
 * the hash.
 */
package com.syvovo.cbsyourday.models.flow;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.JSONHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.widgets.ResizableImageView;

import org.json.JSONObject;

public class Video extends FlowItem {

    private static class ViewHolder {
        private ResizableImageView imageView;
        private TextView titleView;
        private TextView contentView;
    }

    private String title;
    private String content;
    private String itemUrl;
    private String thumbnailUrl;
    /**
     * Stays null until setFhash is called.
     */
    private String fhash;

    public Video(JSONObject jsonObject){
        super();
        title = JSONHelper.getString(jsonObject, "title");
        content = JSONHelper.getString(jsonObject, "content");
        itemUrl = JSONHelper.getString(jsonObject, "video.url");
        thumbnailUrl = JSONHelper.getString(jsonObject, "thumbnail");
    }

    @Override
    public View generatePreview(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.flow_video, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imageView = (ResizableImageView)view.findViewById(R.id.imageview_flow_video);
        // Until a thumbnail loads, the image keeps a height of 0.5625 times the screen width, e.g.
        // 607 pixels on a 1080-pixel-wide screen.
        viewHolder.imageView.setEmptyHeight((int)(SystemUtils.getScreenWidth(SyvoVoApplication.getContext()) * 0.5625f));
        viewHolder.titleView = (TextView)view.findViewById(R.id.textview_flow_video_title);
        viewHolder.contentView = (TextView)view.findViewById(R.id.textview_flow_video_content);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void setPreviewValues(View view){
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        // Clears the recycled view's old picture before the new thumbnail loads.
        viewHolder.imageView.setImageDrawable(null);
        SystemUtils.loadImageIntoImageView(view.getContext(), thumbnailUrl, viewHolder.imageView);

        // An empty title or content clears the text a recycled view still shows.
        if(!TextUtils.isEmpty(title)) {
            // fromHtml turns markup and entities into plain text before display.
            viewHolder.titleView.setText(Html.fromHtml(title).toString());
        } else {
            viewHolder.titleView.setText("");
        }

        if(!TextUtils.isEmpty(content)) {
            viewHolder.contentView.setText(Html.fromHtml(content).toString());
        } else {
            viewHolder.contentView.setText("");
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

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getFhash() {
        // e.g. CBS_News gives News, the text between the first and second underscore;
        // SportsCategoryNFL gives NFL, the text after the first Category up to any next one.
        if (fhash.contains("CBS_")) {
            return fhash.split("_")[1];
        } else if (fhash.contains("Category")) {
            return fhash.split("Category")[1];
        } else {
            // Any other value is returned unchanged.
            return fhash;
        }
    }

    public void setFhash(String fhash) {
        this.fhash = fhash;
    }

    @Override
    public Flow.FlowType getFlowType() {
        return Flow.FlowType.VIDEO;
    }
}
